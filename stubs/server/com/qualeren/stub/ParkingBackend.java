/*
 * Local stand-in for the parking back-end (garages, live availabilities, territories and their
 * points of interest, pay-by-phone zones, terms page). Written for this project; data from
 * stubs/data/garages.json, territories.json and pay_by_phone_pois.json.
 */
package com.qualeren.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ParkingBackend {

    private static final Map<String, String> COUNTRY_OF_APPLICATION = Map.of(
            "1", "fr", "2", "be", "3", "ca", "4", "lu", "5", "gb", "6", "de", "7", "us", "8", "es");
    private static final Map<String, String> COUNTRY_NAMES = Map.of(
            "fr", "France", "be", "Belgium", "ca", "Canada", "lu", "Luxembourg", "gb", "United Kingdom",
            "de", "Germany", "us", "United States", "es", "Spain");

    private final List<JSONObject> mGarages;
    private final String mTerritories;
    private final String mPayByPhonePois;
    private final String mHttpBase;

    ParkingBackend(Path dataDir, String httpBase) throws Exception {
        mHttpBase = httpBase;
        mGarages = Http.objects(new JSONObject(Http.read(dataDir, "garages.json")).getJSONArray("garages"));
        mTerritories = Http.read(dataDir, "territories.json");
        mPayByPhonePois = Http.read(dataDir, "pay_by_phone_pois.json");
    }

    Object handle(String application, String resource, Map<String, String> params) throws Exception {
        if (resource.equals("terms"))
            return terms(application, params.get("locale"));
        if (!application.equals("1"))
            return null;
        switch (resource) {
            case "garages.json":
                return garages(params.get("last_check"));
            case "availabilities.json":
                return availabilities();
            case "territories.json":
                return territories();
            case "pay_by_phone_pois.json":
                return new JSONArray(mPayByPhonePois);
            default:
                return null;
        }
    }

    /** POI pictures are served by this server: their paths become addresses on it. */
    private JSONArray territories() throws Exception {
        JSONArray territories = new JSONArray(mTerritories);
        for (int i = 0; i < territories.length(); i++) {
            JSONArray pois = territories.getJSONObject(i).optJSONArray("pois");
            for (int j = 0; pois != null && j < pois.length(); j++) {
                JSONObject poi = pois.getJSONObject(j);
                if (poi.optString("image").startsWith("/"))
                    poi.put("image", mHttpBase + poi.getString("image"));
            }
        }
        return territories;
    }

    /** Garages changed after last_check (seconds); all of them when it is absent. */
    private JSONObject garages(String lastCheck) throws Exception {
        long since;
        try {
            since = lastCheck == null || lastCheck.isEmpty() ? 0 : Long.parseLong(lastCheck.trim());
        } catch (NumberFormatException e) {
            return Http.obj("error", "last_check must be a number of seconds");
        }
        JSONArray changed = new JSONArray();
        for (JSONObject garage : mGarages) {
            if (Instant.parse(garage.getString("_changed_at")).getEpochSecond() <= since)
                continue;
            if (garage.optBoolean("_deleted")) {
                changed.put(Http.obj("code", garage.getString("code"), "is_deleted", true));
                continue;
            }
            JSONObject sent = Http.copy(garage);
            for (Iterator<String> keys = garage.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.startsWith("_"))
                    sent.remove(key);
            }
            // The app expects the shop timetable as a string holding JSON.
            Object openingTimes = sent.opt("shop_opening_times");
            if (openingTimes instanceof JSONObject)
                sent.put("shop_opening_times", openingTimes.toString());
            changed.put(sent);
        }
        return Http.obj("update_date", Http.utc(Instant.now()), "garages", changed);
    }

    /** Live counts keyed by code: null without a counter, status 1 while the sensor is down. */
    private JSONObject availabilities() throws Exception {
        JSONObject result = new JSONObject();
        String now = Http.utc(Instant.now());
        for (JSONObject garage : mGarages) {
            if (garage.optBoolean("_deleted"))
                continue;
            String code = garage.getString("code");
            if (!garage.optBoolean("_counter"))
                result.put(code, JSONObject.NULL);
            else if (garage.optBoolean("_counter_fault"))
                result.put(code, Http.obj("status", 1, "free_spots", 0, "updated_at", now));
            else
                result.put(code, Http.obj("status", 0, "free_spots", freeSpots(garage), "updated_at", now));
        }
        return result;
    }

    /**
     * Free spots from the time of day: the car park fills up during the day (fullest at 14:00),
     * each car park shifted by its own phase, with a small swing over the minutes.
     */
    int freeSpots(JSONObject garage) throws Exception {
        int spots = garage.optInt("number_of_spots");
        ZonedDateTime now = ZonedDateTime.now(Http.ZONE);
        int phase = Math.abs(garage.getString("code").hashCode()) % 90;
        double minute = now.getHour() * 60 + now.getMinute() + phase;
        double occupancy = 0.5 - 0.45 * Math.cos(2 * Math.PI * (minute - 120) / 1440.0)
                + 0.04 * Math.sin(2 * Math.PI * now.getMinute() / 15.0);
        occupancy = Math.max(0.0, Math.min(1.0, occupancy));
        return (int) Math.round(spots * (1 - occupancy));
    }

    private String terms(String application, String locale) throws Exception {
        String country = COUNTRY_OF_APPLICATION.getOrDefault(application, "fr");
        int count = 0;
        for (JSONObject garage : mGarages) {
            if (!garage.optBoolean("_deleted") && country.equals(garage.optString("_country")))
                count++;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Terms of use</title></head><body>"
                + "<h1>Terms of use</h1>"
                + "<p>These terms apply to the car park service in " + COUNTRY_NAMES.getOrDefault(country, country)
                + " (application " + application + ", locale " + (locale == null || locale.isEmpty() ? "default" : locale) + ").</p>"
                + "<p>The service currently lists " + count + " car park" + (count == 1 ? "" : "s") + " in this country. "
                + "Availability figures are given for information only.</p>"
                + "<p>Payments are processed by our payment partner; your card details are never stored by the app.</p>"
                + "</body></html>";
    }

    /** The garage with this code, or null (deleted ones included). */
    JSONObject garage(String code) {
        for (JSONObject garage : mGarages) {
            if (garage.optString("code").equals(code))
                return garage;
        }
        return null;
    }

    /** The translation for this language, falling back to "fr", then to an empty object. */
    static JSONObject translation(JSONObject garage, String language) throws Exception {
        JSONObject fallback = null;
        for (JSONObject t : Http.objects(garage.optJSONArray("translations"))) {
            if (t.optString("locale").equals(language))
                return t;
            if (t.optString("locale").equals("fr"))
                fallback = t;
        }
        return fallback != null ? fallback : new JSONObject();
    }

    /** Code without the "00" suffix French garages carry (the form bills and shared parking use). */
    static String shortCode(JSONObject garage) {
        String code = garage.optString("code");
        return "fr".equals(garage.optString("_country")) && code.endsWith("00") ? code.substring(0, code.length() - 2) : code;
    }
}
