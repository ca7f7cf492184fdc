/*
 * Local stand-in for the itinerary web service: address geolocation (get_point), route searches
 * polled in steps (get_rod, with return trips) and route drawings as encoded polylines
 * (get_drawings). Written for this project. Routes are computed from the two points: straight
 * line x 1.3, speeds per mode, stop and street names from stubs/data/addresses.json.
 */
package com.qualeren.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ItineraryBackend {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mmZ", Locale.US);
    private static final String[] TRANSIT_MODES = {"metro", "tramway", "bus", "rer", "train"};
    private static final Map<String, String> MODE_NAMES = Map.of(
            "metro", "Metro", "tramway", "Tramway", "bus", "Bus", "rer", "RER", "train", "Train");
    private static final double DETOUR = 1.3;
    private static final double CAR_KMH = 30;
    private static final double TRANSIT_KMH = 20;
    private static final double WALK_KMH = 5;
    private static final int TRANSIT_WAIT_SECONDS = 180;
    private static final double TRANSIT_FARE = 1.90;
    private static final double CAR_COST_PER_KM = 0.18;

    private final PlacesBackend mPlaces;
    private final Map<String, Search> mSearches = new HashMap<>();
    private int mNextSearch = 1;

    private static final class Search {
        String id;
        double[] from;
        double[] to;
        String start;
        String end;
        ZonedDateTime date;
        boolean arriveBy;
        ZonedDateTime returnDate;
        boolean returnArriveBy;
        Map<String, String> options;
        int polls;
        final Map<String, List<Leg>> routes = new LinkedHashMap<>();
    }

    private static final class Leg {
        final String type;
        final double[] from;
        final double[] to;
        final String fromName;
        final String toName;
        final double kmh;
        final int waitSeconds;
        String mode;
        String network;
        String line;
        String direction;

        Leg(String type, double[] from, double[] to, String fromName, String toName, double kmh, int waitSeconds) {
            this.type = type;
            this.from = from;
            this.to = to;
            this.fromName = fromName;
            this.toName = toName;
            this.kmh = kmh;
            this.waitSeconds = waitSeconds;
        }

        long distance() {
            return Math.round(Http.distance(from[0], from[1], to[0], to[1]) * DETOUR);
        }

        long seconds() {
            return Math.round(distance() / (kmh / 3.6)) + waitSeconds;
        }
    }

    ItineraryBackend(PlacesBackend places) {
        mPlaces = places;
    }

    // ---- get_point ----

    /** Addresses matching chp1 (street) and chp2 (city or zip code); cities alone when chp1 is empty. */
    Object geoloc(Map<String, String> params) throws Exception {
        String street = params.getOrDefault("chp1", "").trim();
        String town = params.getOrDefault("chp2", "").trim();
        if (street.isEmpty() && town.isEmpty())
            return Http.obj("error", "Please enter an address or a city.");
        int max = 30;
        try {
            max = Integer.parseInt(params.getOrDefault("nb_res", "30"));
        } catch (NumberFormatException ignored) {
        }
        List<JSONObject> found = new ArrayList<>();
        if (street.isEmpty()) {
            for (JSONObject city : mPlaces.mCities) {
                if (cityMatches(city, town))
                    found.add(point("CITY", city.getDouble("lat"), city.getDouble("lng"), "", "",
                            city.getString("zipcode"), city.getString("city"), city.getString("country")));
            }
        } else {
            for (JSONObject address : mPlaces.mAddresses) {
                JSONObject city = mPlaces.city(address);
                String text = address.getString("hnbr") + " " + address.getString("street") + " "
                        + address.getString("zipcode") + " " + cityWords(city);
                boolean inTown = town.isEmpty() || cityMatches(city, town) || address.getString("zipcode").startsWith(town);
                if (Http.matchesWords(text, street) && inTown)
                    found.add(point("STREET", address.getDouble("lat"), address.getDouble("lng"), address.getString("hnbr"),
                            address.getString("street"), address.getString("zipcode"), address.getString("city"), city.getString("country")));
            }
        }
        if (found.size() > max)
            found = found.subList(0, Math.max(0, max));
        // One match is sent as an object, several (or none) as an array, as the service does.
        Object address = found.size() == 1 ? found.get(0) : new JSONArray(found);
        JSONObject points = Http.obj("@attributes", Http.obj("count", found.size()), "addresses", Http.obj("address", address));
        return Http.obj("error", "", "points", points);
    }

    private static String cityWords(JSONObject city) throws Exception {
        JSONArray aliases = city.optJSONArray("aliases");
        return city.optString("city") + " " + city.optString("zipcode") + " " + (aliases == null ? "" : aliases.join(" "));
    }

    private static boolean cityMatches(JSONObject city, String town) throws Exception {
        return Http.matchesWords(cityWords(city), town);
    }

    private static JSONObject point(String type, double lat, double lng, String hnbr, String street, String zipcode,
                                    String city, String country) {
        return Http.obj("@attributes", Http.obj("type", type, "lat", lat, "long", lng),
                "hnbr", hnbr, "street", street, "zipcode", zipcode, "city", city, "country", country, "insee", "");
    }

    // ---- get_rod / get_drawings ----

    synchronized Object handle(String resource, Map<String, String> params) throws Exception {
        try {
            if (resource.startsWith("get_rod"))
                return rod(params);
            if (resource.startsWith("get_drawings"))
                return drawings(params);
            return null;
        } catch (IllegalArgumentException e) {
            return Http.obj("error", e.getMessage());
        }
    }

    private JSONObject rod(Map<String, String> params) throws Exception {
        String action = params.getOrDefault("action", "");
        if (action.equals("ROD_INIT")) {
            String outbound = params.get("rod_associate");
            Search search = outbound != null ? returnSearch(outbound) : newSearch(params);
            mSearches.put(search.id, search);
            buildRoutes(search);
            return rodReply(search, "ROD_INIT", null);
        }
        if (action.equals("ROD_NEXT")) {
            Search search = mSearches.get(params.get("rodid"));
            if (search == null)
                throw new IllegalArgumentException("Unknown search: " + params.get("rodid"));
            search.polls++;
            if (search.polls == 1)
                return rodReply(search, "ROD_WAIT", null);
            if (search.polls > 2)
                return rodReply(search, "ROD_IDLE", null);
            List<JSONObject> routes = new ArrayList<>();
            for (Map.Entry<String, List<Leg>> route : search.routes.entrySet())
                routes.add(routeJson(search, route.getKey(), route.getValue()));
            Object route = routes.size() == 1 ? routes.get(0) : new JSONArray(routes);
            return rodReply(search, "ROD_NEXT", Http.obj("route", route));
        }
        throw new IllegalArgumentException("Unknown action: " + action);
    }

    private static JSONObject rodReply(Search search, String result, JSONObject routes) throws Exception {
        JSONObject rod = Http.obj("@attributes", Http.obj("rodid", search.id, "result", result));
        if (routes != null)
            rod.put("routes", routes);
        return Http.obj("rod", rod);
    }

    private Search newSearch(Map<String, String> params) {
        Search search = new Search();
        search.id = "rod" + (mNextSearch++) + Long.toHexString(System.nanoTime() & 0xfffff);
        search.from = coordinates(params.get("fromLat"), params.get("fromLong"));
        search.to = coordinates(params.get("toLat"), params.get("toLong"));
        if (Http.distance(search.from[0], search.from[1], search.to[0], search.to[1]) < 20)
            throw new IllegalArgumentException("The departure and the arrival are the same place.");
        search.start = params.getOrDefault("start", "Departure");
        search.end = params.getOrDefault("end", "Arrival");
        search.date = date(params.get("date"));
        search.arriveBy = "d".equals(params.get("typedate"));
        search.returnDate = params.containsKey("dateretour") ? date(params.get("dateretour")) : null;
        search.returnArriveBy = "d".equals(params.get("typedateretour"));
        search.options = params;
        return search;
    }

    /** The return trip of a search: the two points swapped, at the return date asked for then. */
    private Search returnSearch(String outboundId) {
        Search outbound = mSearches.get(outboundId);
        if (outbound == null)
            throw new IllegalArgumentException("Unknown search: " + outboundId);
        Search search = new Search();
        search.id = "rod" + (mNextSearch++) + Long.toHexString(System.nanoTime() & 0xfffff);
        search.from = outbound.to;
        search.to = outbound.from;
        search.start = outbound.end;
        search.end = outbound.start;
        search.date = outbound.returnDate != null ? outbound.returnDate : ZonedDateTime.now(Http.ZONE);
        search.arriveBy = outbound.returnArriveBy;
        search.options = outbound.options;
        return search;
    }

    private static double[] coordinates(String lat, String lng) {
        try {
            double[] point = {Double.parseDouble(lat), Double.parseDouble(lng)};
            if (Math.abs(point[0]) <= 90 && Math.abs(point[1]) <= 180)
                return point;
        } catch (NullPointerException | NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("Missing or invalid coordinates.");
    }

    private static ZonedDateTime date(String value) {
        if (value == null || value.isEmpty())
            return ZonedDateTime.now(Http.ZONE);
        try {
            return LocalDateTime.parse(value).atZone(Http.ZONE);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid date: " + value);
        }
    }

    /** A driving route if the car is allowed, a public-transport one if a mode is; walking otherwise. */
    private void buildRoutes(Search s) throws Exception {
        double straight = Http.distance(s.from[0], s.from[1], s.to[0], s.to[1]);
        if (!"no".equals(s.options.get("car")))
            s.routes.put(s.id + "-car", List.of(new Leg("DRIVING", s.from, s.to, s.start, s.end, CAR_KMH, 0)));
        String transit = null;
        for (String mode : TRANSIT_MODES) {
            if (transit == null && !"no".equals(s.options.get(mode)))
                transit = mode;
        }
        if (transit != null && straight > 1000) {
            double[] stopA = along(s.from, s.to, 0.1);
            double[] stopB = along(s.from, s.to, 0.9);
            String nameA = placeName(stopA);
            String nameB = placeName(stopB);
            Leg ride = new Leg("TC", stopA, stopB, nameA, nameB, TRANSIT_KMH, TRANSIT_WAIT_SECONDS);
            ride.mode = MODE_NAMES.get(transit);
            ride.network = nearestCity(stopA).optString("network");
            ride.line = lineName(transit, Math.abs((nameA + nameB).hashCode()));
            ride.direction = nameB;
            s.routes.put(s.id + "-tc", List.of(
                    new Leg("PEDESTRIAN", s.from, stopA, s.start, nameA, WALK_KMH, 0),
                    ride,
                    new Leg("PEDESTRIAN", stopB, s.to, nameB, s.end, WALK_KMH, 0)));
        }
        if (s.routes.isEmpty() || straight <= 1000)
            s.routes.put(s.id + "-walk", List.of(new Leg("PEDESTRIAN", s.from, s.to, s.start, s.end, WALK_KMH, 0)));
    }

    private static String lineName(String mode, int hash) {
        switch (mode) {
            case "metro": return "Line " + (1 + hash % 14);
            case "tramway": return "T" + (1 + hash % 8);
            case "bus": return "Bus " + (20 + hash % 80);
            case "rer": return "RER " + "ABCDE".charAt(hash % 5);
            default: return "Regional train " + (800 + hash % 100);
        }
    }

    private JSONObject routeJson(Search s, String guid, List<Leg> legs) throws Exception {
        long distance = 0;
        long walk = 0;
        long seconds = 0;
        double cost = 0;
        double co2 = 0;
        List<JSONObject> modes = new ArrayList<>();
        List<double[]> points = new ArrayList<>();
        for (Leg leg : legs) {
            distance += leg.distance();
            seconds += leg.seconds();
            points.add(leg.from);
            points.add(leg.to);
            if (leg.type.equals("PEDESTRIAN")) {
                walk += leg.distance();
            } else if (leg.type.equals("DRIVING")) {
                cost += leg.distance() / 1000.0 * CAR_COST_PER_KM;
                co2 += leg.distance() / 1000.0 * 120;
                modes.add(Http.obj("name", "Car"));
            } else {
                cost += TRANSIT_FARE;
                co2 += leg.distance() / 1000.0 * 6;
                modes.add(Http.obj("name", leg.mode));
            }
        }
        if (modes.isEmpty())
            modes.add(Http.obj("name", "Walk"));
        ZonedDateTime departure = s.arriveBy ? s.date.minusSeconds(seconds) : s.date;
        ZonedDateTime arrival = departure.plusSeconds(seconds);

        List<JSONObject> segments = new ArrayList<>();
        ZonedDateTime time = departure;
        for (Leg leg : legs) {
            segments.add(segmentJson(leg, time));
            time = time.plusSeconds(leg.seconds());
        }
        int changes = modes.size() - 1;
        JSONObject attributes = Http.obj("distance", distance, "distanceWALK", walk,
                "cost", String.format(Locale.US, "%.2f", cost), "guid", guid, "CO2", Math.round(co2), "duration", duration(seconds));
        return Http.obj("@attributes", attributes,
                "departure", Http.obj("location", s.start, "time", TIME.format(departure)),
                "arrival", Http.obj("location", s.end, "time", TIME.format(arrival)),
                "boundary", boundary(points),
                "detail", Http.obj("segment", segments.size() == 1 ? segments.get(0) : new JSONArray(segments)),
                "connexions", Http.obj("@attributes", Http.obj("changes", changes),
                        "mode", changes == 0 ? modes.get(0) : new JSONArray(modes)));
    }

    private JSONObject segmentJson(Leg leg, ZonedDateTime start) throws Exception {
        boolean transit = leg.type.equals("TC");
        JSONObject departure = transit ? Http.obj("stop", Http.obj("name", leg.fromName)) : Http.obj("location", leg.fromName);
        departure.put("@attributes", Http.obj("lat", leg.from[0], "long", leg.from[1]));
        departure.put("time", TIME.format(start));
        JSONObject arrival = transit ? Http.obj("stop", Http.obj("name", leg.toName)) : Http.obj("location", leg.toName);
        arrival.put("@attributes", Http.obj("lat", leg.to[0], "long", leg.to[1]));
        arrival.put("time", TIME.format(start.plusSeconds(leg.seconds())));

        String direction = transit ? leg.direction : compass(leg.from, leg.to);
        JSONObject stage = Http.obj("@attributes", Http.obj("duration", duration(leg.seconds()), "distance", leg.distance(),
                "direction", direction));
        if (transit) {
            stage.put("mode", Http.obj("name", leg.mode));
            stage.put("network", Http.obj("name", leg.network));
            stage.put("line", Http.obj("name", leg.line));
        } else {
            long d = leg.distance();
            long t = leg.seconds();
            String middle = placeName(along(leg.from, leg.to, 0.5));
            JSONArray steps = new JSONArray();
            steps.put(step(0, 0, leg.fromName, "Head " + compass(leg.from, leg.to)));
            steps.put(step(d / 2, t / 2, middle, "Continue along " + middle));
            steps.put(step(d, t, leg.toName, "Arrive at " + leg.toName));
            stage.put("itinerary", Http.obj("steps", Http.obj("step", steps)));
        }
        return Http.obj("@attributes", Http.obj("type", leg.type), "departure", departure, "arrival", arrival, "stage", stage);
    }

    private static JSONObject step(long distance, long seconds, String street, String manoeuvre) {
        return Http.obj("@attributes", Http.obj("accdist", distance, "acctime", seconds), "street", street, "manoeuvre", manoeuvre);
    }

    private JSONObject drawings(Map<String, String> params) throws Exception {
        Search search = mSearches.get(params.get("rodid"));
        List<Leg> legs = search == null ? null : search.routes.get(params.get("guid"));
        if (legs == null)
            return Http.obj("error", "Unknown route.", "directions", new JSONArray());
        if (!"gpolyline".equals(params.get("format")))
            return Http.obj("error", "Unsupported format.", "directions", new JSONArray());
        JSONArray directions = new JSONArray();
        for (int i = 0; i < legs.size(); i++) {
            Leg leg = legs.get(i);
            List<double[]> points = new ArrayList<>();
            for (int k = 0; k <= 10; k++)
                points.add(along(leg.from, leg.to, k / 10.0));
            directions.put(Http.obj("id", i + 1, "mode", leg.type, "points", encode(points), "boundary", boundary(points)));
        }
        return Http.obj("directions", directions);
    }

    // ---- geometry and names ----

    private static double[] along(double[] a, double[] b, double f) {
        return new double[] {a[0] + (b[0] - a[0]) * f, a[1] + (b[1] - a[1]) * f};
    }

    private static JSONObject boundary(List<double[]> points) {
        double latMin = 90, latMax = -90, lngMin = 180, lngMax = -180;
        for (double[] p : points) {
            latMin = Math.min(latMin, p[0]);
            latMax = Math.max(latMax, p[0]);
            lngMin = Math.min(lngMin, p[1]);
            lngMax = Math.max(lngMax, p[1]);
        }
        return Http.obj("latmin", latMin, "longmin", lngMin, "latmax", latMax, "longmax", lngMax);
    }

    private static String compass(double[] from, double[] to) {
        double y = Math.sin(Math.toRadians(to[1] - from[1])) * Math.cos(Math.toRadians(to[0]));
        double x = Math.cos(Math.toRadians(from[0])) * Math.sin(Math.toRadians(to[0]))
                - Math.sin(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.cos(Math.toRadians(to[1] - from[1]));
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        String[] names = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
        return names[(int) Math.round(bearing / 45) % 8];
    }

    /** "PT#H#M", at least one minute. */
    private static String duration(long seconds) {
        long minutes = Math.max(1, (seconds + 59) / 60);
        return "PT" + minutes / 60 + "H" + minutes % 60 + "M";
    }

    /** The street of the nearest known address, or the nearest city when none is within 2 km. */
    private String placeName(double[] p) throws Exception {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject address : mPlaces.mAddresses) {
            double d = Http.distance(p[0], p[1], address.getDouble("lat"), address.getDouble("lng"));
            if (d < bestDistance) {
                bestDistance = d;
                best = address;
            }
        }
        return best != null && bestDistance < 2000 ? best.getString("street") : nearestCity(p).optString("city");
    }

    private JSONObject nearestCity(double[] p) throws Exception {
        JSONObject best = mPlaces.mCities.get(0);
        for (JSONObject city : mPlaces.mCities) {
            if (Http.distance(p[0], p[1], city.getDouble("lat"), city.getDouble("lng"))
                    < Http.distance(p[0], p[1], best.getDouble("lat"), best.getDouble("lng")))
                best = city;
        }
        return best;
    }

    /** Google's encoded polyline algorithm (1e5 precision). */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long previousLat = 0;
        long previousLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - previousLat, out);
            encodeValue(lng - previousLng, out);
            previousLat = lat;
            previousLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
