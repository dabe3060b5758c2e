/*
 * Plain mutable holder for an ingredient's id and name, with no checks; an unset one has id 0 and
 * an empty name.
 */
package com.ixdavan.common.models.carte;

/**
 * An ingredient of the menu.
 */
public class SSIngredient {

    private int idIngredient = 0;
    private String nom = "";

    public int getIdIngredient() {
        return idIngredient;
    }

    public void setIdIngredient(int idIngredient) {
        this.idIngredient = idIngredient;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

}
