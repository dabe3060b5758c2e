/*
 * Holds one customer address read from its JSON and keeps that JSON so it can be written back. The
 * constructor copies each key into a field. Only latitude and longitude have setters, and toJSON
 * writes those two over a copy of the kept JSON, leaving every other key as received.
 */
package com.ixdavan.common.models.adresse;

import com.ixdavan.common.utils.SSJSONUtils;
import java.util.Comparator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved address of the customer as the server sends it (address JSON).
 */
public class SSAdresse {

    private String alias = "";
    private CharSequence data = "";
    private int deleted = 0;
    private String description = "";
    private String id = "";
    private double latitude = 0;
    private double longitude = 0;
    private String placeId = "";
    private int type = 0;
    /**
     * The object given to the constructor, used as the base of toJSON; the shown code never
     * changes it after construction.
     */
    private JSONObject json;

    public String getAlias() {
        return alias;
    }

    public CharSequence getData() {
        return data;
    }

    public int getDeleted() {
        return deleted;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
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

    public String getPlaceId() {
        return placeId;
    }

    public int getType() {
        return type;
    }

    /**
     * The field defaults above are replaced by whatever the SSJSONUtils getters return for each
     * key.
     */
    public SSAdresse(JSONObject json) {
        this.json = json;
        this.id = SSJSONUtils.getStringValue(json, "id_address");
        this.alias = SSJSONUtils.getStringValue(json, "alias");
        this.data = SSJSONUtils.getStringValue(json, "data");
        this.deleted = SSJSONUtils.getIntValue(json, "deleted");
        this.description = SSJSONUtils.getStringValue(json, "description");
        this.latitude = SSJSONUtils.getDoubleValue(json, "latitude");
        this.longitude = SSJSONUtils.getDoubleValue(json, "longitude");
        this.placeId = SSJSONUtils.getStringValue(json, "place_id");
        this.type = SSJSONUtils.getIntValue(json, "type");
    }

    /**
     * The address JSON it was read from, with the coordinates set since.
     */
    public JSONObject toJSON() throws JSONException {
        // Parsing the string form builds a separate object, so setting coordinates on the result
        // never alters the kept json.
        JSONObject result = new JSONObject(json.toString());
        SSJSONUtils.setValue(result, "latitude", latitude);
        SSJSONUtils.setValue(result, "longitude", longitude);
        return result;
    }

    /**
     * By description, ignoring case.
     */
    public static class SSAdresseDescriptionComparator implements Comparator<SSAdresse> {
        @Override
        public int compare(SSAdresse adresse1, SSAdresse adresse2) {
            // For example, "bureau" sorts before "Maison", and "maison" compared with "Maison"
            // gives 0.
            return adresse1.getDescription().compareToIgnoreCase(adresse2.getDescription());
        }
    }

}
