/*
 * Loads each of four typefaces from the app's assets on its first request and keeps it in a static
 * field. Later calls, with any context, return that same Typeface object, so the asset file is
 * read once per typeface for the life of the process.
 */
package com.ixdavan.common.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typefaces, read once from the assets' fonts folder.
 */
public class SSFonts {

    /**
     * Each field stays null until its matching getter first runs. The getter then fills it and
     * never clears it.
     */
    private static Typeface helveticaneue;
    private static Typeface helveticaneueBold;
    private static Typeface helveticaneueLight;
    private static Typeface helveticaneueMedium;

    public static Typeface getHelveticaneue(Context context) {
        if (helveticaneue == null) {
            // The context only gives access to the asset files. The path is relative to the assets
            // root.
            helveticaneue = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue.ttf");
        }
        return helveticaneue;
    }

    public static Typeface getHelveticaneueBold(Context context) {
        if (helveticaneueBold == null) {
            helveticaneueBold = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Bold.ttf");
        }
        return helveticaneueBold;
    }

    public static Typeface getHelveticaneueLight(Context context) {
        if (helveticaneueLight == null) {
            helveticaneueLight = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Light.ttf");
        }
        return helveticaneueLight;
    }

    public static Typeface getHelveticaneueMedium(Context context) {
        if (helveticaneueMedium == null) {
            helveticaneueMedium = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue-Medium.ttf");
        }
        return helveticaneueMedium;
    }
}
