/*
 * Starts the StubServer at most once per JVM and stores its HTTP base in the "qualeren.backend"
 * system property, which also marks it as started. Tests use the same class to drive what
 * Robolectric leaves undone. runStartedServices drains the queue of services the app asked to
 * start and builds each one. waitFor then polls a condition while advancing the main looper's
 * clock in 100 ms steps, so real background threads and network calls keep running between passes.
 */
package com.qualeren.qualeren;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.qualeren.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test and start helpers: the local stand-in server, started once per JVM, with the app pointed at it
 * through the "qualeren.backend" setting; and what the Robolectric host leaves to its caller (running the
 * services the app starts, letting background work and main-thread callbacks finish).
 */
public final class LocalBackend {

    private LocalBackend() { }

    public static void start() {
        // A set property means a server is already running or the caller chose the back-end.
        // Repeated @Before calls therefore reuse it instead of starting another.
        if (System.getProperty("qualeren.backend") != null) return;
        try {
            System.setProperty("qualeren.backend", StubServer.start().httpBase());
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Runs every service the app asked to start, as the Android system would, until each has done its work. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService takes the intent off the queue. The loop ends only once every
        // queued start, including any queued by the services run here, has been consumed.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) throws Exception {
        // The class comes from the intent's explicit component; an intent without a component
        // would fail here with a NullPointerException.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // startCommand(0, 1) delivers start id 1, which is the id the wait below expects stopSelf
        // to receive.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // An IntentService stops itself with the start id once its intent is handled.
        waitFor(() -> shadowOf(service).getStopSelfId() == 1);
    }

    /**
     * Runs the main looper, moving the app's clock on 100 ms at a time, until the condition holds
     * (background threads and network go on meanwhile).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15 s limit is wall-clock time, unrelated to the looper clock advanced inside the
        // loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // A short real sleep gives background threads time to progress between looper passes.
            Thread.sleep(20);
        }
    }
}
