// Stand-in for the consent SDK (com.zentatix.lib.privacy, private, not served). It keeps the site and privacy ids
// and stores each saved consent in its own SharedPreferences file ("TCPrivacy"): every category key with its
// value ("1" given, "0" refused, other values as passed), plus the source, action and time of the last save.
package com.zentatix.lib.privacy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class TCPrivacy {

    private static final String PREFERENCES = "TCPrivacy";
    private static final String KEY_SOURCE = "TCPRIVACY_CONSENT_SOURCE";
    private static final String KEY_ACTION = "TCPRIVACY_CONSENT_ACTION";
    private static final String KEY_TIMESTAMP = "TCPRIVACY_CONSENT_TIMESTAMP";

    private static TCPrivacy instance;

    /** Whether the IAB (TCF) purposes and features are shown and handled. */
    public boolean enableIAB = false;

    private int siteID;
    private int privacyID;
    private boolean customPCM;
    private Context appContext;

    private TCPrivacy() {
    }

    public static synchronized TCPrivacy getInstance() {
        if (instance == null) {
            instance = new TCPrivacy();
        }
        return instance;
    }

    public void setSiteIDPrivacyIDAppContext(int siteID, int privacyID, Context context) {
        this.siteID = siteID;
        this.privacyID = privacyID;
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Same set-up for an app that collects consent with its own screens (custom privacy center). */
    public void initWithCustomPCM(int siteID, int privacyID, Context context) {
        setSiteIDPrivacyIDAppContext(siteID, privacyID, context);
        customPCM = true;
    }

    public void saveConsentFromConsentSourceWithPrivacyAction(Map<String, String> consent, ETCConsentSource source, ETCConsentAction action) {
        if (appContext == null) {
            return;
        }
        SharedPreferences.Editor editor = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : consent.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.putString(KEY_SOURCE, source.name());
        editor.putString(KEY_ACTION, action.name());
        editor.putLong(KEY_TIMESTAMP, System.currentTimeMillis());
        editor.apply();
    }
}
