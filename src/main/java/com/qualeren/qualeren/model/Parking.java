/*
 * Defines the persisted parking record and the static routines that fill and query its table
 * through ORMLite. importParkings parses a server payload, stores its update time in seconds, then
 * for each garage deletes that code's translation rows, creates or updates the parking row (or
 * deletes it when flagged) and writes the new translations. updateAvailabilities rewrites only the
 * free-spot count and its update time on existing rows. Localized text comes from
 * ParkingTranslation rows looked up by parking code and locale: the device language first, then
 * "fr", cached per instance. Equality and hashing depend on the code alone.
 */
package com.qualeren.qualeren.model;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row of the "parkings" table and also a Serializable value object. It is built either from a
 * server JSON object or by ORMLite through the package-private no-argument constructor. Text that
 * depends on language is not stored here; it lives in ParkingTranslation rows keyed by this
 * parking's code.
 */
@DatabaseTable(tableName = "parkings")
public class Parking implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String LOG_TAG = Parking.class.getSimpleName();

    @DatabaseField
    private boolean accept_credit_cards;
    @DatabaseField
    private boolean is_open_24_7;

    /**
     * Not a database column, so it is true only on an instance built from JSON with "is_deleted"
     * set; a copy read from the table always reports false.
     */
    private boolean deleted;
    /**
     * Primary key of the table; createOrUpdate, queryForId and the availability update all match
     * on it.
     */
    @DatabaseField(id = true)
    private String code;
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    @DatabaseField
    private boolean has_telepeage;
    @DatabaseField
    private boolean has_2_roues;
    @DatabaseField
    private boolean has_lavage;
    @DatabaseField
    private boolean has_recharge_electrique;
    @DatabaseField
    private int garage_type;
    @DatabaseField
    private int number_of_spots;
    /**
     * Taken from the JSON key "other_floors_height", and -1 when that key is absent.
     */
    @DatabaseField
    private double hauteur_max;
    @DatabaseField
    private boolean has_station_service;
    @DatabaseField
    private boolean is_open_7_7;
    @DatabaseField
    private boolean is_open_24_24;

    @DatabaseField
    private boolean has_paiement_especes;
    @DatabaseField
    private boolean has_paiement_cheque;
    @DatabaseField
    private boolean has_paiement_visa;
    @DatabaseField
    private boolean has_paiement_mastercard;
    @DatabaseField
    private boolean has_paiement_amex;
    @DatabaseField
    private boolean has_paiement_total;

    @DatabaseField
    private String street_address2;
    @DatabaseField
    private String contact_address;
    @DatabaseField
    private String contact_address2;

    @DatabaseField
    private boolean has_toilettes;
    @DatabaseField
    private boolean has_ascenseur;
    @DatabaseField
    private boolean has_gpl;
    @DatabaseField
    private boolean has_gonflage;

    /**
     * Free-spot count; -1 means unknown. The JSON constructor always sets -1, so every import's
     * createOrUpdate resets it until updateAvailabilities writes a fresh value.
     */
    @DatabaseField
    private int mAvailablePlaces;
    /**
     * Milliseconds since the epoch of the last availability reading, or 0 when none. Unlike the
     * import timestamp kept in preferences, which is in seconds.
     */
    @DatabaseField
    private long mPlacesLastUpdatedAt;

    @DatabaseField
    private boolean is_costationnement;

    @DatabaseField
    private double price_1;
    @DatabaseField
    private double price_2;
    @DatabaseField
    private double price_3;
    @DatabaseField
    private double price_4;
    @DatabaseField
    private double price_5;
    @DatabaseField
    private double price_24_hours;

    @DatabaseField
    private double price_subscription;

    @DatabaseField
    private int duration_1;
    @DatabaseField
    private int duration_2;
    @DatabaseField
    private int duration_3;
    @DatabaseField
    private int duration_4;
    @DatabaseField
    private int duration_5;

    @DatabaseField
    private boolean has_paiement_debit;
    @DatabaseField
    private boolean has_paiement_phone;

    @DatabaseField
    private String custom_color;

    @DatabaseField
    private String logoFilename;

    @DatabaseField
    private boolean has_access_handicapped;

    /**
     * -1 when the JSON has no "territory_id"; getType(Context) treats 0, not -1, as having no
     * territory.
     */
    @DatabaseField
    private int territoryId;

    @DatabaseField
    private boolean has_gpartner;

    @DatabaseField
    private boolean hasIndoorGeoloc;

    @DatabaseField
    private boolean isParking3_0;

    @DatabaseField
    private boolean has_spot_booking;

    @DatabaseField
    private boolean has_park_mark;

    @DatabaseField
    private boolean isCarParkedIn;

    // SHOP INFORMATIONS
    @DatabaseField
    private String shop_address;
    @DatabaseField
    private String shop_address_2;
    @DatabaseField
    private String shop_city;
    @DatabaseField
    private String shop_email;
    @DatabaseField
    private double shop_latitude;
    @DatabaseField
    private double shop_longitude;
    @DatabaseField
    private String shop_opening_times;
    @DatabaseField
    private String shop_phone;
    @DatabaseField
    private String shop_zipcode;

    @DatabaseField
    private String opngo_url;

    /**
     * Never set by the JSON constructor; only updateParking fills it, from the last translation
     * that carries a non-empty brand.
     */
    @DatabaseField
    private String brand;

    @ForeignCollectionField
    private ForeignCollection<ParkingTranslation> translations;

    /**
     * Lazily loaded translations, not stored as columns. Once one is found it stays cached for the
     * life of the instance, even if the device language changes.
     */
    private ParkingTranslation defaultTranslation;
    private ParkingTranslation currentTranslation;
    /**
     * Metres from the user's last known position; 0.0 until computeDistanceToUser is called with a
     * non-null location.
     */
    private double mDistanceToUser;

    Parking() { // ORMLite needs a no-arg constructor
    }

    /**
     * Missing keys fall back to org.json defaults: optBoolean gives false, optInt gives 0,
     * optDouble gives NaN and optString gives "". Only "code" is required, since getString throws
     * JSONException when it is absent; importParkings catches that per garage, so one bad entry
     * does not stop the rest.
     */
    public Parking(JSONObject jsonParking) throws JSONException {
        deleted = jsonParking.optBoolean("is_deleted");
        code = jsonParking.getString("code");
        latitude = jsonParking.optDouble("latitude");
        longitude = jsonParking.optDouble("longitude");
        has_telepeage = jsonParking.optBoolean("has_telepeage");
        has_2_roues = jsonParking.optBoolean("has_2_roues");
        has_lavage = jsonParking.optBoolean("has_lavage");
        has_recharge_electrique = jsonParking.optBoolean("has_recharge_electrique");
        garage_type = jsonParking.optInt("garage_type");
        number_of_spots = jsonParking.optInt("number_of_spots");
        hauteur_max = jsonParking.optDouble("other_floors_height", -1);
        has_station_service = jsonParking.optBoolean("has_station_service");
        is_open_7_7 = jsonParking.optBoolean("is_open_7_7");
        is_open_24_24 = jsonParking.optBoolean("is_open_24_24");

        has_paiement_especes = jsonParking.optBoolean("has_paiement_especes");
        has_paiement_cheque = jsonParking.optBoolean("has_paiement_cheque");
        has_paiement_visa = jsonParking.optBoolean("has_paiement_visa");
        has_paiement_mastercard = jsonParking.optBoolean("has_paiement_mastercard");
        has_paiement_amex = jsonParking.optBoolean("has_paiement_amex");
        has_paiement_total = jsonParking.optBoolean("has_paiement_total");

        street_address2 = jsonParking.optString("street_address2");
        contact_address = jsonParking.optString("contact_address");
        contact_address2 = jsonParking.optString("contact_address2");

        has_toilettes = jsonParking.optBoolean("has_toilettes");
        has_ascenseur = jsonParking.optBoolean("has_ascenseur");
        has_gpl = jsonParking.optBoolean("has_gpl");
        has_gonflage = jsonParking.optBoolean("has_gonflage");

        mAvailablePlaces = -1;
        mPlacesLastUpdatedAt = 0L;

        is_costationnement = jsonParking.optBoolean("is_costationnement", false);

        price_1 = jsonParking.optDouble("price_1");
        price_2 = jsonParking.optDouble("price_2");
        price_3 = jsonParking.optDouble("price_3");
        price_4 = jsonParking.optDouble("price_4");
        price_5 = jsonParking.optDouble("price_5");
        price_24_hours = jsonParking.optDouble("price_24_hours");
        price_subscription = jsonParking.optDouble("price_subscription");

        duration_1 = jsonParking.optInt("duration_1");
        duration_2 = jsonParking.optInt("duration_2");
        duration_3 = jsonParking.optInt("duration_3");
        duration_4 = jsonParking.optInt("duration_4");
        duration_5 = jsonParking.optInt("duration_5");

        has_paiement_debit= jsonParking.optBoolean("has_paiement_debit");
        has_paiement_phone= jsonParking.optBoolean("has_paiement_phone");

        custom_color = jsonParking.optString("custom_color");
        logoFilename = jsonParking.optString("logo_filename");

        has_access_handicapped = jsonParking.optBoolean("has_access_handicapped");

        // getInt also throws when "territory_id" is present but not convertible to an int.
        territoryId = jsonParking.has("territory_id") ? jsonParking.getInt("territory_id") : -1;

        has_gpartner = code.equals("75190800");
        hasIndoorGeoloc = code.equals("75190800");
        isParking3_0 = jsonParking.optBoolean("has_lpr");

        has_spot_booking = jsonParking.optBoolean("has_spot_booking");
        has_park_mark = jsonParking.optBoolean("has_park_mark");
        isCarParkedIn = false;

        mPlacesLastUpdatedAt = 0;

        shop_address = jsonParking.optString("shop_address");
        shop_address_2 = jsonParking.optString("shop_address_2");
        shop_city = jsonParking.optString("shop_city");
        shop_email = jsonParking.optString("shop_email");
        shop_latitude = jsonParking.optDouble("shop_latitude");
        shop_longitude = jsonParking.optDouble("shop_longitude");
        shop_opening_times = jsonParking.optString("shop_opening_times");
        shop_phone = jsonParking.optString("shop_phone");
        shop_zipcode = jsonParking.optString("shop_zipcode");

        opngo_url = jsonParking.optString("opngo_url");
    }

    public boolean hasBeenDeleted() {
        return deleted;
    }

    /**
     * Fallback shared by the localized getters: use the current-language value when it is
     * non-empty, otherwise the "fr" value, otherwise "". For example, with an English row whose
     * name is "" and a French row named "Gare", the method returns "Gare". With no rows at all it
     * returns "".
     */
    public String getName() {
        fetchDefaultTranslation();
        fetchCurrentTranslation();

        return currentTranslation != null && currentTranslation.getName().length() > 0 ? currentTranslation.getName() : (defaultTranslation == null ? "" : defaultTranslation.getName());
    }

    public String getStreetAddress() {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getStreetAddress().length() > 0 ? currentTranslation.getStreetAddress() : (defaultTranslation == null? "" : defaultTranslation.getStreetAddress());
    }

    public String getTravelScienceId() {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getTravelScienceId().length() > 0 ? currentTranslation.getTravelScienceId() : (defaultTranslation == null? "" : defaultTranslation.getTravelScienceId());
    }

    /**
     * Read from the column directly, so unlike the translated address getters it has no language
     * fallback.
     */
    public String getStreetAddrees2() {
        return street_address2;
    }

    public String getZipCode() {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getZipCode().length() > 0 ? currentTranslation.getZipCode() : (defaultTranslation == null? "" : defaultTranslation.getZipCode());
    }

    public String getCity() {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getCity().length() > 0 ? currentTranslation.getCity() : (defaultTranslation == null? "" : defaultTranslation.getCity());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCode() {
        return code;
    }

    public boolean hasStationService() {
        return has_station_service;
    }

    public boolean hasLavage() {
        return has_lavage;
    }

    public boolean hasAscenseur() {
        return has_ascenseur;
    }

    public boolean hasToilettes() {
        return has_toilettes;
    }

    public boolean hasGonflage() {
        return has_gonflage;
    }

    public boolean hasPaiementEspeces() {
        return has_paiement_especes;
    }

    public boolean hasPaiementVisa() {
        return has_paiement_visa;
    }

    public boolean hasPaiementMastercard() {
        return has_paiement_mastercard;
    }

    public boolean hasPaiementAmex() {
        return has_paiement_amex;
    }

    public boolean hasPaiementTotal() {
        return has_paiement_total;
    }

    public boolean hasTelepeage() {
        return has_telepeage;
    }

    public boolean isCostationnement() {
        return false;
    }

    public boolean isCarParkedIn() {
        return false;
    }

    public boolean isHasPaiementDebit() {
        return has_paiement_debit;
    }

    public boolean isHasPaiementAmex() {
        return has_paiement_amex;
    }

    public String getCustomColor() {
        return custom_color;
    }

    public boolean hasGPartner() {
        return has_gpartner;
    }

    public boolean hasIndoorGeoloc() {
        return false;
    }

    public String getAccessHandicapped() {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getAccessHandicapped().length() > 0 ? currentTranslation.getAccessHandicapped() : (defaultTranslation == null? "" : defaultTranslation.getAccessHandicapped());
    }

    public boolean has2Roues() {
        return has_2_roues;
    }

    public boolean hasGPL() {
        return has_gpl;
    }

    public double getHauteurMax() {
        return hauteur_max;
    }

    public boolean hasRechargeElectrique() {
        return has_recharge_electrique;
    }

    public boolean isOpen77() {
        return is_open_7_7;
    }

    public boolean isOpen2424() {
        return is_open_24_24;
    }

    public boolean hasPaiementDebit() {
        return has_paiement_debit;
    }

    public boolean hasPaiementPhone() {
        return has_paiement_phone;
    }

    public boolean hasSpotBooking() {
        return has_spot_booking;
    }

    public boolean hasParkMark() {
        return has_park_mark;
    }

    public String getOpenHoursDay() {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getOpenHoursDay().length() > 0 ? currentTranslation.getOpenHoursDay() : (defaultTranslation == null? "" : defaultTranslation.getOpenHoursDay());
    }

    public String getOpenHoursEvening() {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getOpenHoursEvening().length() > 0 ? currentTranslation.getOpenHoursEvening() : (defaultTranslation == null? "" : defaultTranslation.getOpenHoursEvening());
    }

    public String getOpenHoursWeekend() {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getOpenHoursWeekend().length() > 0 ? currentTranslation.getOpenHoursWeekend() : (defaultTranslation == null? "" : defaultTranslation.getOpenHoursWeekend());
    }

    public String getStayRestrictions() {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getStayRestrictions().length() > 0 ? currentTranslation.getStayRestrictions() : (defaultTranslation == null? "" : defaultTranslation.getStayRestrictions());
    }

    /**
     * Same fallback as getName, applied per index; the index is passed unchanged to
     * ParkingTranslation, which decides its valid range.
     */
    public String getPayementDurationAtIndex(int index) {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getPayementDurationAtIndex(index).length() > 0 ? currentTranslation.getPayementDurationAtIndex(index) : (defaultTranslation == null? "" : defaultTranslation.getPayementDurationAtIndex(index));
    }

    public String getPaiementPriceAtIndex(int index) {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getPaiementPriceAtIndex(index).length() > 0 ? currentTranslation.getPaiementPriceAtIndex(index) : (defaultTranslation == null? "" : defaultTranslation.getPaiementPriceAtIndex(index));
    }

    public String getPhone() {
        fetchDefaultTranslation();
        fetchCurrentTranslation();
        return currentTranslation != null && currentTranslation.getPhone().length() > 0 ? currentTranslation.getPhone() : (defaultTranslation == null? "" : defaultTranslation.getPhone());
    }

    /**
     * Uses Location.distanceTo, which gives metres along the ellipsoid. A null location leaves the
     * previous distance untouched, so a caller can keep the last value while position is
     * unavailable.
     */
    public void computeDistanceToUser(Location asLocation) {
        if (asLocation != null) {
            Location parkingLocation = new Location("");
            parkingLocation.setLatitude(latitude);
            parkingLocation.setLongitude(longitude);
            mDistanceToUser = parkingLocation.distanceTo(asLocation);
        }
    }

    public double getDistanceToUser() {
        return mDistanceToUser;
    }
    
    public int getType() {
        return garage_type;
    }

    /**
     * -1 when the parking's status was not 0 in the last availability feed, or after a fresh
     * import.
     */
    public int getAvailablePlaces() {
        return mAvailablePlaces;
    }

    /**
     * Pairs with getAvailablePlaces: 0 whenever the count is -1 or the "updated_at" text failed to
     * parse.
     */
    public long getPlacesLastUpdatedAt() {
        return mPlacesLastUpdatedAt;
    }
    
    public int getNumberOfSpots() {
        return number_of_spots;
    }
    
    public double getPrice_1() {
        return price_1;
    }
    
    public double getPrice_2() {
        return price_2;
    }
    public double getPrice_3() {
        return price_3;
    }
    public double getPrice_4() {
        return price_4;
    }
    public double getPrice_5() {
        return price_5;
    }
    public double getPrice_24_hours() {
        return price_24_hours;
    }
    public double getPrice_subscription() {
        return price_subscription;
    }
    
    public int getDuration_1() {
        return duration_1;
    }
    public int getDuration_2() {
        return duration_2;
    }
    public int getDuration_3() {
        return duration_3;
    }
    public int getDuration_4() {
        return duration_4;
    }
    public int getDuration_5() {
        return duration_5;
    }

    /**
     * True only when the parking's "has_lpr" flag is set and App.containsAccountFeature() also
     * returns true.
     */
    public boolean isParkingVersion3Point0() {
        return isParking3_0 && App.containsAccountFeature();
    }

    public boolean hasAccessHandicapped() {
        return has_access_handicapped;
    }

    public String getLogoFilename() {
        return logoFilename;
    }

    public int getTerritoryId() {
        return territoryId;
    }

    public String getShop_address() {
        return shop_address;
    }

    public String getShop_address_2() {
        return shop_address_2;
    }

    public String getShop_city() {
        return shop_city;
    }

    public String getShop_email() {
        return shop_email;
    }

    public double getShop_latitude() {
        return shop_latitude;
    }

    public double getShop_longitude() {
        return shop_longitude;
    }

    public String getShop_opening_times() {
        return shop_opening_times;
    }

    public String getShop_phone() {
        return shop_phone;
    }

    public String getShop_zipcode() {
        return shop_zipcode;
    }

    /**
     * Treats exactly 0.0 for both coordinates as no location. On an instance built from JSON
     * without these keys both are NaN, and NaN != 0.0 is true, so the method returns true there.
     */
    public boolean hasShopLocation() {
        return getShop_latitude() != 0.0 || getShop_longitude() != 0.0;
    }

    /**
     * True only when all five shop text fields are null or ""; shop_address_2, zipcode and the
     * coordinates are not considered.
     */
    public boolean isShopEmpty() {
        return TextUtils.isEmpty(getShop_city()) && TextUtils.isEmpty(getShop_address()) &&
                TextUtils.isEmpty(getShop_phone()) && TextUtils.isEmpty(getShop_email()) &&
                TextUtils.isEmpty(getShop_opening_times());
    }

    /**
     * A territory id of 0 goes straight to the "no territory" string resource. Any other id,
     * including -1, is looked up in Territory first and falls back to the same string only when
     * that lookup returns null.
     */
    public String getType(Context context) {
        String type;
        if(getTerritoryId() != 0) {
            type = Territory.getTerritoryNameFromId(getTerritoryId());
            if(type != null)
                return type;
        }
        return context.getString(R.string.parking_no_territory);
    }

    /**
     * The URL comes from optString, so an absent JSON key gives "" and this returns false.
     */
    public Boolean hasOpNGo() {
        return !TextUtils.isEmpty(opngo_url);
    }

    public String getOpNGoUrl() {
        return opngo_url;
    }

    /**
     * Based only on code, matching equals, so two instances with the same code collide in hash
     * sets and maps whatever their other fields hold.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        return result;
    }

    /**
     * Two parkings are equal when their classes match and their codes are both null or equal
     * strings; all other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Parking other = (Parking) obj;
        if (code == null) {
            if (other.code != null)
                return false;
        } else if (!code.equals(other.code))
            return false;
        return true;
    }

    /**
     * The device language (for example "en") is tried first, then "fr". If neither row exists the
     * field stays null, so the query runs again on every later getter call.
     */
    private void fetchCurrentTranslation() {
        if (currentTranslation == null) {
            String locale = App.getContext().getResources().getConfiguration().locale.getLanguage();
            currentTranslation = getTranslation(locale);
            if (currentTranslation == null) {
                currentTranslation = getTranslation("fr");
            }
        }
    }

    /**
     * Holds the "fr" row that the getters fall back to; it is queried again on each call until a
     * row is found.
     */
    private void fetchDefaultTranslation() {
        if (defaultTranslation == null) {
            defaultTranslation = getTranslation("fr");
        }
    }

    /**
     * Returns the first translation row whose parking_id equals this code and whose locale equals
     * the argument, or null. A SQLException is printed and also results in null, so callers cannot
     * tell a database error from a missing row.
     */
    private ParkingTranslation getTranslation(String locale) {
        ParkingTranslation translation = null;
        try {
            Dao<ParkingTranslation, String> translationDao = App.getHelper().getParkingTranslationDao();
            QueryBuilder<ParkingTranslation, String> queryBuilder = translationDao.queryBuilder();
            queryBuilder.where().eq("parking_id", code).and().eq("locale", locale);
            List<ParkingTranslation> list = translationDao.query(queryBuilder.prepare());
            if (list.size() > 0) {
                translation = list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return translation;
    }

    /**
     * The payload must contain "update_date". optString returns "" when that key is missing, and
     * parse then throws, so the import aborts before any row is written or the stored timestamp
     * changes.
     */
    public static void importParkings(String response) throws Exception {
        Log.v(LOG_TAG, "Begin Parking importation...");
        JSONObject jsonParkings = new JSONObject(response);
        // The pattern matches text such as 2000-01-01T00:00:00Z; the literal 'Z' is not parsed as
        // a zone, so the zone is set to UTC explicitly on the next line.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parkingDate = simpleDateFormat.parse(jsonParkings.optString("update_date"));
        // Stored in seconds: for example, 1500000000000 ms becomes 1500000000.
        updateTimestamp(parkingDate.getTime() / 1000);

        // Without a "garages" array only the timestamp is updated.
        JSONArray parkingsArray = jsonParkings.optJSONArray("garages");
        if (parkingsArray != null) {
            Dao<ParkingTranslation, String> parkingTranslationDao = App.getHelper().getParkingTranslationDao();
            // A single prepared DELETE is built once and reused for every garage; updateParking
            // only rebinds parkingCodeOder to each code before running it.
            DeleteBuilder<ParkingTranslation, String> translationBuilder = parkingTranslationDao.deleteBuilder();
            SelectArg arg = new SelectArg();
            SelectArg parkingCodeOder = new SelectArg();
            translationBuilder.where().eq("parking_id", parkingCodeOder);
            PreparedDelete<ParkingTranslation> prepareDelete = translationBuilder.prepare();
            // Each garage is handled in its own try block, so a JSON or SQL error on one entry is
            // printed and the loop moves on; earlier entries stay written.
            for (int i = 0; i < parkingsArray.length(); i++) {
                try {
                    JSONObject parkingDictionary = parkingsArray.getJSONObject(i);
                    updateParking(parkingDictionary, prepareDelete, arg, parkingCodeOder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.v(LOG_TAG, "Finish Parking importation...");
        }
    }

    /**
     * Returns null when no row has this code.
     */
    public static Parking getParkingWithCode(String code) throws SQLException {
        Dao<Parking, String> parkingDao = App.getHelper().getParkingDao();
        return parkingDao.queryForId(code);
    }

    /**
     * Zero or negative values are ignored, so a bad time never overwrites the stored one.
     */
    private static void updateTimestamp(long timestamp) {
        if (timestamp > 0) {
            App.getContext().getSharedPreferences().edit().putLong(App.DATABASE_PARKING_UPDATE_TIMESTAMP_KEY, timestamp).apply();
        }
    }

    /**
     * Order of steps matters: the old translations for the code are deleted first, so a deleted
     * parking also loses its translations and a kept one is left with exactly the rows from this
     * payload. The parking row must exist before its translations are created, since each
     * translation refers to it.
     */
    private static void updateParking(JSONObject parkingDictionary, PreparedDelete<ParkingTranslation> prepareDelete, SelectArg arg, SelectArg parkingCodeOder) throws JSONException, SQLException {
        Dao<Parking, String> parkingDao = App.getHelper().getParkingDao();
        Dao<ParkingTranslation, String> translationDao = App.getHelper().getParkingTranslationDao();
        Parking parking = new Parking(parkingDictionary);
        arg.setValue(parking.getCode());
        parkingCodeOder.setValue(parking.getCode());
        // Runs the shared DELETE built in importParkings, now bound to this parking's code.
        translationDao.delete(prepareDelete);
        if (parking.hasBeenDeleted()) {
            parkingDao.delete(parking);
        } else {
            // This first write stores brand as null, because the JSON constructor never sets it.
            parkingDao.createOrUpdate(parking);
            JSONArray translationsArray = parkingDictionary.optJSONArray("translations");
            if (translationsArray != null) {
                // Ends up as the brand of the last translation, in array order, whose brand is
                // non-empty. For example, brands ["A", "", "B"] give "B".
                String brand = null;
                for (int j=0;j<translationsArray.length();j++) {
                    JSONObject translation = translationsArray.getJSONObject(j);
                    ParkingTranslation parkingTranslation = new ParkingTranslation(parking, translation);
                    String currentBrand = parkingTranslation.getBrand();

                    translationDao.create(parkingTranslation);

                    if(currentBrand != null && currentBrand.length() > 0)
                        brand = currentBrand;
                }
                // A second write runs only when a brand was found, so a parking whose translations
                // carry no brand keeps the null from the first write.
                if(brand != null && brand.length() > 0) {
                    parking.brand = brand;
                    parkingDao.createOrUpdate(parking);
                }
            }
        }
    }

    /**
     * The payload is one JSON object keyed by parking code. Each value is null or an object
     * holding "status", "free_spots" and "updated_at". Only the two availability columns are
     * changed; codes that match no row update nothing.
     */
    public static void updateAvailabilities(String response) throws Exception {
        Log.v(LOG_TAG, "Begin UpdateAvailabilities in database...");
        JSONObject jsonParkings = new JSONObject(response);
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Both maps are built from the same key iteration, so every code in availabilities also
        // has an entry in updateTimes.
        HashMap<String, Integer> availabilities = getMappedAvailabilities(jsonParkings);
        HashMap<String, Long> updateTimes = getMappedUpdateTimes(jsonParkings, simpleDateFormat);

        Dao<Parking, String> parkingDao = App.getHelper().getParkingDao();
        int countTimeNotZero = 0;
        // One builder is reused for every code; reset() after each update clears its where clause
        // and column values so they do not pile up across iterations.
        UpdateBuilder<Parking, String> updateBuilder = parkingDao.updateBuilder();
        for(String parkingID : availabilities.keySet()) {
            // The code is bound as a SelectArg rather than put into the SQL text, so any
            // characters in keys cannot change the statement.
            SelectArg arg = new SelectArg(parkingID);
            updateBuilder.where().eq("code", arg);
            updateBuilder.updateColumnValue("mAvailablePlaces", availabilities.get(parkingID));
            updateBuilder.updateColumnValue("mPlacesLastUpdatedAt", updateTimes.get(parkingID));
            updateBuilder.update();
            updateBuilder.reset();

        }
        Log.v(LOG_TAG, "LAST UPDATE != 0 number " + countTimeNotZero);
        Log.v(LOG_TAG, "Finish UpdateAvailabilities in database...");
    }

    /**
     * Maps every top-level key to its free-spot count, or -1 as computed by parseAvailabilities.
     */
    private static HashMap<String, Integer> getMappedAvailabilities(JSONObject jsonParkings) {
        Iterator<String> key = jsonParkings.keys();
        HashMap<String, Integer> toReturn = new HashMap<>();
        while (key.hasNext()) {
            String parkingID = key.next();
            toReturn.put(parkingID, parseAvailabilities(jsonParkings, parkingID));
        }
        return toReturn;
    }

    /**
     * A status of 0 gives "free_spots"; any other status, a null value or a JSON error gives -1.
     * For example, {"status":0,"free_spots":12} gives 12, {"status":2,"free_spots":12} gives -1,
     * and null gives -1.
     */
    private static Integer parseAvailabilities(JSONObject jsonParkings, String parkingID) {
        if(jsonParkings.isNull(parkingID)) {
            return -1;
        }
        else {
            try {
                JSONObject availabilities = jsonParkings.getJSONObject(parkingID);
                return availabilities.getInt("status") == 0 ? availabilities.getInt("free_spots") : -1;
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Same key walk as getMappedAvailabilities, mapping each code to the millisecond time from
     * parsesUpdateTime.
     */
    private static HashMap<String, Long> getMappedUpdateTimes(JSONObject jsonParkings, DateFormat simpleDateFormat) {
        Iterator<String> key = jsonParkings.keys();
        HashMap<String, Long> toReturn = new HashMap<>();
        while (key.hasNext()) {
            String parkingID = key.next();
            toReturn.put(parkingID, parsesUpdateTime(jsonParkings, parkingID, simpleDateFormat));
        }
        return toReturn;
    }
    
    /**
     * Returns epoch milliseconds only when status is 0 and "updated_at" parses with the UTC
     * pattern. A null entry, another status, a missing field or a parse error all give 0. Because
     * this is computed separately from the count, a status-0 entry with a bad date keeps its
     * free-spot count but stores time 0.
     */
    private static long parsesUpdateTime(JSONObject jsonParkings, String parkingId, DateFormat simpleDateFormat) {
        if(jsonParkings.isNull(parkingId)) {
            return 0L;
        } else {
            try {
                JSONObject availabilities = jsonParkings.getJSONObject(parkingId);
                long toReturn = 0;
                if(availabilities.getInt("status") == 0) {
                    Date date = simpleDateFormat.parse(availabilities.getString("updated_at"));
                    toReturn = date.getTime();
                }
                return toReturn;
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
        }
    }

    /**
     * Returns at most three distinct parkings that have any translation, in any locale, whose
     * name, city or street address contains the text. ORMLite joins the two tables through the
     * translation's foreign reference to the parking.
     */
    public static List<Parking> getMatchingParkings(String searchText) throws Exception {
        // Wrapping with % makes LIKE match anywhere in the column. A % or _ typed by the user also
        // acts as a wildcard.
        searchText = "%" + searchText + "%";
        Dao<Parking, String> parkingDao = App.getHelper().getParkingDao();
        Dao<ParkingTranslation, String> translationDao = App.getHelper().getParkingTranslationDao();

        QueryBuilder<ParkingTranslation, String> translationQueryBuilder = translationDao.queryBuilder();
        translationQueryBuilder.where().like("name", searchText).or().like("city", searchText).or().like("street_address", searchText);

        QueryBuilder<Parking, String> parkingQueryBuilder = parkingDao.queryBuilder();
        return parkingQueryBuilder.join(translationQueryBuilder).distinct().limit(3L).query();
    }

    /**
     * Single callback with no arguments and no data; the receiver is expected to read fresh values
     * itself, for example through getParkingWithCode.
     */
    public interface OnDataUpdatedListener {
        void onDataUpdated();
    }
}
