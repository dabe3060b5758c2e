/*
 * Builds the bottom navigation bar from five footer items (Actualites, Shop, Carte, Compte,
 * Commandes) plus a numeric badge on the Commandes item. construct inflates the layout, finds the
 * five SSNavigationFooterItemView children and routes each click to the matching action method.
 * Each action method first calls its select method, which clears all five items and highlights
 * one, then notifies the optional listener through the matching callback. The select methods can
 * also be called on their own to highlight an item without notifying anyone. updateLanguage resets
 * the five titles from string resources, and setCommandeBadgeValue shows or hides the badge.
 */
package com.ixdavan.common.view.footer;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

public class SSNavigationFooterView extends LinearLayout {

    private final Context context;

    private SSNavigationFooterItemView navigationFooterActualitesItemView;
    private SSNavigationFooterItemView navigationFooterShopItemView;
    private SSNavigationFooterItemView navigationFooterCarteItemView;
    private SSNavigationFooterItemView navigationFooterCompteItemView;
    private SSNavigationFooterItemView navigationFooterCommandesItemView;

    /**
     * Count badge for the Commandes item. construct sets its background to a rounded shape.
     */
    private TextView navigationFooterCommandesBadgeTextView;

    /**
     * One callback per footer item, each receiving the footer itself. It is invoked only after the
     * item has been highlighted.
     */
    public interface OnNavigationFooterViewListener {
        void selectActualites(SSNavigationFooterView navigationFooterView);
        void selectShop(SSNavigationFooterView navigationFooterView);
        void selectCarte(SSNavigationFooterView navigationFooterView);
        void selectCompte(SSNavigationFooterView navigationFooterView);
        void selectCommandes(SSNavigationFooterView navigationFooterView);
    }

    /**
     * May be null, in which case the action methods only update the highlight.
     */
    private OnNavigationFooterViewListener onNavigationFooterViewListener;

    public void setOnNavigationFooterViewListener(OnNavigationFooterViewListener onNavigationFooterViewListener) {
        this.onNavigationFooterViewListener = onNavigationFooterViewListener;
    }

    public SSNavigationFooterView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSNavigationFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSNavigationFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    // Construct
    //------------------------------------------------------------------------------------------------------------------------

    /**
     * Construction de la vue
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            // Without an inflater none of the item fields are assigned and no click listeners are
            // wired.
            return;
        }
        View view = inflater.inflate(R.layout.view_navigation_footer, this, true);
        this.navigationFooterActualitesItemView = view.findViewById(R.id.navigationFooterActualitesItemView);
        this.navigationFooterShopItemView = view.findViewById(R.id.navigationFooterShopItemView);
        this.navigationFooterCarteItemView = view.findViewById(R.id.navigationFooterCarteItemView);
        this.navigationFooterCompteItemView = view.findViewById(R.id.navigationFooterCompteItemView);
        this.navigationFooterCommandesItemView = view.findViewById(R.id.navigationFooterCommandesItemView);
        this.navigationFooterCommandesBadgeTextView = view.findViewById(R.id.navigationFooterCommandesBadgeTextView);
        // Every item click goes through the public action methods, so a tap and a direct call to
        // one of them behave the same way.
        this.navigationFooterActualitesItemView.setOnClickListener(v -> actualitesAction());
        this.navigationFooterShopItemView.setOnClickListener(v -> shopAction());
        this.navigationFooterCarteItemView.setOnClickListener(v -> carteAction());
        this.navigationFooterCompteItemView.setOnClickListener(v -> compteAction());
        this.navigationFooterCommandesItemView.setOnClickListener(v -> commandesAction());
        // The badge background is built in code: a shape filled with ss_color_light whose corner
        // radius is 10 converted through SSUtils.getValueInDP.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(this.context, R.color.ss_color_light));
        drawable.setCornerRadius(SSUtils.getValueInDP(this.context, 10));
        this.navigationFooterCommandesBadgeTextView.setBackground(drawable);
    }

    // Public
    //------------------------------------------------------------------------------------------------------------------------

    /**
     * Mise à jour des textes
     */
    public void updateLanguage() {
        // Titles are read again from the context's string resources. This overwrites any title set
        // from layout attributes or through load, so the labels follow the strings the context
        // currently resolves.
        this.navigationFooterActualitesItemView.setTitle(this.context.getString(R.string.actualites));
        this.navigationFooterShopItemView.setTitle(this.context.getString(R.string.shops));
        this.navigationFooterCarteItemView.setTitle(this.context.getString(R.string.carte));
        this.navigationFooterCompteItemView.setTitle(this.context.getString(R.string.compte));
        this.navigationFooterCommandesItemView.setTitle(this.context.getString(R.string.commandes));
    }

    /**
     * Désélectionne tous les éléments du menu
     */
    private void deselectItems() {
        // Clearing all five items before highlighting one leaves exactly one item highlighted
        // after each select method runs.
        this.navigationFooterActualitesItemView.setSelected(false);
        this.navigationFooterShopItemView.setSelected(false);
        this.navigationFooterCarteItemView.setSelected(false);
        this.navigationFooterCompteItemView.setSelected(false);
        this.navigationFooterCommandesItemView.setSelected(false);
    }

    /**
     * Selectionne un item
     */
    public void selectActualites() {
        // Only the visuals change here; the listener is not called, which lets the owner sync the
        // highlight without triggering navigation.
        deselectItems();
        this.navigationFooterActualitesItemView.setSelected(true);
    }

    /**
     * Selectionne un item
     */
    public void selectShop() {
        deselectItems();
        this.navigationFooterShopItemView.setSelected(true);
    }

    /**
     * Selectionne un item
     */
    public void selectCarte() {
        deselectItems();
        this.navigationFooterCarteItemView.setSelected(true);
    }

    /**
     * Selectionne un item
     */
    public void selectCompte() {
        deselectItems();
        this.navigationFooterCompteItemView.setSelected(true);
    }

    /**
     * Selectionne un item
     */
    public void selectCommandes() {
        deselectItems();
        this.navigationFooterCommandesItemView.setSelected(true);
    }

    /**
     * Valeur du badge commandes
     */
    public void setCommandeBadgeValue(int value) {
        // Only positive counts show the badge: 3 displays "3", while 0 or any negative value hides
        // it with GONE and leaves the previous text in place.
        if (value > 0) {
            this.navigationFooterCommandesBadgeTextView.setVisibility(VISIBLE);
            this.navigationFooterCommandesBadgeTextView.setText(String.valueOf(value));
        } else {
            this.navigationFooterCommandesBadgeTextView.setVisibility(GONE);
        }
    }

    /**
     * Callbacks sur cliques
     */
    public void actualitesAction() {
        // The highlight is updated before the listener runs, so the callback already sees the new
        // selection. The four other action methods follow the same order.
        selectActualites();
        if (this.onNavigationFooterViewListener != null) {
            this.onNavigationFooterViewListener.selectActualites(this);
        }
    }

    public void shopAction() {
        selectShop();
        if (this.onNavigationFooterViewListener != null) {
            this.onNavigationFooterViewListener.selectShop(this);
        }
    }

    public void carteAction() {
        selectCarte();
        if (this.onNavigationFooterViewListener != null) {
            this.onNavigationFooterViewListener.selectCarte(this);
        }
    }

    public void compteAction() {
        selectCompte();
        if (this.onNavigationFooterViewListener != null) {
            this.onNavigationFooterViewListener.selectCompte(this);
        }
    }

    public void commandesAction() {
        // Like the other actions, this works even when no listener is set, because the null check
        // only skips the notification.
        selectCommandes();
        if (this.onNavigationFooterViewListener != null) {
            this.onNavigationFooterViewListener.selectCommandes(this);
        }
    }
}
