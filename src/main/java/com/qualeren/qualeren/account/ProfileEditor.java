package com.qualeren.qualeren.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.activity.DeleteAvatarActivity;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.utils.BitmapUtils;
import com.qualeren.qualeren.utils.SyntaxVerifier;
import com.qualeren.qualeren.view.VinciDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Edits the account's contact details, avatar and password in one dialog that switches between a
 * profile view and a password view. Each profile or password change is posted to the account API,
 * and the result is reported through the OnDataEditedListener.
 */
public class ProfileEditor {
    private Context mContext;

    private MaterialEditText firstnameEditText;
    private MaterialEditText nameEditText;
    private MaterialEditText mailEditText;
    private MaterialEditText passwordEditText;
    private MaterialEditText phoneEditText;
    private MaterialEditText addressEditText;
    private MaterialEditText zipcodeEditText;
    private MaterialEditText cityEditText;

    private boolean profileDisplayed;
    private AccountInfo mAccountInfo;
    private AccountHandler.OnDataEditedListener mOnDataEditedListener;
    private MaterialDialog mMaterialDialog;
    private Fragment mFragment;
    private VinciDialog mCustomView;
    private View mProfileInfoContainer;
    private View mPasswordInfoContainer;

    final private static String LOG_TAG = ProfileEditor.class.getSimpleName();

    public ProfileEditor(Context context) {
        this.mContext = context;
    }

    /**
     * Builds a new dialog on every call. The account passed here is also the one the positive
     * button sends, so its phone number and auth token identify the request.
     */
    public void showDialog(final AccountInfo account,Fragment fragment,
                           AccountHandler.OnDataEditedListener onDataEditedListener) {

        init(account, fragment, onDataEditedListener);
        buildViewForEditionProfileDialog(account);

        // autoDismiss is off so that a failed syntax check keeps the dialog open with its field
        // errors. Every path that should close it calls dismiss itself.
        mMaterialDialog = new MaterialDialog.Builder(mContext)
                .autoDismiss(false)
                .customView(mCustomView, false)
                .positiveText(R.string.material_dialog_ok)
                .negativeText(R.string.material_dialog_cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // profileDisplayed tells which view is showing, so OK submits only that
                        // view's data.
                        if(profileDisplayed)
                            handleProfileModification(dialog, account);
                        else
                            handlePasswordModification(dialog, account);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                }).show();

    }

    /**
     * Initialize class fields.
     * @param account Account information.
     * @param fragment Fragment receiving the image picker result.
     * @param onDataEditedListener The data edition listener.
     */
    private void init(AccountInfo account, Fragment fragment,
                      AccountHandler.OnDataEditedListener onDataEditedListener){
		// Resets to the profile view, because every dialog opens on it and this editor is reused
		// across calls.
		this.profileDisplayed = true;
		this.mAccountInfo = account;
        this.mOnDataEditedListener= onDataEditedListener;
		this.mFragment = fragment;
    }

    /**
     * Build the main view of the dialog.
     * Also set click listeners on avatar and password modification.
     * @param account Account information displayed in profile.
     */
    private void buildViewForEditionProfileDialog(AccountInfo account){
        mCustomView = new VinciDialog(mContext, false);
        mCustomView.addContent(R.layout.dialog_update_profile);
        mProfileInfoContainer = mCustomView.findViewById(R.id.profile_edit_container);
        mPasswordInfoContainer = mCustomView.findViewById(R.id.profile_edit_password_container);
        // Fields must be looked up before fillProfileView writes to them. setupAvatar relies on
        // mAccountInfo, which init sets.
        holdViews();
        fillProfileView(account);
        setupAvatar();
        mCustomView.findViewById(R.id.dialog_edit_profile_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        mCustomView.findViewById(R.id.profile_edit_modification_action).setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                displayPasswordEditionView();
            }
        });
    }

    /**
     * Hold all the views given in the main view of the dialog.
     */
    private void holdViews(){
        firstnameEditText = (MaterialEditText) mCustomView.findViewById(R.id.profile_edit_firstname);
        nameEditText = (MaterialEditText) mCustomView.findViewById(R.id.profile_edit_name);
        mailEditText = (MaterialEditText) mCustomView.findViewById(R.id.profile_edit_mail);
        passwordEditText = (MaterialEditText) mCustomView.findViewById(R.id.profile_edit_password);
        phoneEditText = (MaterialEditText) mCustomView.findViewById(R.id.profile_edit_phone);
        addressEditText = (MaterialEditText) mCustomView.findViewById(R.id.profile_edit_address);
        zipcodeEditText = (MaterialEditText) mCustomView.findViewById(R.id.profile_edit_address_zipcode);
        cityEditText = (MaterialEditText) mCustomView.findViewById(R.id.profile_edit_address_city);
    }

    private void setupAvatar(){
        // The avatar file is keyed by the account's phone number. If decoding returns null, the
        // image the layout already holds stays in place.
        File avatar = App.getAvatarFile(mContext,mAccountInfo.getPhone());
        if(avatar.exists()) {
            Bitmap bm = BitmapUtils.decodeSampledBitmap(mContext, Uri.fromFile(avatar));

            if (bm != null) {
                ((ImageView) mCustomView.findViewById(R.id.dialog_edit_profile_avatar_img)).setImageBitmap(bm);
            }
        }
        else
            ((ImageView) mCustomView.findViewById(R.id.dialog_edit_profile_avatar_img)).setImageResource(R.drawable.no_avatar);

    }

    /**
     * Prompt the galery or camera to take a photo.
     */
    public void pickImage() {
        // The gallery pick is the chooser's main intent. The camera capture writes straight into
        // the avatar file through EXTRA_OUTPUT.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getAvatarFile(mContext)));

        Intent chooser = Intent.createChooser(pickPhoto, mContext.getString(R.string.profile_avatar_chooser_title));

        // The delete entry is offered only when there is an avatar file to remove.
        if(getAvatarFile(mContext).exists()) {
            Intent deleteAction = new Intent(mContext, DeleteAvatarActivity.class);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{deleteAction, intent});

        }
        else
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {intent});

        // The result comes back to the fragment's onActivityResult with request code 1, not to
        // this class.
        mFragment.startActivityForResult(chooser, 1);
        mMaterialDialog.dismiss();
    }

    /**
     * Get the File for the avatar.
     * @param context The context.
     * @return The File object.
     */
    private File getAvatarFile(Context context){
        // The file the account header and the drawer show.
        return App.getAvatarFile(context, mAccountInfo.getPhone());
    }

    /**
     * Fill the main view of the dialog with account data.
     * @param account Account information to be displayed.
     */
    private void fillProfileView(AccountInfo account){
        firstnameEditText.setText(account.getName());
        nameEditText.setText(account.getSurname());
        mailEditText.setText(account.getContactEmail());
        phoneEditText.setText(account.getContactPhone());
        addressEditText.setText(account.getAddressStreet());
        zipcodeEditText.setText(account.getAddressIndex());
        cityEditText.setText(account.getAddressLocality());
        // The real password is never shown. This field only stands in for it; changing it goes
        // through the separate password view.
        passwordEditText.setText("****");
        mCustomView.setToolbarTitle(R.string.profile_subtitle_contact);
        passwordEditText.setEnabled(false);
    }

    /**
     * Handle the click listener 'positive' action on the contact view.
     * If the data didn't change, it just dismisses the dialog.
     * Otherwise it edit the data.
     * @param dialog The dialog displayed.
     * @param account Account information.
     */
    private void handleProfileModification(MaterialDialog dialog, AccountInfo account){
        // When nothing changed, the dialog closes without any network call. When a syntax check
        // fails, the dialog stays open.
        if(isProfileChanged()) {
            if(verifyProfileSyntax()) {
                editProfileOnline(account.getPhone(), account.getAuthToken());
                dialog.dismiss();
            }
        }
        else
            dialog.dismiss();
    }

    /**
     * Handle the click listener 'positive' action on the password edition view.
     * If the data didn't change, it just dismisses the dialog.
     * Otherwise it edit the data.
     * @param dialog The dialog displayed.
     * @param account The account information.
     */
    private void handlePasswordModification(MaterialDialog dialog, AccountInfo account){
        if(isPasswordChanged()){
            // The dialog's custom view is the same VinciDialog, so the new and confirm fields are
            // found there.
            if(verifyPasswordSyntax(dialog.getCustomView())){
                editPasswordOnline(dialog.getCustomView(), account.getPhone(), account.getAuthToken());
                dialog.dismiss();
            }
        }
        else
            dialog.dismiss();
    }

    /**
     * Display the password view by hiding the contact view and
     * showing the password view in the dialog.
     */
    private void displayPasswordEditionView(){
        profileDisplayed = false;

        mCustomView.enableBackButton(true);
        mProfileInfoContainer.setVisibility(View.GONE);
        mPasswordInfoContainer.setVisibility(View.VISIBLE);
        mCustomView.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back is allowed only when the password fields are empty, or valid and
                // matching. Otherwise the user stays on the password view with the errors shown.
                if(verifyPasswordSyntax(mPasswordInfoContainer)) {
                    displayProfileEditionView();
                    profileDisplayed = true;
                }
            }
        });
    }

    /**
     * Display the profile view again and disable the back button.
     */
    private void displayProfileEditionView(){
        mCustomView.enableBackButton(false);
        mPasswordInfoContainer.setVisibility(View.GONE);
        mProfileInfoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Compares the new values with old values in the dialog.
     * @return true if data was changed.
     */
    private boolean isProfileChanged(){
        // getText().toString() is never null, so an account value of null never compares equal.
        // That field counts as changed even when the text box is empty.
        return !(firstnameEditText.getText().toString().equals(mAccountInfo.getName()) &&
        nameEditText.getText().toString().equals(mAccountInfo.getSurname()) &&
        mailEditText.getText().toString().equals(mAccountInfo.getContactEmail()) &&
        phoneEditText.getText().toString().equals(mAccountInfo.getContactPhone()) &&
        cityEditText.getText().toString().equals(mAccountInfo.getAddressLocality()) &&
        zipcodeEditText.getText().toString().equals(mAccountInfo.getAddressIndex()) &&
        addressEditText.getText().toString().equals(mAccountInfo.getAddressStreet()));
    }

    /**
     * Call the methods that checks syntax of new entries.
     * @return true if everything is fine.
     */
    private boolean verifyProfileSyntax(){
        // All four checks run before they are combined, so each field shows its own error at once.
        // Address, zip code and city are not checked.
        boolean first = SyntaxVerifier.verifyFirstName(mContext, firstnameEditText);
        boolean last = SyntaxVerifier.verifyLastName(mContext, nameEditText);
        boolean phone = SyntaxVerifier.verifyPhone(mContext, phoneEditText);
        boolean email = SyntaxVerifier.verifyEmail(mContext, mailEditText);
        return (first && last && phone && email);
    }

    /**
     * Makes the api call to edit the profile given in parameter.
     * @param phone The phone number bound to the account.
     * @param authToken The authentication for the API call.
     */
    private void editProfileOnline(String phone, String authToken) {
		Map<String, String> creationFields = new HashMap<>();
		Map<String, String> dataMap = new HashMap<>();

		dataMap.put("name", firstnameEditText.getText().toString());
		dataMap.put("surname", nameEditText.getText().toString());
		dataMap.put("contactPhone", phoneEditText.getText().toString());
		dataMap.put("contactEmail", mailEditText.getText().toString());
        dataMap.put("addressLocality", cityEditText.getText().toString());
		dataMap.put("addressStreet", addressEditText.getText().toString());
		dataMap.put("addressIndex", zipcodeEditText.getText().toString());

		// The profile fields go to the API as a single "data" string, not as separate form fields.
		String data = getDataField(dataMap);

        creationFields.put("phoneNo", phone);
        creationFields.put("operation", "account_store");
        creationFields.put("authToken", authToken);
        creationFields.put("data", data);
        creationFields.put("format", "json");

        if(mOnDataEditedListener != null)
            mOnDataEditedListener.onUserInfoBeginEdition();

		ApiManager.getAccountApiManager().postAccountInfo(creationFields,
				callBackProfileEdition);
	}

    /**
     * Handles the API response of the profile edition.
     */
    private Callback<Response> callBackProfileEdition = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            try {
                String jsonString = App.convertStreamToString(response.getBody().in());
                JSONObject json = new JSONObject(jsonString);
                JSONObject res = json.getJSONObject("response");
                // Any errorCode reports failure. On success the whole response is imported, and
                // success is reported only after it has been stored. Parsing exceptions report
                // failure too.
                if (res == null || res.has("errorCode"))
                    mOnDataEditedListener.onUserInfoEdited(false);
                else
					AccountInfo.importAccountInfo(jsonString, mOnProfileStoredListener);
            } catch (Exception e) {
                e.printStackTrace();
                mOnDataEditedListener.onUserInfoEdited(false);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            error.printStackTrace();
            mOnDataEditedListener.onUserInfoEdited(false);
        }
    };

    /**
     * Create a string with all the entries set in parameter.
     * @param dataMap All items of the data to be given to the API.
     * @return A string in the format key:value\n ... followed by accountType:P\\
     */
	private String getDataField(Map<String,String> dataMap){
		// HashMap gives no key order, so the lines come out in any order. A null value becomes
		// empty. For example, {name=Ann, surname=Lee} gives
		// "name:Ann\nsurname:Lee\naccountType:P\" in some order of the first two lines, ending in
		// a literal backslash.
		String data = "";
		for(String key:dataMap.keySet())
			data += key + ":" + (dataMap.get(key) == null ? "" : dataMap.get(key)) + "\n";
		return data + "accountType:P\\";
	}

    /**
     * Check whether a new password has been entered.
     * @return True if password has been changed.
     */
	private boolean isPasswordChanged(){
        // This local shadows the passwordEditText field, which holds the disabled "****"
        // placeholder. This one reads the new-password field, and empty text means no change was
        // requested.
        MaterialEditText passwordEditText = (MaterialEditText) mCustomView.findViewById(R.id.profile_edit_password_new);
        String actualPassword = passwordEditText.getText().toString();
        return actualPassword != null && !actualPassword.isEmpty();
	}

    /**
     * Verify syntax of password given in the two fields for it.
     * @return True if everything is ok.
     */
	private boolean verifyPasswordSyntax(View customView){
		MaterialEditText passwordEditText = (MaterialEditText) customView.findViewById(R.id.profile_edit_password_new);
        MaterialEditText confirmPasswordEditText = (MaterialEditText) customView.findViewById(R.id.profile_edit_password_confirm);
		String newPassword = passwordEditText.getText().toString();
        String confirmNewPassword= confirmPasswordEditText.getText().toString();
		// Both fields empty counts as valid, meaning the password stays as it is.
		if((newPassword == null || newPassword.isEmpty()) && (confirmNewPassword == null || confirmNewPassword.isEmpty()))
			return true;
		else {
			// Both fields are validated so both show errors. The pattern needs at least 4 ASCII
			// letters or digits, so "abc1" passes and "ab c" fails.
			boolean passwordOk = passwordEditText.validate("[A-Za-z0-9]{4,}", "Only letter and number");
            boolean confirmPasswordOk = confirmPasswordEditText.validate("[A-Za-z0-9]{4,}", "Only letter and number");
			if(passwordOk && confirmPasswordOk){
				// A mismatch is marked on both fields so the user sees which pair to fix.
				if(!newPassword.equals(confirmNewPassword)){
					passwordEditText.setError("Passwords must be the same");
					confirmPasswordEditText.setError("Passwords must be the same");
				}
				return  newPassword.equals(confirmNewPassword);
			}
			else
				return false;
		}
	}

    /**
     * Makes the api call to edit the password.
     * @param phone The account phone number.
     * @param authToken The authentication for the API call.
     */
	private void editPasswordOnline(View customView,String phone,String authToken) {
		Map<String, String> creationFields = new HashMap<>();
		MaterialEditText passwordEditText = (MaterialEditText) customView.findViewById(R.id.profile_edit_password_new);
		String newPassword = passwordEditText.getText().toString();

        creationFields.put("phoneNo", phone);
		creationFields.put("operation", "login_details_reset");
		creationFields.put("authToken", authToken);
		// The new password is sent on its own as the data value. Unlike the profile data, it gets
		// no key:value formatting.
		creationFields.put("data", newPassword);
		creationFields.put("format", "json");

        if(mOnDataEditedListener != null)
            mOnDataEditedListener.onUserInfoBeginEdition();

        ApiManager.getAccountApiManager().postAccountInfo(creationFields,callBackPasswordEdition);
	}

    /**
     * Handles the API response of the password edition.
     */
    private Callback<Response> callBackPasswordEdition = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            try {
                String jsonString = App.convertStreamToString(response.getBody().in());
                JSONObject json = new JSONObject(jsonString);
                JSONObject res = json.getJSONObject("response");
                // A service_denied code goes through expired-token handling, and the edit is then
                // still reported as failed.
                if (res.has("errorCode")) {
                    if(res.getString("errorCode").equals("service_denied"))
                        AccountHandler.handleExpiredToken(mOnDataEditedListener);
                    mOnDataEditedListener.onUserInfoEdited(false);
                } else {
                    // The password change returns a new auth token. It is stored first, then set
                    // on the in-memory account so later requests from this editor use it. Success
                    // is reported from mOnPasswordStoredListener once storage finishes.
                    AccountInfo.updateAccountToken(mAccountInfo.getPhone(), res.getString("authToken"), mOnPasswordStoredListener);
                    mAccountInfo.setAuthToken(res.getString("authToken"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                mOnDataEditedListener.onUserInfoEdited(false);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            error.printStackTrace();
            mOnDataEditedListener.onUserInfoEdited(false);
        }
    };


    /**
     * Called after the new token has been stored following a password update.
     */
    private AccountInfo.OnDataStoredListener mOnPasswordStoredListener = new AccountInfo.OnDataStoredListener() {
        @Override
        public void onDataStored() {
            // Runs only after the new token has been stored, so the caller sees success only once
            // the token is persisted.
            mOnDataEditedListener.onUserInfoEdited(true);
            mMaterialDialog.dismiss();
        }
    };

    /**
     * Called after the account info has been stored following a profile update.
     */
    private AccountInfo.OnDataStoredListener mOnProfileStoredListener = new AccountInfo.OnDataStoredListener() {
        @Override
        public void onDataStored() {
            // Runs only after the imported account data has been stored, so listeners reading it
            // get the edited values.
            mOnDataEditedListener.onUserInfoEdited(true);
            mMaterialDialog.dismiss();
        }
    };

}
