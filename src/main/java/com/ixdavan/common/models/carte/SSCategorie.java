/*
 * Holds a menu category's id, its labe and nom strings, a picture number and a product list. The
 * list has no setter, so callers fill it through getProduits.
 */
package com.ixdavan.common.models.carte;

import android.content.Context;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * A menu category with the products read with it.
 */
public class SSCategorie {

    private int idCategorie = 0;
    private String labe = "";
    private String nom = "";
    private int picture = 0;
    private List<SSProduit> produits = new ArrayList<>();

    public int getIdCategorie() {
        return idCategorie;
    }

    public void setIdCategorie(int idCategorie) {
        this.idCategorie = idCategorie;
    }

    public String getLabe() {
        return labe;
    }

    public void setLabe(String labe) {
        this.labe = labe;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public List<SSProduit> getProduits() {
        return produits;
    }

    /**
     * Returns null when picture is 0, else base + "/category-" + picture + "-" + suffix + "/source." + extension.
     */
    public String pictureURL(Context context, SSPictureType pictureType) {
        // A picture of 0 means there is none, so callers must handle null instead of a URL.
        if (picture == 0) {
            return null;
        }
        // For example, picture 12 with a type whose suffix is s and extension e gives base +
        // "/category-12-s/source.e".
        return SSUtils.getSSAppBaseImageUrl(context) + "/category-" + picture + "-" + pictureType.suffix() + "/source." + pictureType.extension();
    }

}
