/*
 * Stand-in for com.applidium.library.AutoResizingTextView, a library no package registry serves.
 * Written for this project: a TextView that lowers its text size, down to a minimum, until its
 * single-line text fits the available width.
 */
package com.applidium.library;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizingTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    /** Size from the layout; each fit starts again from it. */
    private float mMaxTextSize;

    public AutoResizingTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    public AutoResizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    public AutoResizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
    }

    private void fitText(int availableWidth) {
        if (availableWidth <= 0)
            return;
        float minSize = MIN_TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity;
        TextPaint paint = new TextPaint(getPaint());
        String text = getText().toString();
        float size = mMaxTextSize;
        paint.setTextSize(size);
        while (size > minSize && paint.measureText(text) > availableWidth) {
            size = Math.max(minSize, size - 1);
            paint.setTextSize(size);
        }
        // Changing the size requests a new layout, which then finds the same size and stops.
        if (size != getTextSize())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
