/*
 * Holds one country: id, ISO code and name, set through setters; texts default to "" and the id to
 * 0.
 */
package com.ixdavan.common.models.commons;

/**
 * A country of the platform.
 */
public class SSPays {

    private int idPays = 0;
    private String iso = "";
    private String nom = "";

    public int getIdPays() {
        return idPays;
    }

    public void setIdPays(int idPays) {
        this.idPays = idPays;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

}
