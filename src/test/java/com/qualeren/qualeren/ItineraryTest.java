/*
 * Drives the itinerary screens under Robolectric: the search form inside the home activity,
 * ItineraryRoutesActivity and ItineraryDetailActivity. LocalBackend is started before each test,
 * and LocalBackend.waitFor waits out its asynchronous answers. Data goes from the form into Intent
 * extras, then to the routes list, then through a Parcel to the detail screen. The detail screen
 * has a map, a segment list, a steps dialog, an export and a return search. Helpers rebuild an
 * activity from its saved Bundle to mimic a rotation, and join visible texts into one string so
 * whole rows compare at once. They also list the visible toolbar items. The main looper is idled
 * after most clicks so dialogs and fragment transactions exist before they are looked up by tag.
 */
package com.qualeren.qualeren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.qualeren.qualeren.activity.ItineraryDetailActivity;
import com.qualeren.qualeren.activity.ItineraryRoutesActivity;
import com.qualeren.qualeren.fragment.ItineraryFragment;
import com.qualeren.qualeren.network.ApiManager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import retrofit.Callback;
import retrofit.RetrofitError;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The itinerary jobs (search form, routes, route detail) against the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ItineraryTest {

    /**
     * Departure and arrival of every searchIntent. Drawn polylines and the map link are checked
     * against these coordinates.
     */
    private static final LatLng RIVOLI = new LatLng(48.8555, 2.3580);
    private static final LatLng MAINE = new LatLng(48.8421, 2.3219);

    @Before
    public void setUp() {
        // Runs before every test, so each screen's network calls get answers.
        LocalBackend.start();
    }

    @Test
    public void searchFormResolvesAddressesAndKeepsTransportModes() throws Exception {
        FragmentActivity home = AppLauncher.home();
        ItineraryFragment form = openItinerary(home);
        View root = form.getView();
        ((CompoundButton) root.findViewById(R.id.advanced_search)).setChecked(true);
        ((CompoundButton) root.findViewById(R.id.return_via)).setChecked(true);
        ((Spinner) root.findViewById(R.id.leave_type)).setSelection(1);
        // Ticking the return switch is what reveals the return date row.
        assertEquals(View.VISIBLE, root.findViewById(R.id.return_date_layout).getVisibility());
        root.findViewById(R.id.leave_time_button).performClick();
        // The time dialog is added by a fragment transaction; idling commits it so the "time" tag
        // can be found.
        shadowOf(Looper.getMainLooper()).idle();
        View picker = ((DialogFragment) form.getChildFragmentManager().findFragmentByTag("time")).getView();
        ((DatePicker) picker.findViewById(R.id.picker_date)).updateDate(2015, Calendar.JUNE, 11);
        ((TimePicker) picker.findViewById(R.id.picker_time)).setCurrentHour(9);
        ((TimePicker) picker.findViewById(R.id.picker_time)).setCurrentMinute(5);
        // The date and time picked here are read back later from the intent's leave_date, as 9:05
        // on day 11.
        picker.findViewById(R.id.picker_ok).performClick();

        // The car is left out in the transports dialog.
        root.findViewById(R.id.transports).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView modeList = AppLauncher.find(modes.getWindow().getDecorView(), ListView.class);
        // Row 5 is the sixth and last mode, which the later check shows is "Car". Clicking it
        // unticks it before the positive button confirms.
        modeList.performItemClick(modeList.getAdapter().getView(5, null, modeList), 5, 5);
        modes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // "rivoli" is ambiguous: the user picks the second address offered.
        ((EditText) root.findViewById(R.id.depart_address)).setText("rivoli");
        ((EditText) root.findViewById(R.id.arrival_address)).setText("33 avenue du maine");
        root.findViewById(R.id.itinerary_search).performClick();
        // The address lookup is asynchronous, so the test waits until the choice dialog fragment
        // has been added.
        LocalBackend.waitFor(() -> form.getChildFragmentManager().findFragmentByTag("address_fragment") != null);
        Dialog addresses = ((DialogFragment) form.getChildFragmentManager().findFragmentByTag("address_fragment")).getDialog();
        ListView choices = AppLauncher.find(addresses.getWindow().getDecorView(), ListView.class);
        // The ambiguous "rivoli" gets two candidates; the second is taken. The arrival resolves to
        // one address and needs no dialog.
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals("120 Rue de Rivoli, 75001 Paris",
                text(choices.getAdapter().getView(1, null, choices)));
        choices.performItemClick(null, 1, 1);
        // Picking the address lets the form finish its search and start the routes screen, which
        // shadowOf records as the next started activity.
        LocalBackend.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);

        Intent routes = shadowOf(home).getNextStartedActivity();
        assertEquals(ItineraryRoutesActivity.class.getName(), routes.getComponent().getClassName());
        assertEquals("120 Rue de Rivoli, 75001 Paris", routes.getStringExtra("depart_address"));
        assertEquals("33 Avenue du Maine, 75015 Paris", routes.getStringExtra("arrival_address"));
        // Only the arrival coordinates are compared, against MAINE within 1e-4 degrees.
        assertEquals(MAINE.latitude, ((LatLng) routes.getParcelableExtra("arrival_geoloc")).latitude, 1e-4);
        assertTrue(routes.getBooleanExtra("is_advanced", false));
        assertTrue(routes.getBooleanExtra("can_return", false));
        // Selecting spinner position 1 turns leave_type_depart false.
        assertFalse(routes.getBooleanExtra("leave_type_depart", true));
        Calendar leave = Calendar.getInstance();
        leave.setTimeInMillis(routes.getLongExtra("leave_date", 0));
        assertEquals(2015, leave.get(Calendar.YEAR));
        assertEquals(11, leave.get(Calendar.DAY_OF_MONTH));
        // Hour and minute compare as one number: 9 × 60 + 5 = 545 minutes.
        assertEquals(9 * 60 + 5, leave.get(Calendar.HOUR_OF_DAY) * 60 + leave.get(Calendar.MINUTE));
        // One flag per dialog row in the same order; only index 5, the car just unticked, is
        // false.
        assertArrayEquals(new boolean[] {true, true, true, true, true, false}, routes.getBooleanArrayExtra("transports"));

        // The choice is kept: a new visit of the form shows the car still left out.
        ItineraryFragment again = openItinerary(home);
        again.getView().findViewById(R.id.transports).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView kept = AppLauncher.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < 6; i++) {
            View row = kept.getAdapter().getView(i, null, kept);
            assertEquals(i != 5, ((CompoundButton) row.findViewById(R.id.transport_check)).isChecked());
        }
        assertEquals("Car", text(kept.getAdapter().getView(5, null, kept).findViewById(R.id.transport_title)));
    }

    @Test
    public void searchFormMistakesAndMyPosition() throws Exception {
        FragmentActivity home = AppLauncher.home();
        ItineraryFragment form = openItinerary(home);
        View root = form.getView();
        EditText departure = (EditText) root.findViewById(R.id.depart_address);
        EditText arrival = (EditText) root.findViewById(R.id.arrival_address);

        // With both fields empty, the departure is checked first; the arrival message only appears
        // once a departure is given.
        root.findViewById(R.id.itinerary_search).performClick();
        assertEquals("Please enter a departure address.", alert());

        departure.setText("rivoli");
        root.findViewById(R.id.itinerary_search).performClick();
        assertEquals("Please enter an arrival address.", alert());

        // An address the service does not know, then one of blanks the service refuses.
        arrival.setText("rue inconnue");
        ((EditText) root.findViewById(R.id.arrival_city)).setText("lyon");
        departure.setText("place bellecour");
        root.findViewById(R.id.itinerary_search).performClick();
        // The loader going GONE marks the end of the lookup.
        LocalBackend.waitFor(() -> root.findViewById(R.id.itinerary_loader).getVisibility() == View.GONE);
        assertEquals("No address found.", alert());
        // The lookup fails: the loader stops and the user is told.
        Object working = ApiManager.getGeolocApiManager();
        // The proxy stands in for every GeolocApiManagerService method and calls failure on
        // args[1] with a network error before returning. This expects the callback to be the
        // second argument.
        ReflectionHelpers.setStaticField(ApiManager.class, "sGeolocApiManagerService", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ApiManager.GeolocApiManagerService.class},
                (proxy, method, args) -> {
                    ((Callback<?>) args[1]).failure(RetrofitError.networkError("geoloc", new IOException("unreachable")));
                    return null;
                }));
        try {
            root.findViewById(R.id.itinerary_search).performClick();
            // The proxy fails inside the click itself, so the loader can be checked at once
            // without waiting.
            assertEquals(View.GONE, root.findViewById(R.id.itinerary_loader).getVisibility());
            assertEquals("Something went wrong. Please try again.", alert());
        } finally {
            ReflectionHelpers.setStaticField(ApiManager.class, "sGeolocApiManagerService", working);
        }
        // Address and city both hold only a blank.
        departure.setText(" ");
        ((EditText) root.findViewById(R.id.depart_city)).setText(" ");
        root.findViewById(R.id.itinerary_search).performClick();
        LocalBackend.waitFor(() -> root.findViewById(R.id.itinerary_loader).getVisibility() == View.GONE);
        assertEquals("Please enter an address or a city.", alert());

        // From the device's position to a city (Brussels, found by its French name).
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.8466);
        here.setLongitude(4.3528);
        shadowOf((LocationManager) home.getSystemService(Activity.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The GPS button fills the departure from the last known fix set just above.
        root.findViewById(R.id.depart_gps_address).performClick();
        arrival.setText("");
        ((EditText) root.findViewById(R.id.arrival_city)).setText("bruxelles");
        root.findViewById(R.id.itinerary_search).performClick();
        LocalBackend.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent routes = shadowOf(home).getNextStartedActivity();
        // The departure travels as the label "My position" with the fix's coordinates, not as a
        // resolved address.
        assertEquals("My position", routes.getStringExtra("depart_address"));
        assertEquals(50.8466, ((LatLng) routes.getParcelableExtra("depart_geoloc")).latitude, 1e-6);
        assertEquals("1000 Brussels", routes.getStringExtra("arrival_address"));

        // With no fix yet, the form asks for one, and asks no more once left.
        ShadowLocationManager locations = shadowOf((LocationManager) home.getSystemService(Activity.LOCATION_SERVICE));
        // With no last known fix, a search registers exactly one location listener. Leaving the
        // form for Contact must remove it.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        root.findViewById(R.id.itinerary_search).performClick();
        assertEquals(1, locations.getLocationUpdateListeners().size());
        AppLauncher.openDrawerEntry(home, "Contact");
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void formDialogsOutliveARotation() throws Exception {
        FragmentActivity home = AppLauncher.home();
        // Clicking the time button opens the picker. rotated() idles first, so the dialog is
        // committed before the state is saved.
        openItinerary(home).getView().findViewById(R.id.leave_time_button).performClick();
        ItineraryFragment form = turned(home);
        View picker = ((DialogFragment) form.getChildFragmentManager().findFragmentByTag("time")).getView();
        ((DatePicker) picker.findViewById(R.id.picker_date)).updateDate(2015, Calendar.JUNE, 11);
        picker.findViewById(R.id.picker_ok).performClick();
        // The button text starts with the picked day as day/month/year, so the restored picker
        // still writes into the new form.
        assertTrue(((TextView) form.getView().findViewById(R.id.leave_time_button)).getText().toString().startsWith("11/06/2015"));

        // The car left out in the transports dialog stays left out.
        form.getView().findViewById(R.id.transports).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView modes = AppLauncher.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The car is unticked without confirming. After the rotation, the restored dialog must
        // still show this unconfirmed choice.
        modes.performItemClick(modes.getAdapter().getView(5, null, modes), 5, 5);
        form = turned(form.getActivity());
        AlertDialog kept = (AlertDialog) ((DialogFragment) form.getChildFragmentManager().findFragmentByTag("transports")).getDialog();
        ListView keptModes = AppLauncher.find(kept.getWindow().getDecorView(), ListView.class);
        assertFalse(((CompoundButton) keptModes.getAdapter().getView(5, null, keptModes).findViewById(R.id.transport_check)).isChecked());
        // The negative button closes the transports dialog so the address search can run on the
        // rotated form.
        kept.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The choice of addresses, whose search is gone with the old screen, closes.
        View root = form.getView();
        ((EditText) root.findViewById(R.id.depart_address)).setText("rivoli");
        ((EditText) root.findViewById(R.id.arrival_address)).setText("33 avenue du maine");
        root.findViewById(R.id.itinerary_search).performClick();
        // A separate variable is needed because form is reassigned below and the lambda needs an
        // effectively final value.
        ItineraryFragment searching = form;
        LocalBackend.waitFor(() -> searching.getChildFragmentManager().findFragmentByTag("address_fragment") != null);
        form = turned(form.getActivity());
        shadowOf(Looper.getMainLooper()).idle();
        // After the rotation, no address dialog is left, since the search that opened it belonged
        // to the old form.
        assertNull(form.getChildFragmentManager().findFragmentByTag("address_fragment"));
    }

    @Test
    public void routesAreListedOncePollingEnds() throws Exception {
        // No advanced search and no transports array, so the service picks the modes; two routes
        // come back.
        ItineraryRoutesActivity activity = routes(searchIntent(false, false, null));
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // text() joins every visible text of the row with " | ", so one string covers the whole
        // row.
        assertEquals("Total distance: 3.94km | Total time: 8min | Walking: 0m | Transport: By car",
                text(list.getAdapter().getView(0, null, list)));
        assertEquals("Total distance: 3.94km | Total time: 22min | Walking: 788m | Transport: Metro",
                text(list.getAdapter().getView(1, null, list)));

        // Advanced search without the car and the metro: one bus route.
        activity = routes(searchIntent(true, false, new boolean[] {false, false, false, false, true, false}));
        list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(list.getAdapter().getView(0, null, list)).endsWith("Transport: Bus"));

        // The service's error is shown, and OK closes the screen.
        Intent same = searchIntent(false, false, null);
        // The arrival is set to the departure, which the service answers with an error instead of
        // routes.
        same.putExtra("arrival_geoloc", RIVOLI);
        activity = routes(same);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The departure and the arrival are the same place.", shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the error dialog finishes the routes activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screensLeftDuringASearchAskNoMore() throws Exception {
        // Left while the routes, then the return routes, are still on their way: nothing more comes to them.
        ActivityController<ItineraryRoutesActivity> routes = Robolectric.buildActivity(ItineraryRoutesActivity.class,
                searchIntent(false, false, null)).setup().pause().stop().destroy();
        ActivityController<ItineraryDetailActivity> detail = detail();
        // Return starts the return search, and the detail screen is destroyed before it can
        // answer.
        shadowOf(detail.get()).clickMenuItem(R.id.retour_item);
        detail.pause().stop().destroy();
        // A fixed three-second wait gives late answers time to arrive. An empty list afterwards
        // shows none reached the destroyed screen.
        long end = System.currentTimeMillis() + 3000;
        LocalBackend.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(0, ((ListView) routes.get().findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void routeDetailDrawsListsAndExports() throws Exception {
        ItineraryDetailActivity detail = detail().get();

        GoogleMap map = ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // The outbound route has three segments, each drawn as one polyline; drawing is
        // asynchronous, so the test waits for all three.
        LocalBackend.waitFor(() -> map.getPolylines().size() == 3);
        assertEquals(2, map.getMarkers().size());
        assertEquals(RIVOLI.latitude, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-5);
        // Point 10 of the last polyline is expected at the arrival's longitude.
        assertEquals(MAINE.longitude, map.getPolylines().get(2).getPoints().get(10).longitude, 1e-5);
        assertEquals("3.94km - 22min", text(detail.findViewById(R.id.distance_and_time_text)));

        shadowOf(detail).clickMenuItem(R.id.list_item);
        ListView segments = (ListView) detail.findViewById(R.id.list);
        assertEquals(3, segments.getAdapter().getCount());
        // Row 1 is the transit segment, titled with mode and network before the line.
        assertTrue(text(segments.getAdapter().getView(1, null, segments)).startsWith("Metro - RATP | Line "));
        assertTrue(text(segments.getAdapter().getView(2, null, segments)).startsWith(
                "From Avenue du Maine | To 33 Avenue du Maine, 75015 Paris | 394m - 5min"));
        // Clicking the first segment opens its steps dialog, which lists three manoeuvres.
        segments.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView steps = AppLauncher.find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(3, steps.getAdapter().getCount());
        assertEquals("Head south-west", text(steps.getAdapter().getView(0, null, steps).findViewById(R.id.manoeuvre_text)));
        ShadowAlertDialog.getLatestDialog().dismiss();

        shadowOf(detail).clickMenuItem(R.id.export_item);
        // Export starts a chooser; the mail intent it wraps sits in EXTRA_INTENT.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("10 Rue de Rivoli, 75004 Paris - 33 Avenue du Maine, 75015 Paris",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Arrive at 33 Avenue du Maine"));

        // Turned while a segment's steps are open, the map button still shows the whole trip.
        segments.performItemClick(null, 0, 0);
        // The steps dialog is left open so the rotation has to restore it under "steps_fragment".
        ItineraryDetailActivity turned = rotated(detail);
        ((AlertDialog) ((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("steps_fragment")).getDialog())
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The link holds the outbound's departure and arrival coordinates, so it covers the whole
        // trip rather than the opened segment. Double formatting drops the trailing zero of
        // 2.3580.
        assertEquals("http://maps.google.com/maps?saddr=48.8555,2.358&daddr=48.8421,2.3219&t=m",
                shadowOf(turned).getNextStartedActivity().getDataString());
    }

    @Test
    public void routeDetailSwitchesOfferTheirOppositeAfterEachTap() throws Exception {
        ItineraryDetailActivity detail = detail().get();
        GoogleMap map = ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals("List Return Export", offered(detail));
        shadowOf(detail).clickMenuItem(R.id.list_item);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.list).getVisibility());
        assertEquals("Map Return Export", offered(detail));
        shadowOf(detail).clickMenuItem(R.id.map_item);
        assertEquals(View.GONE, detail.findViewById(R.id.list).getVisibility());
        assertEquals("List Return Export", offered(detail));

        // The return trip: searched from the outbound search, picked in a list, then shown.
        pickFirstReturn(detail);
        LocalBackend.waitFor(() -> map.getPolylines().size() == 1);
        assertEquals("Return", text(detail.findViewById(R.id.route_resume_direction_text)));
        assertEquals("33 Avenue du Maine, 75015 Paris", text(detail.findViewById(R.id.departure_text)));
        assertEquals(MAINE.latitude, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-5);
        // While the return is shown, Return is replaced by Outbound in the menu.
        assertEquals("List Outbound Export", offered(detail));
        shadowOf(detail).clickMenuItem(R.id.aller_item);
        assertEquals("Outbound", text(detail.findViewById(R.id.route_resume_direction_text)));
        assertEquals("List Return Export", offered(detail));
    }

    @Test
    public void outboundShownBeforeTheReturnIsDrawn() throws Exception {
        ItineraryDetailActivity detail = detail().get();
        GoogleMap map = ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        LocalBackend.waitFor(() -> map.getPolylines().size() == 3);
        // The return's drawings arrive while the outbound is shown: they go to the return alone.
        pickFirstReturn(detail);
        // Switching back to the outbound right after the pick means the return's polylines arrive
        // while the outbound is on screen.
        shadowOf(detail).clickMenuItem(R.id.aller_item);
        long end = System.currentTimeMillis() + 1000;
        LocalBackend.waitFor(() -> System.currentTimeMillis() > end);
        // After a one-second wait, the map still holds only the outbound's three polylines.
        assertEquals(3, map.getPolylines().size());
        shadowOf(detail).clickMenuItem(R.id.retour_item);
        assertEquals(1, map.getPolylines().size());
        assertEquals(MAINE.latitude, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-5);
    }

    /** Taps Return, then the first route offered once the search is done. */
    private static void pickFirstReturn(ItineraryDetailActivity detail) throws Exception {
        // Tapping Return starts a search. The selection dialog appears first and is filled later,
        // hence the two waits.
        shadowOf(detail).clickMenuItem(R.id.retour_item);
        LocalBackend.waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("return_selection") != null);
        Dialog selection = ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("return_selection")).getDialog();
        ListView returns = AppLauncher.find(selection.getWindow().getDecorView(), ListView.class);
        // The list fills asynchronously, so waiting for both rows keeps the click from landing on
        // an empty list.
        LocalBackend.waitFor(() -> returns.getAdapter().getCount() == 2);
        returns.performItemClick(null, 0, 0);
    }

    /** The screen as a rotation leaves it: a new activity made from the state the old one saved. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T rotated(T activity) {
        // Pending transactions are committed first so open dialogs are part of the saved state.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        // The new activity gets the old intent plus the saved Bundle, as after a rotation; the old
        // activity is left as it is.
        return (T) Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
    }

    /** The itinerary form after a rotation of the home screen. */
    private static ItineraryFragment turned(FragmentActivity home) {
        // The form lives in R.id.container of the rebuilt home activity.
        return (ItineraryFragment) rotated(home).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the drawer's itinerary entry. */
    private static ItineraryFragment openItinerary(FragmentActivity home) {
        AppLauncher.openDrawerEntry(home, "Itinerary");
        return (ItineraryFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String alert() {
        // Idling lets a just-posted dialog show, so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissing clears the dialog away before the next step.
        dialog.dismiss();
        return message;
    }

    private static Intent searchIntent(boolean advanced, boolean canReturn, boolean[] transports) {
        // Builds the extras the routes screen reads. transports may be null, as the simple
        // searches pass it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItineraryRoutesActivity.class);
        intent.putExtra("depart_geoloc", RIVOLI);
        intent.putExtra("depart_address", "10 Rue de Rivoli, 75004 Paris");
        intent.putExtra("arrival_geoloc", MAINE);
        intent.putExtra("arrival_address", "33 Avenue du Maine, 75015 Paris");
        intent.putExtra("is_advanced", advanced);
        intent.putExtra("leave_date", 1434006000000L);
        intent.putExtra("leave_type_depart", true);
        intent.putExtra("can_return", canReturn);
        intent.putExtra("return_date", 1434034800000L);
        intent.putExtra("return_type_depart", true);
        intent.putExtra("transports", transports);
        return intent;
    }

    private static ItineraryRoutesActivity routes(Intent intent) throws Exception {
        ItineraryRoutesActivity activity = Robolectric.buildActivity(ItineraryRoutesActivity.class, intent).setup().get();
        // route_loading going GONE marks the end of polling, so the list is complete when this
        // returns.
        LocalBackend.waitFor(() -> activity.findViewById(R.id.route_loading).getVisibility() == View.GONE);
        return activity;
    }

    /** The detail of the second route of a search that allows a return. */
    private static ActivityController<ItineraryDetailActivity> detail() throws Exception {
        // canReturn is true so the detail screen offers Return; item 1 is the second, metro route.
        ItineraryRoutesActivity routes = routes(searchIntent(false, true, null));
        ((ListView) routes.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // The intent goes through a Parcel so the detail screen reads its route as it would after
        // a real activity start.
        return Robolectric.buildActivity(ItineraryDetailActivity.class,
                parcelled(shadowOf(routes).getNextStartedActivity())).setup();
    }

    /** The titles of the toolbar's visible menu items, as the user is offered them. */
    private static String offered(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = AppLauncher.find(activity.getWindow().getDecorView(), Toolbar.class).getMenu();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) out.append(' ').append(menu.getItem(i).getTitle());
        return out.toString().trim();
    }

    /** The intent as another activity gets it on a device: through a Parcel. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader, the Parcelable extras in the copy could not be rebuilt when
        // read.
        copy.setExtrasClassLoader(ItineraryTest.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    /** The visible texts under a view, joined by " | ". */
    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        // substring(3) drops the leading " | " that collect puts before the first text.
        return out.length() == 0 ? "" : out.substring(3);
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped with all its children, so hidden texts never enter
        // the string.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
