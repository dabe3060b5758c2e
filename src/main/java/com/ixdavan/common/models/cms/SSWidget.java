/*
 * Holds one widget: id, name, content text and a JSON object of parameters, all set through
 * setters.
 */
package com.ixdavan.common.models.cms;

import org.json.JSONObject;

/**
 * A CMS widget with its parameters.
 */
public class SSWidget {

    private String content = "";
    private int idInstance = 0;
    private String nom = "";
    /**
     * Null until setParams is called, so getParams may return null and callers must check it.
     */
    private JSONObject params;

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

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

}
