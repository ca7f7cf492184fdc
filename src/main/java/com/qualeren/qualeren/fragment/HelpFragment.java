/*
 * Shows the help pages as a swipeable pager with a circle indicator below it. The pages come from
 * the help configuration for the last known location, and each one becomes a HelpPageFragment
 * built from a drawable ID and a string ID. Order matters in onCreateView: the configuration must
 * load before the adapter is created, because the adapter reads helpPages for its count and items,
 * and the indicator needs the pager already set up.
 */
package com.qualeren.qualeren.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.ConfigHandler;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.activity.VinciActivity;
import com.qualeren.qualeren.model.configuration.help.HelpConfiguration;
import com.qualeren.qualeren.view.StateToolbar;

import java.util.List;

public class HelpFragment extends Fragment {

    private View root;

    private HelpConfiguration helpConfiguration;
    /**
     * Backs the adapter directly. The adapter keeps no copy and reads this field on every call.
     */
    private List<HelpConfiguration.HelpPage> helpPages;
    private ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_help, container, false);

        setUpConfiguration();

        pager = setUpViewPager();
        setUpCirclePageIndicator();

        return root;
    }

    private void setUpConfiguration() {
        helpConfiguration = ConfigHandler.loadHelp(App.getLastLocation());
        helpPages = helpConfiguration.getHelpPages(getActivity());
    }


    private void setUpCirclePageIndicator() {
        CirclePageIndicator indicator = (CirclePageIndicator) root.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
    }

    private ViewPager setUpViewPager() {
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        pager.setAdapter(new HelpPageAdapter(getChildFragmentManager()));
        return pager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            StateToolbar tb = (StateToolbar) ((VinciActivity) getActivity()).getToolbar();
            tb.showTitle();
            tb.setWhite();
            tb.setTitle(R.string.title_activity_help);
            tb.showIcon();
        } catch (ClassCastException ignored) {
        }
    }


    /**
     * Pager adapter giving one page fragment per help page.
     */
    private class HelpPageAdapter extends FragmentPagerAdapter {
        public HelpPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for positions 0 to getCount()-1, and only when
            // that page's fragment is not already held by the manager.
            HelpConfiguration.HelpPage helpPage = helpPages.get(position);
            return HelpPageFragment.newInstance(helpPage.getDrawableResId(), helpPage.getStringResId());
        }

        @Override
        public int getCount() {
            return helpPages.size();
        }
    }


}
