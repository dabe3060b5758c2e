/*
 * Top bar with a title plus back and close buttons that both end in the hosting activity's
 * onBackPressed. construct inflates the layout into this RelativeLayout and wires both buttons to
 * backAction, while setTitle, showBack and hideClose adjust the views afterwards. backAction walks
 * from the view's context through any wrappers to find the activity, so the bar also works when
 * inflated with a wrapped context.
 */
package com.ixdavan.common.view.navigationbar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;

/**
 * Top bar of the secondary activities (card, payment, Edenred pages): title, back button and a
 * close button, both leaving the activity as the system back button does.
 */
public class SSNavigationBarDefaultView extends RelativeLayout {

    /**
     * Used for inflation and by backAction to reach the activity.
     */
    private final Context context;

    private Button navigationBarDefaultBackButton;
    private Button navigationBarDefaultCloseButton;
    private TextView navigationBarDefaultTitleTextView;

    public SSNavigationBarDefaultView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSNavigationBarDefaultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSNavigationBarDefaultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    // Construct
    //------------------------------------------------------------------------------------------------------------------------

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.view_navigation_bar_default, this, true);
        navigationBarDefaultBackButton = view.findViewById(R.id.navigationBarDefaultBackButton);
        navigationBarDefaultCloseButton = view.findViewById(R.id.navigationBarDefaultCloseButton);
        navigationBarDefaultTitleTextView = view.findViewById(R.id.navigationBarDefaultTitleTextView);

        navigationBarDefaultBackButton.setOnClickListener(v -> backAction());
        // Both buttons share one action, so they differ only in which of them the screen shows.
        navigationBarDefaultCloseButton.setOnClickListener(v -> backAction());
    }

    /**
     * Example: with a ContextThemeWrapper around the activity, the loop unwraps it once through
     * getBaseContext and then calls the activity's onBackPressed. If no Activity is found, as with
     * an application context, the click does nothing.
     */
    private void backAction() {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                ((Activity) c).onBackPressed();
                return;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
    }

    // Public
    //------------------------------------------------------------------------------------------------------------------------

    public void setTitle(String title) {
        navigationBarDefaultTitleTextView.setText(title);
    }

    public void showBack(boolean show) {
        // GONE removes the button from the layout rather than only hiding it; passing true shows
        // it again.
        navigationBarDefaultBackButton.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Unlike showBack this only hides; the button is visible after construct until this is called.
     */
    public void hideClose() {
        navigationBarDefaultCloseButton.setVisibility(GONE);
    }
}
