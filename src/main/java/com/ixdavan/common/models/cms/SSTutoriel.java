/*
 * Holds one tutorial page, with description and legend texts, and builds its picture URL under the
 * banner folder of the image server.
 */
package com.ixdavan.common.models.cms;

import android.content.Context;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

/**
 * A page of the tutorial.
 */
public class SSTutoriel {

    private String description = "";
    private int idBanniere = 0;
    private String legende = "";
    private int picture = 0;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIdBanniere() {
        return idBanniere;
    }

    public void setIdBanniere(int idBanniere) {
        this.idBanniere = idBanniere;
    }

    public String getLegende() {
        return legende;
    }

    public void setLegende(String legende) {
        this.legende = legende;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    /**
     * Tutorial pages are banners: null when picture is 0, else base + "/USER/img/banner/" + picture + "-" + suffix + "." + extension.
     */
    public String pictureURL(Context context, SSPictureType pictureType) {
        // 0 means no picture, so callers get null and must handle a page without an image.
        if (picture == 0) {
            return null;
        }
        // Example: picture 9 with banniere1Row gives base +
        // "/USER/img/banner/9-banniere_1_row.jpg"; unlike product and news URLs there is no
        // "/source." segment.
        return SSUtils.getSSAppBaseImageUrl(context) + "/USER/img/banner/" + picture + "-" + pictureType.suffix() + "." + pictureType.extension();
    }

}
