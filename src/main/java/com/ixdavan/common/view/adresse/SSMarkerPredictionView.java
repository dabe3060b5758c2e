package com.ixdavan.common.view.adresse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ixdavan.common.R;

/**
 * The pin drawn on the address map. It is never shown as a view: SSUtils.createDrawableFromView
 * turns it into the marker's bitmap.
 */
public class SSMarkerPredictionView extends LinearLayout {

    public SSMarkerPredictionView(Context context) {
        super(context);
        construct(context);
    }

    public SSMarkerPredictionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    /**
     * Construit la vue
     */
    private void construct(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        inflater.inflate(R.layout.view_marker_prediction, this, true);
    }
}
