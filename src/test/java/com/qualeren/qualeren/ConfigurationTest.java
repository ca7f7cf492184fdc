/*
 * Checks two rules that configuration rests on. First, ConfigHandler.load picks a location's own
 * file and otherwise falls back to the default one. Second, PhoneConfiguration.isURLAccessible
 * follows the configured opening hours. Time is faked by replacing the JVM default time zone, so
 * the real clock reads as the wanted local day and time. tearDown puts back the zone captured at
 * class load, and DrawerScreensTest reuses the same two helpers.
 */
package com.qualeren.qualeren;

import android.content.Context;

import com.qualeren.qualeren.model.configuration.contact.ContactsConfiguration;
import com.qualeren.qualeren.model.configuration.contact.PhoneConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the drawer's screens rest on: which configuration file a location reads, and a phone
 * entry's opening hours.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * Captured once, when the class initialises and before any test shifts the default zone.
     */
    private static final TimeZone sDeviceZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        LocalBackend.start();
    }

    @After
    public void tearDown() {
        restoreTimeZone();
    }

    @Test
    public void aLocationReadsItsOwnFileElseTheDefaultOne() {
        // "be" has a file of its own, while "fr" and a null location both get the default file's
        // title.
        assertEquals("Call shared parking support (Belgium)", firstContactTitle("be"));
        assertEquals("Call shared parking support", firstContactTitle("fr"));
        assertEquals("Call shared parking support", firstContactTitle(null));
    }

    private static String firstContactTitle(String location) {
        Context context = App.getContext();
        return ConfigHandler.load(location, "VPCostatContact.json", ContactsConfiguration.class)
                .getContacts().get(0).getTitle(context);
    }

    @Test
    public void thePhoneIsReachableOnlyInsideTodaysHours() {
        PhoneConfiguration phone = ConfigHandler.load(null, "VPContactPhone.json", PhoneConfiguration.class);
        // The checks come in pairs one minute apart around each boundary: opening at 8:00, closing
        // at 19:00 on Friday and 12:00 on Saturday, and Sunday closed.
        assertFalse(open(phone, Calendar.MONDAY, 7, 59));
        assertTrue(open(phone, Calendar.MONDAY, 8, 0));
        assertTrue(open(phone, Calendar.FRIDAY, 18, 59));
        assertFalse(open(phone, Calendar.FRIDAY, 19, 0));
        assertTrue(open(phone, Calendar.SATURDAY, 11, 59));
        assertFalse(open(phone, Calendar.SATURDAY, 12, 0));
        assertFalse(open(phone, Calendar.SUNDAY, 10, 0));
    }

    private static boolean open(PhoneConfiguration phone, int day, int hour, int minute) {
        setLocalTime(day, hour, minute);
        return phone.isURLAccessible();
    }

    /**
     * The hours are read from the device clock in its default time zone: the test moves that zone
     * so the local time now is the given day and time of this week.
     */
    static void setLocalTime(int dayOfWeek, int hour, int minute) {
        // Example: now is Wednesday 14:30 UTC and Monday 10:00 is wanted. The UTC calendar is
        // moved to Monday of the same week at 10:00:00. The new zone's offset is wanted minus now,
        // here about -52.5 hours, so local time equals the wanted time.
        long now = System.currentTimeMillis();
        Calendar wanted = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        wanted.setTimeInMillis(now);
        wanted.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        wanted.set(Calendar.HOUR_OF_DAY, hour);
        wanted.set(Calendar.MINUTE, minute);
        wanted.set(Calendar.SECOND, 0);
        // The offset stays within one week, under 604,800,000 ms, so the cast to int cannot
        // overflow.
        TimeZone.setDefault(new SimpleTimeZone((int) (wanted.getTimeInMillis() - now), "Test"));
    }

    static void restoreTimeZone() {
        TimeZone.setDefault(sDeviceZone);
    }
}
