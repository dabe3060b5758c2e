package com.ixdavan.common.models.carte;

import com.ixdavan.common.utils.SSJSONUtils;
import org.json.JSONObject;

/**
 * The hours of one day during which an item is shown; from and to are "HH:mm:ss" texts.
 */
public class SSVisibilite {

    private boolean active = false;
    private boolean displayMessage = false;
    private String from = "";
    private String to = "";

    public boolean isActive() {
        return active;
    }

    public boolean isDisplayMessage() {
        return displayMessage;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * Always visible: the whole day.
     */
    public SSVisibilite() {
        this(true);
    }

    /**
     * The whole day, shown or not.
     */
    public SSVisibilite(boolean active) {
        this.active = active;
        this.from = "00:00:00";
        this.to = "23:59:59";
    }

    /**
     * Visible from "from" to "to" of the JSON; display_message says whether to show a message outside them.
     */
    public SSVisibilite(JSONObject json) {
        this.active = true;
        this.from = SSJSONUtils.getStringValue(json, "from");
        this.to = SSJSONUtils.getStringValue(json, "to");
        this.displayMessage = SSJSONUtils.getBooleanValue(json, "display_message");
    }

}
