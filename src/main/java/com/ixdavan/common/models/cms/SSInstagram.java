/*
 * Holds one post filled through setters: three image URL texts by size, a presentation text, the
 * text of a first product and a JSON array of product ids.
 */
package com.ixdavan.common.models.cms;

import org.json.JSONArray;

/**
 * An Instagram post with the ids of the products that it shows.
 */
public class SSInstagram {

    private int idPost = 0;
    private String imageLarge = "";
    private String imageMedium = "";
    private String imageSmall = "";
    private String premierProduit = "";
    private String presentation = "";
    /**
     * Starts as an empty array and has no setter, so callers add ids to the array that getProduits
     * returns, which is this same object.
     */
    private JSONArray produits = new JSONArray();

    public int getIdPost() {
        return idPost;
    }

    public void setIdPost(int idPost) {
        this.idPost = idPost;
    }

    public String getImageLarge() {
        return imageLarge;
    }

    public void setImageLarge(String imageLarge) {
        this.imageLarge = imageLarge;
    }

    public String getImageMedium() {
        return imageMedium;
    }

    public void setImageMedium(String imageMedium) {
        this.imageMedium = imageMedium;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public void setImageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

    public String getPremierProduit() {
        return premierProduit;
    }

    public void setPremierProduit(String premierProduit) {
        this.premierProduit = premierProduit;
    }

    public String getPresentation() {
        return presentation;
    }

    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }

    public JSONArray getProduits() {
        return produits;
    }

}
