/*
 * Describes a payment mode: its id, name and provider, flags for brand selection, multi-payment
 * use and fees, a picture id, and text strings tied to card verification, card saving, redirection
 * and the confirmation, error and cancellation outcomes. The object passes between Android
 * components as a Parcelable, with writeToParcel and the Parcel constructor handling the same
 * field sequence, and pictureURL builds its image address from the picture id and the payment id.
 */
package com.ixdavan.common.models.commons;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixdavan.common.utils.SSUtils;

public class SSPaiement implements Parcelable  {

    /**
     * Every field starts at 0, false or an empty string, so a freshly built object returns no null
     * from its getters until a setter or a parcel supplies one.
     */
    private int idPaiement = 0;
    private String nom = "";
    private String provider = "";
    private boolean ignoreBrandSelection = false;
    private boolean canUseInMultiPayment = false;
    /**
     * The string fields from here to annulation are plain text values carried as they are; none is
     * parsed or checked in this class.
     */
    private String cvcTitle = "";
    private String cvcLabel = "";
    private String unavailableCard = "";
    private String payWithoutSaveLabel = "";
    private String payWithoutSaveOnlyLabel = "";
    private String payAndSaveLabel = "";
    private String youWillBeRedirect = "";
    private String requireValidBrandMessage = "";
    private String confirmation = "";
    private String erreur = "";
    private String annulation = "";
    private int picture = 0;
    private boolean allowFees = false;

    /**
     * Restores the fields in the order writeToParcel writes them; a new field must go at the same
     * position on both sides, or every later read picks up the wrong value.
     */
    protected SSPaiement(Parcel in) {
        idPaiement = in.readInt();
        nom = in.readString();
        provider = in.readString();
        ignoreBrandSelection = in.readByte() != 0;
        canUseInMultiPayment = in.readByte() != 0;
        cvcTitle = in.readString();
        cvcLabel = in.readString();
        unavailableCard = in.readString();
        payWithoutSaveLabel = in.readString();
        payWithoutSaveOnlyLabel = in.readString();
        payAndSaveLabel = in.readString();
        youWillBeRedirect = in.readString();
        requireValidBrandMessage = in.readString();
        confirmation = in.readString();
        erreur = in.readString();
        annulation = in.readString();
        picture = in.readInt();
        allowFees = in.readByte() != 0;
    }

    /**
     * Android looks up this public static field to rebuild instances from a parcel; newArray only
     * sizes an empty typed array.
     */
    public static final Creator<SSPaiement> CREATOR = new Creator<SSPaiement>() {
        @Override
        public SSPaiement createFromParcel(Parcel in) {
            return new SSPaiement(in);
        }

        @Override
        public SSPaiement[] newArray(int size) {
            return new SSPaiement[size];
        }
    };

    /**
     * Needed because the Parcel constructor replaces the implicit default one; all fields keep
     * their initial values.
     */
    public SSPaiement() {

    }

    public int getIdPaiement() {
        return idPaiement;
    }

    public void setIdPaiement(int idPaiement) {
        this.idPaiement = idPaiement;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean isIgnoreBrandSelection() {
        return ignoreBrandSelection;
    }

    public void setIgnoreBrandSelection(boolean ignoreBrandSelection) {
        this.ignoreBrandSelection = ignoreBrandSelection;
    }

    public boolean isCanUseInMultiPayment() {
        return canUseInMultiPayment;
    }

    public void setCanUseInMultiPayment(boolean canUseInMultiPayment) {
        this.canUseInMultiPayment = canUseInMultiPayment;
    }

    public String getCvcTitle() {
        return cvcTitle;
    }

    public void setCvcTitle(String cvcTitle) {
        this.cvcTitle = cvcTitle;
    }

    public String getCvcLabel() {
        return cvcLabel;
    }

    public void setCvcLabel(String cvcLabel) {
        this.cvcLabel = cvcLabel;
    }

    public String getUnavailableCard() {
        return unavailableCard;
    }

    public void setUnavailableCard(String unavailableCard) {
        this.unavailableCard = unavailableCard;
    }

    public String getPayWithoutSaveLabel() {
        return payWithoutSaveLabel;
    }

    public void setPayWithoutSaveLabel(String payWithoutSaveLabel) {
        this.payWithoutSaveLabel = payWithoutSaveLabel;
    }

    public String getPayWithoutSaveOnlyLabel() {
        return payWithoutSaveOnlyLabel;
    }

    public void setPayWithoutSaveOnlyLabel(String payWithoutSaveOnlyLabel) {
        this.payWithoutSaveOnlyLabel = payWithoutSaveOnlyLabel;
    }

    public String getPayAndSaveLabel() {
        return payAndSaveLabel;
    }

    public void setPayAndSaveLabel(String payAndSaveLabel) {
        this.payAndSaveLabel = payAndSaveLabel;
    }

    public String getYouWillBeRedirect() {
        return youWillBeRedirect;
    }

    public void setYouWillBeRedirect(String youWillBeRedirect) {
        this.youWillBeRedirect = youWillBeRedirect;
    }

    public String getRequireValidBrandMessage() {
        return requireValidBrandMessage;
    }

    public void setRequireValidBrandMessage(String requireValidBrandMessage) {
        this.requireValidBrandMessage = requireValidBrandMessage;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public String getErreur() {
        return erreur;
    }

    public void setErreur(String erreur) {
        this.erreur = erreur;
    }

    public String getAnnulation() {
        return annulation;
    }

    public void setAnnulation(String annulation) {
        this.annulation = annulation;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public boolean isAllowFees() {
        return allowFees;
    }

    public void setAllowFees(boolean allowFees) {
        this.allowFees = allowFees;
    }

    /**
     * Returns null when picture is 0. Unlike the brand model, the file name is the payment id:
     * picture 3 and idPaiement 7 give base + "/paymentmode-3-" + suffix + "/7." + extension.
     */
    public String pictureURL(Context context, SSPictureType pictureType) {
        if (picture == 0) {
            return null;
        }

        String url = SSUtils.getSSAppBaseImageUrl(context) + "/paymentmode-";
        url = url + String.valueOf(picture) + "-";
        // pictureType must be non-null; its suffix names the folder and its extension ends the
        // file name.
        url = url + pictureType.suffix() + "/";
        // String.valueOf keeps any id as digits, so an unset idPaiement of 0 still yields a file
        // named 0.
        url = url + String.valueOf(idPaiement) + ".";

        url = url + pictureType.extension();

        return url;
    }

    /**
     * 0 marks that the flattened data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored; each field goes out in a fixed order that the Parcel
     * constructor mirrors.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idPaiement);
        dest.writeString(nom);
        dest.writeString(provider);
        // Booleans are written as the ints 1 or 0.
        dest.writeInt(ignoreBrandSelection ? 1 : 0);
        dest.writeInt(canUseInMultiPayment  ? 1 : 0);
        dest.writeString(cvcTitle);
        dest.writeString(cvcLabel);
        dest.writeString(unavailableCard);
        dest.writeString(payWithoutSaveLabel);
        dest.writeString(payWithoutSaveOnlyLabel);
        dest.writeString(payAndSaveLabel);
        dest.writeString(youWillBeRedirect);
        dest.writeString(requireValidBrandMessage);
        dest.writeString(confirmation);
        dest.writeString(erreur);
        dest.writeString(annulation);
        dest.writeInt(picture);
        dest.writeInt(allowFees ? 1 : 0);

    }
}
