/*
 * Lists a product's allergens, read from SSCarteDAO once at construction, as bullet lines in one
 * text view. Only the constructor that takes a product id loads anything; the XML one leaves the
 * text as the layout sets it.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.sqlite.SSCarteDAO;

import java.util.List;

/**
 * Allergens tab of the product page: the allergens the product contains, one per line.
 */
public class SSAllergenesView extends LinearLayout {

    private final Context context;

    private TextView allergenesTextView;

    public SSAllergenesView(Context context, int idProduit) {
        super(context);
        this.context = context;
        construct();
        loadAllergenes(idProduit);
    }

    public SSAllergenesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_allergenes, this, true);

        allergenesTextView = view.findViewById(R.id.allergenesTextView);
    }

    private void loadAllergenes(int idProduit) {
        List<SSAllergene> allergenes = SSCarteDAO.allergenes(context, idProduit);

        StringBuilder texte = new StringBuilder();
        for (SSAllergene allergene : allergenes) {
            // A newline goes only between items, so there is none at the end. Two allergens A and
            // B give "• A\n• B", and an empty list gives an empty text.
            if (texte.length() > 0) {
                texte.append("\n");
            }
            texte.append("• ").append(allergene.getNom());
        }

        allergenesTextView.setText(texte.toString());
    }
}
