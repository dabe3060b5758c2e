/*
 * Holds one news item filled through setters and builds image URLs for its two picture ids,
 * picture and picture2. Both URL methods go through one private helper, so an id of 0 yields null
 * for either picture.
 */
package com.ixdavan.common.models.cms;

import android.content.Context;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;
import java.util.Date;

/**
 * A news item.
 */
public class SSActualite {

    private String appLink = "";
    private int appLinkDirect = 0;
    private String appText = "";
    /**
     * No default: getDate returns null until setDate is called.
     */
    private Date date;
    private String description = "";
    private String descriptionShort = "";
    private String flag = "";
    private int idActualite = 0;
    private String link = "";
    /**
     * Main picture id, read by pictureURL; 0 means none.
     */
    private int picture = 0;
    /**
     * Second picture id, read by picture2URL; 0 means none.
     */
    private int picture2 = 0;
    private String title = "";

    public String getAppLink() {
        return appLink;
    }

    public void setAppLink(String appLink) {
        this.appLink = appLink;
    }

    public int getAppLinkDirect() {
        return appLinkDirect;
    }

    public void setAppLinkDirect(int appLinkDirect) {
        this.appLinkDirect = appLinkDirect;
    }

    public String getAppText() {
        return appText;
    }

    public void setAppText(String appText) {
        this.appText = appText;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionShort() {
        return descriptionShort;
    }

    public void setDescriptionShort(String descriptionShort) {
        this.descriptionShort = descriptionShort;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public int getIdActualite() {
        return idActualite;
    }

    public void setIdActualite(int idActualite) {
        this.idActualite = idActualite;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public int getPicture2() {
        return picture2;
    }

    public void setPicture2(int picture2) {
        this.picture2 = picture2;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The int field selects the private three-argument overload; a picture of 0 gives null.
     */
    public String pictureURL(Context context, SSPictureType pictureType) {
        return pictureURL(context, pictureType, picture);
    }

    /**
     * The second picture (the news background), or null when it has none.
     */
    public String picture2URL(Context context, SSPictureType pictureType) {
        return pictureURL(context, pictureType, picture2);
    }

    /**
     * Returns null when the picture id is 0, else base + "/news-" + id + "-" + suffix + "/source." + extension.
     */
    private String pictureURL(Context context, SSPictureType pictureType, int idPicture) {
        // The id is a primitive int, so 0 is the only "no picture" case and no null test is
        // needed.
        if (idPicture == 0) {
            return null;
        }
        // Example: picture2 5 with actualiteBackground gives base +
        // "/news-5-actualite_background/source.jpg"; the base URL comes from SSUtils for the given
        // context.
        return SSUtils.getSSAppBaseImageUrl(context) + "/news-" + idPicture + "-" + pictureType.suffix() + "/source." + pictureType.extension();
    }

}
