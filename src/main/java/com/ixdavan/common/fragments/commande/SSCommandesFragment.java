/*
 * Shows the user's orders in two lists, history and in-progress, and a two-segment control
 * switches between them. construct binds the views, attaches adapters to the shared commandes and
 * encours lists, then starts LoadDatasTask. That task fetches the orders, sorts them by their
 * in_progress flag, refreshes the badges and calls reloadDisplay. Reordering from the history list
 * runs RepasserTask with partial true, and runs it again with partial false if the user confirms
 * the partial-cart dialog. Selecting an in-progress order pushes an SSCommandeSuiviFragment and
 * records a tracking event.
 */
package com.ixdavan.common.fragments.commande;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.commande.SSCommandeAdapter;
import com.ixdavan.common.adapter.commande.SSEncoursAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSSegmentedView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSCommandesFragment extends SSFragmentParent {

    private ListView commandesCommandesListView;
    private ListView commandesEncoursListView;
    private TextView commandesEmptyTextView;
    private SSSegmentedView commandesSegmentedView;
    private SSCommandeAdapter commandesAdapter;
    private SSEncoursAdapter encoursAdapter;

    /**
     * Both lists are final and handed to the adapters in construct, so they must be cleared and
     * refilled in place, never reassigned, or the adapters would keep showing the old list.
     */
    private final List<JSONObject> commandes = new ArrayList<JSONObject>();
    private final List<JSONObject> encours = new ArrayList<JSONObject>();

    /**
     * Read once in construct and passed to the history adapter before it is attached to its
     * ListView.
     */
    private boolean enableInvoice = false;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_commandes;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.commandes);
    }

    /**
     * One-shot flag: it must be set before LoadDatasTask finishes, which then resets it and opens
     * the first in-progress order.
     */
    private boolean showFirstEncours = false;
    public void setShowFirstEncours(boolean showFirstEncours) {
        this.showFirstEncours = showFirstEncours;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_commandes, container, false);
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Without a view, no field is bound and no loading task is started.
        if (getView() == null) return;

        commandesCommandesListView    = getView().findViewById(R.id.commandesCommandesListView);
        commandesEncoursListView      = getView().findViewById(R.id.commandesEncoursListView);
        commandesEmptyTextView        = getView().findViewById(R.id.commandesEmptyTextView);
        commandesSegmentedView        = getView().findViewById(R.id.commandesSegmentedView);

        // Only the exact value "1" enables invoices; any other configuration value leaves the flag
        // false.
        if (SSSetupDAO.configuration(activity, "_ENABLE_INVOICE_").contentEquals("1"))
            enableInvoice = true;

        commandesSegmentedView.loadWithSegments(
                getString(R.string.historique),
                getString(R.string.en_cours));

        // The listener ignores selectedItem because reloadDisplay reads the current selection from
        // the segmented view itself.
        commandesSegmentedView.setOnSegmentedViewListener((segmentedView, selectedItem) -> reloadDisplay());

        // liste des commandes
        View commandesListHeader = activity.getLayoutInflater().inflate(R.layout.list_header_empty, commandesCommandesListView, false);
        // The header is not selectable and takes ListView position 0, so ListView positions are
        // one ahead of adapter positions.
        commandesCommandesListView.addHeaderView(commandesListHeader, null, false);

        commandesAdapter = new SSCommandeAdapter(activity, commandes);
        commandesAdapter.setEnableInvoice(enableInvoice);

        commandesCommandesListView.setAdapter(commandesAdapter);

        commandesAdapter.setOnCommandeAdapterListener(new SSCommandeAdapter.OnCommandeAdapterListener() {
            @Override
            public void repasserCommande(SSCommandeAdapter commandeAdapter, JSONObject orderData) {
                // The loader stays visible until RepasserTask.onPostExecute hides it, whatever the
                // outcome.
                activity.showLoader(true);

                RepasserTask repasserTask = new RepasserTask();
                repasserTask.setCommande(orderData);
                // The first attempt always passes partial true; only the Continue button of the
                // partial-cart dialog retries with false.
                repasserTask.setPartial(true);
                repasserTask.startTask();

                String idOrder = SSJSONUtils.getStringValue(orderData, "id_order");
                // The tracking event is sent only when the order has a non-empty id_order.
                if (idOrder.length() > 0)
                    SSTracking.trackEvent(activity, "mes commandes", "repasser commande", idOrder, "mes commandes/historique");
            }

            @Override
            public void selectProduit(SSCommandeAdapter commandeAdapter, SSProduit produit) {

                SSProduitFragment produitFragment = new SSProduitFragment();
                produitFragment.setProduit(produit);
                activity.addFragmentToBackStack(produitFragment, true, true);
            }
        });

        // liste des commandes en cours
        View encoursHeader = activity.getLayoutInflater().inflate(R.layout.list_header_empty, commandesEncoursListView, false);
        commandesEncoursListView.addHeaderView(encoursHeader, null, false);

        encoursAdapter = new SSEncoursAdapter(activity, encours);

        commandesEncoursListView.setAdapter(encoursAdapter);

        encoursAdapter.setOnEncoursAdapterListener(new SSEncoursAdapter.OnEncoursAdapterListener() {
            @Override
            public void selectCommande(SSEncoursAdapter encoursAdapter, JSONObject orderData) {
                SSCommandesFragment.this.selectCommande(orderData);
            }

            @Override
            public void selectProduit(SSEncoursAdapter encoursAdapter, SSProduit produit) {

                SSProduitFragment produitFragment = new SSProduitFragment();
                produitFragment.setProduit(produit);
                activity.addFragmentToBackStack(produitFragment, true, true);
            }
        });

        // chargement des datas
        activity.showLoader(true);

        // LoadDatasTask hides the loader in onPostExecute, even when the request failed and orders
        // stayed null.
        LoadDatasTask loadDatasTask = new LoadDatasTask();
        loadDatasTask.startTask();
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The navigation bar and footer are shared by the activity, so they are set up again on
        // every resume, including a return from a pushed fragment.
        activity.showNavigationBar(true);
        activity.getNavigationBar().setTitle(getString(R.string.commandes));

        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.getNavigationBar().showBack(false);

        activity.showFooter(true, true);
    }

    /**
     * Segment 0 is the history and any other index is in-progress. One empty TextView serves both.
     * For example, segment 1 with zero encours shows the "no order in progress" text and hides
     * both lists.
     */
    private void reloadDisplay() {
        if (commandesSegmentedView.getSelectedItem() == 0) {
            if (commandes.size() > 0) {
                commandesEmptyTextView.setVisibility(View.GONE);
                commandesCommandesListView.setVisibility(View.VISIBLE);
            }
            else {
                commandesEmptyTextView.setVisibility(View.VISIBLE);
                commandesEmptyTextView.setText(getString(R.string.vous_n_avez_aucune_commande_enregistree));
                commandesCommandesListView.setVisibility(View.GONE);
            }

            commandesEncoursListView.setVisibility(View.GONE);
        }
        else {
            if (encours.size() > 0) {
                commandesEmptyTextView.setVisibility(View.GONE);
                commandesEncoursListView.setVisibility(View.VISIBLE);
            }
            else {
                commandesEmptyTextView.setVisibility(View.VISIBLE);
                commandesEmptyTextView.setText(getString(R.string.vous_n_avez_aucune_commande_en_cours));
                commandesEncoursListView.setVisibility(View.GONE);
            }

            commandesCommandesListView.setVisibility(View.GONE);
        }
    }

    /**
     * The segment is switched to in-progress before the first in-progress order is opened, so the
     * selected tab matches the order shown.
     */
    private void selectFirstCommande() {
        if (encours.size() == 0) return;
        commandesSegmentedView.selectItem2();
        selectCommande(encours.get(0));
    }

    /**
     * A null order opens nothing and sends no tracking event.
     */
    private void selectCommande(JSONObject orderData) {
        if (orderData == null) return;

        SSCommandeSuiviFragment commandeSuiviFragment = new SSCommandeSuiviFragment();
        commandeSuiviFragment.setParent(getParent(activity));
        commandeSuiviFragment.setCommande(orderData);
        // The tracking fragment is pushed without its close button, so it is left through the back
        // stack.
        commandeSuiviFragment.setShowCloseButton(false);
        activity.addFragmentToBackStack(commandeSuiviFragment, true);

        String idOrder = SSJSONUtils.getStringValue(orderData, "id_order");
        if (idOrder.length() > 0)
            SSTracking.trackEvent(activity, "mes commandes", "suivre commande", idOrder, "mes commandes/en cours");
    }

    // region <LoadDatasTask>

    private class LoadDatasTask extends SSAsyncTask {

        /**
         * Stays null when the web service throws, and onPostExecute then leaves both lists and the
         * display unchanged.
         */
        private JSONArray orders;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                orders = SSWebServices.orders(activity);
            }
            catch (Exception e) {
                // The exception is dropped here. The only trace of the failure is that orders is
                // still null.
                return super.doInBackground(params);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            activity.showLoader(false);

            try {
                if (orders != null) {
                    // Clearing first makes each load replace the previous contents instead of
                    // appending duplicates.
                    commandes.clear();
                    encours.clear();

                    for (int i=0; i<orders.length(); i++) {
                        JSONObject drder = orders.getJSONObject(i);

                        // An order with in_progress true goes to encours and all others go to the
                        // history. For example, flags true, false, false give one in-progress
                        // order, two history orders and a badge of 1.
                        if (SSJSONUtils.getBooleanValue(drder, "in_progress"))
                            encours.add(drder);
                        else
                            commandes.add(drder);
                    }

                    // The footer badge and the segment badge both show the in-progress count.
                    activity.getNavigationFooterView().setCommandeBadgeValue(encours.size());
                    commandesSegmentedView.reloadBadge(encours.size());

                    commandesAdapter.notifyDataSetChanged();
                    encoursAdapter.notifyDataSetChanged();

                    // The first order is opened before reloadDisplay, so the segment already
                    // points to in-progress when the lists are shown.
                    if (showFirstEncours) {
                        showFirstEncours = false;
                        selectFirstCommande();
                    }

                    // Shows the list of the selected segment, or the empty text when it has no order.
                    reloadDisplay();
                }
            } catch (Exception e) {
                // A JSON error stops the loop midway, so the lists may be partly filled and
                // reloadDisplay is skipped.
                SSUtils.log("SSCommandesFragment", "Error LoadDatasTask : " + e.getMessage());
            }
        }
    }

    // endregion

    // region <RepasserTask>

    private class RepasserTask extends SSAsyncTask {

        private JSONObject commande;
        /**
         * Sent to the reorder web service as is.
         */
        private boolean partial = false;
        /**
         * An empty errorMessage after doInBackground means success. onPostExecute branches on its
         * length, not on the title.
         */
        private String errorTitle = "";
        private String errorMessage = "";
        /**
         * Copied from the response's is_partial flag. It chooses between the Continue/Cancel
         * dialog and a plain alert.
         */
        private boolean isPartial = false;

        private void setCommande(JSONObject commande) {
            this.commande = commande;
        }


        private void setPartial(boolean partial) {
            this.partial = partial;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A missing or empty id_cart skips the request and falls through to the generic
                // error below.
                String idCart = SSJSONUtils.getStringValue(commande, "id_cart");
                if (idCart.length() > 0) {
                    JSONObject cartJSONObject = SSWebServices.reorder(activity, idCart, partial);
                    if (cartJSONObject != null) {
                        // is_empty is checked before is_partial, so a cart that is both empty and
                        // partial gets the "no longer available" message with a plain alert.
                        if (SSJSONUtils.getBooleanValue(cartJSONObject, "is_empty")) {
                            errorTitle = getString(R.string.pour_votre_information);
                            errorMessage = getString(R.string.les_produits_de_cette_commande_ne_sont_plus_disponibles);
                            return null;
                        }

                        isPartial = SSJSONUtils.getBooleanValue(cartJSONObject, "is_partial");
                        if (isPartial) {
                            errorTitle = getString(R.string.pour_votre_information);
                            errorMessage = getString(R.string.certains_produits_de_cette_commande_ne_sont_plus_disponibles);
                            return null;
                        }

                        // The bus message with code 1 and the cart is posted through a main-looper
                        // Handler. Subscribers receive it on the main thread about 1000 ms later,
                        // independently of onPostExecute.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                SSBusMessage busMessage = new SSBusMessage(1, cartJSONObject);
                                EventBus.getDefault().post(busMessage);
                            }
                        }, 1000);
                        return null;
                    }
                }
                // Reached when id_cart is empty or reorder returned null.
                errorTitle = getString(R.string.action_impossible);
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            catch (Exception e) {
                // Any exception, including one from the web service, produces the same generic
                // retry message.
                errorTitle = getString(R.string.action_impossible);
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                return super.doInBackground(params);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            activity.showLoader(false);

            // A non-empty message means the reorder did not go through as is.
            if (errorMessage.length() > 0) {

                // Cancel only closes the dialog. Continue runs the same order again with partial
                // false, and shows the dialog again if that response is still partial.
                if (isPartial) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setTitle(errorTitle);
                    alertDialog.setMessage(errorMessage);
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.continuer), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.showLoader(true);

                            RepasserTask repasserTask = new RepasserTask();
                            repasserTask.setCommande(commande);
                            repasserTask.setPartial(false);
                            repasserTask.startTask();
                        }
                    });
                    alertDialog.show();
                }
                else {
                    // Non-partial failures get an OK-only alert and an error tracking event that
                    // carries the message text.
                    activity.showAlertDialog(errorTitle, errorMessage, getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "mes commandes/historique");
                }
            }
            else {
                // Runs when no error was recorded, at about the same time as the delayed bus
                // message is scheduled.
                activity.cartAction();
            }
        }
    }

    // endregion

}
