/*
 * Groups news items under one flag id and name; the list of news is filled by adding to it
 * directly.
 */
package com.ixdavan.common.models.cms;

import java.util.ArrayList;
import java.util.List;

/**
 * A news flag (a news section) with the news under it.
 */
public class SSFlag {

    /**
     * Has no setter: callers add news to the list that getActualites returns, which is this field,
     * empty at first and never null.
     */
    private List<SSActualite> actualites = new ArrayList<>();
    private int idFlag = 0;
    private String nom = "";

    public List<SSActualite> getActualites() {
        return actualites;
    }

    public int getIdFlag() {
        return idFlag;
    }

    public void setIdFlag(int idFlag) {
        this.idFlag = idFlag;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

}
