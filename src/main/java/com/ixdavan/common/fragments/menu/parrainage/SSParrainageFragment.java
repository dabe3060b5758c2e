/*
 * Shows the connected customer's referral link and lets them share it. construct disables the
 * share button and starts LoadDatasTask, which fetches the customer from SSWebServices. Its
 * onPostExecute builds the link from the app base URL and the customer's id_customer, stores it in
 * lien, shows it and enables the button. partagerAction then sends lien as plain text through the
 * system chooser. lien is the state shared between the load and the share, and it stays empty
 * until a load succeeds.
 */
package com.ixdavan.common.fragments.menu.parrainage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

/**
 * Referral: the connected customer's invitation link (the referral landing page, carrying his
 * customer id) and a button to share it with the apps of the phone.
 */
public class SSParrainageFragment extends SSFragmentParent {

    private TextView parrainageLienTextView;
    private Button parrainagePartagerButton;
    /**
     * Empty until LoadDatasTask builds the link; partagerAction does nothing while it is empty.
     */
    private String lien = "";

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_parrainage;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.parrainage);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Without a view nothing is bound, no loader is shown and no load starts.
        if (getView() == null) return;

        parrainageLienTextView = getView().findViewById(R.id.parrainageLienTextView);
        parrainagePartagerButton = getView().findViewById(R.id.parrainagePartagerButton);

        // Stays disabled until a customer id is known, so a tap cannot share an empty link.
        parrainagePartagerButton.setEnabled(false);
        parrainagePartagerButton.setOnClickListener(v -> partagerAction());

        // Hidden again in onPostExecute, whatever the result.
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

        SSTracking.trackScreen(activity, "compte", "parrainage");
    }

    private void partagerAction() {
        // A second guard behind the disabled button: nothing is shared before a link exists.
        if (lien.length() == 0) return;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.parrainage_partage_sujet));
        // The {{0}} placeholder of the share text is replaced by the link.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.parrainage_partage_texte_x).replace("{{0}}", lien));
        startActivity(Intent.createChooser(intent, activity.getString(R.string.parrainage_partager)));
        SSTracking.trackEvent(activity, "compte", "parrainage", "partager", "compte/parrainage");
    }

    private class LoadDatasTask extends SSAsyncTask {
        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // On failure customer stays null, and onPostExecute then shows the error dialog
                // instead of a link.
                customer = SSWebServices.customer(activity);
            } catch (Exception e) {
                SSUtils.log("SSParrainageFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hidden before the view check, so the loader also goes away when the screen is
            // already gone.
            activity.showLoader(false);
            if (getView() == null) return;

            String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
            // A guest ("" or "0") has nobody to invite for.
            if (customer == null || !SSGeolocation.isCustomerId(idCustomer)) {
                activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement),
                        getString(R.string.ok), null);
                return;
            }
            // For example, id_customer 42 gives the base URL followed by
            // /parrainage-landing?id_sponsor=42.
            lien = SSUtils.getSSAppBaseUrl(activity) + "/parrainage-landing?id_sponsor=" + idCustomer;
            parrainageLienTextView.setText(lien);
            parrainageLienTextView.setVisibility(View.VISIBLE);
            parrainagePartagerButton.setEnabled(true);
        }
    }
}
