/*
 * Holds one checkout consumable: product id, name, reference, two picture numbers, a deposit and
 * four prices, each with a getter. values lists the configuration keys for SQL. Two methods build
 * picture URLs, and the custom one falls back to the product picture.
 */
package com.ixdavan.common.models.carte;

import android.content.Context;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

/**
 * A consumable offered at checkout (sauce, reusable chopsticks...). type is the configuration key
 * whose value is this product id, e.g. "_SAUCE_SALEE_".
 */
public class SSConsommable {

    private int customPicture = 0;
    private double deposit = 0;
    private int idProduit = 0;
    private String nom = "";
    private int picture = 0;
    /**
     * These are four separate prices, HT and TTC, each with a Vae variant; none of them is derived
     * from another here.
     */
    private double prixHT = 0;
    private double prixHTVae = 0;
    private double prixTTC = 0;
    private double prixTTCVae = 0;
    private int quantiteFree = 0;
    private String reference = "";
    private String type = "";

    public int getCustomPicture() {
        return customPicture;
    }

    public void setCustomPicture(int customPicture) {
        this.customPicture = customPicture;
    }

    public double getDeposit() {
        return deposit;
    }

    public void setDeposit(double deposit) {
        this.deposit = deposit;
    }

    public int getIdProduit() {
        return idProduit;
    }

    public void setIdProduit(int idProduit) {
        this.idProduit = idProduit;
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

    public double getPrixHT() {
        return prixHT;
    }

    public void setPrixHT(double prixHT) {
        this.prixHT = prixHT;
    }

    public double getPrixHTVae() {
        return prixHTVae;
    }

    public void setPrixHTVae(double prixHTVae) {
        this.prixHTVae = prixHTVae;
    }

    public double getPrixTTC() {
        return prixTTC;
    }

    public void setPrixTTC(double prixTTC) {
        this.prixTTC = prixTTC;
    }

    public double getPrixTTCVae() {
        return prixTTCVae;
    }

    public void setPrixTTCVae(double prixTTCVae) {
        this.prixTTCVae = prixTTCVae;
    }

    public int getQuantiteFree() {
        return quantiteFree;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The configuration keys of the consumable types, as an SQL list for an IN ( ... ) clause.
     */
    public static String values() {
        // Placed as "IN (" + values() + ")" this gives IN ('_SAUCE_SALEE_', '_SAUCE_SUCREE_').
        return "'_SAUCE_SALEE_', '_SAUCE_SUCREE_'";
    }

    public String pictureURL(Context context, SSPictureType pictureType) {
        // A picture of 0 means there is none, so null is returned.
        if (picture == 0) {
            return null;
        }
        // Uses the product- prefix; for example, picture 7 with suffix s and extension e gives
        // base + "/product-7-s/source.e".
        return SSUtils.getSSAppBaseImageUrl(context) + "/product-" + picture + "-" + pictureType.suffix() + "/source." + pictureType.extension();
    }

    /**
     * The custom picture, or the product picture when it has none.
     */
    public String customPictureURL(Context context, SSPictureType pictureType) {
        // For example, customPicture 0 and picture 7 give the picture-7 URL, and both at 0 give
        // null.
        if (customPicture == 0) {
            return pictureURL(context, pictureType);
        }
        // Same path shape as pictureURL, with only the number different.
        return SSUtils.getSSAppBaseImageUrl(context) + "/product-" + customPicture + "-" + pictureType.suffix() + "/source." + pictureType.extension();
    }

}
