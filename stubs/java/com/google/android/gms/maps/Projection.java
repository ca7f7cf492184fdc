/*
 * Stand-in for Google Play services (which needs the Play services runtime on a device), written
 * for this project. It draws nothing; it only keeps the state the app and its tests use.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition mCameraPosition;

    Projection(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
    }

    /**
     * A square around the camera target, 360 / 2^zoom degrees wide and high.
     */
    public VisibleRegion getVisibleRegion() {
        // Real projections use the view's pixel size and Mercator scaling; here zoom 2 gives half
        // = 180 / 4 = 45 degrees.
        double half = 180.0 / Math.pow(2, mCameraPosition.zoom);
        LatLng target = mCameraPosition.target;
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(target.latitude - half, target.longitude - half),
                new LatLng(target.latitude + half, target.longitude + half));
        return new VisibleRegion(bounds);
    }
}
