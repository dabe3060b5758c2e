/*
 * Plain mutable holder for one allergen with an id, name, picto and selected flag. Each field has
 * a getter and setter with no checks, so an unset allergen has id 0 and empty strings.
 */
package com.ixdavan.common.models.carte;

/**
 * An allergen group; selected is set while the customer filters the menu.
 */
public class SSAllergene {

    private int idAllergene = 0;
    private String nom = "";
    private String picto = "";
    /**
     * Starts false, so no allergen counts as selected until it is set.
     */
    private boolean selected = false;

    public int getIdAllergene() {
        return idAllergene;
    }

    public void setIdAllergene(int idAllergene) {
        this.idAllergene = idAllergene;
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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
