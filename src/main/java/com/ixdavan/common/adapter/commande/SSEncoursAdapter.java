/*
 * Binds the in-progress orders to rows. It reuses SSCommandeAdapter's static date, mode and
 * loadProduits, so both lists format orders the same way, and adds the order's status field. Each
 * getView rebinds every field and listener without a holder. A tap on a product line goes to the
 * listener's selectProduit. A tap on the follow button or anywhere else on the row goes to
 * selectCommande with that order's JSON.
 */
package com.ixdavan.common.adapter.commande;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSJSONUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * The orders in progress: status, date, reference, shop or delivery, total and products (a tap
 * opens the product); the order itself opens its follow-up.
 */
public class SSEncoursAdapter extends BaseAdapter {

    /**
     * The listener is optional and is checked at click time, so taps are ignored while it is null.
     */
    public interface OnEncoursAdapterListener {
        void selectCommande(SSEncoursAdapter encoursAdapter, JSONObject orderData);
        void selectProduit(SSEncoursAdapter encoursAdapter, SSProduit produit);
    }

    private final BaseActivity activity;
    private final List<JSONObject> commandes;
    private OnEncoursAdapterListener onEncoursAdapterListener;

    public SSEncoursAdapter(BaseActivity activity, List<JSONObject> commandes) {
        this.activity = activity;
        this.commandes = commandes;
    }

    public void setOnEncoursAdapterListener(OnEncoursAdapterListener onEncoursAdapterListener) {
        this.onEncoursAdapterListener = onEncoursAdapterListener;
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
        View view = convertView;
        if (view == null) {
            // Inflated only when no recycled view is given; every field below is set again, so a
            // recycled row shows only the current order.
            view = LayoutInflater.from(activity).inflate(R.layout.adapter_encours, parent, false);
        }
        final JSONObject commande = commandes.get(position);

        TextView encoursStatutTextView = view.findViewById(R.id.encoursStatutTextView);
        TextView encoursDateTextView = view.findViewById(R.id.encoursDateTextView);
        TextView encoursReferenceTextView = view.findViewById(R.id.encoursReferenceTextView);
        TextView encoursModeTextView = view.findViewById(R.id.encoursModeTextView);
        TextView encoursTotalTextView = view.findViewById(R.id.encoursTotalTextView);
        LinearLayout encoursProduitsLayout = view.findViewById(R.id.encoursProduitsLayout);
        Button encoursSuivreButton = view.findViewById(R.id.encoursSuivreButton);

        encoursStatutTextView.setText(SSJSONUtils.getStringValue(commande, "status"));
        encoursDateTextView.setText(SSCommandeAdapter.date(activity, commande));
        encoursReferenceTextView.setText(SSJSONUtils.getStringValue(commande, "reference"));
        encoursModeTextView.setText(SSCommandeAdapter.mode(activity, commande));
        encoursTotalTextView.setText(SSFormatters.prix(SSJSONUtils.getDoubleValue(commande, "total_paid")));
        SSCommandeAdapter.loadProduits(activity, commande, encoursProduitsLayout, produit -> {
            if (onEncoursAdapterListener != null) {
                onEncoursAdapterListener.selectProduit(SSEncoursAdapter.this, produit);
            }
        });

        // One listener serves both the button and the whole row, so either opens the same order,
        // the one held for this position.
        View.OnClickListener suivre = v -> {
            if (onEncoursAdapterListener != null) {
                onEncoursAdapterListener.selectCommande(SSEncoursAdapter.this, commande);
            }
        };
        encoursSuivreButton.setOnClickListener(suivre);
        // The row handles its own clicks, so taps on it reach this listener rather than any item
        // click listener set on the ListView.
        view.setOnClickListener(suivre);

        return view;
    }
}
