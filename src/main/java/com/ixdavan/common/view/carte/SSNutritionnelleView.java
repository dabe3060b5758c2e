/*
 * Builds the nutrition tab of a product from its SSProduit, in one pass at construction. The
 * energy line converts the product's kilojoules to kilocalories and fills a string template. Then
 * one styled TextView per key of the product's nutritional JSON is created in code and added to
 * the content layout. Only the constructor taking a product loads anything; the XML constructor
 * leaves the views as inflated.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

/**
 * Nutrition tab of the product page: the energy in kJ and kcal, then one line per value of the
 * product's nutritional data, in the order the data gives them.
 */
public class SSNutritionnelleView extends LinearLayout {

    /**
     * 1 kcal = 4.184 kJ.
     */
    private static final double KJ_PAR_KCAL = 4.184;

    private final Context context;

    private TextView nutritionnelleEnergieTextView;
    private LinearLayout nutritionnelleContentLayout;

    public SSNutritionnelleView(Context context, SSProduit produit) {
        super(context);
        this.context = context;
        construct();
        // construct must run first, because loadProduit writes into the views it looks up.
        loadProduit(produit);
    }

    public SSNutritionnelleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_nutritionnelle, this, true);

        nutritionnelleEnergieTextView = view.findViewById(R.id.nutritionnelleEnergieTextView);
        nutritionnelleContentLayout = view.findViewById(R.id.nutritionnelleContentLayout);
    }

    private void loadProduit(SSProduit produit) {
        int kilojoules = produit.getKilojoules();
        // Rounded to the nearest whole kcal: 2092 kJ gives 2092 / 4.184 = 500, and 1000 kJ gives
        // 239.006, shown as 239.
        long kilocalories = Math.round(kilojoules / KJ_PAR_KCAL);
        // The string resource holds {{0}} for the kJ value and {{1}} for the kcal value; each
        // marker is replaced by plain text, so a template without a marker just leaves that number
        // out.
        nutritionnelleEnergieTextView.setText(context.getString(R.string.nutrition_energie_x_kj_y_kcal).replace("{{0}}", String.valueOf(kilojoules)).replace("{{1}}", String.valueOf(kilocalories)));

        // Cleared before the null check, so a product without nutritional data shows the energy
        // line and no rows.
        nutritionnelleContentLayout.removeAllViews();

        JSONObject nutritional = produit.getNutritional();
        if (nutritional == null) {
            return;
        }

        Iterator<String> keys = nutritional.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = SSJSONUtils.getStringValue(nutritional, key);

            // Each row is built in code rather than inflated, so its size, padding, text size and
            // colour are all set here.
            TextView ligne = new TextView(context);
            ligne.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ligne.setPadding(0, SSUtils.getValueInDP(context, 4), 0, SSUtils.getValueInDP(context, 4));
            ligne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            ligne.setTextColor(ContextCompat.getColor(context, R.color.ss_color_light));
            // The raw JSON key is the label, so a key "Sucres" with the value "12 g" gives the
            // line "Sucres : 12 g".
            ligne.setText(String.format(Locale.getDefault(), "%s : %s", key, value));

            nutritionnelleContentLayout.addView(ligne);
        }
    }
}
