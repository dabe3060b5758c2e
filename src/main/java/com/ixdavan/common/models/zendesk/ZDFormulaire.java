/*
 * Holds a form's string id, name and reason string, together with its ordered list of fields. The
 * list has no setter and is filled in place through getChamps.
 */
package com.ixdavan.common.models.zendesk;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact form of an article and the reason (motif) sent with it.
 */
public class ZDFormulaire {

    /**
     * Starts empty, so a form without fields yields an empty list rather than null.
     */
    private List<ZDChamp> champs = new ArrayList<>();
    private String idFormulaire = "";
    private String motif = "";
    private String nom = "";

    public List<ZDChamp> getChamps() {
        return champs;
    }

    public String getIdFormulaire() {
        return idFormulaire;
    }

    public void setIdFormulaire(String idFormulaire) {
        this.idFormulaire = idFormulaire;
    }

    public String getMotif() {
        return motif;
    }

    public void setMotif(String motif) {
        this.motif = motif;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

}
