/*
 * Checks app start under Robolectric: a first launch must open the tutorial, which finishes once
 * it is walked through, and a later launch must open the home screen with the map fragment in its
 * container and all eight drawer entries. The second launch is checked only after the tutorial
 * run, so the two launches depend on each other. drawerRows collects the entries from the drawer
 * list's adapter.
 */
package com.qualeren.qualeren;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeren.qualeren.activity.HomeActivity;
import com.qualeren.qualeren.activity.TutoActivity;
import com.qualeren.qualeren.fragment.HomeMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheTutorialAndTheNextOneTheHomeScreen() throws Exception {
        LocalBackend.start();
        Activity first = AppLauncher.launch();
        assertEquals(TutoActivity.class, first.getClass());

        AppLauncher.goThroughTutorial(first);
        assertTrue(first.isFinishing());

        HomeActivity home = (HomeActivity) AppLauncher.launch();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeMapFragment);
        List<String> rows = drawerRows(home);
        for (String entry : new String[] {"Map", "Itinerary", "Pay by phone", "Shared parking", "Automatic access", "Contact", "Information", "News"}) {
            // The message carries the whole list, so a failure shows what the drawer held instead.
            assertTrue(entry + " in " + rows, rows.contains(entry));
        }
    }

    /** The texts of the drawer's rows, as the drawer's list shows them. */
    static List<String> drawerRows(Activity activity) {
        ListView list = AppLauncher.drawerList(activity);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row each time; a
            // row without a TextView under R.id.name is skipped, so the result can be shorter than
            // getCount.
            View row = adapter.getView(i, null, list);
            View name = row.findViewById(R.id.name);
            if (name instanceof TextView) texts.add(((TextView) name).getText().toString());
        }
        return texts;
    }
}
