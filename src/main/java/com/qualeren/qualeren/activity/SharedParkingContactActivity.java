/*
 * Shows contact details through a ContactFragment, naming the JSON file to load in its
 * "target_content" argument. The file name depends on App.getLastLocation(), and the toolbar gets
 * a title and an up button.
 */
package com.qualeren.qualeren.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.fragment.ContactFragment;
import com.qualeren.qualeren.view.StateToolbar;

public class SharedParkingContactActivity extends VinciActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_contact);
        setUpToolbar();

        Fragment fragment = new ContactFragment();
        Bundle arg = new Bundle();
        //contact file name gets a "_be" suffix when the last location is "be"
        arg.putString("target_content", "VPCostatContact" + (App.getLastLocation().equals("be") ? "_be" : "") + ".json");
        fragment.setArguments(arg);
        // The fragment is added to the R.id.content container with an empty tag.
        getSupportFragmentManager().beginTransaction().add(R.id.content, fragment, "").commit();
    }

    private void setUpToolbar() {
        StateToolbar toolbar = (StateToolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        setSupportActionBar(toolbar);
        toolbar.showTitle();

        getSupportActionBar().setTitle(getString(R.string.shared_parking_contact));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shared_parking_contact, menu);
        return true;
    }

}
