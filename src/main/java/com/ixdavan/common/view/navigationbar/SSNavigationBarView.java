/*
 * Builds the top bar from the view_navigation_bar layout and routes its taps. Back and close both
 * ask the hosting Activity to go back, the menu button asks a BaseActivity to show its menu, and a
 * title tap goes to the listener set with setOnNavigationBarViewListener. The Activity is found by
 * unwrapping the Context given at construction, so a bar inflated with a wrapped context still
 * reaches it. setTitle shows a plain title with no status line, while setComeInTitle and
 * setMySushiTitle put a first name above a status line and can fade the title in.
 */
package com.ixdavan.common.view.navigationbar;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.commons.SSComeInStatus;

/**
 * Top bar of the screens: title (or the customer's name with his loyalty status), a back button
 * for child screens, a close button for the screens shown over the others and the button of the
 * side menu. A tap on the title is passed to the listener (BaseActivity offers to change account).
 */
public class SSNavigationBarView extends RelativeLayout {

    /**
     * Receives title taps from the title layout's click listener, with the tapped bar as argument,
     * so one listener can tell several bars apart.
     */
    public interface OnNavigationBarViewListener {
        void titleClicked(SSNavigationBarView navigationBarView);
    }

    /**
     * Stored before construct() runs because construct, getActivity and setComeInTitle all read
     * it.
     */
    private final Context context;
    /**
     * Null until set, and a title tap is then ignored.
     */
    private OnNavigationBarViewListener onNavigationBarViewListener;

    /**
     * These six views are bound in construct and stay null when no inflater is found.
     */
    private Button navigationBarBackButton;
    private Button navigationBarCloseButton;
    private Button navigationBarMenuButton;
    private LinearLayout navigationBarTitleLayout;
    private TextView navigationBarTitleTextView;
    private TextView navigationBarStatusTextView;

    /**
     * Each constructor stores the context before calling construct, since construct reads it.
     */
    public SSNavigationBarView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSNavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSNavigationBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    /**
     * Replaces any earlier listener; passing null stops title taps being forwarded.
     */
    public void setOnNavigationBarViewListener(OnNavigationBarViewListener onNavigationBarViewListener) {
        this.onNavigationBarViewListener = onNavigationBarViewListener;
    }

    // Construct
    //------------------------------------------------------------------------------------------------------------------------

    private void construct() {
        // getSystemService can return null, in which case the bar is left empty with no views
        // bound.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        // attachToRoot is true, so the layout's views become children of this RelativeLayout and
        // the returned view is this bar, which the lookups below search.
        View view = inflater.inflate(R.layout.view_navigation_bar, this, true);
        navigationBarBackButton = view.findViewById(R.id.navigationBarBackButton);
        navigationBarCloseButton = view.findViewById(R.id.navigationBarCloseButton);
        navigationBarMenuButton = view.findViewById(R.id.navigationBarMenuButton);
        navigationBarTitleLayout = view.findViewById(R.id.navigationBarTitleLayout);
        navigationBarTitleTextView = view.findViewById(R.id.navigationBarTitleTextView);
        navigationBarStatusTextView = view.findViewById(R.id.navigationBarStatusTextView);

        // Back and close both leave the screen on top, as the system back button does.
        navigationBarBackButton.setOnClickListener(v -> backAction());
        navigationBarCloseButton.setOnClickListener(v -> backAction());
        navigationBarMenuButton.setOnClickListener(v -> menuAction());
        // The listener is read at tap time, so one set after construction still receives taps.
        navigationBarTitleLayout.setOnClickListener(v -> {
            if (onNavigationBarViewListener != null) {
                onNavigationBarViewListener.titleClicked(SSNavigationBarView.this);
            }
        });
    }

    /**
     * Follows getBaseContext through the ContextWrapper chain until it meets an Activity. It
     * returns null when the chain ends without one, as for a bar built with the application
     * context.
     */
    private Activity getActivity() {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private void backAction() {
        Activity activity = getActivity();
        if (activity != null) {
            // onBackPressed runs the activity's own back handling, so any override in the activity
            // applies to both buttons.
            activity.onBackPressed();
        }
    }

    private void menuAction() {
        Activity activity = getActivity();
        // Only a BaseActivity has the side menu; under any other activity the tap does nothing.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showMenuNavBar();
        }
    }

    // Public
    //------------------------------------------------------------------------------------------------------------------------

    public void setTitle(String title) {
        // Hiding the status line keeps a status from an earlier name title from showing under a
        // plain title.
        navigationBarTitleTextView.setText(title);
        navigationBarStatusTextView.setVisibility(GONE);
    }

    /**
     * The customer's first name with his Come In status below it.
     */
    public void setComeInTitle(SSComeInStatus status, String prenom, boolean animated) {
        navigationBarTitleTextView.setText(prenom);
        // The enum constant's name gets its first letter upper-cased, so ni becomes Ni and the
        // line reads the come_in string, a space, then Ni.
        String statusName = status.name();
        if (statusName.length() > 0) {
            statusName = statusName.substring(0, 1).toUpperCase() + statusName.substring(1);
        }
        navigationBarStatusTextView.setText(context.getString(R.string.come_in) + " " + statusName);
        // Every Come In status gets the same yellow, unlike setMySushiTitle, which colours by
        // status.
        navigationBarStatusTextView.setTextColor(ContextCompat.getColor(context, R.color.ss_color_yellow));
        navigationBarStatusTextView.setVisibility(VISIBLE);
        if (animated) {
            fadeInTitle();
        }
    }

    /**
     * The customer's first name with his My Sushi status below it, in the colour of that status.
     */
    public void setMySushiTitle(BaseActivity activity, SSComeInStatus status, String prenom, boolean animated) {
        navigationBarTitleTextView.setText(prenom);
        // ichi, ni and san each get their own label and colour, read through the activity
        // parameter rather than the stored context; any other constant hides the status line.
        switch (status) {
            case ichi: {
                navigationBarStatusTextView.setText(activity.getString(R.string.explorateur));
                navigationBarStatusTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item1_color));
                navigationBarStatusTextView.setVisibility(VISIBLE);
                break;
            }
            case ni: {
                navigationBarStatusTextView.setText(activity.getString(R.string.gourmet));
                navigationBarStatusTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item2_color));
                navigationBarStatusTextView.setVisibility(VISIBLE);
                break;
            }
            case san: {
                navigationBarStatusTextView.setText(activity.getString(R.string.epicurien));
                navigationBarStatusTextView.setTextColor(ContextCompat.getColor(activity, R.color.my_sushi_item3_color));
                navigationBarStatusTextView.setVisibility(VISIBLE);
                break;
            }
            default: {
                navigationBarStatusTextView.setVisibility(GONE);
                break;
            }
        }
        if (animated) {
            fadeInTitle();
        }
    }

    private void fadeInTitle() {
        // Animates the whole title layout, name and status together, from alpha 0 to 1 over 300
        // ms, so a title already visible first drops to transparent.
        ObjectAnimator animator = ObjectAnimator.ofFloat(navigationBarTitleLayout, "alpha", 0f, 1f);
        animator.setDuration(300);
        animator.start();
    }

    public void showBack(boolean show) {
        // GONE rather than INVISIBLE, so a hidden button leaves no space in the layout.
        navigationBarBackButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void showClose() {
        navigationBarCloseButton.setVisibility(VISIBLE);
    }

    public void hideClose() {
        navigationBarCloseButton.setVisibility(GONE);
    }

    public void showMenu() {
        navigationBarMenuButton.setVisibility(VISIBLE);
    }

    public void hideMenu() {
        navigationBarMenuButton.setVisibility(GONE);
    }
}
