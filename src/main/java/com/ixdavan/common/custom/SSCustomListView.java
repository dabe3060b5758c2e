/*
 * A ListView subclass that adds no behaviour; its three constructors only pass their arguments
 * through, so it can be built in code or inflated from XML with or without a default style.
 */
package com.ixdavan.common.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView of the carte and category screens.
 */
public class SSCustomListView extends ListView {

    public SSCustomListView(Context context) {
        super(context);
    }

    public SSCustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSCustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
