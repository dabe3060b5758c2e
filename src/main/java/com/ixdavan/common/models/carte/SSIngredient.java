package com.ixdavan.common.models.carte;

/**
 * An ingredient of the menu.
 */
public class SSIngredient {

    private int idIngredient = 0;
    private String nom = "";

    public void setIdIngredient(int idIngredient) {
        this.idIngredient = idIngredient;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

}
