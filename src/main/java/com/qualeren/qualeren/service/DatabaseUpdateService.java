/*
 * Refreshes the local parking and territory data from the remote API on the IntentService worker
 * thread, and broadcasts a loading or complete status for listeners. A "LAUNCH_SERVICE_KEY" extra
 * picks the work: a full update fetches parkings and territories in parallel, then availabilities;
 * an availabilities update runs only when the last one is over two minutes old; a status demand
 * just rebroadcasts. The static status field is shared by every instance and by the static
 * broadcaster. A successful update stores its time in shared preferences, which decides whether
 * later availability updates run.
 */
package com.qualeren.qualeren.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.Territory;
import com.qualeren.qualeren.network.ApiManager;

import retrofit.client.Response;

public class DatabaseUpdateService extends IntentService {

    private static final String LOG_TAG = DatabaseUpdateService.class.getSimpleName();

    /**
     * Starts as complete and is set to loading only for the length of a full update, so it also
     * serves as the guard against starting a second update.
     */
    private static String currentStatusExtra = "SERVICE_STATUS_COMPLETE_EXTRA";

    public DatabaseUpdateService() {
        super("DatabaseUpdateService");
    }

    /**
     * Both factories put a demand under the same key that onHandleIntent reads; callers pass the
     * returned intent to startService.
     */
    public static Intent makeFullUpdateIntent(Context context) {
        Intent i = new Intent(context, DatabaseUpdateService.class);
        i.putExtra("LAUNCH_SERVICE_KEY", "LAUNCH_FULL_UPDATE_EXTRA");
        return i;
    }

    public static Intent makeAvailabilitiesUpdateIntent(Context context) {
        Intent i = new Intent(context, DatabaseUpdateService.class);
        i.putExtra("LAUNCH_SERVICE_KEY", "LAUNCH_AVAILABILITIES_UPDATE_EXTRA");
        return i;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents without the key are dropped, so no status is broadcast for them.
        if (intent.hasExtra("LAUNCH_SERVICE_KEY")) {
            String demand = intent.getStringExtra("LAUNCH_SERVICE_KEY");
            handleDemand(demand);
        }
    }

    private void handleDemand(String demand) {

        if (wantToKnowServiceStatus(demand)) {
            broadcastUpdateStatus();
        }
        else {
            executeUpdateDemand(demand);
        }
    }

    private boolean wantToKnowServiceStatus(String launchService) {
        return launchService.equals("BROADCAST_SERVICE_STATUS_EXTRA");
    }

    private void executeUpdateDemand(String demand) {

        // While a full update is marked loading, new update demands are dropped without any
        // broadcast; unknown demand strings also fall through and do nothing.
        if (!serviceIsAlreadyRunning()) {

            if (wantAFullUpdate(demand)) {
                performFullUpdate();
            }
            else if (wantToUpdateAvailabilitiesOnly(demand)) {
                performAvailabilitiesUpdate();
            }
        }
    }

    private boolean serviceIsAlreadyRunning() {
        return currentStatusExtra.equals("SERVICE_STATUS_LOADING_EXTRA");
    }

    private boolean wantAFullUpdate(String demand) {
        return demand.equals("LAUNCH_FULL_UPDATE_EXTRA");
    }

    private void performFullUpdate() {

        // Loading is broadcast before the fetch threads start, so receivers learn of the update
        // before any data arrives.
        currentStatusExtra = "SERVICE_STATUS_LOADING_EXTRA";
        broadcastUpdateStatus();

        Thread parkingThread = new Thread(fetchParkingRunnable(), "FetchParking");
        Thread territoriesThread = new Thread(fetchTerritoriesRunnable(), "FetchTerritories");

        parkingThread.start();
        territoriesThread.start();

        try {
            // Both joins finish before availabilities are fetched, so availabilities are applied
            // only after parkings and territories have been imported. Errors inside the runnables
            // are printed and swallowed, so a join still returns normally.
            parkingThread.join();
            territoriesThread.join();
            fetchAvailabilities();
        } catch(Exception e) {
            currentStatusExtra = "SERVICE_STATUS_COMPLETE_EXTRA";
            broadcastUpdateStatus();
            return;
        }

        saveLastUpdateTimestamp();
        currentStatusExtra = "SERVICE_STATUS_COMPLETE_EXTRA";
        broadcastUpdateStatus();
    }

    private Runnable fetchTerritoriesRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    fetchTerritories();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Runnable fetchParkingRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences sp = App.getContext().getSharedPreferences();
                    // When no parking update time has been stored, the fixed default is sent to
                    // the API as the time of the last check.
                    long lastParkingUpdate = sp.getLong(App.DATABASE_PARKING_UPDATE_TIMESTAMP_KEY, 1466418655L);
                    fetchParkings(lastParkingUpdate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void fetchTerritories() throws Exception {

        Response response = ApiManager.getBaseApiManager().getTerritories();
        String responseString = App.convertStreamToString(response.getBody().in());
        Territory.importTerritories(responseString);
    }

    private void fetchParkings(Long lastCheck) throws Exception {

        Response response = ApiManager.getBaseApiManager().getParkings(Long.toString(lastCheck));
        String responseString = App.convertStreamToString(response.getBody().in());
        Parking.importParkings(responseString);

    }

    private void fetchAvailabilities() throws Exception {

        String responseString = App.convertStreamToString(ApiManager.getBaseApiManager().getAvailabilities().getBody().in());
        Parking.updateAvailabilities(responseString);
    }

    private void performAvailabilitiesUpdate() {

        // Unlike the full update, this path never sets the loading status, so only complete is
        // broadcast.
        try {
            fetchAvailabilities();
        } catch (Exception e) {
            e.printStackTrace();
            currentStatusExtra = "SERVICE_STATUS_COMPLETE_EXTRA";
            broadcastUpdateStatus();
            return;
        }

        saveLastUpdateTimestamp();
        currentStatusExtra = "SERVICE_STATUS_COMPLETE_EXTRA";
        broadcastUpdateStatus();
    }

    private void broadcastUpdateStatus() {

        // The status travels under "SERVICE_STATUS_KEY" on the shared action, which both broadcast
        // methods use.
        Intent intentBroadcast = new Intent("com.qualeren.qualeren.SERVICE_STATUS_ACTION");
        intentBroadcast.putExtra("SERVICE_STATUS_KEY", currentStatusExtra);
        sendBroadcast(intentBroadcast);
        Log.v(LOG_TAG, "SENDING BROADCAST " + currentStatusExtra);
    }

    public void saveLastUpdateTimestamp() {

        SharedPreferences sp = App.getContext().getSharedPreferences();
        // Uses apply, so the write is asynchronous; isLastUpdateOutdated reads this same key.
        sp.edit().putLong("LAST_FETCH_TIMESTAMP_TAG", System.currentTimeMillis()).apply();
    }

    /**
     * Static so code outside the service can rebroadcast the current status without starting it;
     * it sends whatever value the static field holds in this process.
     */
    public static void broadcastUpdateStatus(Context context) {

        Intent intentBroadcast = new Intent("com.qualeren.qualeren.SERVICE_STATUS_ACTION");
        intentBroadcast.putExtra("SERVICE_STATUS_KEY", currentStatusExtra);
        context.sendBroadcast(intentBroadcast);
        Log.v(LOG_TAG, "SENDING BROADCAST " + currentStatusExtra);
    }

    private boolean wantToUpdateAvailabilitiesOnly(String demand) {
        // A full update ignores the age check, while this one needs both the matching demand and
        // an outdated timestamp.
        return demand.equals("LAUNCH_AVAILABILITIES_UPDATE_EXTRA") && isLastUpdateOutdated();
    }

    public boolean isLastUpdateOutdated() {
        // With no stored timestamp the data counts as outdated, so the first availabilities demand
        // always runs. For example, stored 1,000,000 and now 1,130,000 gives 130,000 > 120,000, so
        // it is outdated; at now 1,100,000 it is not.
        boolean isOutdated = true;

        SharedPreferences sp = App.getContext().getSharedPreferences();
        if (sp.contains("LAST_FETCH_TIMESTAMP_TAG")) {
            long lastUpdateTimestamp = sp.getLong("LAST_FETCH_TIMESTAMP_TAG", 0);
            long currentTimestamp = System.currentTimeMillis();

            // Outdated after two minutes
            isOutdated = currentTimestamp - lastUpdateTimestamp > 120000L;
        }
        return isOutdated;

    }
}
