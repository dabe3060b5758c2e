// Stand-in for the consent SDK (com.zentatix.lib.privacy.models.json.privacy, private, not served): the texts of
// the privacy JSON's "texts" object; a text the JSON lacks falls back to a plain English word.
package com.zentatix.lib.privacy.models.json.privacy;

import org.json.JSONObject;

public class Texts {

    public static class Generic {

        private final JSONObject json;

        Generic(JSONObject json) {
            this.json = json;
        }

        public String getAcceptAllButton() {
            return json.optString("acceptAllButton", "Accept all");
        }

        public String getRefuseAllButton() {
            return json.optString("refuseAllButton", "Refuse all");
        }

        public String getDetailButton() {
            return json.optString("detailButton", "Settings");
        }

        public String getPartnersLinkText() {
            return json.optString("partnersLinkText", "Partners");
        }
    }

    public static class Popup {

        private final JSONObject json;

        Popup(JSONObject json) {
            this.json = json;
        }

        public String getTitle() {
            return json.optString("title", "Privacy");
        }

        public String getContent() {
            return json.optString("content", "");
        }

        public String getPurposeTitle() {
            return json.optString("purposeTitle", "Purposes");
        }

        public String getSpecialPurposeTitle() {
            return json.optString("specialPurposeTitle", "Special purposes");
        }

        public String getFeatureTitle() {
            return json.optString("featureTitle", "Features");
        }

        public String getSpecialFeatureTitle() {
            return json.optString("specialFeatureTitle", "Special features");
        }
    }

    private final Generic generic;
    private final Popup popup;

    Texts(JSONObject json) {
        generic = new Generic(PrivacyJson.object(json, "generic"));
        popup = new Popup(PrivacyJson.object(json, "popup"));
    }

    public Generic getGeneric() {
        return generic;
    }

    public Popup getPopup() {
        return popup;
    }
}
