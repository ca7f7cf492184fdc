/*
 * Carries out the drawer's actions for the home screen. A fragment action instantiates the target
 * class and swaps it into the activity's container. Co-stat connects shared parking, either with
 * stored credentials or after a login dialog. The automatic-access switch posts an account_store
 * request, whose reply is imported into AccountInfo before the drawer is refreshed. Any error
 * shows a message and refreshes the drawer from the stored account, which puts the switch back to
 * its stored state.
 */
package com.qualeren.qualeren;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.qualeren.qualeren.activity.VinciActivity;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.sharedparking.SharedParkingLoginDialogHandler;
import com.qualeren.qualeren.sharedparking.SharedParkingManager;
import com.qualeren.qualeren.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeOnDrawerActionListener implements DrawerManager.OnDrawerActionListener {

    ////////// STATIC //////////

    public static final String LOG_TAG = HomeOnDrawerActionListener.class.getName();

    ////////// OBJECTS //////////

    private Context context;
    private VinciActivity activity;
    /**
     * Passed to DrawerManager.refresh, so the switch rows of each rebuilt drawer report to it.
     */
    private DrawerManager.OnDrawerActionListener launcher;
    private final SharedParkingManager sharedParkingManager;

    ////////// ACCOUNT STORE //////////

    private Callback<Response> accountStoreCallBack = new Callback<Response>() {
        // Handles the account_store reply. Success and failure both end in a drawer refresh,
        // either after the new data is stored or through handleError.
        @Override
        public void success(Response jsonResponse, Response response) {
            tryToTreatResponse(jsonResponse);
        }

        // Parsing failures are printed and handled as an error, so the drawer is rebuilt from
        // the stored account.
        private void tryToTreatResponse(Response jsonResponse) {
            try {
                treatResponse(jsonResponse);
            } catch (Exception e) {
                e.printStackTrace();
                handleError();
            }
        }

        private void treatResponse(Response jsonResponse) throws Exception{
            String response = App.convertStreamToString(jsonResponse.getBody().in());
            JSONObject object = new JSONObject(response);
            // A body without a "response" object throws here and is handled as an error.
            object = object.getJSONObject("response");

            // An errorCode entry counts as failure. Otherwise the full response text, not just the
            // inner object, is imported.
            if (object.has("errorCode"))
                handleError();
            else
                AccountInfo.importAccountInfo(response, accountStoreStoredListener);
        }

        @Override
        public void failure(RetrofitError error) {
            handleError();
        }
    };

    /**
     * Runs once AccountInfo has stored the imported data, so the rebuilt switch shows the new
     * state.
     */
    private AccountInfo.OnDataStoredListener accountStoreStoredListener = new AccountInfo.OnDataStoredListener() {
        @Override
        public void onDataStored() {
            DrawerManager.refresh(App.getLastLocation(), launcher);
        }
    };

    ////////// CONSTRUCTOR //////////

    public HomeOnDrawerActionListener(Context context, VinciActivity activity, DrawerManager.OnDrawerActionListener launcher) {
        this.context = context;
        this.activity = activity;
        this.launcher = launcher;
        this.sharedParkingManager = new SharedParkingManager(activity);
    }

    ///////// Fragment Launcher //////////

    @Override public void onLaunchFragment(Class<? extends Fragment> target, Bundle args, String title) {
        tryReplaceFragment(target, args, title);
    }

    /**
     * Instantiation failures are swallowed, so a fragment class without an accessible no-argument
     * constructor makes the click do nothing.
     */
    private void tryReplaceFragment(Class<? extends Fragment> target, Bundle args, String title) {
        try { replaceFragment(target, args, title); }
        catch (InstantiationException | IllegalAccessException e) { }
    }

    /**
     * Replaces whatever fragment is in R.id.container without adding to the back stack.
     */
    private void replaceFragment(Class<? extends Fragment> target, Bundle args, String title) throws java.lang.InstantiationException, IllegalAccessException {
        Fragment fragment = target.newInstance();
        setFragmentArgs(args, title, fragment);

        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    private void setFragmentArgs(Bundle args, String title, Fragment fragment) {
        // The title is stored under "title_name" in the caller's bundle, which then becomes the
        // fragment's arguments.
        args.putString("title_name", title);
        fragment.setArguments(args);
    }

    ////////// SHARED PARKING  //////////

    @Override
    public void onLaunchCoStat() {
        // Stored credentials skip the login dialog.
        if (SharedParkingManager.isSharedParkingAccountStored(context)) connectForSharedParking();
        else displayDialogForSharedParkingConnection();
    }

    private void connectForSharedParking() {
        String email = SharedParkingManager.getSharedParkingEmail(context);
        String password = SharedParkingManager.getSharedParkingPassword(context);
        // Stored credentials are sent with the save flag set to true, while the dialog path passes
        // the user's choice instead.
        sharedParkingManager.connect(true, email, password, false, null);
    }

    private void displayDialogForSharedParkingConnection() {
        SharedParkingLoginDialogHandler sharedParkingLoginDialogHandler;
        sharedParkingLoginDialogHandler = new SharedParkingLoginDialogHandler(context, getSharedParkingSignInListener());
        sharedParkingLoginDialogHandler.showDialog();
    }

    private SharedParkingLoginDialogHandler.OnSharedParkingSignInClickListener getSharedParkingSignInListener() {
        return new SharedParkingLoginDialogHandler.OnSharedParkingSignInClickListener() {
            @Override
            public void onSharedParkingSignInClick(boolean saveLoginData, String email, String password) {
                sharedParkingManager.connect(saveLoginData, email, password, false, null);
            }
        };
    }

    ////////// ACCOUNT STORE //////////

    @Override public void onAutomaticAccessSwitched(boolean isEnabled) {
        AccountInfo info = AccountInfo.getAccountInfo();
        // Without an account the drawer is rebuilt, which disables the switch and shows it
        // unchecked.
        if (info == null) DrawerManager.refresh(App.getLastLocation(), launcher);
        else updateAccountInfo(isEnabled, info);
    }

    private void updateAccountInfo(boolean isEnabled, AccountInfo info) {
        Map<String, String> creationFields = buildCreationFields(isEnabled, info);

        Log.v(LOG_TAG, "Making AccountStore Call...");
        ApiManager.getAccountApiManager().postAccountInfo(creationFields, accountStoreCallBack);
    }

    private Map<String, String> buildCreationFields(boolean isEnabled, AccountInfo info) {
        Map<String, String> creationFields = new HashMap<>();
        // Enabled maps to classID:PRIVE, disabled to classID:PRIVE_DIS.
        String data = "classID:" + (isEnabled ? "PRIVE" : "PRIVE_DIS");
        creationFields.put("phoneNo", info.getPhone());
        creationFields.put("operation", "account_store");
        creationFields.put("authToken", info.getAuthToken());
        creationFields.put("data", data);
        creationFields.put("format", "json");
        return creationFields;
    }

    /**
     * Also reached for parse failures and for responses carrying errorCode.
     */
    private void handleError() {
        Utils.showSnackBarMultiLines(activity, R.string.drawer_manager_reset_data_on_error);
        DrawerManager.refresh(App.getLastLocation(), launcher);
    }

}
