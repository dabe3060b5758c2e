/*
 * Shows one product of a custom-box part with a quantity stepper. The sheet keeps references to
 * the part, the product and the owner's quantity map and never writes to the map itself. The minus
 * and plus buttons call the listener, then reloadQuantite reads the map back to refresh the count
 * and both buttons' visibility. The close button asks the hosting activity to hide its popup.
 */
package com.ixdavan.common.view.carte.custombox;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSGeolocation;

import java.util.HashMap;

/**
 * Small sheet of one piece of a custom box: picture, name, description and its count with minus
 * and plus. The counts are the owner's map, which the listener updates; the sheet reads it back
 * after each tap.
 */
public class SSMiniFicheView extends LinearLayout {

    public interface OnMiniFicheViewListener {
        void moins(SSMiniFicheView miniFicheView, SSProduit produit);
        void plus(SSMiniFicheView miniFicheView, SSProduit produit);
    }

    private final Context context;
    private final SSAccompagnement accompagnement;
    private final SSProduit produit;
    /**
     * Shared with the owner and held by reference, so changes made by the listener or elsewhere
     * show on the next reloadQuantite.
     */
    private final HashMap<SSProduit, Integer> quantites;
    /**
     * An immutable piece keeps at least one unit: its minus button hides at 1 instead of 0.
     */
    private final boolean immutable;
    private final int productMax;

    private Button miniFicheMoinsButton;
    private Button miniFichePlusButton;
    private TextView miniFicheQuantiteTextView;

    private OnMiniFicheViewListener onMiniFicheViewListener;

    /**
     * productMax 0 means the piece has no cap of its own; the part's quantiteMax still applies.
     */
    public SSMiniFicheView(Context context, SSAccompagnement accompagnement, SSProduit produit, HashMap<SSProduit, Integer> quantites, boolean immutable, int productMax) {
        super(context);
        this.context = context;
        this.accompagnement = accompagnement;
        this.produit = produit;
        this.quantites = quantites;
        this.immutable = immutable;
        this.productMax = productMax;
        construct();
    }

    public void setOnMiniFicheViewListener(OnMiniFicheViewListener onMiniFicheViewListener) {
        this.onMiniFicheViewListener = onMiniFicheViewListener;
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_mini_fiche, this, true);

        ImageButton miniFicheCloseButton = view.findViewById(R.id.miniFicheCloseButton);
        ImageView miniFicheImageView = view.findViewById(R.id.miniFicheImageView);
        TextView miniFicheTitleTextView = view.findViewById(R.id.miniFicheTitleTextView);
        TextView miniFicheDescriptionTextView = view.findViewById(R.id.miniFicheDescriptionTextView);
        miniFicheMoinsButton = view.findViewById(R.id.miniFicheMoinsButton);
        miniFicheQuantiteTextView = view.findViewById(R.id.miniFicheQuantiteTextView);
        miniFichePlusButton = view.findViewById(R.id.miniFichePlusButton);

        String url = produit.pictureURL(context, SSPictureType.produitFiche);
        // A null picture URL starts no load and leaves the image view as inflated.
        if (url != null) {
            Glide.with(context).load(url).fitCenter().into(miniFicheImageView);
        }
        miniFicheTitleTextView.setText(produit.getNom());
        miniFicheDescriptionTextView.setText(Html.fromHtml(produit.getDescription()));

        // The context is cast to BaseActivity, whose hidePopupView closes the sheet.
        miniFicheCloseButton.setOnClickListener(v -> ((BaseActivity) context).hidePopupView());
        miniFicheMoinsButton.setOnClickListener(v -> {
            if (onMiniFicheViewListener != null) {
                onMiniFicheViewListener.moins(this, produit);
            }
            // Refreshed after the listener returns, so the count and buttons show the map as the
            // listener left it; without a listener the display stays the same.
            reloadQuantite();
        });
        miniFichePlusButton.setOnClickListener(v -> {
            if (onMiniFicheViewListener != null) {
                onMiniFicheViewListener.plus(this, produit);
            }
            reloadQuantite();
        });

        // The initial count and buttons come from the map as it is when the sheet is built.
        reloadQuantite();
    }

    /**
     * Minus shows above 0, and above 1 for an immutable piece. Plus shows while the part total is
     * under its quantiteMax and the piece under its own cap, for an available piece only.
     */
    private void reloadQuantite() {
        Integer quantiteInt = quantites.get(produit);
        // A product missing from the map counts as 0.
        int quantite = quantiteInt != null ? quantiteInt : 0;

        int total = 0;
        // Only products of this part are summed, so entries for other parts in the same map do not
        // count toward this part's maximum.
        for (SSProduit produitPart : accompagnement.getProduits()) {
            Integer quantitePart = quantites.get(produitPart);
            if (quantitePart != null) {
                total += quantitePart;
            }
        }

        boolean disponible = !SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit());

        miniFicheQuantiteTextView.setText(String.valueOf(quantite));
        // INVISIBLE rather than GONE keeps the count text in place when a button hides.
        miniFicheMoinsButton.setVisibility(quantite > (immutable ? 1 : 0) ? View.VISIBLE : View.INVISIBLE);
        // Example with quantiteMax 3 and productMax 2: counts 2 and 1 in the part give total 3, so
        // plus hides on every piece; counts 1 and 0 give total 1, so plus shows on the piece at 1
        // and would hide once it reaches 2.
        miniFichePlusButton.setVisibility(disponible && total < accompagnement.getQuantiteMax() && (productMax == 0 || quantite < productMax) ? View.VISIBLE : View.INVISIBLE);
    }
}
