/*
 * Describes a payment brand tied to a payment id, with a display name, a brand string, a picture
 * id and a direct-link flag. It travels between Android components as a Parcelable: writeToParcel
 * flattens the fields, and the Parcel constructor, reached through CREATOR, reads them back in the
 * same order. pictureURL builds the brand's image address from the picture id, the requested
 * picture type and a file name derived from the brand string.
 */
package com.ixdavan.common.models.commons;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixdavan.common.utils.SSUtils;

public class SSMarque implements Parcelable {
    private int idMarque = 0;
    private int idPaiement = 0;
    private String nom = "";
    private String brand = "";
    private int picture = 0;
    private boolean directlink = false;


    /**
     * Kept because declaring the Parcel constructor removes the implicit no-argument one; it
     * leaves every field at its default.
     */
    public SSMarque() {
    }

    /**
     * Reads must follow the exact order of writeToParcel; reordering either side shifts every
     * later value.
     */
    protected SSMarque(Parcel in) {
        idMarque = in.readInt();
        idPaiement = in.readInt();
        nom = in.readString();
        brand = in.readString();
        picture = in.readInt();
        directlink = in.readByte() != 0;
    }

    public static final Creator<SSMarque> CREATOR = new Creator<SSMarque>() {
        @Override
        public SSMarque createFromParcel(Parcel in) {
            return new SSMarque(in);
        }

        @Override
        public SSMarque[] newArray(int size) {
            return new SSMarque[size];
        }
    };

    public int getIdMarque() {
        return idMarque;
    }

    public void setIdMarque(int idMarque) {
        this.idMarque = idMarque;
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

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public int getPicture() {
        return picture;
    }

    public void setPicture(int picture) {
        this.picture = picture;
    }

    public String pictureURL(Context context, SSPictureType pictureType) {
        if (picture == 0) {
            return null;
        }

        // Brand must be non-null here. It is lowercased, with spaces, slashes and parentheses
        // swapped for underscores and ü for u, so "Visa Card (Pro)" becomes "visa_card__pro_".
        String mBrandImageName = getBrand().toLowerCase().replace(" ", "_").replace("/", "_").replace("ü", "u").replace("(", "_").replace(")", "_");
        String url = SSUtils.getSSAppBaseImageUrl(context) + "/paymentbrand-";
        url = url + String.valueOf(picture) + "-";
        url = url + pictureType.suffix() + "/";
        url = url + mBrandImageName + ".";

        url = url + pictureType.extension();

        return url;
    }

    public boolean isDirectlink() {
        return directlink;
    }

    public void setDirectlink(boolean directlink) {
        this.directlink = directlink;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(idMarque);
        dest.writeInt(idPaiement);
        dest.writeString(nom);
        dest.writeString(brand);
        dest.writeInt(picture);
        dest.writeInt(directlink ? 1 : 0);
    }

}
