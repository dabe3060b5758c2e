/*
 * Turns horizontal drags on a view into left or right swipe callbacks for one registered
 * OnSimpleSwipeListener. onTouch passes every event to a GestureDetector whose inner listener
 * watches the scroll distance between events. Once that distance passes a threshold, the matching
 * private method notifies the listener. The shared isSwiping flag then blocks further callbacks
 * for 400 ms, so one drag yields one swipe.
 */
package com.ixdavan.common.custom;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixdavan.common.utils.SSUtils;

/**
 * Util class to implement the gesture swipe
 */
public class OnSimpleSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private Context context;
    /**
     * Set when a swipe is reported and cleared by a delayed task. It is read only inside onScroll.
     */
    private boolean isSwiping = false;

    /**
     * Instantiates a new On simple swipe touch listener.
     *
     * @param context the context
     */
    public OnSimpleSwipeTouchListener(Context context) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new OnSimpleSwipeTouchListener.GestureListener());
    }

    private OnSimpleSwipeListener onSimpleSwipeListener;

    /**
     * Sets on simple swipe listener.
     *
     * @param onSimpleSwipeListener the on simple swipe listener
     */
    public void setOnSimpleSwipeListener(OnSimpleSwipeListener onSimpleSwipeListener) {
        this.onSimpleSwipeListener = onSimpleSwipeListener;
    }

    private void onSwipeRight() {
        if (onSimpleSwipeListener != null) {
            // A drag toward the right, which gives a negative distanceX in onScroll, arrives here
            // and is reported as swipeLeft. onSwipeLeft reports swipeRight in the same mirrored
            // way.
            onSimpleSwipeListener.swipeLeft(this);
        }
    }

    private void onSwipeLeft() {
        if (onSimpleSwipeListener != null) {
            onSimpleSwipeListener.swipeRight(this);
        }
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result becomes the touch result, so onDown returning true keeps this
        // listener receiving the rest of the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int HORIZONTAL_SWIPE_THRESHOLD = 0;
        private static final int HORIZONTAL_SWIPE_VELOCITY_THRESHOLD = 0;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // distanceX is the previous X minus the current X, so a rightward move is negative.
            // Example: if getValueInDP returns 30 for 15 and the finger moves 45 pixels right
            // between two events, distanceX is -45, which is below -30, and a swipe is reported.
            if (distanceX < -SSUtils.getValueInDP(context, 15)) {
                if (!isSwiping) {
                    onSwipeRight();
                    isSwiping = true;
                    // The flag is cleared 400 ms later. Further crossings inside that window still
                    // return false but report nothing.
                    new Handler().postDelayed(() -> {
                        isSwiping = false;
                    }, 400);
                }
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
            // Moves under the threshold in either direction fall through to the default handling.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > HORIZONTAL_SWIPE_THRESHOLD && Math.abs(velocityX) > HORIZONTAL_SWIPE_VELOCITY_THRESHOLD) {
                    }
                    result = true;
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A false result on the down event would stop the view from receiving the moves that
            // drive onScroll.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    }

    /**
     * The interface On simple swipe listener.
     */
    public interface OnSimpleSwipeListener {
        /**
         * Swipe left.
         *
         * @param onSwipeTouchListener the on swipe touch listener
         */
        void swipeLeft(OnSimpleSwipeTouchListener onSwipeTouchListener);

        /**
         * Swipe right.
         *
         * @param onSwipeTouchListener the on swipe touch listener
         */
        void swipeRight(OnSimpleSwipeTouchListener onSwipeTouchListener);
    }
}
