/*
 * Stand-in for Google Play services (which needs the Play services runtime on a device), written
 * for this project. It draws nothing; it only keeps the state the app and its tests use.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final CameraPosition mPosition;
    private final LatLngBounds mBounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        mPosition = position;
        mBounds = bounds;
    }

    /**
     * Bounds give their centre as target and the largest whole zoom whose visible square (see
     * Projection) still holds them.
     */
    CameraPosition apply(CameraPosition current) {
        if (mPosition != null) {
            return mPosition;
        }
        LatLng center = new LatLng((mBounds.southwest.latitude + mBounds.northeast.latitude) / 2,
                (mBounds.southwest.longitude + mBounds.northeast.longitude) / 2);
        double span = Math.max(mBounds.northeast.latitude - mBounds.southwest.latitude,
                mBounds.northeast.longitude - mBounds.southwest.longitude);
        // The real map fits bounds to the view's pixel size and padding; here only the degree span
        // counts, e.g. a span of 0.5 gives floor(log2 720) = 9.
        float zoom = span > 0 ? (float) Math.floor(Math.log(360.0 / span) / Math.log(2)) : current.zoom;
        return new CameraPosition(center, Math.max(2f, Math.min(21f, zoom)));
    }
}
