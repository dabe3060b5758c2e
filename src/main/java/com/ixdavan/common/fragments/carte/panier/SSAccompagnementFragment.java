/*
 * Loads the cart, consumables, cross-selling products and payment restrictions in LoadDatasTask,
 * then builds the sauce and consumable rows, the cross-selling tabs and the payment pager from
 * them. Every quantity change goes through updateCartAction to UpdateCartTask, whose returned cart
 * redraws all quantities and the total through reloadCart and is also posted on the EventBus. The
 * pager callbacks fill the selected payment fields, which payerAction checks before PayerTask asks
 * cbAdd for a payment page URL. setCustomer supplies the cards and customer id read by
 * setupPaiements and ajoutCarteAction.
 */
package com.ixdavan.common.fragments.carte.panier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.SSAjoutCarteActivity;
import com.ixdavan.common.activities.SSEdenredActivity;
import com.ixdavan.common.activities.SSOgoneActivity;
import com.ixdavan.common.adapter.carte.SSPaiementPagerAdapter;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueBoldButton;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.carte.SSConsommable;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.panier.SSBaguetteView;
import com.ixdavan.common.view.carte.panier.SSConsommableQuantiteView;
import com.ixdavan.common.view.carte.panier.SSConsommableView;
import com.ixdavan.common.view.carte.panier.SSCrossSellingButton;
import com.ixdavan.common.view.carte.panier.SSSmsCodeView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checkout step after the cart: sauces and other consumables, reusable chopsticks, cross-selling
 * pages, then the payment. Every quantity change goes to the cart at once; paying opens the page of
 * the chosen payment mode (card, Ogone, Edenred) and, when it confirms, the order confirmation.
 */
public class SSAccompagnementFragment extends SSFragmentParent {

    /**
     * Configuration keys naming the cross-selling categories, one header page each.
     */
    private static final String[] CROSS_SELLINGS = { "_CROSS_SELLING_DRINKS_CATEGORY_ID_", "_CROSS_SELLING_DESSERTS_CATEGORY_ID_" };

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult: the new card page,
     * the Ogone page and the Edenred page.
     */
    private static final int REQUEST_AJOUT_CARTE = 301;
    private static final int REQUEST_OGONE = 302;
    private static final int REQUEST_EDENRED = 303;

    /**
     * Account JSON given by setCustomer and replaced by the one the new card page returns; its
     * cards and id_customer are read.
     */
    private JSONObject customer;
    /**
     * Last cart applied by reloadCart; ligneInCart looks up quantities in its products array, so
     * it is null until the first load has been applied.
     */
    private JSONObject cart;

    /**
     * Consumables from the local menu; reloadConsommables splits them into sauces and the rest.
     */
    private final List<SSConsommable> consommables = new ArrayList<>();
    /**
     * Kept so reloadCart can update the quantities of the rows on screen; both lists are cleared
     * whenever the rows are rebuilt.
     */
    private final List<SSConsommableView> consommableViews = new ArrayList<>();
    private final List<SSConsommableQuantiteView> consommableQuantiteViews = new ArrayList<>();
    /**
     * Product id of the reusable chopsticks, read from configuration; it stays 0 when the setting
     * isn't a number.
     */
    private int idBaguette = 0;

    /**
     * Parallel lists: index i of crossTitles labels crossProduits.get(i) and header button i.
     */
    private final List<String> crossTitles = new ArrayList<>();
    private final List<List<SSProduit>> crossProduits = new ArrayList<>();
    private final List<Button> crossHeaderButtons = new ArrayList<>();
    private final List<SSCrossSellingButton> crossSellingButtons = new ArrayList<>();
    /**
     * Selected tab, also handed to the swipe listener so that a swipe moves on from the right
     * page.
     */
    private int currentCrossPosition = 0;
    private OnSwipeTouchListener onSwipeTouchListener;

    /**
     * Restrictions keyed by product id for the cart's products, handed to the payment pager.
     */
    private HashMap<Integer, Boolean> restrictions = new HashMap<>();
    private SSPaiement selectedPaiement;
    private SSMarque selectedMarque;
    private JSONObject selectedCarte;
    /**
     * Cash amount to give change for, sent only when above 0; setSelectedPaiement resets it to 0.
     */
    private double cashToRender = 0;
    /**
     * Code typed in the popup for a saved card. While cvcRequis is true and this is empty,
     * payerAction reopens the popup instead of paying.
     */
    private String cvc = "";
    private boolean cvcRequis = false;
    /**
     * Mode and brand kept while the new card activity is open, because onActivityResult needs them
     * to select the card it returns.
     */
    private SSPaiement pendingPaiement;
    private SSMarque pendingMarque;

    private LinearLayout accompagnementSaucesLayout;
    private LinearLayout accompagnementConsommablesLayout;
    private LinearLayout accompagnementCrossLayout;
    private HorizontalScrollView accompagnementCrossHeaderScrollView;
    private LinearLayout accompagnementCrossHeaderLayout;
    private View accompagnementCrossSwipeOverlayView;
    private LinearLayout accompagnementCrossProduitsLayout;
    private ViewPager2 accompagnementPaiementViewPager;
    private TextView accompagnementPaiementTextView;
    private TextView accompagnementTotalTextView;
    private Button accompagnementPayerButton;

    public SSAccompagnementFragment() {
    }

    public void setCustomer(JSONObject customer) {
        this.customer = customer;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_accompagnement;
    }

    @Override
    protected String getNavigationBarTitle() {
        return getString(R.string.finaliser_ma_commande);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) return;

        accompagnementSaucesLayout = getView().findViewById(R.id.accompagnementSaucesLayout);
        accompagnementConsommablesLayout = getView().findViewById(R.id.accompagnementConsommablesLayout);
        accompagnementCrossLayout = getView().findViewById(R.id.accompagnementCrossLayout);
        accompagnementCrossHeaderScrollView = getView().findViewById(R.id.accompagnementCrossHeaderScrollView);
        accompagnementCrossHeaderLayout = getView().findViewById(R.id.accompagnementCrossHeaderLayout);
        accompagnementCrossSwipeOverlayView = getView().findViewById(R.id.accompagnementCrossSwipeOverlayView);
        accompagnementCrossProduitsLayout = getView().findViewById(R.id.accompagnementCrossProduitsLayout);
        accompagnementPaiementViewPager = getView().findViewById(R.id.accompagnementPaiementViewPager);
        accompagnementPaiementTextView = getView().findViewById(R.id.accompagnementPaiementTextView);
        accompagnementTotalTextView = getView().findViewById(R.id.accompagnementTotalTextView);
        accompagnementPayerButton = getView().findViewById(R.id.accompagnementPayerButton);

        // Integer.parseInt throws on a value that isn't a number; the exception is ignored and
        // idBaguette keeps 0.
        try { idBaguette = Integer.parseInt(SSSetupDAO.configuration(activity, "_BAGUETTES_REUTILISABLES_")); } catch (Exception ignored) {}

        // The overlay over the cross-selling header receives swipes and taps; the listener gets
        // this fragment and the starting tab.
        onSwipeTouchListener = new OnSwipeTouchListener(activity, this, currentCrossPosition);
        onSwipeTouchListener.setParentView(accompagnementCrossSwipeOverlayView);
        accompagnementCrossSwipeOverlayView.setOnTouchListener(onSwipeTouchListener);

        // The user can't swipe the payment pager, so its pages change only from code.
        accompagnementPaiementViewPager.setUserInputEnabled(false);
        accompagnementPayerButton.setOnClickListener(v -> payerAction());

        // LoadDatasTask.onPostExecute hides the loader, even when the view is gone or loading
        // failed.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(true);
        activity.getNavigationBar().hideMenu();
        activity.showFooter(false);
        activity.showCart(false);

        SSTracking.trackScreen(activity, "panier", "accompagnements", true);
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the pager remove its page fragments.
        if (accompagnementPaiementViewPager != null) {
            accompagnementPaiementViewPager.setAdapter(null);
        }
        super.onDestroyView();
    }

    //###
    //# Consommables
    //###
    private boolean isSauce(SSConsommable consommable) {
        // Only the sweet and salted sauce types count as sauces; getType must not be null for
        // contentEquals.
        return consommable.getType().contentEquals("_SAUCE_SUCREE_") || consommable.getType().contentEquals("_SAUCE_SALEE_");
    }

    /**
     * Sauces are listed with SSConsommableView, the other consumables with
     * SSConsommableQuantiteView. Both report +1 or -1, the delta held by their buttons.
     */
    private void reloadConsommables() {
        // Views are dropped and rebuilt from consommables, so both view lists match exactly what
        // is on screen.
        accompagnementSaucesLayout.removeAllViews();
        accompagnementConsommablesLayout.removeAllViews();
        consommableViews.clear();
        consommableQuantiteViews.clear();

        List<SSConsommable> sauces = new ArrayList<>();
        for (SSConsommable consommable : consommables) {
            if (isSauce(consommable)) { sauces.add(consommable); }
        }

        for (int i = 0; i < sauces.size(); i++) {
            SSConsommable consommable = sauces.get(i);
            SSConsommableView view = new SSConsommableView(activity);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setTag(consommable);
            // The second argument is true for every sauce but the last; with 3 sauces it is true,
            // true, false.
            view.loadConsommable(consommable, i < sauces.size() - 1);
            // The sauce is read back from the view's tag, which reloadCart also reads.
            view.setOnConsommableViewListener((consommableView, quantite) -> quantiteAction((SSConsommable) consommableView.getTag(), consommableView.getQuantite(), quantite));
            accompagnementSaucesLayout.addView(view);
            consommableViews.add(view);
        }

        for (SSConsommable consommable : consommables) {
            if (isSauce(consommable)) { continue; }
            SSConsommableQuantiteView view = new SSConsommableQuantiteView(activity);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.loadConsommable(consommable);
            view.setOnConsommableQuantiteViewListener((consommableQuantiteView, quantite) -> quantiteAction(consommableQuantiteView.getConsommable(), consommableQuantiteView.getQuantite(), quantite));
            accompagnementConsommablesLayout.addView(view);
            consommableQuantiteViews.add(view);
        }

        // Each section is hidden when it has no rows.
        accompagnementSaucesLayout.setVisibility(sauces.isEmpty() ? View.GONE : View.VISIBLE);
        accompagnementConsommablesLayout.setVisibility(consommableQuantiteViews.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The first reusable chopsticks added show their popup. Out-of-stock consumables and a
     * quantity below 0 are not sent.
     */
    private void quantiteAction(SSConsommable consommable, int quantiteActuelle, int delta) {
        if (consommable == null) return;
        // Products unavailable at the current address are ignored without any message.
        if (SSGeolocation.shared().getUnavailableProducts().contains(consommable.getIdProduit())) return;
        // With current quantity 0 and delta -1 the sum is -1, so nothing is sent.
        if (quantiteActuelle + delta < 0) return;

        // The popup appears only when a positive delta starts from quantity 0, not on each further
        // addition.
        if (delta > 0 && quantiteActuelle == 0 && consommable.getIdProduit() == idBaguette) {
            SSBaguetteView baguetteView = new SSBaguetteView(activity);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            baguetteView.setLayoutParams(layoutParams);
            activity.showPopupView(baguetteView);
        }

        updateCartAction(consommable.getIdProduit(), delta);
    }

    //###
    //# Cross selling
    //###
    private void reloadCrossSellings() {
        crossHeaderButtons.clear();
        accompagnementCrossHeaderLayout.removeAllViews();
        accompagnementCrossLayout.setVisibility(crossTitles.isEmpty() ? View.GONE : View.VISIBLE);
        if (crossTitles.isEmpty()) return;

        View.OnClickListener clickListener = v -> setCrossSelectedPage((int) v.getTag(), true);

        for (int i = 0; i < crossTitles.size(); i++) {
            SSHelveticaNeueBoldButton button = new SSHelveticaNeueBoldButton(activity);
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            buttonLayout.setMargins((i == 0) ? SSUtils.getValueInDP(activity, 15) : 0, 0, (i == (crossTitles.size() - 1)) ? SSUtils.getValueInDP(activity, 2000) : 0, 0);
            button.setLayoutParams(buttonLayout);
            button.setTag(i);
            button.setPadding(SSUtils.getValueInDP(activity, 20), 0, 0, 0);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            button.setAllCaps(true);
            button.setText(crossTitles.get(i));
            button.setOnClickListener(clickListener);
            accompagnementCrossHeaderLayout.addView(button);
            crossHeaderButtons.add(button);
        }

        // Keeps the tab selected before, clamped by setCrossSelectedPage, and jumps there without
        // animation.
        setCrossSelectedPage(currentCrossPosition, false);
    }

    /**
     * A tap on the header overlay selects the tab under it, in the scrolled header's coordinates.
     */
    public void clickedOnCrossHeader(View view, int clickedX, int clickedY) {
        if (getView() == null) return;

        // Taps on any other view are ignored.
        if (view == accompagnementCrossSwipeOverlayView) {
            // Adding the scroll offset turns the overlay x into header x: a tap at 50 with the
            // header scrolled by 200 is tested as 250 against each button's bounds.
            int x = accompagnementCrossHeaderScrollView.getScrollX() + clickedX;
            for (Button button : crossHeaderButtons) {
                // The bounds are strict, so a tap exactly on a button edge selects nothing.
                if (x > (int) button.getX() && x < (int) (button.getX() + button.getWidth())) {
                    setCrossSelectedPage((int) button.getTag(), true);
                    break;
                }
            }
        }
    }

    /**
     * Clamps the page to the pages shown, then lists that page's products with their cart
     * quantities.
     */
    public void setCrossSelectedPage(int position, boolean animated) {
        if (crossHeaderButtons.isEmpty()) return;

        // With 2 tabs, position 5 becomes 1 and position -1 becomes 0.
        currentCrossPosition = Math.max(0, Math.min(position, crossHeaderButtons.size() - 1));
        // The swipe listener gets the clamped position, so the next swipe starts from it.
        onSwipeTouchListener.setCurrentPosition(currentCrossPosition);

        for (int i = 0; i < crossHeaderButtons.size(); i++) {
            crossHeaderButtons.get(i).setTextColor(ContextCompat.getColor(activity, ((i == currentCrossPosition) ? R.color.ss_color_light : R.color.ss_mid_gray)));
        }

        Button button = crossHeaderButtons.get(currentCrossPosition);
        // Scrolls so the tab sits 15 dp from the left, the same offset as the first tab's margin.
        int scrollX = (int) button.getX() - SSUtils.getValueInDP(activity, 15);
        if (animated) {
            accompagnementCrossHeaderScrollView.smoothScrollTo(scrollX, 0);
        } else {
            accompagnementCrossHeaderScrollView.scrollTo(scrollX, 0);
        }

        // Product rows are rebuilt for the page, and each row's quantity is read from the current
        // cart.
        accompagnementCrossProduitsLayout.removeAllViews();
        crossSellingButtons.clear();
        for (SSProduit produit : crossProduits.get(currentCrossPosition)) {
            SSCrossSellingButton crossSellingButton = new SSCrossSellingButton(activity);
            crossSellingButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            crossSellingButton.loadProduit(produit);
            crossSellingButton.setQuantite(quantiteInCart(produit.getIdProduit()), true);
            crossSellingButton.setOnCrossSellingButtonListener(new SSCrossSellingButton.OnCrossSellingButtonListener() {
                @Override
                public void remove(SSCrossSellingButton crossSellingButton) {
                    // Remove and add send -1 and +1 through updateCartAction directly, without the
                    // checks made in quantiteAction.
                    updateCartAction(crossSellingButton.getProduit().getIdProduit(), -1);
                }

                @Override
                public void add(SSCrossSellingButton crossSellingButton) {
                    updateCartAction(crossSellingButton.getProduit().getIdProduit(), 1);
                }
            });
            accompagnementCrossProduitsLayout.addView(crossSellingButton);
            crossSellingButtons.add(crossSellingButton);
        }

        // Every page shown is tracked as its own screen, including the one selected by
        // reloadCrossSellings.
        SSTracking.trackScreen(activity, "panier", "accompagnements/" + crossTitles.get(currentCrossPosition), true);
    }

    //###
    //# Cart
    //###
    private JSONObject ligneInCart(int idProduit) {
        JSONArray products = SSJSONUtils.getJSONArray(cart, "products");
        if (products == null) return null;
        for (int i = 0; i < products.length(); i++) {
            JSONObject produit = SSJSONUtils.getJSONObject(products, i);
            if (produit != null && SSJSONUtils.getIntValue(produit, "id_product") == idProduit) {
                return produit;
            }
        }
        return null;
    }

    /**
     * 0 when no cart line holds the product.
     */
    private int quantiteInCart(int idProduit) {
        JSONObject ligne = ligneInCart(idProduit);
        return (ligne != null) ? SSJSONUtils.getIntValue(ligne, "quantity") : 0;
    }

    /**
     * A null cart is ignored, so the last good cart and the views it drew stay as they are.
     */
    private void reloadCart(JSONObject cart) {
        if (cart == null) return;
        this.cart = cart;

        for (SSConsommableView view : consommableViews) {
            SSConsommable consommable = (SSConsommable) view.getTag();
            JSONObject ligne = ligneInCart(consommable.getIdProduit());
            view.setQuantite(quantiteInCart(consommable.getIdProduit()));
            // The supplement is the line's total_price_ttc, or 0 when there is no line.
            view.setSupplement((ligne != null) ? SSJSONUtils.getDoubleValue(ligne, "total_price_ttc") : 0);
        }
        for (SSConsommableQuantiteView view : consommableQuantiteViews) {
            SSConsommable consommable = view.getConsommable();
            JSONObject ligne = ligneInCart(consommable.getIdProduit());
            view.setQuantite(quantiteInCart(consommable.getIdProduit()));
            view.setSupplement((ligne != null) ? SSJSONUtils.getDoubleValue(ligne, "total_price_ttc") : 0);
        }
        for (SSCrossSellingButton button : crossSellingButtons) {
            button.setQuantite(quantiteInCart(button.getProduit().getIdProduit()), true);
        }

        double total = 0;
        // A total that can't be parsed counts as 0.
        try { total = Double.parseDouble(SSJSONUtils.getStringValue(cart, "total_price_ttc")); } catch (Exception ignored) {}
        // The customer's cagnotte is subtracted and the result floored at 0: a total of 12.50 with
        // 15.00 gives 0, and with 5.00 gives 7.50.
        String prix = SSFormatters.prix(Math.max(0, total - SSGeolocation.shared().getCagnotte()));
        accompagnementTotalTextView.setText(prix);
        // The {{0}} placeholder in the button text becomes the same price as the total.
        accompagnementPayerButton.setText(getString(R.string.payer_x).replace("{{0}}", prix));
    }

    /**
     * Each change starts its own task; the loader stays up until that task's onPostExecute.
     */
    private void updateCartAction(int idProduit, int delta) {
        activity.showLoader(true);
        UpdateCartTask task = new UpdateCartTask();
        task.setIdProduit(idProduit);
        task.setDelta(delta);
        task.startTask();
    }

    //###
    //# Paiement
    //###
    private void setupPaiements() {
        // The cards the account keeps, then those of this session.
        JSONArray cartes = new JSONArray();
        JSONArray cartesClient = SSJSONUtils.getJSONArray(customer, "cards");
        for (int i = 0; cartesClient != null && i < cartesClient.length(); i++) {
            cartes.put(SSJSONUtils.getJSONObject(cartesClient, i));
        }
        for (JSONObject carte : SSGeolocation.shared().getSessionCartes()) {
            cartes.put(carte);
        }

        // The pager gets the merged card list and the cart's restrictions; the callbacks below set
        // the selection from its pages.
        SSPaiementPagerAdapter paiementPagerAdapter = new SSPaiementPagerAdapter(activity, accompagnementPaiementViewPager, cartes, restrictions);
        paiementPagerAdapter.setOnPaiementPagerAdapterListener(new SSPaiementPagerAdapter.OnPaiementPagerAdapterListener() {
            @Override
            public void selectCarte(SSPaiementPagerAdapter adapter, JSONObject carte, boolean forceNewCarte) {
                selectCarteAction(carte, forceNewCarte);
            }

            @Override
            public void selectCash(SSPaiementPagerAdapter adapter, SSPaiement paiement, double cash) {
                // The cash amount is set after setSelectedPaiement, because that call zeroes
                // cashToRender.
                setSelectedPaiement(paiement, null, null);
                cashToRender = cash;
                reloadPaiement();
            }

            @Override
            public void selectMarque(SSPaiementPagerAdapter adapter, SSPaiement paiement, SSMarque marque) {
                ajoutCarteAction(paiement, marque);
            }

            @Override
            public void selectPaiement(SSPaiementPagerAdapter adapter, SSPaiement paiement) {
                // Cash in click and collect reports its amount just before, so it is kept.
                double cash = cashToRender;
                setSelectedPaiement(paiement, null, null);
                // Any other mode drops the kept amount, leaving the 0 set by setSelectedPaiement.
                if (paiement.getProvider().contentEquals("CashOnDeliveryProvider")) {
                    cashToRender = cash;
                }
                reloadPaiement();
            }
        });
        accompagnementPaiementViewPager.setAdapter(paiementPagerAdapter);
    }

    /**
     * Every change of payment clears the cash, the code and the code requirement, so callers must
     * set those after this call.
     */
    private void setSelectedPaiement(SSPaiement paiement, SSMarque marque, JSONObject carte) {
        selectedPaiement = paiement;
        selectedMarque = marque;
        selectedCarte = carte;
        cashToRender = 0;
        cvc = "";
        cvcRequis = false;
    }

    /**
     * Label order: no mode, then a card (brand, with the number only when it isn't empty), then a
     * mode with the cash amount in brackets, then the plain mode name.
     */
    private void reloadPaiement() {
        if (selectedPaiement == null) {
            accompagnementPaiementTextView.setText(getString(R.string.choisissez_un_moyen_de_paiement));
        } else if (selectedCarte != null) {
            String cardNum = SSJSONUtils.getStringValue(selectedCarte, "cardNum");
            accompagnementPaiementTextView.setText(SSJSONUtils.getStringValue(selectedCarte, "marque_nom") + (cardNum.length() > 0 ? " " + cardNum : ""));
        } else if (cashToRender > 0) {
            accompagnementPaiementTextView.setText(selectedPaiement.getNom() + " (" + SSFormatters.prix(cashToRender) + ")");
        } else {
            accompagnementPaiementTextView.setText(selectedPaiement.getNom());
        }
    }

    /**
     * First mode the local setup returns for the id, or null when there is none.
     */
    private SSPaiement paiementWithId(int idPaiement) {
        List<SSPaiement> paiements = SSSetupDAO.paiements(activity, null, idPaiement);
        return paiements.isEmpty() ? null : paiements.get(0);
    }

    /**
     * Brand with that id among the mode's brands, or null when the mode doesn't list it.
     */
    private SSMarque marqueWithId(int idPaiement, int idMarque) {
        for (SSMarque marque : SSSetupDAO.marques(activity, idPaiement)) {
            if (marque.getIdMarque() == idMarque) return marque;
        }
        return null;
    }

    /**
     * A saved card asks for its security code before it is used. A card that can't be used here
     * is entered again through the new card page.
     */
    private void selectCarteAction(JSONObject carte, boolean forceNewCarte) {
        SSPaiement paiement = paiementWithId(SSJSONUtils.getIntValue(carte, "id_payment_mode"));
        SSMarque marque = (paiement != null) ? marqueWithId(paiement.getIdPaiement(), SSJSONUtils.getIntValue(carte, "marque_id")) : null;
        // A card whose mode or brand isn't in the local setup can't be used and shows an error.
        if (paiement == null || marque == null) {
            activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            return;
        }

        if (forceNewCarte) {
            ajoutCarteAction(paiement, marque);
            return;
        }

        setSelectedPaiement(paiement, marque, carte);
        // Set after setSelectedPaiement, because that call clears it.
        cvcRequis = true;
        reloadPaiement();

        String title = paiement.getCvcTitle().length() > 0 ? paiement.getCvcTitle() : paiement.getCvcLabel();
        SSSmsCodeView smsCodeView = new SSSmsCodeView(activity, title, 3);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        smsCodeView.setLayoutParams(layoutParams);
        smsCodeView.setOnSmsCodeViewListener(new SSSmsCodeView.OnSmsCodeViewListener() {
            @Override
            public void askCode(SSSmsCodeView view) {
                // Asking again selects the same card anew, which clears the code and shows a fresh
                // popup.
                selectCarteAction(carte, false);
            }

            @Override
            public void validateCode(SSSmsCodeView view, String codeEntered) {
                // Only the entered code is stored; payerAction checks that it isn't empty.
                cvc = codeEntered;
            }
        });
        activity.showPopupView(smsCodeView);
    }

    /**
     * The pending mode and brand wait for onActivityResult. idShop is the current address's
     * id_store, or 0 with no address, and the save option is shown only when isCustomerId accepts
     * the customer id.
     */
    private void ajoutCarteAction(SSPaiement paiement, SSMarque marque) {
        pendingPaiement = paiement;
        pendingMarque = marque;

        int idShop = 0;
        JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
        if (adresse != null) {
            idShop = SSJSONUtils.getIntValue(adresse, "id_store");
        }
        String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");

        Intent intent = new Intent(activity, SSAjoutCarteActivity.class);
        intent.putExtra("idShop", idShop);
        intent.putExtra("showSavePreference", SSGeolocation.isCustomerId(idCustomer));
        intent.putExtra("paiement", paiement);
        intent.putExtra("marque", marque);
        startActivityForResult(intent, REQUEST_AJOUT_CARTE);
    }

    /**
     * A card mode needs a card (new or saved with its code); the other modes only need to be
     * chosen. The payment page of the mode is then asked for and opened.
     */
    public void payerAction() {
        if (selectedPaiement == null) {
            activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.choisissez_un_moyen_de_paiement), getString(R.string.ok), null);
            return;
        }

        String provider = selectedPaiement.getProvider();
        // Ogone modes can't pay without a selected card; the mode's own message is shown when it
        // has one.
        if ((provider.contentEquals("OgoneProvider") || provider.contentEquals("OgoneDirectProvider")) && selectedCarte == null) {
            String message = selectedPaiement.getRequireValidBrandMessage().length() > 0 ? selectedPaiement.getRequireValidBrandMessage() : getString(R.string.choisissez_un_moyen_de_paiement);
            activity.showAlertDialog(getString(R.string.action_impossible), message, getString(R.string.ok), null);
            return;
        }

        // A saved card is used only with its security code.
        if (cvcRequis && cvc.isEmpty()) {
            // Reopens the code popup for the same card instead of paying.
            selectCarteAction(selectedCarte, false);
            return;
        }

        SSTracking.trackEvent(activity, "panier", "payer", provider, "panier/paiement");

        activity.showLoader(true);
        // PayerTask reads the selection fields when it runs, not when it is created.
        new PayerTask().startTask();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_AJOUT_CARTE) {
            // If either extra fails to parse, the selection is left unchanged, but the pager is
            // rebuilt anyway.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    JSONObject carte = new JSONObject(data.getStringExtra("carte"));
                    customer = new JSONObject(data.getStringExtra("customer"));
                    setSelectedPaiement(pendingPaiement, pendingMarque, carte);
                } catch (Exception e) {
                    SSUtils.log("SSAccompagnementFragment", "Error onActivityResult : " + e.getMessage());
                }
                // The pager starts again on its first page, with the new card.
                setupPaiements();
                reloadPaiement();
            }
        } else if (requestCode == REQUEST_OGONE || requestCode == REQUEST_EDENRED) {
            // Only RESULT_OK from a payment page confirms the order; any other result leaves this
            // screen as it is.
            if (resultCode == Activity.RESULT_OK) {
                confirmationAction();
            }
        }
    }

    /**
     * The paid order empties the cart: the cart and the customer are fetched again, then the
     * order confirmation opens.
     */
    private void confirmationAction() {
        // Tracks checkout step 3 with the last cart held here, before RefreshTask fetches the
        // emptied one.
        SSTracking.trackCheckout(activity, cart, 3, selectedPaiement != null ? selectedPaiement.getProvider() : "");
        new RefreshTask().startTask();
        // The confirmation opens at once, without waiting for RefreshTask.
        activity.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://checkout/confirmation")));
    }

    //###
    //# Tasks
    //###
    private class LoadDatasTask extends SSAsyncTask {
        private JSONObject cartJSON;
        private final List<SSConsommable> tmpConsommables = new ArrayList<>();
        private final List<String> tmpCrossTitles = new ArrayList<>();
        private final List<List<SSProduit>> tmpCrossProduits = new ArrayList<>();
        private HashMap<Integer, Boolean> tmpRestrictions = new HashMap<>();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If this call throws or returns null, onPostExecute shows an error and applies
                // nothing, the consumables included.
                cartJSON = SSWebServices.cart(activity);

                tmpConsommables.addAll(SSCarteDAO.consommables(activity));

                // A page is kept only when its category has products offered in cross selling.
                for (String key : CROSS_SELLINGS) {
                    List<SSProduit> produits = new ArrayList<>();
                    for (SSProduit produit : SSCarteDAO.crossSellings(activity, key)) {
                        if (SSCarteDAO.isActiveCrossSelling(activity, produit.getIdProduit())) {
                            produits.add(produit);
                        }
                    }
                    // Pages with no active product are skipped, so titles and product lists keep
                    // matching indexes.
                    if (produits.isEmpty()) { continue; }

                    String titre = "";
                    // A missing or unreadable category name falls back to the generic title.
                    try { titre = SSCarteDAO.categorieShortName(activity, Integer.parseInt(SSSetupDAO.configuration(activity, key))); } catch (Exception ignored) {}
                    tmpCrossTitles.add(titre.length() > 0 ? titre : getString(R.string.vous_aimerez_aussi));
                    tmpCrossProduits.add(produits);
                }

                // Payment restrictions of the products in the cart.
                JSONArray products = SSJSONUtils.getJSONArray(cartJSON, "products");
                if (products != null && products.length() > 0) {
                    List<String> ids = new ArrayList<>();
                    for (int i = 0; i < products.length(); i++) {
                        ids.add(SSJSONUtils.getStringValue(products.getJSONObject(i), "id_product"));
                    }
                    // Restrictions stay empty when the cart has no products.
                    tmpRestrictions = SSCarteDAO.produitsRestrictionsWithIds(activity, ids);
                }
            } catch (Exception e) {
                SSUtils.log("SSAccompagnementFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);
            // Nothing is drawn once the view is gone, but the loader has already been hidden.
            if (getView() == null) return;

            if (cartJSON == null) {
                String error1 = getString(R.string.recuperation_des_donnees_impossible);
                String error2 = getString(R.string.veuillez_reessayer_ulterieurement);
                activity.showAlertDialog(error1, error2, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", error1, error2, "panier/accompagnements");
                return;
            }

            consommables.clear();
            consommables.addAll(tmpConsommables);
            crossTitles.clear();
            crossTitles.addAll(tmpCrossTitles);
            crossProduits.clear();
            crossProduits.addAll(tmpCrossProduits);
            restrictions = tmpRestrictions;

            // Order matters: the rows must exist before reloadCart sets their quantities, and
            // restrictions must be in place before setupPaiements hands them to the pager.
            reloadConsommables();
            reloadCrossSellings();
            reloadCart(cartJSON);
            setupPaiements();
            reloadPaiement();

            // Tracks checkout step 2 with the loaded cart.
            SSTracking.trackCheckout(activity, cartJSON, 2, "");
        }
    }

    /**
     * Adding sends the quantity to add. Removing sends the cart line with its new quantity, 0
     * removing it, as the cart screen does.
     */
    private class UpdateCartTask extends SSAsyncTask {
        private int idProduit;
        private int delta;
        private JSONObject result;
        private String errorMessage = "";

        private void setIdProduit(int idProduit) { this.idProduit = idProduit; }
        private void setDelta(int delta) { this.delta = delta; }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A positive delta adds that quantity; otherwise the existing line is copied with
                // its new quantity.
                if (delta > 0) {
                    JSONObject addObject = new JSONObject();
                    SSJSONUtils.setValue(addObject, "id_product", String.valueOf(idProduit));
                    SSJSONUtils.setValue(addObject, "quantity", delta);
                    result = SSWebServices.cartAdd(activity, addObject);
                } else {
                    JSONObject ligne = ligneInCart(idProduit);
                    // Without a line for the product nothing is sent, and no error is shown.
                    if (ligne == null) { return null; }
                    JSONObject tmp = new JSONObject(ligne.toString());
                    // Quantity 2 with delta -1 sends 1; the max keeps the quantity at 0 or more.
                    SSJSONUtils.setValue(tmp, "quantity", Math.max(0, SSJSONUtils.getIntValue(ligne, "quantity") + delta));
                    result = SSWebServices.cartDelete(activity, tmp);
                }

                if (result == null) {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                } else if (SSJSONUtils.getStringValue(result, "error").length() > 0) {
                    errorMessage = SSJSONUtils.getStringValue(result, "error");
                } else {
                    // The new cart is posted with code 1, the same code RefreshTask uses for
                    // carts.
                    EventBus.getDefault().post(new SSBusMessage(1, result));
                }
            } catch (Exception e) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            activity.showLoader(false);

            if (errorMessage.length() > 0) {
                activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "panier/accompagnements");
            } else if (result != null && getView() != null) {
                reloadCart(result);
            }
        }
    }

    /**
     * Attaches the chosen payment to the cart and gets the URL of its payment page.
     */
    private class PayerTask extends SSAsyncTask {
        private SSPaiement paiement;
        private String urlString = "";

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The mode is kept for onPostExecute, which picks the page to open from its
                // provider.
                paiement = selectedPaiement;

                int idStore = 0;
                JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
                if (adresse != null) {
                    idStore = SSJSONUtils.getIntValue(adresse, "id_store");
                }

                JSONObject params0 = new JSONObject();
                // The mode id is sent as both id_payment_method and id_payment_mode.
                params0.put("id_payment_method", String.valueOf(paiement.getIdPaiement()));
                params0.put("id_payment_mode", String.valueOf(paiement.getIdPaiement()));
                params0.put("cbBrand", (selectedMarque != null) ? selectedMarque.getBrand() : "");
                params0.put("id_store", String.valueOf(idStore));
                params0.put("attach_to_cart", "true");
                params0.put("storepermently", "N");
                // A saved card adds its id and the code entered in the popup.
                if (selectedCarte != null) {
                    params0.put("id_card", SSJSONUtils.getStringValue(selectedCarte, "id_card"));
                    params0.put("cvc", cvc);
                }
                // Cash for change is sent only when above 0.
                if (cashToRender > 0) {
                    params0.put("cash_to_render", String.valueOf(cashToRender));
                }

                JSONObject cbAdd = SSWebServices.cbAdd(activity, params0);
                if (cbAdd != null) {
                    urlString = SSJSONUtils.getStringValue(cbAdd, "url");
                }
            } catch (Exception e) {
                SSUtils.log("SSAccompagnementFragment", "Error PayerTask : " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            // No URL, whether from a null reply, a missing url field or an exception, shows an
            // error and opens nothing.
            if (urlString.length() == 0) {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "panier/paiement");
                return;
            }

            // Edenred opens its own activity; every other provider opens the Ogone page, which
            // also receives the mode.
            if (paiement.getProvider().contentEquals("EdenredProvider")) {
                Intent intent = new Intent(activity, SSEdenredActivity.class);
                intent.putExtra("urlString", urlString);
                startActivityForResult(intent, REQUEST_EDENRED);
            } else {
                Intent intent = new Intent(activity, SSOgoneActivity.class);
                intent.putExtra("url", urlString);
                intent.putExtra("paiement", paiement);
                startActivityForResult(intent, REQUEST_OGONE);
            }
        }
    }

    /**
     * Fetches the customer and the cart and posts each on the EventBus, code 3 for the customer
     * and 1 for the cart, when it comes back. Failures are dropped silently, and the fragment's
     * own fields are not changed.
     */
    private class RefreshTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject customer = SSWebServices.customer(activity);
                if (customer != null) {
                    EventBus.getDefault().post(new SSBusMessage(3, customer));
                }
                JSONObject cart = SSWebServices.cart(activity);
                if (cart != null) {
                    EventBus.getDefault().post(new SSBusMessage(1, cart));
                }
            } catch (Exception ignored) { }
            return null;
        }
    }
}
