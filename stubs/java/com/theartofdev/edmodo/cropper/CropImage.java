// Stand-in for the image cropper (com.theartofdev.edmodo.cropper, Android-Image-Cropper, not served): builds the
// crop request, starts CropImageActivity for result (request code 203) and reads the result back.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public final class CropImage {

    static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    static final String EXTRA_GUIDELINES = "guidelines";
    static final String EXTRA_REQ_WIDTH = "reqWidth";
    static final String EXTRA_REQ_HEIGHT = "reqHeight";
    static final String EXTRA_REQ_OPTIONS = "reqOptions";
    static final String EXTRA_QUALITY = "quality";
    static final String EXTRA_FIX_ASPECT = "fixAspectRatio";
    static final String EXTRA_FORMAT = "format";
    static final String EXTRA_SHAPE = "cropShape";
    static final String EXTRA_CROP_TITLE = "cropTitle";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The picked image's uri, or, when the intent has none (a camera capture), the capture file's uri. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        if (data != null && data.getData() != null) {
            return data.getData();
        }
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return Uri.fromFile(new File(dir, "pickImageResult.jpeg"));
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        // An intent without the result extra still gives a result here, one whose uri is null; the
        // library returns the parcelable extra itself, so it would give null.
        return new ActivityResult((Uri) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT));
    }

    /**
     * Carries only the output uri; the library's result also reports an error, the original uri
     * and the crop rectangle, which this stub does not keep.
     */
    public static final class ActivityResult {

        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public static final class ActivityBuilder {

        private final Intent extras = new Intent();
        private final Uri source;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            extras.putExtra(EXTRA_GUIDELINES, guidelines.name());
            return this;
        }

        public ActivityBuilder setRequestedSize(int reqWidth, int reqHeight, CropImageView.RequestSizeOptions options) {
            extras.putExtra(EXTRA_REQ_WIDTH, reqWidth);
            extras.putExtra(EXTRA_REQ_HEIGHT, reqHeight);
            extras.putExtra(EXTRA_REQ_OPTIONS, options.name());
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            extras.putExtra(EXTRA_QUALITY, quality);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            extras.putExtra(EXTRA_FIX_ASPECT, fixAspectRatio);
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            extras.putExtra(EXTRA_FORMAT, format.name());
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            extras.putExtra(EXTRA_SHAPE, cropShape.name());
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            extras.putExtra(EXTRA_CROP_TITLE, title == null ? null : title.toString());
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtras(extras);
            intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
