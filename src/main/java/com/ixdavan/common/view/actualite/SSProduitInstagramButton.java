/*
 * Shows a tappable product tile: picture, category upper-cased with the device's default locale,
 * name, formatted price and piece count, plus an add label styled as a small coloured button.
 * construct inflates the layout, keeps the image and text views, styles the add label, and sends
 * taps on the whole tile to the listener along with the product last loaded. loadProduit stores
 * the product before anything else and then fills the views, so the product given on tap matches
 * the latest call, even a call with null.
 */
package com.ixdavan.common.view.actualite;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSUtils;

import java.util.Locale;

public class SSProduitInstagramButton extends RelativeLayout {

    public interface OnProduitInstagramButtonListener {
        void clicked(SSProduitInstagramButton produitInstagramButton, SSProduit produit);
    }

    private final Context context;
    private OnProduitInstagramButtonListener onProduitInstagramButtonListener;

    private ImageView produitInstagramPictureImageView;
    private TextView produitInstagramCategorieTextView;
    private TextView produitInstagramTitleTextView;
    private TextView produitInstagramPrixTextView;
    private TextView produitInstagramPiecesTextView;
    /**
     * Product from the latest loadProduit call. It is sent to the listener on tap and may be null.
     */
    private SSProduit produit;

// LifeCycle
// ------------------------------------------------------------------------------------------------------------------------------------------------

    public SSProduitInstagramButton(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSProduitInstagramButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSProduitInstagramButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public void setOnProduitInstagramButtonListener(OnProduitInstagramButtonListener onProduitInstagramButtonListener){
        this.onProduitInstagramButtonListener = onProduitInstagramButtonListener;
    }

    /**
     * If the system gives no inflater, nothing is inflated, the view fields stay null and no click
     * handling is attached.
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.button_produit_instagram, this, true);

        produitInstagramPictureImageView = view.findViewById(R.id.produitInstagramPictureImageView);
        produitInstagramCategorieTextView = view.findViewById(R.id.produitInstagramCategorieTextView);
        produitInstagramTitleTextView = view.findViewById(R.id.produitInstagramTitleTextView);
        produitInstagramPrixTextView = view.findViewById(R.id.produitInstagramPrixTextView);
        produitInstagramPiecesTextView = view.findViewById(R.id.produitInstagramPiecesTextView);

        // SSProduit add
        TextView addTextView = view.findViewById(R.id.produitInstagramAjouterTextView);
        // The add label is looked up only to style it and is not kept in a field. It gets a
        // medium-colour background with 1 dp corners.
        GradientDrawable gradientBackground = new GradientDrawable();
        gradientBackground.setColor(ContextCompat.getColor(context, R.color.ss_color_medium));
        gradientBackground.setCornerRadius(SSUtils.getValueInDP(context, 1));
        addTextView.setBackground(gradientBackground);

        // The stored product is read at tap time, so after a new load a tap reports the new
        // product.
        setOnClickListener(v -> {
            if (onProduitInstagramButtonListener != null) {
                onProduitInstagramButtonListener.clicked(this, produit);
            }
        });
    }

// Public
// ------------------------------------------------------------------------------------------------------------------------------------------------

    public void loadProduit(SSProduit produit) {
        // The product is stored before the null check. Loading null therefore makes taps report
        // null, while the views keep showing the previous product.
        this.produit = produit;
        if (produit == null) {
            return;
        }
        // Picture
        String pictureURL = produit.pictureURL(context, SSPictureType.produitListe);
        // A null or empty URL clears the image, so a reused tile does not keep the previous
        // product's picture.
        if (pictureURL != null && pictureURL.length() > 0) {
            Glide.with(context).load(pictureURL).into(produitInstagramPictureImageView);
        } else {
            produitInstagramPictureImageView.setImageDrawable(null);
        }

        // SSCategorie
        produitInstagramCategorieTextView.setText(produit.getNomCategorieDefault().toUpperCase(Locale.getDefault()));

        // SSProduit name
        produitInstagramTitleTextView.setText(produit.getNom());

        // Prix
        produitInstagramPrixTextView.setText(SSFormatters.prix(produit.prix()));

        // Pieces
        if (produit.getQuantity() == 1) {
            // Only a quantity of exactly 1 uses the singular string. Any other count, including 0,
            // uses the plural string.
            produitInstagramPiecesTextView.setText(context.getString(R.string.une_piece));
        } else {
            // The plural string holds a {{0}} placeholder, and every occurrence of it is replaced
            // by the count, so quantity 6 puts "6" where the placeholder was.
            String piecesString = context.getString(R.string.n_pieces).replace("{{0}}", String.valueOf(produit.getQuantity()));
            produitInstagramPiecesTextView.setText(piecesString);
        }
    }

}
