/*
 * Wraps ScrollView with one switch that gates both touch paths. While the flag is false, both
 * overrides return false before calling the superclass. Scrolling is on until
 * setEnableScrolling(false) is called.
 */
package com.qualeren.qualeren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be switched off. While off it neither scrolls nor intercepts
 * touches, so taps reach its children.
 */
public class CustomScrollView extends ScrollView {

    private boolean mEnableScrolling = true;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEnableScrolling(boolean enableScrolling) {
        mEnableScrolling = enableScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Short-circuit: while disabled, super is not called at all, so ScrollView never starts
        // tracking a drag from these events.
        return mEnableScrolling && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here also means the view does not consume the gesture, so it can pass
        // back to ancestors.
        return mEnableScrolling && super.onTouchEvent(ev);
    }
}
