/*
 * Runs the AppLauncher JUnit class from a plain main, prints each failure's trace and a one-line
 * verdict, and exits with status 0 on success or 1 otherwise.
 */
package com.qualeren.qualeren;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The README's start command: runs AppLauncher under Robolectric from a plain main. */
public class RunApp {

    public static void main(String[] args) {
        // Defaults Robolectric to non-preinstrumented jars unless the caller already set the
        // property.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "app started OK" : "app failed to start");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
