/*
 * Wraps a GoogleMap with a marker-clustering manager, moves the camera, and reports marker,
 * info-window and map taps to one MapHandlerListener. The expected order is setMap, then
 * setUpClustering, which builds the cluster manager and HomeMapClusterRenderer once and routes the
 * map's listeners through them, then finishSetup for default UI settings and the first camera
 * move. selectItem, resetItems and refreshFilters call the renderer directly, so setUpClustering
 * must have run before them. Camera moves fall back from the GPS fix to the network fix to a fixed
 * default coordinate.
 */
package com.qualeren.qualeren.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.model.POI;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.map.MapItem;
import com.qualeren.qualeren.model.map.POIMapItem;
import com.qualeren.qualeren.model.map.ParkingMapItem;

import java.util.Set;

public class MapHandler {

    private ClusterManager<MapItem> mClusterManager;
    private HomeMapClusterRenderer mMapClusterRenderer;
    private GoogleMap mMap;
    /**
     * Obtained from the application context in the constructor, so last known locations can be
     * read before any map is set.
     */
    private final LocationManager mLocationManager;

    /**
     * May be null; each callback checks it before notifying.
     */
    private MapHandlerListener mListener;

     /**
      * Callbacks for parking marker taps, POI marker taps, POI info-window taps and taps on empty
      * map.
      */
     public static interface MapHandlerListener {
        public void onParkingItemSelected(Parking parking);
        public void onPoiItemSelected();
        public void onPoiItemWindowInfoSelected(POI poi);
        public void onMapClicked();
    }

    public MapHandler() {
        mLocationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean checkServices(Context context) {
        // isPlayServicesUnavailable returns true when services are NOT available, so ok is true
        // only on ConnectionResult.SUCCESS.
        final boolean ok = !isPlayServicesUnavailable(context);
        if (!ok) {
            Toast.makeText(context, "Could not connect to Google play services", Toast.LENGTH_SHORT).show();
        }
        return ok;
    }

    //Utility for playServices
    private static boolean isPlayServicesUnavailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS;
    }

    public void setMap(GoogleMap map) {
        mMap = map;
    }

    public void setListener(MapHandlerListener listener) {
        mListener = listener;
    }

    /***
     * Set up clustering
     */
    public void setUpClustering(Context context) {
        // Initialize the manager with the context and the map.
        if (mMap != null && mClusterManager == null) {
            // Only runs when a map is set and no manager exists yet, so later calls keep the first
            // manager, renderer and listeners.
            mClusterManager = new ClusterManager<>(context, mMap);
            mMapClusterRenderer = new HomeMapClusterRenderer(context, mMap, mClusterManager);
            mClusterManager.setRenderer(mMapClusterRenderer);

            // Point the map's listeners at the listeners implemented by the cluster
            // manager.
            mClusterManager.setOnClusterItemClickListener(getOnClusterItemClick());
            mClusterManager.setOnClusterItemInfoWindowClickListener(getOnClusterItemInfoWindowClickListener());
            // Must follow creation of the manager, because the map's listeners are the manager
            // itself.
            setMapListeners();
        }
    }

    /**
     * Notifies the listener according to item type, then centers on the tapped item at the current
     * zoom and marks it selected in the renderer.
     */
    private ClusterManager.OnClusterItemClickListener<MapItem> getOnClusterItemClick() {
        return  new ClusterManager.OnClusterItemClickListener<MapItem>() {
            @Override
            public boolean onClusterItemClick(MapItem clusterItem) {
                if (clusterItem instanceof ParkingMapItem) {
                    handleOnParkingClick((ParkingMapItem) clusterItem);
                }

                if (clusterItem instanceof POIMapItem) {
                    handleOnPoiClick();
                }

                //handle click behaviour
                centerOnItem(clusterItem.getPosition());
                mMapClusterRenderer.onClusterItemClick(clusterItem);
                // Returning false leaves the tap unconsumed, so the map's default marker handling,
                // such as showing the info window, still runs.
                return false;
            }
        };
    }

    private void handleOnParkingClick(ParkingMapItem clusterItem) {
        Parking parking = clusterItem.getParking();
        if (mListener != null) {
            mListener.onParkingItemSelected(parking);
        }

    }

    private void handleOnPoiClick() {
        if (mListener != null) {
            mListener.onPoiItemSelected();
        }
    }

    /**
     * Only POI info windows are reported; an info-window tap on a parking item is ignored.
     */
    private ClusterManager.OnClusterItemInfoWindowClickListener<MapItem> getOnClusterItemInfoWindowClickListener() {
        return new ClusterManager.OnClusterItemInfoWindowClickListener<MapItem>() {
            @Override
            public void onClusterItemInfoWindowClick(MapItem clusterItem) {

                //handle click on POI info window
                if (clusterItem instanceof POIMapItem) {
                    handleOnPoiWindowInfoClick((POIMapItem) clusterItem);
                }
            }
        };
    }

    private void handleOnPoiWindowInfoClick(POIMapItem clusterItem) {
        POI poi = clusterItem.getPOI();
        if (mListener != null) {
            mListener.onPoiItemWindowInfoSelected(poi);
        }
    }

    /**
     * Keeps the my-location layer but hides the built-in location button, zoom controls and map
     * toolbar, then opens at zoom 13 on the last known position.
     */
    private void setUpMapDefault() {
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            centerInitialMap(13f, getLastKnownPosition());
        }

    }

    /**
     * Prefers the GPS fix and falls back to the network fix; returns null when neither provider
     * has one.
     */
    private Location getLastKnownPosition() {
        Location lastKnown = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnown == null) {
            lastKnown = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return lastKnown;
    }

    /**
     * A null location sends the camera to the fixed default coordinate instead.
     */
    private void centerInitialMap(float zoom, Location lastKnown) {
        if (lastKnown != null) {
            centerWithLastPosition(zoom, lastKnown);
        } else {
            centerWithDefaultPosition(zoom);
        }
    }

    private void centerWithLastPosition(float zoom, Location lastKnown) {
        CameraPosition user = new CameraPosition.Builder()
                .target(new LatLng(lastKnown.getLatitude(), lastKnown.getLongitude()))
                .zoom(zoom)
                .build();
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(user));
        }
    }

    private void centerWithDefaultPosition(float zoom) {
        CameraPosition user = new CameraPosition.Builder()
                .target(new LatLng(48.856614, 2.3522219))
                .zoom(zoom)
                .build();
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(user));
        }
    }

    /**
     * The cluster manager receives camera changes so it can recluster, plus marker and info-window
     * taps, which it passes to the item listeners set in setUpClustering. These replace any
     * listeners the map already had.
     */
    private void setMapListeners() {
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Clears the renderer's selection before the listener hears about the tap.
                mMapClusterRenderer.unselectItem();
                if (mListener != null) {
                    mListener.onMapClicked();
                }
            }
        });
    }

    /**
     * Animates to the position at the given zoom; does nothing if no map is set.
     */
    public void centerLocation(LatLng position, float zoom) {
        CameraPosition user = new CameraPosition.Builder()
                .target(position)
                .zoom(zoom)
                .build();
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(user));
        }
    }

    /**
     * Keeps the camera's current zoom, so a tap only pans the map.
     */
    private void centerOnItem(LatLng position) {
        centerLocation(position, mMap.getCameraPosition().zoom);
    }

    public void selectItem(ParkingMapItem clusterItem) {
        mMapClusterRenderer.onClusterItemClick(clusterItem);
    }

    public void resetItems(Set<MapItem> mapItems) {
        // Locks the set, so this waits while MapDataManager.createMapItems is still filling it.
        synchronized (mapItems) {
            mMapClusterRenderer.setItems(mapItems);
        }
    }

    public void refreshFilters(){
        mMapClusterRenderer.updateMarkerForFilter();
    }

    public static void initialize(Context context){
        MapsInitializer.initialize(context);
    }

    /**
     * Recenters on the user's last known position, or on the default coordinate, keeping the
     * current zoom.
     */
    public void centerOnPosition() {
        centerInitialMap(mMap.getCameraPosition().zoom, getLastKnownPosition());
    }

    public void finishSetup() {
        setUpMapDefault();
    }

    /**
     * Removes everything drawn on the map, markers included.
     */
    public void clearMap() {
        if (mMap != null) {
            mMap.clear();
        }
    }
}
