// Stand-in for the image cropper (com.theartofdev.edmodo.cropper, Android-Image-Cropper, not served): shows the
// source image in a CropImageView with a crop button; the button writes the crop, fitted to the requested size,
// to a cache file in the requested format and quality and returns its uri (RESULT_OK). Back cancels.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        cropImageView = new CropImageView(this);
        cropImageView.setOptions(
                CropImageView.Guidelines.valueOf(stringExtra(intent, CropImage.EXTRA_GUIDELINES, "ON_TOUCH")),
                CropImageView.CropShape.valueOf(stringExtra(intent, CropImage.EXTRA_SHAPE, "RECTANGLE")),
                intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false));
        layout.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button cropButton = new Button(this);
        cropButton.setText(stringExtra(intent, CropImage.EXTRA_CROP_TITLE, "Crop"));
        // The crop action is a plain button under the image here; the library puts it in the
        // action bar menu, beside rotate.
        cropButton.setOnClickListener(v -> crop());
        layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        Uri source = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
        Bitmap bitmap = null;
        if (source != null) {
            try (InputStream in = getContentResolver().openInputStream(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                bitmap = null;
            }
        }
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropImageView.setImageBitmap(bitmap);
    }

    private static String stringExtra(Intent intent, String name, String fallback) {
        String value = intent.getStringExtra(name);
        return value != null ? value : fallback;
    }

    private void crop() {
        Intent intent = getIntent();
        Bitmap cropped = cropImageView.getCroppedImage(
                intent.getIntExtra(CropImage.EXTRA_REQ_WIDTH, 0),
                intent.getIntExtra(CropImage.EXTRA_REQ_HEIGHT, 0),
                CropImageView.RequestSizeOptions.valueOf(stringExtra(intent, CropImage.EXTRA_REQ_OPTIONS, "NONE")));
        Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(stringExtra(intent, CropImage.EXTRA_FORMAT, "JPEG"));
        String extension = format == Bitmap.CompressFormat.JPEG ? ".jpg" : format == Bitmap.CompressFormat.PNG ? ".png" : ".webp";
        try {
            File file = File.createTempFile("cropped", extension, getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(format, intent.getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
            }
            Intent result = new Intent();
            result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
