package com.ixdavan.common.view.carte;

import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;

/**
 * Tooltip laid over the blurred carte: the delivery header is drawn again in clear above a bubble
 * that explains it. A tap anywhere is left to the owner's click listener.
 */
public class SSLivraisonBlurView extends RelativeLayout {

    private final Context context;

    private TextView livraisonBlurTitleTextView;
    private TextView livraisonBlurTextView;
    private TextView livraisonBlurInfoTextView;

    public SSLivraisonBlurView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSLivraisonBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }

        View view = inflater.inflate(R.layout.view_livraison_blur, this, true);

        livraisonBlurTitleTextView = view.findViewById(R.id.livraisonBlurTitleTextView);
        livraisonBlurTextView = view.findViewById(R.id.livraisonBlurTextView);
        livraisonBlurInfoTextView = view.findViewById(R.id.livraisonBlurInfoTextView);
    }

    public void setTitle(String title) {
        livraisonBlurTitleTextView.setText(title);
    }

    public void setText(String text) {
        livraisonBlurTextView.setText(text);
    }

    public void setInfo(String info) {
        livraisonBlurInfoTextView.setText(info);
    }

    /**
     * Shows a formatted message; with linksClickable its links open on tap.
     */
    public void setInfo(Spanned info, boolean linksClickable) {
        livraisonBlurInfoTextView.setText(info);
        if (linksClickable) {
            livraisonBlurInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
