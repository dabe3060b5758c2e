/*
 * Lets the user change the quantity of one cart line in a popup and sends the change to the
 * server. loadProduit stores the line's JSON, reads its starting quantity and name, and shows
 * them; the minus and plus buttons step the working quantity through setQuantite. validerAction
 * either closes the popup when nothing changed or shows the loader and starts a QuantityTask. The
 * task copies the line with the new quantity and sends it through SSWebServices.cartDelete, then
 * either shows an alert with the error or closes the popup, passes the returned cart to the
 * listener and posts it on the EventBus.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Popup that changes the quantity of one cart line. Validating sends the line with its new
 * quantity (0 removes it) and hands the returned cart to the listener.
 */
public class SSQuantityView extends LinearLayout {

    /**
     * Receives the cart JSON returned by the server after a successful change.
     */
    public interface OnQuantityViewListener {
        void loadCart(SSQuantityView quantityView, JSONObject cart);
    }

    /**
     * Cast to BaseActivity for the popup, loader and alert calls, so the view must be hosted by
     * such an activity.
     */
    private final Context context;

    private TextView quantityTitleTextView;
    private TextView quantityQuantiteTextView;
    private Button quantityMoinsButton;

    /**
     * The cart line given to loadProduit; null until then, which makes validerAction just close
     * the popup.
     */
    private JSONObject produit;
    /**
     * quantiteInitiale is the quantity the line had when loaded, used to skip the request when
     * nothing changed; quantite is the value shown and edited.
     */
    private int quantiteInitiale = 0;
    private int quantite = 0;

    private OnQuantityViewListener onQuantityViewListener;

    public SSQuantityView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSQuantityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSQuantityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public void setOnQuantityViewListener(OnQuantityViewListener onQuantityViewListener) {
        this.onQuantityViewListener = onQuantityViewListener;
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }

        View view = layoutInflater.inflate(R.layout.view_quantity, this, true);

        ImageButton quantityCloseButton = view.findViewById(R.id.quantityCloseButton);
        quantityTitleTextView = view.findViewById(R.id.quantityTitleTextView);
        quantityMoinsButton = view.findViewById(R.id.quantityMoinsButton);
        quantityQuantiteTextView = view.findViewById(R.id.quantityQuantiteTextView);
        Button quantityPlusButton = view.findViewById(R.id.quantityPlusButton);
        Button quantityValiderButton = view.findViewById(R.id.quantityValiderButton);

        quantityCloseButton.setOnClickListener(v -> ((BaseActivity) context).hidePopupView());
        // Minus at 0 asks for -1, which setQuantite clamps back to 0, so the button does nothing
        // there; plus has no upper bound in this view.
        quantityMoinsButton.setOnClickListener(v -> setQuantite(quantite - 1));
        quantityPlusButton.setOnClickListener(v -> setQuantite(quantite + 1));
        quantityValiderButton.setOnClickListener(v -> validerAction());
    }

    /**
     * A null line is ignored and leaves the previous line and quantity in place.
     */
    public void loadProduit(JSONObject produit) {
        if (produit == null) {
            return;
        }

        this.produit = produit;
        // Example: a line with quantity 3 shows 3, and validating while it still shows 3 sends
        // nothing.
        quantiteInitiale = SSJSONUtils.getIntValue(produit, "quantity");
        quantityTitleTextView.setText(SSJSONUtils.getStringValue(produit, "nom"));
        setQuantite(quantiteInitiale);
    }

    /**
     * The quantity never goes below 0. At 0 the minus button is dimmed, and validating removes the
     * line.
     */
    private void setQuantite(int quantite) {
        this.quantite = Math.max(0, quantite);
        quantityQuantiteTextView.setText(String.valueOf(this.quantite));
        quantityMoinsButton.setAlpha(this.quantite == 0 ? 0.4f : 1f);
    }

    public void validerAction() {
        // Example: loaded with 2 and pressed minus twice, quantite is 0 and differs from 2, so the
        // request is sent; pressing minus then plus back to 2 just closes the popup.
        if (produit == null || quantite == quantiteInitiale) {
            ((BaseActivity) context).hidePopupView();
            return;
        }

        ((BaseActivity) context).showLoader(true);
        // The int is copied into the task, so presses made while the request runs do not change
        // what is sent.
        QuantityTask task = new QuantityTask();
        task.setQuantite(quantite);
        task.startTask();
    }

    private class QuantityTask extends SSAsyncTask {
        /**
         * cart holds the server reply for onPostExecute; errorMessage stays empty on success, and
         * any non-empty value selects the error path.
         */
        private int quantite;
        private JSONObject cart;
        private String errorMessage = "";

        private void setQuantite(int quantite) {
            this.quantite = quantite;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The line is sent as the cart gave it, with its new quantity.
                JSONObject ligne = new JSONObject(produit.toString());
                SSJSONUtils.setValue(ligne, "quantity", quantite);

                // A null reply and a non-empty "error" field both end as an error message; the
                // generic retry text covers a null reply and any exception.
                cart = SSWebServices.cartDelete((BaseActivity) context, ligne);
                if (cart == null) {
                    errorMessage = context.getString(R.string.veuillez_reessayer_ulterieurement);
                } else {
                    String error = SSJSONUtils.getStringValue(cart, "error");
                    if (error.length() > 0) {
                        errorMessage = error;
                    }
                }
            } catch (Exception e) {
                SSUtils.log("SSQuantityView", "Error QuantityTask : " + e.getMessage());
                errorMessage = context.getString(R.string.veuillez_reessayer_ulterieurement);
            }
            // Results are passed only through the task's fields, which onPostExecute reads.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ((BaseActivity) context).showLoader(false);

            // On error the popup stays open with the chosen quantity, so the user can validate
            // again.
            if (errorMessage.length() > 0) {
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible), errorMessage, context.getString(R.string.ok), null);
                SSTracking.trackEvent(context, "erreur", context.getString(R.string.action_impossible), errorMessage, "panier/total");
            } else {
                ((BaseActivity) context).hidePopupView();
                if (onQuantityViewListener != null) {
                    onQuantityViewListener.loadCart(SSQuantityView.this, cart);
                }
                // The same cart is also posted on the default EventBus in an SSBusMessage with 1,
                // for subscribers other than the listener.
                EventBus.getDefault().post(new SSBusMessage(1, cart));
            }
        }
    }
}
