/*
 * An EditText that adds no behaviour of its own: each of its three constructors passes its
 * arguments straight to the matching EditText constructor, so it acts exactly as a plain EditText.
 */
package com.ixdavan.common.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field of the login and address forms.
 */
public class SSEditText extends EditText {

    public SSEditText(Context context) {
        super(context);
    }

    public SSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
