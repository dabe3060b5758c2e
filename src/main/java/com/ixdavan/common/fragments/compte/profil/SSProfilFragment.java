/*
 * Shows the customer's profile and lets him edit it or one of his addresses. construct binds the
 * views and starts LoadDatasTask, whose onPostExecute stores the fetched customer and calls
 * reloadDatas to fill the texts and rebuild the address list. Closing the RGPD popup or saving an
 * address starts a new LoadDatasTask, so the screen is always redrawn from the server's profile.
 * The selected address index is shared by the wheel's listener, reloadDatas and
 * modifierAdresseAction.
 */
package com.ixdavan.common.fragments.compte.profil;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.compte.SSAdresseFragment;
import com.ixdavan.common.fragments.compte.adresse.SSEditionAdresseFragment;
import com.ixdavan.common.models.adresse.SSAdresse;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.panier.SSRgpdView;
import com.ixdavan.common.view.compte.profil.SSProfilAdresseView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer's profile: identity, phone, birthday and consents, edited in the RGPD popup (not
 * mandatory here), and his addresses, picked on a wheel to be edited.
 */
public class SSProfilFragment extends SSFragmentParent {

    /**
     * Null until the first successful load; until then modifierAction does nothing.
     */
    private JSONObject customer;
    /**
     * Cleared and refilled by reloadDatas and handed to the wheel; selectedAdresse indexes into
     * it.
     */
    private final List<JSONObject> adresses = new ArrayList<>();
    /**
     * Set by the wheel's listener and kept across reloads; reloadDatas resets it to 0 when it
     * falls out of range.
     */
    private int selectedAdresse = 0;

    private TextView profilNomTextView;
    private TextView profilEmailTextView;
    private TextView profilTelephoneTextView;
    private TextView profilNaissanceTextView;
    private TextView profilConsentementsTextView;
    private SSProfilAdresseView profilAdresseView;
    private TextView profilAucuneAdresseTextView;
    private Button profilAdresseModifierButton;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_profil;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.mon_profil);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Without a view nothing is bound and no load starts.
        if (getView() == null) return;

        profilNomTextView           = getView().findViewById(R.id.profilNomTextView);
        profilEmailTextView         = getView().findViewById(R.id.profilEmailTextView);
        profilTelephoneTextView     = getView().findViewById(R.id.profilTelephoneTextView);
        profilNaissanceTextView     = getView().findViewById(R.id.profilNaissanceTextView);
        profilConsentementsTextView = getView().findViewById(R.id.profilConsentementsTextView);
        profilAdresseView           = getView().findViewById(R.id.profilAdresseView);
        profilAucuneAdresseTextView = getView().findViewById(R.id.profilAucuneAdresseTextView);
        profilAdresseModifierButton = getView().findViewById(R.id.profilAdresseModifierButton);
        Button profilModifierButton = getView().findViewById(R.id.profilModifierButton);
        Button profilAdressesButton = getView().findViewById(R.id.profilAdressesButton);

        profilModifierButton.setOnClickListener(v -> modifierAction());
        profilAdresseModifierButton.setOnClickListener(v -> modifierAdresseAction());
        // Opens the full address screen on the back stack.
        profilAdressesButton.setOnClickListener(v -> activity.addFragmentToBackStack(new SSAdresseFragment(), true));
        // The wheel only records the index; the address itself is read when the edit button is
        // tapped.
        profilAdresseView.setOnProfilAdresseViewListener((adresseView, adresse, index) -> selectedAdresse = index);

        // Hidden again in LoadDatasTask.onPostExecute.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.showFooter(true, true);

        SSTracking.trackScreen(activity, "compte", "mon profil", "profil");
    }

    private void reloadDatas() {
        // The trim drops the stray space when either name is empty, so a customer with only a
        // first name shows that name alone.
        profilNomTextView.setText((SSJSONUtils.getStringValue(customer, "firstname") + " " + SSJSONUtils.getStringValue(customer, "lastname")).trim());
        profilEmailTextView.setText(SSJSONUtils.getStringValue(customer, "email"));
        profilTelephoneTextView.setText(SSJSONUtils.getStringValue(customer, "phone"));

        // "yyyy-MM-dd"; "0000-00-00" is no birthday.
        String birthday = SSJSONUtils.getStringValue(customer, "birthday").trim();
        String naissance = "";
        // Only a ten-character value other than the zero date is treated as a birthday; anything
        // else shows an empty field.
        if (birthday.length() == 10 && !birthday.contentEquals("0000-00-00")) {
            Date date = SSFormatters.date(activity, birthday, SSFormattersTemplate.yyyyMMdd);
            // If parsing returns null, the raw string is shown as it is.
            naissance = (date != null) ? SSFormatters.string(activity, date, SSFormattersTemplate.dMMMMyyyy) : birthday;
        }
        profilNaissanceTextView.setText(naissance);

        // Each consent reads yes only when its field is exactly "1". Any other value, including an
        // empty one, reads no.
        String consentements = getString(R.string.profil_offres_par_email) + " : " + getString(SSJSONUtils.getStringValue(customer, "mail_alert").contentEquals("1") ? R.string.profil_oui : R.string.profil_non)
                + "\n" + getString(R.string.profil_offres_par_sms) + " : " + getString(SSJSONUtils.getStringValue(customer, "sms").contentEquals("1") ? R.string.profil_oui : R.string.profil_non);
        profilConsentementsTextView.setText(consentements);

        adresses.clear();
        JSONArray adressesJSON = SSJSONUtils.getJSONArray(customer, "address");
        if (adressesJSON != null) {
            for (int i = 0; i < adressesJSON.length(); i++) {
                JSONObject adresse = SSJSONUtils.getJSONObject(adressesJSON, i);
                // Addresses flagged "deleted" are left out of the wheel and the index range.
                if (adresse != null && !SSJSONUtils.getBooleanValue(adresse, "deleted")) {
                    adresses.add(adresse);
                }
            }
        }
        // For example, with index 2 selected out of three addresses, a reload with two left resets
        // the selection to 0.
        if (selectedAdresse >= adresses.size()) {
            selectedAdresse = 0;
        }
        // With no address, the wheel and its edit button are hidden and the empty message is
        // shown.
        boolean hasAdresses = adresses.size() > 0;
        profilAdresseView.setVisibility(hasAdresses ? View.VISIBLE : View.GONE);
        profilAdresseModifierButton.setVisibility(hasAdresses ? View.VISIBLE : View.GONE);
        profilAucuneAdresseTextView.setVisibility(hasAdresses ? View.GONE : View.VISIBLE);
        if (hasAdresses) {
            // The selected index is passed so the wheel keeps its position across reloads.
            profilAdresseView.loadWithAdresses(adresses, selectedAdresse);
        }
    }

    /**
     * The RGPD popup, not mandatory here: only the age is checked, and it sends the profile itself.
     */
    private void modifierAction() {
        // Guards taps made before the first load succeeds.
        if (customer == null) return;

        final SSRgpdView v = new SSRgpdView(activity, customer);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchors the popup to the bottom of its parent.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        v.setLayoutParams(layoutParams);
        v.setMandatory(false);
        v.setOnRgpdViewListener((view, customer) -> {
            // Closing the popup hands back the customer as it was, or null after a failed update:
            // the profile is read again from the server either way.
            activity.showLoader(true);
            LoadDatasTask loadDatasTask = new LoadDatasTask();
            // Only a reload after the popup sets notifier, so plain loads and address edits post
            // nothing.
            loadDatasTask.notifier = true;
            loadDatasTask.startTask();
        });
        activity.showPopupView(v);
    }

    private void modifierAdresseAction() {
        // Guards against a tap when the list is empty or the index is stale.
        if (selectedAdresse < 0 || selectedAdresse >= adresses.size()) return;

        SSEditionAdresseFragment fragment = new SSEditionAdresseFragment();
        // The editor receives the JSON of the address selected on the wheel.
        fragment.setAdresse(new SSAdresse(adresses.get(selectedAdresse)));
        // After an address is saved, the whole profile is fetched again, without notifying.
        fragment.setOnEditionAdresseFragmentListener((fragment1, adresseJSON) -> {
            activity.showLoader(true);
            new LoadDatasTask().startTask();
        });
        activity.addFragmentToBackStack(fragment, true);
    }

    /**
     * Fetches the customer off the main thread into its own field. The fragment's customer is
     * overwritten only by a non-null result.
     */
    private class LoadDatasTask extends SSAsyncTask {

        private JSONObject customer;
        /** After an edit, the new profile is posted for the menu and the navigation bar. */
        private boolean notifier = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any failure is logged and leaves the task's customer null.
                customer = SSWebServices.customer(activity);
            } catch (Exception e) {
                SSUtils.log("SSProfilFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hidden before the view check so that the loader does not stay up after the fragment
            // is gone.
            activity.showLoader(false);
            if (getView() == null) {
                return;
            }
            if (customer != null) {
                SSProfilFragment.this.customer = customer;
                reloadDatas();
                if (notifier) {
                    // Posted on the default EventBus with code 3 and the fresh customer, only when
                    // notifier is set.
                    EventBus.getDefault().post(new SSBusMessage(3, customer));
                }
            } else {
                // On failure the screen keeps its previous values and only this alert appears.
                activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement),
                        getString(R.string.ok), null);
            }
        }
    }
}
