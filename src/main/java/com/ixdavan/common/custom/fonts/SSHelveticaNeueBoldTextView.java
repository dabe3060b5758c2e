/*
 * A TextView drawn with the typeface that SSFonts.getHelveticaneueBold returns; each of its three
 * constructors lets TextView apply the attributes first and then calls construct(Context).
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixdavan.common.utils.SSFonts;

/**
 * TextView in Helvetica Neue Bold.
 */
public class SSHelveticaNeueBoldTextView extends TextView {

    public SSHelveticaNeueBoldTextView(Context context) {
        super(context);
        construct(context);
    }

    public SSHelveticaNeueBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public SSHelveticaNeueBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct(context);
    }

    /**
     * This runs last, so a fontFamily or typeface attribute in the layout has no effect here; a
     * later setTypeface call can still change it.
     */
    private void construct(Context context) {
        setTypeface(SSFonts.getHelveticaneueBold(context));
    }
}
