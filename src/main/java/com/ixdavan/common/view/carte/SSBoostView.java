/*
 * Builds an upsell popup once, at construction, from a single boost: an optional background
 * colour, a picture, a title, an HTML message and an optional button label. Both buttons call
 * BaseActivity.hidePopupView on the context first, so the context must be a BaseActivity. The
 * listener is then given the boost, through boostSelect or boostSkip. The listener is read at tap
 * time and may be set after construction.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

/**
 * Upsell popup shown when a product with a boost is added: the boost's picture, title and
 * message, a button to take the offer and one to add the product alone. Either choice closes the
 * popup and goes to the listener.
 */
public class SSBoostView extends LinearLayout {

    public interface OnBoostViewListener {
        void boostSelect(SSBoostView boostView, SSBoost boost);
        void boostSkip(SSBoostView boostView, SSBoost boost);
    }

    private final Context context;
    private final SSBoost boost;

    private OnBoostViewListener onBoostViewListener;

    public SSBoostView(Context context, SSBoost boost) {
        super(context);
        this.context = context;
        this.boost = boost;
        construct();
    }

    public void setOnBoostViewListener(OnBoostViewListener onBoostViewListener) {
        this.onBoostViewListener = onBoostViewListener;
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_boost, this, true);

        LinearLayout boostContentLayout = view.findViewById(R.id.boostContentLayout);
        ImageView boostImageView = view.findViewById(R.id.boostImageView);
        TextView boostTitreTextView = view.findViewById(R.id.boostTitreTextView);
        TextView boostMessageTextView = view.findViewById(R.id.boostMessageTextView);
        Button boostSelectButton = view.findViewById(R.id.boostSelectButton);
        Button boostSkipButton = view.findViewById(R.id.boostSkipButton);

        // A colour the data gives in a form Color cannot read keeps the layout's own.
        if (boost.getBgColor() != null && boost.getBgColor().length() > 0) {
            try {
                // A missing "#" is added before parsing, so "FF0000" and "#FF0000" give the same
                // colour.
                boostContentLayout.setBackgroundColor(Color.parseColor(boost.getBgColor().startsWith("#") ? boost.getBgColor() : "#" + boost.getBgColor()));
            } catch (Exception e) {
                SSUtils.log("SSBoostView", "Error bgColor : " + boost.getBgColor());
            }
        }

        // The boost picture is an object picture, served like the product pictures.
        String url = new SSProduit().pictureURL(context, SSPictureType.produitListe, boost.getImage());
        // With no picture URL, the image view is GONE so it leaves no empty space in the popup.
        if (url != null) {
            boostImageView.setVisibility(View.VISIBLE);
            // fitCenter shows the whole picture inside the image view, scaled down with its aspect
            // ratio kept.
            Glide.with(context).load(url).fitCenter().into(boostImageView);
        } else {
            boostImageView.setVisibility(View.GONE);
        }

        boostTitreTextView.setText(boost.getTitre());
        // The message is read as HTML; a null message gives an empty text.
        boostMessageTextView.setText(Html.fromHtml(boost.getMessage() != null ? boost.getMessage() : ""));

        // A null or empty cta keeps the button label from the layout.
        if (boost.getCta() != null && boost.getCta().length() > 0) {
            boostSelectButton.setText(boost.getCta());
        }

        // The popup is closed before the listener runs, so the listener is called after the popup
        // is gone.
        boostSelectButton.setOnClickListener(v -> {
            ((BaseActivity) context).hidePopupView();
            if (onBoostViewListener != null) {
                onBoostViewListener.boostSelect(this, boost);
            }
        });
        // Skip follows the same order as select: close first, then tell the listener.
        boostSkipButton.setOnClickListener(v -> {
            ((BaseActivity) context).hidePopupView();
            if (onBoostViewListener != null) {
                onBoostViewListener.boostSkip(this, boost);
            }
        });
    }
}
