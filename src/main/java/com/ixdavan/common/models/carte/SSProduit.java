/*
 * Holds one menu product as a mutable bean filled through setters, and derives the values that
 * depend on context. prix() picks the take-away or delivery price from the shared SSGeolocation
 * state each time it is called, and the picture methods build image server URLs from picture ids.
 * prepareAvisVerifie writes the static urlAvisVerifie, which every instance shares, so it must run
 * after the setup configuration is stored and before other code reads that field; until then the
 * field is "". Both picture routes end in the three-argument pictureURL, which returns null for a
 * missing or 0 id, so callers must handle a product without a picture.
 */
package com.ixdavan.common.models.carte;

import android.content.Context;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;
import java.util.Date;
import org.json.JSONObject;

/**
 * A product of the menu, with its prices for delivery (VAD) and take-away (VAE).
 */
public class SSProduit {

    /**
     * Whether a product may be pre-ordered, and for which service.
     */
    public enum SSPreorderType {
        /**
         * NONE is the value preorderType holds until setPreorderType is called.
         */
        NONE,
        VADONLY,
        VAEONLY
    }

    /**
     * The reviews site (configuration _URL_AVIS_VERIFIE_SITE_), read once per setup by prepareAvisVerifie.
     */
    public static String urlAvisVerifie = "";

    /**
     * Image id used by the two-argument pictureURL and as the fallback of customPictureURL; 0
     * means no picture, which makes those methods return null.
     */
    protected int picture = 0;
    private boolean adding = false;
    /**
     * avgAvisVerifie and countAvisVerifie are set from outside; nothing in this class computes
     * them.
     */
    private double avgAvisVerifie = 0;
    private int cartQuantity = 0;
    private int countAvisVerifie = 0;
    /**
     * Id of a picture that replaces picture in customPictureURL; 0 means none.
     */
    private int customPicture = 0;
    /**
     * No default: getDateFrom and getDateTo return null until their setters run.
     */
    private Date dateFrom;
    private Date dateTo;
    private double deposit = 0;
    private String description = "";
    private String descriptionShort = "";
    private boolean displayAvisVerifie = false;
    /**
     * prix() does not read enableVad or enableVae; it chooses a price from the geolocation state
     * alone.
     */
    private boolean enableVad = false;
    private boolean enableVae = false;
    private boolean hasPaymentRestrictions = false;
    private int idCategorieDefault = 0;
    private int idProduit = 0;
    private String ingredient1 = "";
    private String ingredient2 = "";
    private int kilojoules = 0;
    private boolean lastOfSection = false;
    private String link = "";
    /**
     * Null until setMacaron is called, as is nutritional; callers of these getters must allow for
     * null.
     */
    private SSMacaron macaron;
    private String nom = "";
    private String nomCategorieDefault = "";
    private JSONObject nutritional;
    /**
     * Defaults to NONE; setPreorderType stores whatever it is given, null included.
     */
    private SSPreorderType preorderType = SSPreorderType.NONE;
    /**
     * prix() reads only prixTTC and prixTTCVae; the HT pair is stored and returned by its getters
     * only.
     */
    private double prixHT = 0;
    private double prixHTVae = 0;
    private double prixTTC = 0;
    private double prixTTCVae = 0;
    private int quantity = 0;
    private String reference = "";
    /**
     * visibiliteFrom, visibiliteTo and visibiliteMessage are stored as given; no method of this
     * class reads them.
     */
    private int visibiliteFrom = 0;
    private String visibiliteMessage = "";
    private int visibiliteTo = 0;

    public boolean isAdding() {
        return adding;
    }

    public void setAdding(boolean adding) {
        this.adding = adding;
    }

    public double getAvgAvisVerifie() {
        return avgAvisVerifie;
    }

    public void setAvgAvisVerifie(double avgAvisVerifie) {
        this.avgAvisVerifie = avgAvisVerifie;
    }

    public int getCartQuantity() {
        return cartQuantity;
    }

    public void setCartQuantity(int cartQuantity) {
        this.cartQuantity = cartQuantity;
    }

    public int getCountAvisVerifie() {
        return countAvisVerifie;
    }

    public void setCountAvisVerifie(int countAvisVerifie) {
        this.countAvisVerifie = countAvisVerifie;
    }

    public int getCustomPicture() {
        return customPicture;
    }

    public void setCustomPicture(int customPicture) {
        this.customPicture = customPicture;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public double getDeposit() {
        return deposit;
    }

    public void setDeposit(double deposit) {
        this.deposit = deposit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionShort() {
        return descriptionShort;
    }

    public void setDescriptionShort(String descriptionShort) {
        this.descriptionShort = descriptionShort;
    }

    public boolean isDisplayAvisVerifie() {
        return displayAvisVerifie;
    }

    public void setDisplayAvisVerifie(boolean displayAvisVerifie) {
        this.displayAvisVerifie = displayAvisVerifie;
    }

    public boolean isEnableVad() {
        return enableVad;
    }

    public void setEnableVad(boolean enableVad) {
        this.enableVad = enableVad;
    }

    public boolean isEnableVae() {
        return enableVae;
    }

    public void setEnableVae(boolean enableVae) {
        this.enableVae = enableVae;
    }

    public boolean isHasPaymentRestrictions() {
        return hasPaymentRestrictions;
    }

    public void setHasPaymentRestrictions(boolean hasPaymentRestrictions) {
        this.hasPaymentRestrictions = hasPaymentRestrictions;
    }

    public int getIdCategorieDefault() {
        return idCategorieDefault;
    }

    public void setIdCategorieDefault(int idCategorieDefault) {
        this.idCategorieDefault = idCategorieDefault;
    }

    public int getIdProduit() {
        return idProduit;
    }

    public void setIdProduit(int idProduit) {
        this.idProduit = idProduit;
    }

    public String getIngredient1() {
        return ingredient1;
    }

    public void setIngredient1(String ingredient1) {
        this.ingredient1 = ingredient1;
    }

    public String getIngredient2() {
        return ingredient2;
    }

    public void setIngredient2(String ingredient2) {
        this.ingredient2 = ingredient2;
    }

    public int getKilojoules() {
        return kilojoules;
    }

    public void setKilojoules(int kilojoules) {
        this.kilojoules = kilojoules;
    }

    public boolean isLastOfSection() {
        return lastOfSection;
    }

    public void setLastOfSection(boolean lastOfSection) {
        this.lastOfSection = lastOfSection;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public SSMacaron getMacaron() {
        return macaron;
    }

    public void setMacaron(SSMacaron macaron) {
        this.macaron = macaron;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getNomCategorieDefault() {
        return nomCategorieDefault;
    }

    public void setNomCategorieDefault(String nomCategorieDefault) {
        this.nomCategorieDefault = nomCategorieDefault;
    }

    public JSONObject getNutritional() {
        return nutritional;
    }

    public void setNutritional(JSONObject nutritional) {
        this.nutritional = nutritional;
    }

    public SSPreorderType getPreorderType() {
        return preorderType;
    }

    public void setPreorderType(SSPreorderType preorderType) {
        this.preorderType = preorderType;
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

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public int getVisibiliteFrom() {
        return visibiliteFrom;
    }

    public void setVisibiliteFrom(int visibiliteFrom) {
        this.visibiliteFrom = visibiliteFrom;
    }

    public String getVisibiliteMessage() {
        return visibiliteMessage;
    }

    public void setVisibiliteMessage(String visibiliteMessage) {
        this.visibiliteMessage = visibiliteMessage;
    }

    public int getVisibiliteTo() {
        return visibiliteTo;
    }

    public void setVisibiliteTo(int visibiliteTo) {
        this.visibiliteTo = visibiliteTo;
    }

    /**
     * Changes the id that pictureURL(context, type) and the fallback of customPictureURL use.
     */
    public void setPicture(int picture) {
        this.picture = picture;
    }

    /**
     * Reads again the settings that the reviews of every product share.
     */
    public static void prepareAvisVerifie(Context context) {
        String url = SSSetupDAO.configuration(context, "_URL_AVIS_VERIFIE_SITE_");
        // Null becomes "", so after this call the shared field is never null; each call overwrites
        // the value for every product at once.
        urlAvisVerifie = url != null ? url : "";
    }

    /**
     * The price of the current service: take-away when the current address is VAE, else delivery.
     */
    public double prix() {
        // Reads the shared SSGeolocation on each call, so the result follows the current address:
        // with prixTTC 8.50 and prixTTCVae 7.90, a VAE address gives 7.90 and any other gives
        // 8.50.
        return SSGeolocation.shared().isVae() ? prixTTCVae : prixTTC;
    }

    public String pictureURL(Context context, SSPictureType pictureType) {
        // Passes the picture field, boxed to Integer, to the full overload; a picture of 0 gives
        // null.
        return pictureURL(context, pictureType, picture);
    }

    /**
     * Returns null when the picture id is null or 0, else base + "/product-" + id + "-" + suffix + "/source." + extension.
     */
    public String pictureURL(Context context, SSPictureType pictureType, Integer idPicture) {
        // The null test must come first: idPicture == 0 unboxes the Integer and would throw
        // NullPointerException on null.
        if (idPicture == null || idPicture == 0) {
            return null;
        }
        // Example: id 42 with produitListe gives base + "/product-42-produit_liste/source.png";
        // the base URL comes from SSUtils for the given context.
        return SSUtils.getSSAppBaseImageUrl(context) + "/product-" + idPicture + "-" + pictureType.suffix() + "/source." + pictureType.extension();
    }

    /**
     * The custom picture, or the product picture when it has none.
     */
    public String customPictureURL(Context context, SSPictureType pictureType) {
        // With no custom picture the product picture is used, so the result is null only when
        // picture is 0 as well.
        if (customPicture == 0) {
            return pictureURL(context, pictureType);
        }
        // Example: customPicture 17 with produitFiche gives base +
        // "/product-17-produit_fiche/source.png", whatever picture holds.
        return pictureURL(context, pictureType, customPicture);
    }

}
