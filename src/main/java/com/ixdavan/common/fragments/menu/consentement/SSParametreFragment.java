/*
 * Lets the user switch two consent categories on or off and saves the choice. construct reads the
 * stored flags into categorie1 and categorie5 and draws the two switches, and each tap flips one
 * flag and redraws both. validerAction sends all three categories to TCPrivacy and writes the two
 * flags and the asked marker to shared preferences. It then reloads the libraries, pops this
 * screen and calls the listener.
 */
package com.ixdavan.common.fragments.menu.consentement;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.SSApplication;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.utils.SSUtils;
import com.zentatix.lib.privacy.ETCConsentAction;
import com.zentatix.lib.privacy.ETCConsentSource;
import com.zentatix.lib.privacy.TCPrivacy;

import java.util.HashMap;
import java.util.Map;

/**
 * Consent settings, category by category: category 14 (needed by the app) is always granted,
 * categories 1 (audience measurement: Adjust, Firebase) and 5 (notifications: Batch) are switched
 * one by one. Saving stores the choice like the consent screen's accept and refuse do, closes this
 * screen and tells the listener.
 */
public class SSParametreFragment extends SSFragmentParent {

    /**
     * Called once after each save, after this screen has been popped.
     */
    public interface OnParametreFragmentListener {
        void valider();
    }

    private OnParametreFragmentListener onParametreFragmentListener;
    private ImageButton parametreCategorie1SwitchButton, parametreCategorie5SwitchButton;
    /**
     * State of the switches; it is written to preferences only on save, so leaving without saving
     * drops the change.
     */
    private boolean categorie1, categorie5;

    public void setOnParametreFragmentListener(OnParametreFragmentListener onParametreFragmentListener) {
        this.onParametreFragmentListener = onParametreFragmentListener;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_parametre;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.parametres_de_confidentialite);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        super.construct(savedInstanceState);
        if (getView() == null) {
            return;
        }

        parametreCategorie1SwitchButton = getView().findViewById(R.id.parametreCategorie1SwitchButton);
        parametreCategorie5SwitchButton = getView().findViewById(R.id.parametreCategorie5SwitchButton);
        Button parametreValiderButton = getView().findViewById(R.id.parametreValiderButton);

        // The switches start from the choice saved before (off when none was made).
        categorie1 = SSUtils.getSharedPreferenceBooleanValue(activity, "PRIVACY_CAT_1", false);
        categorie5 = SSUtils.getSharedPreferenceBooleanValue(activity, "PRIVACY_CAT_5", false);
        // Must come after the two reads, since it draws the switches from these flags.
        reloadSwitches();

        parametreCategorie1SwitchButton.setOnClickListener(v -> {
            categorie1 = !categorie1;
            reloadSwitches();
        });
        parametreCategorie5SwitchButton.setOnClickListener(v -> {
            categorie5 = !categorie5;
            reloadSwitches();
        });

        SSUtils.setCustomBackground(parametreValiderButton, ContextCompat.getColor(activity, R.color.ss_color_dark), SSUtils.getValueInDP(activity, 24));
        parametreValiderButton.setOnClickListener(v -> validerAction());
    }

    private void reloadSwitches() {
        parametreCategorie1SwitchButton.setImageResource(categorie1 ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
        parametreCategorie5SwitchButton.setImageResource(categorie5 ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }

    private void validerAction() {
        Map<String, String> consentTo = new HashMap<>();
        // Category 14 is sent as "2" whatever the switches show; the other two categories are sent
        // as "1" when on and "0" when off.
        consentTo.put("PRIVACY_CAT_14", "2");
        consentTo.put("PRIVACY_CAT_1", categorie1 ? "1" : "0");
        consentTo.put("PRIVACY_CAT_5", categorie5 ? "1" : "0");
        TCPrivacy.getInstance().saveConsentFromConsentSourceWithPrivacyAction(consentTo, ETCConsentSource.PrivacyCenter, ETCConsentAction.Save);
        // The same flags are kept in preferences so the switches start from them next time.
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_1", categorie1);
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_CAT_5", categorie5);
        // Set to true on every save.
        SSUtils.setSharedPreferenceValue(activity, "PRIVACY_ASK", true);
        // Runs after the preferences are written, so the new choice is already stored when it is
        // called.
        SSApplication.loadLibraries(activity);

        // The screen is popped before the listener is called.
        activity.back(true);
        if (onParametreFragmentListener != null) {
            onParametreFragmentListener.valider();
        }
    }
}
