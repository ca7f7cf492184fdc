/*
 * Local stand-in for the shared-parking back-end (subscriber sign-in with the encrypted
 * password, barrier opening). Written for this project; subscribers from
 * stubs/data/subscribers.json, car parks from the parking stand-in's garages.
 */
package com.qualeren.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SharedParkingBackend {

    /** The secret the app encrypts shared-parking passwords with (same value as the app's setting). */
    static final String PASSWORD_SECRET = "qualeren-shared-parking";

    private static final DateTimeFormatter EVENT_TIME = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm");

    private final ParkingBackend mParking;
    private final List<JSONObject> mSubscribers;

    SharedParkingBackend(Path dataDir, ParkingBackend parking) throws Exception {
        mParking = parking;
        mSubscribers = Http.objects(new JSONObject(Http.read(dataDir, "subscribers.json")).getJSONArray("subscribers"));
    }

    Object handle(String method, String resource, Map<String, String> params, String body) throws Exception {
        if (resource.equals("login") && method.equals("GET"))
            return login(params);
        if (resource.equals("open_door") && method.equals("POST"))
            return openDoor(body);
        return null;
    }

    /** status "1" with the subscriptions, "-2" outside France and Belgium, "-1" for a wrong e-mail or password. */
    private JSONObject login(Map<String, String> p) throws Exception {
        if (!p.getOrDefault("country", "").toLowerCase().matches("fr|be"))
            return Http.obj("status", "-2", "message", "Shared parking is not available in this country.");
        JSONObject subscriber = subscriber("email", p.getOrDefault("email", "").trim());
        String password = decrypt(p.getOrDefault("password", ""));
        if (subscriber == null || password == null || !password.equals(subscriber.getString("password")))
            return Http.obj("status", "-1", "message", "Wrong e-mail or password.");

        String language = p.getOrDefault("locale", "").toLowerCase().startsWith("fr") ? "fr" : "en";
        JSONArray subscriptions = new JSONArray();
        for (JSONObject subscription : Http.objects(subscriber.getJSONArray("subscriptions"))) {
            JSONObject garage = mParking.garage(subscription.getString("garage"));
            JSONObject place = ParkingBackend.translation(garage, language);
            JSONObject carPark = Http.obj("code", ParkingBackend.shortCode(garage), "name", place.optString("name"),
                    "latitude", garage.getDouble("latitude"), "longitude", garage.getDouble("longitude"),
                    "mobile", place.optString("phone"), "events", events(garage));
            JSONObject sent = Http.copy(subscription);
            sent.remove("garage");
            sent.put("carpark", carPark);
            subscriptions.put(sent);
        }
        JSONObject customer = Http.obj("email", subscriber.getString("email"), "mobile", subscriber.getJSONArray("mobiles"));
        return Http.obj("status", "1", "data", Http.obj("subscriptions", subscriptions, "customer", customer));
    }

    /** Planned works, placed relative to today. */
    private static JSONArray events(JSONObject garage) throws Exception {
        JSONArray events = new JSONArray();
        for (JSONObject event : Http.objects(garage.optJSONArray("_shared_events"))) {
            LocalDateTime start = LocalDate.now(Http.ZONE).plusDays(event.getInt("in_days")).atTime(event.getInt("hour"), 0);
            events.put(Http.obj("cause", event.getString("cause"), "start", EVENT_TIME.format(start),
                    "end", EVENT_TIME.format(start.plusHours(event.getInt("hours")))));
        }
        return events;
    }

    /** status "1" when the car park is one of the subscriptions of the subscriber owning the phone. */
    private JSONObject openDoor(String body) throws Exception {
        // Nothing is actually opened: a status of 1 only means the subscriber owning the phone has
        // a subscription whose car park code equals da.
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (Exception e) {
            return Http.obj("status", "0", "message", "The request must be JSON.");
        }
        JSONObject subscriber = subscriber("mobiles", request.optString("mobile"));
        String carPark = request.optString("da");
        if (subscriber != null) {
            for (JSONObject subscription : Http.objects(subscriber.getJSONArray("subscriptions"))) {
                if (ParkingBackend.shortCode(mParking.garage(subscription.getString("garage"))).equals(carPark))
                    return Http.obj("status", "1", "message", "The barrier is opening.");
            }
        }
        return Http.obj("status", "0", "message", "No subscription for this phone in this car park.");
    }

    private JSONObject subscriber(String key, String value) throws Exception {
        for (JSONObject subscriber : mSubscribers) {
            if (key.equals("email") ? subscriber.getString("email").equalsIgnoreCase(value)
                    : subscriber.getJSONArray("mobiles").toString().contains("\"" + value + "\""))
                return subscriber;
        }
        return null;
    }

    /** AES/CBC/PKCS5Padding, key = SHA-256 of the secret, zero IV, Base64; null when it does not decrypt. */
    static String decrypt(String base64) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(PASSWORD_SECRET.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(base64.trim().replace(' ', '+')));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
