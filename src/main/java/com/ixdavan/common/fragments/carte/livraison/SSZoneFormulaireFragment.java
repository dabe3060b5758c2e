/*
 * Shows a message naming the postcode given through setCodePostal, checks the typed email when the
 * button is clicked, then sends the email and postcode to subscribePostcode on a background task.
 * The postcode must be set before construct runs, because the message is built only once there and
 * the task reads the field when it runs. The loader shown before the task starts is hidden in
 * onPostExecute. That method then shows either a thanks dialog that goes back on OK or a retry
 * message.
 */
package com.ixdavan.common.fragments.carte.livraison;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

/**
 * Postcode not delivered yet: the customer leaves an email to be told when the zone opens
 * (subscribePostcode).
 */
public class SSZoneFormulaireFragment extends SSFragmentParent {

    /**
     * Starts empty, so the message and the request still have a value when setCodePostal is never
     * called.
     */
    private String codePostal = "";

    private EditText zoneFormulaireEmailEditText;

    public void setCodePostal(String codePostal) {
        this.codePostal = codePostal;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_zone_formulaire;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.zone_titre);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) {
            return;
        }
        View view = getView();

        TextView zoneFormulaireMessageTextView = view.findViewById(R.id.zoneFormulaireMessageTextView);
        // The {{0}} placeholder of the string resource is replaced by the postcode, so the text
        // names the zone the customer asked for.
        zoneFormulaireMessageTextView.setText(getString(R.string.zone_nous_ne_livrons_pas_encore_x).replace("{{0}}", codePostal));

        zoneFormulaireEmailEditText = view.findViewById(R.id.zoneFormulaireEmailEditText);

        Button zoneFormulaireValiderButton = view.findViewById(R.id.zoneFormulaireValiderButton);
        zoneFormulaireValiderButton.setOnClickListener(v -> valider());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opened over the carte screens, which hide the navigation bar.
        activity.showNavigationBar(true);
        activity.showFooter(false);
        SSTracking.trackScreen(activity, "livraison", "zone non livree", true);
    }

    /**
     * The email is trimmed before the check, so surrounding spaces don't make it fail. An invalid
     * email shows an alert, tracks an error event and sends no request.
     */
    private void valider() {
        SSUtils.hideKeyboard(activity);

        String email = zoneFormulaireEmailEditText.getText().toString().trim();
        if (!SSUtils.isValidEmail(email)) {
            activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), "livraison/zone");
            return;
        }

        // The loader stays up until the task's onPostExecute hides it, whether or not the call
        // succeeded.
        activity.showLoader(true);
        SubscribePostcodeTask task = new SubscribePostcodeTask();
        task.setEmail(email);
        task.startTask();
    }

    private class SubscribePostcodeTask extends SSAsyncTask {
        private String email;
        /**
         * Set only once subscribePostcode returns without throwing; onPostExecute chooses between
         * the thanks dialog and the retry dialog on it.
         */
        private boolean envoye = false;

        private void setEmail(String email) {
            this.email = email;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs off the main thread; any exception is logged and leaves envoye false.
                SSWebServices.subscribePostcode(activity, email, codePostal);
                envoye = true;
            } catch (Exception e) {
                SSUtils.log("SSZoneFormulaireFragment", "Error SubscribePostcodeTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            if (envoye) {
                SSTracking.trackEvent(activity, "livraison", "zone non livree", codePostal, "livraison/zone");
                // Only the success dialog closes the form, through activity.back on OK; the
                // failure dialog has no listener, so the customer stays on the form and can try
                // again.
                activity.showAlertDialog(getString(R.string.zone_merci), getString(R.string.zone_nous_vous_previendrons), getString(R.string.ok),
                        (dialog, which) -> activity.back(true));
            } else {
                activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }
        }
    }
}
