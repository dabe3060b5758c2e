/*
 * Holds one option of a field: its string id, display name, value and two flags. The field cannot
 * be named default because that is a Java keyword, so it is byDefault while its accessors are
 * isDefault and setDefault.
 */
package com.ixdavan.common.models.zendesk;

/**
 * A choice of a form field; an option that cannot be selected is a section header.
 */
public class ZDOption {

    /**
     * False unless set, so a new option is not selectable until marked.
     */
    private boolean canSelect = false;
    private boolean byDefault = false;
    private String idOption = "";
    private String nom = "";
    private String valeur = "";

    public boolean isCanSelect() {
        return canSelect;
    }

    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
    }

    public boolean isDefault() {
        return byDefault;
    }

    public void setDefault(boolean byDefault) {
        this.byDefault = byDefault;
    }

    public String getIdOption() {
        return idOption;
    }

    public void setIdOption(String idOption) {
        this.idOption = idOption;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getValeur() {
        return valeur;
    }

    public void setValeur(String valeur) {
        this.valeur = valeur;
    }

}
