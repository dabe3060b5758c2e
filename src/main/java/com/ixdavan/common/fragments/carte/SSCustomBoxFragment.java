/*
 * Builds a modal screen where the user fills a box product with items taken from several tabs,
 * then adds the box to the cart. The caller sets the product and related data. construct() binds
 * the views, and reloadDatas() loads the product's groups from SSCarteDAO. The children of the
 * first group become tabs, and each tab's products are shown as cross-selling buttons. Per-product
 * counts live in the shared quantites map. addProduct() and removeProduct() update that map, the
 * matching button, the box view and the add button together. addAction() then either starts a
 * preorder, opens a next-step fragment, or runs AddTask to post the box to the cart web service.
 */
package com.ixdavan.common.fragments.carte;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.dialogs.carte.custombox.SSTutoCustomBoxDialog;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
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
import com.ixdavan.common.view.SSSegmentedMultipleView;
import com.ixdavan.common.view.carte.SSFilArianeView;
import com.ixdavan.common.view.carte.custombox.SSCustomBoxView;
import com.ixdavan.common.view.carte.custombox.SSMiniFicheView;
import com.ixdavan.common.view.carte.panier.SSCrossSellingButton;
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Screen state is kept in the fields below. The quantites map is the only record of what is in the
 * box; the buttons and the box view only mirror it.
 */
public class SSCustomBoxFragment extends SSFragmentParent {

    private SSProduit produit;
    private SSCategorie categorie;
    /**
     * Cart line that AddTask deletes after a successful add. It is set to null once the delete
     * succeeds.
     */
    private JSONObject produitToDelete;
    /**
     * Earlier choices as a JSON array of objects with "id_product" and "quantity", used to
     * pre-fill the tabs. randomAction() sets it to null so a random fill starts from scratch.
     */
    private JSONArray selectedAccompagnements;
    /**
     * Static, so it is shared by every instance in the process. The tutorial dialog opens at most
     * once per process, the first time a first group with tutorial flag 1 is loaded.
     */
    private static boolean CUSTOM_BOX_OPEN_TUTO = true;

    private SSNavigationBarView customBoxNavigationBar;
    private SSFilArianeView customBoxFilArianeView;
    private SSCustomBoxView customBoxView;
    private SSSegmentedMultipleView customBoxSegmentedMultipleView;
    private LinearLayout customBoxCrossSellingsLayout;
    private Button customBoxAddButton;

    /**
     * Buttons of the tab currently shown only. reloadCrossSellings() rebuilds this list, so
     * products of other tabs have no button here.
     */
    private final List<SSCrossSellingButton> crossSellingsButtons = new ArrayList<>();
    /**
     * Element 0 is the root group whose children are the tabs. More than one element means further
     * steps follow in SSProduitAccompagnementFragment.
     */
    private final List<SSAccompagnement> accompagnements = new ArrayList<>();

    private boolean mustReloadAfterPreorder = false;

    /**
     * Count per product across all tabs. It is passed by reference to each mini fiche and to the
     * next-step fragment. A product that was removed down to zero keeps an entry of 0.
     */
    private final HashMap<SSProduit, Integer> quantites = new HashMap<>();

    public void setCategorie(SSCategorie v){
        categorie = v;
    }

    /**
     * Must be set before the view is built: reloadDatas() returns without loading anything while
     * it is null.
     */
    public void setProduit(SSProduit v){
        produit = v;
    }

    public void setSelectedAccompagnements(JSONArray v){
        selectedAccompagnements = v;
    }

    public void setProduitToDelete(JSONObject v){
        produitToDelete = v;
    }

    @Override
    public boolean isModale() {
        return true;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.carte);
    }

    @Override
    protected int getViewLayout(){
        return R.layout.fragment_custom_box;
    }

    /**
     * Inflates the same layout that getViewLayout() reports.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_box, container, false);
    }

    /**
     * Listeners are wired before reloadDatas(), so the tab-selection callback is in place when the
     * delayed tab load calls reloadCrossSellings(0).
     */
    @Override
    public void construct(Bundle savedInstanceState) {
        if(getView() == null){
            return;
        }

        customBoxNavigationBar = getView().findViewById(R.id.customBoxNavigationBar);
        customBoxFilArianeView = getView().findViewById(R.id.customBoxFilArianeView);
        customBoxView = getView().findViewById(R.id.customBoxView);

        Button customBoxRandomButton = getView().findViewById(R.id.customBoxRandomButton);
        customBoxSegmentedMultipleView = getView().findViewById(R.id.customBoxSegmentedMultipleView);
        customBoxCrossSellingsLayout = getView().findViewById(R.id.customBoxCrossSellingsLayout);
        customBoxAddButton = getView().findViewById(R.id.customBoxAddButton);

        customBoxNavigationBar.showClose();
        customBoxNavigationBar.hideMenu();

        // A tap on a product inside the box view looks for the first tab whose immutable ids or
        // product list contain that product id. It selects that tab, then clicks the button with
        // the same id among the buttons currently built, which opens its mini fiche. If no tab
        // matches, the tap does nothing.
        customBoxView.setOnCustomBoxViewListener((view, produit) -> {
            int index = -1;
            if (accompagnements.size() > 0 && accompagnements.get(0).getFils().size() > 0) {
                for (SSAccompagnement accompagnement : accompagnements.get(0).getFils()) {
                    for (String idProduit : accompagnement.getProductsImmutable()) {
                        if (idProduit.contentEquals(String.valueOf(produit.getIdProduit()))) {
                            // The break only leaves the inner loop. The index check below stops
                            // the outer loop, so the first matching tab wins.
                            index = accompagnements.get(0).getFils().indexOf(accompagnement);
                            break;
                        }
                    }
                    for (SSProduit mProduit : accompagnement.getProduits()) {
                        if (mProduit.getIdProduit() == produit.getIdProduit()) {
                            index = accompagnements.get(0).getFils().indexOf(accompagnement);
                            break;
                        }
                    }
                    if (index >= 0) {
                        break;
                    }
                }
            }
            if (index >= 0) {
                customBoxSegmentedMultipleView.itemAction(index);

                for (SSCrossSellingButton crossSellingButton : crossSellingsButtons) {
                    if (crossSellingButton.getProduit().getIdProduit() == produit.getIdProduit()) {
                        crossSellingButton.performClick();
                        break;
                    }
                }
            }
        });

        SSUtils.setCustomBackground(customBoxRandomButton,0,SSUtils.getValueInDP(activity,12),SSUtils.getValueInDP(activity,1), ContextCompat.getColor(activity,R.color.ss_color_light));
        customBoxRandomButton.setOnClickListener(view -> randomAction());

        // Choosing a tab rebuilds the button row for that tab position.
        customBoxSegmentedMultipleView.setOnSegmentedMultipleViewListener((view, position) -> reloadCrossSellings(position));

        reloadDatas();
    }

    /**
     * The activity's own bars and cart are hidden because this screen draws its own navigation
     * bar. The title prefers the product name and falls back to the category name.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(false);
        activity.showFooter(false);
        activity.showCart(false);

        if (produit != null) {
            customBoxNavigationBar.setTitle(produit.getNom());
        } else if (categorie != null) {
            customBoxNavigationBar.setTitle(categorie.getNom());
        }

        SSTracking.trackScreen(activity, "carte", "fiche/custom_box", true);
    }

    /**
     * Reads the current day, hour, date and delivery mode from SSGeolocation and uses them to
     * query the product's groups. The first query passes 0 where the second passes the root
     * group's id to fetch its children.
     */
    private void reloadDatas() {
        if (produit == null) {
            return;
        }

        int jour = SSGeolocation.shared().currentJour(activity);
        int heure = SSGeolocation.shared().currentHeure(activity);
        Date date = SSGeolocation.shared().currentDate(activity);
        boolean vae = SSGeolocation.shared().isVae();

        accompagnements.clear();
        accompagnements.addAll(SSCarteDAO.accompagnements(activity,produit.getIdProduit(),0,jour,heure,date,vae));

        if (accompagnements.size() > 0 && accompagnements.get(0).getTutorial() == 1 && CUSTOM_BOX_OPEN_TUTO) {
            CUSTOM_BOX_OPEN_TUTO = false;
            new SSTutoCustomBoxDialog(activity).show();
        }

        // The breadcrumb appears only when more than one group exists. It shows the product name,
        // the group count and step 0.
        if(accompagnements.size() > 1){
            customBoxFilArianeView.setVisibility(View.VISIBLE);
            customBoxFilArianeView.load(produit.getNom(),accompagnements.size(),0);

            // When today falls inside the product's date range but the hour is outside its
            // visibility window, the breadcrumb is made non-clickable. Outside the date range it
            // is made clickable. Inside both ranges its state is left unchanged.
            if (date.getTime() >= produit.getDateFrom().getTime() && date.getTime() <= produit.getDateTo().getTime()) {
                if (heure < produit.getVisibiliteFrom() || heure > produit.getVisibiliteTo()) {
                    customBoxFilArianeView.setClickable(false);
                    customBoxFilArianeView.setFocusable(false);
                }
            } else {
                customBoxFilArianeView.setClickable(true);
                customBoxFilArianeView.setFocusable(true);
            }
        } else {
            customBoxFilArianeView.setVisibility(View.GONE);
        }

        customBoxView.loadProduit(produit);

        if(accompagnements.size() > 0){
            SSAccompagnement accompagnement = accompagnements.get(0);
            // Children are fetched only for a first group with this template and an empty child
            // list, so a group object that already has children is not queried again.
            if (accompagnement.getTemplate().contentEquals("custom_box_42") && accompagnement.getFils().size() == 0) {
                accompagnement.setFils(SSCarteDAO.accompagnements(activity, produit.getIdProduit(), accompagnement.getIdAccompagnement(), jour, heure, date, vae));

                // Runs 200 ms later on the thread that created the Handler, which is the main
                // thread here. It builds the tab names and pre-fills the quantities before the
                // segmented view is loaded.
                new Handler().postDelayed(() -> {
                    List<String> items = new ArrayList<>();
                    for (SSAccompagnement fils : accompagnement.getFils()) {
                        items.add(fils.getNom());

                        // Each immutable id adds one unit of the matching product, unless that
                        // product is in the unavailable list. The break only leaves the product
                        // loop, so an id listed twice, such as ["12","12"], adds two units of
                        // product 12.
                        for (String idProduit : fils.getProductsImmutable()) {
                            for (SSProduit produit : fils.getProduits()) {
                                if (String.valueOf(produit.getIdProduit()).contentEquals(idProduit)) {
                                    if (!SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
                                        addProduct(produit, fils);
                                    }
                                    break;
                                }
                            }
                        }
                        // Pre-fills from the earlier selection: each entry whose id_product
                        // belongs to this tab adds its quantity in units. One unit is subtracted
                        // for an immutable product because the pass above already added it. For
                        // example, quantity 3 for immutable product 12 gives 1 + 2 = 3 units,
                        // while entries with quantity 0 or less add nothing.
                        if (selectedAccompagnements != null) {
                            for (int i = 0; i < selectedAccompagnements.length(); i++) {
                                JSONObject item = SSJSONUtils.getJSONObject(selectedAccompagnements, i);

                                int idProduit = SSJSONUtils.getIntValue(item, "id_product");
                                for (SSProduit produit : fils.getProduits()) {
                                    if (produit.getIdProduit() == idProduit) {
                                        int quantite = SSJSONUtils.getIntValue(item, "quantity");
                                        if (quantite <= 0) {
                                            continue;
                                        }

                                        if (fils.getProductsImmutable().contains(String.valueOf(idProduit))) {
                                            quantite -= 1;
                                        }

                                        for (int n = 0; n < quantite; n++) {
                                            addProduct(produit, fils);
                                        }

                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Segments are loaded only after every tab has been filled, so the first tab's
                    // buttons built next show the restored counts.
                    customBoxSegmentedMultipleView.loadWithSegments(items);
                    reloadCrossSellings(0);
                },200);
            }
        }
    }

    /**
     * Guards against an empty group list and against a position beyond the child count. With no
     * children, position 0 already returns here.
     */
    private void reloadCrossSellings(int position){
        if(accompagnements.size() == 0 || position >= accompagnements.get(0).getFils().size()){
            return;
        }
        customBoxCrossSellingsLayout.removeAllViews();
        crossSellingsButtons.clear();

        SSAccompagnement accompagnement = accompagnements.get(0).getFils().get(position);
        List<SSProduit> produits = accompagnement.getProduits();

        // Shared by every button of this tab: it opens a mini fiche popup for the product stored
        // in the button's tag. The per-product cap is the number of times the product id appears
        // in getProductMax(). For example, ["5","5","9"] gives product 5 a cap of 2, product 9 a
        // cap of 1, and every other product 0.
        View.OnClickListener onClickListener = view -> {
            SSProduit produit = (SSProduit) view.getTag();
            int productMax = 0;
            for (String idProduit : accompagnement.getProductMax()) {
                if (idProduit.contentEquals(String.valueOf(produit.getIdProduit()))) {
                    productMax += 1;
                }
            }

            boolean isImmutable = false;
            if(accompagnement.getProductsImmutable().contains(String.valueOf(produit.getIdProduit()))){
                isImmutable = true;
            }
            // The mini fiche receives the shared quantites map and reports its minus and plus
            // actions back to removeProduct() and addProduct() for this tab.
            SSMiniFicheView miniFicheView = new SSMiniFicheView(activity, accompagnement, produit, quantites,isImmutable,productMax);
            RelativeLayout.LayoutParams miniFicheParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            // -1 is the value of RelativeLayout.TRUE, so the popup is anchored to the bottom of
            // its parent.
            miniFicheParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
            miniFicheView.setLayoutParams(miniFicheParams);

            miniFicheView.setOnMiniFicheViewListener(new SSMiniFicheView.OnMiniFicheViewListener() {
                @Override
                public void moins(SSMiniFicheView v, SSProduit produit) {
                    removeProduct(produit, accompagnement);
                }

                @Override
                public void plus(SSMiniFicheView v, SSProduit produit) {
                    addProduct(produit, accompagnement);
                }
            });
            activity.showPopupView(miniFicheView);
        };
        for (int i = 0; i< produits.size(); i++) {
            SSProduit produit = produits.get(i);
            final SSCrossSellingButton crossSellingButton = new SSCrossSellingButton(activity);
            // Each button is 150 dp wide and matches the row's height (-1 is MATCH_PARENT). Every
            // button after the first gets a 15 dp left margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SSUtils.getValueInDP(activity, 150), -1);
            params.setMargins(i > 0 ? SSUtils.getValueInDP(activity, 15) : 0, 0, 0, 0);
            crossSellingButton.setLayoutParams(params);
            crossSellingButton.setTag(produit);
            crossSellingButton.setImmutable(accompagnement.getProductsImmutable().contains(String.valueOf(produit.getIdProduit())));
            crossSellingButton.loadProduit(produit, false, false);

            crossSellingButton.showPlusButton(true);
            crossSellingButton.setAllowQuantityClick(true);
            // Plus is enabled only while the tab total is below the tab maximum.
            // refreshAjouterButton() may change this again through enablePlusButtons().
            crossSellingButton.enablePlusButton(getQuantite(accompagnement) < accompagnement.getQuantiteMax());

            int quantiteMax = 0;
            for (String idProduit : accompagnement.getProductMax()) {
                if (idProduit.contentEquals(String.valueOf(produit.getIdProduit()))) {
                    quantiteMax += 1;
                }
            }
            crossSellingButton.setQuantiteMax(quantiteMax);

            // Counts are read back from the map, so switching tabs keeps what was chosen earlier.
            Integer quantiteInt = quantites.get(produit);
            crossSellingButton.setQuantite(quantiteInt != null ? quantiteInt : 0, true);

            crossSellingButton.setOnClickListener(onClickListener);
            // The button's own minus and plus controls go through the same add and remove paths as
            // the mini fiche.
            crossSellingButton.setOnCrossSellingButtonListener(new SSCrossSellingButton.OnCrossSellingButtonListener() {
                @Override
                public void remove(SSCrossSellingButton v) {
                    SSProduit produit = (SSProduit) v.getTag();
                    removeProduct(produit, accompagnement);
                }

                @Override
                public void add(SSCrossSellingButton v) {
                    SSProduit produit = (SSProduit) v.getTag();
                    addProduct(produit, accompagnement);
                }
            });

            customBoxCrossSellingsLayout.addView(crossSellingButton);
            crossSellingsButtons.add(crossSellingButton);
        }
        // Recomputes the add button's text, colour and action for the tab just shown.
        refreshAjouterButton(accompagnement);
    }

    /**
     * Decrements with a floor of 0 and always stores the result, even for a product with no entry.
     * It updates only the first button with the same id in the current tab, then refreshes the add
     * button, and asks the box view to remove one unit.
     */
    private void removeProduct(SSProduit produit, SSAccompagnement accompagnement) {
        Integer quantite = quantites.get(produit);
        if (quantite != null && quantite > 0) {
            quantite -= 1;
        } else {
            quantite = 0;
        }
        quantites.put(produit, quantite);

        for (SSCrossSellingButton crossSellingButton : crossSellingsButtons) {
            if (crossSellingButton.getProduit().getIdProduit() == produit.getIdProduit()) {
                crossSellingButton.setQuantite(quantite, true);
                break;
            }
        }
        refreshAjouterButton(accompagnement);
        customBoxView.removeSubProduit(produit, accompagnement);
    }

    /**
     * No cap is checked here. The plus-button enabling and canAddRandom() apply the limits before
     * calling. For a product outside the current tab, no button matches and only the map and the
     * box view change.
     */
    private void addProduct(SSProduit produit, SSAccompagnement accompagnement) {
        Integer quantite = quantites.get(produit);
        if (quantite != null) {
            quantite += 1;
        } else {
            quantite = 1;
        }
        quantites.put(produit, quantite);

        for (SSCrossSellingButton crossSellingButton : crossSellingsButtons) {
            if (crossSellingButton.getProduit().getIdProduit() == produit.getIdProduit()) {
                crossSellingButton.setQuantite(quantite, true);
                break;
            }
        }
        refreshAjouterButton(accompagnement);
        customBoxView.addSubProduit(produit, accompagnement);
    }

    /**
     * Clears all counts and the box view, then reloads. reloadDatas() schedules its 200 ms fill of
     * immutable products, and the random fill below runs after it at 1000 ms while the loader is
     * shown.
     */
    private void randomAction() {
        if (accompagnements.size() == 0) {
            return;
        }

        selectedAccompagnements = null;

        quantites.clear();
        customBoxView.clear();
        reloadDatas();

        activity.showLoader(true);

        new Handler().postDelayed(() -> {
            if (getView() == null) {
                return;
            }

            // Tabs are filled from last to first. Each loop keeps drawing until the tab total
            // reaches quantiteMax, or until no product of the tab can be added. A draw that is
            // unavailable, or already at its per-product cap, adds nothing and is drawn again.
            for (int i = accompagnements.get(0).getFils().size() - 1; i >= 0; i--) {
                SSAccompagnement fils = accompagnements.get(0).getFils().get(i);
                while (getQuantite(fils) < fils.getQuantiteMax()) {
                    boolean canAdd = false;
                    for (SSProduit p : fils.getProduits()) {
                        if (canAddRandom(p, fils)) {
                            canAdd = true;
                            break;
                        }
                    }
                    if (!canAdd) {
                        break;
                    }
                    // The canAdd scan above found at least one eligible product, so the product
                    // list is not empty and nextInt never receives 0.
                    int random = new Random().nextInt(fils.getProduits().size());
                    SSProduit produit = fils.getProduits().get(random);
                    if (canAddRandom(produit, fils)) {
                        addProduct(produit, fils);
                    }
                }
            }
            activity.showLoader(false);
        },1000);
    }

    /**
     * A product can be drawn when it is not unavailable and is either uncapped (cap 0) or still
     * under its cap. For example, with a cap of 2 and a current count of 2, it returns false; with
     * no entry and a cap of 1, it returns true.
     */
    private boolean canAddRandom(SSProduit produit, SSAccompagnement fils) {
        Integer quantiteInt = quantites.get(produit);
        int productMax = 0;
        for (String idProduit : fils.getProductMax()) {
            if (idProduit.contentEquals(String.valueOf(produit.getIdProduit()))) {
                productMax += 1;
            }
        }
        return !SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit()) && (productMax == 0 || (quantiteInt == null ? 0 : quantiteInt) < productMax);
    }

    /**
     * Sums the map's counts for the tab's products. Products with no entry count as 0, and a null
     * tab gives 0.
     */
    private int getQuantite(SSAccompagnement fils) {
        int quantiteTotale = 0;

        if (fils != null) {
            for (SSProduit produit : fils.getProduits()) {
                Integer quantite = quantites.get(produit);
                if (quantite != null) {
                    quantiteTotale += quantite;
                }
            }
        }

        return quantiteTotale;
    }

    /**
     * Affects only the buttons of the tab currently shown.
     */
    private void enablePlusButtons(boolean b) {
        for (SSCrossSellingButton crossSellingButton : crossSellingsButtons) {
            crossSellingButton.enablePlusButton(b);
        }
    }

    /**
     * The checks run in a fixed order: unavailable product, date range, hour window, delivery mode
     * against the product's enableVae and enableVad flags, and finally the tab minimum. The
     * background is reset to medium first, and the blocked branches switch it to black. Only the
     * orderable branch sets or clears the click listener.
     */
    private void refreshAjouterButton(SSAccompagnement accompagnement) {
        int quantite = getQuantite(accompagnement);
        Date date = SSGeolocation.shared().currentDate(activity);
        int heure = SSGeolocation.shared().currentHeure(activity);

        customBoxAddButton.setBackgroundColor(ContextCompat.getColor(activity,R.color.ss_color_medium));

        if (SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
            customBoxAddButton.setText(getString(R.string.victime_de_son_succes));
            customBoxAddButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
            customBoxAddButton.setBackgroundColor(Color.BLACK);
        } else if (date.getTime() >= produit.getDateFrom().getTime() && date.getTime() <= produit.getDateTo().getTime()) {
            if (heure >= produit.getVisibiliteFrom() && heure <= produit.getVisibiliteTo()) {
                // In VAE mode with VAE disabled, a VADONLY preorder product shows "pre-order". Any
                // other product shows its visibility message, or the generic unavailable text when
                // that message is empty.
                if (!produit.isEnableVae() && SSGeolocation.shared().isVae()) {
                    if (produit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                        customBoxAddButton.setText(getString(R.string.precommander));
                        customBoxAddButton.setTextColor(Color.WHITE);
                    } else {
                        customBoxAddButton.setText(produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage());
                        customBoxAddButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                        customBoxAddButton.setBackgroundColor(Color.BLACK);
                    }
                } else if (!produit.isEnableVad() && !SSGeolocation.shared().isVae()) {
                    if (produit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                        customBoxAddButton.setText(getString(R.string.precommander));
                        customBoxAddButton.setTextColor(Color.WHITE);
                    } else {
                        customBoxAddButton.setText(produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage());
                        customBoxAddButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                        customBoxAddButton.setBackgroundColor(Color.BLACK);
                    }
                } else {
                    // Orderable: plus buttons stay enabled while the tab total is below its
                    // maximum.
                    enablePlusButtons(quantite < accompagnement.getQuantiteMax());

                    if (quantite < accompagnement.getQuantiteMin()) {
                        int quantiteRestante = accompagnement.getQuantiteMin() - quantite;
                        // For example, a minimum of 4 with a total of 1 leaves 3, which uses the
                        // plural string with {{0}} replaced by "3". A remainder of 1 uses the
                        // singular string, and the click listener is removed until the minimum is
                        // met.
                        customBoxAddButton.setText(getString(quantiteRestante > 1 ? R.string.ajoutez_encore_x_produits : R.string.ajoutez_encore_x_produit).replace("{{0}}", String.valueOf(quantiteRestante)));
                        customBoxAddButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                        customBoxAddButton.setBackgroundColor(Color.BLACK);
                        customBoxAddButton.setOnClickListener(null);
                    } else {
                        customBoxAddButton.setText(accompagnement.getButtonOk());
                        customBoxAddButton.setTextColor(Color.WHITE);
                        customBoxAddButton.setOnClickListener(view -> addAction(accompagnement));
                    }
                }
            } else {
                // Outside the hour window, any preorder type other than NONE offers a preorder.
                // Otherwise the product shows as unavailable.
                if(produit.getPreorderType() != SSProduit.SSPreorderType.NONE){
                    customBoxAddButton.setText(getString(R.string.precommander));
                    customBoxAddButton.setTextColor(Color.WHITE);
                }else{
                    customBoxAddButton.setText(produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage());
                    customBoxAddButton.setTextColor(ContextCompat.getColor(activity,R.color.ss_color_light));
                    customBoxAddButton.setBackgroundColor(Color.BLACK);
                }
            }
        } else if (date.getTime() < produit.getDateFrom().getTime() && produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
            customBoxAddButton.setText(getString(R.string.precommander));
            customBoxAddButton.setTextColor(Color.WHITE);
        } else {
            customBoxAddButton.setText(getString(R.string.ce_produit_n_est_pas_disponible_actuellement));
            customBoxAddButton.setTextColor(ContextCompat.getColor(activity,R.color.ss_color_light));
            customBoxAddButton.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Opens the delivery fragment for a preorder of this product and records whether an address
     * was already preset.
     */
    private void preorderAction() {
        mustReloadAfterPreorder = true;

        SSLivraisonFragment fragment = new SSLivraisonFragment();
        fragment.setPreorderProduit(produit);
        activity.addFragmentToBackStack(fragment, true, true);

        SSTracking.trackEvent(activity, "adresse de livraison", "recherche", SSGeolocation.shared().isPresetAdresse() ? "oui" : "non", "carte/fiche/custom_box");
    }

    /**
     * Requires a product, at least one group, and the tab passed from the add button.
     */
    private void addAction(final SSAccompagnement accompagnement) {
        if(produit == null || accompagnements.size() == 0 || accompagnement == null){
            return;
        }

        // Every tab is checked against its own minimum, not just the one shown. The first tab
        // below its minimum is selected and rebuilt, and nothing is added.
        int i = 0;
        for (SSAccompagnement fils : accompagnements.get(0).getFils()) {
            if (getQuantite(fils) < fils.getQuantiteMin()) {
                customBoxSegmentedMultipleView.selectItem(i);
                reloadCrossSellings(i);
                return;
            }
            i++;
        }

        SSTracking.trackEvent(activity, "commander", "ajouter au panier", produit.getNom(), "carte/fiche/custom_box");

        Date date = SSGeolocation.shared().currentDate(activity);
        int heure = SSGeolocation.shared().currentHeure(activity);

        // Follows the same order of checks as refreshAjouterButton(), but acts instead of
        // relabelling: it starts a preorder, or shows an alert and tracks the error.
        if (SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
            activity.showAlertDialog(getString(R.string.action_impossible),getString(R.string.ce_produit_n_est_pas_disponible_actuellement),getString(R.string.ok),null);
            SSTracking.trackEvent(activity,"erreur",getString(R.string.action_impossible),getString(R.string.ce_produit_n_est_pas_disponible_actuellement),"carte/fiche/custom_box");
        } else if (date.getTime() >= produit.getDateFrom().getTime() && date.getTime() <= produit.getDateTo().getTime()) {
            if (heure >= produit.getVisibiliteFrom() && heure <= produit.getVisibiliteTo()) {
                if (!produit.isEnableVae() && SSGeolocation.shared().isVae()) {
                    if (produit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                        preorderAction();
                    } else {
                        activity.showAlertDialog(getString(R.string.action_impossible),produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),getString(R.string.ok),null);
                        SSTracking.trackEvent(activity,"erreur",getString(R.string.action_impossible),produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),"carte/fiche/custom_box");
                    }
                } else if (!produit.isEnableVad() && !SSGeolocation.shared().isVae()) {
                    if (produit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                        preorderAction();
                    } else {
                        activity.showAlertDialog(getString(R.string.action_impossible),produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),getString(R.string.ok),null);
                        SSTracking.trackEvent(activity,"erreur",getString(R.string.action_impossible),produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),"carte/fiche/custom_box");
                    }
                } else {
                    // With more than one group, step 1 continues in
                    // SSProduitAccompagnementFragment, which gets the groups and the shared
                    // quantities. Its listener pops back without reloading. With a single group,
                    // the box is posted directly.
                    if (accompagnements.size() > 1) {
                        SSProduitAccompagnementFragment fragment = new SSProduitAccompagnementFragment();
                        fragment.setParent(getParent(activity));
                        fragment.setCategorie(categorie);
                        fragment.setProduit(produit);
                        fragment.setAccompagnements(accompagnements);
                        fragment.setCustomBoxQuantites(quantites);
                        fragment.setStep(1);
                        fragment.setProduitToDelete(produitToDelete);
                        fragment.setOnProduitAccompagnementFragmentListener(fragment1 -> activity.back(false));
                        activity.addFragmentToBackStack(fragment, true);
                    } else {
                        activity.showLoader(true);
                        AddTask task = new AddTask();
                        task.setIdProduit(produit.getIdProduit());
                        task.startTask();
                    }
                }
            } else {
                if (produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
                    preorderAction();
                } else {
                    activity.showAlertDialog(getString(R.string.action_impossible),produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),getString(R.string.ok),null);
                    SSTracking.trackEvent(activity,"erreur",getString(R.string.action_impossible),produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),"carte/fiche/custom_box");
                }
            }
        } else if (date.getTime() < produit.getDateFrom().getTime() && produit.getPreorderType() != SSProduit.SSPreorderType.NONE) {
            preorderAction();
        } else {
            activity.showAlertDialog(getString(R.string.action_impossible),produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),getString(R.string.ok),null);
            SSTracking.trackEvent(activity,"erreur",getString(R.string.action_impossible),produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),"carte/fiche/custom_box");
        }
    }

    /**
     * Posts the box to the cart off the main thread, then closes the screen or shows an error on
     * the main thread. It reads the fragment's groups and the quantites map while it runs.
     */
    private class AddTask extends SSAsyncTask {

        /**
         * Product id of the box itself, posted as "id_product" with quantity 1.
         */
        private int idProduit;
        /**
         * True only when the cart web service returned a result for the add.
         */
        private boolean taskResult = false;
        /**
         * Set when the old-line delete fails or when any exception is thrown during the task.
         */
        private boolean cartDeleteError = false;

        public void setIdProduit(int v){
            idProduit = v;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                taskResult = false;
                // The body is built only for a first group with this template. For any other
                // group, taskResult stays false and the failure alert is shown.
                JSONObject post = new JSONObject();
                SSJSONUtils.setValue(post, "id_product", String.valueOf(idProduit));
                SSJSONUtils.setValue(post, "quantity", 1);

                if (accompagnements.size() > 0) {
                    SSAccompagnement accompagnement = accompagnements.get(0);
                    if (accompagnement.getTemplate().contentEquals("custom_box_42")) {
                        JSONObject sidedish = new JSONObject();
                        // Each tab becomes a key, its child group id, in "sidedish", mapped to an
                        // array of {id, quantity}. For example, product 12 at 2 in group 7 gives
                        // {"7":[{"id":"12","quantity":2}]}. Products removed down to 0 still
                        // appear with quantity 0, and a tab with no entries gets an empty array.
                        for (SSAccompagnement fils : accompagnement.getFils()) {
                            JSONArray jsonArray = new JSONArray();
                            for (SSProduit mProduit : quantites.keySet()) {
                                for (SSProduit produit : fils.getProduits()) {
                                    if (mProduit.getIdProduit() == produit.getIdProduit()) {
                                        Integer quantite = quantites.get(mProduit);
                                        if (quantite != null) {
                                            JSONObject jsonObject = new JSONObject();
                                            SSJSONUtils.setValue(jsonObject, "id", String.valueOf(mProduit.getIdProduit()));
                                            SSJSONUtils.setValue(jsonObject, "quantity", quantite);
                                            jsonArray.put(jsonObject);
                                        }
                                        break;
                                    }
                                }
                            }
                            SSJSONUtils.setValue(sidedish, String.valueOf(fils.getIdAccompagnement()), jsonArray);
                        }

                        SSJSONUtils.setValue(post, "sidedish", sidedish);

                        JSONObject result = SSWebServices.cartAdd(activity, post);

                        if (result != null) {
                            // The cart result is broadcast on the EventBus with code 1 before the
                            // add is marked successful.
                            EventBus.getDefault().post(new SSBusMessage(1, result));
                            taskResult = true;
                        }
                    }
                }

                // The old cart line in produitToDelete is deleted only when the add
                // succeeded. It is cleared only on success, so a later run does not delete it
                // twice.
                if(taskResult && produitToDelete != null){
                    if (SSWebServices.cartDelete(activity, produitToDelete) == null) {
                        cartDeleteError = true;
                        SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "carte/fiche/custom_box");
                    }else{
                        produitToDelete = null;
                    }
                }
            }catch (Exception e){
                // Any exception, including one thrown during the add, lands here. The error alert
                // is shown, and the screen stays open if the add had not succeeded.
                cartDeleteError = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            activity.showLoader(false);

            // A failed delete takes precedence: the error is shown, and the screen closes only when
            // the add went through.
            if(cartDeleteError){
                activity.showAlertDialog(getString(R.string.action_impossible),getString(R.string.veuillez_reessayer_ulterieurement),getString(R.string.ok),null);
                // The new line is already in the cart: the screen closes so it is not added again.
                if (taskResult) activity.back(true);
            }else if (taskResult) {
                // Successful add with no delete error: the add is tracked with the product id and
                // one unit of the box, then the screen closes with a reload.
                Bundle params = new Bundle();
                params.putString("product_ID", String.valueOf(idProduit));
                SSTracking.trackAdjust(activity, "Add-To-Cart", params);
                SSTracking.trackQuantityItem(activity, produit, categorie, 1);

                activity.back(true);
            } else {
                // The add produced no result and threw no exception, so the failure is shown and
                // tracked and the screen stays open for another try.
                activity.showAlertDialog(getString(R.string.action_impossible),getString(R.string.veuillez_reessayer_ulterieurement),getString(R.string.ok),null);
                SSTracking.trackEvent(activity,"erreur",getString(R.string.action_impossible),getString(R.string.veuillez_reessayer_ulterieurement),"carte/fiche/custom_box");
            }
        }
    }

}
