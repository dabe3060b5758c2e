/*
 * Holds a banner entry built on SSProduit and turns its picture id into an image address.
 * pictureURL reads the inherited picture field and nbRows to pick the one-row or two-row banner
 * picture type, then joins the base image URL from SSUtils with those parts; the other members are
 * plain fields whose values start at 0 or an empty string.
 */
package com.ixdavan.common.models.cms;

import android.content.Context;

import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

public class SSBanniere extends SSProduit {

    private int idBanniere = 0;
    private String discount = "";
    private int nbRows = 0;
    private int modeDisplay = 0;
    private int idProduct = 0;
    private int idCategorie = 0;
    private int position = 0;


    /**
     * Returns null when no picture is set. For picture 42 and nbRows 1 the result is base +
     * "/banner-42-" + the banniere1Row suffix + "/source." + its extension.
     */
    public String pictureURL(Context context) {
        if (picture == 0) {
            return null;
        }

        SSPictureType typepicture;
        // Only exactly 1 picks the one-row type; 0 (the default), 2 or any other count falls to
        // the two-row type.
        if (nbRows == 1) {
            typepicture = SSPictureType.banniere1Row;
        } else {
            typepicture = SSPictureType.banniere2Rows;
        }

        String url = SSUtils.getSSAppBaseImageUrl(context) + "/banner-";
        url = url + String.valueOf(picture) + "-";
        url = url + typepicture.suffix() + "/source.";

        url = url + typepicture.extension();

        return url;
    }

    public int getIdBanniere() {
        return idBanniere;
    }

    public void setIdBanniere(int idBanniere) {
        this.idBanniere = idBanniere;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public int getNbRows() {
        return nbRows;
    }

    public void setNbRows(int nbRows) {
        this.nbRows = nbRows;
    }

    public int getModeDisplay() {
        return modeDisplay;
    }

    public void setModeDisplay(int modeDisplay) {
        this.modeDisplay = modeDisplay;
    }

    public int getIdProduct() {
        return idProduct;
    }

    public void setIdProduct(int idProduct) {
        this.idProduct = idProduct;
    }

    public int getIdCategorie() {
        return idCategorie;
    }

    public void setIdCategorie(int idCategorie) {
        this.idCategorie = idCategorie;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
