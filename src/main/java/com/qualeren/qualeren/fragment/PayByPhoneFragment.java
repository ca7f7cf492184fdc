/*
 * Hosts a remote web page in a WebView, with back, forward and refresh buttons and a progress bar.
 * onCreateView finds the views, turns on JavaScript, wires the buttons and installs the client
 * before it loads the page. Each time a page finishes, the client reads a CSS asset and swaps its
 * image placeholders for Base64 PNG data. It then puts that CSS into a script asset and passes the
 * script to loadUrl. Last, it updates the button states and, through the shared handler, hides the
 * progress bar 1300 ms later.
 */
package com.qualeren.qualeren.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualeren.qualeren.R;
import com.qualeren.qualeren.activity.VinciActivity;
import com.qualeren.qualeren.view.StateToolbar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class PayByPhoneFragment extends Fragment {

    // View
    WebView mWebView;
    View mBackButton;
    View mNextButton;
    View mProgressBar;

    // Runnable, Handler
    private Handler mHandler = new Handler();
    /**
     * Posted from onPageFinished with a 1300 ms delay; it only hides the bar, and onPageStarted
     * shows it again for the next load.
     */
    private Runnable mDisplayRunnable = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(View.GONE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_paybyphone, container, false);

        // Find views
        mWebView = (WebView) v.findViewById(R.id.pay_by_phone_web_view);
        mProgressBar = v.findViewById(R.id.pay_by_phone_progress_bar);

        // Init views
        initWebView();
        initButtons(v);
        // Runs last so that JavaScript and the client set in initButtons are in place before the
        // first page starts loading.
        loadWebView();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Toolbar styling needs the host to be a VinciActivity whose toolbar is a StateToolbar; if
        // either cast fails, the exception is swallowed and the toolbar is left as it is.
        try {
            StateToolbar tb = (StateToolbar) ((VinciActivity) getActivity()).getToolbar();
            tb.showLogo();
            tb.setWhite();
            tb.showIcon();
        } catch (ClassCastException ignored) {
        }
    }

    private void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    private void loadWebView() {
        mWebView.loadUrl("https://m.paybyphone.fr/");
    }

    private void initButtons(View mainView) {
        mBackButton = mainView.findViewById(R.id.pay_by_phone_back_button);
        mNextButton = mainView.findViewById(R.id.pay_by_phone_next_button);
        View refreshButton = mainView.findViewById(R.id.pay_by_phone_refresh_button);

        // Back and forward check the history first, so a tap with nowhere to go does nothing;
        // their enabled state is set by setWebViewButtons after each page.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Setting the client here, before loadWebView, is what routes page start and finish events
        // to QualeRenWebClient.
        mWebView.setWebViewClient(getWebViewClient());
    }

    /**
     * Reads the history once a page has finished, so the buttons match the page just loaded; for
     * example, back becomes enabled on the second page.
     */
    private void setWebViewButtons() {
        mBackButton.setEnabled(mWebView.canGoBack());
        mNextButton.setEnabled(mWebView.canGoForward());
    }

    private WebViewClient getWebViewClient() {
        return new QualeRenWebClient();
    }

    private class QualeRenWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Get css text
            StringBuilder cssTextBuilder = getAssetFile("paybyphone.css");

            // Get css text with replaced images
            Map<String, String> map = new HashMap<>();
            // Each key is a placeholder in the CSS text, and every occurrence of it is replaced by
            // the Base64 text of the matching PNG asset.
            map.put("VP_CHECKBOX_IMG", getImageString("pay_by_phone_checkbox.png"));
            map.put("VP_CHECKBOX_CHECKED_IMG", getImageString("pay_by_phone_checkbox_checked.png"));
            map.put("VP_NEW_PARKING_IMG", getImageString("pay_by_phone_option_new_parking.png"));
            map.put("VP_EDIT_VEHICULE_IMG", getImageString("pay_by_phone_option_edit_vehicle.png"));
            map.put("VP_TEXT_AND_EMAIL_SETTINGS_IMG", getImageString("pay_by_phone_option_settings.png"));
            map.put("VP_SECURITY_SETTINGS_IMG", getImageString("pay_by_phone_option_security.png"));
            map.put("VP_TERMS_AND_CONDITIONS_IMG", getImageString("pay_by_phone_option_tc.png"));
            map.put("VP_LOGOUT_IMG", getImageString("pay_by_phone_option_logout.png"));
            map.put("VP_PAYMENT_DETAILS_IMG", getImageString("pay_by_phone_option_payment_details.png"));
            replaceAll(cssTextBuilder, map);

            // Get JS text
            StringBuilder jsTextBuilder = getAssetFile("paybyphone.js");
            // The whole CSS, after image substitution, goes into the script at each {{cssText}}
            // marker, and the resulting text is what loadUrl receives.
            replace(jsTextBuilder, "{{cssText}}", cssTextBuilder.toString());

            view.loadUrl(jsTextBuilder.toString());

            // Continue
            super.onPageFinished(view, url);

            setWebViewButtons();
            // The bar is hidden 1300 ms after the page finishes rather than at once, which leaves
            // time for the injected styling to apply.
            mHandler.postDelayed(mDisplayRunnable, 1300);
        }

        /**
         * Decodes a PNG asset to a Bitmap and re-encodes it as lossless PNG, where the quality of
         * 100 is ignored. It then Base64-encodes it with NO_WRAP, so the text has no line breaks
         * inside the CSS. Returns null if the asset cannot be opened.
         */
        private @Nullable String getImageString(String assetName) {
            String imageString = null;
            Bitmap bitmap;
            try {
                InputStream asset = getActivity().getAssets().open(assetName);
                bitmap = BitmapFactory.decodeStream(asset);
                asset.close();
            } catch (IOException e) {
                return imageString;
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            imageString = Base64.encodeToString(byteArray, Base64.NO_WRAP);

            return imageString;
        }

        /**
         * Reads a text asset line by line. readLine drops line endings, so the lines are
         * concatenated directly. On an IOException the stack trace is printed and null is
         * returned.
         */
        private @Nullable StringBuilder getAssetFile(String assetName) {
            StringBuilder buf = new StringBuilder();
            InputStream asset;
            try {
                asset = getResources().getAssets().open(assetName);
                BufferedReader in = new BufferedReader(new InputStreamReader(asset));
                String str;

                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }

                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
                buf =  null;
            }

            return buf;
        }

        private void replaceAll(StringBuilder stringBuilder, Map<String, String> map) {
            for (String key : map.keySet()) {
                String value = map.get(key);

                replace(stringBuilder, key, value);
            }
        }

        /**
         * Replaces every occurrence in place. Each search restarts just past the inserted text, so
         * a value that contains the key is not scanned again. Replacing "ab" with "xab" in "abab"
         * gives "xabxab" and stops, where restarting at the same index would loop forever.
         */
        private void replace(StringBuilder stringBuilder, String memberToReplace, String newValue) {

            int index = stringBuilder.indexOf(memberToReplace);

            while (index != -1) {

                stringBuilder.replace(index, index + memberToReplace.length(), newValue);

                index += newValue.length();
                index = stringBuilder.indexOf(memberToReplace, index);
            }
        }

    }
}
