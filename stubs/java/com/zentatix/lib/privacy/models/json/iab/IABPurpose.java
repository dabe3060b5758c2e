// Stand-in for the consent SDK (com.zentatix.lib.privacy.models.json.iab, private, not served): one entry of the
// privacy JSON's IAB (TCF) lists; it shows as its name.
package com.zentatix.lib.privacy.models.json.iab;

import org.json.JSONObject;

public class IABPurpose {

    private final String name;

    public IABPurpose(JSONObject json) {
        name = json.optString("name");
    }

    @Override
    public String toString() {
        return name;
    }
}
