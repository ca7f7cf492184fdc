/*
 * Builds JSON in the itinerary service's shapes by hand and checks the text that ItineraryRoute
 * and its ItinerarySegment children format from it. The shapes use single quotes, '@attributes'
 * maps, and lists that may arrive as a single object. createRouteList gets one complete route and
 * one sparse route; only the complete one is expected back. Its two segments, a transit ride and a
 * walk, are then checked one by one. Later steps rebuild routes from edited copies of the same
 * JSON string, and one route is sent through a Parcel before it is read.
 */
package com.qualeren.qualeren;

import android.os.Parcel;

import com.qualeren.qualeren.model.itinerary.ItineraryRoute;
import com.qualeren.qualeren.model.itinerary.ItinerarySegment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Route and segment parsing in the shapes the itinerary service uses that the trips above do not reach. */
@RunWith(RobolectricTestRunner.class)
public class ItineraryParsingTest {

    /**
     * Format template whose %s takes the stop name while the coordinates stay fixed; org.json
     * accepts the single-quoted keys and values.
     */
    private static final String STOP = "{'@attributes': {'lat': 45.76, 'long': 4.83}, 'stop': {'name': '%s'}}";

    @Test
    public void routesWithSeveralChangesAndOneBrokenRoute() throws Exception {
        String bus = "{'@attributes': {'type': 'TC'}, 'departure': " + String.format(STOP, "Bellecour")
                + ", 'arrival': " + String.format(STOP, "Part-Dieu") + ", 'stage': {'@attributes': {'duration': 'PT1H2M',"
                + " 'distance': 1234, 'direction': 'Gare'}, 'mode': {'name': 'Bus'}, 'network': {'name': 'TCL'},"
                + " 'line': {'name': 'C3'}}}";
        String walk = "{'@attributes': {'type': 'PEDESTRIAN'}, 'departure': {'location': 'Part-Dieu', '@attributes':"
                + " {'lat': 45.76, 'long': 4.86}}, 'arrival': {'location': 'Home', '@attributes': {'lat': 45.77, 'long': 4.86}},"
                + " 'stage': {'@attributes': {'duration': 'PT5M', 'distance': 400}, 'itinerary': {'steps': {'step':"
                + " [{'@attributes': {'accdist': 0, 'acctime': 0}, 'street': {}, 'manoeuvre': 'Go'}]}}}}";
        String route = "{'@attributes': {'distance': 1634, 'distanceWALK': 400, 'cost': '1.70', 'guid': 'g1', 'CO2': 3,"
                + " 'duration': 'PT1H30M'}, 'departure': {'location': 'Bellecour', 'time': '2015-06-01T09:05+0200'},"
                + " 'boundary': {'latmin': 45.76, 'longmin': 4.83, 'latmax': 45.77, 'longmax': 4.86},"
                + " 'detail': {'segment': [" + bus + ", " + walk + "]},"
                + " 'connexions': {'@attributes': {'changes': 1}, 'mode': [{'name': 'Bus'}, {'name': 'Walk'}]}}";
        String noBoundary = "{'@attributes': {'cost': '0'}, 'detail': {'segment': " + walk + "}}";

        // The second entry has no boundary, departure or connexions. A size of 1 shows
        // createRouteList leaves it out rather than failing the whole list.
        List<ItineraryRoute> routes = ItineraryRoute.createRouteList(
                new JSONArray("[" + route + ", " + noBoundary + "]"), "rod1");
        assertEquals(1, routes.size());
        ItineraryRoute parsed = routes.get(0);
        assertEquals("1h30min", parsed.getFormattedTotalDuration());
        // The duration is swapped for 26 hours to show the day roll-over: 26h becomes 1d and 2h,
        // and the minutes still print as 0.
        assertEquals("1d2h0min", new ItineraryRoute(new JSONObject(route.replace("PT1H30M", "PT26H")), "rod1")
                .getFormattedTotalDuration());
        // The route distance of 1634 m becomes 1.634 km, shown with two decimals as 1.63km.
        assertEquals("1.63km", parsed.getFormattedTotalDistance());
        // connexions names both Bus and Walk, yet only Bus is expected here; a walk-only route
        // gives "On foot" further down.
        assertEquals("Bus", parsed.getFormattedTransportModes());
        // The JSON has a departure location but no arrival entry at route level, so the title ends
        // with an empty part after the separator.
        assertEquals("Bellecour - ", parsed.getFormattedTitle());

        ItinerarySegment ride = parsed.getSegments().get(0);
        assertTrue(ride.isTC());
        assertEquals("From Bellecour", ride.getFormattedDepartName());
        assertEquals("Bus - TCL", ride.getFormattedTCSegmentTitle());
        assertEquals("C3, Gare", ride.getFormattedTCSegmentDirection());
        // The ride's 1234 m prints as 1.23km and PT1H2M as 1h2min, joined by " - ".
        assertEquals("1.23km - 1h2min", ride.getFormattedDistanceAndTime());
        // The transit stage has no itinerary block, so its steps are null rather than an empty
        // list.
        assertNull(ride.getSteps());
        ItinerarySegment foot = parsed.getSegments().get(1);
        assertFalse(foot.isTC());
        // The walk's only step has an empty street object, which yields an empty address rather
        // than null.
        assertEquals("", foot.getSteps().get(0).getAddress());
        assertEquals("To Home", foot.getFormattedArrivalName());

        // A lone segment arrives as an object.
        ItineraryRoute single = new ItineraryRoute(new JSONObject(route.replace("[" + bus + ", " + walk + "]", walk)), "rod1");
        // The two-segment array is replaced by the bare walk object, so the segment field arrives
        // as an object and not a list.
        assertEquals(1, single.getSegments().size());
        assertEquals("On foot", single.getFormattedTransportModes());

        // Durations in fractions of a minute are not read; the route still goes through a parcel, as to the detail.
        Parcel parcel = Parcel.obtain();
        // Appending ".5" before every "M'" turns PT1H30M into PT1H30.5M and the walk's PT5M into
        // PT5.5M; no other value in the string ends in "M'".
        new ItineraryRoute(new JSONObject(route.replace("[" + bus + ", " + walk + "]", walk).replace("M'", ".5M'")), "rod1")
                .writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ItineraryRoute copy = ItineraryRoute.CREATOR.createFromParcel(parcel);
        // Neither fractional duration is read, so the total is empty and the segment keeps only
        // its distance: 400 m stays below a kilometre and prints as "400m".
        assertEquals("", copy.getFormattedTotalDuration());
        assertEquals("400m - ", copy.getSegments().get(0).getFormattedDistanceAndTime());
    }
}
