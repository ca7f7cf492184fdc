package com.qualeren.qualeren;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nispok.snackbar.SnackbarManager;
import com.qualeren.qualeren.activity.HomeActivity;
import com.qualeren.qualeren.activity.SignInActivity;
import com.qualeren.qualeren.adapter.DrawerAdapter;
import com.qualeren.qualeren.fragment.AccountFragment;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.model.account.Car;
import com.qualeren.qualeren.model.account.PaymentCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        LocalBackend.start();
    }

    @Test
    public void signInRefusesMalformedAndWrongCredentialsThenStoresTheAccount() throws Exception {
        SignInActivity signIn = openSignIn();

        // A 3-digit PIN is refused by the code itself: no request, no account.
        signInWith(signIn, "0612345678", "123");
        assertNull(AccountInfo.getAccountInfo());
        assertNull(shadowOf(signIn).getNextStartedActivity());

        signInWith(signIn, "0612345678", "9999");
        LocalBackend.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null);
        assertEquals(signIn.getString(R.string.inccorect_phone_pwd), SnackbarManager.getCurrentSnackbar().getText().toString());
        assertNull(AccountInfo.getAccountInfo());

        signInWith(signIn, "0612345678", "1234");
        Intent home = waitForStarted(signIn);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        AccountInfo info = AccountInfo.getAccountInfo();
        assertEquals("0612345678", info.getPhone());
        assertEquals(2, info.getCarsList().size());
        List<PaymentCard> cards = info.getPaymentSourcesList();
        assertEquals("PS10001", cards.get(0).getId());
        assertEquals("PS10002", cards.get(1).getId());
    }

    @Test
    public void accountScreenFromTheDrawerShowsProfileCarsCardsAndBills() throws Exception {
        signIn("0612345678", "1234");
        AccountFragment account = openAccountScreen();
        View root = account.getView();
        AccountInfo info = AccountInfo.getAccountInfo();
        assertEquals(info.getName() + " " + info.getSurname(), text(root, R.id.user_name));
        assertEquals(info.getContactEmail(), text(root, R.id.user_mail));

        List<String> texts = rowTexts(accountList(account));
        for (Car car : info.getCarsList()) assertTrue(texts.toString(), texts.contains(car.getCar()));
        assertTrue(texts.toString(), texts.contains("VISA"));
        assertTrue(texts.toString(), texts.contains("MASTERCARD"));

        // History tab: the bills come through the HTTPS session.
        root.findViewById(R.id.historic_tab).performClick();
        ListView list = accountList(account);
        LocalBackend.waitFor(() -> rowsWith(list, R.id.cell_account_bill_amount_textView).size() == 3);
    }

    // ---- helpers: the app as a user goes through it ----

    static SignInActivity openSignIn() {
        Activity tutorial = AppLauncher.launch();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tuto_viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tapOnLastPage(tutorial, R.id.connect_btn);
        Intent intent = shadowOf(tutorial).getNextStartedActivity();
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    static void tapOnLastPage(Activity tutorial, int button) {
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tuto_viewpager);
        for (Fragment page : ((FragmentActivity) tutorial).getSupportFragmentManager().getFragments()) {
            if (page != null && page.getArguments().getInt("TUTO_SCREEN_PAGE") == pager.getCurrentItem()) {
                page.getView().findViewById(button).performClick();
                return;
            }
        }
        throw new AssertionError("no tutorial page on screen");
    }

    static void signInWith(SignInActivity signIn, String phone, String pin) {
        ((EditText) signIn.findViewById(R.id.sign_in_phone_edit_text)).setText(phone);
        ((EditText) signIn.findViewById(R.id.sign_in_password_edit_text)).setText(pin);
        shadowOf(signIn).clickMenuItem(R.id.menu_sign_in_connexion);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static HomeActivity signIn(String phone, String pin) throws Exception {
        SignInActivity signIn = openSignIn();
        signInWith(signIn, phone, pin);
        Intent home = waitForStarted(signIn);
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    static Intent waitForStarted(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        LocalBackend.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in, opens the drawer's profile row and waits for the account screen to be filled. */
    static AccountFragment openAccountScreen() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        clickDrawerRow(home, 0);
        AccountFragment[] account = new AccountFragment[1];
        LocalBackend.waitFor(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentById(R.id.container);
            account[0] = f instanceof AccountFragment ? (AccountFragment) f : null;
            return account[0] != null && account[0].getView() != null
                    && account[0].getView().findViewById(R.id.progress_bar_container).getVisibility() == View.GONE;
        });
        return account[0];
    }

    static void clickDrawerRow(Activity home, int position) {
        ListView drawer = findList(home.getWindow().getDecorView(), true);
        int offset = drawer.getHeaderViewsCount();
        drawer.performItemClick(null, position + offset, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static ListView findList(View view, boolean drawer) {
        if (view instanceof ListView) {
            Adapter adapter = ((ListView) view).getAdapter();
            if (adapter instanceof android.widget.WrapperListAdapter)
                adapter = ((android.widget.WrapperListAdapter) adapter).getWrappedAdapter();
            if ((adapter instanceof DrawerAdapter) == drawer) return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), drawer);
                if (found != null) return found;
            }
        }
        return null;
    }

    static ListView accountList(AccountFragment account) {
        return findList(account.getView(), false);
    }

    /** Every row the list's adapter builds, as the list would show them when scrolled through. */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    static List<View> rowsWith(ListView list, int id) {
        List<View> found = new ArrayList<>();
        for (View row : rows(list)) {
            View v = row.findViewById(id);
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
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
