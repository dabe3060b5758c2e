/*
 * Shows one advantage as a tile with a switch, and turns each tap into a server call that applies
 * or removes the matching discount. loadWithAvantage fills the title and picture from the JSON,
 * setIdDiscount supplies the id used for removal, and avantageSelected is the shared state that
 * updateUseButton draws. A tap flips that state first, tells the listener, then starts ValiderTask
 * or RemoveReductionTask. Each task's onPostExecute either reports the new cart through the
 * listener and EventBus, or puts the switch back when the call fails.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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

public class SSAvantageTileView extends LinearLayout {

    /**
     * Callbacks for the hosting screen. use fires on every tap with the new state, before any
     * request. loadCart gets the server response after a successful apply or remove.
     * selectFreeProduct fires only when the applied voucher forces the cart and the response
     * carries an offered-category list.
     */
    public interface OnAvantageTileViewListener {
        public void use(SSAvantageTileView avantageTileView, JSONObject avantage, boolean used);
        public void loadCart(SSAvantageTileView avantageTileView, JSONObject discount);
        public void selectFreeProduct(SSAvantageTileView avantageTileView, JSONArray favoriteProductOfforedCategory);
    }

    private final Context context;

    private LinearLayout avantageLayout;
    private ImageView avantagePictureImageView;
    private TextView avantageTitleTextView;
    private TextView avantageUseTextView;
    private ImageView avantageUseView;

    /**
     * Discount id sent by RemoveReductionTask; it stays 0 unless setIdDiscount is called before
     * the switch is turned off.
     */
    private int idDiscount = 0;
    private JSONObject avantage;
    /**
     * Switch state: flipped at once on tap, and reset by the tasks when the server call fails.
     */
    private boolean avantageSelected = false;

    private OnAvantageTileViewListener onAvantageTileViewListener;

    public SSAvantageTileView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSAvantageTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSAvantageTileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public JSONObject getAvantage() {
        return avantage;
    }

    public void setIdDiscount(int _idDiscount) {
        idDiscount = _idDiscount;
    }

    /**
     * Sets the state from outside and redraws the switch, without notifying the listener or
     * calling the server.
     */
    public void setAvantageSelected(boolean _avantageSelected) {
        avantageSelected = _avantageSelected;

        updateUseButton();
    }

    public void setOnAvantageTileViewListener(OnAvantageTileViewListener _onAvantageTileViewListener) {
        onAvantageTileViewListener = _onAvantageTileViewListener;
    }

    /**
     * Inflates the tile layout into this view and makes the whole tile the tap target; if no
     * inflater is available it returns with no views bound.
     */
    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }

        View view = layoutInflater.inflate(R.layout.view_avantage_tile, this, true);

        avantageLayout = view.findViewById(R.id.avantageLayout);
        avantagePictureImageView = view.findViewById(R.id.avantagePictureImageView);

        avantageTitleTextView = view.findViewById(R.id.avantageTitleTextView);

        avantageUseTextView = view.findViewById(R.id.avantageUseTextView);
        avantageUseView = view.findViewById(R.id.avantageUseView);

        avantageLayout.setOnClickListener((v) ->
        {
            useAction();
        });
    }

    /**
     * A null argument is ignored, so any earlier advantage stays shown.
     */
    public void loadWithAvantage(JSONObject _avantage) {
        if (_avantage == null) {
            return;
        }

        avantage = _avantage;

        String name = SSJSONUtils.getStringValue(avantage, "name");
        avantageTitleTextView.setText(name);

        int idPicture = SSJSONUtils.getIntValue(avantage, "id_picture");
        if (idPicture > 0) {
            // The image path is built from the picture id; for example, id_picture 12 gives the
            // base URL followed by "/advantage-12-384x216/advantage.jpg".
            String url = SSUtils.getSSAppBaseImageUrl(context) + "/advantage-" + idPicture + "-384x216/" + "advantage" + ".jpg";
            Glide.with(context).load(url).into(avantagePictureImageView);
        }
        else {
            // Clears any earlier image, so a tile reloaded with an advantage that has no picture
            // doesn't keep the previous one.
            avantagePictureImageView.setImageBitmap(null);
        }

        // Loading does not change avantageSelected, so the switch is redrawn to match the current
        // value.
        updateUseButton();
    }

    private void updateUseButton() {
        if (avantageSelected) {
            avantageUseTextView.setText(context.getString(R.string.ajoute));
            avantageUseView.setAlpha(1.0f);
            avantageUseView.setImageResource(R.drawable.ss_switch_on);
        }
        else {
            avantageUseTextView.setText(context.getString(R.string.utiliser));
            avantageUseView.setAlpha(0.5f);
            avantageUseView.setImageResource(R.drawable.ss_switch_off);
        }
    }

    /**
     * The state flips and the switch redraws before the request, so the tile answers the tap at
     * once. The listener sees the new value, and the chosen task may later set it back on failure.
     */
    private void useAction() {
        avantageSelected = !avantageSelected;

        updateUseButton();

        if (onAvantageTileViewListener != null) {
            onAvantageTileViewListener.use(this, avantage, avantageSelected);
        }

        if (avantageSelected) {
            activateAction();
        }
        else {
            removeAction();
        }
    }

    /**
     * Public, so a caller can apply the voucher without a tap. The selection state changes here
     * only when the voucher is missing.
     */
    public void activateAction() {
        try {
            String voucher = SSJSONUtils.getStringValue(avantage, "voucher");
            if (voucher.length() > 0) {
                ((BaseActivity) context).showLoader(true);
                ValiderTask validerTask = new ValiderTask();
                validerTask.setVoucher(voucher);
                validerTask.startTask();
            }
            else {
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible), context.getString(R.string.veuillez_reessayer_ulterieurement), context.getString(R.string.ok), null);
                // No request was made, so the flip done in useAction is undone.
                avantageSelected = false;
                updateUseButton();
            }
        } catch (Exception e) {
            // A context that is not a BaseActivity makes the cast throw, which lands here and is
            // only logged.
            SSUtils.log("SSAvantageTileView", "Error onClickValider : " + e.getMessage());
        }
    }

    /**
     * Sends idDiscount as set by setIdDiscount. No loader is shown for removal, and
     * RemoveReductionTask doesn't hide one.
     */
    public void removeAction() {
        try {
            RemoveReductionTask removeReductionTask = new RemoveReductionTask();
            removeReductionTask.setIdDiscount(idDiscount);
            removeReductionTask.startTask();
        } catch (Exception e) {
            SSUtils.log("SSAvantageTileView", "Error onClickValider : " + e.getMessage());
        }
    }

    /**
     * Fields filled in doInBackground carry the response to onPostExecute; a non-empty
     * errorMessage is the only signal of failure.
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

                // With no response, the retry message is set, so onPostExecute takes the error
                // path.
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
                // A response with no discounts list is not an error: errorMessage stays empty, so
                // onPostExecute takes the success path with the raw response.
                if (discounts == null) {
                    return null;
                }

                JSONObject discountObj = null;

                // Only the first entry whose name equals the voucher is examined. With no match,
                // favoriteProductOfforedCategory stays null and no free-product step follows.
                for (int i=0; i<discounts.length(); i++) {
                    discountObj = discounts.getJSONObject(i);

                    // on mappe le coupon par son nom
                    String name = SSJSONUtils.getStringValue(discountObj, "name");
                    if (name.contentEquals(voucher)) {
                        // on check si le coupon force le passage au panier
                        String forceCartApear = SSJSONUtils.getStringValue(discountObj, "force_cart_apear");
                        if (forceCartApear.contentEquals("1")) {
                            // The list is read from the top-level response, not from the matched
                            // entry.
                            favoriteProductOfforedCategory = SSJSONUtils.getJSONArray(discount, "favorite_product_offored_category");
                        }
                        break;
                    }
                }
            }
            catch (Exception exception) {
                // Any exception thrown while fetching or parsing becomes the retry message, so the
                // user still sees an alert.
                errorMessage = context.getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            ((BaseActivity) context).showLoader(false);

            // On failure the switch is turned back off, reversing the flip made on tap.
            if (errorMessage.length() > 0) {
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible), errorMessage, context.getString(R.string.ok), null);
                avantageSelected = false;
                updateUseButton();
                SSTracking.trackEvent(context,"erreur",  context.getString(R.string.action_impossible), errorMessage, "panier/réduction");
            }
            else {
                // selectFreeProduct runs before loadCart, so the host hears of the offer before
                // the cart refresh.
                if (favoriteProductOfforedCategory != null) {
                    if (onAvantageTileViewListener != null) {
                        onAvantageTileViewListener.selectFreeProduct(SSAvantageTileView.this, favoriteProductOfforedCategory);
                    }
                }
                if (onAvantageTileViewListener != null) {
                    onAvantageTileViewListener.loadCart(SSAvantageTileView.this, discount);
                }
                EventBus.getDefault().post(new SSBusMessage(1, discount));
            }
        }
    }

    /**
     * Counterpart of ValiderTask for removal. On failure it sets the switch back on, since the tap
     * had turned it off.
     */
    private class RemoveReductionTask extends SSAsyncTask {

        private int idDiscount = 0;

        private JSONObject discountRemove;

        private String errorMessage = "";

        private void setIdDiscount(int idDiscount) {
            this.idDiscount = idDiscount;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                discountRemove = SSWebServices.discountRemove(context, idDiscount);

                if (discountRemove != null) {
                    String error = SSJSONUtils.getStringValue(discountRemove, "error");
                    if (error.length() > 0) {
                        errorMessage = error;
                        return null;
                    }
                }
                else {
                    errorMessage = context.getString(R.string.veuillez_reessayer_ulterieurement);
                }
            }
            catch (Exception exception) {
            }

            // An exception is swallowed here. If it came before the response was stored,
            // discountRemove stays null and onPostExecute treats the call as failed.
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            // Failure is either a message or a null response, so the swallowed-exception case is
            // caught even when errorMessage is empty.
            if ((errorMessage.length() > 0) || (discountRemove == null)) {
                ((BaseActivity) context).showAlertDialog(context.getString(R.string.action_impossible), errorMessage, context.getString(R.string.ok), null);
                avantageSelected = true;
                updateUseButton();
                SSTracking.trackEvent(context,"erreur",  context.getString(R.string.action_impossible), errorMessage, "panier/total");
            }
            else {
                if (onAvantageTileViewListener != null) {
                    onAvantageTileViewListener.loadCart(SSAvantageTileView.this, discountRemove);
                }
                EventBus.getDefault().post(new SSBusMessage(1, discountRemove));
            }
        }
    }
}
