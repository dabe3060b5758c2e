/*
 * Plain data holder for one shop service: an id, a name, an icon string and the primaire flag.
 * Each has a getter and setter, and each starts with a non-null default.
 */
package com.ixdavan.common.models.shop;

/**
 * A service of a shop (e.g. delivery, terrace); primaire ones are shown first.
 */
public class SSPrestation {

    private String icone = "";
    private int idPrestation = 0;
    private String nom = "";
    /**
     * False unless set, so a service counts as not primaire until the flag is set.
     */
    private boolean primaire = false;

    public String getIcone() {
        return icone;
    }

    public void setIcone(String icone) {
        this.icone = icone;
    }

    public int getIdPrestation() {
        return idPrestation;
    }

    public void setIdPrestation(int idPrestation) {
        this.idPrestation = idPrestation;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public boolean isPrimaire() {
        return primaire;
    }

    public void setPrimaire(boolean primaire) {
        this.primaire = primaire;
    }

}
