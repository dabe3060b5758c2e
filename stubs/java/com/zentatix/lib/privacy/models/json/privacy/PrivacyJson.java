// Stand-in for the consent SDK (com.zentatix.lib.privacy.models.json.privacy, private, not served): the privacy
// configuration (JSON): "customisation", "texts", "components" {"firstLayerButton": [...]}, "categories"
// [{"id": n}], and the IAB lists under "iab" ("purposes", "specialPurposes", "features", "specialFeatures").
package com.zentatix.lib.privacy.models.json.privacy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PrivacyJson {

    public static class Components {

        private final List<String> firstLayerButton;

        Components(JSONObject json) {
            JSONArray buttons = json.optJSONArray("firstLayerButton");
            if (buttons == null) {
                firstLayerButton = null;
            } else {
                firstLayerButton = new ArrayList<>();
                for (int i = 0; i < buttons.length(); i++) {
                    firstLayerButton.add(buttons.optString(i));
                }
            }
        }

        public List<String> getFirstLayerButton() {
            return firstLayerButton;
        }
    }

    private final JSONObject json;
    private final Customisation customisation;
    private final Texts texts;
    private final Components components;

    public PrivacyJson(JSONObject json) {
        this.json = json;
        JSONObject customisationJson = json.optJSONObject("customisation");
        JSONObject componentsJson = json.optJSONObject("components");
        customisation = customisationJson == null ? null : new Customisation(customisationJson);
        texts = new Texts(object(json, "texts"));
        components = componentsJson == null ? null : new Components(componentsJson);
    }

    public Customisation getCustomisation() {
        return customisation;
    }

    public Texts getTexts() {
        return texts;
    }

    public Components getComponents() {
        return components;
    }

    /** The ids of the consent categories ("categories": [{"id": 1}, ...]). */
    public List<String> getCategoryIds() {
        List<String> ids = new ArrayList<>();
        JSONArray categories = json.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category != null && category.has("id")) {
                    ids.add(category.optString("id"));
                }
            }
        }
        return ids;
    }

    /** The objects of the IAB list of that name, or an empty list. */
    public List<JSONObject> getIabList(String name) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = object(json, "iab").optJSONArray(name);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    static JSONObject object(JSONObject json, String name) {
        JSONObject value = json.optJSONObject(name);
        return value != null ? value : new JSONObject();
    }

    static String optString(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name, null);
    }
}
