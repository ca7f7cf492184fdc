/*
 * Runs the account features end to end under Robolectric, with the app talking to the back-end
 * that LocalBackend starts before each test. Each test reaches a screen the way a user would:
 * tutorial buttons, drawer rows, dialogs and menu items. It then checks the stored AccountInfo
 * and, through post, what the server itself keeps. The server account is shared in memory, so
 * tests compare against what it currently returns, and the password test restores the PIN at its
 * end. Tests that swap ApiManager's static sClient or sAccountApiManagerService by reflection
 * always put them back in a finally block. Asynchronous replies are awaited by polling a condition
 * with LocalBackend.waitFor.
 */
package com.qualeren.qualeren;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.text.method.PasswordTransformationMethod;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.qualeren.qualeren.activity.BillDetailActivity;
import com.qualeren.qualeren.activity.DeleteAvatarActivity;
import com.qualeren.qualeren.activity.SignUpActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nispok.snackbar.SnackbarManager;
import com.qualeren.qualeren.activity.HomeActivity;
import com.qualeren.qualeren.activity.SignInActivity;
import com.qualeren.qualeren.fragment.AccountFragment;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.model.account.Car;
import com.qualeren.qualeren.model.account.PaymentCard;
import com.qualeren.qualeren.network.ApiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import retrofit.Callback;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedString;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs, each started where a user starts it (tutorial buttons, the drawer's profile row),
 * with the local stand-in server answering.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test can rely on the back-end answering from its first
        // request.
        LocalBackend.start();
    }

    @Test
    public void signInRefusesMalformedAndWrongCredentialsThenStoresTheAccount() throws Exception {
        SignInActivity signIn = AppLauncher.openFromTutorialLastPage(R.id.connect_btn, SignInActivity.class);

        // A 3-digit PIN is refused by the code itself: no request, no account.
        signInWith(signIn, "0612345678", "123");
        assertNull(AccountInfo.getAccountInfo());
        // Checked right away with no wait, because no request was made; the later attempts must
        // poll instead.
        assertNull(shadowOf(signIn).getNextStartedActivity());

        // A well-formed but wrong PIN reaches the server, and the refusal arrives asynchronously
        // as a snackbar with the inccorect_phone_pwd text.
        signInWith(signIn, "0612345678", "9999");
        LocalBackend.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null);
        assertEquals(signIn.getString(R.string.inccorect_phone_pwd), SnackbarManager.getCurrentSnackbar().getText().toString());
        assertNull(AccountInfo.getAccountInfo());

        signInWith(signIn, "0612345678", "1234");
        // Success is seen as HomeActivity being started; waitForStarted polls until the intent is
        // queued.
        Intent home = waitForStarted(signIn);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        AccountInfo info = AccountInfo.getAccountInfo();
        assertEquals("0612345678", info.getPhone());
        // Cars and cards as the server keeps them (other tests edit the same in-memory account), cards by priority.
        JSONObject server = post("operation=account_check&phoneNo=0612345678&PIN=1234");
        assertTrue(carPlates().size() >= 2);
        // The expected count comes from a fresh account_check answer rather than a fixed number,
        // because other tests add and remove cars.
        assertEquals(server.getJSONArray("carsList").length(), carPlates().size());
        JSONArray serverCards = server.getJSONObject("parking").getJSONArray("paymentSourcesList");
        List<PaymentCard> cards = info.getPaymentSourcesList();
        assertTrue(cards.size() >= 2);
        // Ids are compared index by index, so the stored list must keep the server's order, not
        // just the same members.
        for (int i = 0; i < cards.size(); i++) assertEquals(serverCards.getJSONObject(i).getString("id"), cards.get(i).getId());
    }

    @Test
    public void accountScreenFromTheDrawerShowsProfileCarsCardsAndBills() throws Exception {
        signIn("0612345678", "1234");
        AccountFragment account = openAccountScreen();
        View root = account.getView();
        AccountInfo info = AccountInfo.getAccountInfo();
        // The header shows first name and surname joined by one space.
        assertEquals(info.getName() + " " + info.getSurname(), text(root, R.id.user_name));
        assertEquals(info.getContactEmail(), text(root, R.id.user_mail));

        // rowTexts builds every adapter row, so cars and cards further down the list are found
        // even though they are not laid out.
        List<String> texts = rowTexts(accountList(account));
        for (Car car : info.getCarsList()) assertTrue(texts.toString(), texts.contains(car.getCar()));
        assertTrue(texts.toString(), texts.contains("VISA"));
        assertTrue(texts.toString(), texts.contains("MASTERCARD"));
        // The preferred card, the first, shows its check icon.
        View preferred = rowsWithView(accountList(account), R.id.subcell_account_card_type_textView).get(0);
        // Index 2 of getCompoundDrawables is the right-hand drawable. Non-empty bounds mean the
        // check icon is set and sized; a missing icon gives null, and the test fails with an
        // exception.
        assertTrue(!((TextView) preferred.findViewById(R.id.subcell_account_card_type_textView)).getCompoundDrawables()[2].getBounds().isEmpty());

        // History tab: the bills come through the HTTPS session.
        root.findViewById(R.id.historic_tab).performClick();
        ListView list = accountList(account);
        // Exactly three rows carry a visible bill amount once the history reply arrives; rows of
        // other kinds are filtered out by rowsWith.
        LocalBackend.waitFor(() -> rowsWith(list, R.id.cell_account_bill_amount_textView).size() == 3);
    }

    @Test
    public void signUpCreatesTheAccountStartsAfterPageOneAndRefusesAMalformedMail() throws Exception {
        Activity signUp = AppLauncher.openFromTutorialLastPage(R.id.sign_up_btn, SignUpActivity.class);

        setText(signUp, R.id.phoneedittext, "0655555555");
        setText(signUp, R.id.passwordedittext, "2468");
        // The eye shows the PIN, then hides it again.
        signUp.findViewById(R.id.eye).performClick();
        signUp.findViewById(R.id.eye).performClick();
        // Two clicks on the eye toggle the PIN visible and hidden again, so the password
        // transformation must be back in place.
        assertTrue(((EditText) signUp.findViewById(R.id.passwordedittext)).getTransformationMethod() instanceof PasswordTransformationMethod);
        // The first menu click submits page one, the phone and PIN only.
        shadowOf(signUp).clickMenuItem(R.id.action_sign_up);
        // Page one is done when the second container is visible and the stored account reports
        // registration completed.
        LocalBackend.waitFor(() -> signUp.findViewById(R.id.signup_container2).getVisibility() == View.VISIBLE
                && AccountInfo.getAccountInfo() != null && AccountInfo.getAccountInfo().isRegistrationCompleted());
        // Left on page 2, the stored account has no class yet: the app starts again on the home screen,
        // automatic access off, and the account screen shows the phone.
        assertTrue(!drawerSwitch(AppLauncher.launch()).isChecked());
        assertEquals("0655555555", text(openAccountScreen().getView(), R.id.user_phone));

        setText(signUp, R.id.firstnameedittext, "Ann");
        setText(signUp, R.id.lastnameedittext, "Lee");
        // The address has no at-sign, so this submission of page two must be refused.
        setText(signUp, R.id.mailedittext, "ann.example.org");
        setText(signUp, R.id.adress, "1 Main Street");
        setText(signUp, R.id.adressextra, "Building B");
        setText(signUp, R.id.zipcode, "75001");
        setText(signUp, R.id.city, "Paris");
        shadowOf(signUp).clickMenuItem(R.id.action_sign_up);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(signUp).getNextStartedActivity());
        // Treats an absent email and an empty one alike: either way the malformed address was not
        // stored.
        assertEquals("", AccountInfo.getAccountInfo().getContactEmail() == null ? "" : AccountInfo.getAccountInfo().getContactEmail());

        setText(signUp, R.id.mailedittext, "ann@example.org");
        shadowOf(signUp).clickMenuItem(R.id.action_sign_up);
        // With a valid mail the same menu action completes sign-up and starts HomeActivity.
        assertEquals(HomeActivity.class.getName(), waitForStarted(signUp).getComponent().getClassName());
        AccountInfo info = AccountInfo.getAccountInfo();
        assertEquals("ann@example.org", info.getContactEmail());
        assertEquals("Lee", info.getSurname());
        assertEquals("Paris", info.getAddressLocality());
        // The extra address line is stored in the account's addressState field.
        assertEquals("Building B", info.getAddressState());
        // The PIN set on page 1 signs in.
        assertTrue(post("operation=account_check&phoneNo=0655555555&PIN=2468").has("bindingDeviceID"));
    }

    @Test
    public void profileEditAndPasswordChangeAreStored() throws Exception {
        signIn("0612345678", "1234");
        AccountFragment account = openAccountScreen();
        // The profile box opens a MaterialDialog whose custom view holds the edit fields.
        account.getView().findViewById(R.id.user_info_box).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        setText(dialog.getCustomView(), R.id.profile_edit_firstname, "Jane");
        setText(dialog.getCustomView(), R.id.profile_edit_address_city, "Lyon");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for the stored name first, then separately for the header text, which is refreshed
        // after the store.
        LocalBackend.waitFor(() -> "Jane".equals(AccountInfo.getAccountInfo().getName()));
        assertEquals("Lyon", AccountInfo.getAccountInfo().getAddressLocality());
        LocalBackend.waitFor(() -> text(account.getView(), R.id.user_name).startsWith("Jane "));

        // Captured because a completed password change shows up as a new auth token.
        String token = AccountInfo.getAccountInfo().getAuthToken();
        account.getView().findViewById(R.id.user_info_box).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // This control switches the dialog to its password fields.
        dialog.getCustomView().findViewById(R.id.profile_edit_modification_action).performClick();
        setText(dialog.getCustomView(), R.id.profile_edit_password_new, "5678");
        setText(dialog.getCustomView(), R.id.profile_edit_password_confirm, "5679");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Mismatched confirmation: the positive button leaves the dialog open, and no request is
        // sent.
        assertTrue(dialog.isShowing());
        setText(dialog.getCustomView(), R.id.profile_edit_password_confirm, "5678");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        LocalBackend.waitFor(() -> !token.equals(AccountInfo.getAccountInfo().getAuthToken()));
        // The server now accepts the new PIN.
        assertTrue(post("operation=account_check&phoneNo=0612345678&PIN=5678").has("bindingDeviceID"));
        // Puts the PIN back to 1234 with the new token, since the other tests sign in with 1234
        // against the same server account.
        post("operation=login_details_reset&phoneNo=0612345678&authToken=" + AccountInfo.getAccountInfo().getAuthToken() + "&data=1234");
    }

    @Test
    public void avatarIsPickedIntoTheShownFileAndDeleted() throws Exception {
        // Registered under the "media" authority, which MediaStore uses, so building the capture
        // intent with a file output can reach a provider.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        signIn("0612345678", "1234");
        AccountFragment account = openAccountScreen();
        // The avatar path is derived from the phone number; the camera is expected to be told to
        // write straight to this file.
        File avatar = App.getAvatarFile(account.getActivity(), "0612345678");
        account.getView().findViewById(R.id.user_info_box).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.dialog_edit_profile_avatar).performClick();
        Intent chooser = shadowOf(account.getActivity()).getNextStartedActivityForResult().intent;
        // The chooser's first initial intent is the camera capture; its EXTRA_OUTPUT must be this
        // account's avatar file.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Uri.fromFile(avatar), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // The gallery hands back a picture.
        File picked = new File(account.getActivity().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 40x40 PNG written to the cache directory, so a plain file Uri can be handed back
            // as the gallery result.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Result delivered straight to the fragment with request code 1; afterwards the picked
        // image must exist at the avatar path.
        account.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(avatar.exists());

        // Now the chooser offers deleting it.
        account.getView().findViewById(R.id.user_info_box).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.dialog_edit_profile_avatar).performClick();
        chooser = shadowOf(account.getActivity()).getNextStartedActivityForResult().intent;
        // With an avatar on disk, the first initial intent now targets DeleteAvatarActivity
        // instead of the camera.
        Intent delete = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(DeleteAvatarActivity.class.getName(), delete.getComponent().getClassName());
        // setup runs the activity through its lifecycle, and the file must be gone afterwards.
        Robolectric.buildActivity(DeleteAvatarActivity.class, delete).setup();
        assertTrue(!avatar.exists());
    }

    @Test
    public void carsAreAddedAndRemoved() throws Exception {
        signIn("0612345678", "1234");
        AccountFragment account = openAccountScreen();
        addCar(account, "ZZ-999-ZZ");
        LocalBackend.waitFor(() -> carPlates().contains("ZZ-999-ZZ") && rowTexts(accountList(account)).contains("ZZ-999-ZZ"));
        // Three is the two cars held before plus the new one; this test removes the new car again,
        // so the count holds for the next test.
        assertEquals(3, carPlates().size());

        View car = null;
        // Cars sit as child views inside a container in the row; children without a car text view
        // are skipped. If no plate matches, car stays null and the click throws.
        for (View row : rowsWithView(accountList(account), R.id.cell_account_cars_container_linearLayout)) {
            ViewGroup cars = (ViewGroup) row.findViewById(R.id.cell_account_cars_container_linearLayout);
            for (int i = 0; i < cars.getChildCount(); i++)
                if (cars.getChildAt(i).findViewById(R.id.subcell_account_car_textView) != null
                        && text(cars.getChildAt(i), R.id.subcell_account_car_textView).equals("ZZ-999-ZZ")) car = cars.getChildAt(i);
        }
        car.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.delete).performClick();
        LocalBackend.waitFor(() -> carPlates().size() == 2 && !carPlates().contains("ZZ-999-ZZ"));
    }

    @Test
    public void paymentCardsAreRemovedAddedThroughTheSessionAndReordered() throws Exception {
        signIn("0612345678", "1234");
        AccountFragment account = openAccountScreen();
        // The main card goes first: the card added next must still sort after the one left.
        openCardDialog(account, "10001");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.action_delete).performClick();
        LocalBackend.waitFor(() -> AccountInfo.getAccountInfo().getPaymentSourcesList().size() == 1);

        // The network down when the card is sent: the error shows and nothing is stored.
        ReflectionHelpers.setStaticField(ApiManager.class, "sClient", new OkClient() {
            @Override public Response execute(Request request) throws IOException {
                if (request.getMethod().equals("POST")) throw new IOException("unreachable");
                return super.execute(request);
            }
        });
        try {
            addCard(account);
            waitForSnackbar(account.getActivity(), R.string.error_during_request);
        } finally {
            // Reset in finally, so later requests never use the failing client, even when the wait
            // times out.
            ReflectionHelpers.setStaticField(ApiManager.class, "sClient", null);
        }
        // The failed send must leave the stored list untouched.
        assertEquals(1, AccountInfo.getAccountInfo().getPaymentSourcesList().size());

        addCard(account);
        LocalBackend.waitFor(() -> AccountInfo.getAccountInfo().getPaymentSourcesList().size() == 2);
        // The new card follows the one left, at index 1. Its source is masked to the last four
        // digits of the entered 4111 1111 1111 1234.
        PaymentCard added = AccountInfo.getAccountInfo().getPaymentSourcesList().get(1);
        assertEquals("XXXX XXXX XXXX 1234", added.getSource());
        // The list now shows two card rows.
        assertEquals(2, rowsWithView(accountList(account), R.id.subcell_account_card_type_textView).size());

        // The new card made preferred: the app and the server list the cards in the same order.
        openCardDialog(account, "XXXX XXXX XXXX 1234");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.action_priority_bank_card).performClick();
        // Waits until the added card heads the stored list.
        LocalBackend.waitFor(() -> AccountInfo.getAccountInfo().getPaymentSourcesList().get(0).getId().equals(added.getId()));
        JSONArray serverCards = post("operation=account_check&phoneNo=0612345678&PIN=1234").getJSONObject("parking").getJSONArray("paymentSourcesList");
        assertEquals(added.getId(), serverCards.getJSONObject(0).getString("id"));
        // The server order is the added card, then 10002, matching the app's list.
        assertEquals("10002", serverCards.getJSONObject(1).getString("id"));
        assertEquals("10002", AccountInfo.getAccountInfo().getPaymentSourcesList().get(1).getId());
    }

    @Test
    public void billDetailShowsTheReceipt() throws Exception {
        signIn("0612345678", "1234");
        AccountFragment account = openAccountScreen();
        account.getView().findViewById(R.id.historic_tab).performClick();
        ListView list = accountList(account);
        LocalBackend.waitFor(() -> rowsWith(list, R.id.cell_account_bill_amount_textView).size() == 3);
        View row = rowsWith(list, R.id.cell_account_bill_amount_textView).get(0);
        String amount = text(row, R.id.cell_account_bill_amount_textView);
        // Clicking a bill queues a BillDetailActivity intent. Robolectric does not start it, so it
        // is captured and built by hand.
        row.performClick();
        Intent detail = shadowOf(account.getActivity()).getNextStartedActivity();
        BillDetailActivity bill = Robolectric.buildActivity(BillDetailActivity.class, detail).setup().get();
        // The receipt is filled once the progress view is gone.
        LocalBackend.waitFor(() -> bill.findViewById(R.id.bill_detail_progress).getVisibility() == View.GONE);
        String receipt = text(bill.getWindow().getDecorView(), R.id.bill_detail_receipt_textview);
        assertTrue(receipt, receipt.contains("Total incl. VAT"));
        // The receipt must contain the exact amount text shown in the row, so the list and the
        // receipt format it the same way.
        assertTrue(receipt + " / " + amount, receipt.contains(amount));
    }

    @Test
    public void headerStaysCollapsedWhenScrollingStopsDeepInTheList() throws Exception {
        signIn("0612345678", "1234");
        ListView list = accountList(openAccountScreen());
        // A fast scroll from the top past the placeholder header, then the list stops there.
        list.setSelectionFromTop(3, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Reads the listener the app installed in the list's private field and sends it the idle
        // state the framework sends when scrolling stops.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Runs a second of queued main-thread work, so any scroll the listener posts has played
        // out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Still on position 3: stopping deep in the list did not pull it back up to show the
        // header.
        assertEquals(3, list.getFirstVisiblePosition());
    }

    @Test
    public void aWebPageInsteadOfJsonEndsCarEditAndBillsWithAnError() throws Exception {
        signIn("0612345678", "1234");
        // The real service is kept, so the proxy can delegate to it and the finally block can
        // restore it.
        Object working = ApiManager.getAccountApiManager();
        // A one-element array lets the test change, from outside the lambda, which operation gets
        // the HTML page.
        String[] paged = {"car_store"};
        // Every method of the service is assumed to take the request map first and the Callback
        // second. Calls whose "operation" differs go to the real service.
        ReflectionHelpers.setStaticField(ApiManager.class, "sAccountApiManagerService", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ApiManager.AccountApiManagerService.class},
                (proxy, method, args) -> {
                    if (!paged[0].equals(((java.util.Map<?, ?>) args[0]).get("operation"))) return method.invoke(working, args);
                    ((Callback<Response>) args[1]).success(page(), null);
                    return null;
                }));
        try {
            AccountFragment account = openAccountScreen();
            addCar(account, "ZZ-998-ZZ");
            // Adding a car goes through car_store and must end with the JSON-reading error.
            waitForSnackbar(account.getActivity(), R.string.error_reading_json);

            // The bills: the account answers with a page, then the session host does.
            paged[0] = "account_web_access";
            // Opening the account screen fetches account_web_access, and the page answer must end
            // in the request error.
            waitForSnackbar(openAccountScreen().getActivity(), R.string.error_during_request);
            ReflectionHelpers.setStaticField(ApiManager.class, "sAccountApiManagerService", working);
            // With the real service back, every HTTP request through this client returns the page,
            // so the session host's answer fails the same way.
            ReflectionHelpers.setStaticField(ApiManager.class, "sClient", new OkClient() {
                @Override public Response execute(Request request) { return page(); }
            });
            waitForSnackbar(openAccountScreen().getActivity(), R.string.error_during_request);
        } finally {
            // Both statics are restored in finally, so later tests use the normal client and
            // service even if a wait times out.
            ReflectionHelpers.setStaticField(ApiManager.class, "sAccountApiManagerService", working);
            ReflectionHelpers.setStaticField(ApiManager.class, "sClient", null);
        }
    }

    @Test
    public void logOutAndExpiredTokenWipeTheAccount() throws Exception {
        signIn("0612345678", "1234");
        AccountFragment account = openAccountScreen();
        // Finds the log-out row by its English label among all texts in the row.
        for (View row : rows(accountList(account))) {
            List<String> texts = new ArrayList<>();
            collectTexts(row, texts);
            if (texts.contains("Log out")) row.performClick();
        }
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(AccountInfo.getAccountInfo());
        // Log-out also empties the local car and payment card tables, not just the account.
        assertEquals(0, App.getHelper().getCarDao().countOf());
        assertEquals(0, App.getHelper().getPaymentCardDao().countOf());

        // Signed in again; the server forgets the token (as after expiry): the account screen wipes it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickDrawerRow(home, 0);
        home.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.connect_btn).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        signInWith(signIn, "0612345678", "1234");
        waitForStarted(signIn);
        // Overwrites the stored token directly in the database, so the next request carries a
        // token the server does not know.
        App.getHelper().getAccountInfoDao().updateRaw("UPDATE AccountInfo SET authToken = ?", "expired");
        openAccountScreenExpectingExpiry();
        assertNull(AccountInfo.getAccountInfo());
        // The expired token clears the account and its cars the same way log-out did.
        assertEquals(0, App.getHelper().getCarDao().countOf());
    }

    @Test
    public void automaticAccessSwitchStoresTheClassAndRebuildsTheDrawer() throws Exception {
        // Uses a second account whose automatic access starts off.
        HomeActivity home = signIn("0698765432", "4321");
        SwitchCompat toggle = drawerSwitch(home);
        assertTrue(toggle.isEnabled());
        assertTrue(!toggle.isChecked());
        toggle.setChecked(true);
        // Checking the switch stores class PRIVE, and unchecking it stores PRIVE_DIS.
        LocalBackend.waitFor(() -> "PRIVE".equals(AccountInfo.getAccountInfo().getClassID()));
        // The switch is looked up again each time, because the drawer is rebuilt and the earlier
        // view may no longer be the one shown.
        assertTrue(drawerSwitch(home).isChecked());
        drawerSwitch(home).setChecked(false);
        LocalBackend.waitFor(() -> "PRIVE_DIS".equals(AccountInfo.getAccountInfo().getClassID()));
        assertTrue(!drawerSwitch(home).isChecked());
    }

    // ---- helpers: the app as a user goes through it ----

    static void signInWith(SignInActivity signIn, String phone, String pin) {
        ((EditText) signIn.findViewById(R.id.sign_in_phone_edit_text)).setText(phone);
        ((EditText) signIn.findViewById(R.id.sign_in_password_edit_text)).setText(pin);
        shadowOf(signIn).clickMenuItem(R.id.menu_sign_in_connexion);
        // Runs the click handler and anything it posts, so the request is on its way before the
        // caller waits.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static HomeActivity signIn(String phone, String pin) throws Exception {
        SignInActivity signIn = AppLauncher.openFromTutorialLastPage(R.id.connect_btn, SignInActivity.class);
        signInWith(signIn, phone, pin);
        Intent home = waitForStarted(signIn);
        // Builds HomeActivity from the intent sign-in started, since Robolectric queues it instead
        // of launching it.
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    static Intent waitForStarted(Activity activity) throws Exception {
        // The lambda stores the intent in a one-element array. getNextStartedActivity removes it
        // from the queue, so this returned value is the only copy.
        Intent[] next = new Intent[1];
        LocalBackend.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in, opens the drawer's profile row and waits for the account screen to be filled. */
    static AccountFragment openAccountScreen() throws Exception {
        // A new HomeActivity on each call; the account it shows is whatever AccountInfo holds at
        // that moment.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickDrawerRow(home, 0);
        AccountFragment[] account = new AccountFragment[1];
        LocalBackend.waitFor(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.container);
            account[0] = f instanceof AccountFragment ? (AccountFragment) f : null;
            // Ready once the container holds an AccountFragment with a view and its progress
            // container has gone.
            return account[0] != null && account[0].getView() != null
                    && account[0].getView().findViewById(R.id.progress_bar_container).getVisibility() == View.GONE;
        });
        return account[0];
    }

    static void clickDrawerRow(Activity home, int position) {
        ListView drawer = AppLauncher.drawerList(home);
        // Item positions count the header views, so position 0 means the first real row after
        // them.
        int offset = drawer.getHeaderViewsCount();
        drawer.performItemClick(null, position + offset, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static ListView accountList(AccountFragment account) {
        // The first ListView found under the fragment's view.
        return AppLauncher.find(account.getView(), ListView.class);
    }

    /** Every row the list's adapter builds, as the list would show them when scrolled through. */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        // A null convertView makes the adapter build a new row for each position. These views are
        // not the ones laid out, but clicks on them reach the listeners the adapter attaches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    static List<View> rowsWith(ListView list, int id) {
        List<View> found = new ArrayList<>();
        for (View row : rows(list)) {
            View v = row.findViewById(id);
            // A row counts only if it has the id and its bill layout is visible. A row with the id
            // but without that layout would throw.
            if (v != null && row.findViewById(R.id.cell_account_bill_linearLayout).getVisibility() == View.VISIBLE) found.add(row);
        }
        return found;
    }

    static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) collectTexts(row, texts);
        return texts;
    }

    static void collectTexts(View view, List<String> texts) {
        // EditText and other TextView subclasses are included; texts are collected depth first, in
        // child order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The system's media scanner, as far as starting an image capture with a file output needs it. */
    public static class MediaScanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // Answers any call with an EXTRA_STREAM file Uri built from the path argument. The
            // other operations do nothing and return null or 0.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    static void openAccountScreenExpectingExpiry() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickDrawerRow(home, 0);
        // Expiry is handled once the account is cleared and a MaterialDialog is showing.
        LocalBackend.waitFor(() -> AccountInfo.getAccountInfo() == null && ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    static SwitchCompat drawerSwitch(Activity home) {
        ListView drawer = AppLauncher.drawerList(home);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            View toggle = row.findViewById(R.id.name_switch);
            // Returns the first drawer row holding a name_switch; with none, an AssertionError is
            // thrown.
            if (toggle != null) return (SwitchCompat) toggle;
        }
        throw new AssertionError("no switch in the drawer");
    }

    static void addCar(AccountFragment account, String plate) {
        // Clicks the add image itself, not its row, inside the first row that has one.
        rowsWithView(accountList(account), R.id.cell_account_add_car_imageView).get(0)
                .findViewById(R.id.cell_account_add_car_imageView).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        setText(dialog.getCustomView(), R.id.edit_text_1, plate);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    static List<String> carPlates() {
        List<String> plates = new ArrayList<>();
        for (Car car : AccountInfo.getAccountInfo().getCarsList()) plates.add(car.getCar());
        return plates;
    }

    static void addCard(AccountFragment account) throws Exception {
        List<View> cards = rowsWithView(accountList(account), R.id.cell_account_card1_imageView);
        // The last row holding a card image is the one clicked to start adding a card.
        cards.get(cards.size() - 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView methods = (ListView) dialog.findViewById(R.id.list_payment_methods);
        // The payment methods load asynchronously; exactly two must be listed before the first is
        // chosen.
        LocalBackend.waitFor(() -> methods.getAdapter().getCount() == 2);
        methods.performItemClick(null, 0, 0);
        LinearLayout fields = (LinearLayout) dialog.findViewById(R.id.linear_layout_fields);
        // Values go in field order: number, expiry, code. More than three fields would run past
        // the array and throw.
        String[] values = {"4111 1111 1111 1234", "12/40", "123"};
        for (int i = 0; i < fields.getChildCount(); i++)
            ((EditText) fields.getChildAt(i).findViewById(R.id.field_name)).setText(values[i]);
        // The toolbar is found by its action_valid item; the main looper is idled before
        // validating, so pending UI work has run.
        android.support.v7.widget.Toolbar toolbar = findToolbarWithMenu(dialog.getWindow().getDecorView());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        toolbar.getMenu().performIdentifierAction(R.id.action_valid, 0);
    }

    static void openCardDialog(AccountFragment account, String idOrNumber) throws Exception {
        // Rows and stored cards are matched by index, so this relies on the list showing cards in
        // stored order. The argument may be either an id or a masked number.
        List<PaymentCard> cards = AccountInfo.getAccountInfo().getPaymentSourcesList();
        List<View> rows = rowsWithView(accountList(account), R.id.subcell_account_card_type_textView);
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getId().equals(idOrNumber) || cards.get(i).getSource().equals(idOrNumber)) {
                rows.get(i).performClick();
                return;
            }
        }
        throw new AssertionError("no card " + idOrNumber);
    }

    static android.support.v7.widget.Toolbar findToolbarWithMenu(View view) {
        // Depth-first search that returns the first Toolbar whose menu contains action_valid, or
        // null.
        if (view instanceof android.support.v7.widget.Toolbar && ((android.support.v7.widget.Toolbar) view).getMenu().findItem(R.id.action_valid) != null)
            return (android.support.v7.widget.Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.support.v7.widget.Toolbar found = findToolbarWithMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<View> rowsWithView(ListView list, int id) {
        List<View> found = new ArrayList<>();
        for (View row : rows(list)) if (row.findViewById(id) != null) found.add(row);
        return found;
    }

    static void setText(Activity activity, int id, String value) {
        setText(activity.getWindow().getDecorView(), id, value);
    }

    static void setText(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /** A request straight to the stand-in accounts back-end, to check what it keeps. */
    static JSONObject post(String form) throws Exception {
        // Posts the form to AppHTTP.php under the base URL in the qualeren.backend system
        // property.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("qualeren.backend") + "/AppHTTP.php").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write((form + "&format=json").getBytes(StandardCharsets.UTF_8));
        // Appends format=json and returns the "response" object. An error status makes
        // getInputStream throw, which fails the calling test.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("response");
    }

    static Response page() {
        // Status 200 with an HTML body, so callers treat it as a successful reply and fail only
        // while reading it.
        return new Response("https://127.0.0.1/", 200, "OK", new ArrayList<>(), new TypedString("<html><body>Please sign in</body></html>"));
    }

    static void waitForSnackbar(Activity activity, int message) throws Exception {
        // The snackbar must belong to this activity and carry this message, so one left over from
        // an earlier screen does not satisfy the wait.
        LocalBackend.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null && SnackbarManager.getCurrentSnackbar().getContext() == activity
                && SnackbarManager.getCurrentSnackbar().getText().toString().equals(activity.getString(message)));
    }

    static String text(View root, int id) {
        // Throws if the view is missing or is not a TextView, which fails the test at that point.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
