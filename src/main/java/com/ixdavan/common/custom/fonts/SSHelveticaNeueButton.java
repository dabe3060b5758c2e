/*
 * A Button drawn with the typeface that SSFonts.getHelveticaneue returns, which construct(Context)
 * applies at the end of each of the three constructors.
 */
package com.ixdavan.common.custom.fonts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixdavan.common.utils.SSFonts;

/**
 * Button in Helvetica Neue.
 */
public class SSHelveticaNeueButton extends Button {

    public SSHelveticaNeueButton(Context context) {
        super(context);
        construct(context);
    }

    public SSHelveticaNeueButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public SSHelveticaNeueButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct(context);
    }

    /**
     * This sets the typeface after Button has applied the layout's attributes and style, so this
     * font takes the place of any given there.
     */
    private void construct(Context context) {
        setTypeface(SSFonts.getHelveticaneue(context));
    }
}
