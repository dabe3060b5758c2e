/*
 * News home screen. construct binds the views, attaches an OnSwipeTouchListener to the swipe area
 * and starts LoadDatasTask, which reads the home news and the Instagram posts from SSCmsDAO and
 * hands them to reloadDatas. reloadDatas rebuilds the pager dots, selects a page again and
 * rebuilds the row of Instagram buttons. The listener receives this fragment and the starting
 * page, and setSelectedPage keeps its position in step with currentPage. openLink is shared with
 * the detail screen.
 */
package com.ixdavan.common.fragments.actualites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.activities.SSWebActivity;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSPagerControlView;
import com.ixdavan.common.view.actualite.SSInstagramButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The news home (footer tab News): the top news one page at a time over its background picture,
 * swiped through, a tap opening the news (or its link, for a direct-link news); the way to all
 * the news; and the Instagram posts, each opening the posts' pager.
 */
public class SSActualitesFragment extends SSFragmentParent {

    /**
     * This list changes only in onPostExecute, which clears it and then adds the loaded news.
     * Every read of currentPage against it is checked against its size first.
     */
    private final List<SSActualite> actualites = new ArrayList<>();
    private final List<SSInstagram> instagrams = new ArrayList<>();
    /**
     * This is kept on the fragment, so it survives the view being rebuilt, and construct hands it
     * to the new swipe listener as the starting position.
     */
    private int currentPage = 0;
    /**
     * It only changes the screen name that onResume tracks: lien when true, accueil otherwise.
     */
    private boolean fromMenu = false;
    /**
     * A new listener is created in each construct. setSelectedPage writes its position, and pages
     * are only selected after construct has created it.
     */
    private OnSwipeTouchListener swipeTouchListener;

    private ImageView actualitesBackgroundImageView;
    private TextView actualitesTitleTextView;
    private TextView actualitesDescriptionTextView;
    private SSPagerControlView actualitesPagerControlView;
    private TextView actualitesEmptyTextView;
    private LinearLayout actualitesInstagramLayout;
    private LinearLayout actualitesInstagramContentLayout;

    /**
     * True when the screen is opened by a link or the menu rather than by the footer.
     */
    public void setFromMenu(boolean fromMenu) {
        this.fromMenu = fromMenu;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_actualites;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.actualites);
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) return;

        RelativeLayout actualitesSwipeLayout = getView().findViewById(R.id.actualitesSwipeLayout);
        actualitesBackgroundImageView = getView().findViewById(R.id.actualitesBackgroundImageView);
        actualitesTitleTextView = getView().findViewById(R.id.actualitesTitleTextView);
        actualitesDescriptionTextView = getView().findViewById(R.id.actualitesDescriptionTextView);
        actualitesPagerControlView = getView().findViewById(R.id.actualitesPagerControlView);
        actualitesEmptyTextView = getView().findViewById(R.id.actualitesEmptyTextView);
        actualitesInstagramLayout = getView().findViewById(R.id.actualitesInstagramLayout);
        actualitesInstagramContentLayout = getView().findViewById(R.id.actualitesInstagramContentLayout);
        Button actualitesToutesButton = getView().findViewById(R.id.actualitesToutesButton);

        // Starting the listener at currentPage means a rebuilt view resumes on the same page
        // rather than the first.
        swipeTouchListener = new OnSwipeTouchListener(activity, this, currentPage);
        actualitesSwipeLayout.setOnTouchListener(swipeTouchListener);

        // Pushes the list of all the news, grouped by flag, onto the back stack.
        actualitesToutesButton.setOnClickListener(v -> activity.addFragmentToBackStack(new SSActualitesTableFragment(), true));

        // The Instagram section stays hidden until reloadDatas finds at least one post.
        actualitesInstagramLayout.setVisibility(View.GONE);

        // The loader shown here is hidden in onPostExecute before the view check, so it goes away
        // even when the view is gone by then.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.showFooter(true);

        // This is recorded on every resume, including a return from a detail screen pushed on top.
        SSTracking.trackScreen(activity, "actualites", fromMenu ? "lien" : "accueil");
    }

    /**
     * Pages outside the news are ignored (the swipe listener asks for them at the ends).
     */
    public void setSelectedPage(int page) {
        // The getView() check drops calls made after the view is destroyed, when the bound views
        // are stale. Example: with 3 news, a request for page -1 or 3 returns here and currentPage
        // stays as it was.
        if (page < 0 || page >= actualites.size() || getView() == null) return;

        currentPage = page;
        swipeTouchListener.setCurrentPosition(page);

        SSActualite actualite = actualites.get(page);
        actualitesTitleTextView.setText(actualite.getTitle());
        actualitesDescriptionTextView.setText(actualite.getDescriptionShort());

        // Here the second picture is preferred and the first is the fallback, the reverse of the
        // detail screen.
        String pictureURL = actualite.picture2URL(activity, SSPictureType.actualiteBackground);
        if (pictureURL == null) {
            pictureURL = actualite.pictureURL(activity, SSPictureType.actualiteBackground);
        }
        if (pictureURL != null) {
            Glide.with(activity).load(pictureURL).into(actualitesBackgroundImageView);
        } else {
            // Clearing cancels any load still running into this view, so a late image from the
            // previous page cannot replace the empty one; the drawable is then removed.
            Glide.with(activity).clear(actualitesBackgroundImageView);
            actualitesBackgroundImageView.setImageDrawable(null);
        }

        // Both calls are needed: setSelected moves the selection and update redraws the dots with
        // it.
        actualitesPagerControlView.setSelected(page);
        actualitesPagerControlView.update();
    }

    /**
     * Opens the news shown: its detail, or straight its link when the news asks for it.
     */
    public void showDetailActualiteFragment() {
        // This also covers an empty list: with no news, currentPage 0 is out of range and a tap
        // does nothing.
        if (currentPage < 0 || currentPage >= actualites.size()) return;

        SSActualite actualite = actualites.get(currentPage);
        SSTracking.trackEvent(activity, "actualites", "detail", actualite.getTitle(), "actualites");
        // A direct link needs both getAppLinkDirect() equal to 1 and a non-empty link; any other
        // news opens the detail screen, including a direct one whose link is empty.
        if (actualite.getAppLinkDirect() == 1 && actualite.getAppLink().length() > 0) {
            openLink(activity, actualite.getAppLink());
        } else {
            SSActualiteDetailFragment actualiteDetailFragment = new SSActualiteDetailFragment();
            actualiteDetailFragment.setCurrentActualite(actualite);
            activity.addFragmentToBackStack(actualiteDetailFragment, true);
        }
    }

    /**
     * The app's own links go to BaseActivity, web pages to the app's web view.
     */
    static void openLink(BaseActivity activity, String link) {
        if (link.startsWith("ixdavan://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            activity.handleIntent(intent);
        } else {
            Intent webIntent = new Intent(activity, SSWebActivity.class);
            webIntent.putExtra("urlString", link);
            activity.startActivity(webIntent);
        }
    }

    private void reloadDatas() {
        actualitesEmptyTextView.setVisibility(actualites.isEmpty() ? View.VISIBLE : View.GONE);
        actualitesPagerControlView.setNbItem(actualites.size());
        actualitesPagerControlView.create();
        // The current page is kept if it still exists, and otherwise the last page is used.
        // Example: currentPage 4 with 3 news selects page 2. With 0 news, min gives -1, which
        // setSelectedPage ignores.
        setSelectedPage(Math.min(currentPage, actualites.size() - 1));

        // Removing the old buttons first stops a reload from doubling the row.
        actualitesInstagramContentLayout.removeAllViews();
        for (SSInstagram instagram : instagrams) {
            SSInstagramButton instagramButton = new SSInstagramButton(activity);
            // Each button is a square of 120 by 120, converted by SSUtils.getValueInDP, with a
            // right margin of 8 converted the same way to separate the buttons.
            int taille = SSUtils.getValueInDP(activity, 120);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(taille, taille);
            layoutParams.setMargins(0, 0, SSUtils.getValueInDP(activity, 8), 0);
            instagramButton.setLayoutParams(layoutParams);
            instagramButton.loadInstagram(instagram, false, true);
            // The tap passes the whole list and the tapped post's position in it, found by
            // indexOf, so the pager opens on that post and can move through all of them.
            instagramButton.setOnInstagramButtonListener(button -> {
                SSInstagramFragment instagramFragment = new SSInstagramFragment();
                instagramFragment.setInstagrams(instagrams);
                instagramFragment.setIndex(instagrams.indexOf(instagram));
                activity.addFragmentToBackStack(instagramFragment, true, true);
            });
            actualitesInstagramContentLayout.addView(instagramButton);
        }
        actualitesInstagramLayout.setVisibility(instagrams.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private class LoadDatasTask extends SSAsyncTask {
        private List<SSActualite> actualitesResult = new ArrayList<>();
        private List<SSInstagram> instagramsResult = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // Errors are only logged. If the news read fails, the posts are not read and both
            // lists stay empty; if only the posts read fails, the news are kept with no posts.
            try {
                actualitesResult = SSCmsDAO.actualitesInHome(activity);
                instagramsResult = SSCmsDAO.instagrams(activity, 0);
            } catch (Exception e) {
                SSUtils.log("SSActualitesFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            // When the view is gone, the results are dropped and the lists keep their previous
            // content.
            if (getView() == null) return;

            // Replacing rather than appending means loading again never duplicates news or posts.
            actualites.clear();
            actualites.addAll(actualitesResult);
            instagrams.clear();
            instagrams.addAll(instagramsResult);
            reloadDatas();
        }
    }
}
