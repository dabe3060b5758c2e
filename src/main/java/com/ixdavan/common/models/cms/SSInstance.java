package com.ixdavan.common.models.cms;

/**
 * A CMS page (widget instance), e.g. the terms of sale; content is its HTML.
 */
public class SSInstance {

    private String content = "";
    private int idInstance = 0;
    private String nom = "";

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getIdInstance() {
        return idInstance;
    }

    public void setIdInstance(int idInstance) {
        this.idInstance = idInstance;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

}
