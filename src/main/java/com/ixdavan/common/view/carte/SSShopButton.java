/*
 * Shows one shop as a selectable row. The constructors inflate a fixed layout into this
 * LinearLayout and keep references to its label, closed icon, hours and address views. loadShop
 * fills those views from an SSShop and a closure flag. setSelected switches the label between a
 * highlighted and a plain style, and setLabelSize switches it between a compact and a normal
 * height and text size. Every method after construction works on the view references found during
 * inflation.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSUtils;

public class SSShopButton extends LinearLayout {

    /**
     * Kept for the colour, font, string and dimension lookups done by the later calls.
     */
    private final Context context;

    private TextView shopLabelTextView;
    private ImageView shopHoraireClosedImageView;
    private TextView shopHoraireTextView;
    private TextView shopAdresseTextView;

    /**
     * Selection lives only in this field, because setSelected and isSelected override the View
     * versions without calling the parent implementation.
     */
    private boolean selected = false;

    /**
     * Constructeur de la classe
     *
     * @param context
     */
    public SSShopButton(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Constructeur de la classe
     *
     * @param context
     * @param attrs
     */
    public SSShopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    /**
     * Constructeur de la classe
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public SSShopButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    /**
     * Construit la vue
     */
    private void construct() {
        // All three constructors end here. Passing this as the root with attach set to true puts
        // the inflated children directly inside this layout. If no inflater is returned, the view
        // fields are left unset.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;

        View view = inflater.inflate(R.layout.view_shop_button, this,  true);
        shopLabelTextView = view.findViewById(R.id.shopLabelTextView);
        shopHoraireClosedImageView = view.findViewById(R.id.shopHoraireClosedImageView);
        shopHoraireTextView = view.findViewById(R.id.shopHoraireTextView);
        shopAdresseTextView = view.findViewById(R.id.shopAdresseTextView);
    }

    /**
     * Retourne si le bouton est sélectionné
     * @return
     */
    @Override
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Définit le statut sélectionné
     * @param selected
     */
    @Override
    public void setSelected(boolean selected) {
        // true gives the medium colour with the medium typeface, and false gives dark gray with
        // the light typeface. Calling it again with the same value simply reapplies the style.
        this.selected = selected;
        if (this.selected) {
            shopLabelTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_medium));
            shopLabelTextView.setTypeface(SSFonts.getHelveticaneueMedium(context));
        } else {
            shopLabelTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_dark_gray));
            shopLabelTextView.setTypeface(SSFonts.getHelveticaneueLight(context));
        }
    }

    /**
     * Charge le magasin
     * @param shop
     * @param fermeture
     */
    public void loadShop(SSShop shop, boolean fermeture) {
        shopLabelTextView.setText(shop.getNom());
        shopAdresseTextView.setText(shop.getAdresseWithCity());
        // When fermeture is true, the closed icon is shown and the hours line turns red and shows
        // the exceptional-closure string in place of the shop's hours. Otherwise the icon is set
        // to GONE so it takes no space, and the hours text comes from shop.horaireText.
        if (fermeture) {
            shopHoraireClosedImageView.setVisibility(View.VISIBLE);
            shopHoraireTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_red));
            shopHoraireTextView.setText(context.getString(R.string.exceptionnellement_ferme));
        } else {
            shopHoraireClosedImageView.setVisibility(View.GONE);
            shopHoraireTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_medium));
            shopHoraireTextView.setText(shop.horaireText(context));
        }
    }

    /**
     * Définit si la taille est petite ou normale
     * @param custom
     */
    public void setLabelSize(boolean custom) {
        // custom true gives a compact label 50 dp tall with 16 sp text, and false gives 70 dp with
        // 20 sp. The dp value is converted to pixels by SSUtils.getValueInDP and written into the
        // existing layout params object.
        shopLabelTextView.getLayoutParams().height = SSUtils.getValueInDP(context, custom ? 50 : 70);
        shopLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, custom ? 16f : 20f);
    }
}
