/*
 * Lets the user pick one offered product from the categories a voucher names, and adds that
 * product to the cart. construct finds the views and installs the swipe listener, then calls
 * reloadDatas. reloadDatas turns the voucher's JSON into categories and builds one header tab per
 * category. setSelectedPage then lists the products of the chosen tab. Tapping a product starts
 * AjouterTask, which sends the add request. On success it broadcasts the cart, hands it to the
 * listener and goes back. Whether produitAjoute was set decides what onDestroy reports.
 */
package com.ixdavan.common.fragments.carte.panier;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueBoldButton;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.panier.SSCrossSellingButton;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Choice of the product offered by a voucher, among the categories that the voucher names. One
 * header tab per category; the chosen product is added to the cart. Leaving without a choice
 * reports an error to the listener, which then removes the voucher.
 */
public class SSProduitOffertFragment extends SSFragmentParent {

    /**
     * loadCart gets the cart returned by a successful add. error is only called from onDestroy,
     * when nothing was added.
     */
    public interface OnProduitOfferFragmentListener {
        void loadCart(SSProduitOffertFragment produitOffertFragment, JSONObject cart);
        void error(SSProduitOffertFragment produitOffertFragment);
    }

    /**
     * Raw voucher categories; they are read only by reloadDatas, which runs from construct, so set
     * them before the view is built.
     */
    private JSONArray categoriesParam;
    /**
     * Holds only categories that have at least one product. Index i matches headerButtons.get(i)
     * and the tag stored on that button.
     */
    private final List<SSCategorie> categories = new ArrayList<>();
    private final List<Button> headerButtons = new ArrayList<>();
    /**
     * Always kept within 0..categories.size()-1 by setSelectedPage, and copied into the swipe
     * listener.
     */
    private int currentPosition = 0;
    /**
     * Becomes true only after the add request succeeds, and onDestroy reads it.
     */
    private boolean produitAjoute = false;

    private HorizontalScrollView produitOffertHeaderScrollView;
    private LinearLayout produitOffertHeaderLayout;
    private LinearLayout produitOffertProduitsLayout;
    private TextView produitOffertEmptyTextView;
    private OnSwipeTouchListener onSwipeTouchListener;

    private OnProduitOfferFragmentListener onProduitOfferFragmentListener;

    public SSProduitOffertFragment() {
    }

    public void setCategoriesParam(JSONArray categoriesParam) {
        this.categoriesParam = categoriesParam;
    }

    public void setOnProduitOfferFragmentListener(OnProduitOfferFragmentListener onProduitOfferFragmentListener) {
        this.onProduitOfferFragmentListener = onProduitOfferFragmentListener;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_produit_offert;
    }

    @Override
    protected String getNavigationBarTitle() {
        return getString(R.string.votre_produit_offert);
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
        // Without a view the fields below stay null, and reloadDatas would fail on the header
        // layout.
        if (getView() == null) return;

        produitOffertHeaderScrollView = getView().findViewById(R.id.produitOffertHeaderScrollView);
        produitOffertHeaderLayout = getView().findViewById(R.id.produitOffertHeaderLayout);
        View produitOffertSwipeOverlayView = getView().findViewById(R.id.produitOffertSwipeOverlayView);
        produitOffertProduitsLayout = getView().findViewById(R.id.produitOffertProduitsLayout);
        produitOffertEmptyTextView = getView().findViewById(R.id.produitOffertEmptyTextView);

        // The listener keeps its own copy of the position, which setSelectedPage refreshes after
        // every change.
        onSwipeTouchListener = new OnSwipeTouchListener(activity, this, currentPosition);
        produitOffertSwipeOverlayView.setOnTouchListener(onSwipeTouchListener);

        // Runs last because it fills the views found above.
        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(true);
        activity.getNavigationBar().setTitle(getString(R.string.votre_produit_offert));
        activity.getNavigationBar().hideMenu();
        activity.showFooter(false);
        activity.showCart(false);

        SSTracking.trackScreen(activity, "panier", "produit offert", true);
    }

    /**
     * Leaving the screen without adding a product tells the listener, once.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!produitAjoute && onProduitOfferFragmentListener != null) {
            onProduitOfferFragmentListener.error(this);
        }
    }

    /**
     * The voucher's categories come as ids, or as objects holding id_category.
     */
    private void reloadDatas() {
        // Object elements give their id_category and other elements are read as strings, so
        // [{"id_category":"12"},"7"] yields ["12","7"]. Ids of length zero are dropped.
        List<String> idsCategories = new ArrayList<>();
        if (categoriesParam != null) {
            for (int i = 0; i < categoriesParam.length(); i++) {
                JSONObject categorie = SSJSONUtils.getJSONObject(categoriesParam, i);
                String idCategorie = (categorie != null) ? SSJSONUtils.getStringValue(categorie, "id_category") : SSJSONUtils.getStringValue(categoriesParam, i);
                if (idCategorie.length() > 0) {
                    idsCategories.add(idCategorie);
                }
            }
        }

        // Cleared first so that a repeated load does not duplicate tabs.
        categories.clear();
        if (!idsCategories.isEmpty()) {
            // Products are fetched for the current day, hour and date and the vae flag taken from
            // SSGeolocation. Categories that come back with no products are left out, so every tab
            // has something to list.
            int jour = SSGeolocation.shared().currentJour(activity);
            int heure = SSGeolocation.shared().currentHeure(activity);
            Date date = SSGeolocation.shared().currentDate(activity);
            boolean vae = SSGeolocation.shared().isVae();
            for (SSCategorie categorie : SSCarteDAO.produits(activity, false, null, null, null, idsCategories, jour, heure, date, vae)) {
                if (categorie.getProduits() != null && !categorie.getProduits().isEmpty()) {
                    categories.add(categorie);
                }
            }
        }

        // Button list and header views are reset together to keep their indexes aligned with
        // categories.
        headerButtons.clear();
        produitOffertHeaderLayout.removeAllViews();

        // The tag set on each button is its category index.
        View.OnClickListener clickListener = v -> setSelectedPage((int) v.getTag());

        for (int i = 0; i < categories.size(); i++) {
            SSHelveticaNeueBoldButton button = new SSHelveticaNeueBoldButton(activity);
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The first tab gets a 15dp left margin. The last gets a 2000dp right margin, which
            // leaves smoothScrollTo in setSelectedPage room to bring even the last tab to the left
            // edge.
            buttonLayout.setMargins((i == 0) ? SSUtils.getValueInDP(activity, 15) : 0, 0, (i == (categories.size() - 1)) ? SSUtils.getValueInDP(activity, 2000) : 0, 0);
            button.setLayoutParams(buttonLayout);
            button.setTag(i);
            button.setPadding(SSUtils.getValueInDP(activity, 20), 0, 0, 0);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            button.setAllCaps(true);
            button.setText(categories.get(i).getNom());
            button.setOnClickListener(clickListener);
            produitOffertHeaderLayout.addView(button);
            headerButtons.add(button);
        }

        // An empty header leaves only the empty-state text visible.
        produitOffertEmptyTextView.setVisibility(categories.isEmpty() ? View.VISIBLE : View.GONE);

        if (!categories.isEmpty()) {
            setSelectedPage(0);
        }
    }

    /**
     * Clamps the page to the categories shown, then lists that category's products.
     */
    public void setSelectedPage(int position) {
        // Without this guard the clamp below would produce -1 and headerButtons.get would throw.
        if (categories.isEmpty()) return;

        // With 3 categories, position 5 becomes 2 and position -1 becomes 0.
        currentPosition = Math.max(0, Math.min(position, categories.size() - 1));
        onSwipeTouchListener.setCurrentPosition(currentPosition);

        for (int i = 0; i < headerButtons.size(); i++) {
            // Only the selected tab gets the light color; all others are grey.
            headerButtons.get(i).setTextColor(ContextCompat.getColor(activity, ((i == currentPosition) ? R.color.ss_color_light : R.color.ss_mid_gray)));
        }
        Button button = headerButtons.get(currentPosition);
        // Places the selected tab 15dp from the left, the same offset as the first tab's margin.
        produitOffertHeaderScrollView.smoothScrollTo((int) button.getX() - SSUtils.getValueInDP(activity, 15), 0);

        // The product list is rebuilt from scratch on each selection.
        produitOffertProduitsLayout.removeAllViews();
        for (SSProduit produit : categories.get(currentPosition).getProduits()) {
            SSCrossSellingButton produitButton = new SSCrossSellingButton(activity);
            produitButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            produitButton.loadProduit(produit, false, false);
            // Every product starts at quantity 0; choosing one means adding it, not adjusting a
            // count.
            produitButton.setQuantite(0, true);
            produitButton.setOnCrossSellingButtonListener(new SSCrossSellingButton.OnCrossSellingButtonListener() {
                @Override
                public void remove(SSCrossSellingButton crossSellingButton) {
                }

                @Override
                public void add(SSCrossSellingButton crossSellingButton) {
                    // Each add starts a separate AjouterTask.
                    ajouterAction(crossSellingButton.getProduit());
                }
            });
            produitOffertProduitsLayout.addView(produitButton);
        }
    }

    /**
     * A tap on the header selects the tab under it. The x is moved into the scrolled header's
     * coordinates first.
     */
    public void clickedOnSwipe(int clickedX) {
        // With scrollX 120 and a tap at 30, x is 150, which matches a button spanning 140 to 220.
        // The inequalities are strict, so a tap exactly on an edge selects nothing.
        int x = produitOffertHeaderScrollView.getScrollX() + clickedX;
        for (Button button : headerButtons) {
            if (x > (int) button.getX() && x < (int) (button.getX() + button.getWidth())) {
                setSelectedPage((int) button.getTag());
                break;
            }
        }
    }

    private void ajouterAction(SSProduit produit) {
        // A null product sends no request and never shows the loader.
        if (produit == null) return;

        // The loader stays up until onPostExecute hides it, on success and on failure alike.
        activity.showLoader(true);
        AjouterTask task = new AjouterTask();
        task.setProduit(produit);
        task.startTask();
    }

    private class AjouterTask extends SSAsyncTask {
        private SSProduit produit;
        private JSONObject cart;
        /**
         * Staying empty means success; onPostExecute branches on this alone.
         */
        private String errorMessage = "";

        private void setProduit(SSProduit produit) {
            this.produit = produit;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The request body is {"id_product": id, "quantity": 1}, with the id sent as a
                // string.
                JSONObject addObject = new JSONObject();
                SSJSONUtils.setValue(addObject, "id_product", String.valueOf(produit.getIdProduit()));
                SSJSONUtils.setValue(addObject, "quantity", 1);

                cart = SSWebServices.cartAdd(activity, addObject);
                // A null reply and a reply carrying a non-empty error field both count as
                // failures. Only the error-field case shows the server's own text.
                if (cart == null) {
                    errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                } else if (SSJSONUtils.getStringValue(cart, "error").length() > 0) {
                    errorMessage = SSJSONUtils.getStringValue(cart, "error");
                } else {
                    // The cart is broadcast from the background thread, before onPostExecute hands
                    // it to the listener.
                    EventBus.getDefault().post(new SSBusMessage(1, cart));
                }
            } catch (Exception e) {
                // Any exception while building or sending the request falls back to the generic
                // retry message.
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            // On failure the screen stays open and produitAjoute stays false, so the user can pick
            // again. If they leave instead, onDestroy reports the error.
            if (errorMessage.length() > 0) {
                activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "panier/produit offert");
            } else {
                // Set before back() so that the resulting onDestroy does not call error on the
                // listener.
                produitAjoute = true;
                if (onProduitOfferFragmentListener != null) {
                    onProduitOfferFragmentListener.loadCart(SSProduitOffertFragment.this, cart);
                }
                activity.back(true);
            }
        }
    }
}
