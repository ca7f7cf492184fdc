/*
 * Shows the signed-in user's account: the header (name, mail, phone, credit, avatar), a
 * profile/history tab pair and an AccountAdapter list. Creating the view posts an "account_check"
 * request; success() either handles an error code or passes the JSON to
 * AccountInfo.importAccountInfo, whose onDataStored callback fills the header, attaches click
 * listeners, reveals the list and fetches the bill history. Edit dialogs run through
 * AccountHandler, which reports back via the OnDataEditedListener methods; each success re-reads
 * the AccountInfo singleton into mAccountInfo and hands it to the adapter. A picked avatar image
 * is saved as a PNG under a per-phone file and reloaded from there.
 */
package com.qualeren.qualeren.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.account.AccountHandler;
import com.qualeren.qualeren.activity.HomeActivity;
import com.qualeren.qualeren.activity.VinciActivity;
import com.qualeren.qualeren.adapter.AccountAdapter;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.model.account.Bill;
import com.qualeren.qualeren.network.ApiManager;
import com.qualeren.qualeren.utils.BitmapUtils;
import com.qualeren.qualeren.utils.Utils;
import com.qualeren.qualeren.view.AccountHeaderListLayout;
import com.qualeren.qualeren.view.StateToolbar;
import com.qualeren.qualeren.view.VinciDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the listener for three sources: AccountHandler edit events, AccountInfo import
 * completion, and the Retrofit response of the account check. All of them update the same
 * mAccountInfo field and views.
 */
public class AccountFragment extends Fragment implements AccountHandler.OnDataEditedListener,
        AccountInfo.OnDataStoredListener, Callback<Response> {

    /**
     * Built in onCreate with the host activity. It opens the edit dialogs and fetches bill
     * history, reporting results back through this fragment's listener methods.
     */
    private AccountHandler mAccountHandler;

    /**
     * The container holding the user info of the header
     */
    private RelativeLayout mInfoContainer;
    /**
     * The account info of the current user
     */
    private AccountInfo mAccountInfo;
    /**
     * The tab buttons, under the profile banner
     */
    private TextView mProfileTabTextView;
    private TextView mHistoricTabTextView;
    /**
     * Shared by both tabs. The same Drawable instance moves between the two TextViews on every
     * switch, so its tint is set only once, in createTabBackground.
     */
    Drawable mTabSelected;
    Drawable mTabUnselected;
    /**
     * True while the profile tab is active. Set in applyStateOnTab, flipped by
     * selectProfile/selectHistoric, then passed to the adapter's onChangeTab.
     */
    boolean profileSelected;
    /**
     * The light, medium and regular fonts.
     */
    private Typeface mLightTypeface;
    private Typeface mMediumTypeface;
    private Typeface mRegularTypeface;

    private ImageView mUserPhotoImageView;
    private TextView mUsernameTextView;
    private TextView mUserMailTextView;
    private TextView mCreditTextView;
    private TextView mPhoneTextView;
    private ProgressBarCircularIndeterminate mUserInfoProgressBar;

    private AccountHeaderListLayout mAccountHeaderListLayout;
    private View mRootView;
    private AccountAdapter mAccountAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any view exists so that getRootView can give it to the adapter. It is
        // replaced after each successful edit or import.
        mAccountInfo = AccountInfo.getAccountInfo();
        mAccountHandler = new AccountHandler(getActivity());
        // All typefaces are loaded once per fragment creation, so every view rebuild reuses them.
        mRegularTypeface = Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/IndigoSansRegular.otf");
        mLightTypeface = Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/IndigoSansLight.otf");
        mMediumTypeface = Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/IndigoSansRegular.otf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. holdViews reads mRootView, so getRootView must run first, and
        // applyStateOnTab needs the tab views held. The account request returns asynchronously,
        // after this method has already returned the view.
        getRootView(inflater, container);
        holdViews();
        makeAccountCheckCall();
        applyStateOnTab();
        return mRootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // If the host is not a VinciActivity, or its toolbar is not a StateToolbar, the cast
            // throws. The toolbar is then left as it is.
            StateToolbar tb = (StateToolbar) ((VinciActivity) getActivity()).getToolbar();
            tb.showTitle();
            tb.setWhite();
            tb.setTitle(R.string.title_activity_account);
            tb.showIcon();
        } catch (ClassCastException ignored) {
        }
    }

    private void makeAccountCheckCall() {
        // Reads the singleton afresh rather than mAccountInfo. The stored phone and auth token
        // identify the session for the request.
        AccountInfo accountInfo = AccountInfo.getAccountInfo();
        Map<String, String> connectionFields = new HashMap<>();
        connectionFields.put("phoneNo", accountInfo.getPhone());
        connectionFields.put("authToken", accountInfo.getAuthToken());
        connectionFields.put("operation", "account_check");
        connectionFields.put("data", "private,cars,wallet,authentication");
        connectionFields.put("services", "parking");
        connectionFields.put("format", "json");
        // The result arrives in success() or failure() below, with this fragment as the Callback.
        ApiManager.getAccountApiManager().postAccountInfo(connectionFields, this);
    }

    /**
     * Inflates the root view and sets up the account list with its adapter
     *
     * @param inflater  layout inflater
     * @param container view container
     * @return the account header list layout
     */
    private View getRootView(LayoutInflater inflater,
                             ViewGroup container) {
        // attachToRoot is false because the fragment returns this view itself and the framework
        // attaches it.
        mRootView = inflater.inflate(R.layout.fragment_account, container, false);
        mAccountHeaderListLayout = (AccountHeaderListLayout) mRootView.findViewById(R.id.user_profile_info_list);
        mAccountAdapter = new AccountAdapter(mAccountHeaderListLayout, getActivity(), mAccountHandler, this);
        // The adapter gets the current account info before it is set on the list, so its first
        // rendering already has the data.
        mAccountAdapter.setAccountInfo(mAccountInfo);
        mAccountHeaderListLayout.setListAdapter(mAccountAdapter);
        return mAccountHeaderListLayout;
    }

    /**
     * Method which assigns resources (ImageViews, ListViews, etc.) through
     * findbyViewById method
     */
    private void holdViews() {
        // Requires mRootView from getRootView. Every lookup is against that inflated layout.
        mUserPhotoImageView = (ImageView) mRootView.findViewById(R.id.user_photo);
        mUsernameTextView = (TextView) mRootView.findViewById(R.id.user_name);
        mUserMailTextView = (TextView) mRootView.findViewById(R.id.user_mail);
        mProfileTabTextView = (TextView) mRootView.findViewById(R.id.profile_tab);
        mHistoricTabTextView = (TextView) mRootView.findViewById(R.id.historic_tab);
        mCreditTextView = (TextView) mRootView.findViewById(R.id.credit_count);
        mPhoneTextView = (TextView) mRootView.findViewById(R.id.user_phone);
        mInfoContainer = (RelativeLayout) mRootView.findViewById(R.id.user_info_box);
        mUserInfoProgressBar = (ProgressBarCircularIndeterminate) mRootView.findViewById(R.id.progress_bar);

    }

    /**
     * Selects the profile tab and applies the tab backgrounds and colors
     */
    private void applyStateOnTab() {
        profileSelected = true;
        // The drawables must exist before the first tab styling below, and before any later
        // selectProfile/selectHistoric call reuses them.
        createTabBackground();
        mProfileTabTextView.setBackgroundDrawable(mTabSelected);
        mProfileTabTextView.setTextColor(getResources().getColor(R.color.white100));
        mHistoricTabTextView.setBackgroundDrawable(mTabUnselected);
        mHistoricTabTextView.setTextColor(getResources().getColor(R.color.accent));
    }

    private void createTabBackground() {
        Resources r = getResources();
        mTabSelected = r.getDrawable(R.drawable.horizontal_selected_left);
        mTabUnselected = r.getDrawable(R.drawable.horizontal_unselected_left);
        // SRC_ATOP paints the color only over the drawable's opaque pixels, so the tab shape is
        // kept while it is recolored. Selected tabs use primary_text and unselected tabs use
        // normal_text.
        ColorFilter colorFilterSelected = new PorterDuffColorFilter(r.getColor(R.color.primary_text),
                PorterDuff.Mode.SRC_ATOP);
        mTabSelected.setColorFilter(colorFilterSelected);
        ColorFilter colorFilterUnSelected = new PorterDuffColorFilter(r.getColor(R.color.normal_text),
                PorterDuff.Mode.SRC_ATOP);
        mTabUnselected.setColorFilter(colorFilterUnSelected);

    }

    private void populateHeaderBaseInfo() {
        // Text and styling are skipped when there is no account info, but setupAvatar below runs
        // either way.
        if (mAccountInfo != null) {
            applyFonts();
            applyColors();
            mUsernameTextView.setText(mAccountInfo.getName() + " " + mAccountInfo.getSurname());
            mUserMailTextView.setText(mAccountInfo.getContactEmail());
            // Adds a plus sign unless the stored number starts with zero. For example, "0123456"
            // is shown unchanged, while "4412345" becomes "+4412345".
            mPhoneTextView.setText(
                    (mAccountInfo.getContactPhone().startsWith("0") ? "" : "+") +
                            mAccountInfo.getContactPhone());
            mCreditTextView.setText(mAccountInfo.getCreditFundsText());
        }
        setupAvatar();
    }

    private void applyColors() {
        Resources r = getActivity().getResources();
        mUsernameTextView.setTextColor(r.getColor(R.color.primary_text2));
        mUserMailTextView.setTextColor(r.getColor(R.color.primary_text));
        mCreditTextView.setTextColor(r.getColor(R.color.normal_text2));
        mPhoneTextView.setTextColor(r.getColor(R.color.primary_text));

    }

    /**
     * Apply custom fonts to those elements inside the user info header box
     */
    private void applyFonts() {
        mUsernameTextView.setTypeface(mRegularTypeface);
        mUserMailTextView.setTypeface(mRegularTypeface);
        mHistoricTabTextView.setTypeface(mRegularTypeface);
        mCreditTextView.setTypeface(mRegularTypeface);
        mPhoneTextView.setTypeface(mRegularTypeface);
        mProfileTabTextView.setTypeface(mRegularTypeface);
        mHistoricTabTextView.setTypeface(mRegularTypeface);
    }

    /**
     * Click listeners for the tabs and the user info box
     */
    private void setAllListeners() {
        // Each tab listener ignores clicks on the tab that is already selected, so the adapter
        // only hears real changes. For example, while profile is shown, a click on historic makes
        // selectHistoric flip the flag to false, then calls onChangeTab(false).
        mProfileTabTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!profileSelected) {
                    selectProfile();
                    mAccountAdapter.onChangeTab(profileSelected);
                }
            }
        });
        mHistoricTabTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileSelected) {
                    selectHistoric();
                    mAccountAdapter.onChangeTab(profileSelected);
                }
            }
        });
        // Opens the edit dialog, passing this fragment for both listener parameters. The result
        // comes back in onUserInfoBeginEdition and then onUserInfoEdited.
        mInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccountHandler.showProfileEditionDialog(mAccountInfo, AccountFragment.this, AccountFragment.this);
            }
        });
    }

    private void selectProfile() {
        // Toggles rather than assigns. It relies on the click guard above so that the flag ends up
        // true here and false in selectHistoric.
        profileSelected = !profileSelected;
        mProfileTabTextView.setBackgroundDrawable(mTabSelected);
        mProfileTabTextView.setTextColor(getResources().getColor(R.color.white100));
        mHistoricTabTextView.setBackgroundDrawable(mTabUnselected);
        mHistoricTabTextView.setTextColor(getResources().getColor(R.color.accent));

    }

    private void selectHistoric() {
        profileSelected = !profileSelected;
        mProfileTabTextView.setBackgroundDrawable(mTabUnselected);
        mProfileTabTextView.setTextColor(getResources().getColor(R.color.accent));
        mHistoricTabTextView.setBackgroundDrawable(mTabSelected);
        mHistoricTabTextView.setTextColor(getResources().getColor(R.color.white100));

    }

    @Override
    public void onUserInfoBeginEdition() {
        // Hides the info box and shows the spinner until onUserInfoEdited restores both.
        mInfoContainer.setVisibility(View.INVISIBLE);
        mUserInfoProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCarBeginEdition() {
        // The adapter is told with true at the start of a car edit, and with false from
        // onCarEdited once it ends.
        mAccountAdapter.onCarModification(mAccountInfo, true);
    }

    @Override
    public void onPaymentCardBeginEdition() {
        mAccountAdapter.onPaymentCardModification(mAccountInfo, true);
    }

    @Override
    public void onUserInfoEdited(boolean success) {
        // Visibility is restored whatever the outcome, so a failed edit does not leave the spinner
        // showing.
        mInfoContainer.setVisibility(View.VISIBLE);
        mUserInfoProgressBar.setVisibility(View.GONE);
        if (success) {
            // Re-reads the singleton so that the header, adapter and home menu all show the edited
            // values.
            mAccountInfo = AccountInfo.getAccountInfo();
            populateHeaderBaseInfo();
            mAccountAdapter.setAccountInfo(mAccountInfo);
            refreshHomeMenu();
        } else {
            Utils.showSnackBarMultiLines(getActivity(), R.string.error_reading_json);
        }
    }

    @Override
    public void onCarEdited(boolean success) {
        if (success) {
            mAccountInfo = AccountInfo.getAccountInfo();
            mAccountAdapter.onCarModification(mAccountInfo, false);
        } else {
            Utils.showSnackBarMultiLines(getActivity(), R.string.error_reading_json);
            // Both branches pass false, so the adapter leaves its editing state even when the edit
            // failed, keeping the old account info.
            mAccountAdapter.onCarModification(mAccountInfo, false);
        }
    }

    @Override
    public void onPaymentCardEdited(boolean success) {
        if (success) {
            mAccountInfo = AccountInfo.getAccountInfo();
            mAccountAdapter.onPaymentCardModification(mAccountInfo, false);
        } else {
            Utils.showSnackBarError(getActivity());
            // Mirrors onCarEdited. On failure the old info is kept and a generic error snackbar is
            // shown.
            mAccountAdapter.onPaymentCardModification(mAccountInfo, false);
        }
    }

    @Override
    public void onAccountDeleted(boolean sessionExpired) {
        // An expired session shows a dialog whose OK button leaves the screen. Otherwise the
        // account is gone locally, so the menu is refreshed and the fragment is left at once.
        if (sessionExpired) {
            VinciDialog vinciDialog = new VinciDialog(getActivity(), false);
            vinciDialog.setToolbarTitle(R.string.dialog_session_expired_title);
            TextView textView = new TextView(getActivity());
            textView.setText(getActivity().getText(R.string.dialog_session_expired_text));
            vinciDialog.addContent(textView);
            new MaterialDialog.Builder(getActivity())
                    .customView(vinciDialog, false)
                    .positiveText(R.string.ok)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            getActivity().onBackPressed();
                            super.onPositive(dialog);
                        }
                    }).show();
        } else {
            refreshHomeMenu();
            getActivity().onBackPressed();
        }

    }

    @Override
    public void onHistoricBillFetched(List<Bill> bills, boolean success) {
        // A null list and a false success flag are treated alike, as an error.
        if (bills == null || !success) {
            Utils.showSnackBarError(getActivity());
        } else {
            mAccountAdapter.setBills(bills);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled here. Every result is still forwarded to
        // super afterwards.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                InputStream inputStream;
                // Without a content URI, or when the image cannot be decoded, nothing is saved,
                // but the avatar is still reloaded from whatever file already exists.
                if (data != null && data.getData() != null) {
                    inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bitmap != null) {
                        saveBitmap(bitmap);
                    }
                }
                setupAvatar();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Outside the try block, so the menu refresh runs even when reading the picked image
            // threw.
            refreshHomeMenu();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Overwrites the per-phone avatar file. PNG is lossless, so the quality argument of 100 has no
     * effect on the output. Write errors are only logged.
     */
    private void saveBitmap(Bitmap bitmap) {
        File file = App.getAvatarFile(getActivity(), mAccountInfo.getPhone());
        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file shows the default profile icon. An existing file that fails to decode leaves
     * the image view unchanged.
     */
    private void setupAvatar() {
        File file = App.getAvatarFile(getActivity(), mAccountInfo.getPhone());
        if (file.exists()) {
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(getActivity(), Uri.fromFile(file));
            if (bitmap != null) {
                mUserPhotoImageView.setImageBitmap(bitmap);
            }
        } else {
            mUserPhotoImageView.setImageResource(R.drawable.ic_account_profile);
        }
    }

    @Override
    public void success(Response response, Response raw) {
        try {
            String data = App.convertStreamToString(response.getBody().in());
            JSONObject responseField = new JSONObject(data).getJSONObject("response");

            if (responseField.has("errorCode")) {
                if (responseField.getString("errorCode").equals("service_denied")) {
                    AccountInfo.deleteAccount();
                    onAccountDeleted(true);
                }
                mRootView.findViewById(R.id.progress_bar_container).setVisibility(View.GONE);
            } else {
                AccountInfo.importAccountInfo(data, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            failure(null);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // Ignores the error argument, which is why success can pass null. It hides the loading
        // container and shows a generic error.
        mRootView.findViewById(R.id.progress_bar_container).setVisibility(View.GONE);
        Utils.showSnackBarError(getActivity());
    }

    @Override
    public void onDataStored() {
        // Runs once the import has finished. The singleton now holds the fresh data.
        mAccountInfo = AccountInfo.getAccountInfo();
        setUpUI();
    }

    private void setUpUI() {
        // The listeners are attached only here, so the tabs and info box do not respond until the
        // account data has loaded. The bill history is requested last, and its result arrives in
        // onHistoricBillFetched.
        populateHeaderBaseInfo();
        setAllListeners();
        mAccountHeaderListLayout.setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.progress_bar_container).setVisibility(View.GONE);
        mAccountHandler.fetchBillHistoricOnline(mAccountInfo, this);
    }

    private void refreshHomeMenu() {
        ((HomeActivity) getActivity()).refreshMenu();
    }

}
