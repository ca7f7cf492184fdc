/*
 * Local stand-in for the place search web service (address autocomplete and place details, in
 * the JSON shape of that service). Written for this project; places from stubs/data/addresses.json,
 * which the itinerary stand-in also uses.
 */
package com.qualeren.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class PlacesBackend {

    private static final int MAX_PREDICTIONS = 5;

    final List<JSONObject> mCities;
    final List<JSONObject> mAddresses;

    PlacesBackend(Path dataDir) throws Exception {
        JSONObject data = new JSONObject(Http.read(dataDir, "addresses.json"));
        mCities = Http.objects(data.getJSONArray("cities"));
        mAddresses = Http.objects(data.getJSONArray("addresses"));
    }

    /**
     * Only autocomplete and details are answered; any other resource gives null, which the server
     * turns into a 404. Parameters such as key, language or types are ignored, whereas the real
     * place service answers REQUEST_DENIED when no valid key is sent.
     */
    Object handle(String resource, Map<String, String> params) throws Exception {
        switch (resource) {
            case "autocomplete/json":
                return autocomplete(params.get("input"), params.get("location"));
            case "details/json":
                return details(params.get("placeid"));
            default:
                return null;
        }
    }

    private JSONObject autocomplete(String input, String location) throws Exception {
        if (input == null || input.trim().isEmpty())
            return Http.obj("predictions", new JSONArray(), "status", "INVALID_REQUEST");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject address : mAddresses) {
            if (Http.matchesWords(description(address) + " " + address.getString("zipcode"), input))
                found.add(address);
        }
        // With a location the nearest come first, as the service biases results towards it.
        double[] near = parseLocation(location);
        // The real service only biases results towards the location; here matches are strictly
        // ordered by distance, and a missing or unparsable location leaves them in file order.
        if (near != null)
            found.sort(Comparator.comparingDouble(a -> Http.distance(near[0], near[1], a.optDouble("lat"), a.optDouble("lng"))));
        JSONArray predictions = new JSONArray();
        for (JSONObject address : found.subList(0, Math.min(MAX_PREDICTIONS, found.size()))) {
            String street = address.getString("hnbr") + " " + address.getString("street");
            String city = address.getString("city");
            String country = city(address).getString("country");
            JSONArray terms = new JSONArray();
            terms.put(Http.obj("offset", 0, "value", street));
            terms.put(Http.obj("offset", street.length() + 2, "value", city));
            terms.put(Http.obj("offset", street.length() + city.length() + 4, "value", country));
            predictions.put(Http.obj("description", description(address), "place_id", address.getString("id"),
                    "reference", address.getString("id"), "terms", terms, "types", new JSONArray().put("street_address")));
        }
        return Http.obj("predictions", predictions, "status", predictions.length() == 0 ? "ZERO_RESULTS" : "OK");
    }

    private JSONObject details(String placeId) throws Exception {
        if (placeId == null || placeId.isEmpty())
            return Http.obj("html_attributions", new JSONArray(), "status", "INVALID_REQUEST");
        for (JSONObject address : mAddresses) {
            if (address.getString("id").equals(placeId)) {
                JSONObject location = Http.obj("lat", address.getDouble("lat"), "lng", address.getDouble("lng"));
                // The result holds only the formatted address, the place id and the coordinates;
                // the real details reply also carries fields such as name and address_components.
                JSONObject result = Http.obj("formatted_address", description(address), "place_id", placeId,
                        "geometry", Http.obj("location", location));
                return Http.obj("html_attributions", new JSONArray(), "result", result, "status", "OK");
            }
        }
        return Http.obj("html_attributions", new JSONArray(), "status", "NOT_FOUND");
    }

    private String description(JSONObject address) throws Exception {
        return address.getString("hnbr") + " " + address.getString("street") + ", " + address.getString("city")
                + ", " + city(address).getString("country");
    }

    /** The city entry an address belongs to. */
    JSONObject city(JSONObject address) {
        for (JSONObject city : mCities) {
            if (city.optString("city").equals(address.optString("city")))
                return city;
        }
        return Http.obj("city", address.optString("city"), "country", "", "network", "");
    }

    private static double[] parseLocation(String location) {
        if (location == null)
            return null;
        String[] parts = location.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
