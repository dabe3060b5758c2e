package com.ixdavan.common.adapter.menu;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.commons.SSWebViewIndex;

import java.util.List;

/**
 * The numbered index above an instance web view. The pager loops: position p shows item
 * p % items.size(), and there are 200 rounds of items, so the owner can centre on round 100 and
 * swipe both ways. The selected item is drawn larger and in the light colour.
 */
public class SSWebViewPagerAdapter extends PagerAdapter {

    private static final int NB_TOURS = 200;

    private final BaseActivity activity;
    private final List<SSWebViewIndex> items;

    public SSWebViewPagerAdapter(BaseActivity activity, List<SSWebViewIndex> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size() * NB_TOURS;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so a change of selection is redrawn.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SSWebViewIndex item = this.items.get(position % this.items.size());

        TextView textView = new TextView(this.activity);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        textView.setText(item.getTitle());
        if (item.isSelected()) {
            textView.setTextColor(ContextCompat.getColor(this.activity, R.color.ss_color_light));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            textView.setTextColor(ContextCompat.getColor(this.activity, R.color.ss_mid_gray));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            textView.setTypeface(Typeface.DEFAULT);
        }

        container.addView(textView);
        return textView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
