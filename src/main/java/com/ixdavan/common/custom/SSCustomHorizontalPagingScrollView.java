/*
 * Finds the end of a scroll by polling. When a touch is lifted or cancelled it records scrollX,
 * then checks every 100 ms until two readings match, and reports that position once. A new touch
 * cancels the pending check, so no report comes during a drag. lastScrollX, shared by onTouchEvent
 * and the runnable, goes back to -1 after each report, and all checks run on the view's thread
 * through postDelayed.
 */
package com.ixdavan.common.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view that tells its listener where it stopped once the finger is lifted and
 * the fling has ended, so the caller can snap to a page.
 */
public class SSCustomHorizontalPagingScrollView extends HorizontalScrollView {

    public interface OnCustomHorizontalPagingScrollViewListener {
        void scrollEnded(int scrollX);
    }

    /**
     * Milliseconds between checks, so a report comes at least 100 ms after the finger lifts.
     */
    private static final int CHECK_DELAY = 100;

    private OnCustomHorizontalPagingScrollViewListener onCustomHorizontalPagingScrollViewListener;
    private int lastScrollX = -1;

    private final Runnable scrollCheck = new Runnable() {
        @Override
        public void run() {
            // The scroll has ended when the position did not move since the last check.
            int scrollX = getScrollX();
            // For example, a lift records 300. A check reads 420, stores it and posts again. The
            // next check reads 420 again and reports 420. Without a fling the first check already
            // matches.
            if (scrollX == lastScrollX) {
                lastScrollX = -1;
                if (onCustomHorizontalPagingScrollViewListener != null) {
                    onCustomHorizontalPagingScrollViewListener.scrollEnded(scrollX);
                }
            } else {
                lastScrollX = scrollX;
                postDelayed(this, CHECK_DELAY);
            }
        }
    };

    public SSCustomHorizontalPagingScrollView(Context context) {
        super(context);
    }

    public SSCustomHorizontalPagingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSCustomHorizontalPagingScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCustomHorizontalPagingScrollViewListener(OnCustomHorizontalPagingScrollViewListener onCustomHorizontalPagingScrollViewListener) {
        this.onCustomHorizontalPagingScrollViewListener = onCustomHorizontalPagingScrollViewListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Removing first keeps at most one check pending, so a second lift does not double the
            // reports.
            removeCallbacks(scrollCheck);
            lastScrollX = getScrollX();
            postDelayed(scrollCheck, CHECK_DELAY);
        } else if (action == MotionEvent.ACTION_DOWN) {
            // A new touch stops the wait, and the next lift starts it again.
            removeCallbacks(scrollCheck);
        }
        return handled;
    }
}
