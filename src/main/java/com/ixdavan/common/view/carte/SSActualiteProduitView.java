/*
 * Builds the product's news list once, at construction, from its own copy of the list it is given.
 * The container comes from view_actualite_produit, and each item adds one row inflated from
 * adapter_actualite_produit. A row shows the title, the short description and the background
 * picture loaded through Glide. A tap on a row sends that row's item to the listener, which may be
 * set after construction. The XML constructor has no list, so it builds an empty container.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.commons.SSPictureType;

import java.util.ArrayList;
import java.util.List;

/**
 * News tab of the product page: one 140dp row per news item linked to the product, picture and
 * title; a tap on a row goes to the listener with its news item.
 */
public class SSActualiteProduitView extends LinearLayout {

    public interface OnActualiteProduitViewListener {
        void selectActualite(SSActualiteProduitView actualiteProduitView, SSActualite actualite);
    }

    private final Context context;

    private LinearLayout actualiteProduitContentLayout;

    /**
     * The view's own list. Later changes to the caller's list do not add or remove rows.
     */
    private final List<SSActualite> actualites = new ArrayList<>();

    private OnActualiteProduitViewListener onActualiteProduitViewListener;

    public SSActualiteProduitView(Context context, List<SSActualite> actualites) {
        super(context);
        this.context = context;
        // A null list gives an empty container with no rows.
        if (actualites != null) {
            this.actualites.addAll(actualites);
        }
        construct();
    }

    public SSActualiteProduitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public void setOnActualiteProduitViewListener(OnActualiteProduitViewListener onActualiteProduitViewListener) {
        this.onActualiteProduitViewListener = onActualiteProduitViewListener;
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_actualite_produit, this, true);

        actualiteProduitContentLayout = view.findViewById(R.id.actualiteProduitContentLayout);

        for (final SSActualite actualite : actualites) {
            // Inflating with attachToRoot false gives the row the container's layout params
            // without adding it yet. The row is added once it is filled.
            View row = inflater.inflate(R.layout.adapter_actualite_produit, actualiteProduitContentLayout, false);

            ImageView actualiteProduitImageView = row.findViewById(R.id.actualiteProduitImageView);
            TextView actualiteProduitTitleTextView = row.findViewById(R.id.actualiteProduitTitleTextView);
            TextView actualiteProduitDescriptionTextView = row.findViewById(R.id.actualiteProduitDescriptionTextView);

            actualiteProduitTitleTextView.setText(actualite.getTitle());
            actualiteProduitDescriptionTextView.setText(actualite.getDescriptionShort());

            String url = actualite.pictureURL(context, SSPictureType.actualiteBackground);
            // With no picture URL, no load is started and the image view keeps what the layout
            // gives it.
            if (url != null) {
                // Centre crop fills the image view and cuts off whatever overflows, keeping the
                // picture's aspect ratio.
                Glide.with(context)
                        .applyDefaultRequestOptions(new RequestOptions().centerCrop())
                        .load(url)
                        .into(actualiteProduitImageView);
            }

            // The listener is read when the tap happens, not when the row is built, so a listener
            // set after construction still gets the taps.
            row.setOnClickListener(v -> {
                if (onActualiteProduitViewListener != null) {
                    onActualiteProduitViewListener.selectActualite(this, actualite);
                }
            });

            actualiteProduitContentLayout.addView(row);
        }
    }
}
