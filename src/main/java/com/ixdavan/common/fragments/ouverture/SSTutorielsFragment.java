/*
 * Runs the onboarding modal: a ViewPager shows the tutorials, and each selected page is tracked by
 * its legend. Its skip button picks what comes next: the first splashscreen from SSCmsDAO that is
 * due is pushed as SSSplashscreensFragment, or, if none is due, the app goes to the map and opens
 * any pending deeplink. Shared preferences keyed "splascreen_" plus the banner id hold the last
 * time each splashscreen was shown; they are read to decide and written when one is chosen.
 * setTutoriels must be called before construct, since loadDatas hands the list to the adapter.
 */
package com.ixdavan.common.fragments.ouverture;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.tutoriels.SSTutorielsAdapter;
import com.ixdavan.common.fragments.SSFragmentModaleFragment;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.cms.SSTutoriel;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

public class SSTutorielsFragment extends SSFragmentModaleFragment {

  private List<SSTutoriel> tutoriels;
  private ViewPager tutorielsViewPager;

  public SSTutorielsFragment() {

  }

  public void setTutoriels(List<SSTutoriel> value) {
    tutoriels = value;
  }

  @Override
  protected int getModaleViewLayout() {
    return R.layout.fragment_tutoriels;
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
  public void construct(@Nullable Bundle savedInstanceState) {
    super.construct(savedInstanceState);

    View view = getView();
    if (view == null) {
      return;
    }

    tutorielsViewPager = view.findViewById(R.id.tutoriels_viewpager);

    tutorielsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Guards against a null or empty list and against a page index beyond it; the first page
        // is tracked in onResume instead.
        if (tutoriels != null && tutoriels.size() > 0 && position < tutoriels.size()) {
          SSTutoriel tutoriel = tutoriels.get(position);
          SSTracking.trackScreen(activity, "connexion", "onboarding/" + tutoriel.getLegende());
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    LinearLayout tutorielsIgnorerButton = view.findViewById(R.id.tutorielsIgnorerButton);
    tutorielsIgnorerButton.setOnClickListener(v -> {
      List<SSSplashscreen> splashscreens = SSCmsDAO.splashscreens(activity);
      long currentTimestamp = System.currentTimeMillis();
      boolean findSliderToShow = false;
      for (SSSplashscreen splashscreen : splashscreens) {
        // Example: getNbrVisibilityDay of 3 gives 3 × 86,400,000 = 259,200,000 ms, so a
        // splashscreen last shown at time T is due again only once the current time exceeds T +
        // 259,200,000.
        double lastShowTimestamp = SSUtils.getSharedPreferenceLongValue(activity, "splascreen_" + splashscreen.getIdBanniere());

        // Show the splashscreen if never shown or if its visibility period (in days) has elapsed
        if (lastShowTimestamp == 0 || lastShowTimestamp + (splashscreen.getNbrVisibilityDay() * 86400000.0) < currentTimestamp) {
          findSliderToShow = true;
          SSSplashscreensFragment splashscreensFragment = new SSSplashscreensFragment();
          splashscreensFragment.setSplashscreen(splashscreen);
          // The show time is saved before the fragment is pushed, and the break below means only
          // the first due splashscreen in DAO order is shown per tap.
          SSUtils.setSharedPreferenceValue(activity, "splascreen_" + splashscreen.getIdBanniere(), currentTimestamp);
          activity.addFragmentToBackStack(splashscreensFragment, true);

          break;
        }
      }

      // With no due splashscreen, this modal is left via back(false), and the same
      // map-and-deeplink path as the splashscreen skip button follows.
      if (!findSliderToShow) {
        activity.back(false);
        activity.getNavigationFooterView().selectCarte();
        activity.setFragment(new SSCarteFragment(), true);
        if (activity.getDeeplinkToken().length() > 0) {
          Intent viewURL = new Intent(Intent.ACTION_VIEW);
          viewURL.setData(Uri.parse(activity.getDeeplinkToken()));
          startActivity(viewURL);
        }
      }
    });

    loadDatas();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Tracks the page shown at index 0 each time the fragment resumes.
    if (tutoriels != null && tutoriels.size() > 0) {
      SSTutoriel tutoriel = tutoriels.get(0);
      SSTracking.trackScreen(activity, "connexion", "onboarding/" + tutoriel.getLegende());
    }
  }

  // LOAD DATAS
  private void loadDatas() {
    // The adapter receives the list as it was set; if setTutoriels was never called, it receives
    // null.
    tutorielsViewPager.setAdapter(new SSTutorielsAdapter(activity, activity.getSupportFragmentManager(), tutoriels));
  }
}
