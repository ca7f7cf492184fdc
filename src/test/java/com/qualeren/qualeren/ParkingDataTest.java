/*
 * Exercises Parking's static JSON import and availability update, MapDataManager's service
 * filters, the local search and a full DatabaseUpdateService run whose API calls all fail. Each
 * test starts the StubServer first, then feeds JSON written with the back-end's field names
 * straight into the model. It reads the results back through the DAOs, shared preferences, map
 * items and broadcast intents.
 */
package com.qualeren.qualeren;

import android.content.Intent;

import com.qualeren.qualeren.map.MapDataManager;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.map.MapItem;
import com.qualeren.qualeren.model.map.ParkingMapItem;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.service.DatabaseUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules the parking jobs rest on: import, availabilities, filters, local search, a failed update. */
@RunWith(RobolectricTestRunner.class)
public class ParkingDataTest {

    /**
     * A garage with two translations, whose en entry has an empty name; C1 therefore adds 2 of the
     * 3 translation rows counted after the first import.
     */
    private static final String GARAGE = "{\"code\":\"C1\",\"latitude\":45.0,\"longitude\":4.0,\"has_lavage\":true,\"has_paiement_debit\":true,"
            + "\"translations\":[{\"locale\":\"fr\",\"name\":\"Gare\",\"city\":\"Lyon\",\"street_address\":\"1 rue A\",\"brand\":\"\"},"
            + "{\"locale\":\"en\",\"name\":\"\",\"city\":\"Lyon\",\"brand\":\"BrandX\"}]}";

    @Before
    public void setUp() {
        LocalBackend.start();
    }

    @Test
    public void importUpdatesTranslatesAndDeletes() throws Exception {
        // update_date ends up in preferences as epoch seconds: the 1740823200 checked below is
        // that instant, while availability times are kept in milliseconds.
        Parking.importParkings("{\"update_date\":\"2025-03-01T10:00:00Z\",\"garages\":[" + GARAGE + ","
                + "{\"code\":\"C2\",\"translations\":[{\"locale\":\"fr\",\"name\":\"Quai\",\"city\":\"Paris\"}]}]}");
        assertEquals(1740823200L, App.getContext().getSharedPreferences().getLong(App.DATABASE_PARKING_UPDATE_TIMESTAMP_KEY, 0));
        Parking c1 = Parking.getParkingWithCode("C1");
        // The English name is empty: the French one is shown.
        assertEquals("Gare", c1.getName());
        // Two translations from C1 plus one from C2.
        assertEquals(3, App.getHelper().getParkingTranslationDao().countOf());
        // A parking that has had no availability update reports -1 places.
        assertEquals(-1, c1.getAvailablePlaces());
        // Debit payment alone: no phone payment.
        assertFalse(c1.hasPaiementPhone());

        // Importing it again replaces its translations; a deleted garage loses its row and translations.
        Parking.importParkings("{\"update_date\":\"2025-03-02T10:00:00Z\",\"garages\":[" + GARAGE + ","
                + "{\"code\":\"C2\",\"is_deleted\":true}]}");
        assertNull(Parking.getParkingWithCode("C2"));
        // Only C1's two translations remain: re-importing replaced its rows rather than adding to
        // them, and C2's went with it.
        assertEquals(2, App.getHelper().getParkingTranslationDao().countOf());

        // A response without a valid date is refused before anything changes.
        try {
            // There is no update_date at all, so the import throws and C3 is never written.
            Parking.importParkings("{\"garages\":[{\"code\":\"C3\"}]}");
            fail();
        } catch (Exception expected) {
        }
        assertNull(Parking.getParkingWithCode("C3"));
    }

    @Test
    public void availabilitiesKeepOnlyWorkingCounters() throws Exception {
        Parking.importParkings("{\"update_date\":\"2025-03-01T10:00:00Z\",\"garages\":[{\"code\":\"A\"},{\"code\":\"B\"},{\"code\":\"C\"}]}");
        // Only A, with status 0, keeps its count. B has status 1, C is null and UNKNOWN matches no
        // imported code, yet none of these makes the update throw.
        Parking.updateAvailabilities("{\"A\":{\"status\":0,\"free_spots\":12,\"updated_at\":\"2025-03-01T10:00:00Z\"},"
                + "\"B\":{\"status\":1,\"free_spots\":30,\"updated_at\":\"2025-03-01T10:00:00Z\"},\"C\":null,\"UNKNOWN\":null}");
        assertEquals(12, Parking.getParkingWithCode("A").getAvailablePlaces());
        // The same instant as the import date, times 1000: availability times are stored in
        // milliseconds.
        assertEquals(1740823200000L, Parking.getParkingWithCode("A").getPlacesLastUpdatedAt());
        assertEquals(-1, Parking.getParkingWithCode("B").getAvailablePlaces());
        // A refused counter leaves both the place count at -1 and the update time at 0.
        assertEquals(0, Parking.getParkingWithCode("B").getPlacesLastUpdatedAt());
        assertEquals(-1, Parking.getParkingWithCode("C").getAvailablePlaces());
    }

    @Test
    public void filtersKeepParkingsHavingEveryActiveService() throws Exception {
        Parking.importParkings("{\"update_date\":\"2025-03-01T10:00:00Z\",\"garages\":[" + GARAGE + ","
                + "{\"code\":\"E\",\"has_recharge_electrique\":true,\"has_lavage\":true},{\"code\":\"N\"}]}");
        MapDataManager manager = new MapDataManager();
        // One map item per parking, and no other items, so every item is a ParkingMapItem for
        // visibleCodes.
        manager.createMapItems(RuntimeEnvironment.getApplication(), App.getHelper().getParkingDao().queryForAll(),
                Collections.emptyList());
        // Filters are keyed by reflected Parking fields, so these names must match the model's
        // declared boolean fields exactly.
        Field wash = Parking.class.getDeclaredField("has_lavage");
        Field charging = Parking.class.getDeclaredField("has_recharge_electrique");

        // With only the wash filter active, C1 and E have has_lavage and N has no service at all.
        manager.setFilter(0, wash, true);
        assertEquals(List.of("C1", "E"), visibleCodes(manager));
        // A second active slot narrows the result: only E has both washing and charging.
        manager.setFilter(1, charging, true);
        assertEquals(List.of("E"), visibleCodes(manager));
        manager.setFilter(0, wash, false);
        manager.setFilter(1, charging, false);
        // Clearing both slots shows every parking again.
        assertEquals(List.of("C1", "E", "N"), visibleCodes(manager));
        // The item of a parking loaded again is found in the item set.
        assertTrue(manager.getMapItems().contains(
                new ParkingMapItem(RuntimeEnvironment.getApplication(), 45.0, 4.0, Parking.getParkingWithCode("C1"))));
    }

    @Test
    public void localSearchMatchesNameCityOrStreetOnce() throws Exception {
        Parking.importParkings("{\"update_date\":\"2025-03-01T10:00:00Z\",\"garages\":[" + GARAGE + ","
                + "{\"code\":\"P1\",\"translations\":[{\"locale\":\"fr\",\"name\":\"Opéra\",\"city\":\"Paris\"}]},"
                + "{\"code\":\"P2\",\"translations\":[{\"locale\":\"fr\",\"name\":\"Bastille\",\"city\":\"Paris\"}]},"
                + "{\"code\":\"P3\",\"translations\":[{\"locale\":\"fr\",\"name\":\"Nation\",\"city\":\"Paris\"}]},"
                + "{\"code\":\"P4\",\"translations\":[{\"locale\":\"fr\",\"name\":\"Opéra Bis\",\"city\":\"Paris\"}]}]}");
        // Lowercase "lyon" finds the city "Lyon", so the match ignores case; "rue A" below hits
        // the street address.
        assertEquals(List.of("C1"), codes(Parking.getMatchingParkings("lyon")));
        assertEquals(List.of("C1"), codes(Parking.getMatchingParkings("rue A")));
        // Substring match on the name: "Opéra Bis" is found along with "Opéra".
        assertEquals(List.of("P1", "P4"), codes(Parking.getMatchingParkings("Opéra")));
        // P1 to P4 all have the city Paris, yet exactly 3 are expected: the test relies on the
        // search stopping at three matches.
        assertEquals(3, Parking.getMatchingParkings("Paris").size());
        assertTrue(Parking.getMatchingParkings("Marseille").isEmpty());
    }

    /** With the back-end unreachable, the update still ends with COMPLETE and leaves no fetch time. */
    @Test
    public void failedUpdateReportsCompleteWithoutFetchTime() throws Exception {
        // Kept so the static service, which outlives this test, can be put back in the finally
        // block.
        Object working = ApiManager.getBaseApiManager();
        // Every method called on the proxy throws a Retrofit network error, as an unreachable
        // back-end would.
        ReflectionHelpers.setStaticField(ApiManager.class, "sBaseApiManagerService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ApiManager.BaseApiManagerService.class}, (proxy, method, args) -> {
                    throw RetrofitError.networkError("http://127.0.0.1/", new IOException("unreachable"));
                }));
        // The wait below relies on this list growing as the service broadcasts its status.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        try {
            RuntimeEnvironment.getApplication().startService(DatabaseUpdateService.makeFullUpdateIntent(RuntimeEnvironment.getApplication()));
            LocalBackend.runStartedServices();
            // Two broadcasts are expected: a loading status, then a complete status.
            LocalBackend.waitFor(() -> sent.size() == 2);
        } finally {
            ReflectionHelpers.setStaticField(ApiManager.class, "sBaseApiManagerService", working);
        }
        assertEquals("SERVICE_STATUS_LOADING_EXTRA", sent.get(0).getStringExtra("SERVICE_STATUS_KEY"));
        assertEquals("SERVICE_STATUS_COMPLETE_EXTRA", sent.get(sent.size() - 1).getStringExtra("SERVICE_STATUS_KEY"));
        // After a failed update, no fetch time is recorded and no parking is stored.
        assertFalse(App.getContext().getSharedPreferences().contains("LAST_FETCH_TIMESTAMP_TAG"));
        assertEquals(0, App.getHelper().getParkingDao().countOf());
    }

    /**
     * Returns the codes of visible items sorted, so the assertions don't depend on the order of
     * the item set. The cast holds only because parkings alone were given to createMapItems.
     */
    private static List<String> visibleCodes(MapDataManager manager) {
        List<String> codes = new ArrayList<>();
        for (MapItem item : manager.getMapItems()) {
            if (((ParkingMapItem) item).getVisible()) codes.add(((ParkingMapItem) item).getParking().getCode());
        }
        Collections.sort(codes);
        return codes;
    }

    /**
     * Sorted for the same reason, since search results come back in no guaranteed order.
     */
    private static List<String> codes(List<Parking> parkings) {
        List<String> codes = new ArrayList<>();
        for (Parking parking : parkings) codes.add(parking.getCode());
        Collections.sort(codes);
        return codes;
    }
}
