/*
 * Stand-in for Google Play services (which needs the Play services runtime on a device), written
 * for this project. It draws nothing; it only keeps the state the app and its tests use.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Keeps the bitmap or the drawable resource id it was made from.
 */
public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /**
     * Stand-in only: the bitmap given to fromBitmap, or null.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Stand-in only: the resource id given to fromResource, or 0.
     */
    public int getResourceId() {
        return mResourceId;
    }
}
