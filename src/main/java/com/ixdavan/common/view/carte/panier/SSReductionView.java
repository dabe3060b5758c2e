/*
 * Takes a voucher code, typed or passed in as a token, and asks the server to apply it. construct
 * inflates the layout, sets the window to resize for the keyboard, wires close and validate, fills
 * the field from discountToken and records a screen view. validerAction trims the code and either
 * alerts on empty input or shows the loader and starts a ValiderTask, which calls
 * SSWebServices.discount and looks for the entry of the reply whose name matches the code. Back in
 * onPostExecute the task alerts on error, or closes the popup, offers the free-product categories
 * when the matched entry asks for them, hands the reply to loadCart and posts it on the EventBus.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Popup where a voucher code is typed and applied to the cart. It uses the same request and
 * voucher matching as SSAvantageView, and closes on success.
 */
public class SSReductionView extends LinearLayout {

    /**
     * selectFreeProduct gets the categories listed in the reply; loadCart gets the whole discount
     * reply.
     */
    public interface OnReductionViewListener {
        void selectFreeProduct(SSReductionView reductionView, JSONArray favoriteProductOfforedCategory);
        void loadCart(SSReductionView reductionView, JSONObject cart);
    }

    private final Context context;

    private EditText reductionCodeEditText;

    /**
     * Set only by the first constructor or by setDiscountToken; the AttributeSet constructors
     * leave it null, so the field starts empty.
     */
    private String discountToken;

    private OnReductionViewListener onReductionViewListener;

    public SSReductionView(Context context, String discountToken) {
        super(context);
        this.context = context;
        this.discountToken = discountToken;
        construct();
    }

    public SSReductionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSReductionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public void setOnReductionViewListener(OnReductionViewListener onReductionViewListener) {
        this.onReductionViewListener = onReductionViewListener;
    }

    /**
     * The token is put in the code field, so validerAction applies it.
     */
    public void setDiscountToken(String discountToken) {
        this.discountToken = discountToken;
        // When inflation did not happen the field is null and only the token is kept.
        if (reductionCodeEditText != null) {
            // A null token is shown as an empty field.
            reductionCodeEditText.setText(discountToken != null ? discountToken : "");
        }
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }

        View view = layoutInflater.inflate(R.layout.view_reduction, this, true);
        ((BaseActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ImageButton reductionCloseButton = view.findViewById(R.id.reductionCloseButton);
        reductionCodeEditText = view.findViewById(R.id.reductionCodeEditText);
        Button reductionValiderButton = view.findViewById(R.id.reductionValiderButton);

        reductionCloseButton.setOnClickListener(v -> closeAction());
        reductionValiderButton.setOnClickListener(v -> validerAction());

        setDiscountToken(discountToken);

        SSTracking.trackScreen(context, "panier", "réduction", true);
    }

    /**
     * Hides the keyboard together with the popup so it does not stay over the activity.
     */
    private void closeAction() {
        SSUtils.hideKeyboard(context, reductionCodeEditText);
        ((BaseActivity) context).hidePopupView();
    }

    public void validerAction() {
        SSUtils.hideKeyboard(context, reductionCodeEditText);

        // Trimmed, so a code of spaces only counts as empty: "  " becomes "" and shows the alert
        // without any request.
        String voucher = reductionCodeEditText.getText().toString().trim();
        if (voucher.length() > 0) {
            ((BaseActivity) context).showLoader(true);

            ValiderTask validerTask = new ValiderTask();
            validerTask.setVoucher(voucher);
            validerTask.startTask();
        } else {
            ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible), context.getString(R.string.merci_de_saisir_un_code_valide), context.getString(R.string.ok), null);
            SSTracking.trackEvent(context, "erreur", context.getString(R.string.action_impossible), context.getString(R.string.merci_de_saisir_un_code_valide), "panier/réduction");
        }
    }

    private class ValiderTask extends SSAsyncTask {

        private String voucher;

        private JSONObject discount;
        /**
         * Stays null unless the matched entry has force_cart_apear "1"; whether it is null decides
         * if selectFreeProduct is called.
         */
        private JSONArray favoriteProductOfforedCategory;

        private String errorMessage = "";

        private void setVoucher(String voucher) {
            this.voucher = voucher;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Only fills the task's fields; all view work waits for onPostExecute.
                discount = SSWebServices.discount(context, voucher);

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
                // A reply without a discounts array is treated as success, with no error and no
                // free product.
                if (discounts == null) {
                    return null;
                }

                // The coupon is matched by its name; force_cart_apear "1" opens the free-product
                // choice with the categories of the response.
                for (int i = 0; i < discounts.length(); i++) {
                    JSONObject discountObj = discounts.getJSONObject(i);

                    String name = SSJSONUtils.getStringValue(discountObj, "name");
                    // Case is ignored, so "promo" matches an entry named "PROMO"; the loop stops
                    // at the first match, and finding no match is still a success.
                    if (name.equalsIgnoreCase(voucher)) {
                        String forceCartApear = SSJSONUtils.getStringValue(discountObj, "force_cart_apear");
                        // Only the exact string "1" counts; any other value leaves the category
                        // list null.
                        if (forceCartApear.contentEquals("1")) {
                            // The categories are read from the top level of the reply, not from
                            // the matched entry.
                            favoriteProductOfforedCategory = SSJSONUtils.getJSONArray(discount, "favorite_product_offored_category");
                        }
                        break;
                    }
                }
            } catch (Exception exception) {
                // Any exception, a malformed entry included, becomes the generic retry message.
                errorMessage = context.getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            ((BaseActivity) context).showLoader(false);

            // When the popup is visible it stays open on error, keeping the typed code for another
            // try.
            if (errorMessage.length() > 0) {
                // The popup may be invisible when it carries a deep-link token, so it is closed
                // before the alert.
                if (getVisibility() != VISIBLE) {
                    ((BaseActivity) context).hidePopupView();
                }
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible), errorMessage, context.getString(R.string.ok), null);
                SSTracking.trackEvent(context, "erreur", context.getString(R.string.action_impossible), errorMessage, "panier/réduction");
            } else {
                ((BaseActivity) context).hidePopupView();
                // The free-product choice is offered before loadCart, and both happen after the
                // popup is hidden.
                if (favoriteProductOfforedCategory != null) {
                    if (onReductionViewListener != null) {
                        onReductionViewListener.selectFreeProduct(SSReductionView.this, favoriteProductOfforedCategory);
                    }
                }
                if (onReductionViewListener != null) {
                    // loadCart is passed the discount reply itself as its cart argument, and the
                    // same object is posted on the bus.
                    onReductionViewListener.loadCart(SSReductionView.this, discount);
                }
                EventBus.getDefault().post(new SSBusMessage(1, discount));
            }
        }
    }
}
