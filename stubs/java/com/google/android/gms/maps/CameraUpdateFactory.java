/*
 * Stand-in for Google Play services (which needs the Play services runtime on a device), written
 * for this project. It draws nothing; it only keeps the state the app and its tests use.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, null);
    }

    /**
     * The padding is ignored: nothing is drawn.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Usable before layout here; the real map throws IllegalStateException for this update
        // while the map view has no size yet.
        return new CameraUpdate(null, bounds);
    }
}
