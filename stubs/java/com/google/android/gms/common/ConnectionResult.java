/*
 * Stand-in for Google Play services (which needs the Play services runtime on a device), written
 * for this project. It draws nothing; it only keeps the state the app and its tests use.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
