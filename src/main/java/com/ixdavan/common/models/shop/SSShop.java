/*
 * Holds one shop's identity, address parts, coordinates and hours, and derives display text and a
 * distance from them. The address getters join street, postcode and city, and the full form adds
 * the display country of SSFormatters' locale. initDistance fills distance from a Location, and
 * SSShopDistanceComparator then orders shops by that value. The comparator therefore expects
 * initDistance to have run on every shop it compares.
 */
package com.ixdavan.common.models.shop;

import android.content.Context;
import android.location.Location;
import com.ixdavan.common.utils.SSFormatters;
import java.util.Comparator;

/**
 * A shop with its address, its opening hours of the day asked for and, once initDistance ran, its
 * distance in metres from the user.
 */
public class SSShop {

    private String adresse = "";
    private boolean comein = false;
    /**
     * There is no setter: the instance is created here and callers change it in place through
     * getHoraire.
     */
    private SSHoraire horaire = new SSHoraire();
    private int idShop = 0;
    private double latitude = 0;
    private double longitude = 0;
    private String nom = "";
    private String postcode = "";
    private String telephone = "";
    private int type = 0;
    private String ville = "";
    /**
     * -1 means no distance yet, both before initDistance and after it ran with a null location.
     * Real distances are never negative, so in a distance sort these shops come before every
     * measured one.
     */
    private float distance = -1;

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public boolean isComein() {
        return comein;
    }

    public void setComein(boolean comein) {
        this.comein = comein;
    }

    public SSHoraire getHoraire() {
        return horaire;
    }

    public int getIdShop() {
        return idShop;
    }

    public void setIdShop(int idShop) {
        this.idShop = idShop;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getVille() {
        return ville;
    }

    public void setVille(String ville) {
        this.ville = ville;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * The street, then the postcode and the city.
     */
    public CharSequence getAdresseWithCity() {
        // Example: "12 rue X", "75001", "Paris" gives "12 rue X\n75001 Paris". Empty parts still
        // leave their separators.
        return adresse + "\n" + postcode + " " + ville;
    }

    /**
     * The street, the postcode and the city, then the country of the app.
     */
    public CharSequence getAdresseCompleteWithCountry() {
        // getDisplayCountry() with no argument names the country in the device's default display
        // language.
        return getAdresseWithCity() + "\n" + SSFormatters.getLocale().getDisplayCountry();
    }

    public CharSequence horaireText(Context context) {
        return horaire.getText(context);
    }

    /**
     * Sets the distance from location (none when location is null).
     */
    public void initDistance(Location location) {
        if (location == null) {
            distance = -1;
            return;
        }
        // distanceBetween writes the distance in metres into results[0]. One slot is enough
        // because only the distance is read.
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        distance = results[0];
    }

    /**
     * Nearest shop first.
     */
    public static class SSShopDistanceComparator implements Comparator<SSShop> {
        @Override
        public int compare(SSShop shop1, SSShop shop2) {
            return Float.compare(shop1.distance, shop2.distance);
        }
    }

}
