/*
 * Shows a list of instances as one HTML page in a WebView, with a horizontal ViewPager of numbered
 * index tabs kept in step with the page. construct wires the views, then loadDatas fetches the
 * list from the subclass's getInstanceList on a background thread. Back on the UI thread it builds
 * the tabs and the HTML. Scrolling the page runs searchIndex, which finds the section heading
 * above the scroll position and selects its tab, while selecting a tab scrolls the page to that
 * section's anchor. The shared searchingIndex flag stops each direction from re-triggering the
 * other.
 */
package com.ixdavan.common.fragments.menu;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.menu.SSWebViewPagerAdapter;
import com.ixdavan.common.custom.ObservableWebView;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSInstance;
import com.ixdavan.common.models.commons.SSWebViewIndex;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.CustomViewPager;
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;

import java.util.ArrayList;
import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

public abstract class SSInstanceFragment extends SSFragmentParent {

    private CustomViewPager viewPager;
    private ObservableWebView webviewInstance;
    private SSWebViewPagerAdapter pagerAdapter;

    protected List<SSInstance> instanceList = new ArrayList<>();
    private final List<SSWebViewIndex> items = new ArrayList<>();
    /**
     * Number of sections and tabs; pager positions are reduced modulo this value to get a section
     * number.
     */
    private int numberIndex;
    /**
     * Pager position, not section number; it is set to numberIndex * 100 so there is room to move
     * either way, e.g. 5 tabs gives 500, which is section 500 % 5 = 0.
     */
    private int currentPosition = 0;
    private OnSwipeTouchListener onSwipeTouchListener;
    /**
     * True while a scroll-to-tab search or a tab-to-scroll animation is in progress; both
     * listeners return early while it is set.
     */
    private boolean searchingIndex = false;

    protected int getViewLayout() {
        return R.layout.fragment_instance;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instance, container,false);
    }

    public void construct(Bundle savedInstanceState) {
        // Views only exist after inflation; without one, nothing is wired.
        if (getView() == null) { return; }

        //SETUP NAVIGATION BAR
        final SSNavigationBarView navigationBar = getView().findViewById(R.id.navigationBarModale);
                navigationBar.showClose();
                navigationBar.hideMenu();
                navigationBar.setTitle(getNavigationBarTitle());
        activity.showNavigationBar(false);
        activity.showFooter(false);

        //WEBVIEW INSTANCES
        this.webviewInstance = getView().findViewById(R.id.webviewInstance);
        this.webviewInstance.setBackgroundColor(Color.TRANSPARENT);

        //VIEWPAGER NUMBERS
        this.viewPager = getView().findViewById(R.id.viewpagerInstance);

        //LOAD INSTANCES
        loadDatas();

        //INDEX MODAL OVERLAY SWIPE EFFECT
        LinearLayout indexLinearLayout = getView().findViewById(R.id.viewPagerOverlayLayout);
        // Starts at position 0; setupViewPager and setSelectedPage push the real pager position
        // later.
        this.onSwipeTouchListener = new OnSwipeTouchListener(activity, this, this.currentPosition) ;
        indexLinearLayout.setOnTouchListener(this.onSwipeTouchListener);

        this.webviewInstance.setOnScrollChangedCallback((x, y, x1, y1) -> {
            if (this.searchingIndex) { return; }

            this.searchingIndex = true;
            // The search starts at the last section and walks backwards, so the last heading above
            // the scroll offset wins.
            searchIndex(this.instanceList.size() - 1, y);
        });

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (SSInstanceFragment.this.searchingIndex) { return; }

                // Maps the pager position to a section, e.g. with 5 sections position 503 gives
                // section 3 and the anchor id instance3.
                int indexNumber = position % SSInstanceFragment.this.numberIndex;
                webviewInstance.evaluateJavascript("document.getElementById('instance" + indexNumber + "').offsetTop",
                        value -> {
                            // evaluateJavascript hands back the text "null" when no element has
                            // that id, so that case is skipped along with a null result.
                            if (value != null && !value.equals("null")) {
                                // offsetTop is in CSS pixels, and multiplying by density converts
                                // it to scrollY units, e.g. 400 at density 2.75 gives 1100.
                                int contentHeight = (int) (SSInstanceFragment.this.getResources().getDisplayMetrics().density * Double.parseDouble(value));
                                final ObjectAnimator y = ObjectAnimator.ofInt(SSInstanceFragment.this.webviewInstance, "scrollY", webviewInstance.getScrollY(), contentHeight);
                                       y.setDuration(300);
                                       y.start();

                                // The animation fires scroll callbacks, and keeping the flag set
                                // stops them from running searchIndex and moving the tab back. It
                                // is cleared 400 ms later, after the 300 ms animation has ended.
                                SSInstanceFragment.this.searchingIndex = true;

                                new Handler().postDelayed(() -> SSInstanceFragment.this.searchingIndex = false, 400);
                            }
                        });
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(false);
    }

    /**
     * Recursive asynchronous search that asks the page for the top of anchor instance<number>. If
     * that top lies above yRequest, it selects that tab; otherwise it retries with number - 1.
     * Every ending branch clears searchingIndex so later scrolls are handled again.
     */
    private void searchIndex(int number, int yRequest) {
        this.webviewInstance.evaluateJavascript("document.getElementById('instance" + number + "').offsetTop",
                value -> {
                    if (value != null && !value.equals("null")) {
                        int testHeight = (int)(getResources().getDisplayMetrics().density * Double.parseDouble(value));
                        if (testHeight < yRequest) {
                            // Moves to the pager position with that section number inside the
                            // current cycle, e.g. with 5 tabs at position 502 and number 1, 502 +
                            // (1 - 2) = 501.
                            setSelectedPage(currentPosition + (number - currentPosition % items.size()));
                            this.searchingIndex = false;
                        } else if (number > 0) {
                            searchIndex(number - 1, yRequest);
                        } else {
                            // Not even section 0 is above the offset, so the selection is left as
                            // it is.
                            this.searchingIndex = false;
                        }
                    } else {
                        this.searchingIndex = false;
                    }
                });
    }

    private void loadDatas() {
        activity.showLoader(true);
        Needle.onBackgroundThread().execute(new UiRelatedTask<Boolean>() {
            @Override
            protected Boolean doWork()
            {
                // Runs off the UI thread; the subclass may return null, which the UI step treats
                // as nothing to show.
                instanceList = getInstanceList();
                return true;
            }

            @Override
            protected void thenDoUiRelatedWork(Boolean finalObject) {
                activity.showLoader(false);

                if (instanceList != null) {
                    loadWithNumberOfIndexes(instanceList.size());
                    loadInstance();
                }
            }
        });
    }

    /**
     * For each instance, in list order, builds a span with id instanceN (N from 0), then its
     * upper-cased name and its raw content. Those ids are what onPageSelected and searchIndex look
     * up, so they line up with the tab order.
     */
    private void loadInstance() {
        // Masking with 0xffffff drops the alpha byte, so only the RGB part goes into the CSS
        // colour.
        @ColorInt int colorInt = ContextCompat.getColor(activity, R.color.ss_mid_gray) & 0xffffff;
        String hexColor = Integer.toHexString(colorInt);
        String colorString = "<html><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"><style>*{-webkit-touch-callout:none;-webkit-user-select:none;-webkit-text-size-adjust:none;} a{color:#" + hexColor + "}</style>";
        String bodyString = colorString + "<body style=\"color:#" + hexColor + ";margin:20px;\">";

        colorInt = ContextCompat.getColor(activity, R.color.ss_color_light) & 0xffffff;
        hexColor = Integer.toHexString(colorInt);

        int index = 0;
        for (SSInstance instance : instanceList) {
            bodyString += "<span id=\"instance" + index + "\" style=\"color:#" + hexColor + ";";
            bodyString += "font-weight:medium;font-size:12px;\">";
            // The label shows the 1-based number: index 0 replaces {{0}} with "1".
            bodyString += activity.getResources().getString(R.string.article_x).replace("{{0}}", index + 1 + "");
            bodyString += "</span><br/>";

            //  LOAD Titre Instance
            bodyString += "<span style=\"color:white;";
            bodyString += " font-weight:bold;font-size:12px;\">";
            bodyString += instance.getNom().toUpperCase();
            bodyString += "</span><br/>";

            //  LOAD CONTENT INSTANCE
            bodyString += instance.getContent();

            index ++;
        }
        bodyString += "</body></html>";

        // JavaScript must be enabled for the offsetTop queries made through evaluateJavascript.
        this.webviewInstance.getSettings().setJavaScriptEnabled(true);
        this.webviewInstance.loadDataWithBaseURL("", bodyString, "text/html", "UTF-8", "");
    }

    private void setupViewPager(ViewPager viewPager) {
        this.items.clear();
        int i = 0;
        while (i < this.numberIndex) {
            String str = String.valueOf(i + 1);
            // Zero-pads single digits: 1 becomes "01", while 12 stays "12".
            if (str.length() < 2) {
                str = "0" + str;
            }

            SSWebViewIndex item = new SSWebViewIndex();
                           item.setTitle(str);
                           // Only the first tab starts selected, matching the page shown from its
                           // top.
                           item.setSelected(i == 0);
            this.items.add(item);
            i ++;
        }

        this.pagerAdapter = new SSWebViewPagerAdapter(this.activity, this.items);
        viewPager.setAdapter(this.pagerAdapter);

        //CENTER
        this.currentPosition = this.numberIndex * 100;
        viewPager.setCurrentItem(this.currentPosition);

        //SWIPE CURRENT POSITION
        onSwipeTouchListener.setCurrentPosition(this.currentPosition);

        Display display = this.activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The side padding leaves an 80dp-wide centred page with its neighbours visible;
        // clickedOnIndex uses the same 40dp half-width.
        int goodWidth = width / 2 - SSUtils.getValueInDP(activity, 40);
        viewPager.setPadding(goodWidth, 0, goodWidth, 0);
        viewPager.setClipToPadding(false);
        // Keeps every tab page alive so the neighbours stay drawn.
        viewPager.setOffscreenPageLimit(this.items.size() - 1);
    }

    public void loadWithNumberOfIndexes(int numberIndex) {
        this.numberIndex = numberIndex;
        setupViewPager(this.viewPager);
    }

    public void setSelectedPage(int index) {
        this.currentPosition = index;

        //SWIPE CURRENT POSITION
        onSwipeTouchListener.setCurrentPosition(this.currentPosition);

        for (SSWebViewIndex item : this.items) {
            // Selects only the item whose index equals position modulo tab count, e.g. position
            // 501 with 5 tabs selects item 1.
            item.setSelected((index % this.items.size() == this.items.indexOf(item)));
        }

        this.pagerAdapter.notifyDataSetChanged();
        this.viewPager.setCurrentItem(index, true);
    }

    /**
     * Taps left of the centred 80dp band step back one page, and taps right of it step forward;
     * taps inside the band do nothing. E.g. 1080px wide with 40dp = 110px gives a band from 430 to
     * 650.
     */
    public void clickedOnIndex(int xPos) {
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int centerXPos = width / 2;

        int minXPos = centerXPos - SSUtils.getValueInDP(activity, 40);
        int maxXPos = centerXPos + SSUtils.getValueInDP(activity, 40);

        if (xPos < minXPos ) {
            setSelectedPage(this.currentPosition - 1);
        } else if (xPos > maxXPos) {
            setSelectedPage(this.currentPosition + 1);
        }
    }

    /**
     * Called on a background thread from loadDatas; a null result leaves the screen without tabs
     * or content.
     */
    public abstract List<SSInstance> getInstanceList();

    @Override
    protected String getNavigationBarTitle() {
        return null;
    }

    @Override
    public boolean isChildren() {
        return false;
    }
}
