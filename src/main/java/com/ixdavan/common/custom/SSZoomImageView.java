package com.ixdavan.common.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image that zooms with a pinch. The listener is told when a pinch starts, so the image can be
 * loaded, and when the fingers are lifted, after which the image goes back to its size.
 */
public class SSZoomImageView extends ImageView {

    public interface OnZoomImageViewListener {
        void startZooming(SSZoomImageView imageView);
        void endZooming(SSZoomImageView imageView);
    }

    private static final float MAX_SCALE = 4f;

    private OnZoomImageViewListener onZoomImageViewListener;
    private ScaleGestureDetector scaleGestureDetector;
    private boolean zooming = false;
    private float scale = 1f;

    public SSZoomImageView(Context context) {
        super(context);
        construct(context);
    }

    public SSZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public SSZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct(context);
    }

    public void setOnZoomImageViewListener(OnZoomImageViewListener onZoomImageViewListener) {
        this.onZoomImageViewListener = onZoomImageViewListener;
    }

    private void construct(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (!zooming) {
                    zooming = true;
                    scale = 1f;
                    if (onZoomImageViewListener != null) {
                        onZoomImageViewListener.startZooming(SSZoomImageView.this);
                    }
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The image grows around the point between the fingers, from 1 to 4 times.
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    /**
     * Touches reach the detector here, before any OnTouchListener set on the view (the swipe of the
     * photos) can consume them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (zooming && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            zooming = false;
            scale = 1f;
            setScaleX(1f);
            setScaleY(1f);
            if (onZoomImageViewListener != null) {
                onZoomImageViewListener.endZooming(this);
            }
            return true;
        }
        boolean handled = super.dispatchTouchEvent(event);
        return zooming || handled || action == MotionEvent.ACTION_DOWN;
    }
}
