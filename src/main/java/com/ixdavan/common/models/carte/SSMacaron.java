package com.ixdavan.common.models.carte;

/**
 * A badge shown on a product (e.g. new, spicy).
 */
public class SSMacaron {

    private int idMacaron = 0;
    private String nom = "";

    public int getIdMacaron() {
        return idMacaron;
    }

    public void setIdMacaron(int idMacaron) {
        this.idMacaron = idMacaron;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

}
