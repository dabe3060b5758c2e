// Stand-in for the phone field library (com.lamudi.phonefield, not served): a row with the default country's
// code and a text field holding the number. getPhoneNumber gives what was typed without spaces, dots,
// dashes or brackets.
package com.lamudi.phonefield;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class PhoneInputLayout extends LinearLayout {

    /** Holds the number's EditText, as the library's text input layout does. */
    public static class TextInputLayout extends FrameLayout {

        private EditText editText;

        public TextInputLayout(Context context) {
            super(context);
        }

        public EditText getEditText() {
            return editText;
        }

        void setEditText(EditText editText) {
            this.editText = editText;
            addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private final TextView countryView;
    private final TextInputLayout textInputLayout;

    public PhoneInputLayout(Context context) {
        this(context, null);
    }

    public PhoneInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        countryView = new TextView(context);
        addView(countryView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textInputLayout = new TextInputLayout(context);
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setSingleLine(true);
        textInputLayout.setEditText(editText);
        addView(textInputLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Shows the country (ISO 3166 code, e.g. "FR") that the number is taken to belong to. */
    public void setDefaultCountry(String countryCode) {
        countryView.setText(countryCode == null ? "" : countryCode.toUpperCase(Locale.ROOT));
    }

    public TextInputLayout getTextInputLayout() {
        return textInputLayout;
    }

    public void setPhoneNumber(String phoneNumber) {
        textInputLayout.getEditText().setText(phoneNumber == null ? "" : phoneNumber);
    }

    public String getPhoneNumber() {
        return textInputLayout.getEditText().getText().toString().replaceAll("[\\s.()\\-]", "");
    }
}
