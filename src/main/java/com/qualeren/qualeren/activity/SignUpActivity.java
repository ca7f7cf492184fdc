/*
 * Runs a two-page sign-up over a chain of account API posts. Page one takes a password and phone
 * number, sends phone_auth, stores the reply as an unregistered account, then sends
 * login_details_reset with the stored token, phone and password. Page two collects name, email and
 * address and sends account_store, whose stored reply opens the home screen in a fresh task. The
 * creationPage field, the captured m-prefixed strings and the AccountInfo singleton are shared
 * across the callbacks, and creationPage decides whether a reset result moves to page two or
 * continues to account_store.
 */
package com.qualeren.qualeren.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarIndeterminate;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.model.account.AccountInfo.OnDataStoredListener;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.utils.SyntaxVerifier;
import com.qualeren.qualeren.utils.Utils;
import com.qualeren.qualeren.view.StateToolbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignUpActivity extends VinciActivity {
    private static final String LOG_TAG = SignUpActivity.class.getSimpleName();

    /**
     * Current page, 1 or 2. Only displayPage2 changes it, to 2, and nothing sets it back, so it
     * also picks which page the menu action submits and how reset results are handled.
     */
    private int creationPage = 1;
    private static final String DISPLAY_SECOND_PAGE_EXTRA = "DISPLAY_SECOND_PAGE_EXTRA";
    /**
     * Builds the launch intent; passing true opens straight on page two.
     */
    public static Intent makeIntent(Context context, boolean displaySecondPage) {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra(DISPLAY_SECOND_PAGE_EXTRA, displaySecondPage);
        return intent;
    }

    private RelativeLayout mContainer1, mContainer2;
    private MaterialEditText mFirstNameEditText, mLastNameEditText, mMailEditText;
    private MaterialEditText mPasswordEditText, mPhoneEditText;
    private MaterialEditText mAddressEditText, mAddressExtraEditText, mZipCodeEditText, mCityEditText;
    private ImageView mEyeImageView;
    private ProgressBarIndeterminate mProgressBarIndeterminate;

    private String mFirstName, mLastName, mMail, mPassword, mPhone;
    private String mAddress, mAddressExtra, mZipCode, mCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        setUpToolbar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_blue));
        holdViews();
        setAllListeners();

        AccountInfo accountInfo = AccountInfo.getAccountInfo();
        // Page two is shown at once when the intent extra asks for it or when AccountInfo holds an
        // account whose registration is not completed; with no stored account only the extra
        // counts.
        if (getIntent().getBooleanExtra(DISPLAY_SECOND_PAGE_EXTRA, false) || (accountInfo != null && !accountInfo.isRegistrationCompleted()))
            displayPage2();
    }


    private void setUpToolbar() {
        StateToolbar toolbar = (StateToolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
        setSupportActionBar(toolbar);
        toolbar.showTitle();
        toolbar.setBlue();
        // Up navigation is offered only on page one; creationPage is still 1 here because
        // displayPage2 runs later in onCreate and turns it off.
        getSupportActionBar().setDisplayHomeAsUpEnabled(creationPage == 1);
        getSupportActionBar().setTitle(getString(R.string.signup));
    }

    private void holdViews() {
        mContainer1 = (RelativeLayout) findViewById(R.id.signup_container1);
        mContainer2 = (RelativeLayout) findViewById(R.id.signup_container2);

        mFirstNameEditText = (MaterialEditText) findViewById(R.id.firstnameedittext);
        mLastNameEditText = (MaterialEditText) findViewById(R.id.lastnameedittext);
        mMailEditText = (MaterialEditText) findViewById(R.id.mailedittext);
        mPasswordEditText = (MaterialEditText) findViewById(R.id.passwordedittext);
        mPhoneEditText = (MaterialEditText) findViewById(R.id.phoneedittext);
        mAddressEditText = (MaterialEditText) findViewById(R.id.adress);
        mAddressExtraEditText = (MaterialEditText) findViewById(R.id.adressextra);
        mZipCodeEditText = (MaterialEditText) findViewById(R.id.zipcode);
        mCityEditText = (MaterialEditText) findViewById(R.id.city);

        mEyeImageView = (ImageView) findViewById(R.id.eye);

        mProgressBarIndeterminate = (ProgressBarIndeterminate) findViewById(R.id.progressbar);
    }

    private void setAllListeners() {
        mEyeImageView.setOnClickListener(new View.OnClickListener() {
            // Starts true, so the first tap sets the visible-password type and each later tap
            // alternates.
            boolean hide = true;
            @Override
            public void onClick(View v) {
                hide = !hide;
                // Toggles between hidden (text password) and visible password input types
                mPasswordEditText.setInputType(hide ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        });

        // The keyboard's Go action on the password field submits page one, like the menu action;
        // other actions return false and are left to default handling.
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    handleAccountCreationPage1();
                    handled = true;
                }
                return handled;
            }
        });

        // Go on the city field, the last page-two field, submits page two.
        mCityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    handleAccountCreationPage2();
                    handled = true;
                }
                return handled;
            }
        });
    }


    /**
     * Nothing is sent when validation fails; on success the password and phone are captured into
     * fields because the phone_auth callback reads the password later.
     */
    private void handleAccountCreationPage1() {
        Utils.hideSoftKeyboard(this);
        if (validateSyntaxPage1()) {
            mPassword = mPasswordEditText.getText().toString();
            mPhone = mPhoneEditText.getText().toString();
            makePhoneAuthCall();
        }
    }

    private boolean validateSyntaxPage1() {
        // Both verifiers are called before combining, so each field can show its own error even
        // when the other is invalid.
        boolean passwordValid = SyntaxVerifier.verifyPassword(this, mPasswordEditText);
        boolean phoneValid = SyntaxVerifier.verifyPhone(this, mPhoneEditText);

        return (passwordValid && phoneValid);
    }

    /**
     * Posts phone_auth with the literal data value anonymous; its reply goes to phoneAuthCallBack.
     */
    private void makePhoneAuthCall() {
        Map<String, String> creationFields = new HashMap<>();
        creationFields.put("phoneNo", mPhone);
        creationFields.put("operation", "phone_auth");
        creationFields.put("data", "anonymous");
        creationFields.put("format", "json");

        mProgressBarIndeterminate.setVisibility(View.VISIBLE);
        Log.v(LOG_TAG, "Making PhoneAuth Call...");
        ApiManager.getAccountApiManager().postAccountInfo(creationFields, phoneAuthCallBack);
    }

    /**
     * Handles the phone_auth reply: an errorCode in the response object ends the flow with a
     * snackbar (service_denied has its own message, other codes show errorInfo, or an empty string
     * when it is absent); otherwise the whole body and the typed password are stored as an
     * unregistered account.
     */
    private Callback<Response> phoneAuthCallBack = new Callback<Response>() {
        @Override
        public void success(Response res, Response response1) {
            // Parse or JSON errors end like a failed request: the error snackbar hides the
            // progress bar.
            try {
                String responseBody = App.convertStreamToString(res.getBody().in());

                JSONObject obj = new JSONObject(responseBody);
                JSONObject responseField = obj.getJSONObject("response");
                if (responseField.has("errorCode")) {
                    if (responseField.getString("errorCode").equals("service_denied"))
                        showErrorSnackBar(getString(R.string.error_idpark_service));
                    else
                        showErrorSnackBar(responseField.optString("errorInfo"));
                }
                else {
                    AccountInfo.createUnregisteredAccount(responseBody, mPassword, phoneAuthStoredListener);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                failure(null);
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            showErrorSnackBar(getString(R.string.signup_error));
        }
    };

    /**
     * Runs once the unregistered account is stored and sends the reset with the stored token,
     * phone and password rather than the activity's fields.
     */
    private OnDataStoredListener phoneAuthStoredListener = new OnDataStoredListener() {
        @Override
        public void onDataStored() {
            AccountInfo accountInfo = AccountInfo.getAccountInfo();
            makePasswordChangeCall(accountInfo.getAuthToken(), accountInfo.getPhone(), accountInfo.getPassword());
        }
    };

    /**
     * Posts login_details_reset carrying the password as data; it leaves the progress bar as the
     * caller set it.
     */
    private void makePasswordChangeCall(String authToken, String phone, String password) {
        Map<String, String> creationFields = new HashMap<>();
        creationFields.put("phoneNo", phone);
        creationFields.put("operation", "login_details_reset");
        creationFields.put("authToken", authToken);
        creationFields.put("data", password);
        creationFields.put("format", "json");

        Log.v(LOG_TAG, "Making PasswordReset Call...");
        ApiManager.getAccountApiManager().postAccountInfo(creationFields, callBackPasswordEdition);
    }

    /**
     * Reset replies depend on the page: on page one any error code, parse failure or request
     * failure still moves the user to page two, where handleAccountCreationPage2 retries the reset
     * while registration is not completed; on page two the same cases show a snackbar.
     */
    private Callback<Response> callBackPasswordEdition = new Callback<Response>() {
        @Override
        public void success(Response res, Response response) {
            try {
                String responseBody = App.convertStreamToString(res.getBody().in());
                JSONObject obj = new JSONObject(responseBody);

                JSONObject responseField = obj.getJSONObject("response");
                if (responseField.has("errorCode")) {
                    if (creationPage == 2) {
                        if (responseField.getString("errorCode").equals("service_denied"))
                            showErrorSnackBar(getString(R.string.error_idpark_service));
                        else
                            showErrorSnackBar(responseField.optString("errorInfo"));
                    }
                    else displayPage2();
                }
                else {
                    // The new authToken from the reply is saved by finishRegistration, and
                    // passwordStoredListener continues once it is stored.
                    AccountInfo.finishRegistration(responseField.getString("authToken"), passwordStoredListener);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                if (creationPage == 2)
                    showErrorSnackBar(getString(R.string.signup_error));
                else displayPage2();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            error.printStackTrace();
            if (creationPage == 2)
                showErrorSnackBar(getString(R.string.signup_error));
            else displayPage2();
        }
    };

    /**
     * After a page-one reset the user is moved to page two; after a page-two retry account_store
     * follows at once, since the page-two fields were already captured.
     */
    private OnDataStoredListener passwordStoredListener = new OnDataStoredListener() {
        @Override
        public void onDataStored() {
            if (creationPage == 2) {
                AccountInfo accountInfo = AccountInfo.getAccountInfo();
                makeAccountStoreCall(accountInfo.getPhone(), accountInfo.getAuthToken());
            }
            else displayPage2();
        }
    };

    /**
     * Switches to page two for good: hides the first container, removes up navigation and hides
     * the progress bar left running from page one.
     */
    private void displayPage2() {
        creationPage = 2;
        mContainer1.setVisibility(View.GONE);
        mContainer2.setVisibility(View.VISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mProgressBarIndeterminate.setVisibility(View.GONE);
    }

    /**
     * Validates names and email, shows progress and captures every page-two field for
     * makeAccountStoreCall. An account whose registration is incomplete first retries the reset,
     * and passwordStoredListener then sends account_store; otherwise account_store is sent
     * directly.
     */
    private void handleAccountCreationPage2() {
        Utils.hideSoftKeyboard(this);
        if (validateSyntaxPage2()) {
            mProgressBarIndeterminate.setVisibility(View.VISIBLE);
            mAddress = mAddressEditText.getText().toString();
            mAddressExtra = mAddressExtraEditText.getText().toString();
            mZipCode = mZipCodeEditText.getText().toString();
            mCity = mCityEditText.getText().toString();

            mFirstName = mFirstNameEditText.getText().toString();
            mLastName = mLastNameEditText.getText().toString();
            mMail = mMailEditText.getText().toString();

            AccountInfo accountInfo = AccountInfo.getAccountInfo();
            if (!accountInfo.isRegistrationCompleted()) {
                makePasswordChangeCall(accountInfo.getAuthToken(), accountInfo.getPhone(), accountInfo.getPassword());
            }
            else
                makeAccountStoreCall(accountInfo.getPhone(), accountInfo.getAuthToken());
        }
    }

    /**
     * All three verifiers run so every invalid field is marked; address, extra line, zip code and
     * city are not checked.
     */
    private boolean validateSyntaxPage2() {
        boolean firstNameValid = SyntaxVerifier.verifyFirstName(this, mFirstNameEditText);
        boolean lastNameValid = SyntaxVerifier.verifyLastName(this, mLastNameEditText);
        boolean mailValid = SyntaxVerifier.verifyEmail(this, mMailEditText);

        return(firstNameValid && lastNameValid && mailValid);
    }

    /**
     * The phone used for contactPhone and phoneNo comes from the stored account, not from the
     * page-one field.
     */
    private void makeAccountStoreCall(String phone, String authToken) {
        Map<String, String> creationFields = new HashMap<>();

        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("name", mFirstName);
        dataMap.put("surname", mLastName);
        dataMap.put("contactEmail", mMail);
        dataMap.put("contactPhone", phone);
        dataMap.put("addressLocality", mCity);
        dataMap.put("addressStreet", mAddress);
        dataMap.put("addressState", mAddressExtra);
        dataMap.put("addressIndex", mZipCode);

        String data = buildDataForAccountStore(dataMap);
        creationFields.put("phoneNo", phone);
        creationFields.put("operation", "account_store");
        creationFields.put("authToken", authToken);
        creationFields.put("data", data);
        creationFields.put("format", "json");

        Log.v(LOG_TAG, "Making AccountStore Call...");
        ApiManager.getAccountApiManager().postAccountInfo(creationFields, accountStoreCallBack);
    }

    /**
     * Joins entries as key:value lines in HashMap iteration order, which is unspecified, then
     * appends accountType:P. For example name Ann and surname Lee give the lines name:Ann and
     * surname:Lee in either order, each ending in a newline, followed by accountType:P.
     */
    private String buildDataForAccountStore(HashMap<String, String> dataMap) {
        String data = "";
        for (String key : dataMap.keySet()) {
            data = data + key +  ":" + dataMap.get(key) + "\n";
        }
        data = data + "accountType:P" + "\n";
        return data;
    }

    /**
     * Same error handling as phoneAuthCallBack; a successful body is imported as the account, and
     * its storage listener opens the home screen.
     */
    private Callback<Response> accountStoreCallBack = new Callback<Response>() {
        @Override
        public void success(Response res, Response response) {
            try {
                String responseBody = App.convertStreamToString(res.getBody().in());
                JSONObject obj = new JSONObject(responseBody);

                JSONObject responseField = obj.getJSONObject("response");
                if (responseField.has("errorCode")) {
                    if (responseField.getString("errorCode").equals("service_denied"))
                        showErrorSnackBar(getString(R.string.error_idpark_service));
                    else
                        showErrorSnackBar(responseField.optString("errorInfo"));
                }
                else {
                    AccountInfo.importAccountInfo(responseBody, accountStoreStoredListener);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                failure(null);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // Null selects the generic error snackbar instead of a message.
            showErrorSnackBar(null);
        }
    };

    private OnDataStoredListener accountStoreStoredListener = new OnDataStoredListener() {
        @Override
        public void onDataStored() {
            launchHomeActivity();
        }
    };


    /**
     * Every error path ends here, which is why it hides the progress bar; a null message shows the
     * generic error snackbar, any other text a multi-line one.
     */
    private void showErrorSnackBar(String errorMessage) {
        mProgressBarIndeterminate.setVisibility(View.GONE);
        if (errorMessage == null) Utils.showSnackBarError(SignUpActivity.this);
        else Utils.showSnackBarMultiLines(SignUpActivity.this, errorMessage);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_signup, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The one menu action submits whichever page is showing.
            case (R.id.action_sign_up) :
                if (creationPage == 1) {
                    handleAccountCreationPage1();
                }
                else if (creationPage == 2) {
                    handleAccountCreationPage2();
                }
                break;
            // Up acts as Back; it is shown only on page one.
            case android.R.id.home:
                onBackPressed();
                break;
            default :
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * NEW_TASK with CLEAR_TASK removes this activity and everything beneath it, so Back from home
     * cannot return to sign-up.
     */
    private void launchHomeActivity() {
        startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
