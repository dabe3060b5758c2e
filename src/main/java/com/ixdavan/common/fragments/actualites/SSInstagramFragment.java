/*
 * Shows Instagram posts as pages of a ViewPager, with a page indicator kept in step with the
 * visible page. Callers pass the posts and the starting index before the view is built. construct
 * then fills the pager and indicator from the stored list and jumps to that index. Each page
 * change writes the new position back into index.
 */
package com.ixdavan.common.fragments.actualites;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.actualites.SSInstagramPagerAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.view.SSPagerControlView;

import java.util.ArrayList;
import java.util.List;

/**
 * Instagram posts, one page each (picture, text and the products shown, each opening its page),
 * opened on the post at the given index.
 */
public class SSInstagramFragment extends SSFragmentParent {

    private final List<SSInstagram> instagrams = new ArrayList<>();
    private int index = 0;

    /**
     * The posts are copied into the fragment's own list, so a null argument leaves the list empty
     * rather than null.
     */
    public void setInstagrams(List<SSInstagram> instagrams) {
        this.instagrams.clear();
        if (instagrams != null) {
            this.instagrams.addAll(instagrams);
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_instagram;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.instagram);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) return;

        ViewPager instagramViewPager = getView().findViewById(R.id.instagramViewPager);
        SSPagerControlView instagramPagerControlView = getView().findViewById(R.id.instagramPagerControlView);

        instagramViewPager.setAdapter(new SSInstagramPagerAdapter(activity, instagrams));
        // The indicator is sized from the list as it is now; posts set after construct are not
        // counted.
        instagramPagerControlView.setNbItem(instagrams.size());
        instagramPagerControlView.create();

        instagramViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Storing the position means a later rebuild of the view reopens the page last
                // seen.
                index = position;
                instagramPagerControlView.setSelected(position);
                instagramPagerControlView.update();
            }
        });

        // An index outside the list, such as 3 with three posts, is ignored, and the pager stays
        // on its first page.
        if (index >= 0 && index < instagrams.size()) {
            // Passing false jumps straight to the page without a scroll animation.
            instagramViewPager.setCurrentItem(index, false);
            instagramPagerControlView.setSelected(index);
            instagramPagerControlView.update();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.showFooter(false);

        SSTracking.trackScreen(activity, "actualites", "instagram");
    }
}
