/*
 * Base activity for screens that register a toolbar through setToolbar so it can be read back with
 * getToolbar.
 */
package com.qualeren.qualeren.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

public class VinciActivity extends ActionBarActivity {
    /**
     * Null until a subclass calls setToolbar.
     */
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasActionBar()) {

        }
    }

    public boolean hasActionBar() { return true; }

    protected void setToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }
}
