/*
 * Holds one video's id and slug text, both set through setters.
 */
package com.ixdavan.common.models.cms;

/**
 * A video of the recruitment page.
 */
public class SSVideo {

    private int idVideo = 0;
    private String slug = "";

    public int getIdVideo() {
        return idVideo;
    }

    public void setIdVideo(int idVideo) {
        this.idVideo = idVideo;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

}
