/*
 * Signs a user in with a phone number and PIN. The keyboard's Go action or the connexion menu item
 * checks the field syntax and then posts form fields to the account API, with this activity as the
 * Retrofit callback. success reads the JSON "response" object: an errorCode shows a snackbar, and
 * otherwise the raw text goes to AccountInfo.importAccountInfo, which reports back through
 * onDataStored. onDataStored opens sign-up when no contact email is stored and home otherwise,
 * clearing the task in both cases. The progress bar shown on submit is hidden on the error,
 * failure and stored paths.
 */
package com.qualeren.qualeren.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gc.materialdesign.views.ProgressBarIndeterminate;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.utils.SyntaxVerifier;
import com.qualeren.qualeren.utils.Utils;
import com.qualeren.qualeren.view.StateToolbar;
import com.qualeren.qualeren.view.VinciDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignInActivity extends VinciActivity implements AccountInfo.OnDataStoredListener, retrofit.Callback<Response> {

    private MaterialEditText mPhoneEditText, mPasswordEditText;
    private ImageView mHelpImageView;
    private ProgressBarIndeterminate mProgressBarIndeterminate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        setUpToolbar();

        //set status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.primary_dark));

        // Must run before setAllListeners, which attaches listeners to the fields set here.
        holdViews();

        setAllListeners();
    }

    private void setUpToolbar() {

        StateToolbar toolbar = (StateToolbar) findViewById(R.id.state_toolbar);
        setToolbar(toolbar);
        setSupportActionBar(toolbar);
        toolbar.showTitle();
        toolbar.setBlue();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.connexion));
    }

    private void holdViews() {

        mPhoneEditText = (MaterialEditText) findViewById(R.id.sign_in_phone_edit_text);
        mPasswordEditText = (MaterialEditText) findViewById(R.id.sign_in_password_edit_text);
        mHelpImageView = (ImageView) findViewById(R.id.sign_in_help_image_view);
        mProgressBarIndeterminate = (ProgressBarIndeterminate) findViewById(R.id.sign_in_progress);
    }

    private void setAllListeners() {

        // Hides the keyboard and shows a forgotten-PIN dialog. Its positive button opens an SMS
        // composer with the body "PIN" and no recipient.
        mHelpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.hideSoftKeyboard(SignInActivity.this);

                VinciDialog vinciDialog = new VinciDialog(SignInActivity.this, false);
                vinciDialog.setToolbarTitle(R.string.forgotten_pin_dialog_title);

                View view = LayoutInflater.from(SignInActivity.this).inflate(R.layout.dialog_forgotten_pin, null);
                TextView textView1 = (TextView) view.findViewById(R.id.forgotten_pin_content_text_view1);
                // The forgotten_pin_dialog_message1 format gets "PIN" and an empty string as its
                // two arguments.
                textView1.setText(getString(R.string.forgotten_pin_dialog_message1, "PIN", ""));

                vinciDialog.addContent(view);

                new MaterialDialog.Builder(SignInActivity.this)
                        .customView(vinciDialog, false)
                        .positiveText(getString(R.string.validate))
                        .negativeText(getString(R.string.cancel))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.putExtra("sms_body", "PIN");
                                intent.setData(Uri.parse("sms:"));
                                startActivity(intent);
                            }
                        }).show();
            }
        });

        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Only the Go action submits; any other action returns false, so the default
                // editor handling still applies.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    handleConnexion();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_in, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            // Takes the same submit path as the Go key on the password field.
            case R.id.menu_sign_in_connexion:
                handleConnexion();
                handled = true;
                break;

            // The up arrow acts as back instead of navigating to a parent screen.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The keyboard is hidden first. If validation fails, nothing is posted and the progress bar
     * stays hidden.
     */
    private void handleConnexion() {

        Utils.hideSoftKeyboard(this);
        if (validateSyntax()) {

            mProgressBarIndeterminate.setVisibility(View.VISIBLE);

            String phone = mPhoneEditText.getText().toString();
            String password = mPasswordEditText.getText().toString();

            // These form fields are sent as they are, with the PIN under the key "PIN".
            Map<String, String> connectionFields = new HashMap<>();
            connectionFields.put("phoneNo", phone);
            connectionFields.put("PIN", password);
            connectionFields.put("operation", "account_check");
            connectionFields.put("data", "private,cars,wallet,authentication");
            connectionFields.put("services", "parking");
            connectionFields.put("format", "json");

            ApiManager.getAccountApiManager().postAccountInfo(connectionFields, this);
        }
    }

    private boolean validateSyntax() {

        // Both checks run before the && below, so the password is still verified when the phone
        // check fails.
        boolean isPhoneValid = SyntaxVerifier.verifyPhone(this, mPhoneEditText);
        boolean isPasswordValid = SyntaxVerifier.verifyPassword(this, mPasswordEditText);

        return isPhoneValid && isPasswordValid;
    }

    @Override
    public void success(Response response, Response response2) {

        try {
            // Reads the whole body as text; parsing expects a top-level JSON object with a
            // "response" object.
            String responseStr = App.convertStreamToString(response.getBody().in());
            JSONObject jsonObject = new JSONObject(responseStr).getJSONObject("response");

            if (jsonObject.has("errorCode")) {

                mProgressBarIndeterminate.setVisibility(View.GONE);

                String errorCode = jsonObject.getString("errorCode");
                // "service_denied" shows the localized wrong-phone-or-PIN message. Any other code
                // shows the server's errorInfo, which optString turns into an empty string when it
                // is absent.
                if (errorCode.equals("service_denied"))
                    Utils.showSnackBarMultiLines(this, R.string.inccorect_phone_pwd);
                else
                    Utils.showSnackBarMultiLines(this, jsonObject.optString("errorInfo"));
            } else {

                // The whole response text is passed, not the inner object. The progress bar stays
                // visible until onDataStored hides it.
                AccountInfo.importAccountInfo(responseStr, this);
            }

        } catch (Exception e) {
            // Any parsing error ends like a failed request.
            e.printStackTrace();
            // Any exception, including a missing "response" key, goes through failure(null), which
            // never reads its argument.
            failure(null);
        }
    }

    private void launchHomeActivity() {

        Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to
        // sign-in.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private void launchSignUpActivity() {

        startActivity(SignUpActivity.makeIntent(this, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public void failure(RetrofitError error) {

        mProgressBarIndeterminate.setVisibility(View.GONE);
        Utils.showSnackBarError(this);
    }

    @Override
    public void onDataStored() {

        // Reads the account data that importAccountInfo stored before this callback.
        AccountInfo accountInfo = AccountInfo.getAccountInfo();

        mProgressBarIndeterminate.setVisibility(View.GONE);
        // A null or empty contact email sends the user to sign-up; any other value goes to home.
        if (accountInfo.getContactEmail() == null || accountInfo.getContactEmail().isEmpty()) {

            launchSignUpActivity();
        } else {

            launchHomeActivity();
        }
    }
}
