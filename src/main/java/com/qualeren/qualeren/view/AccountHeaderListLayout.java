/*
 * Account-screen HeaderListLayout that takes the header's layout and its expanded and collapsed
 * heights from resources. It collapses the header by sliding it upward.
 */
package com.qualeren.qualeren.view;

import android.content.Context;
import android.util.AttributeSet;

import com.qualeren.qualeren.R;

public class AccountHeaderListLayout extends HeaderListLayout {

    public AccountHeaderListLayout(Context context) {
        super(context);
    }

    public AccountHeaderListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountHeaderListLayout(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * These getters run from the base constructor through init, so they read only resources.
     */
    @Override
    protected int getMaxHeaderHeight() {
        return getResources().getDimensionPixelSize(R.dimen.account_header_max_height);
    }

    @Override
    protected int getMinHeaderHeight() {
        return getResources().getDimensionPixelSize(R.dimen.account_header_min_height);
    }

    @Override
    protected int getHeaderLayoutResId() {
        return R.layout.account_header;
    }

    @Override
    protected void updateHeader(int progress) {
        // progress arrives clamped to 0..(max − min height), so the header moves up at most that
        // far and the min height stays showing.
        mHeader.setTranslationY(-progress);
    }

}
