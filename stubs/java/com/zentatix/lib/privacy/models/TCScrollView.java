// Stand-in for the consent SDK (com.zentatix.lib.privacy.models, private, not served): a ScrollView that tells its
// listener when its content has been scrolled to the bottom.
package com.zentatix.lib.privacy.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class TCScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener;

    public TCScrollView(Context context) {
        super(context);
    }

    public TCScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener == null || getChildCount() == 0) {
            return;
        }
        View content = getChildAt(getChildCount() - 1);
        if (content.getBottom() - (getHeight() + getScrollY()) <= 0) {
            scrollViewListener.onBottomReached();
        }
    }
}
