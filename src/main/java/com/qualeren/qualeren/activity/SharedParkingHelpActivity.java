/*
 * Shows the shared-parking help: an HTML string resource is loaded into a WebView below a toolbar
 * titled with shared_parking_title.
 */
package com.qualeren.qualeren.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.qualeren.qualeren.R;
import com.qualeren.qualeren.view.StateToolbar;

public class SharedParkingHelpActivity extends VinciActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_parking_help);

        setUpToolbar();

        WebView helpWebView = (WebView) findViewById(R.id.shared_parking_help_webview);
        // The MIME type carries the UTF-8 charset, and the null encoding means the string is not
        // decoded as base64.
        helpWebView.loadData(getString(R.string.shared_parking_help_text), "text/html; charset=UTF-8", null);
    }

    private void setUpToolbar() {

        StateToolbar toolbar = (StateToolbar) findViewById(R.id.state_toolbar);
        setToolbar(toolbar);
        setSupportActionBar(toolbar);
        toolbar.showTitle();
        getSupportActionBar().setTitle(R.string.shared_parking_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        // Adds the menu_help items, and then the base class's return value decides whether the
        // menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No item is handled here, so every selection, including home, goes to the base class.
        return super.onOptionsItemSelected(item);
    }
}
