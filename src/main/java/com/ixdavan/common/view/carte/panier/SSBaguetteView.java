/*
 * Shows a popup message built from one product whose id comes from the configuration key
 * _BAGUETTES_REUTILISABLES_, with that product's price put into the text and its picture beside
 * it. construct inflates the layout and calls reloadDatas once. Every tap target just closes the
 * popup through the hosting BaseActivity, so the context must be a BaseActivity.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;

import java.util.Date;

public class SSBaguetteView extends LinearLayout {

    private final Context context;

    private TextView baguetteMessageTextView;
    private ImageView baguettePictoImageView;

    public SSBaguetteView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSBaguetteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSBaguetteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }

        // Setting ADJUST_RESIZE changes the soft-input mode of the whole activity window, not just
        // this view.
        View view = layoutInflater.inflate(R.layout.view_baguette, this, true);

        ((BaseActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ImageButton baguetteCloseButton = view.findViewById(R.id.baguetteCloseButton);
        LinearLayout baguetteContentLayout = view.findViewById(R.id.baguetteContentLayout);

        baguetteMessageTextView = view.findViewById(R.id.baguetteMessageTextView);
        baguettePictoImageView = view.findViewById(R.id.baguettePictoImageView);

        Button baguetteValiderButton = view.findViewById(R.id.baguetteValiderButton);

        // The close button, the content area and the confirm button all do the same thing.
        baguetteCloseButton.setOnClickListener((v) ->
        {
            closeAction();
        });
        baguetteContentLayout.setOnClickListener((v) ->
        {
            closeAction();
        });
        baguetteValiderButton.setOnClickListener((v) ->
        {
            closeAction();
        });

        reloadDatas();
    }

    /**
     * A missing or non-numeric configuration value leaves idBaguette at 0, and then nothing is
     * filled in; the same happens when no product is found.
     */
    private void reloadDatas() {
        int idBaguette;
        String idBaguetteStr;
        idBaguette = 0;
        idBaguetteStr = SSSetupDAO.configuration(context, "_BAGUETTES_REUTILISABLES_");
        try {
            idBaguette = Integer.parseInt(idBaguetteStr);
        }
        catch (Exception e) {}

        if (idBaguette > 0) {
            SSProduit produit;
            // The product is looked up for the current day, hour and date from SSGeolocation.
            int jourOfWeek = SSGeolocation.shared().currentJour(context);
            int heureOfDay = SSGeolocation.shared().currentHeure(context);
            Date date = SSGeolocation.shared().currentDate(context);
            produit = SSCarteDAO.produit(context, idBaguette, jourOfWeek, heureOfDay, date);
            if (produit != null) {
                String html;

                // message

                html = context.getString(R.string.sushi_shop_s_engage_a_reduire_les_dechets);

                // reduction
                String reduction = SSFormatters.prix(produit.prix());
                // Replaces every {{0}} in the message with the product price as SSFormatters.prix
                // formats it.
                html = html.replace("{{0}}", reduction);

                baguetteMessageTextView.setText(html);

                // picture

                String pictureUrl = produit.pictureURL(context, SSPictureType.produitListe);

                if ((pictureUrl != null) && (pictureUrl.length() > 0)) {
                    Glide.with(context)
                            .load(pictureUrl)
                            .fitCenter()
                            .into(baguettePictoImageView);
                }
                else {
                    // With no picture URL the image is cleared rather than left as the layout
                    // default.
                    baguettePictoImageView.setImageDrawable(null);
                }
            }
        }
    }

    private void closeAction() {
        ((BaseActivity) context).hidePopupView();
    }
}
