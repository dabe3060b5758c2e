/*
 * Renders one cart line from a JSON object into an inflated row. loadProduit reads the quantity,
 * name and picture, builds the accompaniment text line by line, then picks the price label using
 * the unavailable-product set kept by SSGeolocation. It can be called again on the same row, since
 * every field it shows is rewritten on each call with a non-null line. showGradient is independent
 * and only toggles an overlay view.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One cart line: quantity, picture, name, its accompaniments and its total price. The line JSON is
 * the server's cart line completed by SSPanierFragment.reloadCart (nom, picture, and nom and
 * total_price_ttc on each accompaniment).
 */
public class SSPanierProduitView extends LinearLayout {

    private final Context context;

    private TextView panierProduitQuantiteTextView;
    private ImageView panierProduitImageView;
    private TextView panierProduitNomTextView;
    private TextView panierProduitAccompagnementsTextView;
    private TextView panierProduitPrixTextView;
    private View panierProduitGradientView;

    public SSPanierProduitView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSPanierProduitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSPanierProduitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }

        View view = layoutInflater.inflate(R.layout.view_panier_produit, this, true);

        panierProduitQuantiteTextView = view.findViewById(R.id.panierProduitQuantiteTextView);
        panierProduitImageView = view.findViewById(R.id.panierProduitImageView);
        panierProduitNomTextView = view.findViewById(R.id.panierProduitNomTextView);
        panierProduitAccompagnementsTextView = view.findViewById(R.id.panierProduitAccompagnementsTextView);
        panierProduitPrixTextView = view.findViewById(R.id.panierProduitPrixTextView);
        panierProduitGradientView = view.findViewById(R.id.panierProduitGradientView);

        // Set once at construction, since the badge style does not depend on the line shown.
        SSUtils.setCustomBackground(panierProduitQuantiteTextView, ContextCompat.getColor(context, R.color.ss_color_light), SSUtils.getValueInDP(context, 12));
    }

    /**
     * With hasFreeAccompagnement, the accompaniments are listed without their price. A line whose
     * product is out of stock in the shop shows the out-of-stock label instead of its price.
     */
    public void loadProduit(JSONObject produit, boolean hasFreeAccompagnement) {
        // A null line leaves the row as it was, including any values from an earlier call.
        if (produit == null) {
            return;
        }

        int quantite = SSJSONUtils.getIntValue(produit, "quantity");
        panierProduitQuantiteTextView.setText(String.valueOf(quantite));
        panierProduitNomTextView.setText(SSJSONUtils.getStringValue(produit, "nom"));

        String url = SSJSONUtils.getStringValue(produit, "picture");
        // Without a picture URL the image is cleared, so a row loaded again does not keep an
        // earlier product's picture.
        if (url.length() > 0) {
            Glide.with(context).load(url).fitCenter().into(panierProduitImageView);
        } else {
            panierProduitImageView.setImageDrawable(null);
        }

        // One accompaniment per line, for example "+ Riz (1,50 €)".
        StringBuilder accompagnementsText = new StringBuilder();
        JSONArray accompagnements = SSJSONUtils.getJSONArray(produit, "accompagnements");
        if (accompagnements != null) {
            for (int i = 0; i < accompagnements.length(); i++) {
                JSONObject accompagnement = SSJSONUtils.getJSONObject(accompagnements, i);
                // An entry read as null is skipped and adds neither a line nor a separator.
                if (accompagnement == null) { continue; }

                if (accompagnementsText.length() > 0) {
                    accompagnementsText.append("\n");
                }
                accompagnementsText.append("+ ").append(SSJSONUtils.getStringValue(accompagnement, "nom"));

                double prix = 0;
                // A missing or non-numeric price throws and leaves prix at 0, which hides the
                // price just as for a free accompaniment.
                try { prix = Double.parseDouble(SSJSONUtils.getStringValue(accompagnement, "total_price_ttc")); } catch (Exception ignored) {}
                // Both conditions matter: with a free-accompaniment offer no price shows, and
                // otherwise only a positive price does, so an accompaniment at 0 stays as "+ Riz"
                // with no brackets.
                if (!hasFreeAccompagnement && prix > 0) {
                    accompagnementsText.append(" (").append(SSFormatters.prix(prix)).append(")");
                }
            }
        }
        panierProduitAccompagnementsTextView.setText(accompagnementsText.toString());
        // With no accompaniment lines the text view is GONE, so it adds no blank space under the
        // name.
        panierProduitAccompagnementsTextView.setVisibility(accompagnementsText.length() > 0 ? VISIBLE : GONE);

        int idProduct = SSJSONUtils.getIntValue(produit, "id_product");
        // Out-of-stock status comes from the shared SSGeolocation set checked against id_product,
        // so it changes the label without touching the line JSON.
        if (SSGeolocation.shared().getUnavailableProducts().contains(idProduct)) {
            panierProduitPrixTextView.setText(context.getString(R.string.victime_de_son_succes));
            panierProduitPrixTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_red));
        } else {
            double total = 0;
            // An unparseable total falls back to 0 and is then shown with the offered label, the
            // same as a real zero total.
            try { total = Double.parseDouble(SSJSONUtils.getStringValue(produit, "total_price_ttc")); } catch (Exception ignored) {}
            panierProduitPrixTextView.setText(total == 0 ? context.getString(R.string.offerts) : SSFormatters.prix(total));
            // The colour is set in both branches, so a row shown in red for an unavailable product
            // turns light again when loaded with an available one.
            panierProduitPrixTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_light));
        }
    }

    /**
     * The gradient fades the last visible line while the list is collapsed.
     */
    public void showGradient(boolean show) {
        panierProduitGradientView.setVisibility(show ? VISIBLE : GONE);
    }
}
