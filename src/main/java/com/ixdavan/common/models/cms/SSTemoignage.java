/*
 * Holds one testimony: an id, a title, long and short descriptions and a picture id, all set
 * through setters with "" or 0 as defaults.
 */
package com.ixdavan.common.models.cms;

/**
 * A testimony of the recruitment page.
 */
public class SSTemoignage {

    private String description = "";
    private String descriptionShort = "";
    private int idActualite = 0;
    /**
     * Numeric picture id, 0 by default; this class builds no URL from it, unlike the news and
     * product models.
     */
    private int picture = 0;
    private String title = "";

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

    public int getIdActualite() {
        return idActualite;
    }

    public void setIdActualite(int idActualite) {
        this.idActualite = idActualite;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
