/*
 * List of all the news grouped by flag. LoadDatasTask reads the flags and Instagram posts from
 * SSCmsDAO, and reloadDatas sizes the pager dots to nbPages() and selects a page again. Pages 0 to
 * flags.size()-1 each show one flag's news through ActualiteAdapter; the single page after them,
 * present only when there are posts, uses SSInstagramAdapter. setSelectedPage is the only place
 * that changes currentPage, and it also updates the listener's position, the header title, the
 * list adapter and the dots.
 */
package com.ixdavan.common.fragments.actualites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.adapter.actualites.SSInstagramAdapter;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.cms.SSFlag;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSPagerControlView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All the news, one page a flag (and a last page for the Instagram posts when there are some).
 * The header is swiped, or tapped on its left or right half, to change page; the list shows that
 * page's news or posts, each opening its detail.
 */
public class SSActualitesTableFragment extends SSFragmentParent {

    /**
     * Each flag is one page, in the order loaded, and its rows come from flag.getActualites().
     */
    private final List<SSFlag> flags = new ArrayList<>();
    /**
     * This same list goes to SSInstagramFragment when a post is tapped, so the pager pages through
     * the posts this page lists.
     */
    private final List<SSInstagram> instagrams = new ArrayList<>();
    private int currentPage = 0;
    private OnSwipeTouchListener swipeTouchListener;

    private RelativeLayout actualitesTableSwipeLayout;
    private TextView actualitesTableTitleTextView;
    private SSPagerControlView actualitesTablePagerControlView;
    private ListView actualitesTableListView;
    private TextView actualitesTableEmptyTextView;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_actualites_table;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.actualites);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) return;

        actualitesTableSwipeLayout = getView().findViewById(R.id.actualitesTableSwipeLayout);
        actualitesTableTitleTextView = getView().findViewById(R.id.actualitesTableTitleTextView);
        actualitesTablePagerControlView = getView().findViewById(R.id.actualitesTablePagerControlView);
        actualitesTableListView = getView().findViewById(R.id.actualitesTableListView);
        actualitesTableEmptyTextView = getView().findViewById(R.id.actualitesTableEmptyTextView);

        swipeTouchListener = new OnSwipeTouchListener(activity, this, currentPage);
        actualitesTableSwipeLayout.setOnTouchListener(swipeTouchListener);

        // Items are told apart by type, because the list holds news on a flag page and posts on
        // the Instagram page.
        actualitesTableListView.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof SSActualite) {
                SSActualite actualite = (SSActualite) item;
                SSTracking.trackEvent(activity, "actualites", "detail", actualite.getTitle(), "actualites/liste");
                SSActualiteDetailFragment actualiteDetailFragment = new SSActualiteDetailFragment();
                actualiteDetailFragment.setCurrentActualite(actualite);
                activity.addFragmentToBackStack(actualiteDetailFragment, true);
            } else if (item instanceof SSInstagram) {
                SSInstagramFragment instagramFragment = new SSInstagramFragment();
                instagramFragment.setInstagrams(instagrams);
                // On the Instagram page, the tapped row's position is passed as the post's index
                // into instagrams.
                instagramFragment.setIndex(position);
                activity.addFragmentToBackStack(instagramFragment, true, true);
            }
        });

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

        // Recorded on every resume, including a return from a detail or Instagram screen.
        SSTracking.trackScreen(activity, "actualites", "liste");
    }

    private int nbPages() {
        // Example: 3 flags with at least one post give 4 pages, 3 flags with no post give 3, and
        // no flag with no post gives 0.
        return flags.size() + (instagrams.isEmpty() ? 0 : 1);
    }

    /**
     * A tap on the left half of the header shows the previous page, on the right half the next.
     */
    public void clickedOnSwipe(int x) {
        if (actualitesTableSwipeLayout == null) return;
        // Integer halving: on a header 301 pixels wide, x from 0 to 149 goes back and 150 or more
        // goes forward. At either end the request is out of range and setSelectedPage ignores it.
        if (x < actualitesTableSwipeLayout.getWidth() / 2) {
            setSelectedPage(currentPage - 1);
        } else {
            setSelectedPage(currentPage + 1);
        }
    }

    /**
     * Pages outside the flags (and the Instagram page) are ignored (the swipe listener asks for
     * them at the ends).
     */
    public void setSelectedPage(int page) {
        // Example: with 2 flags and some posts, pages 0 to 2 are valid and a request for 3 returns
        // here.
        if (page < 0 || page >= nbPages() || getView() == null) return;

        currentPage = page;
        swipeTouchListener.setCurrentPosition(page);

        // Indexes below flags.size() are flag pages; the one valid index left after them is the
        // Instagram page.
        if (page < flags.size()) {
            SSFlag flag = flags.get(page);
            // Flag names are upper-cased in the device locale, both here and in each row.
            actualitesTableTitleTextView.setText(flag.getNom().toUpperCase(Locale.getDefault()));
            // A new adapter is set on each page change, so the list is rebuilt from the start for
            // the selected flag.
            actualitesTableListView.setAdapter(new ActualiteAdapter(flag));
        } else {
            actualitesTableTitleTextView.setText(activity.getString(R.string.instagram));
            actualitesTableListView.setAdapter(new SSInstagramAdapter(activity, instagrams));
        }

        actualitesTablePagerControlView.setSelected(page);
        actualitesTablePagerControlView.update();
    }

    private void reloadDatas() {
        // The empty text shows only when there is neither a flag nor a post.
        actualitesTableEmptyTextView.setVisibility(nbPages() == 0 ? View.VISIBLE : View.GONE);
        actualitesTablePagerControlView.setNbItem(nbPages());
        actualitesTablePagerControlView.create();
        // Example: currentPage 5 with 3 pages selects page 2. With 0 pages, min gives -1 and
        // nothing is selected.
        setSelectedPage(Math.min(currentPage, nbPages() - 1));
    }

    /**
     * The news of one flag, a row each (picture, flag, title).
     */
    private class ActualiteAdapter extends BaseAdapter {
        private final SSFlag flag;

        /**
         * Each adapter serves one flag, and setSelectedPage builds a new one for each page it
         * shows.
         */
        private ActualiteAdapter(SSFlag flag) {
            this.flag = flag;
        }

        @Override
        public int getCount() {
            return flag.getActualites().size();
        }

        @Override
        public Object getItem(int position) {
            return flag.getActualites().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when none is passed in, and every field
            // is then set again for the row's news.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_actualite, parent, false);
            }
            ImageView imageView = convertView.findViewById(R.id.actualiteImageView);
            TextView flagTextView = convertView.findViewById(R.id.actualiteFlagTextView);
            TextView titleTextView = convertView.findViewById(R.id.actualiteTitleTextView);

            SSActualite actualite = (SSActualite) getItem(position);
            // Only the first picture is used in the rows, with no fallback to the second.
            String pictureURL = actualite.pictureURL(activity, SSPictureType.actualiteBackground);
            if (pictureURL != null) {
                Glide.with(activity).load(pictureURL).into(imageView);
            } else {
                // This matters for recycled rows: clearing cancels the earlier row's load and
                // removes its image, so a news without a picture shows none.
                Glide.with(activity).clear(imageView);
                imageView.setImageDrawable(null);
            }
            flagTextView.setText(flag.getNom().toUpperCase(Locale.getDefault()));
            titleTextView.setText(actualite.getTitle());
            return convertView;
        }
    }

    private class LoadDatasTask extends SSAsyncTask {
        private List<SSFlag> flagsResult = new ArrayList<>();
        private List<SSInstagram> instagramsResult = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // Errors are only logged. If the flags read fails, the posts are not read and both
            // lists stay empty; if only the posts read fails, the flags are kept.
            try {
                flagsResult = SSCmsDAO.flags(activity);
                instagramsResult = SSCmsDAO.instagrams(activity, 0);
            } catch (Exception e) {
                SSUtils.log("SSActualitesTableFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            // When the view is gone, the loaded data is dropped and the lists keep their old
            // content.
            if (getView() == null) return;

            // Replacing rather than appending means loading again never adds duplicate pages.
            flags.clear();
            flags.addAll(flagsResult);
            instagrams.clear();
            instagrams.addAll(instagramsResult);
            reloadDatas();
        }
    }
}
