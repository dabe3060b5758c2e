/*
 * Builds an image URL from the app's base image URL, the image name and its size. For example,
 * name logo at 100 by 50 gives base/img2/logo/100/50/cover/center/png/auto/logo.png.
 */
package com.ixdavan.common.utils;

import android.content.Context;

public class SSImageUtils {
    public static String getImageUrl(Context context, String nom, int imgWidth, int imgHeight) {
        String url = SSUtils.getSSAppBaseImageUrl(context) + "/img2";
        url += "/" + nom;
        url += "/" + imgWidth;
        url += "/" + imgHeight;
        url += "/cover";
        url += "/center";
        url += "/png";
        url += "/auto";
        url += "/" + nom + ".png";
        return url;
    }
}
