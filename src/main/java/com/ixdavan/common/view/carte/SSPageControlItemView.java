/*
 * Draws a single page-indicator dot whose colour follows the view's selected state; the owner
 * toggles setSelected and the dot redraws itself.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSUtils;

/**
 * One dot of the photo page control: a small circle, light when selected, grey otherwise.
 */
public class SSPageControlItemView extends View {

    /**
     * Created once and recoloured in each onDraw, so drawing allocates no Paint.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SSPageControlItemView(Context context) {
        super(context);
    }

    public SSPageControlItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = SSUtils.getValueInDP(getContext(), 8);
        // resolveSize keeps 8dp unless the parent imposes a size: an exact spec wins, and an
        // at-most spec smaller than 8dp caps it.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // invalidate is needed because the colour is chosen only in onDraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(ContextCompat.getColor(getContext(), isSelected() ? R.color.ss_color_light : R.color.ss_color_medium));
        // Half of the shorter side, so the circle fits even when the view is not square.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
