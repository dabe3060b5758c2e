package com.ixdavan.common.fragments.ouverture;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.utils.SSUtils;

/**
 * Welcome screen shown while BaseActivity's start-up refresh runs. Its logo, text and spinner are
 * hidden by showContent(false) once the next screen is chosen, so that screen slides in over a
 * plain background.
 */
public class SSBienvenueFragment extends SSFragmentParent {

    private LinearLayout bienvenueContentLayout;
    private AnimationDrawable bienvenueAnimationDrawable;
    private boolean contentShown = true;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_bienvenue;
    }

    @Override
    protected String getNavigationBarTitle() {
        return null;
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        super.construct(savedInstanceState);
        if (getView() == null) {
            return;
        }

        bienvenueContentLayout = getView().findViewById(R.id.bienvenueContentLayout);
        ImageView bienvenueSpinnerImageView = getView().findViewById(R.id.bienvenueSpinnerImageView);

        bienvenueAnimationDrawable = SSUtils.getAnimationDrawable(activity, bienvenueSpinnerImageView, "sprite-spinner.png", 70, 80, 80, 14);

        // showContent may have been called before the view existed: its last value is applied now.
        showContent(contentShown);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(false);
        activity.showFooter(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bienvenueAnimationDrawable != null) {
            bienvenueAnimationDrawable.stop();
        }
    }

    public void showContent(boolean show) {
        contentShown = show;
        if (bienvenueContentLayout == null) {
            return;
        }
        bienvenueContentLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (bienvenueAnimationDrawable != null) {
            if (show) {
                bienvenueAnimationDrawable.start();
            } else {
                bienvenueAnimationDrawable.stop();
            }
        }
    }
}
