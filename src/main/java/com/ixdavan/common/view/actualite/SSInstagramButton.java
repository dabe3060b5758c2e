/*
 * Shows a tappable tile for one Instagram item: its picture, a marker when it lists products and,
 * if asked, the first product name as a title overlay. construct inflates the layout, keeps the
 * four inner views and sends any tap on the whole tile to the listener, which receives only this
 * view. loadInstagram fills the tile from one SSInstagram and sets the marker and title visibility
 * on every call, so a reused tile does not keep the previous item's state.
 */
package com.ixdavan.common.view.actualite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSInstagram;

public class SSInstagramButton extends RelativeLayout {

    public interface OnInstagramButtonListener {
        void clicked(SSInstagramButton instagramButton);
    }

    private final Context context;
    private OnInstagramButtonListener onInstagramButtonListener;

    private ImageView instagramPictureImageView;
    private AppCompatImageView instagramProduitImageView;
    private LinearLayout instagramTitleLayout;
    private TextView instagramTitle1TextView;

// LifeCycle
// ------------------------------------------------------------------------------------------------------------------------------------------------

    public SSInstagramButton(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSInstagramButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSInstagramButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public void setOnInstagramButtonListener(OnInstagramButtonListener onInstagramButtonListener){
        this.onInstagramButtonListener = onInstagramButtonListener;
    }

    /**
     * The tap handler reads the listener field at tap time, so a listener set later still gets
     * taps, and while none is set a tap does nothing.
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.button_instagram, this, true);

        instagramPictureImageView = view.findViewById(R.id.instagramPictureImageView);
        instagramProduitImageView = view.findViewById(R.id.instagramProduitImageView);
        instagramTitleLayout = view.findViewById(R.id.instagramTitleLayout);
        instagramTitle1TextView = view.findViewById(R.id.instagramTitle1TextView);

        setOnClickListener(v -> {
            if (onInstagramButtonListener != null) {
                onInstagramButtonListener.clicked(this);
            }
        });
    }

// Public
// ------------------------------------------------------------------------------------------------------------------------------------------------

    public void loadInstagram(SSInstagram instagram, boolean medium, boolean displayTitles) {
        // A null item returns before any view is touched, leaving whatever the tile showed before.
        if (instagram == null) {
            return;
        }

        // The medium flag picks the medium image, otherwise the small one. The same flag also
        // decides below how the title block is laid out.
        if (medium) {
            Glide.with(context).load(instagram.getImageMedium()).into(instagramPictureImageView);
        } else {
            Glide.with(context).load(instagram.getImageSmall()).into(instagramPictureImageView);
        }

        // The product marker shows only when the products string is non-empty. GONE takes it out
        // of the layout entirely.
        instagramProduitImageView.setVisibility(instagram.getProduits().length() > 0 ? VISIBLE : GONE);

        // The title block shows only when titles are requested and a first product name exists.
        // Otherwise it is removed with GONE.
        if (displayTitles && instagram.getPremierProduit().length() > 0) {
            instagramTitle1TextView.setText(instagram.getPremierProduit());

            instagramTitleLayout.setVisibility(VISIBLE);
            // In medium mode the title block wraps its content and is centred in the tile. In
            // small mode it fills the whole tile. New layout params replace the old ones on each
            // call, so switching modes on a reused tile takes effect.
            if (medium) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                instagramTitleLayout.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                instagramTitleLayout.setLayoutParams(layoutParams);
            }
        } else {
            instagramTitleLayout.setVisibility(GONE);
        }
    }

}
