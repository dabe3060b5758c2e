/*
 * Shows a popup asking for a code of a fixed length, titled with the given message. Tapping the
 * description hides the popup and asks the listener for a code. Validating hides the popup and
 * passes the entered text to the listener only when its length equals codeSize; otherwise an alert
 * is shown and an error event is tracked. Each popup action relies on the context being a
 * BaseActivity.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;

public class SSSmsCodeView extends LinearLayout {
    public interface OnSmsCodeViewListener {
        void askCode(SSSmsCodeView smsCodeView);
        void validateCode(SSSmsCodeView smsCodeView, String codeEntered);
    }


    private final Context context;
    private String message;
    private int codeSize;
    private TextView smsCodeTitleTextView;
    private EditText smsCodeEditText;
    private OnSmsCodeViewListener onSmsCodeViewListener;

    public void setOnSmsCodeViewListener(OnSmsCodeViewListener onSmsCodeViewListener) {
        this.onSmsCodeViewListener = onSmsCodeViewListener;
    }


    /**
     * The only constructor that sets message and codeSize. The layout constructors leave message
     * null and codeSize 0, so only an empty entry would then validate.
     */
    public SSSmsCodeView(Context context, String message, int codeSize) {
        super(context);
        this.context = context;
        this.message = message;
        this.codeSize = codeSize;
        construct();
    }

    public SSSmsCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSSmsCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }


    private void construct() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.view_sms_code, this, true);
        ((BaseActivity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ImageButton closeButton = view.findViewById(R.id.smsCodeCloseButton);
        smsCodeTitleTextView = view.findViewById(R.id.smsCodeTitleTextView);
        smsCodeEditText = view.findViewById(R.id.smsCodeEditText);
        TextView smsCodeDescriptionTextView = view.findViewById(R.id.smsCodeDescriptionTextView);
        Button smsCodeValiderButton = view.findViewById(R.id.smsCodeValiderButton);


        closeButton.setOnClickListener(v -> closeAction());

        // The description is parsed as HTML from its own layout text, so markup in that string is
        // rendered. Tapping it triggers codeAction.
        smsCodeDescriptionTextView.setText(Html.fromHtml(smsCodeDescriptionTextView.getText().toString(), 0));
        smsCodeDescriptionTextView.setOnClickListener(v -> codeAction());

        smsCodeValiderButton.setOnClickListener(v -> validerAction());


        reloadDatas();
    }


    private void reloadDatas() {
        smsCodeTitleTextView.setText(message);
    }


    /*
        closeAction:
     */
    private void closeAction() {
        SSUtils.hideKeyboard(context, smsCodeEditText);

        ((BaseActivity)context).hidePopupView();
    }



    /*
        codeAction:
     */
    private void codeAction() {
        // The keyboard and popup are dismissed before askCode is called, so the listener acts with
        // the popup already gone.
        SSUtils.hideKeyboard(context, smsCodeEditText);

        // ------------------------------------------------------------------- hide
        ((BaseActivity)context).hidePopupView();


        if (onSmsCodeViewListener != null) {
            onSmsCodeViewListener.askCode(SSSmsCodeView.this);
        }
    }


    /*
        validerAction:
     */
    public void validerAction() {
        SSUtils.hideKeyboard(context, smsCodeEditText);

        // The length must match exactly, so with codeSize 4 both "123" and "12345" fail. The
        // content itself is not checked, so any four characters pass.
        if (smsCodeEditText.getText().toString().length() == codeSize) {
            // ------------------------------------------------------------------- hide
            ((BaseActivity)context).hidePopupView();


            if (onSmsCodeViewListener != null) {
                onSmsCodeViewListener.validateCode(SSSmsCodeView.this, smsCodeEditText.getText().toString());
            }
        } else {
            ((BaseActivity)context).showAlertDialog(context.getString(R.string.action_impossible), context.getString(R.string.merci_de_saisir_un_code_valide), context.getString(R.string.ok), null);
            // Besides the alert, the failure is tracked under the "erreur" category with the
            // "panier/cvc" path.
            SSTracking.trackEvent(context, "erreur", context.getString(R.string.action_impossible), context.getString(R.string.merci_de_saisir_un_code_valide), "panier/cvc");
        }
    }


}
