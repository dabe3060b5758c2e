/*
 * Holds a help section's string id and name, both empty strings until set.
 */
package com.ixdavan.common.models.zendesk;

/**
 * A section of a help centre category.
 */
public class ZDSection {

    private String idSection = "";
    private String nom = "";

    public String getIdSection() {
        return idSection;
    }

    public void setIdSection(String idSection) {
        this.idSection = idSection;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

}
