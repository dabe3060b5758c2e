/*
 * Shows one promotional splashscreen as a modal: an image loaded asynchronously with Glide and an
 * action button labelled with the link text. setSplashscreen must be called before the view is
 * constructed, because construct binds the views and then calls loadDatas, which reads the
 * splashscreen. If it is null, the banner is not made visible and no click listeners are set.
 * Every tap path ends by selecting the map tab and switching to SSCarteFragment. onResume always
 * tracks the screen, and it tracks the impression and promotion view only when a splashscreen is
 * set.
 */
package com.ixdavan.common.fragments.ouverture;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentModaleFragment;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.tracking.SSTracking;

public class SSSplashscreensFragment extends SSFragmentModaleFragment {
  private SSSplashscreen splashscreen;

  private RelativeLayout banniereConstraintLayout;
  private ImageView banniereImageView;
  private Button actionButton;
  private Button ignorerBanierreButton;

  /**
   * Holds the splashscreen link read in loadDatas; both the image and button click handlers test
   * it for the "ixdavan:" scheme.
   */
  private String actionLink;

  public SSSplashscreensFragment() {
    actionLink = "";
  }

  public void setSplashscreen(SSSplashscreen value) {
    splashscreen = value;
  }

  @Override
  protected int getModaleViewLayout() {
    return R.layout.fragment_splashscreens;
  }

  @Override
  public void construct(@Nullable Bundle savedInstanceState) {
    super.construct(savedInstanceState);

    // When no view exists, the widget fields stay unbound and loadDatas is skipped, so no
    // listeners are attached.
    View view = getView();
    if (view == null) {
      return;
    }

    ignorerBanierreButton = view.findViewById(R.id.ignorerBanierreButton);
    actionButton = view.findViewById(R.id.actionButton);
    banniereImageView = view.findViewById(R.id.banniereImageView);
    banniereConstraintLayout = view.findViewById(R.id.banniereConstraintLayout);

    // Must run after the findViewById calls because loadDatas writes to these widgets.
    loadDatas();
  }

  @Override
  protected String getModaleTitle() {
    return null;
  }

  @Override
  public boolean isChildren() {
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();

    SSTracking.trackScreen(activity, "connexion", "push/promo");
    if (splashscreen == null) {
      return;
    }
    // The picture value is converted with String.valueOf, so a null picture is sent as the text
    // "null".
    SSTracking.trackEvent(activity, "impression", "push", String.valueOf(splashscreen.getPicture()), "connexion/push/promo");
    SSTracking.trackViewPromotion(activity, splashscreen);
  }

  // LOAD DATAS
  private void loadDatas() {
    if (splashscreen == null) {
      return;
    }

    banniereConstraintLayout.setVisibility(View.VISIBLE);
    String legende = splashscreen.getLinkText();
    String imageUrl = splashscreen.pictureURL(activity, SSPictureType.splashscreen);
    actionLink = splashscreen.getLink();

    actionButton.setText(legende);

    // The loader is shown before the asynchronous load, and both callbacks hide it, so it is
    // cleared whether the image arrives or fails.
    activity.showLoader(true);
    Glide.with(activity).load(imageUrl).into(
            new SimpleTarget<Drawable>() {
              @Override
              public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                activity.showLoader(false);
                banniereImageView.setImageDrawable(resource);
              }

              @Override
              public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                activity.showLoader(false);
              }
            }
    );

    // Skipping switches to the map first, then opens any pending deeplink token held by the
    // activity as an ACTION_VIEW intent; an empty token opens nothing.
    ignorerBanierreButton.setOnClickListener(v -> {
      activity.getNavigationFooterView().selectCarte();
      activity.setFragment(new SSCarteFragment(), true);
      if (activity.getDeeplinkToken().length() > 0) {
        Intent viewURL = new Intent(Intent.ACTION_VIEW);
        viewURL.setData(Uri.parse(activity.getDeeplinkToken()));
        startActivity(viewURL);
      }
    });
    banniereImageView.setOnClickListener(v -> {
      // Only links with the "ixdavan:" scheme are tracked as a promotion selection and opened.
      // Other links are ignored. In every case the menu is set afterwards.
      if (actionLink.startsWith("ixdavan:")) {
        SSTracking.trackSelectPromotion(activity, splashscreen);

        Intent viewURL = new Intent(Intent.ACTION_VIEW, Uri.parse(actionLink));
        startActivity(viewURL);
      }

      activity.getNavigationFooterView().selectCarte();
      activity.setFragment(new SSCarteFragment(), true);
    });
    // Same handling as the image tap, so the button and the banner lead to the same result.
    actionButton.setOnClickListener(v -> {
      if (actionLink.startsWith("ixdavan:")) {
        SSTracking.trackSelectPromotion(activity, splashscreen);

        Intent viewURL = new Intent(Intent.ACTION_VIEW, Uri.parse(actionLink));
        startActivity(viewURL);
      }

      activity.getNavigationFooterView().selectCarte();
      activity.setFragment(new SSCarteFragment(), true);
    });
  }
}
