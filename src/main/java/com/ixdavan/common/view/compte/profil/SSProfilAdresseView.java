/*
 * Shows a list of address JSON objects on a non-cyclic wheel picker and reports the picked address
 * to a listener. construct inflates the layout and styles the wheel once. loadWithAdresses then
 * copies the given objects into adresses and builds a parallel list of shortened descriptions for
 * the wheel's adapter, so wheel position i refers to adresses.get(i). Picking an item on the wheel
 * calls the registered listener with this view, the matching object and its index.
 */
package com.ixdavan.common.view.compte.profil;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;
import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SSProfilAdresseView extends LinearLayout {

    private final Context context;


    /**
     * Copy of the objects passed to loadWithAdresses, kept in the same order as adressesItems so
     * that wheel positions index straight into it.
     */
    private final List<JSONObject> adresses = new ArrayList<>();
    private final List<String> adressesItems = new ArrayList<>();

    private WheelView adressesWheelView;

    public interface OnProfilAdresseViewListener {
        void selectAdresse(SSProfilAdresseView adresseView, JSONObject adresse, int index);
    }

    /**
     * Optional; while it is null, wheel selections are not reported to anyone.
     */
    private OnProfilAdresseViewListener onProfilAdresseViewListener;

    public void setOnProfilAdresseViewListener(OnProfilAdresseViewListener onProfilAdresseViewListener) {
        this.onProfilAdresseViewListener = onProfilAdresseViewListener;
    }

    public SSProfilAdresseView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSProfilAdresseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSProfilAdresseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    // Construct
    //------------------------------------------------------------------------------------------------------------------------

    /**
     * Construction de la vue
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater nothing is inflated and adressesWheelView stays null.
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.view_adresse_profil, this, true);
        adressesWheelView = view.findViewById(R.id.adressesWheelView);
        adressesWheelView.setLineSpacingMultiplier(2.2f);
        adressesWheelView.setTextSize(20f);
        adressesWheelView.setCyclic(false);
        adressesWheelView.setTextColorCenter(Color.BLACK);
        Typeface typeface = SSFonts.getHelveticaneue(this.context);
        adressesWheelView.setTypeface(typeface);
        adressesWheelView.setOnItemSelectedListener(index -> {
            if (SSProfilAdresseView.this.onProfilAdresseViewListener != null) {
                // The wheel index is used directly on adresses, which works because
                // loadWithAdresses builds the adapter from the same list in the same order.
                SSProfilAdresseView.this.onProfilAdresseViewListener.selectAdresse(SSProfilAdresseView.this, SSProfilAdresseView.this.adresses.get(index), index);
            }
        });
    }

    // Public
    //------------------------------------------------------------------------------------------------------------------------

    /**
     * Initialisation des adresses
     */
    public void loadWithAdresses(List<JSONObject> adresses, int index) {
        // Clearing before the copy makes each call replace the previous addresses rather than
        // append to them.
        this.adresses.clear();
        this.adresses.addAll(adresses);
        try {
            this.adressesItems.clear();
            for (JSONObject adresse : this.adresses) {
                String description = SSJSONUtils.getStringValue(adresse, "description");
                final int maxLength = 30;
                // Long descriptions are cut. A 35-character text keeps its first 30 characters,
                // loses any trailing spaces and gets "..." appended. A text of exactly 30
                // characters is kept as is.
                if (description.length() > maxLength) {
                    description = description.substring(0, maxLength).trim() + "...";
                }
                this.adressesItems.add(description);
            }
            this.adressesWheelView.setAdapter(new ArrayWheelAdapter<>(this.adressesItems));
            // The wheel is positioned on the requested index only after the new adapter holding
            // the fresh items has been set.
            this.adressesWheelView.setCurrentItem(index);
        } catch (Exception e) {
            SSUtils.log("SSProfilAdresseView", "Error loadWithAdresses : " + e.getMessage());
        }
    }
}
