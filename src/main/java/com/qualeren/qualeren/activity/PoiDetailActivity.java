/*
 * Shows one point of interest read from the local ORMLite database, using the code passed in the
 * "POI_CODE" extra, which makeIntent builds. onCreate looks the POI up first, then fills the
 * toolbar title, the description web view and the header image from it. Any exception in the
 * lookup leaves mPoi null, and each later step copes with that: the title is empty, the web view
 * gets no content and no image loads.
 */
package com.qualeren.qualeren.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.squareup.picasso.Picasso;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.POI;
import com.qualeren.qualeren.view.StateToolbar;

import java.util.List;

public class PoiDetailActivity extends VinciActivity {

    /**
     * Null when the extra is missing, when no row matches or when the query threw.
     */
    private POI mPoi;

    public static Intent makeIntent(Context context, String code) {
        Intent i = new Intent(context, PoiDetailActivity.class);
        i.putExtra("POI_CODE", code);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_detail);
        try {
            mPoi = getPoi();
        } catch (Exception e) {
            e.printStackTrace();
            mPoi = null;
        }

        setUpToolbar();
        populateWebView();
        loadImage();
    }

    private void setUpToolbar() {
        StateToolbar toolbar = (StateToolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        setSupportActionBar(toolbar);
        toolbar.showTitle();
        toolbar.setBlue();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mPoi != null ? mPoi.getName() : "");

        // Window.setStatusBarColor exists only from Lollipop (API 21), so older devices keep the
        // theme's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));
        }
    }

    private void loadImage() {
        // Picasso loads the image URL asynchronously into the view; a null or empty image string
        // leaves the view as laid out.
        if (mPoi != null && mPoi.getImage() != null && !mPoi.getImage().isEmpty()) {
            ImageView view = (ImageView) findViewById(R.id.image);
            Picasso.with(this).load(mPoi.getImage()).into(view);
        }
    }

    private void populateWebView() {
        if (mPoi != null) {
            WebView webView = (WebView) findViewById(R.id.webview);
            // The description is rendered as HTML in UTF-8, as given: a '%' or '#' in it is plain text.
            webView.loadDataWithBaseURL(null, mPoi.getDescription(), "text/html", "UTF-8", null);
        }
    }

    /**
     * Queries the POI table for rows whose "code" column equals the extra and returns the first;
     * with no extra or no match it returns null. Exceptions from the helper or the query pass up
     * to onCreate.
     */
    private POI getPoi() throws Exception {
        POI result = null;
        if (getIntent().hasExtra("POI_CODE")) {
            final Dao<POI, String> poiDao = App.getHelper().getPOIDao();
            QueryBuilder<POI, String> builder = poiDao.queryBuilder();
            Where<POI, String> criteria = builder.where();
            criteria.eq("code", getIntent().getStringExtra("POI_CODE"));
            PreparedQuery<POI> preparedQuery = builder.prepare();
            final List<POI> pois = poiDao.query(preparedQuery);
            if (pois.size() != 0) {
                result = pois.get(0);
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_poi_detail, menu);
        return true;
    }

    /**
     * Hands every item, including the up button, to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
