/*
 * Holds one job offer: id, name, description and picto text, each filled through setters with ""
 * or 0 as defaults.
 */
package com.ixdavan.common.models.cms;

/**
 * A job offer of the recruitment page.
 */
public class SSJob {

    private String description = "";
    private int idJob = 0;
    private String nom = "";
    /**
     * picto is kept as text, unlike the numeric picture ids of other models, and no URL is built
     * from it here.
     */
    private String picto = "";

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIdJob() {
        return idJob;
    }

    public void setIdJob(int idJob) {
        this.idJob = idJob;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPicto() {
        return picto;
    }

    public void setPicto(String picto) {
        this.picto = picto;
    }

}
