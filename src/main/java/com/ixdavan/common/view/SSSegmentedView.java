/*
 * Shows a fixed two-segment switch with a count badge, with the segment texts supplied after
 * inflation. The constructors inflate the layout and give the outer frame a black fill, 10 dp
 * corners and a 1 dp grey stroke. They also paint segment one as selected and wire both taps.
 * selectItem1 and selectItem2 repaint the pair and set selectedItem to 0 or 1. item1Action and
 * item2Action wrap those methods, skip a tap on the segment already selected, then notify the
 * listener. reloadBadge works apart from selection and only sets the badge text and visibility.
 */
package com.ixdavan.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

public class SSSegmentedView extends LinearLayout {

    public interface OnSegmentedViewListener {
        void selectItem(SSSegmentedView segmentedView, int itemIndex);
    }

    private final Context context;
    private OnSegmentedViewListener onSegmentedViewListener;

    private TextView segmentedItem1TextView;
    private TextView segmentedItem2TextView;
    private TextView segmentedBadgeTextView;

    /**
     * 0 means the first segment and 1 the second. The default of 0 matches the selected styling
     * that construct gives the first segment.
     */
    private int selectedItem = 0;

    public SSSegmentedView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSSegmentedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSSegmentedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public void setOnSegmentedViewListener(OnSegmentedViewListener onSegmentedViewListener) {
        this.onSegmentedViewListener = onSegmentedViewListener;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Looks up the segment and badge views in the inflated layout and styles them. If the system
     * gives no inflater, nothing is inflated and every view field stays null.
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.view_segmented, this, true);

        LinearLayout segmentedBackgroundLayout = view.findViewById(R.id.segmentedBackgroundLayout);
        segmentedItem1TextView = view.findViewById(R.id.segmentedItem1TextView);
        segmentedItem2TextView = view.findViewById(R.id.segmentedItem2TextView);
        segmentedBadgeTextView = view.findViewById(R.id.segmentedBadgeTextView);

        // Construct background
        GradientDrawable gradientBackground = new GradientDrawable();
        gradientBackground.setColor(Color.BLACK);
        gradientBackground.setCornerRadius(SSUtils.getValueInDP(context, 10));
        gradientBackground.setStroke(SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_mid_gray));
        segmentedBackgroundLayout.setBackground(gradientBackground);

        // This selected style is the same one selectItem1 applies, so the first segment looks
        // selected even before loadWithSegments is called.
        GradientDrawable gradientBackgroundSelected = new GradientDrawable();
        gradientBackgroundSelected.setColor(ContextCompat.getColor(context, R.color.ss_color_light));
        gradientBackgroundSelected.setCornerRadius(SSUtils.getValueInDP(context, 10));
        segmentedItem1TextView.setBackground(gradientBackgroundSelected);
        segmentedItem1TextView.setTextColor(Color.BLACK);
        // Taps go through the action methods rather than the select methods, so the listener hears
        // only about changes made by a tap.
        segmentedItem1TextView.setOnClickListener(v -> item1Action());

        segmentedItem2TextView.setBackgroundColor(Color.TRANSPARENT);
        segmentedItem2TextView.setTextColor(ContextCompat.getColor(context, R.color.ss_mid_gray));
        segmentedItem2TextView.setOnClickListener(v -> item2Action());

        // Round
        GradientDrawable gradientBackgroundBadge = new GradientDrawable();
        // The badge gets its own drawable with 8 dp corners and a black 1 dp stroke. Selection
        // changes never touch it.
        gradientBackgroundBadge.setColor(ContextCompat.getColor(context, R.color.ss_color_light));
        gradientBackgroundBadge.setCornerRadius(SSUtils.getValueInDP(context, 8));
        gradientBackgroundBadge.setStroke(SSUtils.getValueInDP(context, 1), Color.BLACK);
        segmentedBadgeTextView.setBackground(gradientBackgroundBadge);
    }

// Public
// ------------------------------------------------------------------------------------------------------------------------------------------------

    public void loadWithSegments(String item1, String item2) {
        // Setting new texts also resets the selection to the first segment, and the listener is
        // not told.
        segmentedItem1TextView.setText(item1);
        segmentedItem2TextView.setText(item2);

        selectItem1();
    }

    /**
     * Builds a new selected drawable on each call and gives the other segment a transparent
     * background with grey text, so only one segment ever looks selected. A direct call updates
     * selectedItem but does not notify the listener.
     */
    public void selectItem1() {
        selectedItem = 0;

        GradientDrawable gradientBackgroundSelected = new GradientDrawable();
        gradientBackgroundSelected.setColor(ContextCompat.getColor(context, R.color.ss_color_light));
        gradientBackgroundSelected.setCornerRadius(SSUtils.getValueInDP(context, 10));
        segmentedItem1TextView.setBackground(gradientBackgroundSelected);
        segmentedItem1TextView.setTextColor(Color.BLACK);

        segmentedItem2TextView.setBackgroundColor(Color.TRANSPARENT);
        segmentedItem2TextView.setTextColor(ContextCompat.getColor(context, R.color.ss_mid_gray));
    }

    /**
     * Mirror of selectItem1: it sets the index to 1, greys out the first segment and gives the
     * second the rounded light background with black text.
     */
    public void selectItem2() {
        selectedItem = 1;

        segmentedItem1TextView.setBackgroundColor(Color.TRANSPARENT);
        segmentedItem1TextView.setTextColor(ContextCompat.getColor(context, R.color.ss_mid_gray));

        GradientDrawable gradientBackgroundSelected = new GradientDrawable();
        gradientBackgroundSelected.setColor(ContextCompat.getColor(context, R.color.ss_color_light));
        gradientBackgroundSelected.setCornerRadius(SSUtils.getValueInDP(context, 10));
        segmentedItem2TextView.setBackground(gradientBackgroundSelected);
        segmentedItem2TextView.setTextColor(Color.BLACK);
    }

    /**
     * A positive count is shown as its digits, so 5 shows "5". Zero or a negative count hides the
     * badge with INVISIBLE, which keeps its space in the layout, and the old text stays set.
     */
    public void reloadBadge(int byItemCount) {
        if (byItemCount > 0) {
            segmentedBadgeTextView.setVisibility(VISIBLE);
            segmentedBadgeTextView.setText(String.valueOf(byItemCount));
        } else {
            segmentedBadgeTextView.setVisibility(INVISIBLE);
        }
    }

    /**
     * A tap on the first segment is ignored if that segment is already selected. Otherwise the
     * segment is repainted and the listener is given index 0.
     */
    public void item1Action() {
        if (selectedItem == 0) {
            return;
        }

        selectItem1();

        // Delegate
        if (onSegmentedViewListener != null) {
            onSegmentedViewListener.selectItem(this, 0);
        }
    }

    /**
     * Same flow as item1Action for the second segment, reporting index 1 to the listener.
     */
    public void item2Action() {
        if (selectedItem == 1) {
            return;
        }

        selectItem2();

        // Delegate
        if (onSegmentedViewListener != null) {
            onSegmentedViewListener.selectItem(this, 1);
        }
    }
}
