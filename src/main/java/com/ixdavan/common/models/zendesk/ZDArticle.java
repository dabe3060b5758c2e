/*
 * Holds one help article's string id, name and body text, together with its form.
 */
package com.ixdavan.common.models.zendesk;

/**
 * An article of the help centre, with its contact form.
 */
public class ZDArticle {

    private String body = "";
    /**
     * There is no setter: the form is created with the article and filled in place through
     * getFormulaire.
     */
    private ZDFormulaire formulaire = new ZDFormulaire();
    private String idArticle = "";
    private String nom = "";

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public ZDFormulaire getFormulaire() {
        return formulaire;
    }

    public String getIdArticle() {
        return idArticle;
    }

    public void setIdArticle(String idArticle) {
        this.idArticle = idArticle;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

}
