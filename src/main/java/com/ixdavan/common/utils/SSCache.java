package com.ixdavan.common.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCarteDAO;

/**
 * Fills the pictures' disk cache ahead of the screens that show them.
 */
public class SSCache {

    /**
     * Starts downloading the pictures of the menu's categories into Glide's disk cache.
     */
    public static void fillCache(Context context) {
        for (SSCategorie categorie : SSCarteDAO.categories(context)) {
            for (SSPictureType pictureType : new SSPictureType[]{SSPictureType.categorieListe, SSPictureType.categorieBanner}) {
                String url = categorie.pictureURL(context, pictureType);
                if (url != null) {
                    Glide.with(context.getApplicationContext()).downloadOnly().load(url).submit();
                }
            }
        }
    }
}
