// Stand-in for the consent SDK (com.zentatix.lib.privacy.models.json.privacy, private, not served): the colours of
// the privacy JSON's "customisation" object ("#RRGGBB" strings, null when absent).
package com.zentatix.lib.privacy.models.json.privacy;

import org.json.JSONObject;

public class Customisation {

    public static class Content {

        private final String backgroundcolor;

        Content(JSONObject json) {
            backgroundcolor = PrivacyJson.optString(json, "backgroundcolor");
        }

        public String getBackgroundcolor() {
            return backgroundcolor;
        }
    }

    public static class Button {

        private final String backgroundcolor;
        private final String fontcolor;
        private final String disabledBackground;

        Button(JSONObject json) {
            backgroundcolor = PrivacyJson.optString(json, "backgroundcolor");
            fontcolor = PrivacyJson.optString(json, "fontcolor");
            disabledBackground = PrivacyJson.optString(json, "disabledBackground");
        }

        public String getBackgroundcolor() {
            return backgroundcolor;
        }

        public String getFontcolor() {
            return fontcolor;
        }

        public String getDisabledBackground() {
            return disabledBackground;
        }
    }

    private final Content content;
    private final Button button;

    Customisation(JSONObject json) {
        JSONObject contentJson = json.optJSONObject("content");
        JSONObject buttonJson = json.optJSONObject("button");
        content = contentJson == null ? null : new Content(contentJson);
        button = buttonJson == null ? null : new Button(buttonJson);
    }

    public Content getContent() {
        return content;
    }

    public Button getButton() {
        return button;
    }
}
