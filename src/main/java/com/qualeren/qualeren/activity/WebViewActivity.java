/*
 * Shows a web page inside the app: makeIntent packs the title and start URL as extras, onCreate
 * sets up a white toolbar with up navigation and a WebView with JavaScript and DOM storage
 * enabled, and onStart loads the URL and hides the progress view once a page finishes.
 */
package com.qualeren.qualeren.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualeren.qualeren.R;
import com.qualeren.qualeren.view.StateToolbar;

public class WebViewActivity extends VinciActivity {
    private static final String LOG_TAG = WebViewActivity.class.getName();

    private WebView webView;
    private View progress;

    /**
     * The extra keys url_target and title_target must match the ones read in onCreate and onStart.
     */
    public static Intent makeIntent(Context context, String title, String url) {
        return new Intent(context, WebViewActivity.class).putExtra("url_target", url).putExtra("title_target", title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        StateToolbar toolbar = (StateToolbar) findViewById(R.id.toolbar);
        progress = findViewById(R.id.progress);
        setToolbar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setWhite();
        toolbar.showTitle();
        toolbar.showIcon();
        setTitle(getIntent().getStringExtra("title_target"));

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads the start URL only while no page is shown, so returning to this screen keeps the
        // user's page.
        if (webView.getUrl() == null)
            webView.loadUrl(getIntent().getStringExtra("url_target"));
        Log.v(LOG_TAG, "Opening webview with : " + getIntent().getStringExtra("url_target"));
        // A new client is installed on every start; its only job is hiding the progress view when
        // a page finishes, and the view stays hidden for later pages.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean retour = false;

        // Up behaves like Back; every other item goes to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
            retour = true;
        }
        if (!retour)
            return super.onOptionsItemSelected(item);
        return true;
    }
}
