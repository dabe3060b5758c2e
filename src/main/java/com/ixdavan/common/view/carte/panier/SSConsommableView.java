/*
 * Renders one accompaniment row: picture, name, a count badge, a price or supplement label, and
 * minus/plus buttons whose taps go to a listener rather than changing the count. The constructors
 * inflate the layout, give the badge and buttons rounded backgrounds, and wire both buttons once.
 * loadConsommable records the out-of-stock flag and effective unit price that setQuantite and
 * setSupplement use to choose the label, so it must run before them. getQuantite reads the count
 * back from the badge text, and each button's step comes from a string tag on its layout.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

public class SSConsommableView extends LinearLayout {

    /**
     * Receives the step from the tapped button's tag, not a resulting total.
     */
    public interface OnConsommableViewListener {
        void quantiteAction(SSConsommableView consommableView, int quantite);
    }

    private Context context;

    private ImageView consommablePictoImageView;
    private TextView consommableQuantiteTextView;
    private TextView consommableAccompagnementTextView;
    private TextView consommableSupplementTextView;
    private RelativeLayout consommableMoinsLayout;
    private RelativeLayout consommablePlusLayout;
    private View consommableVerticalSeparatorView;

    /**
     * Zero when the consumable has free quantity, and zero before any load. A zero value makes a
     * zero count show the included text.
     */
    private double prixTTC = 0;
    /**
     * Captured at load time from the geolocation's unavailable-product list. Later label updates
     * check it first.
     */
    private boolean rupture = false;

    private OnConsommableViewListener onConsommableViewListener;

    public SSConsommableView(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    public SSConsommableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSConsommableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    public void setOnConsommableViewListener(OnConsommableViewListener onConsommableViewListener) {
        this.onConsommableViewListener = onConsommableViewListener;
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater == null) {
            return;
        }

        View view = layoutInflater.inflate(R.layout.view_consommable, this, true);

        consommablePictoImageView = view.findViewById(R.id.consommablePictoImageView);
        consommableQuantiteTextView = view.findViewById(R.id.consommableQuantiteTextView);
        consommableAccompagnementTextView = view.findViewById(R.id.consommableAccompagnementTextView);
        consommableSupplementTextView = view.findViewById(R.id.consommableSupplementTextView);
        consommableMoinsLayout = view.findViewById(R.id.consommableMoinsLayout);
        TextView consommableMoinsTextView = view.findViewById(R.id.consommableMoinsTextView);
        consommablePlusLayout = view.findViewById(R.id.consommablePlusLayout);
        TextView consommablePlusTextView = view.findViewById(R.id.consommablePlusTextView);
        consommableVerticalSeparatorView = view.findViewById(R.id.consommableVerticalSeparatorView);

        // The light badge uses a 9 dp radius and the black buttons a 13 dp radius, converted for
        // the screen density.
        GradientDrawable quantite = new GradientDrawable();
        quantite.setColor(ContextCompat.getColor(context,R.color.ss_color_light));
        quantite.setCornerRadius(SSUtils.getValueInDP(context,9));
        consommableQuantiteTextView.setBackground(quantite);

        // Wired once here and never replaced. loadConsommable changes only labels and images, not
        // these listeners.
        consommableMoinsLayout.setOnClickListener(view1 -> this.moinsAction());
        GradientDrawable moins = new GradientDrawable();
        moins.setColor(Color.BLACK);
        moins.setCornerRadius(SSUtils.getValueInDP(context,13));
        consommableMoinsTextView.setBackground(moins);

        consommablePlusLayout.setOnClickListener(view12 -> this.plusAction());
        GradientDrawable plus = new GradientDrawable();
        plus.setColor(Color.BLACK);
        plus.setCornerRadius(SSUtils.getValueInDP(context,13));
        consommablePlusTextView.setBackground(plus);
    }

    public void loadConsommable(SSConsommable consommable, boolean supplement) {
        this.rupture = SSGeolocation.shared().getUnavailableProducts().contains(consommable.getIdProduit());

        // Example: quantiteFree 2 stores 0 whatever prixTTC is, so the row reads as included.
        this.prixTTC = consommable.getQuantiteFree() > 0 ? 0 : consommable.getPrixTTC();

        // Uses the product's standard picture URL. A null or empty result clears the image left
        // from the previous binding.
        String url = consommable.pictureURL(context, SSPictureType.consommable);
        if (url != null && url.length() > 0) {
            Glide.with(context).load(url).fitCenter().into(consommablePictoImageView);
        } else {
            consommablePictoImageView.setImageDrawable(null);
        }
        // Sauces are marked with an asterisk
        String name = consommable.getNom() + (consommable.getType().contentEquals("_SAUCE_SUCREE_") || consommable.getType().contentEquals("_SAUCE_SALEE_") ? "*" : "");
        consommableAccompagnementTextView.setText(name);
        // INVISIBLE keeps the separator's space, so rows line up whether or not a supplement is
        // shown.
        consommableVerticalSeparatorView.setVisibility(supplement ? VISIBLE : INVISIBLE);
    }

    /**
     * Returns 0 for empty or non-numeric badge text, since the parse exception is swallowed.
     */
    public int getQuantite() {
        int quantite = 0;
        try {
            quantite = Integer.parseInt(consommableQuantiteTextView.getText().toString());
        } catch (Exception ex) {
        }
        return quantite;
    }

    /**
     * A zero count hides the badge and rewrites the label with the included text or the unit
     * price. A positive count only updates and shows the badge. Out of stock hides the badge and
     * leaves its old text.
     */
    public void setQuantite(int quantite) {
        if (this.rupture) {
            consommableQuantiteTextView.setVisibility(GONE);
            consommableSupplementTextView.setText(context.getString(R.string.victime_de_son_succes));
        } else {
            consommableQuantiteTextView.setText(String.valueOf(quantite));
            if (quantite == 0) {
                consommableQuantiteTextView.setVisibility(GONE);
                if(this.prixTTC == 0) {
                    consommableSupplementTextView.setText(context.getString(R.string.inclus));
                } else {
                    consommableSupplementTextView.setText(SSFormatters.prix(this.prixTTC));
                }
            } else {
                consommableQuantiteTextView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Example: supplement 0 with count 3 shows the included text. With count 0 and prixTTC 2, it
     * shows 2 formatted. Supplement 1.2 shows "(+ ...)". The count comes from the badge, so call
     * setQuantite first.
     */
    public void setSupplement(double supplement) {
        if (this.rupture) {
            consommableSupplementTextView.setText(context.getString(R.string.victime_de_son_succes));
        } else if (supplement == 0) {
            if (this.getQuantite() > 0 || this.prixTTC == 0) {
                consommableSupplementTextView.setText(context.getString(R.string.inclus));
            } else {
                consommableSupplementTextView.setText(SSFormatters.prix(this.prixTTC));
            }
        } else {
            consommableSupplementTextView.setText("(+ " + SSFormatters.prix(supplement) + ")");
        }
    }

    /**
     * Forwards the step only if a listener is registered.
     */
    public void quantiteAction(int quantite) {
        if (onConsommableViewListener != null) {
            onConsommableViewListener.quantiteAction(this, quantite);
        }
    }

    /**
     * Each button's layout tag must be a string holding an integer step. It is parsed on every
     * tap.
     */
    public void moinsAction() {
        int quantite = Integer.parseInt((String) consommableMoinsLayout.getTag());
        this.quantiteAction(quantite);
    }

    public void plusAction() {
        int quantite = Integer.parseInt((String) consommablePlusLayout.getTag());
        this.quantiteAction(quantite);
    }
}
