/*
 * Covers the two ways into pay by phone, with the geocoder shadow reporting France. Near a point,
 * the map's payment button appears and opens PayByPhoneActivity. Its WebView loads the payment
 * site with JavaScript on and, once the page finishes, loads a javascript: URL built from a style
 * template in the assets. Far from every point, the button stays gone, but the drawer entry still
 * shows PayByPhoneFragment with the same site.
 */
package com.qualeren.qualeren;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.qualeren.qualeren.activity.HomeActivity;
import com.qualeren.qualeren.activity.PayByPhoneActivity;
import com.qualeren.qualeren.fragment.PayByPhoneFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pay by phone: the map's payment button near a pay-by-phone point, and the drawer entry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharedParkingTest.CountryGeocoder.class)
public class PayByPhoneTest {

    @Before
    public void setUp() {
        LocalBackend.start();
    }

    @Test
    public void paymentButtonNearAPointOpensThePaymentSiteRestyledFromTheAssets() throws Exception {
        HomeActivity home = SharedParkingTest.home(SharedParkingTest.PARIS, "FR");
        View button = home.findViewById(R.id.home_map_payment_button);
        // The button appears only after the points come back from the StubServer, so it is polled
        // rather than checked at once.
        LocalBackend.waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();

        Activity pay = SharedParkingTest.start(home, PayByPhoneActivity.class);
        WebView web = (WebView) pay.findViewById(R.id.pay_by_phone_web_view);
        assertEquals("https://m.paybyphone.fr/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // onPageFinished is fired by hand, and the client answers by loading its javascript: URL,
        // which replaces the last loaded URL read next.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.paybyphone.fr/");
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:(function() {"));
        assertTrue(script.contains("input[type=checkbox] {"));
        assertTrue(script.contains("url(data:image/png;base64,iVBORw0KGgo"));
        // No template placeholder and no VP_ token may survive in the built script.
        assertFalse(script.contains("{{cssText}}"));
        assertFalse(script.contains("VP_"));
    }

    @Test
    public void noButtonFarFromEveryPointButTheDrawerEntryOpensThePaymentSite() throws Exception {
        // A position away from every point the server returns, so the button should stay hidden.
        HomeActivity home = SharedParkingTest.home(new double[]{43.2965, 5.3698}, "FR");
        // Lets the pay-by-phone points come back from the local server before looking.
        for (int i = 0; i < 50; i++) {
            // Idling and sleeping for a fixed 50 × 40 ms, about 2 s of real time, because a button
            // that stays gone gives no change to wait for.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        assertEquals(View.GONE, home.findViewById(R.id.home_map_payment_button).getVisibility());

        AppLauncher.openDrawerEntry(home, "Pay by phone");
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof PayByPhoneFragment);
        WebView web = (WebView) shown.getView().findViewById(R.id.pay_by_phone_web_view);
        assertEquals("https://m.paybyphone.fr/", shadowOf(web).getLastLoadedUrl());
    }
}
