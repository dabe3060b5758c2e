/*
 * Lists shops so the customer can pick a favourite. Each text change runs loadShops with the
 * trimmed words, which hands the previous search task, the words and the shared shops list to
 * SSShopsSearchTask.search and redraws through reloadShops when results come back. reloadShops
 * rebuilds one SSShopButton per shop and selects the one whose id equals the customer's
 * "shopLike". A tap starts ShopLikeTask, which sends a copy of the customer with the new shopLike
 * to the current-customer service; when the reply holds an id_customer, the copy is kept, the
 * listener is notified and the screen goes back.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.shop.SSShopsSearchTask;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSShopButton;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Choice of the customer's favourite shop among the shops (nearest first when the position is
 * known, filtered by the words typed). The choice is saved in the customer's profile ("shopLike")
 * and handed to the listener with the updated customer.
 */
public class SSAdresseShopFragment extends SSFragmentParent {

    /**
     * Set by the caller; ShopLikeTask works on a copy and replaces this field with it only after a
     * successful save. A null customer is sent as an empty object.
     */
    private JSONObject customer;
    /**
     * Filled by SSShopsSearchTask and read by reloadShops; final, so every search writes into the
     * same list instance.
     */
    private final List<SSShop> shops = new ArrayList<>();
    /**
     * Kept so that each new search receives the previous task.
     */
    private SSShopsSearchTask shopsTask;

    private LinearLayout adresseShopShopsLayout;

    private OnAdresseShopFragmentListener onAdresseShopFragmentListener;

    public interface OnAdresseShopFragmentListener {
        void shopSelected(SSAdresseShopFragment fragment, JSONObject customer, JSONObject shop);
    }

    public void setOnAdresseShopFragmentListener(OnAdresseShopFragmentListener listener) {
        onAdresseShopFragmentListener = listener;
    }

    public void setCustomer(JSONObject customer) {
        this.customer = customer;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_adresse_shop;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.adresses_mon_shop_prefere);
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

        adresseShopShopsLayout = view.findViewById(R.id.adresseShopShopsLayout);
        EditText adresseShopEditText = view.findViewById(R.id.adresseShopEditText);
        adresseShopEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit starts a new search with the trimmed text, e.g. "  opera " searches
                // "opera".
                loadShops(editable.toString().trim());
            }
        });

        // A first search with no words lists the shops before anything is typed.
        loadShops("");
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showFooter(false);
        SSTracking.trackScreen(activity, "compte", "mon profil", "profil/shops/modifier");
    }

    private void reloadShops() {
        // Cleared on each redraw, so buttons from an earlier search do not pile up.
        adresseShopShopsLayout.removeAllViews();
        int shopLike = SSJSONUtils.getIntValue(customer, "shopLike");
        for (SSShop shop : shops) {
            SSShopButton shopButton = new SSShopButton(activity);
            shopButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            shopButton.loadShop(shop, false);
            // Only the shop whose id equals the customer's shopLike is selected.
            shopButton.setSelected(shop.getIdShop() == shopLike);
            // The tag carries the shop, so the shared click lambda can read it back from the
            // tapped view.
            shopButton.setTag(shop);
            shopButton.setOnClickListener(v -> selectShop((SSShop) v.getTag()));
            adresseShopShopsLayout.addView(shopButton);
        }
    }

    private void selectShop(SSShop shop) {
        SSUtils.hideKeyboard(activity);
        activity.showLoader(true);
        ShopLikeTask task = new ShopLikeTask();
        task.setShop(shop);
        task.startTask();
    }

    private void loadShops(String words) {
        // search returns the task to keep for the next call.
        shopsTask = SSShopsSearchTask.search(shopsTask, this, words, false, shops, this::reloadShops);
    }

    /**
     * Saves the favourite shop in the customer's profile (current).
     */
    private class ShopLikeTask extends SSAsyncTask {
        private SSShop shop;
        private JSONObject updatedCustomer;
        private JSONObject result;

        private void setShop(SSShop shop) {
            this.shop = shop;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A copy made through toString, so the fragment's customer stays unchanged if the
                // save fails.
                updatedCustomer = customer != null ? new JSONObject(customer.toString()) : new JSONObject();
                updatedCustomer.put("shopLike", shop.getIdShop());
                // The whole updated customer object is sent, not only shopLike.
                result = SSWebServices.current(activity, updatedCustomer);
            } catch (Exception e) {
                SSUtils.log("SSAdresseShopFragment", "Error ShopLikeTask : " + e.getMessage());
                result = null;
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            activity.showLoader(false);

            // A reply with no id_customer counts as a failure, the same as an exception.
            if (result == null || SSJSONUtils.getStringValue(result, "id_customer").length() == 0) {
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/shops");
                return;
            }

            // The copy becomes the fragment's customer only after the server has accepted it.
            customer = updatedCustomer;
            // The listener gets a small object holding only shopLike, e.g. {"shopLike": 7}, not
            // the full shop.
            JSONObject shopJSON = new JSONObject();
            SSJSONUtils.setValue(shopJSON, "shopLike", shop.getIdShop());
            if (onAdresseShopFragmentListener != null) {
                onAdresseShopFragmentListener.shopSelected(SSAdresseShopFragment.this, customer, shopJSON);
            }
            // The screen closes only after a successful save; on failure it stays open for another
            // choice.
            activity.back(true);
        }
    }
}
