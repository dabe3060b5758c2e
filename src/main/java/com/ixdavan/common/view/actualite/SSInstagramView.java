/*
 * Shows one Instagram item as a card with its large image, an underlined INSTAGRAM label and a
 * title line. construct inflates the layout and keeps the image and the two text views.
 * loadInstagram fills them and may be called again to refill the same card. The class sets no
 * click handling of its own.
 */
package com.ixdavan.common.view.actualite;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSInstagram;

public class SSInstagramView extends LinearLayout {

    private final Context context;
    private ImageView instagramImageView;

    private TextView instagramFlagTextView;
    private TextView instagramTitleTextView;

// LifeCycle
// ------------------------------------------------------------------------------------------------------------------------------------------------

    public SSInstagramView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSInstagramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSInstagramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    /**
     * If the system gives no inflater, nothing is inflated and the three view fields stay null.
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.adapter_produit_instagram, this, true);

        instagramImageView = view.findViewById(R.id.instagramImageView);
        instagramFlagTextView = view.findViewById(R.id.instagramFlagTextView);
        instagramTitleTextView = view.findViewById(R.id.instagramTitleTextView);
    }

// Public
// ------------------------------------------------------------------------------------------------------------------------------------------------

    public void loadInstagram(SSInstagram instagram) {
        // A null item returns without touching the views, so the card keeps its earlier content.
        if (instagram == null) {
            return;
        }

        Glide.with(context).load(instagram.getImageLarge()).into(instagramImageView);

        // Underline label
        SpannableString flagTextSpan = new SpannableString("INSTAGRAM");
        // The underline covers the whole label, from index 0 to its full length of nine
        // characters. Flag 0 sets no span behaviour flags.
        flagTextSpan.setSpan(new UnderlineSpan(), 0, flagTextSpan.length(), 0);
        instagramFlagTextView.setText(flagTextSpan);

        // Title: presentation, else first produit
        if (instagram.getPresentation().length() > 0) {
            // A non-empty presentation is used as the title. An empty one falls back to the first
            // product name, which may itself be empty.
            instagramTitleTextView.setText(instagram.getPresentation());
        } else {
            instagramTitleTextView.setText(instagram.getPremierProduit());
        }
    }

}
