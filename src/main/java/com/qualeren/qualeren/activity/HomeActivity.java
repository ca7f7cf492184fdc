/*
 * Hosts the home drawer and switches the toolbar for the map's parking detail. onCreate wires the
 * toolbar, builds the drawer through DrawerManager with a HomeOnDrawerActionListener and the
 * current country, and on a fresh start opens HomeMapFragment. Fragments that need back handling
 * register a BackPressedInterceptor. The map switches the navigation icon between drawer icon and
 * back arrow with changeToolbarForParkingDetail and removeToolbarForParkingDetail. refreshMenu
 * rebuilds the drawer for the country known at that moment.
 */
package com.qualeren.qualeren.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.View;
import android.view.ViewParent;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.DrawerManager;
import com.qualeren.qualeren.HomeOnDrawerActionListener;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.fragment.HomeMapFragment;
import com.qualeren.qualeren.view.StateToolbar;

/**
 * Main screen: the drawer built from the menu configuration, and the drawer's fragments in
 * R.id.container, starting with the map.
 *
 * The activity is the drawer listener's launcher: the listener hands it to DrawerManager.refresh,
 * and the activity relays every action back to the listener, so rebuilt rows keep working.
 */
public class HomeActivity extends VinciActivity implements DrawerManager.OnDrawerActionListener {

    /**
     * Returns true when it has handled the back press itself, which stops the activity's default
     * back handling.
     */
    public interface BackPressedInterceptor {
        boolean interceptOnBackPressed();
    }

    private StateToolbar mStateToolbar;
    private HomeOnDrawerActionListener mDrawerListener;
    /**
     * At most one interceptor at a time; a new registration replaces the previous one.
     */
    private BackPressedInterceptor mBackPressedInterceptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mStateToolbar = (StateToolbar) findViewById(R.id.toolbar);
        setToolbar(mStateToolbar);
        setSupportActionBar(mStateToolbar);

        // The drawer Builder reads the toolbar, so this comes after setToolbar.
        mDrawerListener = new HomeOnDrawerActionListener(this, this, this);
        DrawerManager.over(this).doing(mDrawerListener).using(App.getLastLocation());

        // Only on a first start; after recreation the restored fragments are kept instead of
        // launching the map again.
        if (savedInstanceState == null)
            mDrawerListener.onLaunchFragment(HomeMapFragment.class, new Bundle(), "");
    }

    @Override
    public void onBackPressed() {
        // With no interceptor, or one that returns false, the default back handling runs.
        if (mBackPressedInterceptor == null || !mBackPressedInterceptor.interceptOnBackPressed())
            super.onBackPressed();
    }

    public void setBackPressedInterceptor(BackPressedInterceptor interceptor) {
        mBackPressedInterceptor = interceptor;
        // The map leaves: its detail toolbar must not outlive it.
        if (interceptor == null) removeToolbarForParkingDetail();
    }

    /**
     * Shows a back arrow in place of the drawer icon; a click on it goes to the listener.
     */
    public void changeToolbarForParkingDetail(View.OnClickListener listener) {
        mStateToolbar.hideIcon();
        DrawerArrowDrawable arrow = new DrawerArrowDrawable(mStateToolbar.getContext());
        // Progress 1 draws the drawable fully as an arrow rather than as the three-line icon.
        arrow.setProgress(1f);
        mStateToolbar.setNavigationIcon(arrow);
        mStateToolbar.setNavigationOnClickListener(listener);
    }

    /**
     * Puts the drawer icon back, and its click opens or closes the drawer again.
     */
    public void removeToolbarForParkingDetail() {
        mStateToolbar.showIcon();
        mStateToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });
    }

    private void toggleDrawer() {
        ViewParent parent = mStateToolbar.getParent();
        while (parent != null && !(parent instanceof DrawerLayout)) parent = parent.getParent();
        if (parent == null) return;

        DrawerLayout drawerLayout = (DrawerLayout) parent;
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
        else drawerLayout.openDrawer(GravityCompat.START);
    }

    public void refreshMenu() {
        // Passes the country as known now, which may differ from the null seen in onCreate once a
        // position has been found.
        DrawerManager.refresh(App.getLastLocation(), mDrawerListener);
    }

    /* ######## Launcher: relays to the drawer listener ######## */

    @Override
    public void onLaunchCoStat() {
        // Each relay forwards its arguments unchanged, so the drawer listener decides what every
        // action does.
        mDrawerListener.onLaunchCoStat();
    }

    @Override
    public void onLaunchFragment(Class<? extends Fragment> target, Bundle args, String title) {
        mDrawerListener.onLaunchFragment(target, args, title);
    }

    @Override
    public void onAutomaticAccessSwitched(boolean isEnabled) {
        mDrawerListener.onAutomaticAccessSwitched(isEnabled);
    }
}
