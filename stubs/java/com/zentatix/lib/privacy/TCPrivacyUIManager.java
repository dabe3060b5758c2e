// Stand-in for the consent SDK (com.zentatix.lib.privacy, private, not served): the privacy center's data and
// actions. The privacy configuration is read from the app's assets/privacy.json (an empty one when absent);
// accept-all / refuse-all save "1" / "0" for every category of it ("PRIVACY_CAT_<id>") through TCPrivacy.
package com.zentatix.lib.privacy;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.zentatix.lib.privacy.models.json.iab.IABFeature;
import com.zentatix.lib.privacy.models.json.iab.IABPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialFeature;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialPurpose;
import com.zentatix.lib.privacy.models.json.privacy.PrivacyJson;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TCPrivacyUIManager {

    private static final String PRIVACY_JSON_ASSET = "privacy.json";

    public TCPopUpFragment mHomeFragment;

    private final PrivacyJson privacyJson;

    public TCPrivacyUIManager(Context context) {
        privacyJson = new PrivacyJson(readAsset(context));
    }

    private static JSONObject readAsset(Context context) {
        try (InputStream in = context.getAssets().open(PRIVACY_JSON_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public PrivacyJson getPrivacyJson() {
        return privacyJson;
    }

    public List<IABPurpose> getPurposesIAB() {
        List<IABPurpose> list = new ArrayList<>();
        for (JSONObject item : privacyJson.getIabList("purposes")) {
            list.add(new IABPurpose(item));
        }
        return list;
    }

    public List<IABSpecialPurpose> getSpecialPurposesIAB() {
        List<IABSpecialPurpose> list = new ArrayList<>();
        for (JSONObject item : privacyJson.getIabList("specialPurposes")) {
            list.add(new IABSpecialPurpose(item));
        }
        return list;
    }

    public List<IABFeature> getFeaturesIAB() {
        List<IABFeature> list = new ArrayList<>();
        for (JSONObject item : privacyJson.getIabList("features")) {
            list.add(new IABFeature(item));
        }
        return list;
    }

    public List<IABSpecialFeature> getSpecialFeaturesIAB() {
        List<IABSpecialFeature> list = new ArrayList<>();
        for (JSONObject item : privacyJson.getIabList("specialFeatures")) {
            list.add(new IABSpecialFeature(item));
        }
        return list;
    }

    /** The theme's colorAccent, or a plain blue when the theme has none. */
    public int getSystemColorAccent(Context context) {
        TypedValue value = new TypedValue();
        if (context != null && context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)) {
            return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
        }
        return Color.parseColor("#1E88E5");
    }

    public void onAcceptAll(ETCConsentSource source) {
        TCPrivacy.getInstance().saveConsentFromConsentSourceWithPrivacyAction(consentForAll("1"), source, ETCConsentAction.AcceptAll);
    }

    public void onRefuseAll(ETCConsentSource source) {
        TCPrivacy.getInstance().saveConsentFromConsentSourceWithPrivacyAction(consentForAll("0"), source, ETCConsentAction.RefuseAll);
    }

    private Map<String, String> consentForAll(String value) {
        Map<String, String> consent = new HashMap<>();
        for (String id : privacyJson.getCategoryIds()) {
            consent.put("PRIVACY_CAT_" + id, value);
        }
        return consent;
    }
}
