/*
 * Shows a full-height sign-in dialog for shared parking and hands the entered credentials to a
 * caller-supplied listener. showDialog first builds the content: a layout inflated into a
 * VinciDialog with a toolbar whose close button dismisses the dialog and whose help menu item
 * opens the help activity. It then wires the sign-in and password-retrieval buttons, creates the
 * Dialog and shows it. The sign-in button passes the remember-login checkbox state, the email and
 * the password to the listener and closes the dialog. The password button opens the configured
 * lost-password page in a browser.
 */
package com.qualeren.qualeren.sharedparking;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.activity.SharedParkingHelpActivity;
import com.qualeren.qualeren.utils.Utils;
import com.qualeren.qualeren.view.VinciDialog;

public class SharedParkingLoginDialogHandler {

    /**
     * Set once in the constructor; it may be null, in which case sign-in just closes the dialog.
     */
    OnSharedParkingSignInClickListener mOnSharedParkingSignInClickListener;
    /**
     * These three views are null until buildCustomView runs, and each showDialog call replaces
     * them with new ones.
     */
    EditText mEmailEditText;
    EditText mPasswordEditText;
    CheckBox mCheckBox;
    private Context mContext;
    private VinciDialog mCustomView;
    /**
     * Created in showDialog after the click listeners are attached; those listeners only fire
     * after show, so mDialog is set by then.
     */
    private Dialog mDialog;

    private static final String LOG_TAG = SharedParkingLoginDialogHandler.class.getSimpleName();

    public SharedParkingLoginDialogHandler(Context context, OnSharedParkingSignInClickListener listener) {
        this.mContext = context;
        this.mOnSharedParkingSignInClickListener = listener;
    }

    public void showDialog() {

        // Must run first: the listeners below look up buttons in mCustomView and read the fields
        // it assigns.
        buildCustomView();

        mCustomView.findViewById(R.id.button_shared_parking_vinci_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, validation is skipped and the dialog is dismissed straight
                // away.
                if (mOnSharedParkingSignInClickListener != null) {
                    String email = mEmailEditText.getText().toString();
                    String password = mPasswordEditText.getText().toString();
                    // Sign-in goes ahead when both fields are non-empty. When either is empty, a
                    // snackbar is shown and the dialog stays open.
                    if ((email != null && !email.isEmpty())&&(password != null && !password.isEmpty())) {
                        mOnSharedParkingSignInClickListener.onSharedParkingSignInClick(
                                mCheckBox.isChecked(),
                                mEmailEditText.getText().toString(),
                                mPasswordEditText.getText().toString());
                    } else {
                        Utils.showSnackBar(mContext, mCustomView, R.string.login_fields_missing);
                        return;
                    }
                }
                // Reached after a successful hand-off or when there is no listener, never after
                // the empty-field snackbar.
                mDialog.dismiss();
            }
        });

        mCustomView.findViewById(R.id.button_password_retrieve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retrievePassword();
            }
        });

        mDialog = new Dialog(mContext, R.style.FullHeightDialog);
        mDialog.setContentView(mCustomView);
        mDialog.show();
    }

    private void buildCustomView() {

        mCustomView = new VinciDialog(mContext, true);
        // Inflated with no parent, then placed inside the VinciDialog wrapper, which supplies the
        // toolbar.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_shared_parking_login, null);
        mCustomView.addContent(view);
        mCustomView.setToolbarTitle(R.string.vinci_parking_sign_in_title);
        mCustomView.setToolbarOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        // The views are looked up in the inflated layout itself, not in the wrapper.
        mCheckBox = (CheckBox) view.findViewById(R.id.shared_parking_checkbox_remember_login);
        mEmailEditText = (EditText) view.findViewById(R.id.shared_parking_login_email_edittext);
        mPasswordEditText = (EditText) view.findViewById(R.id.shared_parking_login_password_edittext);
        mCustomView.enableHelpButton(true);
        mCustomView.setMenuButtonClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mContext.startActivity(new Intent(mContext, SharedParkingHelpActivity.class));
                return true;
            }
        });

    }

    public void retrievePassword() {
        Log.d(LOG_TAG, "Retrieve password...");
        // The URL comes from the shared-parking configuration at click time, so configuration
        // changes apply without rebuilding the dialog.
        String url = App.getVPConfiguration().getSharedParkingConfiguration().getLostPasswordURL(mContext);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(browserIntent);
    }

    public interface OnSharedParkingSignInClickListener {
        /**
         * isChecked is the remember-login checkbox state; both strings are non-empty when called
         * from this dialog.
         */
        void onSharedParkingSignInClick(boolean isChecked, String email, String password);
    }

}
