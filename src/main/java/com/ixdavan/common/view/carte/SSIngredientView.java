/*
 * Fills two ingredient blocks of a product through SSCarteDAO and hides any block that comes back
 * empty. The constructors only inflate the layout and keep its six views. setIdProduit must be
 * called afterwards: it runs one lookup per block and passes the result, with that block's title
 * and views, to loadBlock.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSIngredient;
import com.ixdavan.common.sqlite.SSCarteDAO;

import java.util.List;

/**
 * Composition tab of the product page: the two ingredient blocks of the product, each under its
 * name. A block without ingredients is hidden.
 */
public class SSIngredientView extends LinearLayout {

    private final Context context;

    private LinearLayout ingredient1Layout;
    private TextView ingredient1TitleTextView;
    private TextView ingredient1TextView;
    private LinearLayout ingredient2Layout;
    private TextView ingredient2TitleTextView;
    private TextView ingredient2TextView;

    public SSIngredientView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSIngredientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        // Attached to this view, so the inflated root is this LinearLayout and the findViewById
        // calls below search its children.
        View view = inflater.inflate(R.layout.view_ingredient, this, true);

        ingredient1Layout = view.findViewById(R.id.ingredient1Layout);
        ingredient1TitleTextView = view.findViewById(R.id.ingredient1TitleTextView);
        ingredient1TextView = view.findViewById(R.id.ingredient1TextView);
        ingredient2Layout = view.findViewById(R.id.ingredient2Layout);
        ingredient2TitleTextView = view.findViewById(R.id.ingredient2TitleTextView);
        ingredient2TextView = view.findViewById(R.id.ingredient2TextView);
    }

    /**
     * Block 1 is column 0 of the product's ingredients, block 2 column 1.
     */
    public void setIdProduit(int idProduit, String ingredient1, String ingredient2) {
        loadBlock(SSCarteDAO.ingredientsInProduit(context, idProduit, 0), ingredient1, ingredient1Layout, ingredient1TitleTextView, ingredient1TextView);
        loadBlock(SSCarteDAO.ingredientsInProduit(context, idProduit, 1), ingredient2, ingredient2Layout, ingredient2TitleTextView, ingredient2TextView);
    }

    /**
     * Shared by both blocks, so the hide, title and join rules are the same for each; the caller
     * passes the views of the block to fill.
     */
    private void loadBlock(List<SSIngredient> ingredients, String titre, LinearLayout layout, TextView titleTextView, TextView textView) {
        if (ingredients.isEmpty()) {
            // GONE rather than INVISIBLE, so an empty block takes no room and the other block
            // moves up.
            layout.setVisibility(View.GONE);
            return;
        }

        // Set back to VISIBLE on each call, since an earlier call with no ingredients may have
        // hidden the block.
        layout.setVisibility(View.VISIBLE);
        titleTextView.setText(titre);
        // A null or empty title hides only the heading; the ingredient text still shows.
        titleTextView.setVisibility(titre != null && titre.length() > 0 ? View.VISIBLE : View.GONE);

        StringBuilder texte = new StringBuilder();
        for (SSIngredient ingredient : ingredients) {
            // The separator goes before every name but the first, so ingredients A, B and C give
            // "A, B, C" with no trailing comma.
            if (texte.length() > 0) {
                texte.append(", ");
            }
            texte.append(ingredient.getNom());
        }
        textView.setText(texte.toString());
    }
}
