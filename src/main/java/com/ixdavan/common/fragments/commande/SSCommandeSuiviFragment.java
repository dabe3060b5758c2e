/*
 * Shows one order passed in with setCommande: status, reference, date, delivery mode, total paid
 * and product rows, all read from its JSON. construct binds the views, wires the refresh button
 * and calls reloadDatas, which draws only once commande is set, so setCommande has to come before
 * construct. The refresh button starts RefreshTask: it fetches the customer's orders in the
 * background, finds the entry with the same id_order and then, on the UI thread, puts it in
 * commande and redraws. showCloseButton sets both isChildren and whether onResume shows the close
 * control.
 */
package com.ixdavan.common.fragments.commande;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.commande.SSCommandeAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Follow-up of one order: its status, read again from the orders on demand, with its date,
 * reference, shop or delivery, total and products.
 */
public class SSCommandeSuiviFragment extends SSFragmentParent {

    /**
     * Source of every value on screen; RefreshTask replaces it only when the server returns an
     * order with the same id_order.
     */
    private JSONObject commande;
    /**
     * When false, the screen is a child screen (isChildren true) and onResume hides the close
     * control.
     */
    private boolean showCloseButton = false;

    private TextView suiviStatutTextView;
    private TextView suiviReferenceTextView;
    private TextView suiviDateTextView;
    private TextView suiviModeTextView;
    private TextView suiviTotalTextView;
    private LinearLayout suiviProduitsLayout;

    public void setCommande(JSONObject commande) {
        this.commande = commande;
    }

    /**
     * A close button instead of the back button, for a follow-up shown over another screen.
     */
    public void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_commande_suivi;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.suivi_de_commande);
    }

    @Override
    public boolean isChildren() {
        // Inverse of showCloseButton, so a follow-up opened with the close button is not treated
        // as a child screen.
        return !showCloseButton;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // The views are looked up through getView(); without it there is nothing to bind, so no
        // listener is set and nothing is drawn.
        if (getView() == null) return;

        suiviStatutTextView    = getView().findViewById(R.id.suiviStatutTextView);
        suiviReferenceTextView = getView().findViewById(R.id.suiviReferenceTextView);
        suiviDateTextView      = getView().findViewById(R.id.suiviDateTextView);
        suiviModeTextView      = getView().findViewById(R.id.suiviModeTextView);
        suiviTotalTextView     = getView().findViewById(R.id.suiviTotalTextView);
        suiviProduitsLayout    = getView().findViewById(R.id.suiviProduitsLayout);
        Button suiviActualiserButton = getView().findViewById(R.id.suiviActualiserButton);

        // The loader shown here is hidden in RefreshTask.onPostExecute on every outcome.
        suiviActualiserButton.setOnClickListener(v -> {
            activity.showLoader(true);
            new RefreshTask().startTask();
        });

        // Draws the order given to setCommande; if none was given, the fields keep the text the
        // layout gives them.
        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        if (showCloseButton) {
            activity.getNavigationBar().showClose();
        } else {
            activity.getNavigationBar().hideClose();
        }
        activity.getNavigationBar().showMenu();
        activity.showFooter(true, true);

        // Tracked on every resume, under the "mes commandes" section.
        SSTracking.trackScreen(activity, "mes commandes", "suivi de commande", "mes commandes/en cours");
    }

    private void reloadDatas() {
        // Guards against a fragment built without setCommande; the views then stay as inflated.
        if (commande == null) return;

        suiviStatutTextView.setText(SSJSONUtils.getStringValue(commande, "status"));
        suiviReferenceTextView.setText(SSJSONUtils.getStringValue(commande, "reference"));
        // Date and mode wording come from static helpers of SSCommandeAdapter, which read them
        // from the order object.
        suiviDateTextView.setText(SSCommandeAdapter.date(activity, commande));
        suiviModeTextView.setText(SSCommandeAdapter.mode(activity, commande));
        // total_paid is read as a double and turned into price text by SSFormatters.prix.
        suiviTotalTextView.setText(SSFormatters.prix(SSJSONUtils.getDoubleValue(commande, "total_paid")));
        // loadProduits fills the layout with the order's products; a tap on one pushes a
        // SSProduitFragment for that product onto the back stack.
        SSCommandeAdapter.loadProduits(activity, commande, suiviProduitsLayout, produit -> {
            SSProduitFragment produitFragment = new SSProduitFragment();
            produitFragment.setProduit(produit);
            activity.addFragmentToBackStack(produitFragment, true, true);
        });
    }

    /**
     * The order is found again by its id_order among the customer's orders.
     */
    private class RefreshTask extends SSAsyncTask {

        /**
         * The task's own result, separate from the fragment's field of the same name; it stays
         * null when no order matches.
         */
        private JSONObject commande;
        /**
         * Set when the orders call returns null or any step throws; a search that finds no match
         * does not set it.
         */
        private boolean erreur = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray orders = SSWebServices.orders(activity);
                if (orders == null) {
                    erreur = true;
                } else {
                    // The id is read from the fragment's current order, qualified with the outer
                    // this because the task's field shadows it.
                    String idOrder = SSJSONUtils.getStringValue(SSCommandeSuiviFragment.this.commande, "id_order");
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject order = orders.getJSONObject(i);
                        // contentEquals compares the characters, e.g. id_order "42" matches only
                        // an entry whose id_order reads "42"; the first match wins and ends the
                        // loop.
                        if (SSJSONUtils.getStringValue(order, "id_order").contentEquals(idOrder)) {
                            commande = order;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                erreur = true;
                SSUtils.log("SSCommandeSuiviFragment", "Error RefreshTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hidden before the view check, so the loader also goes away when the fragment's view
            // is gone.
            activity.showLoader(false);
            // The view may be gone by the time the request ends; nothing is drawn then.
            if (getView() == null) return;

            // Errors show an alert, while a successful fetch with no matching order keeps the
            // current data and shows no message.
            if (erreur) {
                activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement),
                        getString(R.string.ok), null);
            } else if (commande != null) {
                SSCommandeSuiviFragment.this.commande = commande;
                reloadDatas();
            }
        }
    }
}
