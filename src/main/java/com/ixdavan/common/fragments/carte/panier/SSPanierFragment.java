/*
 * Shows the shopping cart screen: the product lines, the customer's usable advantages, the applied
 * vouchers, fees, piece count, total and an optional cashback line, then leads on to ordering.
 * Data arrives as two JSON objects, a customer and a cart. LoadDatasTask fetches them and posts
 * them on the EventBus as type 3 and type 1 messages, and onBusEventReceived passes them to
 * reloadCustomer and reloadCart on the UI thread. The same reloadCart is fed directly by the
 * popups and tasks that change the cart: quantity, delete, voucher removal and free product.
 * construct must run first, because every later step relies on the view fields it binds.
 */
package com.ixdavan.common.fragments.carte.panier;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSCustomHorizontalPagingScrollView;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueButton;
import com.ixdavan.common.dialogs.carte.panier.SSComeInDialog;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.connexion.SSPanierConnexionFragment;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSPagerControlView;
import com.ixdavan.common.view.carte.MySushiWidget;
import com.ixdavan.common.view.carte.SSFilArianeView;
import com.ixdavan.common.view.carte.SSPanierProduitView;
import com.ixdavan.common.view.carte.panier.SSAvantageTileView;
import com.ixdavan.common.view.carte.panier.SSConnexionPopupView;
import com.ixdavan.common.view.carte.panier.SSQuantityView;
import com.ixdavan.common.view.carte.panier.SSReductionView;
import com.ixdavan.common.webservices.SSWebServices;
import com.transitionseverywhere.AutoTransition;
import com.transitionseverywhere.Rotate;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is modal and a child screen, so it is pushed onto the activity's fragment history.
 * onResume checks that history to decide whether to load.
 */
public class SSPanierFragment extends SSFragmentParent {
    /**
     * Cart lines from the last cart JSON, enriched with local catalogue names and pictures. Lines
     * whose id is not in the local catalogue are dropped. reloadPanierProducts rebuilds the list
     * views from this list, and orderAction scans it.
     */
    private final List<JSONObject> produits = new ArrayList<>();
    /**
     * Holds the views in the same order as produits, so collapseAction can use the index to decide
     * which rows stay visible when the list is folded.
     */
    private final List<SSPanierProduitView> panierProduitViews = new ArrayList<>();
    /**
     * Last customer JSON received. orderAction hands it to the accompaniment screen.
     */
    private JSONObject customer;
    /**
     * Filtered list of advantages shown as tiles. reloadCustomer rebuilds it on every call. The
     * pager snap logic uses its length to clamp the page index.
     */
    private JSONArray avantages;
    /**
     * Width in pixels of one advantage tile: two thirds of the screen width (screen width / 1.5).
     * The scroll listener divides scrollX by this value to get a page.
     */
    private int tileWidth;
    /**
     * Tiles built by reloadCustomer. Each is tagged with its Integer index. reloadCart marks as
     * selected the tiles whose voucher matches an applied discount name.
     */
    private final List<SSAvantageTileView> avantagesButtons = new ArrayList<>();
    private LinearLayout panierContentLayout;
    private LinearLayout panierProduitsContentLayout;
    private LinearLayout panierCollapseLayout;
    private Button panierCollapseButton;
    private ImageView panierCollapseImageView;
    private MySushiWidget panierMySushiWidget;
    private LinearLayout panierAvantageLayout;
    private LinearLayout panierAvantagesScrollLayout;
    private LinearLayout panierAvantagesContentLayout;
    private SSPagerControlView panierAvantagesPagerControlView;
    private TextView panierAvantageEmptyTextView;
    private LinearLayout panierReductionsContentLayout;
    private Button panierReductionButton;
    private LinearLayout panierReductionLayout;
    private TextView panierReductionTextView;
    private TextView panierFraisTextView;
    private TextView panierPieceTextView;
    private TextView panierTotalTextView;
    private TextView panierCagnottageTextView;
    private TextView panierOrderQuantiteTextView;
    private TextView panierOrderPrixTextView;
    private SSReductionView reductionView;
    /**
     * Taken from the cart's "vae" flag on each reloadCart. It chooses which cashback text is
     * shown. When false, orderAction enforces the store's minimum amount. The initial true holds
     * until the first cart arrives.
     */
    private boolean cartVae = true;
    /**
     * One-shot voucher code. reloadCustomer applies it once through a hidden reduction popup and
     * then resets it to "", so later customer reloads don't apply it again.
     */
    private String discountToken;
    /**
     * Maximum number of rows shown while the list is folded. The fold control only appears when
     * the cart has more lines than this.
     */
    private final int collapseLimit = 6;
    /**
     * True while the product list is unfolded to show every row. collapseAction flips it, and
     * reloadPanierProducts reads it so a rebuilt list keeps the current state.
     */
    private boolean isCollapseSelected = false;
    /**
     * Cart total parsed from "total_price_ttc", before the stored cashback is deducted. It stays 0
     * when parsing fails. The cashback line, cagnottageAction and the minimum-order check all use
     * it.
     */
    private double total = 0;
    /**
     * Set only by reloadCustomer: true when the customer JSON has a positive "id_customer".
     * avantageAction and reductionAction use it to decide between a login popup and the real
     * feature.
     */
    private boolean isUserConnected = false;
    private boolean isMySushi = false;
    /**
     * Number of orders needed for the loyalty bonus. The config value replaces this default of 4
     * only when it parses as an integer. reloadCustomer also uses it when the server's countBonus
     * is 0.
     */
    private int orderBonusCount = 4;

    public SSPanierFragment() {
    }

    /**
     * Must be set before the customer data arrives. It is only read inside reloadCustomer.
     */
    public void setDiscountToken(String discountToken) { this.discountToken = discountToken; }

    @Override
    protected String getNavigationBarTitle() {
        return "";
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_panier;
    }

    /**
     * Inflates the same layout that getViewLayout reports. The child views are looked up later in
     * construct, not here.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        return inflater.inflate(R.layout.fragment_panier, parent, false);
    }

    /**
     * Binds every view, sets static labels and wires the click listeners. It returns at once when
     * the fragment has no view yet, and every later method assumes these fields were bound here.
     */
    public void construct(Bundle state) {
        if (getView() == null) return;

        String tmp1 = SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ENABLED_");
        // The flag is on only when the stored configuration value is exactly "1". It switches the
        // advantage title, the navigation title style, the cashback line and the loyalty progress.
        isMySushi = tmp1.contentEquals("1");

        String tmp2 = SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ORDER_BONUS_COUNT_");
        // Non-numeric or missing config keeps the default of 4, because the exception is
        // swallowed.
        try { orderBonusCount = Integer.parseInt(tmp2); } catch (Exception ignored) {}

        //###
        //# Controls
        //###
        panierContentLayout = getView().findViewById(R.id.panierContentLayout);
        SSFilArianeView panierFilArianeView = getView().findViewById(R.id.panierFilArianeView);
        panierProduitsContentLayout = getView().findViewById(R.id.panierProduitsContentLayout);
        panierCollapseLayout = getView().findViewById(R.id.panierCollapseLayout);
        panierCollapseButton = getView().findViewById(R.id.panierCollapseButton);
        panierCollapseImageView = getView().findViewById(R.id.panierCollapseImageView);
        panierMySushiWidget = getView().findViewById(R.id.panierMySushiWidget);
        panierAvantageLayout = getView().findViewById(R.id.panierAvantageLayout);
        TextView panierAvantageTitleTextView = getView().findViewById(R.id.panierAvantageTitleTextView);
        panierAvantagesScrollLayout = getView().findViewById(R.id.panierAvantagesScrollLayout);
        SSCustomHorizontalPagingScrollView panierAvantagesScrollView = getView().findViewById(R.id.panierAvantagesScrollView);
        panierAvantagesContentLayout = getView().findViewById(R.id.panierAvantagesContentLayout);
        panierAvantagesPagerControlView = getView().findViewById(R.id.panierAvantagesPagerControlView);
        panierAvantageEmptyTextView = getView().findViewById(R.id.panierAvantageEmptyTextView);
        panierReductionsContentLayout = getView().findViewById(R.id.panierReductionsContentLayout);
        panierReductionButton = getView().findViewById(R.id.panierReductionButton);
        panierReductionLayout = getView().findViewById(R.id.panierReductionLayout);
        panierReductionTextView = getView().findViewById(R.id.panierReductionTextView);
        panierFraisTextView = getView().findViewById(R.id.panierFraisTextView);
        panierPieceTextView = getView().findViewById(R.id.panierPieceTextView);
        panierTotalTextView = getView().findViewById(R.id.panierTotalTextView);
        panierCagnottageTextView = getView().findViewById(R.id.panierCagnottageTextView);
        panierOrderQuantiteTextView = getView().findViewById(R.id.panierOrderQuantiteTextView);
        panierOrderPrixTextView = getView().findViewById(R.id.panierOrderPrixTextView);
        View panierOrderDotView = getView().findViewById(R.id.panierOrderDotView);
        LinearLayout panierOrderLayout = getView().findViewById(R.id.panierOrderLayout);

        //###
        //# Labels
        //###
        activity.getNavigationBar().setTitle("");
        // The path view is loaded with the cart label and the fixed arguments 3 and 0, as the
        // shown call passes them.
        panierFilArianeView.load(getString(R.string.panier), 3, 0);

        //###
        //# UI
        //###
        panierReductionButton.setOnClickListener(view12 -> reductionAction(null));
        panierCollapseButton.setOnClickListener(view12 -> collapseAction());
        panierMySushiWidget.setVisibility(View.GONE);

        String tmp = SSSetupDAO.configuration(activity, "_USE_ADVANTAGES_");
        // A missing or empty configuration counts as enabled. The section is hidden only when
        // SSUtils reads the value as false.
        if(tmp == null || tmp.isEmpty() || SSUtils.getBooleanValue(tmp)) {
            panierAvantageLayout.setVisibility(View.VISIBLE);
            panierAvantageLayout.setOnClickListener(view1 -> avantageAction());
        } else {
            panierAvantageLayout.setVisibility(View.GONE);
        }

        //###
        //# ScrollView
        //###
        panierAvantagesScrollView.setSmoothScrollingEnabled(true);
        // Snaps the advantage carousel to whole tiles when scrolling ends. Example: scrollX 450
        // with tileWidth 720 gives 0.625, which rounds to page 1. The page is then clamped to the
        // range 0 to avantages.length() - 1 before the pager dots and scroll position are updated.
        panierAvantagesScrollView.setOnCustomHorizontalPagingScrollViewListener(scrollX -> {
            int position = Math.round((float)panierAvantagesScrollView.getScrollX() / tileWidth);
            if (position < 0) { position = 0; }
            if (position >= avantages.length()) { position = avantages.length() - 1; }

            panierAvantagesPagerControlView.setSelected(position);
            panierAvantagesPagerControlView.update();
            panierAvantagesPagerControlView.create();
            panierAvantagesScrollView.smoothScrollTo(position * tileWidth, 0);

            // Each tile's tag holds its index from reloadCustomer. The tile on the current page is
            // fully opaque and the others are dimmed to 0.4.
            for (View view : avantagesButtons) {
                int index = (int)view.getTag();
                view.setAlpha((index == position) ? 1.0f : 0.4f);
            }
        });

        //###
        //# Avantage
        //###
        if (isMySushi) {
            panierAvantageTitleTextView.setText(getString(R.string.mes_avantages_fidelite));
        } else {
            String titre = getString(R.string.utiliser_mes_avantages_come_in);
            SpannableStringBuilder mutableBonjour = new SpannableStringBuilder(titre);
            // Colours only the first occurrence of the literal "Come In", seven characters long. A
            // translation without that text is shown uncoloured.
            int comeInIndex = titre.indexOf("Come In");
            if (comeInIndex >= 0) {
                mutableBonjour.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), comeInIndex, comeInIndex + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            panierAvantageTitleTextView.setText(mutableBonjour);
        }

        //###
        //# Pastilles
        //###
        SSUtils.setCustomBackground(panierOrderQuantiteTextView, ContextCompat.getColor(activity, R.color.ss_color_dark), SSUtils.getValueInDP(activity, 16));
        SSUtils.setCustomBackground(panierOrderDotView, Color.WHITE, SSUtils.getValueInDP(activity, 2));

        //###
        //# Order
        //###
        panierOrderLayout.setOnClickListener(view1 -> orderAction());
    }

    /**
     * The bus subscription exists only between onStart and onStop. Cart or customer messages
     * posted while the fragment is stopped never reach it.
     */
    @Override
    public void onStart() { super.onStart(); EventBus.getDefault().register(this); }

    @Override
    public void onStop() { super.onStop(); EventBus.getDefault().unregister(this); }

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(true);
        activity.getNavigationBar().hideMenu();
        activity.showFooter(false);
        activity.showCart(false);

        // Loads data only when this fragment is the last entry of the activity's history.
        // Returning to it from a screen pushed on top triggers a fresh fetch, but a stale instance
        // lower in the stack does not. The loader stays up until LoadDatasTask's onPostExecute.
        if (activity.historyFragment != null && !activity.historyFragment.isEmpty() && activity.historyFragment.get(activity.historyFragment.size() - 1) instanceof SSPanierFragment) {
            activity.showLoader(true);
            new LoadDatasTask().startTask();
        }

        SSTracking.trackScreen(activity, "panier", "total", true);
    }

    @Subscribe
    public void onBusEventReceived(SSBusMessage event) {
        if (event == null) { return; }
        if (event.getType() != 1 && event.getType() != 3) { return; }
        if (!(event.getObject() instanceof JSONObject)) { return; }

        if (event.getType() == 1) {
            final JSONObject temporaryCart = (JSONObject)event.getObject();
            activity.runOnUiThread(() -> reloadCart(temporaryCart));
        } else {
            final JSONObject temporaryCustomer = (JSONObject)event.getObject();
            activity.runOnUiThread(() -> reloadCustomer(temporaryCustomer));
        }
    }

    /**
     * Rebuilds every product row from produits, so it must run after produits has been refilled.
     * Rows beyond collapseLimit are hidden unless the list is unfolded. The last visible row of a
     * folded list gets a gradient, but only when more rows are hidden below it.
     */
    private void reloadPanierProducts() {
        panierProduitsContentLayout.removeAllViews();
        panierProduitViews.clear();

        panierCollapseLayout.setVisibility(produits.size() > collapseLimit ? View.VISIBLE : View.GONE);

        // Each row's tag is its own cart line JSON. Both listeners read the line back from the tag
        // instead of capturing the loop variable.
        View.OnClickListener onClickActionListener = view -> {
            final JSONObject produit = (JSONObject)view.getTag();
            selectProduit(produit);
        };

        // A long press asks for confirmation and then deletes the whole line through
        // DeleteProduitTask. The loader shown here is hidden in that task's onPostExecute.
        View.OnLongClickListener onLongClickActionListener = view -> {
            final JSONObject produit = (JSONObject)view.getTag();

            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(SSJSONUtils.getStringValue(produit, "nom"));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialog, which) -> {});

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.supprimer), (dialog, which) -> {
                activity.showLoader(true);
                DeleteProduitTask task = new DeleteProduitTask();
                task.setProduit(produit);
                task.startTask();
            });

            alertDialog.show();
            return true;
        };

        for (int i = 0; i < produits.size(); i++) {
            JSONObject produit = produits.get(i);

            int idProduct = SSJSONUtils.getIntValue(produit, "id_product");
            boolean hasFreeAccompagnement = false;
            // Only custom boxes check their first accompaniment at level 0, using the current day,
            // hour, date and the shared vae flag. When that accompaniment is free, the row is told
            // so. Other products always pass false.
            if (SSCarteDAO.isCustomBox(activity, idProduct)) {
                int jour = SSGeolocation.shared().currentJour(activity);
                int heure = SSGeolocation.shared().currentHeure(activity);
                Date date = SSGeolocation.shared().currentDate(activity);
                boolean vae = SSGeolocation.shared().isVae();
                List<SSAccompagnement> accompagnements = SSCarteDAO.accompagnements(activity, idProduct, 0, jour, heure, date, vae);
                if (!accompagnements.isEmpty()) {
                    SSAccompagnement accompagnement = accompagnements.get(0);
                    hasFreeAccompagnement = accompagnement.isFree();
                }
            }

            String totalPrice = SSJSONUtils.getStringValue(produit, "total_price_ttc");

            SSPanierProduitView view = new SSPanierProduitView(activity);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setPadding(SSUtils.getValueInDP(activity, 20), 0, 0, 0);
            view.setTag(produit);
            view.loadProduit(produit, hasFreeAccompagnement);
            view.setVisibility((isCollapseSelected || i < collapseLimit) ? View.VISIBLE : View.GONE);
            view.showGradient(!isCollapseSelected && i == (collapseLimit - 1) && produits.size() > collapseLimit);
            // A line whose total price string is exactly "0" gets no tap or long-press handler, so
            // it can't be edited or deleted from this list.
            if (!totalPrice.contentEquals("0")) {
                view.setOnClickListener(onClickActionListener);
                view.setOnLongClickListener(onLongClickActionListener);
            }

            panierProduitsContentLayout.addView(view);
            panierProduitViews.add(view);
        }
    }

    /**
     * Stores the customer, sets the navigation title and rebuilds the advantage tiles. It then
     * updates the loyalty progress and applies any pending discount token. A customer without a
     * positive "id_customer" is treated as logged out. Any exception, including a non-numeric id,
     * is logged and ends the method, leaving later steps undone.
     */
    private void reloadCustomer(JSONObject customer) {
        try {
            String idCustomer;
            String prenom;

            this.customer = customer;
            idCustomer = SSJSONUtils.getStringValue(this.customer, "id_customer");
            // Reset before the checks, so a logged-out customer or a failure part-way through
            // leaves an empty list rather than the previous customer's advantages.
            this.avantages = new JSONArray();

            if (idCustomer.isEmpty() || Integer.parseInt(idCustomer) <= 0) {
                isUserConnected = false;
                activity.getNavigationBar().setTitle("");
                panierMySushiWidget.setVisibility(View.GONE);
                panierAvantageLayout.setVisibility(View.GONE);
                panierAvantagesScrollLayout.setVisibility(View.GONE);
                panierAvantageEmptyTextView.setVisibility(View.VISIBLE);
                panierAvantageEmptyTextView.setText(getString(R.string.merci_de_vous_connecter_pour_pouvoir_utiliser_vos_avantages));

            } else {
                SSComeInStatus comeInStatus = SSComeInStatus.getSSComeInStatus(this.customer);
                prenom = SSJSONUtils.getStringValue(this.customer, "firstname");

                panierMySushiWidget.setVisibility(View.GONE);

                // The special title is used only when "comein" is true and a status other than
                // none is derived from the customer. Otherwise the plain first name becomes the
                // title.
                if (SSJSONUtils.getBooleanValue(this.customer,"comein") && comeInStatus != SSComeInStatus.none) {
                    if (isMySushi) {
                        activity.getNavigationBar().setMySushiTitle(activity, comeInStatus, prenom, false);
                        panierMySushiWidget.setVisibility(View.GONE);
                    } else {
                        activity.getNavigationBar().setComeInTitle(comeInStatus, prenom,false);
                    }
                } else {
                    activity.getNavigationBar().setTitle(prenom);
                }

                isUserConnected = true;

                // An advantage is kept only if it is current, available, has a non-empty voucher
                // and is not flagged "hide_on_cart". Advantages failing a check are skipped with
                // continue and the scan goes on. Groups without an "advantages" array are skipped
                // whole.
                JSONArray advantageGroups = SSJSONUtils.getJSONArray(this.customer, "advantageGroups");
                if (advantageGroups != null) {
                    for (int g = 0; g < advantageGroups.length(); g++) {
                        JSONObject advantageGroup = advantageGroups.getJSONObject(g);
                        JSONArray advantages = SSJSONUtils.getJSONArray(advantageGroup, "advantages");
                        if (advantages == null) { continue; }

                        for (int a = 0; a < advantages.length(); a++) {
                            JSONObject advantage = advantages.getJSONObject(a);

                            boolean current = SSJSONUtils.getBooleanValue(advantage, "current");
                            if (!current) { continue; }

                            boolean available = SSJSONUtils.getBooleanValue(advantage, "available");
                            if (!available) { continue; }

                            String voucher = SSJSONUtils.getStringValue(advantage, "voucher");
                            if (voucher.isEmpty()) { continue; }

                            boolean hidden_on_cart = SSJSONUtils.getBooleanValue(advantage, "hide_on_cart");
                            if (hidden_on_cart) { continue; }

                            // A missing or empty "allowed_stores" list means no store limit. A
                            // non-empty list keeps the advantage only when the current address has
                            // an id_store equal to one of its entries. With no current address,
                            // store-limited advantages are dropped.
                            JSONArray values = SSJSONUtils.getJSONArray(advantage, "allowed_stores");
                            if (values != null) {
                                if (values.length() > 0) {
                                    // check if localisation is allowed
                                    boolean locAllowed = false;
                                    JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
                                    if (adresse != null) {
                                        String id_store = SSJSONUtils.getStringValue(adresse, "id_store");
                                        if (id_store != null && !id_store.isEmpty()) {
                                            for (int i = 0; i < values.length(); i++) {
                                                String id_value = values.getString(i);
                                                if (id_value.contentEquals(id_store)) { locAllowed = true; break; }
                                            }
                                        }
                                    }

                                    if (!locAllowed) { continue; }
                                }
                            }

                            this.avantages.put(advantage);
                        }
                    }
                }

                if (this.avantages != null && this.avantages.length() > 0) {
                    panierAvantageLayout.setVisibility(View.VISIBLE);
                    panierAvantagesScrollLayout.setVisibility(View.VISIBLE);
                    panierAvantageEmptyTextView.setVisibility(View.GONE);
                    panierAvantagesContentLayout.removeAllViews();
                    avantagesButtons.clear();

                    // Example: a 1080-pixel-wide screen gives tiles 720 pixels wide.
                    tileWidth = (int)Math.round(SSUtils.getScreenWidth(activity) / 1.5);

                    panierAvantagesPagerControlView.setNbItem(this.avantages.length());
                    panierAvantagesPagerControlView.setSelected(0);
                    panierAvantagesPagerControlView.update();
                    panierAvantagesPagerControlView.create();

                    SSAvantageTileView.OnAvantageTileViewListener onAvantageTileViewListener = new SSAvantageTileView.OnAvantageTileViewListener() {
                        @Override
                        public void use(SSAvantageTileView view, JSONObject advantage, boolean other) {

                        }

                        @Override
                        public void selectFreeProduct(SSAvantageTileView view, JSONArray array) {
                            SSPanierFragment.this.selectFreeProduct(array);
                        }

                        @Override
                        public void loadCart(SSAvantageTileView view, JSONObject cart) {
                            activity.runOnUiThread(() -> reloadCart(cart));
                        }
                    };

                    for (int i = 0; i < this.avantages.length(); i++) {
                        JSONObject advantage = SSJSONUtils.getJSONObject(this.avantages, i);

                        SSAvantageTileView view = new SSAvantageTileView(activity);
                        LinearLayout.LayoutParams tmpLayoutParams = new LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                        // Every tile gets a 20dp left margin. The last one also gets a 300dp right
                        // margin, which adds scroll range past the final tile so the snap listener
                        // can bring it to the start position.
                        tmpLayoutParams.setMargins(SSUtils.getValueInDP(activity, 20), 0, (i == (this.avantages.length() - 1)) ? SSUtils.getValueInDP(activity, 300) : 0, 0);
                        view.setLayoutParams(tmpLayoutParams);
                        view.setBackgroundColor(Color.GREEN);
                        view.setAvantageSelected(false);
                        // The index tag is what the carousel snap listener compares with the
                        // current page to set the alpha.
                        view.setTag(i);
                        view.loadWithAvantage(advantage);
                        view.setOnAvantageTileViewListener(onAvantageTileViewListener);

                        panierAvantagesContentLayout.addView(view);
                        avantagesButtons.add(view);
                    }

                } else {
                    panierAvantageLayout.setVisibility(View.GONE);
                    panierAvantagesScrollLayout.setVisibility(View.GONE);
                    panierAvantageEmptyTextView.setVisibility(View.VISIBLE);

                    // Reached only for a connected customer with no qualifying advantage, so the
                    // first message is the one shown. The logged-out text is set in the earlier
                    // branch.
                    if (isUserConnected) {
                        panierAvantageEmptyTextView.setText(getString(R.string.actuellement_vous_n_avez_aucun_avantage_disponible));
                    } else {
                        panierAvantageEmptyTextView.setText(getString(R.string.merci_de_vous_connecter_pour_pouvoir_utiliser_vos_avantages));
                    }
                }
            }

            // Example: a bonus count of 4 and a server countBonus of 1 gives progress 3. A
            // countBonus of 0 is replaced by the bonus count, giving progress 0. The last argument
            // is true when countOrderFidBonus is 0. Nothing changes when "NeolaneParams" is
            // absent.
            if (isMySushi) {
                JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
                if (neolaneParams != null) {
                    int countOrderFidBonus = SSJSONUtils.getIntValue(neolaneParams, "countOrderFidBonus");
                    int countBonus = SSJSONUtils.getIntValue(neolaneParams, "countBonus");
                    if (countBonus == 0) { countBonus = orderBonusCount; }
                    panierMySushiWidget.setProgress(orderBonusCount - countBonus, true, false, countOrderFidBonus == 0);
                }
            }

            // Le customer a défini un DiscoutToken
            if (this.discountToken != null && !this.discountToken.isEmpty()) {
                // Opens the reduction popup with the token. The popup is made invisible because
                // the token is non-empty. validerAction runs only when a reduction view exists;
                // for a logged-out customer the login popup is shown instead.
                reductionAction(null, this.discountToken);
                if (this.reductionView != null) {
                    this.reductionView.setDiscountToken(this.discountToken);
                    this.reductionView.validerAction();
                }
                this.discountToken = "";
            }

        } catch (Exception e) {
            SSUtils.log("SSPanierFragment", "Error reloadCustomer : " + e.getMessage());
        }
    }

    /**
     * Rebuilds everything derived from a cart JSON: produits, the quantity badge, piece count,
     * totals, discounts, fees, cashback line and unavailable-product alert, and finally the
     * product rows. A cart without "products" or "extraPrice" arrays is ignored, except that
     * cartVae has already been updated. An exception at any step is logged and skips all later
     * steps.
     */
    private void reloadCart(JSONObject cart) {
        try {
            JSONArray products = SSJSONUtils.getJSONArray(cart, "products");
            cartVae = SSJSONUtils.getBooleanValue(cart, "vae");
            JSONArray extraPrices = SSJSONUtils.getJSONArray(cart, "extraPrice");
            if (products == null || extraPrices == null) { return; }

            String nbArticles = SSJSONUtils.getStringValue(cart, "total_piece");
            String totalPrice = SSJSONUtils.getStringValue(cart, "total_price_ttc");

            // Collects product and accompaniment ids together so a single catalogue lookup covers
            // both. The quantity badge sums "quantity" over every product line, including lines
            // later dropped because the catalogue doesn't know them.
            JSONArray ids = new JSONArray();
            int quantity = 0;
            for (int i = 0; i < products.length(); i++) {
                JSONObject produit = products.getJSONObject(i);
                String idProduit = SSJSONUtils.getStringValue(produit, "id_product");
                quantity += SSJSONUtils.getIntValue(produit, "quantity");
                ids.put(idProduit);
                JSONArray accompagnements = SSJSONUtils.getJSONArray(produit, "accompagnements");
                if (accompagnements != null) {
                    for (int e = 0; e < accompagnements.length(); e++) {
                        JSONObject accompagnement = accompagnements.getJSONObject(e);
                        String idAccompagnement = SSJSONUtils.getStringValue(accompagnement, "id_product");

                        ids.put(idAccompagnement);
                    }
                }
            }

            produits.clear();
            if (ids.length() > 0) {
                // Products missing from the local catalogue are left out of produits, and
                // accompaniments missing from it are removed from their line. The product JSON
                // objects from the cart are changed in place, not copied.
                HashMap<String, SSProduit> tmpRoduits = SSCarteDAO.produitsWithIds(activity, ids, true);

                for (int i = 0; i < products.length(); i++) {
                    JSONObject produit = products.getJSONObject(i);
                    SSProduit SSProduit = tmpRoduits.get(SSJSONUtils.getStringValue(produit, "id_product"));
                    if (SSProduit == null) { continue; }

                    SSJSONUtils.setValue(produit,"nom", SSProduit.getNom());
                    SSJSONUtils.setValue(produit, "picture", SSProduit.pictureURL(activity, SSPictureType.produitListe));

                    JSONArray accompagnements = SSJSONUtils.getJSONArray(produit, "accompagnements");
                    if (accompagnements != null) {
                        JSONArray tmp1 = new JSONArray();
                        for (int tmp2 = 0; tmp2 < accompagnements.length(); tmp2++) {
                            JSONObject tmp3 = accompagnements.getJSONObject(tmp2);
                            SSProduit tmpProduit = tmpRoduits.get(SSJSONUtils.getStringValue(tmp3, "id_product"));

                            if(tmpProduit == null) { continue; }
                            // Accompaniments are tagged with type, name and the catalogue unit
                            // price, replacing any server total for them.
                            SSJSONUtils.setValue(tmp3, "type", "accompagnements");
                            SSJSONUtils.setValue(tmp3, "nom", tmpProduit.getNom());
                            SSJSONUtils.setValue(tmp3,"total_price_ttc", tmpProduit.prix());
                            tmp1.put(tmp3);
                        }
                        SSJSONUtils.setValue(produit, "accompagnements", tmp1);

                        // These three markers are only set on lines that carry an
                        // "accompagnements" array.
                        SSJSONUtils.setValue(produit, "type", "products");
                        SSJSONUtils.setValue(produit, "sync", true);
                        SSJSONUtils.setValue(produit, "deleted", false);
                    }

                    produits.add(produit);
                }
            }
            panierOrderQuantiteTextView.setText(String.valueOf(quantity));

            int piece = 0;
            try {
                piece = Integer.parseInt(nbArticles);
            }
            catch (Exception ignored) {}

            // Example: "3" gives the plural label with {{0}} replaced by 3. A missing or
            // unparsable value counts as 0 and shows the no-piece label.
            if(piece == 0) {
                panierPieceTextView.setText(getString(R.string.aucune_piece));
            } else if(piece == 1) {
                panierPieceTextView.setText(getString(R.string.une_seule_piece));
            } else {
                panierPieceTextView.setText(getString(R.string.x_pieces).replace("{{0}}", String.valueOf(piece)));
            }

            try { total = Double.parseDouble(totalPrice); } catch (Exception ignore) { total = 0f; }

            // Clamps the stored cashback to the cart total, so total minus cashback never drops
            // below zero when the cashback is non-negative. Example: a total of 12.50 with 15 in
            // cashback stores 12.50 and shows 0.
            if (SSGeolocation.shared().getCagnotte() > total) {
                SSGeolocation.shared().setCagnotte(total);
            }

            panierTotalTextView.setText(SSFormatters.prix(total - SSGeolocation.shared().getCagnotte()));
            panierOrderPrixTextView.setText(SSFormatters.prix(total - SSGeolocation.shared().getCagnotte()));

            // The discount line is shown only for a positive "total_discount". A value that fails
            // to parse throws and ends the refresh through the outer catch.
            double reduction = Double.parseDouble(SSJSONUtils.getStringValue(cart, "total_discount"));
            if (reduction > 0) {
                panierReductionLayout.setVisibility(View.VISIBLE);
                panierReductionTextView.setText(SSFormatters.prix(reduction));
            } else {
                panierReductionLayout.setVisibility(View.GONE);
            }

            panierReductionsContentLayout.removeAllViews();
            JSONArray discounts = SSJSONUtils.getJSONArray(cart, "discounts");
            // All tiles are first cleared, so only discounts in this cart stay marked. Automatic
            // discounts, and discounts with an empty name or a non-positive id, get no removal
            // button and mark no tile.
            if (discounts != null && discounts.length() > 0) {
                for (SSAvantageTileView tmpButton : avantagesButtons) {
                    tmpButton.setAvantageSelected(false);
                }

                for (int i = 0; i < discounts.length(); i++) {
                    JSONObject discount = SSJSONUtils.getJSONObject(discounts, i);
                    String nom = SSJSONUtils.getStringValue(discount, "name");
                    boolean auto = SSJSONUtils.getBooleanValue(discount, "auto");
                    int idDiscount = SSJSONUtils.getIntValue(discount, "id_cart_discount");

                    if (nom.isEmpty() || idDiscount <= 0 || auto) { continue; }
                    // The last voucher applied is the one a free-product choice left empty removes.
                    panierReductionButton.setTag(idDiscount);

                    for (SSAvantageTileView tmpButton : avantagesButtons) {
                        JSONObject tmpAvantage = tmpButton.getAvantage();
                        if (tmpAvantage == null) { continue; }
                        // A tile is linked to a discount when its voucher equals the discount
                        // name. It keeps that discount id so it can be removed from the tile.
                        if(SSJSONUtils.getStringValue(tmpAvantage,"voucher").contentEquals(nom)) {
                            tmpButton.setIdDiscount(idDiscount);
                            tmpButton.setAvantageSelected(true);
                        }
                    }

                    SSHelveticaNeueButton tmpButton = new SSHelveticaNeueButton(activity);

                    tmpButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 50)));
                    tmpButton.setTag(idDiscount);
                    tmpButton.setBackgroundColor(Color.TRANSPARENT);
                    tmpButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    tmpButton.setAllCaps(false);
                    tmpButton.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_light));
                    tmpButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    // The template placeholder {{0}} becomes the voucher name, and any backslashes
                    // are removed from the resulting text.
                    tmpButton.setText(getString(R.string.retirer_le_bon_de_reduction_n).replace("{{0}}", nom).replace("\\", ""));
                    tmpButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Integer idDiscount = (Integer)view.getTag();
                            reductionAction(idDiscount);
                        }
                    });

                    panierReductionsContentLayout.addView(tmpButton);
                }

            } else {
                panierReductionButton.setText(getString(R.string.vous_avez_un_bon_de_reduction));
                // With no manual discount present, the tag is cleared, so a failed free-product
                // choice has nothing to remove.
                panierReductionButton.setTag(null);
            }

            // Fees are shown only when the cart has exactly one extra price. A free one shows its
            // freeLabel, or the generic offered label when that is empty. Zero or several extra
            // prices show a formatted 0.
            if (extraPrices.length() == 1) {
                String livraisonPrice = SSJSONUtils.getStringValue(extraPrices.getJSONObject(0), "price_ttc");

                if(SSJSONUtils.getBooleanValue(extraPrices.getJSONObject(0), "free")) {
                    String tmp = SSJSONUtils.getStringValue(extraPrices.getJSONObject(0), "freeLabel");
                    if (!tmp.isEmpty()) {
                        panierFraisTextView.setText(tmp);
                    } else {
                        panierFraisTextView.setText(getString(R.string.offerts));
                    }
                } else {
                    panierFraisTextView.setText(SSFormatters.prix(Double.parseDouble(livraisonPrice)));
                }

            } else {
                panierFraisTextView.setText(SSFormatters.prix(0));
            }

            JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
            if (adresse != null) {
                try {
                    String id_store = SSJSONUtils.getStringValue(adresse, "id_store");
                    // Example: a total of 40 with a configured value of "5" gives 40 * 5 / 100 =
                    // 2.0 of cashback. A missing shop, store id or configuration throws into the
                    // nearby catch, which hides the line instead of stopping the refresh.
                    SSShop SSShop = SSShopDAO.shop(activity, Integer.parseInt(id_store));
                    if (SSShop.isComein()) {
                        String percent = SSSetupDAO.configuration(activity, "_COMEIN_RECUP_VALUE_");
                        double cagnotte = total * Double.parseDouble(percent) / 100;

                        if (isMySushi) {
                            panierCagnottageTextView.setVisibility(View.GONE);

                        } else {
                            if (cartVae) {
                                String titre = getString(R.string.come_in);
                                String montant = SSFormatters.prix(cagnotte);
                                // Five spaces are appended so the last three can hold the info
                                // icon. The title and the amount are each coloured at their first
                                // occurrence only.
                                String text = getString(R.string.en_passant_cette_commande_vous_cagnotterez_n_grace_a_come_in).replace("{{0}}", montant) + "     ";

                                SpannableStringBuilder mutableText = new SpannableStringBuilder(text);
                                int titreIndex = text.indexOf(titre);
                                if (titreIndex >= 0) {
                                    mutableText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), titreIndex, titreIndex + titre.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                int montantIndex = text.indexOf(montant);
                                if (montantIndex >= 0) {
                                    mutableText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), montantIndex, montantIndex + montant.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }

                                Drawable drawable =  ContextCompat.getDrawable(activity, R.drawable.ss_comein_info);
                                if (drawable != null) {
                                    drawable.setBounds(0, 0, SSUtils.getValueInDP(activity, 20), SSUtils.getValueInDP(activity, 20));
                                    drawable.setTint(ContextCompat.getColor(activity, R.color.ss_color_yellow));
                                    ImageSpan span1 = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
                                    // The icon replaces the last three of the padding spaces and
                                    // is drawn at 20dp square in the highlight colour.
                                    mutableText.setSpan(span1, mutableText.length() - 3, mutableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }

                                panierCagnottageTextView.setText(mutableText);
                                panierCagnottageTextView.setOnClickListener(view -> cagnottageAction());

                            } else {
                                // Same layout as the branch above, with the text that describes
                                // the amount as what the order would have earned.
                                String titre = getString(R.string.come_in);
                                String montant = SSFormatters.prix(cagnotte);
                                String text = getString(R.string.en_clic_collect_le_montant_cagnotte_pour_cette_commande_aurait_ete_de_n_grace_a_come_in).replace("{{0}}", montant) + "     ";

                                SpannableStringBuilder mutableText = new SpannableStringBuilder(text);
                                int titreIndex = text.indexOf(titre);
                                if (titreIndex >= 0) {
                                    mutableText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), titreIndex, titreIndex + titre.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                int montantIndex = text.indexOf(montant);
                                if (montantIndex >= 0) {
                                    mutableText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_yellow)), montantIndex, montantIndex + montant.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }

                                Drawable drawable1 =  ContextCompat.getDrawable(activity, R.drawable.ss_comein_info);
                                if (drawable1 != null) {
                                    drawable1.setBounds(0, 0, SSUtils.getValueInDP(activity, 20), SSUtils.getValueInDP(activity, 20));
                                    drawable1.setTint(ContextCompat.getColor(activity, R.color.ss_color_yellow));
                                    ImageSpan span2 = new ImageSpan(drawable1, DynamicDrawableSpan.ALIGN_BASELINE);
                                    mutableText.setSpan(span2, mutableText.length() - 3, mutableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }

                                panierCagnottageTextView.setText(mutableText);
                                panierCagnottageTextView.setOnClickListener(view -> cagnottageAction());
                            }
                            panierCagnottageTextView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        panierCagnottageTextView.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Log.d("SSPanierFragment", "Error reloadCart : " + e.getMessage());
                    panierCagnottageTextView.setVisibility(View.GONE);
                }
            } else {
                panierCagnottageTextView.setVisibility(View.GONE);
            }

            // Reports only newly unavailable products: ids above 0 that are not already listed in
            // the shared in-cart unavailable set and are not the configured contactless-delivery
            // product. ManageStockTask then adds them to that set, so the same product doesn't
            // raise the alert again on the next reload.
            JSONArray produits = SSJSONUtils.getJSONArray(cart, "unavailable_products");
            if (produits != null && produits.length() > 0) {
                String tmp = SSSetupDAO.configuration(activity, "_CONTACTLESS_DELIVERY_PRODUCT_");
                int idContactless = 0;
                try {
                    idContactless = Integer.parseInt(tmp);
                } catch (Exception e) {
                    idContactless = 0;
                }

                List<Integer> inconnus = new ArrayList<>();
                JSONArray ids2 = new JSONArray();
                for (int i = 0; i < produits.length(); i++) {
                    JSONObject produit = SSJSONUtils.getJSONObject(produits, i);
                    int idProduit = SSJSONUtils.getIntValue(produit, "id_product");

                    if (idProduit > 0
                            && !SSGeolocation.shared().getUnavailableProductsInCart().contains(idProduit)
                            && idProduit != idContactless) {
                        inconnus.add(idProduit);
                        ids2.put(String.valueOf(idProduit));
                    }
                }

                // The alert needs the current address for the shop name. Names come from a fresh
                // catalogue lookup, and ids missing from the catalogue are left out of the list.
                // Whether the singular or plural text is used depends on the count of new ids, not
                // on how many names were found.
                if (!inconnus.isEmpty() && adresse != null) {
                    int storeId = SSJSONUtils.getIntValue(adresse, "id_store");
                    SSShop SSShop = SSShopDAO.shop(activity, storeId);

                    StringBuilder produitsTxt = new StringBuilder();
                    HashMap<String, SSProduit> tmpRoduits = SSCarteDAO.produitsWithIds(activity, ids2);

                    for (String key : tmpRoduits.keySet()) {
                        SSProduit produit = tmpRoduits.get(key);
                        if (produit == null) { continue; }

                        if (produitsTxt.length() > 0) {
                            produitsTxt.append(", ");
                        }
                        produitsTxt.append("\"").append(produit.getNom()).append("\"");
                    }

                    String message = (inconnus.size() > 1)
                            ? getString(R.string.les_produits_x_sont_temporairement_indisponibles_sur_la_boutique_y).replace("{{0}}", produitsTxt).replace("{{1}}", SSShop.getNom())
                            : getString(R.string.le_produit_x_est_temporairement_indisponible_sur_la_boutique_y).replace("{{0}}", produitsTxt).replace("{{1}}", SSShop.getNom());

                    activity.showAlertDialog("", message, getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", "", message, "panier/total");

                    ManageStockTask task = new ManageStockTask();
                    task.setInconnus(inconnus);
                    task.setIdStore(String.valueOf(storeId));
                    task.startTask();
                }
            }

            // Runs last because the rows are built from the produits list refilled above.
            reloadPanierProducts();
            
        } catch (Exception e) {
            SSUtils.log("SSPanierFragment", "Error reloadCart : " + e.getMessage());
        }
    }

    /**
     * Both login entry points open the same connection screen marked as coming from the cart.
     * showInscription also switches it to sign-up mode.
     */
    private void showConnexion() {
        SSPanierConnexionFragment panierConnexionFragment = new SSPanierConnexionFragment();
        panierConnexionFragment.setFromCart(true);
        activity.addFragmentToBackStack(panierConnexionFragment, true, true);
        SSTracking.trackEvent(activity, "commander", "connexion", "connexion", "panier/total");
    }

    private void showInscription() {
        SSPanierConnexionFragment panierConnexionFragment = new SSPanierConnexionFragment();
        panierConnexionFragment.setFromCart(true);
        panierConnexionFragment.setInscription(true);
        activity.addFragmentToBackStack(panierConnexionFragment, true, true);
        SSTracking.trackEvent(activity, "commander", "connexion", "inscription", "panier/total");
    }

    /**
     * Opens the free-product picker for the given categories. On success the returned cart is
     * reloaded. On error, the voucher id kept in the reduction button's tag (the last manual
     * discount seen by reloadCart) is removed after 500 ms through RemoveReductionTask.
     */
    private void selectFreeProduct(JSONArray categories) {
        SSProduitOffertFragment produitOffertFragment = new SSProduitOffertFragment();
        produitOffertFragment.setParent(getParent(activity));
        produitOffertFragment.setCategoriesParam(categories);
        produitOffertFragment.setOnProduitOfferFragmentListener(new SSProduitOffertFragment.OnProduitOfferFragmentListener() {
            @Override
            public void loadCart(SSProduitOffertFragment fragment, JSONObject cart) {
                reloadCart(cart);
            }

            @Override
            public void error(SSProduitOffertFragment fragment) {
                if (panierReductionButton.getTag() != null) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        activity.showLoader(true);
                        RemoveReductionTask task = new RemoveReductionTask();
                        task.setIdDiscount((Integer) panierReductionButton.getTag());
                        task.startTask();
                    }, 500);
                }
            }
        });
        activity.addFragmentToBackStack(produitOffertFragment, true);

    }

    /**
     * Flips between the folded and full list. Row visibility changes are animated over 200 ms, and
     * the arrow is rotated with its own 200 ms transition. The folded state shows rows 0 to
     * collapseLimit - 1 with the gradient on the last of them.
     */
    public void collapseAction() {
        isCollapseSelected = !isCollapseSelected;

        Transition transition = new AutoTransition();
        transition.setDuration(200);
        TransitionManager.beginDelayedTransition(panierContentLayout, transition);
        for (int i = 0; i < panierProduitViews.size(); i++) {
            SSPanierProduitView v = panierProduitViews.get(i);
            if (isCollapseSelected) {
                v.setVisibility(View.VISIBLE);
                v.showGradient(false);
            } else {
                v.setVisibility((i < collapseLimit) ? View.VISIBLE :View.GONE);
                v.showGradient(i == (collapseLimit - 1));
            }
        }

        Transition rotateTransition = new Rotate();
        rotateTransition.setDuration(200);
        TransitionManager.beginDelayedTransition(panierCollapseLayout, rotateTransition);
        panierCollapseImageView.setRotation(isCollapseSelected ? 0 : 180);
        panierCollapseButton.setText(getString(isCollapseSelected ? R.string.en_voir_moins : R.string.voir_tous_les_produits));
    }

    /**
     * Tapping the advantage section only does something when the user is logged out (login popup)
     * or has no advantages (info alert). Otherwise the tiles themselves are the interaction.
     */
    public void avantageAction() {
        if (!isUserConnected) {
            SSConnexionPopupView connexionPopupView = new SSConnexionPopupView(activity);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SSUtils.getValueInDP(activity, 305), ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            connexionPopupView.setLayoutParams(layoutParams);
            connexionPopupView.setTitle(getString(R.string.mes_avantages));
            connexionPopupView.setDescription(getString(R.string.merci_de_vous_connecter_pour_pouvoir_utiliser_vos_avantages));
            connexionPopupView.setOnConnexionPopupViewListener(new SSConnexionPopupView.OnConnexionPopupViewListener() {
                @Override
                public void connexion(SSConnexionPopupView view) {
                    showConnexion();
                }

                @Override
                public void inscription(SSConnexionPopupView view) {
                    showInscription();
                }
            });

            activity.showPopupView(connexionPopupView);
            SSTracking.trackEvent(activity, "push", "impression", "connexion", getString(R.string.action_impossible), "panier/total");

        } else if (avantages.length() == 0) {
            String msg = getString(R.string.actuellement_vous_n_avez_aucun_avantage_disponible);
            activity.showAlertDialog(getString(R.string.mes_avantages), msg, getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.mes_avantages), msg, "panier/total");
        }
    }

    /**
     * With a discount id, removes that discount on the server. Without one, a logged-out user gets
     * the login popup, and a logged-in user gets the reduction entry popup, which is kept in
     * reductionView. A non-empty token hides that popup so reloadCustomer can submit the token
     * without showing it.
     */
    public void reductionAction(Integer idDiscount, String discountToken) {
        if (idDiscount != null) {
            activity.showLoader(true);
            RemoveReductionTask task = new RemoveReductionTask();
            task.setIdDiscount(idDiscount);
            task.startTask();

        } else if (!isUserConnected) {
            SSConnexionPopupView connexionPopupView = new SSConnexionPopupView(activity);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SSUtils.getValueInDP(activity, 305), ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            connexionPopupView.setLayoutParams(layoutParams);
            connexionPopupView.setTitle(getString(R.string.bon_de_reduction));
            connexionPopupView.setDescription(getString(R.string.merci_de_vous_connecter_pour_pouvoir_utiliser_votre_bon_de_reduction));
            connexionPopupView.setOnConnexionPopupViewListener(new SSConnexionPopupView.OnConnexionPopupViewListener() {
                @Override
                public void connexion(SSConnexionPopupView view) {
                    showConnexion();
                }

                @Override
                public void inscription(SSConnexionPopupView view) {
                    showInscription();
                }
            });

            activity.showPopupView(connexionPopupView);
            SSTracking.trackEvent(activity, "push", "impression", "connexion", getString(R.string.action_impossible), "panier/total");

        } else {
            reductionView = new SSReductionView(activity, discountToken);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            reductionView.setLayoutParams(layoutParams);
            reductionView.setOnReductionViewListener(new SSReductionView.OnReductionViewListener() {
                @Override
                public void selectFreeProduct(SSReductionView view, JSONArray categories) {
                    SSPanierFragment.this.selectFreeProduct(categories);
                }

                @Override
                public void loadCart(SSReductionView view, JSONObject cart) {
                    // The popup may report the new cart from a background thread, so the reload is
                    // posted to the UI thread.
                    activity.runOnUiThread(() -> reloadCart(cart));
                }
            });

            if (discountToken != null && !discountToken.isEmpty()) {
                reductionView.setVisibility(View.INVISIBLE);
            }

            activity.showPopupView(reductionView);
        }
    }

    /**
     * Convenience form with no token.
     */
    public void reductionAction(Integer idDiscount) {
        reductionAction(idDiscount, null);
    }

    /**
     * Recomputes the cashback with the same formula as reloadCart, for example a total of 40 at
     * "5" gives 2.0. A missing or non-numeric configuration value throws here, because nothing
     * catches it.
     */
    private void cagnottageAction() {
        String percent = SSSetupDAO.configuration(activity, "_COMEIN_RECUP_VALUE_");
        double cagnotte = total * Double.parseDouble(percent) / 100;
        SSComeInDialog comeInDialog = new SSComeInDialog(activity, cagnotte, cartVae);
        comeInDialog.show();
    }

    /**
     * Checks before opening the accompaniment step. When cartVae is false, the total must reach
     * the address's "minimum_shipping". A line with an accompaniment whose "visible" is false
     * blocks the order and offers to edit that line. Only when both checks pass is the customer
     * handed to the next screen.
     */
    public void orderAction() {
        SSTracking.trackEvent(activity, "panier", "commander", String.valueOf(total), "panier/total");

        if (!cartVae) {
            // check si cartAmount > minimum_shipping ?
            JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
            if (adresse != null) {
                String minimum = SSJSONUtils.getStringValue(adresse, "minimum_shipping");
                double tmp = 0;
                // Minus signs are stripped before parsing. Example: "-15.00" becomes 15.0, so a
                // total of 12 is refused. An unparsable minimum stays 0 and never blocks.
                try { tmp = Double.parseDouble(minimum.replace("-", ""));
                } catch (Exception ignored) {}
                if (total < tmp) {
                    String msg = getString(R.string.la_boutique_selectionnee_livre_votre_lieu_d_habitation).replace("{{0}}", SSFormatters.prix(tmp));
                    activity.showAlertDialog(getString(R.string.action_impossible), msg, getString(R.string.ok), null);
                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), msg, "panier/total");
                    return;
                }
            }
        }

        try {
            for (int i = 0; i < produits.size(); i++) {
                JSONObject produit = produits.get(i);
                JSONArray accompagnements = SSJSONUtils.getJSONArray(produit,"accompagnements");
                if (accompagnements != null) {
                    for (int p = 0; p < accompagnements.length(); p++) {
                        boolean visible = SSJSONUtils.getBooleanValue(accompagnements.getJSONObject(p),"visible");
                        if (!visible) {
                            // Refreshes the shared stock-out list in the background without
                            // waiting for it. The dialog's edit button opens the quantity popup
                            // for the line found.
                            new UpdateStockoutProductTask().startTask();

                            String txt = getString(R.string.certaines_options_de_produits_de_votre_panier_ne_sont_pas_disponibles);
                            activity.showAlertDialog(getString(R.string.action_impossible), txt, getString(R.string.annuler), null, getString(R.string.modifier), (dialog, which) -> selectProduit(produit));
                            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), txt, "panier/total");
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A JSON failure while scanning is only logged, and the order still continues to the
            // accompaniment screen.
            SSUtils.log("SSPanierFragment", "Error onClickPanierOrder : " + e.getMessage());
        }

        SSAccompagnementFragment accompagnementFragment = new SSAccompagnementFragment();
        accompagnementFragment.setParent(getParent(activity));
        accompagnementFragment.setCustomer(customer);
        activity.addFragmentToBackStack(accompagnementFragment, true);
    }

    /**
     * Shows the bottom quantity popup for one cart line. When the popup reports an updated cart,
     * it is reloaded on the UI thread.
     */
    public void selectProduit(JSONObject produit) {
        SSQuantityView quantityView = new SSQuantityView(activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        quantityView.setLayoutParams(layoutParams);
        quantityView.loadProduit(produit);
        quantityView.setOnQuantityViewListener((view, cart) -> activity.runOnUiThread(() -> reloadCart(cart)));

        activity.showPopupView(quantityView);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public boolean isModale() { return true; }

    //###
    //# Tasks
    //###
    private class LoadDatasTask extends SSAsyncTask {
        private boolean taskResult = false;
        private JSONObject cartJSON;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject customer = SSWebServices.customer(activity);
                if (customer != null) {
                    EventBus.getDefault().post(new SSBusMessage(3, customer));

                    cartJSON = SSWebServices.cart(activity);
                    if (cartJSON != null) {
                        EventBus.getDefault().post(new SSBusMessage(1, cartJSON));
                        taskResult = true;
                    }
                }
            } catch (Exception ignored) { }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            if (taskResult) {
                SSTracking.trackCheckout(activity, cartJSON, 1, "");
            } else {
                String error1 = getString(R.string.recuperation_des_donnees_impossible);
                String error2 = getString(R.string.veuillez_reessayer_ulterieurement);
                activity.showAlertDialog(error1, error2, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", error1, error2, "panier/total");
            }
        }
    }

    /**
     * Replaces the shared unavailable-product list with the stock-out ids returned for the current
     * store. The list is cleared only when the response has a "products" array. Non-numeric
     * entries are logged and skipped.
     */
    private class UpdateStockoutProductTask extends SSAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
                if(adresse != null) {
                    String id_store = SSJSONUtils.getStringValue(adresse, "id_store");
                    JSONObject stoockout = SSWebServices.stockoutproduct(activity, id_store);
                    if (stoockout != null) {
                        JSONArray products = SSJSONUtils.getJSONArray(stoockout, "products");
                        if (products != null) {
                            SSGeolocation.shared().getUnavailableProducts().clear();
                            for (int i = 0; i < products.length(); i++) {
                                String tmp = SSJSONUtils.getStringValue(products, i);
                                try {
                                    int idProduct = Integer.parseInt(tmp);
                                    SSGeolocation.shared().getUnavailableProducts().add(idProduct);
                                } catch (Exception e) {
                                    SSUtils.log("SSPanierFragment", "Error UpdateStockoutProductTask : " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) { }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Records the given ids as already reported in the shared in-cart set. For the first id not
     * yet in the shared stock-out list, it fetches that list once and replaces it, then stops.
     * When every id is already known, no request is made.
     */
    private class ManageStockTask extends SSAsyncTask {
        private List<Integer> inconnus = new ArrayList<>();
        private String idStore;

        private void setInconnus(List<Integer> inconnus) {
            this.inconnus = inconnus;
        }

        private void setIdStore(String id) { this.idStore = id; }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SSGeolocation.shared().getUnavailableProductsInCart().addAll(inconnus);
                for (Integer idProduct : inconnus) {
                    if (!SSGeolocation.shared().getUnavailableProducts().contains(idProduct)) {
                        JSONObject stoockout = SSWebServices.stockoutproduct(activity, this.idStore);
                        if (stoockout != null) {
                            JSONArray products = SSJSONUtils.getJSONArray(stoockout, "products");
                            if (products != null) {
                                SSGeolocation.shared().getUnavailableProducts().clear();
                                for (int i = 0; i < products.length(); i++) {
                                    try {
                                        int idProduct2 = Integer.parseInt(products.getString(i));
                                        SSGeolocation.shared().getUnavailableProducts().add(idProduct2);
                                    } catch (Exception e) {
                                        SSUtils.log("SSPanierFragment", "Error ManageStockTask : " + e.getMessage());
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            } catch (Exception ignored) { }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes a cart line by sending it with quantity set to 0. The object is changed in place, so
     * the row's tag object changes too. On success the new cart is posted on the bus and also
     * reloaded in onPostExecute. A null response or an exception becomes the retry-later message.
     */
    private class DeleteProduitTask extends SSAsyncTask {
        private String errorMessage = "";
        private JSONObject produit;
        private JSONObject cartDelete;

        private void setProduit(JSONObject produit) {
            this.produit = produit;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SSJSONUtils.setValue(produit, "quantity", 0);
                
                cartDelete = SSWebServices.cartDelete(activity, produit);
                if (cartDelete != null) {
                    EventBus.getDefault().post(new SSBusMessage(1, cartDelete));

                } else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            if (!errorMessage.isEmpty()) {
                activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "panier/total");

            } else {
                String idProduct = SSJSONUtils.getStringValue(produit, "id_product");
                // Reads back the quantity just set to 0, so the tracking event records the line
                // going to zero.
                int quantity = SSJSONUtils.getIntValue(produit, "quantity");

                if (!idProduct.isEmpty()) {
                    JSONArray tmp = new JSONArray();
                    tmp.put(idProduct);
                    HashMap<String, SSProduit> tmpRoduits = SSCarteDAO.produitsWithIds(activity, tmp);

                    SSProduit tmpProduit = tmpRoduits.get(idProduct);
                    if (tmpProduit != null) {
                        SSTracking.trackQuantityItem(activity, tmpProduit, null, quantity);
                    }
                }

                reloadCart(cartDelete);
            }
        }
    }

    /**
     * Removes one discount by id. A response with a non-empty "error" uses that text as the error,
     * and a null response uses the retry-later text. On success the returned cart is reloaded,
     * posted on the bus, and LoadDatasTask refreshes the customer and cart; its onPostExecute
     * hides the loader left up by the caller.
     */
    private class RemoveReductionTask extends SSAsyncTask {
        private String errorMessage = "";
        private int idDiscount = 0;
        private JSONObject discountRemove;

        private void setIdDiscount(int id) {
            idDiscount = id;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                discountRemove = SSWebServices.discountRemove(activity, idDiscount);
                if (discountRemove != null) {
                    String errorDescription = SSJSONUtils.getStringValue(discountRemove, "error");
                    if (!errorDescription.isEmpty()) {
                        errorMessage = errorDescription;
                    }
                } else {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception ignored) { }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (errorMessage.isEmpty() && discountRemove != null) {
                reloadCart(discountRemove);
                EventBus.getDefault().post(new SSBusMessage(1, discountRemove));
                new LoadDatasTask().startTask();

            } else {
                activity.showLoader(false);
                activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "panier/total");
            }
        }
    }
}
