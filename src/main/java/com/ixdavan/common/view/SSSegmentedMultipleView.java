/*
 * Shows a row of segments built at run time from a list of labels, with at most one segment
 * highlighted. The constructors inflate a layout and give its inner container a rounded
 * background. loadWithSegments then rebuilds one text view per label inside that container and
 * highlights the first. Taps go through itemAction, which ignores a tap on the current segment,
 * repaints through selectItem and only then notifies the listener. selectItem on its own repaints
 * without notifying. The label list, the text-view list and selectedItem must stay in step,
 * because each text view's tag is its index into both lists.
 */
package com.ixdavan.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueMediumTextView;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

public class SSSegmentedMultipleView extends LinearLayout {

    public interface OnSegmentedMultipleViewListener {
        void selectItem(SSSegmentedMultipleView segmentedMultipleView, int itemIndex);
    }

    private final Context context;
    private OnSegmentedMultipleViewListener onSegmentedMultipleViewListener;
    /**
     * Copy of the labels from the latest loadWithSegments call, replaced as a whole on each load.
     */
    private final List<String> items = new ArrayList<>();
    private LinearLayout segmentedMultipleBackgroundLayout;
    /**
     * Text views in display order, where entry i shows items.get(i) and carries tag i.
     */
    private final List<TextView> itemsTextViews = new ArrayList<>();
    /**
     * Index of the highlighted segment. It starts at 0 and changes only through selectItem, which
     * rejects out-of-range values.
     */
    private int selectedItem = 0;

    public SSSegmentedMultipleView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSSegmentedMultipleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSSegmentedMultipleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setOnSegmentedMultipleViewListener(OnSegmentedMultipleViewListener onSegmentedMultipleViewListener) {
        this.onSegmentedMultipleViewListener = onSegmentedMultipleViewListener;
    }

    /**
     * Inflates the layout into this view and keeps the inner container that segments are added to.
     * If the system gives no inflater, nothing is inflated and the container stays null.
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.view_segmented_multiple, this, true);

        segmentedMultipleBackgroundLayout = view.findViewById(R.id.segmentedMultipleBackgroundLayout);

        // Construct background
        SSUtils.setCustomBackground(segmentedMultipleBackgroundLayout, ContextCompat.getColor(context, R.color.ss_color_background), SSUtils.getValueInDP(context, 22));
    }

// Public
// ------------------------------------------------------------------------------------------------------------------------------------------------

    public void loadWithSegments(List<String> itemsSegments) {
        // The labels are copied into this view's own list, so later changes to the caller's list
        // do not alter the stored items.
        items.clear();
        items.addAll(itemsSegments);

        // Views and list are cleared together, so reloading from three labels to two leaves no
        // stale third segment and tags restart at 0.
        segmentedMultipleBackgroundLayout.removeAllViews();
        itemsTextViews.clear();

        // One listener is shared by every segment. It reads the tapped view's tag, set below to
        // the loop index, to know which segment was hit.
        OnClickListener onClickListener = view -> itemAction((int)view.getTag());
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);

            SSHelveticaNeueMediumTextView itemTextView = new SSHelveticaNeueMediumTextView(context);
            itemTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            // Each segment is at least 110 dp wide with 20 dp side padding, so a short label still
            // gets a full-size tap area. A longer label widens its segment because the width wraps
            // the content.
            itemTextView.setMinWidth(SSUtils.getValueInDP(context, 110));
            itemTextView.setPadding(SSUtils.getValueInDP(context, 20), 0, SSUtils.getValueInDP(context, 20), 0);
            itemTextView.setGravity(Gravity.CENTER);
            itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            itemTextView.setTextColor(Color.WHITE);
            itemTextView.setText(item);
            itemTextView.setTag(i);
            itemTextView.setOnClickListener(onClickListener);

            segmentedMultipleBackgroundLayout.addView(itemTextView);
            itemsTextViews.add(itemTextView);
        }

        // A reload resets the highlight to the first segment without calling the listener. With an
        // empty list, selectItem rejects 0 and selectedItem keeps its previous value.
        selectItem(0);
    }

    /**
     * Highlights one segment by clearing every segment's background and then giving the chosen one
     * a rounded medium-colour background. An out-of-range index, such as 3 when three segments
     * exist, leaves everything unchanged. The listener is not called.
     */
    public void selectItem(int item) {
        if (item < 0 || item >= itemsTextViews.size()) {
            return;
        }
        selectedItem = item;

        for (TextView itemTextView : itemsTextViews) {
            itemTextView.setBackgroundColor(Color.TRANSPARENT);
        }

        TextView selectedItemTextView = itemsTextViews.get(item);
        SSUtils.setCustomBackground(selectedItemTextView, ContextCompat.getColor(context, R.color.ss_color_medium), SSUtils.getValueInDP(context, 22));
    }

    /**
     * Handles a tap. A tap on the segment already selected does nothing. Otherwise the highlight
     * moves first and the listener gets the new index, so for a tag-derived index getSelectedItem
     * already returns it inside the callback.
     */
    public void itemAction(int clickedItem) {
        if (selectedItem == clickedItem) {
            return;
        }

        selectItem(clickedItem);

        // Delegate
        if (onSegmentedMultipleViewListener != null) {
            onSegmentedMultipleViewListener.selectItem(this, clickedItem);
        }
    }

}
