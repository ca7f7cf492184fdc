/*
 * Local stand-in for the accounts back-end (POST /AppHTTP.php: sign-in, sign-up, profile, cars,
 * payment cards, web access) and for its HTTPS session pages (payment methods, adding a card,
 * bills history, bill receipt). Written for this project. Accounts are loaded from
 * stubs/data/accounts.json and kept in memory, keyed by phone; tokens and sessions too.
 */
package com.qualeren.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;


final class AccountBackend {

    private static final Set<String> PROFILE_KEYS = Set.of("name", "surname", "contactEmail", "contactPhone",
            "addressLocality", "addressStreet", "addressIndex", "addressState", "accountType");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME_OF_DAY = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter MACHINE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final double VAT_RATE = 0.20;

    private final ParkingBackend mParking;
    private final String mHttpBase;
    private final String mHttpsBase;
    private final Map<String, JSONObject> mAccounts = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, String[]> mSessions = new HashMap<>();
    private int mNextAccountId = 20001;
    private int mNextCardId = 20001;

    AccountBackend(Path dataDir, ParkingBackend parking, String httpBase, String httpsBase) throws Exception {
        mParking = parking;
        mHttpBase = httpBase;
        mHttpsBase = httpsBase;
        for (JSONObject account : Http.objects(new JSONObject(Http.read(dataDir, "accounts.json")).getJSONArray("accounts")))
            mAccounts.put(account.getString("phone"), account);
    }

    // ---- /AppHTTP.php ----

    synchronized JSONObject handle(Map<String, String> p) throws Exception {
        String operation = p.getOrDefault("operation", "");
        String phone = p.getOrDefault("phoneNo", "");
        String data = p.getOrDefault("data", "");
        if (operation.equals("phone_auth"))
            return phoneAuth(phone);
        if (operation.equals("account_check") && p.containsKey("PIN"))
            return signIn(phone, p.get("PIN"));

        JSONObject account = mAccounts.get(phone);
        String token = p.get("authToken");
        if (account == null || token == null || !phone.equals(mTokens.get(token)))
            return error("service_denied", "Your session has expired. Please sign in again.");
        switch (operation) {
            case "account_check":
                return reply(profile(account, token));
            case "account_store":
                return storeProfile(account, token, data);
            case "login_details_reset":
                return resetPin(account, token, data);
            case "car_store":
            case "car_remove":
                return editCar(account, operation.equals("car_store"), data);
            case "account_fund":
                return reply(Http.obj("pendingServiceURL", openSession(account, "fund")));
            case "account_web_access":
                return reply(Http.obj("pendingServiceURL", openSession(account, "history")));
            case "account_fund_cancel":
                return removeCard(account, data.trim());
            case "account_fund_order":
                return orderCards(account, data);
            default:
                return error("unknown_operation", "Unknown operation: " + operation);
        }
    }

    private JSONObject signIn(String phone, String pin) throws Exception {
        JSONObject account = mAccounts.get(phone);
        if (account == null || account.optString("pin").isEmpty() || !account.optString("pin").equals(pin))
            return error("service_denied", "Wrong phone number or PIN.");
        return reply(profile(account, newToken(phone)));
    }

    /** Sign-up step 1: a new number gets an account with no PIN yet and a token. */
    private JSONObject phoneAuth(String phone) throws Exception {
        if (!phone.matches("\\+?[0-9]{6,15}"))
            return error("invalid_phone", "This phone number is not valid.");
        JSONObject account = mAccounts.get(phone);
        if (account != null && !account.optString("pin").isEmpty() && !account.optString("contactEmail").isEmpty())
            return error("account_exists", "An account already exists for this phone number. Please sign in.");
        if (account == null) {
            account = Http.obj("phone", phone, "pin", "", "accountID", mNextAccountId++, "classID", "PRIVE",
                    "contactPhone", phone, "cars", new JSONArray(), "defaultCarNo", "", "cards", new JSONArray(), "bills", new JSONArray());
            mAccounts.put(phone, account);
        }
        return reply(Http.obj("phoneNo", phone, "authToken", newToken(phone)));
    }

    private JSONObject resetPin(JSONObject account, String token, String pin) throws Exception {
        if (!pin.matches("[0-9]{4}"))
            return error("invalid_pin", "The PIN must have 4 digits.");
        account.put("pin", pin);
        mTokens.remove(token);
        String phone = account.getString("phone");
        return reply(Http.obj("phoneNo", phone, "authToken", newToken(phone)));
    }

    /** data: "key:value" lines; the last line may end with a backslash. */
    private JSONObject storeProfile(JSONObject account, String token, String data) throws Exception {
        Map<String, String> changes = new LinkedHashMap<>();
        for (String line : data.split("\n")) {
            line = line.endsWith("\\") ? line.substring(0, line.length() - 1) : line;
            if (line.trim().isEmpty())
                continue;
            int colon = line.indexOf(':');
            String key = colon < 0 ? line.trim() : line.substring(0, colon).trim();
            String value = colon < 0 ? "" : line.substring(colon + 1).trim();
            if (key.equals("classID") ? !value.equals("PRIVE") && !value.equals("PRIVE_DIS") : !PROFILE_KEYS.contains(key))
                return error("invalid_data", "Unexpected value for " + key + ".");
            changes.put(key, value.equals("null") ? "" : value);
        }
        String email = changes.get("contactEmail");
        if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}"))
            return error("invalid_data", "The e-mail address is not valid.");
        for (Map.Entry<String, String> change : changes.entrySet())
            account.put(change.getKey(), change.getValue());
        return reply(profile(account, token));
    }

    private JSONObject editCar(JSONObject account, boolean add, String data) throws Exception {
        String plate = data.trim().toUpperCase(Locale.ROOT);
        List<String> cars = strings(account.getJSONArray("cars"));
        if (add) {
            if (!plate.matches("[A-Z0-9][A-Z0-9 -]{1,11}"))
                return error("invalid_car", "This licence plate is not valid.");
            if (cars.contains(plate))
                return error("car_exists", "This car is already registered.");
            cars.add(plate);
        } else if (!cars.remove(plate)) {
            return error("unknown_car", "This car is not registered.");
        }
        account.put("cars", new JSONArray(cars));
        if (!cars.contains(account.optString("defaultCarNo")))
            account.put("defaultCarNo", cars.isEmpty() ? "" : cars.get(0));
        return reply(Http.obj("carsList", carsList(account), "defaultCarNo", account.getString("defaultCarNo")));
    }

    private JSONObject removeCard(JSONObject account, String id) throws Exception {
        List<JSONObject> cards = sortedCards(account);
        JSONObject card = null;
        for (JSONObject c : cards) {
            if (c.getString("id").equals(id))
                card = c;
        }
        if (card == null)
            return error("unknown_payment_source", "This card is not registered.");
        if (cards.size() == 1)
            return error("last_payment_source", "You must keep at least one payment card.");
        // The others keep their priorities, as the app keeps them when it deletes its copy.
        cards.remove(card);
        account.put("cards", new JSONArray(cards));
        return reply(Http.obj("paymentSourceID", id));
    }

    /** data: every card id once, the preferred first. */
    private JSONObject orderCards(JSONObject account, String data) throws Exception {
        List<JSONObject> cards = sortedCards(account);
        Map<String, JSONObject> byId = new HashMap<>();
        for (JSONObject card : cards)
            byId.put(card.getString("id"), card);
        List<JSONObject> ordered = new ArrayList<>();
        for (String id : data.split(",")) {
            JSONObject card = byId.remove(id.trim());
            if (card == null)
                return error("invalid_data", "Unknown or repeated card: " + id.trim());
            ordered.add(card);
        }
        if (!byId.isEmpty())
            return error("invalid_data", "Every card must be listed.");
        setCards(account, ordered);
        return reply(Http.obj("paymentSourcesList", new JSONArray(ordered)));
    }

    // ---- HTTPS session pages ----

    synchronized Object session(String method, Map<String, String> p) throws Exception {
        String[] session = mSessions.get(p.get("session"));
        JSONObject account = session == null ? null : mAccounts.get(session[0]);
        if (account == null)
            return error("session_expired", "This session has expired.");
        String page = p.getOrDefault("page", "");
        if (session[1].equals("fund")) {
            if (method.equals("POST"))
                return addCard(account, p);
            if (page.isEmpty())
                return reply(Http.obj("paymentMethodsList", Http.obj("method", new JSONArray(List.of(method("VISA"), method("MASTERCARD"))))));
        } else if (page.equals("history")) {
            return history(account, p);
        } else if (page.equals("receipt")) {
            return receipt(account, p.getOrDefault("txID", ""));
        }
        return error("invalid_request", "This page is not available in this session.");
    }

    private JSONObject method(String name) throws Exception {
        JSONArray fields = new JSONArray();
        fields.put(field("hidden", "paymentMethod", "", "Payment method", "", name));
        fields.put(field("text", "cardNo", "16 digits", "Card number", "The 16 digits on the front of the card", ""));
        fields.put(field("text", "expiry", "MM/YY", "Expiry date", "", ""));
        fields.put(field("text", "cvv", "3 digits", "Security code", "The 3 digits on the back of the card", ""));
        return Http.obj("ref", name, "system", "CARD", "facilitator", "stub", "name", name, "partner", "",
                "cancellable", "1", "image", mHttpBase + "/img/card.png?brand=" + name, "field", fields);
    }

    private static JSONObject field(String type, String ref, String format, String name, String description, String value) {
        return Http.obj("type", type, "mandatory", "1", "feature", ref, "ref", ref, "format", format, "name", name,
                "description", description, "value", value);
    }

    private JSONObject addCard(JSONObject account, Map<String, String> p) throws Exception {
        if (!"addSP".equals(p.get("operation")))
            return error("invalid_request", "Unknown operation.");
        if (!account.getString("phone").equals(mTokens.get(p.getOrDefault("authToken", ""))))
            return error("service_denied", "Your session has expired. Please sign in again.");
        String brand = p.getOrDefault("paymentMethod", "");
        String number = p.getOrDefault("cardNo", "").replaceAll("[ -]", "");
        if (!brand.equals("VISA") && !brand.equals("MASTERCARD"))
            return error("invalid_method", "Unknown payment method.");
        if (!number.matches("[0-9]{16}"))
            return error("invalid_card_number", "The card number must have 16 digits.");
        if (brand.equals("VISA") ? !number.startsWith("4") : !number.matches("(5[1-5]|2[2-7]).*"))
            return error("invalid_card_number", "This card number is not a " + brand + " card.");
        String expiry = p.getOrDefault("expiry", "").trim();
        if (!expiry.matches("(0[1-9]|1[0-2])/[0-9]{2}")
                || YearMonth.of(2000 + Integer.parseInt(expiry.substring(3)), Integer.parseInt(expiry.substring(0, 2))).isBefore(YearMonth.now(Http.ZONE)))
            return error("invalid_expiry", "The expiry date must be a month to come, as MM/YY.");
        if (!p.getOrDefault("cvv", "").trim().matches("[0-9]{3}"))
            return error("invalid_cvv", "The security code must have 3 digits.");

        List<JSONObject> cards = sortedCards(account);
        JSONObject card = Http.obj("id", String.valueOf(mNextCardId++), "name", brand,
                "source", "XXXX XXXX XXXX " + number.substring(12), "priority", String.valueOf(cards.isEmpty() ? 1 : Integer.parseInt(cards.get(cards.size() - 1).getString("priority")) + 1), "status", "ACTIVE");
        cards.add(card);
        account.put("cards", new JSONArray(cards));
        return reply(Http.obj("paymentSourceID", card.getString("id"), "paymentMethodName", brand,
                "description", card.getString("source"), "priority", card.getString("priority"), "status", "ACTIVE"));
    }

    /** Bill rows started between start and stop (dd/MM/yyyy), newest first, with a closing total row. */
    private JSONObject history(JSONObject account, Map<String, String> p) throws Exception {
        LocalDate from = LocalDate.MIN;
        LocalDate to = LocalDate.MAX;
        try {
            if (!p.getOrDefault("start", "").isEmpty())
                from = LocalDate.parse(p.get("start"), DAY);
            if (!p.getOrDefault("stop", "").isEmpty())
                to = LocalDate.parse(p.get("stop"), DAY);
        } catch (Exception e) {
            return error("invalid_request", "Dates must be written dd/MM/yyyy.");
        }
        String car = p.getOrDefault("carNo", "");
        List<JSONObject> bills = Http.objects(account.getJSONArray("bills"));
        bills.sort(Comparator.comparing((JSONObject b) -> b.optString("start")).reversed());
        JSONArray rows = new JSONArray();
        double sum = 0;
        for (JSONObject bill : bills) {
            LocalDate day = LocalDateTime.parse(bill.getString("start")).toLocalDate();
            if (day.isBefore(from) || day.isAfter(to) || (!car.isEmpty() && !car.equals(bill.optString("carNo"))))
                continue;
            JSONObject row = billRow(account, bill);
            sum += row.getDouble("totalCharge");
            rows.put(row);
        }
        rows.put(Http.obj("rowType", "totalRow", "txID", "", "totalCharge", money(sum), "totalChargeText", euros(sum)));
        return Http.obj("data", rows);
    }

    private JSONObject billRow(JSONObject account, JSONObject bill) throws Exception {
        JSONObject garage = mParking.garage(bill.getString("garage"));
        JSONObject place = ParkingBackend.translation(garage, "en");
        LocalDateTime start = LocalDateTime.parse(bill.getString("start"));
        LocalDateTime stop = LocalDateTime.parse(bill.getString("stop"));
        long minutes = ChronoUnit.MINUTES.between(start, stop);
        double amount = price(garage, minutes);
        double fee = bill.optDouble("fee", 0);
        return Http.obj("rowType", "sessionRow", "txID", bill.getString("txID"),
                "startTime", MACHINE_TIME.format(start), "startTimeText", DAY.format(start) + " " + TIME_OF_DAY.format(start),
                "stopTime", MACHINE_TIME.format(stop), "stopTimeText", DAY.format(stop) + " " + TIME_OF_DAY.format(stop),
                "timeZone", Http.ZONE.getId(), "info", "",
                "locationName", place.optString("name"),
                "assetLocationName", place.optString("street_address") + ", " + place.optString("zip_code") + " " + place.optString("city"),
                "uniqueID", ParkingBackend.shortCode(garage), "carNo", bill.optString("carNo"),
                "bindingDeviceType", "PHONE", "bindingDevice", account.getString("phone"),
                "duration", minutes >= 60 ? String.format("%dh%02d", minutes / 60, minutes % 60) : minutes + " min",
                "totalCharge", money(amount + fee), "totalChargeText", euros(amount + fee),
                "convenienceFee", money(fee), "convenienceFeeText", euros(fee),
                "amount", money(amount), "amountText", euros(amount));
    }

    private JSONObject receipt(JSONObject account, String txId) throws Exception {
        for (JSONObject bill : Http.objects(account.getJSONArray("bills"))) {
            if (!bill.getString("txID").equals(txId))
                continue;
            JSONObject row = billRow(account, bill);
            JSONObject place = ParkingBackend.translation(mParking.garage(bill.getString("garage")), "en");
            LocalDateTime start = LocalDateTime.parse(bill.getString("start"));
            LocalDateTime stop = LocalDateTime.parse(bill.getString("stop"));
            double total = row.getDouble("totalCharge");
            double excluded = Math.round(total / (1 + VAT_RATE) * 100) / 100.0;
            JSONObject info = Http.obj("receiptSessionID", txId, "date", DAY.format(stop),
                    "customer", (account.optString("name") + " " + account.optString("surname")).trim(),
                    "address", row.getString("assetLocationName"), "phone", account.getString("phone"),
                    "startDate", DAY.format(start), "startTime", TIME_OF_DAY.format(start),
                    "stopDate", DAY.format(stop), "stopTime", TIME_OF_DAY.format(stop),
                    "placeUniqueID", row.getString("uniqueID"), "placeOwner", place.optString("brand"));
            JSONObject titles = Http.obj("desc", "Description", "amount", "Parking charge", "rateExlVat", "Total excl. VAT",
                    "rate", "Service fee", "vatPct", "VAT rate", "vat", "VAT", "total", "Total incl. VAT");
            JSONObject data = Http.obj("desc", "Parking " + row.getString("locationName") + ", " + row.getString("duration")
                            + ", car " + row.getString("carNo"),
                    "amount", row.getString("amountText"), "rateExlVat", euros(excluded), "rate", row.getString("convenienceFeeText"),
                    "vatPct", Math.round(VAT_RATE * 100) + " %", "vat", euros(total - excluded), "total", euros(total));
            return Http.obj("receiptInfo", info, "titles", titles, "data", data);
        }
        return error("unknown_transaction", "No such transaction.");
    }

    /** Price of a stay from the car park's tariff: the first step long enough, else days at the 24 h price. */
    private static double price(JSONObject garage, long minutes) {
        double best = -1;
        int bestDuration = Integer.MAX_VALUE;
        for (int i = 1; i <= 5; i++) {
            int duration = garage.optInt("duration_" + i);
            double price = garage.optDouble("price_" + i, 0);
            if (duration > 0 && price > 0 && duration >= minutes && duration < bestDuration) {
                best = price;
                bestDuration = duration;
            }
        }
        if (best >= 0)
            return best;
        double day = garage.optDouble("price_24_hours", 0);
        return day * Math.max(1, (minutes + 1439) / 1440);
    }

    // ---- helpers ----

    byte[] cardImage(String brand) throws Exception {
        return Http.png("MASTERCARD".equals(brand) ? 0xE06C00 : 0x1A3F9E);
    }

    private String newToken(String phone) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, phone);
        return token;
    }

    private String openSession(JSONObject account, String service) throws Exception {
        String id = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(id, new String[] {account.getString("phone"), service});
        return mHttpsBase + "/session/?session=" + id + "&service=" + service;
    }

    private JSONObject profile(JSONObject a, String token) throws Exception {
        JSONObject profile = Http.obj("bindingDeviceID", a.getString("phone"), "accountID", a.optInt("accountID"),
                "authToken", token, "classID", a.optString("classID", "PRIVE"), "defaultCarNo", a.optString("defaultCarNo"));
        for (String key : PROFILE_KEYS)
            profile.put(key, a.optString(key));
        profile.put("parking", Http.obj("paymentSourcesList", new JSONArray(sortedCards(a))));
        profile.put("carsList", carsList(a));
        return profile;
    }

    private static JSONArray carsList(JSONObject account) throws Exception {
        JSONArray list = new JSONArray();
        for (String car : strings(account.getJSONArray("cars")))
            list.put(Http.obj("car", car));
        return list;
    }

    private static List<JSONObject> sortedCards(JSONObject account) throws Exception {
        List<JSONObject> cards = Http.objects(account.getJSONArray("cards"));
        cards.sort(Comparator.comparingInt(c -> Integer.parseInt(c.optString("priority", "99"))));
        return cards;
    }

    /** Stores the cards in this order, priorities renumbered from 1. */
    private static void setCards(JSONObject account, List<JSONObject> cards) throws Exception {
        for (int i = 0; i < cards.size(); i++)
            cards.get(i).put("priority", String.valueOf(i + 1));
        account.put("cards", new JSONArray(cards));
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getString(i));
        return list;
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String euros(double value) {
        return "€" + money(value);
    }

    private static JSONObject reply(JSONObject response) {
        return Http.obj("response", response);
    }

    private static JSONObject error(String code, String info) {
        return reply(Http.obj("errorCode", code, "errorInfo", info));
    }
}
