/*
 * Renders one consumable row in the basket: picture, name, a count badge, a price or supplement
 * label, and minus/plus buttons whose taps go to a listener instead of changing the count. The
 * constructors inflate and style the layout. loadConsommable binds a product, records whether it
 * is out of stock and its effective unit price, and wires or disables the buttons. setQuantite and
 * setSupplement read that state to pick the label, so loadConsommable must run first. getQuantite
 * reads the count back from the badge text.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSConsommable;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

public class SSConsommableQuantiteView extends LinearLayout {

    /**
     * Receives the step read from the tapped button's tag, not a new total. The badge only changes
     * when setQuantite is called.
     */
    public interface OnConsommableQuantiteViewListener {
        void quantiteAction(SSConsommableQuantiteView consommableQuantiteView, int quantite);
    }

    private Context context;

    private ImageView consommableQuantitePictoImageView;
    private TextView consommableQuantiteQuantiteTextView;
    private TextView consommableQuantiteNameTextView;
    private TextView consommableQuantiteSupplementTextView;
    private RelativeLayout consommableQuantiteMoinsLayout;
    private RelativeLayout consommableQuantitePlusLayout;

    private SSConsommable consommable;
    /**
     * Effective unit price. It is forced to 0 when the consumable has free quantity, which makes
     * the labels show the included text instead of a price. It stays 0 until loadConsommable runs.
     */
    private double prixTTC = 0;
    /**
     * Set from the geolocation's unavailable-product list at load time. It overrides every label
     * choice below.
     */
    private boolean rupture = false;

    private OnConsommableQuantiteViewListener onConsommableQuantiteViewListener;

    public SSConsommableQuantiteView(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    public SSConsommableQuantiteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSConsommableQuantiteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    public SSConsommable getConsommable() {
        return consommable;
    }

    public void setOnConsommableQuantiteViewListener(OnConsommableQuantiteViewListener onConsommableQuantiteViewListener) {
        this.onConsommableQuantiteViewListener = onConsommableQuantiteViewListener;
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater == null) {
            return;
        }

        View view = layoutInflater.inflate(R.layout.view_consommable_quantite, this, true);

        consommableQuantitePictoImageView = view.findViewById(R.id.consommableQuantitePictoImageView);
        consommableQuantiteQuantiteTextView = view.findViewById(R.id.consommableQuantiteQuantiteTextView);
        consommableQuantiteNameTextView = view.findViewById(R.id.consommableQuantiteNameTextView);
        consommableQuantiteSupplementTextView = view.findViewById(R.id.consommableQuantiteSupplementTextView);
        consommableQuantiteMoinsLayout = view.findViewById(R.id.consommableQuantiteMoinsLayout);
        TextView consommableQuantiteMoinsTextView = view.findViewById(R.id.consommableQuantiteMoinsTextView);
        consommableQuantitePlusLayout = view.findViewById(R.id.consommableQuantitePlusLayout);
        TextView consommableQuantitePlusTextView = view.findViewById(R.id.consommableQuantitePlusTextView);

        // A rounded black badge for the count and outlined transparent circles for minus and plus.
        // Radii and stroke are given in dp and converted for the screen density.
        SSUtils.setCustomBackground(consommableQuantiteQuantiteTextView,Color.BLACK, SSUtils.getValueInDP(context,10));
        SSUtils.setCustomBackground(consommableQuantiteMoinsTextView,Color.TRANSPARENT,SSUtils.getValueInDP(context,20),SSUtils.getValueInDP(context,1), ContextCompat.getColor(context,R.color.ss_color_light));
        SSUtils.setCustomBackground(consommableQuantitePlusTextView,Color.TRANSPARENT,SSUtils.getValueInDP(context,20),SSUtils.getValueInDP(context,1), ContextCompat.getColor(context,R.color.ss_color_light));
    }

    public void loadConsommable(SSConsommable consommable) {
        this.consommable = consommable;
        // Example: quantiteFree 1 with prixTTC 2.5 stores 0 here, so a zero count shows the
        // included text rather than 2.5.
        this.prixTTC = consommable.getQuantiteFree() > 0 ? 0 : consommable.getPrixTTC();

        this.rupture = SSGeolocation.shared().getUnavailableProducts().contains(consommable.getIdProduit());
        // Out-of-stock rows dim both buttons and drop their listeners, so no tap reaches the
        // listener. The else branch restores opacity and listeners, which a reused view needs when
        // it is rebound to an available product.
        if (this.rupture) {
            consommableQuantiteMoinsLayout.setAlpha(0.4f);
            consommableQuantiteMoinsLayout.setOnClickListener(null);

            consommableQuantitePlusLayout.setAlpha(0.4f);
            consommableQuantitePlusLayout.setOnClickListener(null);
        } else {
            consommableQuantiteMoinsLayout.setAlpha(1);
            consommableQuantiteMoinsLayout.setOnClickListener(view -> {
                this.moinsAction();
            });

            consommableQuantitePlusLayout.setAlpha(1);
            consommableQuantitePlusLayout.setOnClickListener(view -> {
                this.plusAction();
            });
        }

        // A null or empty URL clears the image, so the view does not keep the previously bound
        // picture.
        String url = consommable.customPictureURL(context, SSPictureType.consommable);
        if (url != null && url.length() > 0) {
            Glide.with(context).load(url).fitCenter().into(consommableQuantitePictoImageView);
        } else {
            consommableQuantitePictoImageView.setImageDrawable(null);
        }

        // Sauces are marked with an asterisk
        String name = consommable.getNom() + (consommable.getType().contentEquals("_SAUCE_SUCREE_") || consommable.getType().contentEquals("_SAUCE_SALEE_") ? "*" : "");
        consommableQuantiteNameTextView.setText(name);
    }

    /**
     * Out of stock wins first, then a zero supplement, then the extra cost. Example: supplement 0
     * with count 2 shows the included text. Supplement 0 with count 0 and prixTTC 1.5 shows 1.5
     * formatted. Supplement 0.5 shows "(+ ...)". The count is parsed from the badge, so call
     * setQuantite first.
     */
    public void setSupplement(double supplement) {
        if (this.rupture) {
            consommableQuantiteSupplementTextView.setText(context.getString(R.string.victime_de_son_succes));
        } else if (supplement == 0) {
            if (this.getQuantite() > 0 || this.prixTTC == 0) {
                consommableQuantiteSupplementTextView.setText(context.getString(R.string.inclus));
            } else {
                consommableQuantiteSupplementTextView.setText(SSFormatters.prix(this.prixTTC));
            }
        } else {
            consommableQuantiteSupplementTextView.setText("(+ " + SSFormatters.prix(supplement) + ")");
        }
    }

    /**
     * Empty or non-numeric badge text yields 0, because the parse exception is swallowed.
     */
    public int getQuantite() {
        int quantite = 0;
        try {
            quantite = Integer.parseInt(consommableQuantiteQuantiteTextView.getText().toString());
        } catch (Exception ex) {
        }
        return quantite;
    }

    /**
     * A zero count hides the badge and resets the label to the included text or the unit price,
     * overwriting any earlier setSupplement. A non-zero count leaves the label alone. Out of stock
     * hides the badge without updating its text.
     */
    public void setQuantite(int quantite) {
        if (this.rupture) {
            consommableQuantiteQuantiteTextView.setVisibility(GONE);
            consommableQuantiteSupplementTextView.setText(context.getString(R.string.victime_de_son_succes));
        } else {
            consommableQuantiteQuantiteTextView.setText(String.valueOf(quantite));
            if (quantite == 0) {
                consommableQuantiteQuantiteTextView.setVisibility(GONE);
                if(this.prixTTC == 0) {
                    consommableQuantiteSupplementTextView.setText(context.getString(R.string.inclus));
                } else {
                    consommableQuantiteSupplementTextView.setText(SSFormatters.prix(this.prixTTC));
                }
            } else {
                consommableQuantiteQuantiteTextView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * With no listener set, the tap is silently dropped.
     */
    public void quantiteAction(int quantite) {
        if (onConsommableQuantiteViewListener != null) {
            onConsommableQuantiteViewListener.quantiteAction(this, quantite);
        }
    }

    /**
     * The layout must give each button a string tag holding an integer step. It is parsed on every
     * tap, and a missing or non-numeric tag throws.
     */
    public void moinsAction() {
        int quantite = Integer.parseInt((String) consommableQuantiteMoinsLayout.getTag());
        this.quantiteAction(quantite);
    }

    public void plusAction() {
        int quantite = Integer.parseInt((String) consommableQuantitePlusLayout.getTag());
        this.quantiteAction(quantite);
    }
}
