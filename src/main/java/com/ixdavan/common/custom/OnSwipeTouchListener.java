package com.ixdavan.common.custom;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixdavan.common.fragments.actualites.SSActualitesFragment;
import com.ixdavan.common.fragments.actualites.SSActualitesTableFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.fragments.carte.panier.SSAccompagnementFragment;
import com.ixdavan.common.fragments.carte.panier.SSProduitOffertFragment;
import com.ixdavan.common.fragments.compte.comein.SSComeInFragment;
import com.ixdavan.common.fragments.menu.SSInstanceFragment;
import com.ixdavan.common.utils.SSUtils;

/**
 * Util class to implement the gesture swipe
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Exactly one fragment field is non-null, and the constructor that was used decides which one.
     * So the if chains below each call a single fragment.
     */
    private final GestureDetector gestureDetector;
    private final String TAG = getClass().getName();
    private Context context;
    /**
     * The index of the page currently shown. Swipes move one step from it, so the owner must
     * update it with setCurrentPosition after every page change.
     */
    private int currentPosition = 0;
    private boolean isSwipeDetected = false;
    /**
     * Used only by the single-tap paths of the produit and accompagnement fragments. It stays null
     * until setParentView is called.
     */
    private View parentView;
    private SSActualitesFragment actualitesFragment;
    private SSActualitesTableFragment actualitesTableFragment;
    private SSProduitFragment produitFragment;
    private SSAccompagnementFragment accompagnementFragment;
    private SSProduitOffertFragment produitOffertFragment;
    private SSComeInFragment comeInFragment;
    private SSInstanceFragment instanceFragment;
    /**
     * Shared by both directions, so a swipe in one direction also blocks the opposite direction
     * for 400 ms.
     */
    private boolean isSwiping = false;

    /**
     * Instantiate a new On swipe touch listener.
     *
     * @param context            the context
     * @param themesSaleFragment the themes sale fragment
     * @param currentPosition    the current position
     */
    public OnSwipeTouchListener(Context context, SSActualitesFragment themesSaleFragment, int currentPosition) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
        actualitesFragment = themesSaleFragment;
        this.currentPosition = currentPosition;
    }

    /**
     * Instantiate a new On swipe touch listener.
     *
     * @param context            the context
     * @param themesTableFragment the themes table fragment
     * @param currentPosition    the current position
     */
    public OnSwipeTouchListener(Context context, SSActualitesTableFragment themesTableFragment, int currentPosition) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
        actualitesTableFragment = themesTableFragment;
        this.currentPosition = currentPosition;
    }

    /**
     * Instantiate a new On swipe touch listener.
     *
     * @param context         the context
     * @param article         the article
     * @param currentPosition the current position
     */
    public OnSwipeTouchListener(Context context, SSProduitFragment article, int currentPosition) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
        this.produitFragment = article;
        this.currentPosition = currentPosition;
    }

    /**
     * Instantiate a new On swipe touch listener.
     *
     * @param context              the context
     * @param accompagnementFragment the accompagnement fragment
     * @param currentPosition      the current position
     */
    public OnSwipeTouchListener(Context context, SSAccompagnementFragment accompagnementFragment, int currentPosition) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
        this.accompagnementFragment = accompagnementFragment;
        this.currentPosition = currentPosition;
    }

    /**
     * Instantiate a new On swipe touch listener.
     *
     * @param context         the context
     * @param offerArticles   the offer articles
     * @param currentPosition the current position
     */
    public OnSwipeTouchListener(Context context, SSProduitOffertFragment offerArticles, int currentPosition) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
        this.produitOffertFragment = offerArticles;
        this.currentPosition = currentPosition;
    }

    /**
     * Instantiate a new On swipe touch listener.
     *
     * @param context         the context
     * @param comeinFragment  the comeIn fragment
     * @param currentPosition the current position
     */
    public OnSwipeTouchListener(Context context, SSComeInFragment comeinFragment, int currentPosition) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
        this.comeInFragment = comeinFragment;
        this.currentPosition = currentPosition;
    }

    /**
     * Instantiate a new On swipe touch listener.
     *
     * @param context            the context
     * @param instanceFragment the instance fragment
     * @param currentPosition    the current position
     */
    public OnSwipeTouchListener(Context context, SSInstanceFragment instanceFragment, int currentPosition) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new GestureListener());
        this.instanceFragment = instanceFragment;
        this.currentPosition = currentPosition;
    }

    /**
     * Gets parent view.
     *
     * @return the parent view
     */
    public View getParentView() {
        return parentView;
    }

    /**
     * Sets parent view.
     *
     * @param parentView the parent view
     */
    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    /**
     * Gets gesture detector.
     *
     * @return the gesture detector
     */
    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    /**
     * Sets current position.
     *
     * @param currentPosition the current position
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }


    /**
     * If swipe to the right view pager, you will show the previous page
     */
    private void onSwipeRight() {
        // There is no bounds check here. At position 0 this asks the fragment for page -1.
        if (actualitesFragment != null) {
            actualitesFragment.setSelectedPage(currentPosition - 1);
        } else if (instanceFragment != null) {
            instanceFragment.setSelectedPage(currentPosition - 1);
        } else if (produitFragment != null) {
            produitFragment.setSelectedPage(currentPosition - 1);
        } else if (accompagnementFragment != null) {
            // The accompagnement fragment uses its own cross-page setter, with the flag set to
            // true, and not setSelectedPage.
            accompagnementFragment.setCrossSelectedPage(currentPosition - 1, true);
        } else if (comeInFragment != null) {
            comeInFragment.setSelectedPage(currentPosition - 1);
        } else if (actualitesTableFragment != null) {
            actualitesTableFragment.setSelectedPage(currentPosition - 1);
        } else if (produitOffertFragment != null) {
            produitOffertFragment.setSelectedPage(currentPosition - 1);
        }
    }

    /**
     * If swipe to the left view pager, you will show the next page
     */
    private void onSwipeLeft() {
        // There is no upper bound check here. The fragment receives currentPosition + 1 even on
        // the last page.
        if (actualitesFragment != null) {
            actualitesFragment.setSelectedPage(currentPosition + 1);
        } else if (instanceFragment != null) {
            instanceFragment.setSelectedPage(currentPosition + 1);
        } else if (produitFragment != null) {
            produitFragment.setSelectedPage(currentPosition + 1);
        } else if (accompagnementFragment != null) {
            accompagnementFragment.setCrossSelectedPage(currentPosition + 1, true);
        } else if (comeInFragment != null) {
            comeInFragment.setSelectedPage(currentPosition + 1);
        } else if (actualitesTableFragment != null) {
            actualitesTableFragment.setSelectedPage(currentPosition + 1);
        } else if (produitOffertFragment != null) {
            produitOffertFragment.setSelectedPage(currentPosition + 1);
        }
    }

    /**
     * On swip top.
     */
    public void onSwipeTop() {
    }

    /**
     * On swip bottom.
     */
    public void onSwipeBottom() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int HORIZONTAL_SWIPE_THRESHOLD = 0;
        private static final int HORIZONTAL_SWIPE_VELOCITY_THRESHOLD = 0;

        private static final int VERTICAL_SWIPE_THRESHOLD = 100;
        private static final int VERTICAL_SWIPE_VELOCITY_THRESHOLD = 100;
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A negative distanceX means the finger moved right since the last event. The 15 dp
            // value is compared for each scroll step, so one slow drag may never trigger.
            if (distanceX < -SSUtils.getValueInDP(context, 15)) {
                if (!isSwiping) {
                    onSwipeRight();
                    isSwiping = true;
                    // The Handler posts to the looper of the current thread. That thread is the
                    // one delivering touch events, which is also where isSwiping is read.
                    new Handler().postDelayed(() -> {
                        isSwiping = false;
                    }, 400);
                }
                // Once a drag passes the limit, false is returned whether or not a page change
                // fired.
                return false;
            } else if (distanceX > SSUtils.getValueInDP(context, 15)) {
                if (!isSwiping) {
                    onSwipeLeft();
                    isSwiping = true;
                    new Handler().postDelayed(() -> {
                        isSwiping = false;
                    }, 400);
                }
                return false;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Any fling that is more horizontal than vertical returns true. Vertical flings
                // return false.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > HORIZONTAL_SWIPE_THRESHOLD && Math.abs(velocityX) > HORIZONTAL_SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            isSwipeDetected = true;
                        } else {
                            isSwipeDetected = true;
                        }
                    }
                    result = true;
                }
            } catch (Exception error) {
                Log.d(TAG, "onFling error : " + error.getMessage());
            }
            return result;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps pass x, and for the header fragments also y, in the touched view's coordinates,
            // truncated to int.
            if (actualitesFragment != null) {
                actualitesFragment.showDetailActualiteFragment();
            } else if (instanceFragment != null) {
                instanceFragment.clickedOnIndex((int) e.getX());
            } else if (produitFragment != null) {
                produitFragment.clickedOnHeader(parentView, (int) e.getX(), (int) e.getY());
            } else if (accompagnementFragment != null) {
                accompagnementFragment.clickedOnCrossHeader(parentView, (int) e.getX(), (int) e.getY());
            } else if (comeInFragment != null) {
                comeInFragment.clickedOnSwipe((int) e.getX());
            } else if (actualitesTableFragment != null) {
                actualitesTableFragment.clickedOnSwipe((int) e.getX());
            } else if (produitOffertFragment != null) {
                produitOffertFragment.clickedOnSwipe((int) e.getX());
            }
            return true;
        }
    }
}
