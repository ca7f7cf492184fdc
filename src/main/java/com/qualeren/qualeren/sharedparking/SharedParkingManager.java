/*
 * Signs a user in to a shared parking service and asks it to open a parking barrier. connect
 * allows only the country codes "fr" and "be" from App.getLastLocation. It then stores or clears
 * the credentials in SharedPreferences and sends an AESCrypt-encrypted password through
 * ApiManager. The connection callback parses the JSON reply into the parking list and phone
 * numbers, settles a default phone (by a dialog if needed), then either starts a detail or list
 * activity or, in direct mode, confirms and calls open. The fields filled by one connection are
 * read later by dialog listeners, and one progress dialog spans each request.
 */
package com.qualeren.qualeren.sharedparking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.applidium.library.AESCrypt;
import com.gc.materialdesign.widgets.ProgressDialog;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.activity.SharedParkingDetailActivity;
import com.qualeren.qualeren.activity.SharedParkingListActivity;
import com.qualeren.qualeren.activity.VinciActivity;
import com.qualeren.qualeren.model.sharedparking.InfoForOpening;
import com.qualeren.qualeren.model.sharedparking.SharedParking;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.utils.Utils;
import com.qualeren.qualeren.view.VinciDialog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SharedParkingManager {
    private static final String LOG_TAG = SharedParkingManager.class.getSimpleName();

    private VinciActivity mContext;

    private LocationManager mLocationManager;
    private ProgressDialog mProgressDialog;
    /**
     * Parkings from the latest successful connection, one entry per distinct code; cleared and
     * rebuilt on every reply.
     */
    private ArrayList<SharedParking> mSharedParkings = new ArrayList<>();
    /**
     * Set only when connect receives a non-null code, so a later connection without a code keeps
     * the previous value.
     */
    private String mParkingCode;
    /**
     * Decides in displaySharedParkings whether to confirm opening one parking instead of browsing
     * the list.
     */
    private boolean mGoDirectlyToParking;
    /**
     * Phone numbers from the latest reply; the phone dialog maps the tapped index straight into
     * this list.
     */
    private ArrayList<String> mPhones = new ArrayList<>();

    public SharedParkingManager(VinciActivity context) {
        mContext = context;
        // One dialog is created here and reused, shown at the start of both the connection and the
        // opening request.
        mProgressDialog = new ProgressDialog(mContext, context.getResources().getString(R.string.shared_parking_connecting));
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void connect(boolean rememberCredentials, String email, String password, boolean goDirectlyToParkingDetail, String parkingCode) {
        String countryCode = App.getLastLocation();

        // The null check must come first because isSharedParkingAvailableInCountry calls equals on
        // the code.
        if (hasNoLocation(countryCode)) {
            Utils.showSnackBarMultiLines(mContext, R.string.shared_parking_error_no_location);
        } else if (!isSharedParkingAvailableInCountry(countryCode)) {
            Utils.showSnackBarMultiLines(mContext, R.string.shared_parking_not_available_in_your_country);
        } else {
            performConnection(rememberCredentials, email, password, goDirectlyToParkingDetail, parkingCode, countryCode);
        }
    }

    private void performConnection(boolean rememberCredentials, String email, String password, boolean goDirectlyToParkingDetail, String parkingCode, String countryCode) {
        showProgressDialog();
        // Stored before the request because the asynchronous callback reads it to choose between
        // opening and browsing.
        mGoDirectlyToParking = goDirectlyToParkingDetail;
        getCorrectParkingCode(parkingCode, countryCode);
        // Runs before the server answers, so remembered credentials are saved even if the login
        // then fails; the callbacks remove them again on rejection.
        storeCredentialsIfNecessary(rememberCredentials, email, password);

        String sentPassword = getEncryptedPassword(password);

        Log.d(LOG_TAG, "Connection to " + App.getSharedParkingUrl());

        ApiManager.SharedParkingApiManagerService sharedParkingApiManager = ApiManager.getSharedParkingApiManager();
        // getDisplayLanguage gives the language name in the default locale, for example "français"
        // on a French device, not an ISO code.
        String language = Locale.getDefault().getDisplayLanguage();

        sharedParkingApiManager.connect(email, sentPassword, language, countryCode, callBackForConnection);
    }

    // For France, the last two characters of the parking code are dropped
    private void getCorrectParkingCode(String parkingCode, String countryCode) {
        if (parkingCode != null) {
            // For example "ABC123XY" with country "fr" becomes "ABC123", while with "be" it stays
            // "ABC123XY"; the trimmed value is later matched against SharedParking.getCode.
            mParkingCode = countryCode.equals("fr") ? parkingCode.substring(0, parkingCode.length() - 2) : parkingCode;
        }
    }

    private void storeCredentialsIfNecessary(boolean rememberCredentials, String email, String password) {
        if (rememberCredentials) {
            storeCredentials(email, password);
        } else {
            removeCredentials();
        }
    }

    private boolean isSharedParkingAvailableInCountry(String countryCode) {
        // Matching is exact and case-sensitive, so "FR" is rejected.
        return countryCode.equals("fr") || countryCode.equals("be");
    }

    private boolean hasNoLocation(String countryCode) {
        return countryCode == null;
    }

    private void showProgressDialog() {
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        mProgressDialog.dismiss();
    }

    private void storeCredentials(String email, String password) {
        Log.d(LOG_TAG, "Storing user settings...");
        SharedPreferences sp = App.getContext().getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ACCOUNT_SHARED_PARKING_STORED_KEY", true);
        editor.putString("ACCOUNT_SHARED_PARKING_EMAIL_KEY", email);
        // Stored in the same encrypted form that is sent to the server; getSharedParkingPassword
        // reverses it with the same key.
        editor.putString("ACCOUNT_SHARED_PARKING_PASSWORD_KEY", getEncryptedPassword(password));
        editor.apply();
    }

    private void removeCredentials() {
        SharedPreferences sp = App.getContext().getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        // The flag is set to false rather than removed, and isSharedParkingAccountStored reads
        // false either way.
        editor.putBoolean("ACCOUNT_SHARED_PARKING_STORED_KEY", false);
        editor.remove("ACCOUNT_SHARED_PARKING_EMAIL_KEY");
        editor.remove("ACCOUNT_SHARED_PARKING_PASSWORD_KEY");
        editor.apply();
    }

    private String getEncryptedPassword(String password) {
        // If encryption throws, the empty string is both sent and stored in place of the password.
        String sentPassword = "";
        try {
            AESCrypt aesCryptor = new AESCrypt(App.getSharedParkingPasswordSecret());
            sentPassword = aesCryptor.encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sentPassword;
    }

    private SharedParking getSharedParkingToOpen() {
        for (SharedParking sharedParking : mSharedParkings) {
            // Comparison is called on mParkingCode, so this relies on a code having been passed to
            // connect in direct mode; returns the first parking with an equal code.
            if (mParkingCode.equals(sharedParking.getCode())) {
                return sharedParking;
            }
        }
        return null;
    }

    private boolean containsDefaultPhoneNumber(ArrayList<String> list) {
        boolean containsDefault;

        // An empty list is always false. Otherwise the stored default is looked up, and when none
        // is stored it falls back to the empty string.
        if (list.size() == 0) {
            containsDefault = false;
        } else {
            String phoneNumber = App.getContext().getSharedPreferences().getString("ACCOUNT_SHARED_PARKING_PHONE_KEY", "");
            containsDefault = list.contains(phoneNumber);
        }
        return containsDefault;
    }

    public void showPhoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        final DialogInterface.OnClickListener phoneDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position in the items array built from mPhones, so the stored
                // number is exactly the one tapped.
                setDefaultPhoneNumber(mPhones.get(which));
                displaySharedParkings();
            }
        };

        builder.setTitle(R.string.shared_parkings_select_phone)
                .setItems(mPhones.toArray(new CharSequence[mPhones.size()]), phoneDialogListener);

        builder.show();
    }

    private void setDefaultPhoneNumber(String phoneNumber) {
        SharedPreferences settings = App.getContext().getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ACCOUNT_SHARED_PARKING_PHONE_KEY", phoneNumber);
        // commit writes synchronously, so displaySharedParkings and a later open read the new
        // number.
        editor.commit();
        Log.d(LOG_TAG, "Default phone number is now : " + phoneNumber);
    }

    public static boolean isSharedParkingAccountStored(Context context) {
        return App.getContext().getSharedPreferences().getBoolean("ACCOUNT_SHARED_PARKING_STORED_KEY", false);
    }

    public static String getSharedParkingEmail(Context context) {
        return App.getContext().getSharedPreferences().getString("ACCOUNT_SHARED_PARKING_EMAIL_KEY", "");
    }

    public static String getSharedParkingPassword(Context context) {
        String password = "";
        try {
            AESCrypt aesCryptor = new AESCrypt(App.getSharedParkingPasswordSecret());
            // Returns the empty string when decryption throws, including when no password is
            // stored and an empty string is decrypted.
            password = aesCryptor.decrypt(App.getContext().getSharedPreferences().getString("ACCOUNT_SHARED_PARKING_PASSWORD_KEY", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return password;
    }

    private void handleSharedParkingConnectionSuccess(Response response) {
        // Dismissed first so that every branch below, including the JSON errors, leaves no spinner
        // behind.
        dismissProgressDialog();
        JSONObject jsonData = tryExtractJsonObject(response);

        if (jsonData == null) {
            Utils.showSnackBar(mContext, R.string.generic_error);
            return;
        }

        String status = jsonData.optString("status");

        // Only "1" means success; a missing status gives "" from optString and goes to the generic
        // error.
        if (!status.equals("1")) {
            handleErrorStatus(status);
        } else {
            try {
                JSONObject dataObject = jsonData.getJSONObject("data");
                // Both extractions must run before the phone checks, because those checks and
                // displaySharedParkings read the fields they fill.
                extractSharedParkingsFromSubscriptions(dataObject);
                extractPhones(dataObject);

                // The order matters. With one phone it becomes the default without asking. With
                // several phones, a stored default among them skips the dialog. With zero phones
                // every check fails and only the generic error shows.
                if (mPhones.size() == 1) {
                    setDefaultPhoneNumber(mPhones.get(0));
                    displaySharedParkings();
                } else if (containsDefaultPhoneNumber(mPhones)) {
                    Log.d(LOG_TAG, "Phones list contains the default phone number... skipping phone selection");
                    displaySharedParkings();
                } else if (mPhones.size() > 1) {
                    showPhoneDialog();
                } else {
                    Utils.showSnackBar(mContext, R.string.generic_error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.showSnackBar(mContext, R.string.generic_error);
            }
        }
    }

    private JSONObject tryExtractJsonObject(Response response) {
        JSONObject object;
        try {
            // Any failure, whether reading the body or parsing a non-object reply, becomes null
            // and the caller shows the generic error.
            String data = App.convertStreamToString(response.getBody().in());
            object = new JSONObject(data);

        } catch (Exception e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }

    private void handleErrorStatus(String status) {

        // Only these two statuses clear the remembered credentials; other failure statuses keep
        // them.
        if (status.equals("-1")) {
            Utils.showSnackBar(mContext, R.string.shared_parking_error_invalid_credentials);
            removeCredentials();
        } else if (status.equals("-2")) {
            Utils.showSnackBar(mContext, R.string.shared_parking_error_not_available_in_your_country);
            removeCredentials();
        } else {
            Utils.showSnackBar(mContext, R.string.generic_error);
        }
    }

    private void extractSharedParkingsFromSubscriptions(JSONObject dataObject) throws JSONException {
        JSONArray subscriptions = dataObject.getJSONArray("subscriptions");
        mSharedParkings.clear();

        for (int i = 0; i < subscriptions.length(); i++) {

            // Each subscription is merged by parking code. For codes A, B, A the list ends with
            // two parkings, and the third subscription is added to the existing A through
            // addSubscriptionWithObject.
            SharedParking parking = new SharedParking(subscriptions.getJSONObject(i));
            int indexInList = -1;

            for (int j = 0; j < mSharedParkings.size(); j++) {
                SharedParking parkingAtIndex = mSharedParkings.get(j);
                // Linear search over the parkings kept so far, so the work grows with the square
                // of the subscription count.
                if (parkingAtIndex.getCode().equals(parking.getCode())) {
                    indexInList = j;
                    break;
                }
            }

            if (indexInList < 0) {
                mSharedParkings.add(parking);
            } else {
                mSharedParkings.get(indexInList).addSubscriptionWithObject(subscriptions.getJSONObject(i));
            }
        }
    }

    private void extractPhones(JSONObject dataObject) throws JSONException {
        // Throws JSONException when customer or mobile is missing, which the caller reports as a
        // generic error.
        JSONArray phones = dataObject.getJSONObject("customer").getJSONArray("mobile");
        Log.d(LOG_TAG, "Phones : " + phones.toString());
        // Cleared so a reconnection does not append duplicates to numbers from an earlier reply.
        mPhones.clear();

        for (int i = 0; i < phones.length(); i++) {
            mPhones.add(phones.getString(i));
        }
    }

    private void displaySharedParkings() {
        // Precedence: empty list first, then direct mode, even when only one parking exists, then
        // a single parking's detail, otherwise the list screen.
        if (mSharedParkings.size() == 0) {
            Log.d(LOG_TAG, "No shared parking");
            Utils.showSnackBar(mContext, R.string.shared_parkings_none_available);
        } else if (mGoDirectlyToParking) {
            SharedParking sharedParkingToOpen = getSharedParkingToOpen();

            if (sharedParkingToOpen == null) {
                // Direct mode with no parking matching mParkingCode shows a message and never
                // opens the list.
                Utils.showSnackBar(mContext, R.string.shared_parking_not_in_list);
            } else {
                showConfirmationDialog(sharedParkingToOpen);
            }
        } else if (mSharedParkings.size() == 1) {
            mContext.startActivity(SharedParkingDetailActivity.makeIntent(mContext, mSharedParkings.get(0)));
        } else {
            mContext.startActivity(SharedParkingListActivity.makeIntent(mContext, mSharedParkings));
        }
    }

    private void showConfirmationDialog(final SharedParking sharedParkingToOpen) {
        VinciDialog vinciDialog = new VinciDialog(mContext, false);
        vinciDialog.setToolbarTitle(R.string.shared_parking_opening_dialog_title);

        new MaterialDialog.Builder(mContext)
                .customView(vinciDialog, false)
                .positiveText(R.string.validate)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The barrier request is sent only on the positive button; cancelling just
                        // closes the dialog.
                        open(sharedParkingToOpen);
                        super.onPositive(dialog);
                    }
                })
                .show();
    }

    public void open(SharedParking sharedParkingToOpen) {
        showProgressDialog();

        // Uses the default phone chosen during connection, or the empty string if none was ever
        // stored.
        String mobile = App.getContext().getSharedPreferences().getString("ACCOUNT_SHARED_PARKING_PHONE_KEY", "");
        String parkingCode = sharedParkingToOpen.getCode();
        String latitude = "";
        String longitude = "";
        String countryCode = App.getLastLocation();

        // GPS is tried first and the network provider only when GPS has no fix; if both are null,
        // latitude and longitude are sent as empty strings.
        Location lastKnown = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (lastKnown == null) {
            lastKnown = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (lastKnown != null) {
            latitude = String.valueOf(lastKnown.getLatitude());
            longitude = String.valueOf(lastKnown.getLongitude());
        }

        // The country code, not the coordinates, gates the request, so the barrier can be asked to
        // open without coordinates. The spinner is dismissed here because no callback will run.
        if (hasNoLocation(countryCode)) {
            Utils.showSnackBarMultiLines(mContext, R.string.shared_parking_error_no_location);
            dismissProgressDialog();
        } else {
            InfoForOpening infoForOpening = new InfoForOpening(mobile, parkingCode, countryCode, latitude, longitude);
            ApiManager.getSharedParkingApiManager().openBarrier(infoForOpening, callbackForOpening);
        }
    }

    private void handleOpeningSuccess(Response response) {
        dismissProgressDialog();
        String data;
        JSONObject jsonData;

        try {
            data = App.convertStreamToString(response.getBody().in());
            jsonData = new JSONObject(data);
        } catch (Exception e) {
            Utils.showSnackBarMultiLines(mContext, R.string.generic_error);
            return;
        }

        // Reached only after the body parsed, so data is always assigned here.
        Log.d(LOG_TAG, data);

        // Any status other than "1", including a missing one, is reported as a generic error.
        if (!jsonData.optString("status").equals("1")) {
            Utils.showSnackBarMultiLines(mContext, R.string.generic_error);
        } else {
            Utils.showSnackBarMultiLines(mContext, R.string.shared_parking_opening_success);
        }
    }

    private Callback<Response> callBackForConnection = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            handleSharedParkingConnectionSuccess(response);
        }

        @Override
        public void failure(RetrofitError error) {
            Utils.showSnackBar(mContext, R.string.generic_error);
            // Stored credentials are cleared on every failure kind except NETWORK, so a lost
            // connection keeps them for the next attempt.
            if (error.getKind() != RetrofitError.Kind.NETWORK) removeCredentials();
            dismissProgressDialog();
        }
    };

    private Callback<Response> callbackForOpening = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            handleOpeningSuccess(response);
        }

        @Override
        public void failure(RetrofitError error) {
            // Opening failures never touch the stored credentials, unlike connection failures.
            dismissProgressDialog();
            Utils.showSnackBarMultiLines(mContext, R.string.generic_error);
        }
    };
}
