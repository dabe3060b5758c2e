/*
 * Holds a help category's string id and name, both empty strings until set.
 */
package com.ixdavan.common.models.zendesk;

/**
 * A category of the customer service help centre.
 */
public class ZDCategorie {

    private String idCategorie = "";
    private String nom = "";

    public String getIdCategorie() {
        return idCategorie;
    }

    public void setIdCategorie(String idCategorie) {
        this.idCategorie = idCategorie;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

}
