/*
 * A map fragment for an itinerary: the host ItineraryDetailActivity supplies the bounds to frame,
 * and callers draw the route polyline and departure and arrival markers or clear the map, each
 * call doing nothing while getMap() returns null.
 */
package com.qualeren.qualeren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.activity.ItineraryDetailActivity;

public class ItineraryMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs on every layout pass, not once, so the camera is re-fitted to the activity's
        // current bounds whenever the view lays out.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                GoogleMap map = getMap();
                if (map != null) {
                    LatLngBounds bounds = ((ItineraryDetailActivity) getActivity()).getCurrentBounds();
                    if (bounds != null) {
                        // Padding 0 fits the bounds to the map's edges; newLatLngBounds needs a
                        // laid-out map, which this callback ensures.
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void setPolyline(PolylineOptions polyline) {
        if (getMap() != null){
            getMap().addPolyline(polyline);
        }
    }

    public void setPoint(LatLng point, boolean departOrArrival) {
        // true picks the departure icon and false the arrival icon; anchor (0.3, 0.9) puts the
        // point near the bottom of the icon, left of center.
        MarkerOptions marker = new MarkerOptions().position(point)
                .icon(BitmapDescriptorFactory.fromResource(departOrArrival ? R.drawable.ic_depart_marker : R.drawable.ic_arrivee_marker))
                .anchor(.3f, .9f);
        if (getMap() != null){
            getMap().addMarker(marker);
        }
    }

    public void clearMap() {
        if (getMap() != null) {
            getMap().clear();
        }
    }
}
