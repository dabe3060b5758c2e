/*
 * Shows the customer's saved payment cards and offers one entry per allowed card brand to add a
 * new card. On construct, reloadMarques builds the brand list at once from local setup data and
 * the current address, while LoadDatasTask fetches the customer and then calls reloadCartes.
 * Tapping a brand launches SSAjoutCarteActivity for a result. When the result comes back,
 * onActivityResult replaces the customer field with the returned profile and redraws the cards.
 * The customer field is the state that the load task, the activity result and reloadCartes share.
 */
package com.ixdavan.common.fragments.compte.paiement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.SSAjoutCarteActivity;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer's payment cards: those the account keeps ("cards" of the customer) and those of
 * this session, then the card brands of the card payment modes, each of which adds a new card
 * through SSAjoutCarteActivity.
 */
public class SSPaiementFragment extends SSFragmentParent {

    /**
     * Request code that lets onActivityResult recognise the return from the add-card screen
     * launched in ajoutCarteAction.
     */
    private static final int REQUEST_AJOUT_CARTE = 301;

    /**
     * Null until the load task or an add-card result fills it; reloadCartes reads its "cards"
     * array.
     */
    private JSONObject customer;

    private LinearLayout paiementCartesLayout;
    private TextView paiementAucuneCarteTextView;
    private LinearLayout paiementMarquesLayout;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_paiement;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.mes_cartes_enregistrees);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Without a view there is nothing to bind, so neither list is built and no load starts.
        if (getView() == null) return;

        paiementCartesLayout        = getView().findViewById(R.id.paiementCartesLayout);
        paiementAucuneCarteTextView = getView().findViewById(R.id.paiementAucuneCarteTextView);
        paiementMarquesLayout       = getView().findViewById(R.id.paiementMarquesLayout);

        // Brands need no server data, so they are drawn before the customer fetch rather than
        // after it.
        reloadMarques();

        // The loader is hidden in LoadDatasTask.onPostExecute, whatever the fetch's outcome.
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

        SSTracking.trackScreen(activity, "compte", "mon profil", "profil/paiement");
    }

    /**
     * Shop id of the current address ("id_store"), or 0 when there is no current address; used
     * both for the brand exclusions and as an extra for the add-card screen.
     */
    private int idShop() {
        JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
        return (adresse != null) ? SSJSONUtils.getIntValue(adresse, "id_store") : 0;
    }

    /**
     * Inflates a card row without attaching it (false), so the caller decides where it goes. The
     * image is loaded only for a non-empty URL, and the description line is hidden when its text
     * is empty.
     */
    private View itemView(LinearLayout parent, String imageUrl, String title, String description) {
        View item = LayoutInflater.from(activity).inflate(R.layout.view_compte_carte, parent, false);
        ImageView imageView = item.findViewById(R.id.compteCarteImageView);
        TextView titleTextView = item.findViewById(R.id.compteCarteTitleTextView);
        TextView descriptionTextView = item.findViewById(R.id.compteCarteDescriptionTextView);
        if (imageUrl != null && imageUrl.length() > 0) {
            Glide.with(this).load(imageUrl).fitCenter().into(imageView);
        }
        titleTextView.setText(title);
        descriptionTextView.setText(description);
        descriptionTextView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
        return item;
    }

    /**
     * Lists the account's cards first and then the cards held for this session, skipping array
     * entries that are not objects.
     */
    private void reloadCartes() {
        List<JSONObject> cartes = new ArrayList<>();
        JSONArray cartesClient = SSJSONUtils.getJSONArray(customer, "cards");
        if (cartesClient != null) {
            for (int i = 0; i < cartesClient.length(); i++) {
                JSONObject carte = SSJSONUtils.getJSONObject(cartesClient, i);
                if (carte != null) cartes.add(carte);
            }
        }
        cartes.addAll(SSGeolocation.shared().getSessionCartes());

        // Cleared first so that a reload after adding a card does not duplicate rows.
        paiementCartesLayout.removeAllViews();
        for (JSONObject carte : cartes) {
            String nom = SSJSONUtils.getStringValue(carte, "marque_nom");
            // A card with an empty "marque_nom" falls back to its "brand" value as title.
            if (nom.isEmpty()) nom = SSJSONUtils.getStringValue(carte, "brand");
            paiementCartesLayout.addView(itemView(paiementCartesLayout,
                    SSJSONUtils.getStringValue(carte, "marque_image_url"),
                    nom,
                    SSJSONUtils.getStringValue(carte, "cardNum")));
        }
        // The "no card" message shows only when both sources together give no card.
        paiementAucuneCarteTextView.setVisibility(cartes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The brands of the card modes, less those the current shop excludes; a mode that ignores the
     * brand choice offers its first brand only.
     */
    private void reloadMarques() {
        // Brand ids the current shop excludes; they are skipped below.
        List<Integer> marquesExclues = SSSetupDAO.marquesRestrictions(activity, idShop());
        // Only the modes of these two providers are listed here, so other payment modes offer no
        // entry on this screen.
        List<SSPaiement> paiements = SSSetupDAO.paiements(activity, Arrays.asList("OgoneProvider", "OgoneDirectProvider"));

        paiementMarquesLayout.removeAllViews();
        for (SSPaiement paiement : paiements) {
            for (SSMarque marque : SSSetupDAO.marques(activity, paiement.getIdPaiement())) {
                // Exclusion is checked before the break below, so for a mode that ignores brand
                // choice the one brand shown is its first brand that is not excluded.
                if (marquesExclues.contains(marque.getIdMarque())) continue;

                View item = itemView(paiementMarquesLayout, marque.pictureURL(activity, SSPictureType.paiement), marque.getNom(), paiement.getNom());
                // The lambda captures this exact mode and brand pair for the add-card screen.
                item.setOnClickListener(v -> ajoutCarteAction(paiement, marque));
                paiementMarquesLayout.addView(item);

                if (paiement.isIgnoreBrandSelection()) break;
            }
        }
    }

    /**
     * The card is kept on the account (the save choice of the page stays on).
     */
    private void ajoutCarteAction(SSPaiement paiement, SSMarque marque) {
        Intent intent = new Intent(activity, SSAjoutCarteActivity.class);
        // The shop id is read at tap time, so it follows the current address then, not the one at
        // construct.
        intent.putExtra("idShop", idShop());
        intent.putExtra("showSavePreference", false);
        intent.putExtra("paiement", paiement);
        intent.putExtra("marque", marque);
        // The outcome arrives in onActivityResult under REQUEST_AJOUT_CARTE.
        startActivityForResult(intent, REQUEST_AJOUT_CARTE);

        SSTracking.trackEvent(activity, "compte", "paiement", marque.getNom(), "compte/profil/paiement");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled returns and returns without data leave the list as it is.
        if (requestCode == REQUEST_AJOUT_CARTE && resultCode == Activity.RESULT_OK && data != null) {
            try {
                // The add-card screen hands back the whole customer as a JSON string. If it cannot
                // be parsed, the error is logged, the previous customer is kept and the list is
                // still redrawn.
                customer = new JSONObject(data.getStringExtra("customer"));
            } catch (Exception e) {
                SSUtils.log("SSPaiementFragment", "Error onActivityResult : " + e.getMessage());
            }
            // The fragment's view may have been destroyed while the other screen was open.
            if (getView() != null) {
                reloadCartes();
            }
        }
    }

    /**
     * Fetches the customer off the main thread into its own field. The fragment's customer is
     * overwritten only by a non-null result.
     */
    private class LoadDatasTask extends SSAsyncTask {

        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any failure is logged and leaves the task's customer null, which onPostExecute
                // treats as a failed fetch.
                customer = SSWebServices.customer(activity);
            } catch (Exception e) {
                SSUtils.log("SSPaiementFragment", "Error LoadDatasTask : " + e.getMessage());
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
            // On failure the fragment keeps whatever customer it held, which is null on the first
            // load.
            if (customer != null) {
                SSPaiementFragment.this.customer = customer;
            } else {
                activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement),
                        getString(R.string.ok), null);
            }
            // Runs in both branches, so session cards still show after a failed fetch, next to the
            // error alert.
            reloadCartes();
        }
    }
}
