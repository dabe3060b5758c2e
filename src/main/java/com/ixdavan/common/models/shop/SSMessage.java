package com.ixdavan.common.models.shop;

/**
 * A message of the shop shown in the app at a location (banner, info bar).
 */
public class SSMessage {

    public static final String SSMessageLocationHomeTopBanner = "home_top_banner";
    public static final String SSMessageLocationListingTopBanner = "listing_top_banner";
    public static final String SSMessageLocationListingInfoBar = "listing_info_bar";

    /**
     * Time modes: "periodique" repeats on its schedule, "ponct" is shown between two dates.
     */
    public static final String SSMessageTimeModePeriodique = "periodique";
    public static final String SSMessageTimeModePonct = "ponct";

    private int idMessage = 0;
    private String lien = "";
    private String location = "";
    private String message = "";
    private String titre = "";

    public int getIdMessage() {
        return idMessage;
    }

    public void setIdMessage(int idMessage) {
        this.idMessage = idMessage;
    }

    public String getLien() {
        return lien;
    }

    public void setLien(String lien) {
        this.lien = lien;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

}
