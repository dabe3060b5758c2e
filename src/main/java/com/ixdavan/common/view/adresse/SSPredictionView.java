/*
 * Fills a search result row whose picto comes from the layout, tinted medium, with a title and an
 * optional description line. Both loaders map their JSON into a title and a description, then hand
 * them to load(), which also hides an empty description. construct() must have inflated
 * view_prediction before any loader runs, because the loaders write into the text views it keeps.
 */
package com.ixdavan.common.view.adresse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;

import org.json.JSONObject;

/**
 * One row of a search result list: a district of the local base, or a Google Places prediction.
 */
public class SSPredictionView extends LinearLayout {

    private final Context context;

    private TextView predictionTitleTextView;
    private TextView predictionDescriptionTextView;

    public SSPredictionView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSPredictionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSPredictionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    /**
     * Construit la vue
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;

        View view = inflater.inflate(R.layout.view_prediction, this, true);
        ImageView predictionPictoImageView = view.findViewById(R.id.predictionPictoImageView);
        predictionPictoImageView.setColorFilter(ContextCompat.getColor(context, R.color.ss_color_medium));
        predictionTitleTextView = view.findViewById(R.id.predictionTitleTextView);
        predictionTitleTextView.setTypeface(SSFonts.getHelveticaneue(context));
        predictionDescriptionTextView = view.findViewById(R.id.predictionDescriptionTextView);
        predictionDescriptionTextView.setTypeface(SSFonts.getHelveticaneueLight(context));
    }

    /**
     * District of SSShopDAO.districts: its name, then its city.
     */
    public void loadDistrict(JSONObject district) {
        // The title is the district's "nom" and the description is its "ville". When the ville is
        // empty, the second line is hidden.
        load(SSJSONUtils.getStringValue(district, "nom"), SSJSONUtils.getStringValue(district, "ville"));
    }

    /**
     * Google Places autocomplete prediction: main text then secondary text when the prediction is
     * structured, else its whole description.
     */
    public void loadPrediction(JSONObject prediction) {
        // The structured part may be absent; the null test below then sends the prediction to the
        // description branch.
        JSONObject structured = SSJSONUtils.getJSONObject(prediction, "structured_formatting");
        String mainText = SSJSONUtils.getStringValue(structured, "main_text");
        // The structured form is used only when it exists and its main_text is not empty.
        if (structured != null && mainText.length() > 0) {
            load(mainText, SSJSONUtils.getStringValue(structured, "secondary_text"));
        } else {
            // Passing "" as the description hides the second line, so the whole description stands
            // alone as the title.
            load(SSJSONUtils.getStringValue(prediction, "description"), "");
        }
    }

    private void load(String title, String description) {
        predictionTitleTextView.setText(title);
        predictionDescriptionTextView.setText(description);
        // The description must not be null, since its length is read. When it is empty the line is
        // GONE and the title stays alone.
        predictionDescriptionTextView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
