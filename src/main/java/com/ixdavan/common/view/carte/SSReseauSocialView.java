/*
 * Builds the social tab once, at construction, from a list of Instagram posts. The constructor
 * copies the list, then construct inflates one row per post with its text and picture. Each row's
 * click reads the listener at tap time, so setOnReseauSocialViewListener may be called after the
 * rows exist. The XML constructor has no list and builds no rows.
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
import com.ixdavan.common.models.cms.SSInstagram;

import java.util.ArrayList;
import java.util.List;

/**
 * Social tab of the product page: one 140dp row per Instagram post showing the product, picture
 * and text; a tap on a row goes to the listener with its post.
 */
public class SSReseauSocialView extends LinearLayout {

    public interface OnReseauSocialViewListener {
        void selectInstagram(SSReseauSocialView reseauSocialView, SSInstagram instagram);
    }

    private final Context context;

    private LinearLayout reseauSocialContentLayout;

    /**
     * Own copy, so later changes to the caller's list do not alter which posts were built; it is
     * only read during construct.
     */
    private final List<SSInstagram> instagrams = new ArrayList<>();

    private OnReseauSocialViewListener onReseauSocialViewListener;

    public SSReseauSocialView(Context context, List<SSInstagram> instagrams) {
        super(context);
        this.context = context;
        if (instagrams != null) {
            // Filled before construct, which iterates this list; a null list gives an empty tab.
            this.instagrams.addAll(instagrams);
        }
        construct();
    }

    public SSReseauSocialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public void setOnReseauSocialViewListener(OnReseauSocialViewListener onReseauSocialViewListener) {
        this.onReseauSocialViewListener = onReseauSocialViewListener;
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_reseau_social, this, true);

        reseauSocialContentLayout = view.findViewById(R.id.reseauSocialContentLayout);

        for (final SSInstagram instagram : instagrams) {
            // With attachToRoot false the row gets the content layout's layout params without
            // being added yet; addView below adds it once it is filled.
            View row = inflater.inflate(R.layout.adapter_reseau_social, reseauSocialContentLayout, false);

            ImageView reseauSocialImageView = row.findViewById(R.id.reseauSocialImageView);
            TextView reseauSocialTextView = row.findViewById(R.id.reseauSocialTextView);

            reseauSocialTextView.setText(instagram.getPresentation());

            String url = instagram.getImageMedium();
            // Without a URL no load starts and the image view keeps what the row layout gives it.
            if (url != null && url.length() > 0) {
                Glide.with(context)
                        .applyDefaultRequestOptions(new RequestOptions().centerCrop())
                        .load(url)
                        .into(reseauSocialImageView);
            }

            // The listener field is read when the row is tapped, not when it is built, so a
            // listener set later still receives the post; with none set the tap does nothing.
            row.setOnClickListener(v -> {
                if (onReseauSocialViewListener != null) {
                    onReseauSocialViewListener.selectInstagram(this, instagram);
                }
            });

            reseauSocialContentLayout.addView(row);
        }
    }
}
