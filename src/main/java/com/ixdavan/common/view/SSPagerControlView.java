/*
 * Draws a horizontal, centred row of 8dp round dots with 4dp side margins, one per page, where the
 * dot at the selected index is dark and the others are mid gray. Callers set the count and the
 * selected index, then call create() to rebuild the dots. After a change of selection alone,
 * update() is enough. Neither setter redraws anything by itself.
 */
package com.ixdavan.common.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

/**
 * Page indicator: one dot per page, the dot of the selected page highlighted.
 */
public class SSPagerControlView extends LinearLayout {

    private final Context context;
    /**
     * Read only by create(), so a new count shows only after the next create().
     */
    private int nbItem = 0;
    /**
     * Index of the dark dot, read by update(). Any index outside 0..nbItem-1 leaves every dot
     * gray.
     */
    private int selected = 0;

    public SSPagerControlView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSPagerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSPagerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    private void construct() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setNbItem(int nbItem) {
        this.nbItem = nbItem;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    /**
     * Builds the dots again from the number of pages.
     */
    public void create() {
        removeAllViews();
        // Dot diameter and side margin are both passed through SSUtils.getValueInDP, so they scale
        // with the screen density.
        int size = SSUtils.getValueInDP(context, 8);
        int margin = SSUtils.getValueInDP(context, 4);
        // A single page needs no indicator.
        if (nbItem > 1) {
            for (int i = 0; i < nbItem; i++) {
                View dot = new View(context);
                LayoutParams layoutParams = new LayoutParams(size, size);
                layoutParams.setMargins(margin, 0, margin, 0);
                dot.setLayoutParams(layoutParams);
                addView(dot);
            }
        }
        // A bare View draws nothing, so the dots stay invisible until update() gives each one its
        // oval background.
        update();
    }

    /**
     * Colours the dots after a change of the selected page.
     */
    public void update() {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            // Each dot gets its own new drawable. For example, with nbItem 3 and selected 1 the
            // row reads gray, dark, gray.
            drawable.setColor(ContextCompat.getColor(context, (i == selected) ? R.color.ss_color_dark : R.color.ss_mid_gray));
            getChildAt(i).setBackground(drawable);
        }
    }
}
