/*
 * Shows an info text over the blurred menu with two buttons: one opens a URL and one asks the
 * listener to close the view. setValues() sets the text and the URL, and shows the URL button only
 * when the URL is not empty. The URL is opened with an ACTION_VIEW intent, and any failure to
 * start it is logged.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

/**
 * Tooltip laid over the blurred carte that presents the "mes envies" navigation, with a link to
 * know more when a URL is configured and a button to close it.
 */
public class SSByDesireBlurView extends RelativeLayout {

    public interface OnByDesireBlurViewListener {
        void close(SSByDesireBlurView byDesireBlurView);
    }

    private final Context context;

    private TextView byDesireBlurInfoTextView;
    private Button byDesireBlurPlusButton;

    /**
     * Never null: it starts empty and setValues turns a null URL into "".
     */
    private String url = "";

    private OnByDesireBlurViewListener onByDesireBlurViewListener;

    public SSByDesireBlurView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSByDesireBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public void setOnByDesireBlurViewListener(OnByDesireBlurViewListener onByDesireBlurViewListener) {
        this.onByDesireBlurViewListener = onByDesireBlurViewListener;
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_by_desire_blur, this, true);

        byDesireBlurInfoTextView = view.findViewById(R.id.byDesireBlurInfoTextView);
        byDesireBlurPlusButton = view.findViewById(R.id.byDesireBlurPlusButton);
        Button byDesireBlurOkButton = view.findViewById(R.id.byDesireBlurOkButton);

        // The URL button goes through plusAction, which reads the URL at tap time, so a later
        // setValues changes where it leads.
        byDesireBlurPlusButton.setOnClickListener(v -> plusAction());
        // This view does not remove itself on OK. Closing is left to the listener.
        byDesireBlurOkButton.setOnClickListener(v -> {
            if (onByDesireBlurViewListener != null) {
                onByDesireBlurViewListener.close(this);
            }
        });
    }

    /**
     * The "know more" button shows only when url is not empty.
     */
    public void setValues(String info, String url) {
        this.url = url != null ? url : "";

        byDesireBlurInfoTextView.setText(info);
        // The button is GONE when there is no URL, so it takes no space.
        byDesireBlurPlusButton.setVisibility(this.url.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void plusAction() {
        // This guard also covers a tap before setValues has been called, when the URL is still "".
        if (url.length() == 0) {
            return;
        }

        // If no app can handle the URL, startActivity throws. The exception is caught and only
        // logged, so the tap then does nothing.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            SSUtils.log("SSByDesireBlurView", "Error url : " + url);
        }
    }
}
