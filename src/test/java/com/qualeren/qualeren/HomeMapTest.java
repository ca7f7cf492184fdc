/*
 * Runs the home map's user jobs end to end. openHome() reaches the home screen through
 * AppLauncher.home(), takes the GoogleMap from the map fragment's MapView, and waits until all 14
 * pins are drawn. Pins are found by their coordinates, within 1e-6 degrees. Car park pins are told
 * apart from POI pins by their null title. Taps on pins and info windows call the listener the map
 * object holds, read through reflection. Asynchronous results such as clustering, search answers
 * and image loads are polled with LocalBackend.waitFor rather than assumed.
 */
package com.qualeren.qualeren;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.qualeren.qualeren.activity.PoiDetailActivity;
import com.qualeren.qualeren.activity.WebViewActivity;
import com.qualeren.qualeren.fragment.HomeMapFragment;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.place.Place;
import com.qualeren.qualeren.view.StateToolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home map's jobs, each from the start of the app with the stand-in server answering. */
@RunWith(RobolectricTestRunner.class)
public class HomeMapTest {

    /**
     * Both fields are set by openHome(), which every test calls first.
     */
    private Activity mHome;
    private GoogleMap mMap;

    @Before
    public void setUp() {
        LocalBackend.start();
    }

    /** A new user's first start: the splash's update fills the database, the tutorial leads to the map. */
    @Test
    public void firstStartFillsDatabaseAndShowsPins() throws Exception {
        openHome();

        // After the first update the expected counts are 7 car parks, 3 territories and 7 POIs;
        // the car park with code 75040400 must not be stored.
        assertEquals(7, App.getHelper().getParkingDao().countOf());
        assertNull(Parking.getParkingWithCode("75040400"));
        assertEquals(3, App.getHelper().getTerritoryDao().countOf());
        assertEquals(7, App.getHelper().getPOIDao().countOf());
        Parking bellecour = Parking.getParkingWithCode("69002100");
        assertEquals("Bellecour", bellecour.getName());
        assertEquals("Lyon Presqu'île", bellecour.getType(mHome));
        assertTrue(bellecour.getAvailablePlaces() >= 0);
        // One stored car park is expected to report -1 available places, unlike Bellecour's count
        // of 0 or more.
        assertEquals(-1, Parking.getParkingWithCode("69003200").getAvailablePlaces());

        // One pin each for the 7 car parks and the 7 POIs, POIs named.
        assertEquals(14, mMap.getMarkers().size());
        assertNotNull(marker(48.8606, 2.3376).getTitle());
        assertNotNull(marker(parking("75010100")).getIcon());

        // Zoomed out, each city's items gather into one numbered pin.
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mMap.getCameraPosition().target, 5f)));
        LocalBackend.waitFor(() -> mMap.getMarkers().size() < 14);
        // Paris's 6 items make one pin; Lyon's and Brussels's 4 each stay single.
        assertEquals(9, mMap.getMarkers().size());

        // The recentre button goes back to the default place when there is no fix.
        mHome.findViewById(R.id.home_map_location_button).performClick();
        // 48.856614 is checked within 1e-6, so the map must land exactly on the default place.
        assertEquals(48.856614, mMap.getCameraPosition().target.latitude, 1e-6);
    }

    /** The next start asks only for what changed since the last update. */
    @Test
    public void nextUpdateAsksOnlyForChanges() throws Exception {
        openHome();
        // The timestamp saved by the first update must be past the given lower bound.
        long lastCheck = App.getContext().getSharedPreferences().getLong(App.DATABASE_PARKING_UPDATE_TIMESTAMP_KEY, 0);
        assertTrue(lastCheck > 1466418655L);
        Parking.getParkingWithCode("69002100");
        // The row is deleted only in the local database. A full reload would bring it back, so
        // still having 7 - 1 = 6 rows after the next launch shows that only changes were asked
        // for.
        App.getHelper().getParkingDao().deleteById("69002100");

        AppLauncher.launch();
        // Nothing changed after lastCheck: the removed row is not sent again.
        assertNull(Parking.getParkingWithCode("69002100"));
        assertEquals(6, App.getHelper().getParkingDao().countOf());
    }

    /** The alarm started by the map refreshes the free-space counts and redraws the pins. */
    @Test
    public void periodicRefreshUpdatesCountsAndPins() throws Exception {
        openHome();
        // All counts are cleared first, so the assertions below can only pass if the refresh wrote
        // new ones.
        App.getHelper().getParkingDao().updateRaw("UPDATE parkings SET mAvailablePlaces = -1, mPlacesLastUpdatedAt = 0");
        // Snapshot of the current marker objects; redrawing replaces them, so the first old one
        // disappearing marks the redraw.
        List<Marker> before = mMap.getMarkers();
        // The last update is 3 minutes old.
        App.getContext().getSharedPreferences().edit()
                .putLong("LAST_FETCH_TIMESTAMP_TAG", System.currentTimeMillis() - 180000L).commit();

        AlarmManager alarms = (AlarmManager) mHome.getSystemService(Context.ALARM_SERVICE);
        // Fires the pending intent of the next alarm the map scheduled, as the alarm manager
        // would.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // The alarm's work records a service start; once it is recorded, runStartedServices runs
        // it.
        LocalBackend.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        LocalBackend.runStartedServices();
        // Waits until the old first marker is gone and all 14 pins are back, so the pins were
        // rebuilt rather than just changed.
        LocalBackend.waitFor(() -> !mMap.getMarkers().contains(before.get(0)) && mMap.getMarkers().size() == 14);

        Parking bellecour = Parking.getParkingWithCode("69002100");
        assertTrue(bellecour.getAvailablePlaces() >= 0);
        assertTrue(bellecour.getPlacesLastUpdatedAt() > 0);
    }

    /** Tapping a car park's pin opens the small panel, a tap on it the wide one; its buttons hand off. */
    @Test
    public void parkingPinOpensDetailAndActions() throws Exception {
        openHome();
        Parking louvre = parking("75010100");
        // Tapping a pin opens the small panel; the name, type and counts come from the stored
        // Louvre - Rivoli car park, whose count text must end in 620.
        tap(marker(louvre));

        View detail = mHome.findViewById(R.id.home_map_detail_view);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("Louvre - Rivoli", text(R.id.parking_detail_name_textview));
        assertEquals("Paris Centre", text(R.id.parking_detail_type_textview));
        assertTrue(text(R.id.parking_detail_counts_textview).endsWith("620"));

        // A tap on the cell opens the wide panel, where the cell stops being clickable; a first
        // back press makes it clickable again.
        detail.findViewById(R.id.parking_detail_cell_container).performClick();
        assertFalse(detail.findViewById(R.id.parking_detail_cell_container).isClickable());

        detail.findViewById(R.id.parking_detail_itinerary_imageview).performClick();
        Intent directions = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions URL is built from the car park's stored latitude and longitude, in that
        // order.
        assertEquals("http://maps.google.com/maps?daddr=" + louvre.getLatitude() + "," + louvre.getLongitude(),
                directions.getDataString());

        detail.findViewById(R.id.cell_9_parking_detail_phone_container).performClick();
        Intent dial = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getDataString().startsWith("tel:"));

        detail.findViewById(R.id.parking_detail_booking_imageview).performClick();
        Intent booking = shadowOf(mHome).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), booking.getComponent().getClassName());

        // Back closes the wide panel, then the small one.
        mHome.onBackPressed();
        assertTrue(detail.findViewById(R.id.parking_detail_cell_container).isClickable());
        mHome.onBackPressed();
        assertEquals(View.INVISIBLE, detail.getVisibility());
        // Both back presses are used up by the panels, so the activity is not finishing.
        assertFalse(mHome.isFinishing());

        // A car park with a shop shows its week: hours in minutes from midnight, or by appointment.
        tap(marker(parking("75080200")));
        // The week is listed Sunday to Saturday.
        assertTrue(text(R.id.cell_11_info_textview).endsWith(
                "Sunday : By appointment\nMonday : 08:00 - 12:00, 14:00 - 19:00\nTuesday : 08:00 - 12:00, 14:00 - 19:00\n"
                + "Wednesday : 08:00 - 12:00, 14:00 - 19:00\nThursday : 08:00 - 12:00, 14:00 - 19:00\nFriday : 08:00 - 18:00\nSaturday : 09:00 - 12:00"));
    }

    /** A POI's info window opens its page: name, description, picture. */
    @Test
    public void poiInfoWindowOpensPoiDetail() throws Exception {
        openHome();
        Marker louvreMuseum = marker(48.8606, 2.3376);
        // Calls the info window listener the map holds, as a tap on the window would.
        ReflectionHelpers.<GoogleMap.OnInfoWindowClickListener>getField(mMap, "mOnInfoWindowClickListener").onInfoWindowClick(louvreMuseum);

        Intent intent = shadowOf(mHome).getNextStartedActivity();
        Activity poi = Robolectric.buildActivity(PoiDetailActivity.class, intent).setup().get();
        assertTrue(hasText(poi.findViewById(R.id.toolbar), "Louvre Museum"));
        // The description is handed over as it is, not as URL-encoded data.
        String html = shadowOf((WebView) poi.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("largest art museum"));
        ImageView picture = (ImageView) poi.findViewById(R.id.image);
        // The picture loads asynchronously, so the test polls until the ImageView has a drawable.
        LocalBackend.waitFor(() -> picture.getDrawable() != null);
    }

    /** A filter of the FAB menu hides the car parks without that service; a second tap shows them again. */
    @Test
    public void filterHidesParkingsWithoutService() throws Exception {
        openHome();
        // Opening the menu shows the filter buttons in R.id.fab_container; the one at index 1 is
        // used as the car-wash filter.
        mHome.findViewById(R.id.filter_menu_button).performClick();
        ViewGroup fabs = (ViewGroup) mHome.findViewById(R.id.fab_container);
        View carWash = fabs.getChildAt(1);
        carWash.performClick();
        // Only untitled, visible pins are counted, so the 7 POI pins never affect the count.
        LocalBackend.waitFor(() -> visibleParkingPins() == 1);
        assertTrue(marker(parking("75080200")).isVisible());

        carWash.performClick();
        LocalBackend.waitFor(() -> visibleParkingPins() == 7);
    }

    /** Search: car parks from the database, addresses from the place service; a choice centres the map. */
    @Test
    public void searchFindsParkingsAndAddresses() throws Exception {
        openHome();
        mHome.findViewById(R.id.home_search_action).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The search field is the action view of the search item in the dialog's StateToolbar
        // menu.
        SearchView search = (SearchView) ((StateToolbar) dialog.findViewById(R.id.search_toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();
        ListView list = (ListView) dialog.findViewById(R.id.search_list_view);

        // "Rivoli": one car park (named in two languages, listed once), then two addresses.
        search.setQuery("Rivoli", false);
        // 3 rows: the single car park comes first, then the two addresses at positions 1 and 2.
        LocalBackend.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("75010100", ((Parking) list.getAdapter().getItem(0)).getCode());
        assertEquals("120 Rue de Rivoli", ((Place) list.getAdapter().getItem(2)).getAddress());

        // Emptied, the field asks the server nothing: the addresses go, the car parks stay.
        search.setQuery("", false);
        // The last row is still a car park, which shows that no address rows are left.
        assertTrue(list.getAdapter().getCount() > 0);
        assertTrue(list.getAdapter().getItem(list.getAdapter().getCount() - 1) instanceof Parking);

        // Typed on before the first answer: only the last text's address is listed. It is looked up
        // by its id, then the map goes there.
        search.setQuery("Rivoli", false);
        // "Concorde" is typed before the answer for "Rivoli" arrives. Exactly one row shows that
        // only the last text's answer was listed, since "Rivoli" alone gives 3 rows.
        search.setQuery("Concorde", false);
        LocalBackend.waitFor(() -> list.getAdapter().getCount() == 1);
        // No row view is passed; the list's item listener works from the position only.
        list.performItemClick(null, 0, 0);
        LocalBackend.waitFor(() -> !dialog.isShowing());
        // The chosen address is looked up and the map centres on latitude 48.8656.
        assertEquals(48.8656, mMap.getCameraPosition().target.latitude, 1e-6);

        // A new dialog is opened, so its views are looked up again instead of reusing the first
        // dialog's.
        mHome.findViewById(R.id.home_search_action).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        search = (SearchView) ((StateToolbar) second.findViewById(R.id.search_toolbar))
                .getMenu().findItem(R.id.action_search).getActionView();
        ListView results = (ListView) second.findViewById(R.id.search_list_view);
        search.setQuery("Bellecour", false);
        // Waits until the first row is the Bellecour car park from the database before choosing
        // it.
        LocalBackend.waitFor(() -> results.getAdapter().getItem(0) instanceof Parking
                && ((Parking) results.getAdapter().getItem(0)).getCode().equals("69002100"));
        results.performItemClick(null, 0, 0);
        // idle() runs the posted dismissal and camera move before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
        // Choosing a car park centres near 45.75 latitude, within 0.05, and opens its detail
        // panel.
        assertEquals(45.75, mMap.getCameraPosition().target.latitude, 0.05);
        assertEquals("Bellecour", text(R.id.parking_detail_name_textview));
    }

    private void openHome() throws Exception {
        mHome = AppLauncher.home();
        HomeMapFragment fragment = (HomeMapFragment) ((FragmentActivity) mHome).getSupportFragmentManager()
                .findFragmentById(R.id.container);
        mMap = ((MapView) fragment.getView().findViewById(R.id.home_map_map_view)).getMap();
        // The first update may still be drawing pins when the home screen appears, so setup waits
        // until all 7 + 7 are on the map.
        LocalBackend.waitFor(() -> mMap.getMarkers().size() == 14);
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search for a TextView whose text equals the given string exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private int visibleParkingPins() {
        int count = 0;
        for (Marker marker : mMap.getMarkers()) {
            // POI pins carry a title and car park pins do not, so only hidden-or-shown car park
            // pins are counted here.
            if (marker.isVisible() && marker.getTitle() == null) count++;
        }
        return count;
    }

    private static Parking parking(String code) throws Exception {
        return Parking.getParkingWithCode(code);
    }

    private Marker marker(Parking parking) {
        return marker(parking.getLatitude(), parking.getLongitude());
    }

    /**
     * Needs a single pin at that position. Under clustering, a car park inside a numbered pin is
     * not found and the method throws AssertionError.
     */
    private Marker marker(double lat, double lng) {
        for (Marker marker : mMap.getMarkers()) {
            if (Math.abs(marker.getPosition().latitude - lat) < 1e-6 && Math.abs(marker.getPosition().longitude - lng) < 1e-6)
                return marker;
        }
        throw new AssertionError("no pin at " + lat + "," + lng);
    }

    private void tap(Marker marker) throws Exception {
        // Calls the marker click listener kept in the map's mOnMarkerClickListener field, then
        // idles so the panel work it posts has run.
        ReflectionHelpers.<GoogleMap.OnMarkerClickListener>getField(mMap, "mOnMarkerClickListener").onMarkerClick(marker);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // Reads text only inside the detail panel, so ids used elsewhere on the screen cannot
        // match.
        return ((TextView) mHome.findViewById(R.id.home_map_detail_view).findViewById(id)).getText().toString();
    }
}
