/*
 * Looks up and shows the single product recommended for a given product. setIdProduit gathers the
 * current day, hour, date, service flag and store from SSGeolocation, asks SSCarteDAO for a boost,
 * then for the boost's target product. The result is shown as one cross-selling card, or the empty
 * message when nothing is found.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.panier.SSCrossSellingButton;

import org.json.JSONObject;

import java.util.Date;

/**
 * Recommendation tab of the product page: the product that the product's boost points to, for
 * the current day, hour, date, service and store.
 */
public class SSRecoView extends LinearLayout {

    private final Context context;

    private LinearLayout recoContentLayout;
    private TextView recoEmptyTextView;

    public SSRecoView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSRecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_reco, this, true);

        recoContentLayout = view.findViewById(R.id.recoContentLayout);
        recoEmptyTextView = view.findViewById(R.id.recoEmptyTextView);
    }

    public void setIdProduit(int idProduit) {
        // Cleared first, so each call replaces the earlier card instead of adding a second one.
        recoContentLayout.removeAllViews();

        int jour = SSGeolocation.shared().currentJour(context);
        int heure = SSGeolocation.shared().currentHeure(context);
        Date date = SSGeolocation.shared().currentDate(context);
        boolean vae = SSGeolocation.shared().isVae();

        JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
        // With no current address the store id passed to the boost lookup is 0.
        int idStore = currentAdresse != null ? SSJSONUtils.getIntValue(currentAdresse, "id_store") : 0;

        SSProduit reco = null;
        SSBoost boost = SSCarteDAO.boost(context, idProduit, jour, heure, date, vae, idStore);
        // A target listed as unavailable is dropped here, before the product lookup, so it ends in
        // the empty case.
        if (boost != null && !SSGeolocation.shared().getUnavailableProducts().contains(boost.getTarget())) {
            // The product lookup uses day, hour and date only; the service flag and store matter
            // just for picking the boost.
            reco = SSCarteDAO.produit(context, boost.getTarget(), jour, heure, date);
        }

        // Reached with no boost, an unavailable target or a product the lookup did not return; the
        // content layout stays empty.
        if (reco == null) {
            recoEmptyTextView.setVisibility(View.VISIBLE);
            return;
        }
        recoEmptyTextView.setVisibility(View.GONE);

        SSCrossSellingButton button = new SSCrossSellingButton(context);
        // Fixed card of 150 by 190 dp; the plus button is hidden, so the card only displays the
        // product.
        button.setLayoutParams(new LinearLayout.LayoutParams(SSUtils.getValueInDP(context, 150), SSUtils.getValueInDP(context, 190)));
        button.loadProduit(reco);
        button.showPlusButton(false);
        recoContentLayout.addView(button);
    }
}
