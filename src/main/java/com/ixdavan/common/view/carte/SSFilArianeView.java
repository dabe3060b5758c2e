package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

/**
 * Breadcrumb of a step by step flow: a title over one bar per step, the steps up to the current
 * one lit.
 */
public class SSFilArianeView extends LinearLayout {

    private final Context context;

    private TextView filArianeTitleTextView;
    private LinearLayout filArianeStepsLayout;

    public SSFilArianeView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSFilArianeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSFilArianeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_fil_ariane, this, true);

        filArianeTitleTextView = view.findViewById(R.id.filArianeTitleTextView);
        filArianeStepsLayout = view.findViewById(R.id.filArianeStepsLayout);
    }

    /**
     * Shows the title and nbSteps bars; the bars 0 to currentStep are lit. For example 4 steps
     * with currentStep 1 light the first two bars.
     */
    public void load(String title, int nbSteps, int currentStep) {
        filArianeTitleTextView.setText(title);

        filArianeStepsLayout.removeAllViews();

        for (int i = 0; i < nbSteps; i++) {
            View step = new View(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, SSUtils.getValueInDP(context, 3), 1);
            params.setMargins(i > 0 ? SSUtils.getValueInDP(context, 4) : 0, 0, 0, 0);
            step.setLayoutParams(params);
            step.setBackgroundColor(ContextCompat.getColor(context, i <= currentStep ? R.color.ss_color_light : R.color.ss_color_medium));

            filArianeStepsLayout.addView(step);
        }
    }
}
