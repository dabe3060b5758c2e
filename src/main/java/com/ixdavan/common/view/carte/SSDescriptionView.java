package com.ixdavan.common.view.carte;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;

/**
 * Description tab of the product page: the text cut to a few lines, opened in full and closed
 * again by clickAction (the page's swipe overlay forwards taps to it).
 */
public class SSDescriptionView extends LinearLayout {

    private static final int LIGNES_FERMEE = 5;

    private final Context context;

    private TextView descriptionTextView;
    private TextView descriptionPlusTextView;

    private boolean ouverte = false;

    public SSDescriptionView(Context context, String description) {
        super(context);
        this.context = context;
        construct();
        loadDescription(description);
    }

    public SSDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_description, this, true);

        descriptionTextView = view.findViewById(R.id.descriptionTextView);
        descriptionPlusTextView = view.findViewById(R.id.descriptionPlusTextView);

        descriptionPlusTextView.setOnClickListener(v -> clickAction());
    }

    /**
     * The text may hold HTML tags. The "more" label shows only when the text is longer than the
     * closed height.
     */
    private void loadDescription(String description) {
        descriptionTextView.setText(Html.fromHtml(description != null ? description : ""));
        descriptionTextView.setMaxLines(LIGNES_FERMEE);

        descriptionTextView.post(() -> {
            boolean coupee = descriptionTextView.getLayout() != null && descriptionTextView.getLineCount() > LIGNES_FERMEE;
            descriptionPlusTextView.setVisibility(coupee || ouverte ? View.VISIBLE : View.GONE);
        });
        reloadPlus();
    }

    /**
     * Opens the whole text, or closes it back to the first lines.
     */
    public void clickAction() {
        ouverte = !ouverte;
        descriptionTextView.setMaxLines(ouverte ? Integer.MAX_VALUE : LIGNES_FERMEE);
        reloadPlus();
    }

    private void reloadPlus() {
        descriptionPlusTextView.setText(context.getString(ouverte ? R.string.en_voir_moins : R.string.description_en_voir_plus));
    }
}
