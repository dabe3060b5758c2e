/*
 * Lets the user pick one advantage from a wheel and apply its voucher to the cart with a confirm
 * button. loadWithAvantages turns the JSON array into a list of names in the same order, so the
 * wheel's current index is also the array index that validerAction reads. validerAction starts
 * ValiderTask, whose onPostExecute either alerts on failure or hands the response to the listener
 * and EventBus, then closes the popup. Unlike the tile view, there is no selection state to
 * revert.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSAvantageView extends LinearLayout {

    /**
     * loadCart gets the server response after a successful apply. selectFreeProduct is called just
     * before it, and only when the chosen voucher forces the cart and an offered-category list is
     * present.
     */
    public interface OnAvantageViewListener {
        public void loadCart(SSAvantageView avantageView, JSONObject discount);
        public void selectFreeProduct(SSAvantageView avantageView, JSONArray favoriteProductOfforedCategory);
    }

    private final Context context;

    private WheelView avantageWheelView;

    /**
     * Names shown in the wheel; index i here matches index i of avantages.
     */
    private final List<String> avantageItems = new ArrayList<>();
    private JSONArray avantages;

    private OnAvantageViewListener onAvantageViewListener;

    public SSAvantageView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSAvantageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSAvantageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public void setOnAvantageViewListener(OnAvantageViewListener _onAvantageViewListener) {
        onAvantageViewListener = _onAvantageViewListener;
    }

    /**
     * Sets the wheel up as a non-cyclic list and records the screen view each time the view is
     * constructed.
     */
    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }

        View view = layoutInflater.inflate(R.layout.view_avantage, this, true);

        avantageWheelView = view.findViewById(R.id.avantageWheelView);
        Button avantageValiderButton = view.findViewById(R.id.avantageValiderButton);

        avantageWheelView.setLineSpacingMultiplier(2.2f);
        avantageWheelView.setCyclic(false);
        avantageWheelView.setTextColorCenter(Color.BLACK);
        avantageWheelView.setTypeface(SSFonts.getHelveticaneue(context));

        avantageValiderButton.setOnClickListener((v) ->
        {
            validerAction();
        });

        SSTracking.trackScreen(context, "panier", "avantages", true);
    }

    /**
     * A null argument is ignored and keeps the earlier list. An entry that fails to parse stops
     * the loop: the exception is logged and the wheel keeps its previous adapter.
     */
    public void loadWithAvantages(JSONArray _avantages) {
        if (_avantages == null) {
            return;
        }

        avantages = _avantages;

        try {
            JSONObject avantage;
            String name;

            // Clearing first lets the method be called again with a new array without duplicating
            // names.
            avantageItems.clear();
            for (int i=0; i<avantages.length(); i++) {
                avantage = avantages.getJSONObject(i);
                name = SSJSONUtils.getStringValue(avantage, "name");
                avantageItems.add(name);
            }

            avantageWheelView.setAdapter(new ArrayWheelAdapter<>(avantageItems));
        }
        catch (Exception e) {
            SSUtils.log("SSAvantageView", "Error loadWithAvantages : " + e.getMessage());
        }
    }

    /**
     * If loadWithAvantages was never called, or the list is empty, the lookup throws and the error
     * is only logged, so nothing is sent.
     */
    public void validerAction() {
        try {
            JSONObject avantage = avantages.getJSONObject(avantageWheelView.getCurrentItem());

            String voucher = SSJSONUtils.getStringValue(avantage, "voucher");
            if (voucher.length() > 0) {
                ((BaseActivity) context).showLoader(true);

                ValiderTask validerTask = new ValiderTask();
                validerTask.setVoucher(voucher);
                validerTask.startTask();
            }
            else {
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible), context.getString(R.string.veuillez_reessayer_ulterieurement), context.getString(R.string.ok), null);
            }
        } catch (Exception e) {
            SSUtils.log("SSAvantageView", "Error onClickValider : " + e.getMessage());
        }
    }

    /**
     * Same request and parsing as the tile's task: a non-empty errorMessage marks failure, and a
     * response without a discounts list counts as success.
     */
    private class ValiderTask extends SSAsyncTask {

        private String voucher;

        private JSONObject discount;
        private JSONArray favoriteProductOfforedCategory;

        private String errorMessage = "";

        private void setVoucher(String voucher) {
            this.voucher = voucher;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                discount = SSWebServices.discount(context, voucher);

                // A null response sets the retry message so the user sees an alert.
                if (discount == null) {
                    errorMessage = context.getString(R.string.veuillez_reessayer_ulterieurement);
                    return null;
                }

                String error = SSJSONUtils.getStringValue(discount, "error");
                if (error.length() > 0) {
                    errorMessage = error;
                    return null;
                }

                JSONArray discounts = SSJSONUtils.getJSONArray(discount, "discounts");
                if (discounts == null) {
                    return null;
                }

                JSONObject discountObj = null;

                // Stops at the first entry named like the voucher. The offered-category list comes
                // from the top-level response, and only when that entry's force_cart_apear is "1".
                for (int i=0; i<discounts.length(); i++) {
                    discountObj = discounts.getJSONObject(i);

                    // on mappe le coupon par son nom
                    String name = SSJSONUtils.getStringValue(discountObj, "name");
                    if (name.contentEquals(voucher)) {
                        // on check si le coupon force le passage au panier
                        String forceCartApear = SSJSONUtils.getStringValue(discountObj, "force_cart_apear");
                        if (forceCartApear.contentEquals("1")) {
                            favoriteProductOfforedCategory = SSJSONUtils.getJSONArray(discount, "favorite_product_offored_category");
                        }
                        break;
                    }
                }
            }
            catch (Exception exception) {
                errorMessage = context.getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            ((BaseActivity) context).showLoader(false);

            // On failure the popup stays open; only the alert and a tracking event follow.
            if (errorMessage.length() > 0) {
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible), errorMessage, context.getString(R.string.ok), null);
                SSTracking.trackEvent(context,"erreur",  context.getString(R.string.action_impossible), errorMessage, "panier/réduction");
            }
            else {
                if (favoriteProductOfforedCategory != null) {
                    if (onAvantageViewListener != null) {
                        onAvantageViewListener.selectFreeProduct(SSAvantageView.this, favoriteProductOfforedCategory);
                    }
                }
                if (onAvantageViewListener != null) {
                    onAvantageViewListener.loadCart(SSAvantageView.this, discount);
                }
                // The popup closes only after the listener and the bus have the new cart.
                EventBus.getDefault().post(new SSBusMessage(1, discount));
                ((BaseActivity) context).hidePopupView();
            }
        }
    }
}
