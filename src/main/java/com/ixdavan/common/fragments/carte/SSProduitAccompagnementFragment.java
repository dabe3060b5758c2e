package com.ixdavan.common.fragments.carte;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSFilArianeView;
import com.ixdavan.common.view.carte.panier.SSCrossSellingButton;
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One side-dish step of a product: the products of accompagnements[step] (or of each of its
 * groups for a grouped_list), picked within the step's minimum and maximum. The choices are kept
 * in the shared accompagnements (addedIndex, and the product quantity when a product may be
 * taken several times), so every step of the flow sees them. The last step adds the product to
 * the cart with all the choices in its sidedish object.
 */
public class SSProduitAccompagnementFragment extends SSFragmentParent {

    public interface OnProduitAccompagnementFragmentListener {
        void finish(SSProduitAccompagnementFragment produitAccompagnementFragment);
    }

    private SSProduit produit;
    private SSCategorie categorie;
    private List<SSAccompagnement> accompagnements = new ArrayList<>();
    /**
     * Set only in the custom box flow: the counts chosen on the box, sent for the custom_box_42
     * step.
     */
    private HashMap<SSProduit, Integer> customBoxQuantites;
    private JSONObject produitToDelete;
    private int step = 0;

    private OnProduitAccompagnementFragmentListener onProduitAccompagnementFragmentListener;

    private SSNavigationBarView accompagnementNavigationBar;
    private LinearLayout accompagnementContentLayout;
    private Button accompagnementValiderButton;

    /**
     * Each tile with the group and the index in the group's products that it shows.
     */
    private final List<SSCrossSellingButton> tiles = new ArrayList<>();
    private final List<SSAccompagnement> tilesGroups = new ArrayList<>();
    private final List<Integer> tilesIndexes = new ArrayList<>();

    public void setProduit(SSProduit produit) {
        this.produit = produit;
    }

    public void setCategorie(SSCategorie categorie) {
        this.categorie = categorie;
    }

    public void setAccompagnements(List<SSAccompagnement> accompagnements) {
        this.accompagnements = accompagnements;
    }

    public void setCustomBoxQuantites(HashMap<SSProduit, Integer> customBoxQuantites) {
        this.customBoxQuantites = customBoxQuantites;
    }

    public void setProduitToDelete(JSONObject produitToDelete) {
        this.produitToDelete = produitToDelete;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setOnProduitAccompagnementFragmentListener(OnProduitAccompagnementFragmentListener onProduitAccompagnementFragmentListener) {
        this.onProduitAccompagnementFragmentListener = onProduitAccompagnementFragmentListener;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_produit_accompagnement;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.carte);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public boolean isModale() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) {
            return;
        }

        accompagnementNavigationBar = getView().findViewById(R.id.accompagnementNavigationBar);
        SSFilArianeView accompagnementFilArianeView = getView().findViewById(R.id.accompagnementFilArianeView);
        TextView accompagnementTitleTextView = getView().findViewById(R.id.accompagnementTitleTextView);
        TextView accompagnementSubtitleTextView = getView().findViewById(R.id.accompagnementSubtitleTextView);
        accompagnementContentLayout = getView().findViewById(R.id.accompagnementContentLayout);
        accompagnementValiderButton = getView().findViewById(R.id.accompagnementValiderButton);

        accompagnementNavigationBar.showClose();
        accompagnementNavigationBar.hideMenu();

        if (produit == null || step < 0 || step >= accompagnements.size()) {
            return;
        }

        SSAccompagnement accompagnement = accompagnements.get(step);

        // The product page counts itself as step 0 of the breadcrumb; in the custom box flow the
        // box is accompagnement 0 and takes that place.
        if (customBoxQuantites != null) {
            accompagnementFilArianeView.load(produit.getNom(), accompagnements.size(), step);
        } else {
            accompagnementFilArianeView.load(produit.getNom(), accompagnements.size() + 1, step + 1);
        }

        accompagnementTitleTextView.setText(accompagnement.getNom());
        accompagnementSubtitleTextView.setText(accompagnement.getSubtitle());
        accompagnementSubtitleTextView.setVisibility(accompagnement.getSubtitle().length() > 0 ? View.VISIBLE : View.GONE);

        // A grouped list read at top level comes without its groups; they are read here.
        if (accompagnement.getTemplate().contentEquals("grouped_list") && accompagnement.getFils().size() == 0) {
            int jour = SSGeolocation.shared().currentJour(activity);
            int heure = SSGeolocation.shared().currentHeure(activity);
            Date date = SSGeolocation.shared().currentDate(activity);
            boolean vae = SSGeolocation.shared().isVae();

            accompagnement.setFils(SSCarteDAO.accompagnements(activity, produit.getIdProduit(), accompagnement.getIdAccompagnement(), jour, heure, date, vae));
        }

        // A new choice (not the edit of a cart line) starts from the step's default products.
        if (produitToDelete == null) {
            for (SSAccompagnement group : getGroups(accompagnement)) {
                if (group.getAddedIndex().isEmpty()) {
                    for (int j = 0; j < group.getProduits().size(); j++) {
                        SSProduit produitGroup = group.getProduits().get(j);
                        if (group.getIdsDefault().contains(String.valueOf(produitGroup.getIdProduit())) && canAdd(group, j)) {
                            add(group, j);
                        }
                    }
                }
            }
        }

        accompagnementValiderButton.setOnClickListener(v -> validerAction());

        reloadProduits();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(false);
        activity.showFooter(false);
        activity.showCart(false);

        if (produit != null && accompagnementNavigationBar != null) {
            accompagnementNavigationBar.setTitle(produit.getNom());
        }

        if (accompagnementValiderButton != null && step >= 0 && step < accompagnements.size()) {
            refreshTiles();
        }
    }

    // --------------------------------------------------
    // Choices
    // --------------------------------------------------

    /**
     * The groups whose products are shown: the groups of a grouped list, else the step itself.
     */
    private List<SSAccompagnement> getGroups(SSAccompagnement accompagnement) {
        List<SSAccompagnement> groups = new ArrayList<>();
        if (accompagnement.getTemplate().contentEquals("grouped_list")) {
            groups.addAll(accompagnement.getFils());
        } else {
            groups.add(accompagnement);
        }
        return groups;
    }

    /**
     * How many of product j are chosen: its quantity when the group allows several of one
     * product, else 1 when it is chosen.
     */
    private int getCount(SSAccompagnement group, int j) {
        if (!group.getAddedIndex().contains(j)) {
            return 0;
        }
        return group.isMultipleByProduct() ? group.getProduits().get(j).getQuantity() : 1;
    }

    private int getTotal(SSAccompagnement group) {
        int total = 0;
        for (int j = 0; j < group.getProduits().size(); j++) {
            total += getCount(group, j);
        }
        return total;
    }

    /**
     * A quantiteMax of 0 sets no limit. An unavailable product can't be added.
     */
    private boolean canAdd(SSAccompagnement group, int j) {
        SSProduit produitGroup = group.getProduits().get(j);
        if (SSGeolocation.shared().getUnavailableProducts().contains(produitGroup.getIdProduit())) {
            return false;
        }
        if (!group.isMultipleByProduct() && getCount(group, j) > 0) {
            return false;
        }
        return group.getQuantiteMax() <= 0 || getTotal(group) < group.getQuantiteMax();
    }

    /**
     * In a group of one choice, picking another product replaces the one chosen.
     */
    private void add(SSAccompagnement group, int j) {
        if (!canAdd(group, j)) {
            boolean remplace = !group.isMultipleByProduct() && group.getQuantiteMax() == 1 && getCount(group, j) == 0
                    && !SSGeolocation.shared().getUnavailableProducts().contains(group.getProduits().get(j).getIdProduit());
            if (!remplace) {
                return;
            }
            group.getAddedIndex().clear();
        }

        if (group.isMultipleByProduct()) {
            SSProduit produitGroup = group.getProduits().get(j);
            if (group.getAddedIndex().contains(j)) {
                produitGroup.setQuantity(produitGroup.getQuantity() + 1);
            } else {
                group.getAddedIndex().add(j);
                produitGroup.setQuantity(1);
            }
        } else {
            group.getAddedIndex().add(j);
        }
    }

    private void remove(SSAccompagnement group, int j) {
        if (!group.getAddedIndex().contains(j)) {
            return;
        }

        if (group.isMultipleByProduct()) {
            SSProduit produitGroup = group.getProduits().get(j);
            if (produitGroup.getQuantity() > 1) {
                produitGroup.setQuantity(produitGroup.getQuantity() - 1);
                return;
            }
        }
        group.getAddedIndex().remove(Integer.valueOf(j));
    }

    /**
     * The least a group takes: its quantiteMin, and at least one when it is required.
     */
    private int getMinimum(SSAccompagnement group) {
        return Math.max(group.getQuantiteMin(), group.isRequired() ? 1 : 0);
    }

    /**
     * The first group of the step still under its minimum, or null when the step is complete.
     */
    private SSAccompagnement getIncompleteGroup(SSAccompagnement accompagnement) {
        for (SSAccompagnement group : getGroups(accompagnement)) {
            if (getTotal(group) < getMinimum(group)) {
                return group;
            }
        }
        return null;
    }

    // --------------------------------------------------
    // Display
    // --------------------------------------------------

    /**
     * Two tiles a row, under the name of their group when the step has groups.
     */
    private void reloadProduits() {
        accompagnementContentLayout.removeAllViews();
        tiles.clear();
        tilesGroups.clear();
        tilesIndexes.clear();

        SSAccompagnement accompagnement = accompagnements.get(step);
        boolean withTitles = accompagnement.getTemplate().contentEquals("grouped_list");

        for (final SSAccompagnement group : getGroups(accompagnement)) {
            if (withTitles) {
                TextView title = new TextView(activity);
                LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleParams.setMargins(0, SSUtils.getValueInDP(activity, 15), 0, SSUtils.getValueInDP(activity, 5));
                title.setLayoutParams(titleParams);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                title.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                title.setAllCaps(true);
                title.setText(group.getNom());
                accompagnementContentLayout.addView(title);
            }

            LinearLayout row = null;
            for (int j = 0; j < group.getProduits().size(); j++) {
                final int index = j;
                SSProduit produitGroup = group.getProduits().get(j);

                // A group read at top level may hold a row without product.
                if (produitGroup.getIdProduit() == 0) {
                    continue;
                }

                if (row == null || row.getChildCount() == 2) {
                    row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 200));
                    rowParams.setMargins(0, SSUtils.getValueInDP(activity, 10), 0, 0);
                    row.setLayoutParams(rowParams);
                    accompagnementContentLayout.addView(row);
                }

                SSCrossSellingButton tile = new SSCrossSellingButton(activity);
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                tileParams.setMargins(row.getChildCount() > 0 ? SSUtils.getValueInDP(activity, 15) : 0, 0, 0, 0);
                tile.setLayoutParams(tileParams);
                tile.setTag(produitGroup);
                // A free group shows no price.
                tile.loadProduit(produitGroup, !group.isFree(), false);
                tile.setOnCrossSellingButtonListener(new SSCrossSellingButton.OnCrossSellingButtonListener() {
                    @Override
                    public void remove(SSCrossSellingButton crossSellingButton) {
                        SSProduitAccompagnementFragment.this.remove(group, index);
                        refreshTiles();
                    }

                    @Override
                    public void add(SSCrossSellingButton crossSellingButton) {
                        SSProduitAccompagnementFragment.this.add(group, index);
                        refreshTiles();
                    }
                });
                // A tap on the tile takes the product, or gives it back when it is a single choice
                // already taken.
                tile.setOnClickListener(v -> {
                    if (!group.isMultipleByProduct() && getCount(group, index) > 0) {
                        SSProduitAccompagnementFragment.this.remove(group, index);
                    } else {
                        SSProduitAccompagnementFragment.this.add(group, index);
                    }
                    refreshTiles();
                });

                row.addView(tile);

                tiles.add(tile);
                tilesGroups.add(group);
                tilesIndexes.add(index);
            }

            // An odd last tile keeps half the width.
            if (row != null && row.getChildCount() == 1) {
                View space = new View(activity);
                LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                spaceParams.setMargins(SSUtils.getValueInDP(activity, 15), 0, 0, 0);
                space.setLayoutParams(spaceParams);
                row.addView(space);
            }
        }

        refreshTiles();
    }

    private void refreshTiles() {
        for (int i = 0; i < tiles.size(); i++) {
            SSCrossSellingButton tile = tiles.get(i);
            SSAccompagnement group = tilesGroups.get(i);
            int index = tilesIndexes.get(i);

            tile.setQuantiteMax(group.isMultipleByProduct() ? 0 : 1);
            tile.setQuantite(getCount(group, index), true);
            tile.enablePlusButton(canAdd(group, index));
        }

        refreshValiderButton();
    }

    /**
     * The button names the next move: the step's own label if it has one, else continue, or add
     * to the cart on the last step. It is dark while a group lacks choices.
     */
    private void refreshValiderButton() {
        SSAccompagnement accompagnement = accompagnements.get(step);

        if (accompagnement.getButtonOk().length() > 0) {
            accompagnementValiderButton.setText(accompagnement.getButtonOk());
        } else if (step < accompagnements.size() - 1) {
            accompagnementValiderButton.setText(getString(R.string.continuer));
        } else {
            accompagnementValiderButton.setText(getString(R.string.ajouter_au_panier));
        }

        if (getIncompleteGroup(accompagnement) == null) {
            accompagnementValiderButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
        } else {
            accompagnementValiderButton.setBackgroundColor(Color.BLACK);
        }
    }

    // --------------------------------------------------
    // Actions
    // --------------------------------------------------

    /**
     * An incomplete step says what is missing. Otherwise the next step opens with the same
     * choices and listener, and the last one adds the product.
     */
    private void validerAction() {
        SSAccompagnement accompagnement = accompagnements.get(step);

        SSAccompagnement incomplete = getIncompleteGroup(accompagnement);
        if (incomplete != null) {
            String message = incomplete.getErreurDescription();
            if (message.length() == 0) {
                int minimum = getMinimum(incomplete);
                message = getString(minimum > 1 ? R.string.accompagnement_choisissez_au_moins_x_produits : R.string.accompagnement_choisissez_au_moins_x_produit).replace("{{0}}", String.valueOf(minimum));
            }
            activity.showAlertDialog(getString(R.string.action_impossible), message, getString(R.string.ok), null);
            return;
        }

        if (step < accompagnements.size() - 1) {
            SSProduitAccompagnementFragment fragment = new SSProduitAccompagnementFragment();
            fragment.setParent(getParent(activity));
            fragment.setProduit(produit);
            fragment.setCategorie(categorie);
            fragment.setAccompagnements(accompagnements);
            fragment.setCustomBoxQuantites(customBoxQuantites);
            fragment.setProduitToDelete(produitToDelete);
            fragment.setStep(step + 1);
            fragment.setOnProduitAccompagnementFragmentListener(onProduitAccompagnementFragmentListener);
            activity.addFragmentToBackStack(fragment, true);
        } else {
            activity.showLoader(true);
            new AddTask().startTask();
        }
    }

    /**
     * The choices of every step, by group id: {"9":[{"id":"12","quantity":2}], ...}. The custom
     * box step sends the box counts by part, a grouped list one entry per group.
     */
    private JSONObject getSidedish() {
        JSONObject sidedish = new JSONObject();

        for (SSAccompagnement accompagnement : accompagnements) {
            if (accompagnement.getTemplate().contentEquals("custom_box_42") && customBoxQuantites != null) {
                for (SSAccompagnement fils : accompagnement.getFils()) {
                    JSONArray jsonArray = new JSONArray();
                    for (SSProduit produitBox : customBoxQuantites.keySet()) {
                        for (SSProduit produitFils : fils.getProduits()) {
                            if (produitBox.getIdProduit() == produitFils.getIdProduit()) {
                                Integer quantite = customBoxQuantites.get(produitBox);
                                if (quantite != null) {
                                    JSONObject jsonObject = new JSONObject();
                                    SSJSONUtils.setValue(jsonObject, "id", String.valueOf(produitBox.getIdProduit()));
                                    SSJSONUtils.setValue(jsonObject, "quantity", quantite);
                                    jsonArray.put(jsonObject);
                                }
                                break;
                            }
                        }
                    }
                    SSJSONUtils.setValue(sidedish, String.valueOf(fils.getIdAccompagnement()), jsonArray);
                }
            } else {
                for (SSAccompagnement group : getGroups(accompagnement)) {
                    JSONArray jsonArray = new JSONArray();
                    for (int j = 0; j < group.getProduits().size(); j++) {
                        int count = getCount(group, j);
                        if (count > 0) {
                            JSONObject jsonObject = new JSONObject();
                            SSJSONUtils.setValue(jsonObject, "id", String.valueOf(group.getProduits().get(j).getIdProduit()));
                            SSJSONUtils.setValue(jsonObject, "quantity", count);
                            jsonArray.put(jsonObject);
                        }
                    }
                    SSJSONUtils.setValue(sidedish, String.valueOf(group.getIdAccompagnement()), jsonArray);
                }
            }
        }

        return sidedish;
    }

    /**
     * Closes every step of the flow, then lets the listener close the product screen.
     */
    private void closeFlow() {
        while (activity.historyFragment.size() > 1 && activity.historyFragment.get(activity.historyFragment.size() - 1) instanceof SSProduitAccompagnementFragment) {
            activity.back(false);
        }

        if (onProduitAccompagnementFragmentListener != null) {
            onProduitAccompagnementFragmentListener.finish(this);
        }
    }

    /**
     * Adds one product with its sidedish choices. When the screen edits a cart line, that line is
     * deleted once the new one is in the cart.
     */
    private class AddTask extends SSAsyncTask {

        private boolean taskResult = false;
        private boolean cartDeleteError = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject post = new JSONObject();
                SSJSONUtils.setValue(post, "id_product", String.valueOf(produit.getIdProduit()));
                SSJSONUtils.setValue(post, "quantity", 1);
                SSJSONUtils.setValue(post, "sidedish", getSidedish());

                JSONObject result = SSWebServices.cartAdd(activity, post);
                if (result != null) {
                    EventBus.getDefault().post(new SSBusMessage(1, result));
                    taskResult = true;

                    if (produitToDelete != null) {
                        JSONObject deleteResult = SSWebServices.cartDelete(activity, produitToDelete);
                        if (deleteResult == null) {
                            cartDeleteError = true;
                        } else {
                            EventBus.getDefault().post(new SSBusMessage(1, deleteResult));
                            produitToDelete = null;
                        }
                    }
                }
            } catch (Exception e) {
                SSUtils.log("SSProduitAccompagnementFragment", "Error AddTask : " + e.getMessage());
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            activity.showLoader(false);

            if (cartDeleteError) {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                // The new line is already in the cart: the flow closes so it is not added again.
                closeFlow();
            } else if (taskResult) {
                Bundle data = new Bundle();
                data.putString("product_ID", String.valueOf(produit.getIdProduit()));
                SSTracking.trackAdjust(activity, "Add-To-Cart", data);
                SSTracking.trackQuantityItem(activity, produit, categorie, 1);

                closeFlow();
            } else {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }
        }
    }
}
