/*
 * Application singleton that holds process-wide state. onCreate stores the instance, opens the
 * ORMLite helper and prepares the pin bitmaps, and the static getters then hand these to the rest
 * of the app. The country code is looked up lazily from the last known position and passed by
 * getVPConfiguration to ConfigHandler, so the configuration matching that country is read. The
 * other static methods return fixed settings (database name and version, web-service version,
 * shared-parking URL and secret) and small helpers for streams and the avatar file. Everything
 * here works only after onCreate has run.
 */
package com.qualeren.qualeren;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.qualeren.qualeren.database.OrmliteOpenHelper;
import com.qualeren.qualeren.map.PinBitmapGenerator;
import com.qualeren.qualeren.model.configuration.VPConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class App extends Application {

    public static final String DATABASE_PARKING_UPDATE_TIMESTAMP_KEY = "DATABASE_PARKING_UPDATE_TIMESTAMP_KEY";

    private static final String PREFERENCES_NAME = "qualeren_preferences";
    private static final String SHARED_PARKING_URL = "https://mobilebackend.parking.example/costationnement";
    /** Key handed to AESCrypt for the stored shared-parking password; the stand-in server uses it too. */
    private static final String SHARED_PARKING_PASSWORD_SECRET = "qualeren-shared-parking";

    /**
     * Set in onCreate; static callers such as getContext and findCountry see null before then.
     */
    private static App sInstance;
    private static OrmliteOpenHelper sHelper;
    /** Country of the last known location, kept once found. */
    private static String sCountry;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sCountry = null;
        // The helper is obtained once per process and shared through getHelper; onTerminate gives
        // it back with releaseHelper.
        sHelper = OpenHelperManager.getHelper(this, OrmliteOpenHelper.class);
        PinBitmapGenerator.init(getAssets(), this);
    }

    @Override
    public void onTerminate() {
        // Releases the helper obtained in onCreate and clears the static, so getHelper returns
        // null afterwards.
        OpenHelperManager.releaseHelper();
        sHelper = null;
        super.onTerminate();
    }

    public static App getContext() {
        return sInstance;
    }

    public SharedPreferences getSharedPreferences() {
        // MODE_PRIVATE keeps the file private to this app; every caller gets the same file by
        // name.
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    public static OrmliteOpenHelper getHelper() {
        return sHelper;
    }

    /**
     * Lower-case ISO code of the country of the last known position (GPS, then network), or null
     * while it is unknown.
     */
    public static String getLastLocation() {
        // A null result is not cached, so the lookup runs again on every call until a country is
        // found. After that, the first country found stays for the life of the process.
        if (sCountry == null) sCountry = findCountry();
        return sCountry;
    }

    private static String findCountry() {
        try {
            LocationManager manager = (LocationManager) sInstance.getSystemService(LOCATION_SERVICE);
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) return null;
            List<Address> addresses = new Geocoder(sInstance).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // An empty address list or a missing country code throws here and ends in the catch,
            // so every failure gives null. Example: a code of "BE" becomes "be"; Locale.US keeps
            // the lowering independent of the device language.
            return addresses.get(0).getCountryCode().toLowerCase(Locale.US);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always true, so callers that check it always take the account path.
     */
    public static boolean containsAccountFeature() {
        return true;
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns -1, then decodes all the bytes at
     * once as UTF-8. A multi-byte character split across two chunks is therefore still decoded
     * correctly.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = is.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toString("UTF-8");
    }

    /**
     * One file per phone number: phone "12345" gives avatar_12345.png in the Pictures folder of
     * the app's external files directory. DeleteAvatarActivity removes the same file.
     */
    public static File getAvatarFile(Context context, String phone) {
        // The camera app handed this file by ProfileEditor.pickImage writes it, so it sits in the
        // app's folder of shared storage.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "avatar_" + phone + ".png");
    }

    public static String getDatabaseName() {
        return "qualeren.db";
    }

    public static int getDatabaseVersion() {
        return 1;
    }

    public static int getWebServicesVersion() {
        return 1;
    }

    /**
     * Goes through ConfigHandler's cache, so the JSON is parsed once per country. While the
     * country is unknown (null), the default VP.json is read and cached under its own key.
     */
    public static VPConfiguration getVPConfiguration() {
        return ConfigHandler.load(getLastLocation(), "VP.json", VPConfiguration.class);
    }

    public static String getSharedParkingUrl() {
        return SHARED_PARKING_URL;
    }

    public static String getSharedParkingPasswordSecret() {
        return SHARED_PARKING_PASSWORD_SECRET;
    }
}
