/*
 * Shows a paged tutorial: a ViewPager backed by a FragmentStatePagerAdapter whose pages come from
 * TutoScreenFragment.getPage, with nextPage letting callers advance one page with animation.
 */
package com.qualeren.qualeren.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.fragment.TutoScreenFragment;
import com.qualeren.qualeren.view.StateToolbar;

public class TutoActivity extends VinciActivity {
    /**
     * Fixed when the class is loaded: four pages when the account feature is present, a single
     * page otherwise.
     */
    private static final int SCREENS_NUMBER = App.containsAccountFeature() ? 4 : 1;

    private PagerAdapter mPagerAdapter;
    private ViewPager mTutoViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuto);

        StateToolbar toolbar = (StateToolbar) findViewById(R.id.toolbar);
        toolbar.setGrey();
        setToolbar(toolbar);
        setSupportActionBar(getToolbar());

        mTutoViewPager = (ViewPager) findViewById(R.id.tuto_viewpager);
        mPagerAdapter = new TutoPagerAdapter(getSupportFragmentManager());
        mTutoViewPager.setAdapter(mPagerAdapter);
    }

    /**
     * Moves one page forward and does nothing on the last page; for example with four pages, from
     * index 3 the target 4 is out of range.
     */
    public void nextPage() {
        int pagePosition = mTutoViewPager.getCurrentItem()+1;
        if (pagePosition >= 0 && pagePosition < SCREENS_NUMBER)
            mTutoViewPager.setCurrentItem(pagePosition, true);
    }


    /**
     * State adapter, so fragments out of view may be destroyed and recreated from getPage when
     * needed.
     */
    private class TutoPagerAdapter extends FragmentStatePagerAdapter {
        public TutoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TutoScreenFragment.getPage(position);
        }

        @Override
        public int getCount() {
            return SCREENS_NUMBER;
        }
    }
}
