/*
 * Stand-in for Google Play services (which needs the Play services runtime on a device), written
 * for this project. It draws nothing; it only keeps the state the app and its tests use.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker of the stand-in map. Equality is identity, as for the real class.
 */
public final class Marker {

    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private final String mTitle;
    private boolean mVisible = true;

    /**
     * Made by GoogleMap.addMarker; mapMarkers is the map's own list, which remove() leaves.
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mMapMarkers = mapMarkers;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mTitle = options.mTitle;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    /**
     * Stand-in only: the real class cannot give its icon back.
     */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
