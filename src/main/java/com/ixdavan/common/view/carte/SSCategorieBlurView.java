/*
 * Inflates view_categorie_blur and keeps its text view, which setInfo fills. It has no buttons or
 * listener; whatever shows or removes it does so from outside.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;

/**
 * Tooltip laid over the blurred product list, pointing at the filter button.
 */
public class SSCategorieBlurView extends RelativeLayout {

    private final Context context;

    private TextView categorieBlurInfoTextView;

    public SSCategorieBlurView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSCategorieBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_categorie_blur, this, true);

        categorieBlurInfoTextView = view.findViewById(R.id.categorieBlurInfoTextView);
    }

    /**
     * Needs the layout inflated by construct, because the text view is only found there.
     */
    public void setInfo(String info) {
        categorieBlurInfoTextView.setText(info);
    }
}
