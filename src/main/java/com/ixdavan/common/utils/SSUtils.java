/*
 * Static helpers with no instance state. Preference reads and writes all go through the default
 * SharedPreferences. The server URLs, language and country read those preferences and fall back to
 * resources or "fr". The remaining helpers work on strings, JSON, views, downloaded or asset
 * pictures and raw pixel arrays. fastblur hands its work to boxBlur, which passes the pixels back
 * and forth between two arrays.
 */
package com.ixdavan.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSBanniere;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the whole app: preferences, the app's base URLs and settings, sizes, keyboard,
 * backgrounds, pictures and version numbers.
 */
public class SSUtils {

    /* PREFERENCES (the app's default shared preferences) */

    private static SharedPreferences preferences(Context context) {
        // Every getter and setter below uses this one file, so a value written by a setter is what
        // the matching getter reads back.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void setSharedPreferenceValue(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static void setSharedPreferenceValue(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setSharedPreferenceValue(Context context, String key, float value) {
        preferences(context).edit().putFloat(key, value).apply();
    }

    public static void setSharedPreferenceValue(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static void setSharedPreferenceValue(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    /**
     * The text saved under key, "" when there is none.
     */
    public static String getSharedPreferenceValue(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static boolean getSharedPreferenceBooleanValue(Context context, String key) {
        return getSharedPreferenceBooleanValue(context, key, false);
    }

    public static boolean getSharedPreferenceBooleanValue(Context context, String key, boolean defaultValue) {
        // Reading a key that was stored with another type throws ClassCastException, so each key
        // must always be written and read with one type.
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static float getSharedPreferenceFloatValue(Context context, String key) {
        return preferences(context).getFloat(key, 0);
    }

    public static int getSharedPreferenceIntValue(Context context, String key) {
        // A missing key reads as 0, the same as a stored 0, so callers can't tell the two apart.
        return preferences(context).getInt(key, 0);
    }

    public static long getSharedPreferenceLongValue(Context context, String key) {
        return preferences(context).getLong(key, 0);
    }

    public static void deleteSharedPreferenceValue(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    /* THE APP'S SERVER AND SETTINGS */

    /**
     * The base URL of the chosen country's site (saved when a country is chosen), else
     * R.string.base_url. Empty until a country is chosen when R.string.base_url is empty.
     */
    public static String getSSAppBaseUrl(Context context) {
        // The preference key's name comes from a string resource, so any code saving the URL must
        // use that same resource for it to be found here.
        String baseUrl = getSharedPreferenceValue(context, context.getString(R.string.SSBaseUrlKey));
        if (isNullOrEmpty(baseUrl)) {
            baseUrl = context.getString(R.string.base_url);
        }
        return baseUrl;
    }

    /**
     * The pictures' server saved by the setup (domain sharding), else the base URL.
     */
    public static String getSSAppBaseImageUrl(Context context) {
        String baseImageUrl = getSharedPreferenceValue(context, context.getString(R.string.SSBaseImageUrlKey));
        if (isNullOrEmpty(baseImageUrl)) {
            // Falls back through getSSAppBaseUrl, so with neither preference set this ends at
            // R.string.base_url.
            baseImageUrl = getSSAppBaseUrl(context);
        }
        return baseImageUrl;
    }

    /**
     * The chosen language (e.g. "fr"), "fr" until one is chosen.
     */
    public static String getSSAppLanguage(Context context) {
        String language = getSharedPreferenceValue(context, context.getString(R.string.SSLanguageKey));
        return isNullOrEmpty(language) ? "fr" : language;
    }

    /**
     * The chosen country's ISO code (e.g. "fr"), "fr" until one is chosen.
     */
    public static String getSSAppCountry(Context context) {
        String country = getSharedPreferenceValue(context, context.getString(R.string.SSCountryKey));
        return isNullOrEmpty(country) ? "fr" : country;
    }

    /**
     * The app's version name and code, e.g. "4.2.0.420".
     */
    public static String getAppVersionString(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The version code is added as one more dotted part, so the result can be passed to
            // versionCompare.
            return packageInfo.versionName + "." + packageInfo.versionCode;
        } catch (Exception e) {
            // Any failure gives "". In versionCompare that splits into one empty part, read as 0,
            // so it compares like "0".
            return "";
        }
    }

    /**
     * Compares two dotted version numbers part by part, a missing part counting as 0: negative when
     * version1 is older than version2, 0 when equal, positive when newer. Not numeric parts count as 0.
     */
    public static int versionCompare(String version1, String version2) {
        // A null version becomes an empty array and so compares as all zeros. trim drops outer
        // spaces before the split on literal dots.
        String[] parts1 = version1 == null ? new String[0] : version1.trim().split("\\.");
        String[] parts2 = version2 == null ? new String[0] : version2.trim().split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            int part1 = i < parts1.length ? versionPart(parts1[i]) : 0;
            int part2 = i < parts2.length ? versionPart(parts2[i]) : 0;
            if (part1 != part2) {
                // Integer.compare returns -1, 0 or 1 and avoids the overflow a subtraction of two
                // parts could give.
                return Integer.compare(part1, part2);
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        try {
            // " 12" gives 12. "2b", "" or a number beyond int range throw and become 0.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /* VALUES */

    public static boolean isNullOrEmpty(String value) {
        // Only null and "" count as empty. A string of spaces counts as filled.
        return value == null || value.length() == 0;
    }

    /**
     * A setting's text as a boolean: "1", "true" and "yes" (any case) are true.
     */
    public static boolean getBooleanValue(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // Any other text, such as "0", "no" or "", gives false.
        return v.contentEquals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }

    public static boolean isValidEmail(String email) {
        // The whole string must match the platform's email pattern. Null is false without reaching
        // the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A copy of object1 with every key of object2 put over it.
     */
    public static JSONObject mergeJSONObjects(JSONObject object1, JSONObject object2) {
        JSONObject merged = new JSONObject();
        try {
            if (object1 != null) {
                // Parsing object1's text builds a separate object, so putting object2's keys never
                // changes object1.
                merged = new JSONObject(object1.toString());
            }
            if (object2 != null) {
                Iterator<String> keys = object2.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A key in both objects takes object2's value. On a JSONException the keys put
                    // so far stay, and that partial result is returned.
                    merged.put(key, object2.get(key));
                }
            }
        } catch (JSONException e) {
            log("SSUtils", "Error mergeJSONObjects : " + e.getMessage());
        }
        return merged;
    }

    public static void log(String tag, String message) {
        Log.d(tag, message == null ? "null" : message);
    }

    /**
     * The category holding a product with produit's id, or null.
     */
    public static SSCategorie getCategoryFromProduit(List<SSCategorie> categories, SSProduit produit) {
        if (categories == null || produit == null) {
            return null;
        }
        for (SSCategorie categorie : categories) {
            for (SSProduit p : categorie.getProduits()) {
                // Products are matched by id, not by reference, so a copy of the product still
                // finds its category. When an id is in several categories, the first one in list
                // order wins.
                if (p.getIdProduit() == produit.getIdProduit()) {
                    return categorie;
                }
            }
        }
        return null;
    }

    /**
     * The category that the banner belongs to, or null.
     */
    public static SSCategorie getCategoryFromBanniere(List<SSCategorie> categories, SSBanniere banniere) {
        if (categories == null || banniere == null) {
            return null;
        }
        for (SSCategorie categorie : categories) {
            // Matched by id. The first category with the banner's id is returned.
            if (categorie.getIdCategorie() == banniere.getIdCategorie()) {
                return categorie;
            }
        }
        return null;
    }

    /* SCREEN AND VIEWS */

    public static int getValueInDP(Context context, float value) {
        // Converts a dp value to pixels, rounded to the nearest pixel. For example, 36 at density
        // 2.0 gives 72.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    public static double getScreenWidth(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * A screen narrower than 360dp.
     */
    public static boolean isSmallScreen(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // density is a float, so this divides in floating point. For example, 720 pixels at
        // density 2.0 is 360dp, which is not small. 1080 pixels at 3.5 is about 308dp, which is.
        return metrics.widthPixels / metrics.density < 360;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, the decor view's window token is used, so the keyboard can
            // still be closed.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown,
            // so two calls in a row close it again.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * A rounded background of one colour.
     */
    public static void setCustomBackground(View view, int color, int radius) {
        // A stroke width of 0 means the border step is skipped.
        setCustomBackground(view, color, radius, 0, 0);
    }

    /**
     * A rounded background of one colour with a border of strokeWidth pixels.
     */
    public static void setCustomBackground(View view, int color, int radius, int strokeWidth, int strokeColor) {
        // A new drawable is made on each call, so two views never share, and change, one
        // background object.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        view.setBackground(drawable);
    }

    /**
     * Draws a view that is not on screen into a bitmap (e.g. a map marker).
     */
    public static Bitmap createDrawableFromView(Activity activity, View view) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The view has no parent to measure it, so AT_MOST with the screen size lets it take its
        // wrapped size, capped at the screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()));
        // Math.max keeps both sizes at least 1, because createBitmap throws on a zero width or
        // height, for example for a view with nothing to draw.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /* PICTURES */

    /**
     * Downloads a picture; null on failure.
     */
    public static Bitmap getBitmapFromURL(String src) {
        if (isNullOrEmpty(src)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // This blocks the calling thread on the network. On the main thread Android throws,
            // which the catch turns into null, so callers need a background thread such as
            // SSAsyncTask.
            connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                // decodeStream itself returns null when the data is not a readable picture, so a
                // null result can mean either a network failure or bad data.
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            log("SSUtils", "Error getBitmapFromURL : " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // The finally block disconnects on both the success path and the failure path.
                connection.disconnect();
            }
        }
    }

    /**
     * A frame animation cut from a sprite sheet of the assets: nbFrames frames of frameWidth x frameHeight
     * pixels read row by row, each shown duration ms. It is set on imageView; null when the sheet can't be read.
     */
    public static AnimationDrawable getAnimationDrawable(Context context, ImageView imageView, String assetName, int nbFrames, int frameWidth, int frameHeight, int duration) {
        AssetManager assets = context.getAssets();
        Bitmap sheet;
        try (InputStream input = assets.open(assetName)) {
            sheet = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            log("SSUtils", "Error getAnimationDrawable : " + e.getMessage());
            return null;
        }
        if (sheet == null) {
            return null;
        }
        // The column count comes from the sheet's width. It is kept at least 1 so the modulo and
        // division below still work when the sheet is narrower than one frame.
        int columns = Math.max(1, sheet.getWidth() / frameWidth);
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0; i < nbFrames; i++) {
            // Frames are read left to right, then top to bottom. With 4 columns of 100 pixels,
            // frame 5 sits at x = 100, y = frameHeight.
            int x = (i % columns) * frameWidth;
            int y = (i / columns) * frameHeight;
            if (x + frameWidth > sheet.getWidth() || y + frameHeight > sheet.getHeight()) {
                // A frame that would cross the sheet's edge ends the loop. A sheet smaller than
                // nbFrames needs gives fewer frames instead of a createBitmap error.
                break;
            }
            animation.addFrame(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(sheet, x, y, frameWidth, frameHeight)), duration);
        }
        // The animation loops forever, but it still only plays once start() is called on it.
        animation.setOneShot(false);
        if (imageView != null) {
            imageView.setImageDrawable(animation);
        }
        return animation;
    }

    /**
     * A blurred copy of the bitmap, scaled by scale first: a box blur of the given radius run
     * three times, horizontally then vertically. Null when radius is below 1.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, float scale, int radius) {
        if (radius < 1 || sentBitmap == null) {
            return null;
        }
        // For example, a 400x300 bitmap at scale 0.25 gives 100x75. Math.max keeps both sides at
        // least 1 for very small scales.
        int width = Math.max(1, Math.round(sentBitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(sentBitmap.getHeight() * scale));
        // When the size doesn't change, createScaledBitmap can return the source itself. The
        // mutable copy lets setPixels write without touching sentBitmap.
        Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false).copy(Bitmap.Config.ARGB_8888, true);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[width * height];
        // Each pass blurs rows from pixels into buffer, then columns from buffer back into pixels,
        // so pixels holds the result after the loop. Three box passes approach a Gaussian blur.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Each output pixel is the per-channel average of its neighbours within radius, along a row
     * when horizontal and along a column otherwise. in and out must be different arrays, since in
     * is read while out is written.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is cut at the edges, so edge pixels average fewer values. With radius
                // 2, i = 0 averages indexes 0 to 2, so count is 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int pixel = horizontal ? in[line * width + k] : in[k * width + line];
                    // The unsigned shift keeps alpha from carrying the sign bit before the mask.
                    a += (pixel >>> 24) & 0xff;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                int index = horizontal ? line * width + i : i * width + line;
                // Integer division truncates each average. For example, channel values 255, 255
                // and 0 give 170.
                out[index] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
