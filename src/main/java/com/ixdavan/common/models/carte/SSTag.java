package com.ixdavan.common.models.carte;

/**
 * A flavour tag; selected is set while the customer filters the menu.
 */
public class SSTag {

    private int idTag = 0;
    private String nom = "";
    private boolean selected = false;

    public int getIdTag() {
        return idTag;
    }

    public void setIdTag(int idTag) {
        this.idTag = idTag;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
