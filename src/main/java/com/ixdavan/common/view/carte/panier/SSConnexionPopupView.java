/*
 * Builds a login-or-sign-up popup from the view_connexion_popup layout and forwards the user's
 * choice to a listener set by the caller. construct inflates the layout into this view, keeps the
 * title and description fields for setTitle and setDescription, and wires the three buttons. Each
 * button first asks the hosting BaseActivity to hide its popup. The connexion and inscription
 * buttons then call the matching listener method with this view; the listener is read at click
 * time, so it can be set or replaced any time before a click.
 */
package com.ixdavan.common.view.carte.panier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;

/**
 * Popup asking a guest to log in or to create an account. Both buttons close the popup before
 * calling the listener.
 */
public class SSConnexionPopupView extends LinearLayout {

    /**
     * Callbacks for the two choices; each receives the popup, so one listener can serve several
     * popups.
     */
    public interface OnConnexionPopupViewListener {
        void connexion(SSConnexionPopupView connexionPopupView);
        void inscription(SSConnexionPopupView connexionPopupView);
    }

    /**
     * Kept to reach the inflater and the hosting activity; every click handler casts it to
     * BaseActivity, so the view must be created with such an activity as its context.
     */
    private final Context context;

    private TextView connexionPopupTitleTextView;
    private TextView connexionPopupDescriptionTextView;

    private OnConnexionPopupViewListener onConnexionPopupViewListener;

    /**
     * All three constructors store the context before construct runs, because construct reads it.
     */
    public SSConnexionPopupView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSConnexionPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSConnexionPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    public void setOnConnexionPopupViewListener(OnConnexionPopupViewListener onConnexionPopupViewListener) {
        this.onConnexionPopupViewListener = onConnexionPopupViewListener;
    }

    /**
     * Works only once construct has inflated the layout, since the text view is looked up there.
     */
    public void setTitle(String title) {
        connexionPopupTitleTextView.setText(title);
    }

    public void setDescription(String description) {
        connexionPopupDescriptionTextView.setText(description);
    }

    private void construct() {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no inflater the view stays empty and its text view fields stay null.
        if (layoutInflater == null) {
            return;
        }

        // Passing true attaches the layout as children of this LinearLayout, and findViewById then
        // searches within it.
        View view = layoutInflater.inflate(R.layout.view_connexion_popup, this, true);

        ImageButton connexionPopupCloseButton = view.findViewById(R.id.connexionPopupCloseButton);
        connexionPopupTitleTextView = view.findViewById(R.id.connexionPopupTitleTextView);
        connexionPopupDescriptionTextView = view.findViewById(R.id.connexionPopupDescriptionTextView);
        Button connexionPopupConnexionButton = view.findViewById(R.id.connexionPopupConnexionButton);
        Button connexionPopupInscriptionButton = view.findViewById(R.id.connexionPopupInscriptionButton);

        // Close only hides the popup; the listener is not told.
        connexionPopupCloseButton.setOnClickListener(v -> ((BaseActivity) context).hidePopupView());

        connexionPopupConnexionButton.setOnClickListener(v -> {
            ((BaseActivity) context).hidePopupView();
            // A null listener is allowed: the popup still closes, and nothing else happens.
            if (onConnexionPopupViewListener != null) {
                onConnexionPopupViewListener.connexion(SSConnexionPopupView.this);
            }
        });

        connexionPopupInscriptionButton.setOnClickListener(v -> {
            ((BaseActivity) context).hidePopupView();
            if (onConnexionPopupViewListener != null) {
                onConnexionPopupViewListener.inscription(SSConnexionPopupView.this);
            }
        });
    }
}
