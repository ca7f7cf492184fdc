/*
 * Drives the home screen's drawer, reached after the tutorial, and checks each screen it opens.
 * Every test starts from a fresh home activity built by AppLauncher.home(). Entries are tapped
 * through AppLauncher.openDrawerEntry, and the open screen is read as the fragment in
 * R.id.container. Tests that fake the clock with ConfigurationTest.setLocalTime rely on tearDown
 * to restore the time zone. Started activities are only recorded, so each test pops them from the
 * home activity's shadow, in order, and builds them itself when it needs to inspect them.
 */
package com.qualeren.qualeren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualeren.qualeren.activity.WebViewActivity;
import com.qualeren.qualeren.adapter.ContactAdapter;
import com.qualeren.qualeren.fragment.AboutFragment;
import com.qualeren.qualeren.fragment.ContactFragment;
import com.qualeren.qualeren.fragment.HelpFragment;
import com.qualeren.qualeren.fragment.HomeMapFragment;
import com.qualeren.qualeren.fragment.ItineraryFragment;
import com.qualeren.qualeren.fragment.PayByPhoneFragment;
import com.qualeren.qualeren.fragment.TutoScreenFragment;
import com.qualeren.qualeren.fragment.WebViewFragment;
import com.qualeren.qualeren.model.configuration.contact.ContactConfiguration;
import com.qualeren.qualeren.network.ApiManager;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's screens, opened from the home screen a new user reaches after the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * The home activity of the current test; a new one is built before each test, so state never
     * carries over between tests.
     */
    private FragmentActivity mHome;

    @Before
    public void setUp() throws Exception {
        LocalBackend.start();
        mHome = AppLauncher.home();
    }

    @Test
    public void everyEntryOpensItsScreenWithItsTitle() {
        // A null title means the toolbar shows no visible title text, as for the map and
        // pay-by-phone screens.
        assertScreen(HomeMapFragment.class, null);
        open("Itinerary");
        assertScreen(ItineraryFragment.class, "Itinerary");
        open("Pay by phone");
        assertScreen(PayByPhoneFragment.class, null);
        open("Contact");
        assertScreen(ContactFragment.class, "Contact");
        // "Information" is tapped before "Help" and "About" and is not checked itself; those two
        // entries are only tapped after it.
        open("Information");
        open("Help");
        assertScreen(HelpFragment.class, "Help");
        open("About");
        assertScreen(AboutFragment.class, "About");
        open("News");
        assertScreen(WebViewFragment.class, "News");
        open("Sign in");
        // Sign in puts the tutorial fragment into the container; no title is checked for it.
        assertEquals(TutoScreenFragment.class, screen().getClass());
        open("Map");
        assertScreen(HomeMapFragment.class, null);
    }

    @Test
    public void aSelectedDrawerEntryShowsItsHighlightedPicto() {
        // Picks the Contact row among the drawer rows; rows without a TextView name are filtered
        // out first. get() throws NoSuchElementException if there is no such row.
        View row = AccountJobsTest.rows(AppLauncher.drawerList(mHome)).stream()
                .filter(r -> r.findViewById(R.id.name) instanceof TextView && "Contact".equals(text(r, R.id.name))).findFirst().get();
        // setSelected on a row is passed down to its children, so the icon takes the selected
        // state too.
        row.setSelected(true);
        // getCurrent() resolves a state-dependent drawable to the one it shows for the current
        // state, and Robolectric reports which resource that came from.
        Drawable picto = ((ImageView) row.findViewById(R.id.icon)).getDrawable().getCurrent();
        assertEquals(R.drawable.config_menu_contact_highlighted, shadowOf(picto).getCreatedFromResId());
    }

    @Test
    public void helpShowsTheConfiguredPagesSwipedWithTheIndicator() {
        open("Information");
        open("Help");
        View root = screen().getView();
        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        // The help pager holds 3 pages. substring(0, 15) takes exactly "Find a car park" and
        // throws if the text is shorter.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Find a car park", helpPage(0).substring(0, 15));

        ((CirclePageIndicator) root.findViewById(R.id.indicator)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Plan your trip", helpPage(2).substring(0, 14));
    }

    /** The text of the help page at a position; its picture must be there too. */
    private String helpPage(int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". Only pages
        // the pager has created can be found; any other position gives null and an exception on
        // the next line.
        Fragment page = screen().getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        assertNotNull(((ImageView) page.getView().findViewById(R.id.image)).getDrawable());
        return ((TextView) page.getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void contactShowsItsEntriesDialsInOpeningHoursAndWritesMail() {
        open("Contact");
        ListView list = (ListView) screen().getView().findViewById(android.R.id.list);
        // The list holds 2 contacts: position 0 is the phone, position 1 the mail.
        assertEquals(2, list.getAdapter().getCount());
        View phone = list.getAdapter().getView(0, null, list);
        assertEquals("Call customer service", text(phone, R.id.title));
        assertEquals("Phone: +33100000001 (Mon-Fri 8:00-19:00, Sat 9:00-12:00)", text(phone, R.id.subtitle));
        View mail = list.getAdapter().getView(1, null, list);
        assertEquals("Email: contact@qualeren.example", text(mail, R.id.subtitle));

        // Sunday 10:00 is outside the hours ConfigurationTest checks, so the tap must start
        // nothing and show the "not supported" toast.
        ConfigurationTest.setLocalTime(Calendar.SUNDAY, 10, 0);
        list.performItemClick(phone, 0, 0);
        assertNull(shadowOf(mHome).getNextStartedActivity());
        assertEquals(mHome.getString(R.string.contact_not_supported), ShadowToast.getTextOfLatestToast());

        // Monday 10:00 is inside the hours, so the same tap records a dial intent carrying the
        // number as a tel: URI.
        ConfigurationTest.setLocalTime(Calendar.MONDAY, 10, 0);
        list.performItemClick(phone, 0, 0);
        Intent dial = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+33100000001", dial.getDataString());

        list.performItemClick(mail, 1, 0);
        // The mail is sent through a chooser; the real SENDTO intent sits in its EXTRA_INTENT, and
        // the subject travels in the mailto URI's query part.
        Intent chooser = shadowOf(mHome).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("mailto", send.getData().getScheme());
        assertEquals("contact@qualeren.example?subject=Contact from the app", send.getData().getSchemeSpecificPart());
    }

    @Test
    public void aContactRowReusedForAnEntryWithoutTargetShowsNoSubtitleThenItsOwnAgain() throws Exception {
        open("Contact");
        ListView list = (ListView) screen().getView().findViewById(android.R.id.list);
        List<ContactConfiguration> contacts = new ArrayList<>();
        contacts.add((ContactConfiguration) list.getAdapter().getItem(0));
        // A second contact is built from JSON with a title and a picto but no phone or mail
        // target.
        contacts.add(new ObjectMapper().readValue("{\"title\": {\"displayName\": \"config_contact_mail_title\"},"
                + " \"displayPicto\": {\"normal\": \"config_contact_mail\"}}", ContactConfiguration.class));
        ContactAdapter adapter = new ContactAdapter(mHome, contacts);
        // The row built for position 0 is reused as convertView for position 1 and then for
        // position 0 again. This checks that getView hides the subtitle when there is no target
        // and shows it again when there is one, instead of keeping the recycled state.
        View row = adapter.getView(0, null, list);
        assertEquals(View.GONE, adapter.getView(1, row, list).findViewById(R.id.subtitle).getVisibility());
        adapter.getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.subtitle).getVisibility());
        assertEquals("Phone: +33100000001 (Mon-Fri 8:00-19:00, Sat 9:00-12:00)", text(row, R.id.subtitle));
    }

    @After
    public void tearDown() {
        // Restores the default time zone after tests that shifted it. As an @After method it also
        // runs when a test fails.
        ConfigurationTest.restoreTimeZone();
    }

    @Test
    public void aboutListsItsRowsAndOpensTheTermsAndTheWebsite() throws Exception {
        open("Information");
        open("About");
        ListView list = (ListView) screen().getView().findViewById(android.R.id.list);
        // 3 rows: row 1 opens the terms page and row 2, the website link, opens a browser view
        // intent.
        assertEquals(3, list.getAdapter().getCount());
        View link = list.getAdapter().getView(2, null, list);
        assertEquals("Visit our website", text(link, R.id.title));
        assertEquals("www.qualeren.example", text(link, R.id.subtitle));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent terms = shadowOf(mHome).getNextStartedActivity();
        // The expected terms URL is built from the "qualeren.backend" system property plus the API
        // path.
        String url = System.getProperty("qualeren.backend") + "/v1/applications/1/terms?locale=us";
        Activity page = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Terms and conditions", page.getTitle().toString());
        // The URL is also fetched over HTTP, expecting 200 and the terms heading, so the server
        // really serves what the web view was given.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertTrue(App.convertStreamToString(in).contains("<h1>Terms of use</h1>"));
        }

        list.performItemClick(link, 2, 0);
        Intent website = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://www.qualeren.example/", website.getDataString());
    }

    @Test
    public void termsPageKeepsThePageTheUserWentToWhenTheUserComesBack() {
        String link = "https://www.qualeren.example/";
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.makeIntent(mHome, "Terms and conditions", ApiManager.getTermsUrl())).setup();
        WebView web = (WebView) controller.get().findViewById(R.id.webview);
        web.loadUrl(link);
        // The activity goes through a full pause–stop–restart–start–resume cycle; the check is
        // that coming back does not reload the terms URL over the page the user opened.
        controller.pause().stop().restart().start().resume();
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void newsLoadsTheConfiguredPageWithItsControls() {
        open("News");
        View root = screen().getView();
        WebView web = (WebView) root.findViewById(R.id.web_view_fragment_web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://www.qualeren.example/news", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, root.findViewById(R.id.web_view_fragment_controls).getVisibility());
        View back = root.findViewById(R.id.web_view_fragment_back_button);
        assertFalse(back.isEnabled());

        // Finishing a page with canGoBack true makes the fragment refresh its controls: back
        // becomes enabled, and next stays disabled because canGoForward is still false.
        shadow.setCanGoBack(true);
        shadow.getWebViewClient().onPageFinished(web, "https://www.qualeren.example/news/1");
        assertTrue(back.isEnabled());
        assertFalse(root.findViewById(R.id.web_view_fragment_next_button).isEnabled());
        back.performClick();
        // Clicks are checked through the shadow's invocation counters, 1 each after one tap.
        assertEquals(1, shadow.getGoBackInvocations());
        root.findViewById(R.id.web_view_fragment_refresh_button).performClick();
        assertEquals(1, shadow.getReloadInvocations());
    }

    private static String text(View view, int id) {
        // Throws if the view has no TextView with that id.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void open(String name) {
        AppLauncher.openDrawerEntry(mHome, name);
    }

    private Fragment screen() {
        // Every drawer screen replaces the fragment in R.id.container, so this is always the one
        // shown.
        return mHome.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void assertScreen(Class<?> type, String title) {
        assertEquals(type, screen().getClass());
        // The expected title may be null for screens that show no title text.
        assertEquals(title, shownTitle());
    }

    /** The toolbar's title text, or null while it shows the logo. */
    private String shownTitle() {
        // Only the toolbar's direct children are searched, and the first visible TextView wins; if
        // none is visible the method returns null.
        ViewGroup toolbar = (ViewGroup) mHome.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE)
                return ((TextView) child).getText().toString();
        }
        return null;
    }
}
