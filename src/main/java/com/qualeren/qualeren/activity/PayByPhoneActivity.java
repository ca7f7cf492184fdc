/*
 * Shows the activity_pay_by_phone layout with its toolbar as the action bar and an up arrow; no
 * other behaviour is defined here.
 */
package com.qualeren.qualeren.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.qualeren.qualeren.R;

public class PayByPhoneActivity extends VinciActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_by_phone);
        setToolbar((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(getToolbar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


}
