/*
 * Fills a stars line and a note line from a product's verified-review figures. load() can be
 * called again for another product. The whole view is clickable, and the listener is read at tap
 * time. load() hides the view for a null product, for one whose display flag is off, or for one
 * with no reviews, and shows it again otherwise.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;

import java.util.Locale;

/**
 * Verified reviews of a product: five stars filled up to the rounded average, the average and,
 * when asked, the number of reviews. Hidden for a product without reviews to display. A tap goes
 * to the listener.
 */
public class SSAvisView extends LinearLayout {

    public interface OnAvisViewListener {
        void avisClicked(SSAvisView avisView);
    }

    private static final int NB_ETOILES = 5;

    private final Context context;

    private TextView avisEtoilesTextView;
    private TextView avisNoteTextView;

    private OnAvisViewListener onAvisViewListener;

    public SSAvisView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSAvisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSAvisView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public void setOnAvisViewListener(OnAvisViewListener onAvisViewListener) {
        this.onAvisViewListener = onAvisViewListener;
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_avis, this, true);

        avisEtoilesTextView = view.findViewById(R.id.avisEtoilesTextView);
        avisNoteTextView = view.findViewById(R.id.avisNoteTextView);

        // The click listener is set on the whole view, so a tap anywhere on the stars or the note
        // reaches it.
        setOnClickListener(v -> {
            if (onAvisViewListener != null) {
                onAvisViewListener.avisClicked(this);
            }
        });
    }

    /**
     * For example an average of 4.3 over 12 reviews shows four full stars and "4.3/5 (12 avis)".
     */
    public void load(SSProduit produit, boolean showCount) {
        // A count of zero or less hides the view even when the display flag is on.
        if (produit == null || !produit.isDisplayAvisVerifie() || produit.getCountAvisVerifie() <= 0) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        // The average is rounded to the nearest whole number, so 4.5 gives five full stars and 4.3
        // gives four.
        long pleines = Math.round(produit.getAvgAvisVerifie());
        StringBuilder etoiles = new StringBuilder();
        for (int i = 0; i < NB_ETOILES; i++) {
            // Positions below the rounded average get a full star and the rest get an empty one.
            // Any average above 5 fills all five, and a negative one fills none.
            etoiles.append(i < pleines ? "\u2605" : "\u2606");
        }
        avisEtoilesTextView.setText(etoiles.toString());

        // The format follows the device locale, so the separator may be a comma, as in "4,3/5".
        // One decimal is kept: 4.25 prints as 4.3, while its stars round to four.
        String note = String.format(Locale.getDefault(), "%.1f/%d", produit.getAvgAvisVerifie(), NB_ETOILES);
        if (showCount) {
            // The {{0}} placeholder in the avis_x_avis string is replaced by the review count, and
            // the result is put after the note with a space.
            note = note + " " + context.getString(R.string.avis_x_avis).replace("{{0}}", String.valueOf(produit.getCountAvisVerifie()));
        }
        avisNoteTextView.setText(note);
    }
}
