/*
 * Shows a web page inside the app, with optional navigation buttons and a progress bar driven by
 * page load events. onCreateView reads the URL and the controls flag from the arguments, wires the
 * buttons and starts loading. ControlsWebViewClient shows the bar when a page starts; when the
 * page finishes it hides the bar and refreshes which of back and forward can be pressed.
 * onActivityCreated sets the host toolbar title from the "title_name" argument.
 */
package com.qualeren.qualeren.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualeren.qualeren.R;
import com.qualeren.qualeren.activity.VinciActivity;
import com.qualeren.qualeren.model.configuration.TargetConfiguration;
import com.qualeren.qualeren.view.StateToolbar;

/**
 * Drawer "webView" target: loads TARGET_URL in a WebView with JavaScript on. With TARGET_CONTROLS
 * it shows back, forward and reload buttons that behave like those of PayByPhoneFragment.
 */
public class WebViewFragment extends Fragment {

    WebView mWebView;
    View mBackButton;
    View mNextButton;
    View mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview, container, false);

        mWebView = (WebView) v.findViewById(R.id.web_view_fragment_web_view);
        mProgressBar = v.findViewById(R.id.web_view_fragment_progress_bar);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Setting a client keeps link clicks inside this WebView instead of handing them to a
        // browser, and supplies the start and finish events.
        mWebView.setWebViewClient(new ControlsWebViewClient());

        // Missing arguments and a missing flag both mean no controls.
        boolean showControls = getArguments() != null && getArguments().getBoolean(TargetConfiguration.TARGET_CONTROLS);
        v.findViewById(R.id.web_view_fragment_controls).setVisibility(showControls ? View.VISIBLE : View.GONE);
        // The buttons are wired even when hidden, so the fields used by the page callbacks are
        // always set.
        initButtons(v);

        // The URL may be null when its string resource is missing; the page then stays blank.
        String url = getArguments() != null ? getArguments().getString(TargetConfiguration.TARGET_URL) : null;
        // When a URL is loaded, the bar stays until onPageFinished hides it.
        if (url != null)
            mWebView.loadUrl(url);
        else
            mProgressBar.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Both casts can fail: a host that is not a VinciActivity, or a toolbar that is not a
            // StateToolbar, ends in the catch.
            StateToolbar tb = (StateToolbar) ((VinciActivity) getActivity()).getToolbar();
            tb.showTitle();
            tb.setWhite();
            tb.setTitle(getArguments() != null ? getArguments().getString("title_name") : null);
            tb.showIcon();
        } catch (ClassCastException e)
        {
            // Host activity has no StateToolbar; leave the toolbar unchanged
        }
    }

    private void initButtons(View mainView) {
        mBackButton = mainView.findViewById(R.id.web_view_fragment_back_button);
        mNextButton = mainView.findViewById(R.id.web_view_fragment_next_button);
        View refreshButton = mainView.findViewById(R.id.web_view_fragment_refresh_button);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and forward check the history first, so a press with nowhere to go does
                // nothing.
                if (mWebView.canGoBack()) mWebView.goBack();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoForward()) mWebView.goForward();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });
        // Before any page has loaded there is no history, so both buttons start disabled.
        setWebViewButtons();
    }

    private void setWebViewButtons() {
        // Called at setup and after each finished page, which is when the history can have
        // changed.
        mBackButton.setEnabled(mWebView.canGoBack());
        mNextButton.setEnabled(mWebView.canGoForward());
    }

    private class ControlsWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Updated only once the page has finished, so during a load the buttons still reflect
            // the previous page.
            setWebViewButtons();
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
