/*
 * Renders a cross-selling product button: picture, uppercase name, price or out-of-stock label, a
 * count badge, and minus/plus controls that report remove and add requests to a listener. The
 * constructors inflate and style the layout and wire the controls once. loadProduit binds the
 * product and dims and disables the whole button when the product is unavailable. setQuantite
 * decides which controls show, using a quantity cap and an immutable flag set beforehand through
 * their setters. Tap handlers re-check availability at tap time, and the displayed count changes
 * only through setQuantite.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

public class SSCrossSellingButton extends LinearLayout {

    /**
     * Called once per tap with no amount; the listener reads the product through getProduit.
     */
    public interface OnCrossSellingButtonListener {
        void remove(SSCrossSellingButton crossSellingButton);
        void add(SSCrossSellingButton crossSellingButton);
    }

    private Context context;

    private ImageView crossSellingImageView;
    private RelativeLayout crossSellingMoinsLayout;
    private RelativeLayout crossSellingPlusLayout;
    private TextView crossSellingQuantiteTextView;
    private TextView crossSellingTitleTextView;
    private TextView crossSellingPrixTextView;

    private SSProduit produit;

    /**
     * When true, a count of exactly one hides the minus control, so an immutable item is never
     * offered removal below one.
     */
    private boolean isImmutable = false;
    /**
     * Maximum count before the plus control is hidden. 0 means no cap.
     */
    private int quantiteMax = 0;

    private OnCrossSellingButtonListener onCrossSellingButtonListener;

    public SSCrossSellingButton(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }

    public SSCrossSellingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }

    public SSCrossSellingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.construct();
    }

    public void setImmutable(boolean immutable) {
        isImmutable = immutable;
    }

    public void setQuantiteMax(int quantiteMax) {
        this.quantiteMax = quantiteMax;
    }

    public SSProduit getProduit() {
        return produit;
    }

    /**
     * A tap on the count badge then acts like plus. A later setQuantite with a non-zero count
     * replaces this listener according to the cap.
     */
    public void setAllowQuantityClick(boolean allowQuantityClick) {
        if(allowQuantityClick) {
            crossSellingQuantiteTextView.setOnClickListener(v -> this.crossSellingPlusAction());
        } else {
            crossSellingQuantiteTextView.setOnClickListener(null);
        }
    }

    public void setOnCrossSellingButtonListener(OnCrossSellingButtonListener onCrossSellingButtonListener) {
        this.onCrossSellingButtonListener = onCrossSellingButtonListener;
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater == null) {
            return;
        }

        View view = layoutInflater.inflate(R.layout.view_crossselling_button, this, true);

        crossSellingImageView = view.findViewById(R.id.crossSellingImageView);
        crossSellingMoinsLayout = view.findViewById(R.id.crossSellingMoinsLayout);
        View crossSellingMoinsBackgroundView = view.findViewById(R.id.crossSellingMoinsBackgroundView);
        View crossSellingPlusBackgroundView = view.findViewById(R.id.crossSellingPlusBackgroundView);
        crossSellingPlusLayout = view.findViewById(R.id.crossSellingPlusLayout);
        crossSellingQuantiteTextView = view.findViewById(R.id.crossSellingQuantiteTextView);
        crossSellingTitleTextView = view.findViewById(R.id.crossSellingTitleTextView);
        crossSellingPrixTextView = view.findViewById(R.id.crossSellingPrixTextView);

        // Black circles with a light 1 dp outline for minus and plus, and a light rounded badge
        // for the count. Sizes are in dp.
        SSUtils.setCustomBackground(crossSellingMoinsBackgroundView, Color.BLACK, SSUtils.getValueInDP(context,19), SSUtils.getValueInDP(context,1), ContextCompat.getColor(context,R.color.ss_color_light));
        crossSellingMoinsLayout.setOnClickListener(view1 -> this.crossSellingMoinsAction());

        SSUtils.setCustomBackground(crossSellingPlusBackgroundView, Color.BLACK, SSUtils.getValueInDP(context,19), SSUtils.getValueInDP(context,1), ContextCompat.getColor(context,R.color.ss_color_light));
        crossSellingPlusLayout.setOnClickListener(view12 -> this.crossSellingPlusAction());

        SSUtils.setCustomBackground(crossSellingQuantiteTextView, ContextCompat.getColor(context,R.color.ss_color_light), SSUtils.getValueInDP(context,19));
    }

    /**
     * A null product leaves the previous binding untouched.
     */
    public void loadProduit(SSProduit produit, boolean prixVisible, boolean immutable) {
        if(produit == null) {
            return;
        }
        this.produit = produit;

        String url;
        // Immutable items use the custom picture URL, others the standard one. A null or empty URL
        // clears the image.
        if(immutable) {
            url = produit.customPictureURL(context, SSPictureType.produitListe);
        } else {
            url = produit.pictureURL(context, SSPictureType.produitListe);
        }
        if(url != null && url.length() > 0) {
            Glide.with(context).load(url).fitCenter().into(crossSellingImageView);
        } else {
            crossSellingImageView.setImageDrawable(null);
        }

        crossSellingTitleTextView.setText(produit.getNom().toUpperCase());

        // An unavailable product shows the out-of-stock text in smaller bold type and dims and
        // disables the whole button. Tap handlers still check availability on their own.
        if(SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
            crossSellingPrixTextView.setVisibility(VISIBLE);
            crossSellingPrixTextView.setText(context.getString(R.string.victime_de_son_succes));
            crossSellingPrixTextView.setTypeface(SSFonts.getHelveticaneueBold(context));
            crossSellingPrixTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            this.setAlpha(0.4f);
            this.setEnabled(false);
        } else if(prixVisible) {
            crossSellingPrixTextView.setVisibility(VISIBLE);
            crossSellingPrixTextView.setText(SSFormatters.prix(produit.prix()));
            crossSellingPrixTextView.setTypeface(SSFonts.getHelveticaneue(context));
            crossSellingPrixTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
            this.setAlpha(1f);
            this.setEnabled(true);
        } else {
            // With the price hidden, the opacity and enabled state from any earlier load stay as
            // they were.
            crossSellingPrixTextView.setVisibility(GONE);
        }
    }

    public void loadProduit(SSProduit produit) {
        this.loadProduit(produit, true, false);
    }

    public void showPlusButton(boolean plus) {
        crossSellingPlusLayout.setVisibility(plus ? VISIBLE : GONE);
    }

    /**
     * A zero count hides the badge and minus, and shows plus only if plus is true. A non-zero
     * count shows the badge and applies the cap. Example: quantiteMax 3 and count 3 hides plus and
     * stops the badge from adding. With count 2, both stay active.
     */
    public void setQuantite(int quantite, boolean plus) {
        if(quantite == 0) {
            crossSellingQuantiteTextView.setVisibility(GONE);
            crossSellingMoinsLayout.setVisibility(GONE);
            if(plus) {
                crossSellingPlusLayout.setVisibility(VISIBLE);
            } else {
                crossSellingPlusLayout.setVisibility(GONE);
            }
        } else {
            crossSellingQuantiteTextView.setText(String.valueOf(quantite));
            crossSellingQuantiteTextView.setVisibility(VISIBLE);
            if(quantiteMax != 0 && quantite >= quantiteMax) {
                crossSellingPlusLayout.setVisibility(GONE);
                crossSellingQuantiteTextView.setOnClickListener(null);
            } else {
                crossSellingPlusLayout.setVisibility(VISIBLE);
                crossSellingQuantiteTextView.setOnClickListener(view -> this.crossSellingPlusAction());
            }
            // Example: immutable with count 1 hides minus; with count 2 minus shows again.
            if(isImmutable && quantite == 1) {
                crossSellingMoinsLayout.setVisibility(GONE);
            } else {
                crossSellingMoinsLayout.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * With a zero count this hides the plus control too.
     */
    public void setQuantite(int quantite) {
        this.setQuantite(quantite, false);
    }

    /**
     * Disabling keeps the control visible at half opacity.
     */
    public void enableMoinsButton(boolean enable) {
        if(enable) {
            crossSellingMoinsLayout.setAlpha(1.f);
            crossSellingMoinsLayout.setEnabled(true);
        } else {
            crossSellingMoinsLayout.setAlpha(0.5f);
            crossSellingMoinsLayout.setEnabled(false);
        }
    }

    /**
     * The badge is toggled along with plus, because a badge tap can also add.
     */
    public void enablePlusButton(boolean enable) {
        if(enable) {
            crossSellingPlusLayout.setAlpha(1.f);
            crossSellingPlusLayout.setEnabled(true);
            crossSellingQuantiteTextView.setEnabled(true);
        } else {
            crossSellingPlusLayout.setAlpha(0.5f);
            crossSellingPlusLayout.setEnabled(false);
            crossSellingQuantiteTextView.setEnabled(false);
        }
    }

    /**
     * Requires a loaded product, and re-checks availability at tap time because the list may have
     * changed since loadProduit.
     */
    public void crossSellingMoinsAction() {
        if (SSGeolocation.shared().getUnavailableProducts().contains(this.produit.getIdProduit())) {
            return;
        }
        if(onCrossSellingButtonListener != null) {
            onCrossSellingButtonListener.remove(this);
        }
    }

    /**
     * Shared by the plus control and the count badge. It skips unavailable products and otherwise
     * asks the listener to add one.
     */
    public void crossSellingPlusAction() {
        if (SSGeolocation.shared().getUnavailableProducts().contains(this.produit.getIdProduit())) {
            return;
        }
        if(onCrossSellingButtonListener != null) {
            onCrossSellingButtonListener.add(this);
        }
    }
}
