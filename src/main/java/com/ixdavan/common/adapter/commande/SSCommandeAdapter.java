/*
 * Shows one row per past-order JSON object, reading date_add, reference, total_paid, vae,
 * id_store, products and invoice_url through SSJSONUtils. The static helpers date, mode and
 * loadProduits do the formatting, and SSEncoursAdapter calls the same helpers, so a change here
 * changes both lists. loadProduits fetches all product ids of an order in one SSCarteDAO call,
 * then builds one text line per order line. Taps go to the listener with the order's JSON or the
 * product, while the invoice button opens SSWebActivity itself with the row's URL.
 */
package com.ixdavan.common.adapter.commande;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.activities.SSWebActivity;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The past orders: date, reference, shop or delivery, total and products (a tap opens the
 * product), with a button to order the same again and, when invoices are on, one to see the
 * invoice.
 */
public class SSCommandeAdapter extends BaseAdapter {

    /**
     * repasserCommande gets the order's JSON object straight from the list. selectProduit gets
     * only products found on the menu.
     */
    public interface OnCommandeAdapterListener {
        void repasserCommande(SSCommandeAdapter commandeAdapter, JSONObject orderData);
        void selectProduit(SSCommandeAdapter commandeAdapter, SSProduit produit);
    }

    private final BaseActivity activity;
    private final List<JSONObject> commandes;
    /**
     * Off by default, so invoice buttons stay hidden until setEnableInvoice(true). It is read at
     * bind time, so rows already drawn change only after notifyDataSetChanged.
     */
    private boolean enableInvoice = false;
    private OnCommandeAdapterListener onCommandeAdapterListener;

    public SSCommandeAdapter(BaseActivity activity, List<JSONObject> commandes) {
        this.activity = activity;
        this.commandes = commandes;
    }

    public void setEnableInvoice(boolean enableInvoice) {
        this.enableInvoice = enableInvoice;
    }

    public void setOnCommandeAdapterListener(OnCommandeAdapterListener onCommandeAdapterListener) {
        this.onCommandeAdapterListener = onCommandeAdapterListener;
    }

    @Override
    public int getCount() {
        return commandes.size();
    }

    @Override
    public Object getItem(int position) {
        return commandes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // There is no holder: children are looked up on every bind. Each text and listener is set
        // again, so a recycled row keeps nothing of its previous order.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.adapter_commande, parent, false);
        }
        final JSONObject commande = commandes.get(position);

        TextView commandeDateTextView = view.findViewById(R.id.commandeDateTextView);
        TextView commandeReferenceTextView = view.findViewById(R.id.commandeReferenceTextView);
        TextView commandeModeTextView = view.findViewById(R.id.commandeModeTextView);
        TextView commandeTotalTextView = view.findViewById(R.id.commandeTotalTextView);
        LinearLayout commandeProduitsLayout = view.findViewById(R.id.commandeProduitsLayout);
        Button commandeRepasserButton = view.findViewById(R.id.commandeRepasserButton);
        Button commandeFactureButton = view.findViewById(R.id.commandeFactureButton);

        commandeDateTextView.setText(date(activity, commande));
        commandeReferenceTextView.setText(SSJSONUtils.getStringValue(commande, "reference"));
        commandeModeTextView.setText(mode(activity, commande));
        commandeTotalTextView.setText(SSFormatters.prix(SSJSONUtils.getDoubleValue(commande, "total_paid")));
        // The product lines are rebuilt on every bind, and each rebuild runs the product lookup
        // again.
        loadProduits(activity, commande, commandeProduitsLayout, produit -> {
            if (onCommandeAdapterListener != null) {
                onCommandeAdapterListener.selectProduit(SSCommandeAdapter.this, produit);
            }
        });

        commandeRepasserButton.setOnClickListener(v -> {
            if (onCommandeAdapterListener != null) {
                onCommandeAdapterListener.repasserCommande(SSCommandeAdapter.this, commande);
            }
        });

        final String invoiceUrl = SSJSONUtils.getStringValue(commande, "invoice_url");
        // For example, with invoices on and an empty invoice_url the button is hidden.
        commandeFactureButton.setVisibility(enableInvoice && invoiceUrl.length() > 0 ? View.VISIBLE : View.GONE);
        // The listener is set even when the button is hidden, and it holds this row's URL.
        commandeFactureButton.setOnClickListener(v -> {
            Intent webIntent = new Intent(activity, SSWebActivity.class);
            webIntent.putExtra("urlString", invoiceUrl);
            activity.startActivity(webIntent);
        });

        return view;
    }

    // Shared with SSEncoursAdapter and SSCommandeSuiviFragment
    //------------------------------------------------------------------------------------------------------------------------

    public interface OnProduitSelectedListener {
        void selectProduit(SSProduit produit);
    }

    /**
     * date_add ("yyyy-MM-dd HH:mm:ss") as "d MMMM yyyy HH:mm"; the raw text when it does not parse.
     */
    public static String date(Context context, JSONObject commande) {
        String dateAdd = SSJSONUtils.getStringValue(commande, "date_add");
        Date date = SSFormatters.date(context, dateAdd, SSFormattersTemplate.yyyyMMddHHmmss);
        // An empty or unparsable date_add is shown exactly as received.
        if (date == null) {
            return dateAdd;
        }
        return SSFormatters.string(context, date, SSFormattersTemplate.dMMMMyyyy) + " " + SSFormatters.string(context, date, SSFormattersTemplate.HH_mm);
    }

    /**
     * "Emporter :" with the shop for a pick-up (vae), "Livraison :" otherwise, with the shop that
     * delivers.
     */
    public static String mode(Context context, JSONObject commande) {
        boolean vae = SSJSONUtils.getBooleanValue(commande, "vae");
        // The prefix depends only on the vae flag. The shop name is added after one space only
        // when the id_store shop is found locally and its name is not empty.
        String mode = context.getString(vae ? R.string.emporter_deux_points : R.string.livraison_deux_points);
        SSShop shop = SSShopDAO.shop(context, SSJSONUtils.getIntValue(commande, "id_store"));
        if (shop != null && shop.getNom().length() > 0) {
            mode += " " + shop.getNom();
        }
        return mode;
    }

    /**
     * One line per product of the order, "quantity x name"; products no longer on the menu are
     * listed by their id and cannot be opened.
     */
    public static void loadProduits(Context context, JSONObject commande, LinearLayout layout, OnProduitSelectedListener listener) {
        // Cleared first because the layout may come from a recycled row; an order with no products
        // leaves it empty.
        layout.removeAllViews();
        JSONArray lignes = SSJSONUtils.getJSONArray(commande, "products");
        if (lignes == null || lignes.length() == 0) {
            return;
        }
        // Collects every line's id in order, duplicates included, so the products are fetched in a
        // single lookup rather than one per line.
        JSONArray ids = new JSONArray();
        for (int i = 0; i < lignes.length(); i++) {
            ids.put(SSJSONUtils.getStringValue(SSJSONUtils.getJSONObject(lignes, i), "id_product"));
        }
        HashMap<String, SSProduit> produits = SSCarteDAO.produitsWithIds(context, ids);

        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < lignes.length(); i++) {
            JSONObject ligne = SSJSONUtils.getJSONObject(lignes, i);
            String idProduit = SSJSONUtils.getStringValue(ligne, "id_product");
            int quantite = SSJSONUtils.getIntValue(ligne, "quantity");
            // Null when the id is not in the returned map, as for a product no longer on the menu.
            final SSProduit produit = produits.get(idProduit);

            TextView ligneTextView = (TextView) inflater.inflate(R.layout.adapter_commande_produit, layout, false);
            // For example, quantity 2 gives "2 x " followed by the product's name, or by the raw
            // id when the product is unknown.
            ligneTextView.setText(quantite + " x " + (produit != null ? produit.getNom() : idProduit));
            // Only known products get a click listener; the other lines stay plain text.
            if (produit != null && listener != null) {
                ligneTextView.setOnClickListener(v -> listener.selectProduit(produit));
            }
            layout.addView(ligneTextView);
        }
    }
}
