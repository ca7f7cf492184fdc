/*
 * Drives shared parking end to end against the StubServer's accounts: the home drawer, the login
 * dialog, and the list, detail, contact and help screens. Each test first sets the device's last
 * known GPS position and the country the CountryGeocoder shadow reports, then starts the app at
 * home. Signing in checks that country before any screen opens. Screens the app requests are built
 * by start, and text is found by walking the visible views. Preferences are read directly to check
 * what is remembered between sign-ins.
 */
package com.qualeren.qualeren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.applidium.library.AESCrypt;
import com.qualeren.qualeren.activity.HomeActivity;
import com.qualeren.qualeren.activity.SharedParkingContactActivity;
import com.qualeren.qualeren.activity.SharedParkingDetailActivity;
import com.qualeren.qualeren.activity.SharedParkingHelpActivity;
import com.qualeren.qualeren.activity.SharedParkingListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared parking from the drawer of the home screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharedParkingTest.CountryGeocoder.class)
public class SharedParkingTest {

    /**
     * The position used wherever a French location is wanted; PayByPhoneTest reuses it.
     */
    static final double[] PARIS = {48.8566, 2.3522};

    /** The app makes a new Geocoder for each look-up: this one answers every look-up with one country. */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        /**
         * Static, so the shadow of each new Geocoder sees the country last set by home(); a null
         * value goes through as a null country code.
         */
        static String sCountry;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The address locale is fixed; only its country code comes from the test.
            Address address = new Address(Locale.FRANCE);
            address.setCountryCode(sCountry);
            // One address whatever the coordinates or maxResults.
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        LocalBackend.start();
    }

    @Test
    public void oneSubscriptionSignsInShowsTheCarParkOpensTheBarrierAndReachesContact() throws Exception {
        HomeActivity home = home(PARIS, "FR");
        AppLauncher.openDrawerEntry(home, "Shared parking");
        // Remember is ticked, so the credentials are kept for later.
        signIn(ShadowDialog.getLatestDialog(), "julie.bernard@example.com", "Parking2024", true);

        Activity detail = start(home, SharedParkingDetailActivity.class);
        assertTrue(showsText(detail, "Madeleine"));
        assertTrue(showsText(detail, "14 Boulevard Malesherbes"));
        assertTrue(showsText(detail, "Door code: 4821"));
        assertTrue(showsText(detail, "Level: -2"));
        assertTrue(showsText(detail, "Spaces: 12 to 40"));
        SharedPreferences prefs = App.getContext().getSharedPreferences();
        // With remember ticked, the flag and the subscription's phone are stored. The password is
        // stored too, but not as the plain text typed.
        assertTrue(prefs.getBoolean("ACCOUNT_SHARED_PARKING_STORED_KEY", false));
        assertEquals("0611223344", prefs.getString("ACCOUNT_SHARED_PARKING_PHONE_KEY", ""));
        assertFalse(prefs.getString("ACCOUNT_SHARED_PARKING_PASSWORD_KEY", "").contains("Parking2024"));

        // The barrier request runs in the background, so its reply text is awaited rather than
        // checked at once.
        clickText(detail, "Open the barrier");
        LocalBackend.waitFor(() -> showsText(detail, "The gate is opening."));
        // A phone that holds no subscription here is refused by the server.
        prefs.edit().putString("ACCOUNT_SHARED_PARKING_PHONE_KEY", "0699999999").apply();
        clickText(detail, "Open the barrier");
        // The same button now gets the server's refusal for the phone written just above.
        LocalBackend.waitFor(() -> showsText(detail, "Something went wrong. Please try again."));

        // Checks the detail screen's Call and Directions intents for this car park.
        assertCallsAndGuidesTo(detail, "tel:+33142650002", "48.87,2.325");
        clickText(detail, "Contact");
        Activity contact = start(detail, SharedParkingContactActivity.class);
        assertTrue(showsText(contact, "Call shared parking support"));
        assertTrue(showsText(contact, "Write to shared parking support"));
    }

    @Test
    public void severalPhonesAskOnceThenSeveralSubscriptionsOpenTheList() throws Exception {
        HomeActivity home = home(PARIS, "FR");
        AppLauncher.openDrawerEntry(home, "Shared parking");
        signIn(ShadowDialog.getLatestDialog(), "marc.dubois@example.com", "Shared2024", true);

        // This account has two phones, so the app asks which to use before it goes on.
        LocalBackend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog phones = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, phones.getListView().getAdapter().getCount());
        // Picking the second row stores that phone for all later calls.
        shadowOf(phones).clickOnItem(1);
        assertEquals("0633445566", App.getContext().getSharedPreferences().getString("ACCOUNT_SHARED_PARKING_PHONE_KEY", ""));

        Activity list = start(home, SharedParkingListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.shared_parking_list_listview);
        // That phone holds three subscriptions, so the list opens instead of a single detail
        // screen.
        assertEquals(3, rows.getAdapter().getCount());
        assertTrue(showsText(list, "Weekend pass\nSaturday and Sunday only\n"));
        // Clicks the third row, at position and id 2, with a view built from the adapter.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        Activity lyon = start(list, SharedParkingDetailActivity.class);
        assertTrue(showsText(lyon, "Door code: 5093"));
        assertTrue(showsText(lyon, "Free spaces"));
        assertCallsAndGuidesTo(lyon, "tel:+33472330005", "45.761,4.856");

        // The stored credentials and chosen phone are used again: no dialog, no phone question.
        ShadowAlertDialog.reset();
        AppLauncher.openDrawerEntry(home, "Shared parking");
        start(home, SharedParkingListActivity.class);
        // reset() cleared the latest alert dialog, so null here means no phone question came up
        // again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginDialogChecksFieldsRefusesAWrongPasswordAndOffersHelpAndLostPassword() throws Exception {
        HomeActivity home = home(PARIS, "FR");
        AppLauncher.openDrawerEntry(home, "Shared parking");
        Dialog dialog = ShadowDialog.getLatestDialog();

        signIn(dialog, "", "", false);
        assertTrue(dialog.isShowing());
        // With both fields empty, the dialog stays open and shows a message.
        assertTrue(showsText(dialog.getWindow().getDecorView(), "Please fill in both fields."));

        // Lost password opens a web page through an ACTION_VIEW intent instead of a screen of the
        // app.
        dialog.findViewById(R.id.button_password_retrieve).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.qualeren.example/lost-password", page.getDataString());

        // Help is an item of the dialog's own toolbar menu, fired by its id.
        AppLauncher.find(dialog.getWindow().getDecorView(), Toolbar.class).getMenu().performIdentifierAction(R.id.action_help, 0);
        Activity help = start(home, SharedParkingHelpActivity.class);
        WebView web = (WebView) help.findViewById(R.id.shared_parking_help_webview);
        // The help page is loaded as data from a string resource, not from a URL.
        assertEquals(help.getString(R.string.shared_parking_help_text), shadowOf(web).getLastLoadData().data);

        // A wrong password closes the dialog, shows the refusal on home and leaves nothing stored.
        signIn(dialog, "julie.bernard@example.com", "wrong", true);
        LocalBackend.waitFor(() -> showsText(home, "Invalid login or password."));
        assertFalse(dialog.isShowing());
        assertFalse(credentialsStored());
    }

    @Test
    public void storedCredentialsRefusedByTheServerAreCleared() throws Exception {
        HomeActivity home = home(PARIS, "FR");
        // Seeds credentials the way the app stores them, with the password encrypted under the
        // app's secret, but with a password the server refuses.
        App.getContext().getSharedPreferences().edit().putBoolean("ACCOUNT_SHARED_PARKING_STORED_KEY", true)
                .putString("ACCOUNT_SHARED_PARKING_EMAIL_KEY", "julie.bernard@example.com")
                .putString("ACCOUNT_SHARED_PARKING_PASSWORD_KEY", new AESCrypt(App.getSharedParkingPasswordSecret()).encrypt("Parking2023")).apply();

        AppLauncher.openDrawerEntry(home, "Shared parking");
        // With stored credentials, the drawer signs in directly, so the latest dialog has no email
        // field.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.shared_parking_login_email_edittext));
        LocalBackend.waitFor(() -> showsText(home, "Invalid login or password."));
        assertFalse(credentialsStored());
        // After the refusal, the flag is cleared and the stored password is emptied.
        assertEquals("", App.getContext().getSharedPreferences().getString("ACCOUNT_SHARED_PARKING_PASSWORD_KEY", ""));

        AppLauncher.openDrawerEntry(home, "Shared parking");
        // On the next try, the login form is shown again.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.shared_parking_login_email_edittext).isShown());
    }

    @Test
    public void belgianSubscriberSignsInAndReachesTheBelgianContact() throws Exception {
        // A Belgian position with country code BE leads to the Belgian support line.
        HomeActivity home = home(new double[]{50.8503, 4.3517}, "BE");
        AppLauncher.openDrawerEntry(home, "Shared parking");
        signIn(ShadowDialog.getLatestDialog(), "julie.bernard@example.com", "Parking2024", false);
        Activity detail = start(home, SharedParkingDetailActivity.class);
        clickText(detail, "Contact");
        assertTrue(showsText(start(detail, SharedParkingContactActivity.class), "Call shared parking support (Belgium)"));
    }

    @Test
    public void countryGateRefusesOutsideFranceAndBelgium() throws Exception {
        // The test expects any country other than FR or BE to be refused with a message, with no
        // activity started.
        HomeActivity home = home(new double[]{52.52, 13.405}, "DE");
        AppLauncher.openDrawerEntry(home, "Shared parking");
        signIn(ShadowDialog.getLatestDialog(), "julie.bernard@example.com", "Parking2024", false);
        assertTrue(showsText(home, "Shared parking is not available in your country."));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void countryGateNeedsAKnownPosition() throws Exception {
        // No last known location is set, so the app has no position to check the country from.
        HomeActivity nowhere = home(null, null);
        AppLauncher.openDrawerEntry(nowhere, "Shared parking");
        signIn(ShadowDialog.getLatestDialog(), "julie.bernard@example.com", "Parking2024", false);
        assertTrue(showsText(nowhere, "Your position is not known."));
        assertNull(shadowOf(nowhere).getNextStartedActivity());
    }

    private static boolean credentialsStored() {
        // Defaults to true, so an assertFalse on it passes only when the flag was written as
        // false, not when it is merely absent.
        return App.getContext().getSharedPreferences().getBoolean("ACCOUNT_SHARED_PARKING_STORED_KEY", true);
    }

    /** Starts the app at the home screen (after the tutorial), at the given place, or with no known place. */
    static HomeActivity home(double[] place, String country) throws Exception {
        // Without a place, the last known location is left unset.
        if (place != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(place[0]);
            location.setLongitude(place[1]);
            location.setTime(System.currentTimeMillis());
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        // Set even when null, so a country from an earlier test never carries over through the
        // static field.
        CountryGeocoder.sCountry = country;
        return AppLauncher.home();
    }

    static void signIn(Dialog dialog, String email, String password, boolean remember) {
        ((EditText) dialog.findViewById(R.id.shared_parking_login_email_edittext)).setText(email);
        ((EditText) dialog.findViewById(R.id.shared_parking_login_password_edittext)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.shared_parking_checkbox_remember_login)).setChecked(remember);
        // Idling runs the click's main-thread work before the caller checks the dialog or waits
        // for a result.
        dialog.findViewById(R.id.button_shared_parking_vinci_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app to start an activity of the given type, and starts it. */
    static <T extends Activity> T start(Activity from, Class<T> type) throws Exception {
        // A one-element array, so the lambda can hand the intent it found back out.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the one found is kept here
        // rather than asked for again.
        LocalBackend.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Fails if the app started some other activity first.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be searched at once.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The detail screen's Call opens the dialler with the car park's number, Directions the maps with its place. */
    static void assertCallsAndGuidesTo(Activity detail, String phone, String coordinates) {
        clickText(detail, "Call");
        // The Call button opens the dialler with ACTION_DIAL, which doesn't place the call itself.
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(phone, dial.getDataString());
        clickText(detail, "Directions");
        assertEquals("http://maps.google.com/maps?daddr=" + coordinates, shadowOf(detail).getNextStartedActivity().getDataString());
    }

    static void clickText(Activity activity, String text) {
        findText(activity.getWindow().getDecorView(), text).performClick();
        // Idles so the click's effects reach the screen before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean showsText(Activity activity, String text) {
        return showsText(activity.getWindow().getDecorView(), text);
    }

    static boolean showsText(View root, String text) {
        return findText(root, text) != null;
    }

    static View findText(View view, String text) {
        // A view that is not VISIBLE is skipped along with all its children, so only text a user
        // could see is matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The match is on the whole text exactly; a substring does not count, which is why
        // multi-line rows are given in full.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first search: the first match in child order is returned.
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
