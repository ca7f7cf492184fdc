/*
 * Stand-in for Google Play services (which needs the Play services runtime on a device), written
 * for this project. It draws nothing; it only keeps the state the app and its tests use.
 */
package com.google.android.gms.maps;

/**
 * Nothing is drawn, so the on-map controls these switch have no effect.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
