/*
 * Mutable holder for one side-dish step, filled through setters and read by other code. Scalar
 * fields start at 0, false or an empty string, and every list starts empty, so an unset step has
 * no products, no sub-steps and both quantities at 0. Setters store the given list itself and
 * getters return the held list, so a caller that changes a returned list changes this step.
 */
package com.ixdavan.common.models.carte;

import java.util.ArrayList;
import java.util.List;

/**
 * A side-dish step of a product: which products it offers, how many the customer may or must pick,
 * and its sub-steps (fils) for a custom box.
 */
public class SSAccompagnement {

    /**
     * Has no setter, so callers fill this list through getAddedIndex.
     */
    private List<Integer> addedIndex = new ArrayList<>();
    private String buttonOk = "";
    private boolean displayPlus = false;
    private String erreurDescription = "";
    /**
     * Sub-steps of the same type, so a step can nest steps to any depth.
     */
    private List<SSAccompagnement> fils = new ArrayList<>();
    private boolean free = false;
    private int idAccompagnement = 0;
    private int idCategorie = 0;
    /**
     * idsDefault, positions, productMax and productsImmutable hold strings rather than ints,
     * unlike idAccompagnement and idCategorie; any parsing is left to the code that reads them.
     */
    private List<String> idsDefault = new ArrayList<>();
    private boolean multipleByProduct = false;
    private String nom = "";
    private int picture = 0;
    private List<String> positions = new ArrayList<>();
    private List<String> productMax = new ArrayList<>();
    private List<String> productsImmutable = new ArrayList<>();
    /**
     * Has no setter either, so products are added to the list returned by getProduits.
     */
    private List<SSProduit> produits = new ArrayList<>();
    /**
     * Both bounds default to 0 and are not checked against each other, so nothing here stops
     * quantiteMin from exceeding quantiteMax.
     */
    private int quantiteMax = 0;
    private int quantiteMin = 0;
    private boolean required = false;
    private String subtitle = "";
    private String template = "";
    private int tutorial = 0;

    public List<Integer> getAddedIndex() {
        return addedIndex;
    }

    public String getButtonOk() {
        return buttonOk;
    }

    public void setButtonOk(String buttonOk) {
        this.buttonOk = buttonOk;
    }

    public boolean isDisplayPlus() {
        return displayPlus;
    }

    public void setDisplayPlus(boolean displayPlus) {
        this.displayPlus = displayPlus;
    }

    public String getErreurDescription() {
        return erreurDescription;
    }

    public void setErreurDescription(String erreurDescription) {
        this.erreurDescription = erreurDescription;
    }

    public List<SSAccompagnement> getFils() {
        return fils;
    }

    /**
     * Replaces the reference, not the contents, so a list passed in stays shared with the caller.
     */
    public void setFils(List<SSAccompagnement> fils) {
        this.fils = fils;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public int getIdAccompagnement() {
        return idAccompagnement;
    }

    public void setIdAccompagnement(int idAccompagnement) {
        this.idAccompagnement = idAccompagnement;
    }

    public int getIdCategorie() {
        return idCategorie;
    }

    public void setIdCategorie(int idCategorie) {
        this.idCategorie = idCategorie;
    }

    public List<String> getIdsDefault() {
        return idsDefault;
    }

    public void setIdsDefault(List<String> idsDefault) {
        this.idsDefault = idsDefault;
    }

    public boolean isMultipleByProduct() {
        return multipleByProduct;
    }

    public void setMultipleByProduct(boolean multipleByProduct) {
        this.multipleByProduct = multipleByProduct;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public List<String> getPositions() {
        return positions;
    }

    public void setPositions(List<String> positions) {
        this.positions = positions;
    }

    public List<String> getProductMax() {
        return productMax;
    }

    public void setProductMax(List<String> productMax) {
        this.productMax = productMax;
    }

    public List<String> getProductsImmutable() {
        return productsImmutable;
    }

    public void setProductsImmutable(List<String> productsImmutable) {
        this.productsImmutable = productsImmutable;
    }

    public List<SSProduit> getProduits() {
        return produits;
    }

    public int getQuantiteMax() {
        return quantiteMax;
    }

    public void setQuantiteMax(int quantiteMax) {
        this.quantiteMax = quantiteMax;
    }

    public int getQuantiteMin() {
        return quantiteMin;
    }

    public void setQuantiteMin(int quantiteMin) {
        this.quantiteMin = quantiteMin;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public int getTutorial() {
        return tutorial;
    }

    public void setTutorial(int tutorial) {
        this.tutorial = tutorial;
    }

}
