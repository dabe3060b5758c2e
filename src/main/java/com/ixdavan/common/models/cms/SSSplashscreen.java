/*
 * Holds the data for one splash screen, such as its link, link text, campaign and design names and
 * a visibility day count, plus a picture id that pictureURL turns into an image address. Unlike
 * the banner model, the caller picks the picture type, and the image sits in a fixed banner folder
 * rather than a per-picture folder.
 */
package com.ixdavan.common.models.cms;

import android.content.Context;

import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

public class SSSplashscreen  {

    private int idBanniere = 0;
    private String link = "";
    private String linkText = "";
    /**
     * Protected, unlike the other fields; 0 means no picture and makes pictureURL return null.
     */
    protected int picture = 0;
    private String idPushCampaign = "" ;
    private String nameCampaign = "";
    private String nameDesign = "";
    private String locationDesign = "";
    private int nbrVisibilityDay = 0;


    public int getIdBanniere() {
        return idBanniere;
    }

    public void setIdBanniere(int idBanniere) {
        this.idBanniere = idBanniere;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkText() {
        return linkText;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public String getIdPushCampaign() {
        return idPushCampaign;
    }

    public void setIdPushCampaign(String idPushCampaign) {
        this.idPushCampaign = idPushCampaign;
    }

    public String getNameCampaign() {
        return nameCampaign;
    }

    public void setNameCampaign(String nameCampaign) {
        this.nameCampaign = nameCampaign;
    }

    public String getNameDesign() {
        return nameDesign;
    }

    public void setNameDesign(String nameDesign) {
        this.nameDesign = nameDesign;
    }

    public String getLocationDesign() {
        return locationDesign;
    }

    public void setLocationDesign(String locationDesign) {
        this.locationDesign = locationDesign;
    }

    public int getNbrVisibilityDay() {
        return nbrVisibilityDay;
    }

    public void setNbrVisibilityDay(int nbrVisibilityDay) {
        this.nbrVisibilityDay = nbrVisibilityDay;
    }

    /**
     * For picture 42 the result is base + "/USER/img/banner/42-" + the suffix of the given type +
     * "." + its extension; pictureType must be non-null because its methods are called once a
     * picture is set.
     */
    public String pictureURL(Context context, SSPictureType pictureType) {
        if (picture == 0) {
            return null;
        }

        String url = SSUtils.getSSAppBaseImageUrl(context) + "/USER/img/banner/";
        url = url + String.valueOf(picture) + "-";
        url = url + pictureType.suffix() + ".";

        url = url + pictureType.extension();
        return url;
    }
}
