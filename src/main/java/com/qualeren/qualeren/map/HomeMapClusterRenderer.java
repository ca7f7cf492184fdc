/*
 * Each recluster discards every marker and rebuilds them from the new clusters, recording two
 * lookups. One maps each item to its marker holder, for selection and filtering; the other maps
 * each marker to its item, so taps reach the listeners set through setOnClusterItemClickListener
 * and setOnClusterItemInfoWindowClickListener. onClusterItemClick swaps icons in place when the
 * item has its own pin, and otherwise reclusters so the rebuild draws it. setItems and
 * updateMarkerForFilter both end with cluster(), so counts and pins always come from a full
 * rebuild. The zoom read at each rebuild sets the icon of every single pin until the next one.
 */
package com.qualeren.qualeren.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.map.MapItem;
import com.qualeren.qualeren.model.map.POIMapItem;
import com.qualeren.qualeren.model.map.ParkingMapItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Draws the home map items: a cluster of more than MAX_SINGLE_PINS items is one numbered pin
 * counting its visible items, smaller clusters show one pin per item with the icon for the current
 * zoom. Parkings hidden by the filters keep an invisible pin. The selected item shows its most
 * detailed pin (the zoom 15 one) and is never hidden inside a cluster. Markers are redrawn on the
 * UI thread each time the cluster manager reclusters.
 */
public class HomeMapClusterRenderer implements ClusterRenderer<MapItem> {

    /**
     * A cluster of 4 still shows 4 single pins; 5 or more items become one numbered pin.
     */
    private static final int MAX_SINGLE_PINS = 4;
    /**
     * Zoom passed to getIcon for the selected item, whatever the camera zoom is.
     */
    private static final float SELECTED_ZOOM = 15f;

    private final Context mContext;
    private final GoogleMap mMap;
    private final ClusterManager<MapItem> mClusterManager;

    /**
     * Both maps are emptied and refilled on every recluster, so they only hold markers currently
     * on the map.
     */
    private final Map<MapItem, MarkerWithPosition> mItemMarkers = new HashMap<>();
    private final Map<Marker, MapItem> mMarkerItems = new HashMap<>();
    private float mZoom;
    /**
     * Survives reclusters, unlike mSelectedMarker, which is cleared and found again when the
     * item's pin is rebuilt.
     */
    private MapItem mSelectedItem;
    private Marker mSelectedMarker;

    private ClusterManager.OnClusterItemClickListener<MapItem> mItemClickListener;
    private ClusterManager.OnClusterItemInfoWindowClickListener<MapItem> mItemInfoWindowClickListener;

    /**
     * Links an item to its current marker; MapItem keeps one per item and swaps the marker.
     */
    public static class MarkerWithPosition {
        private Marker mMarker;

        public MarkerWithPosition(Marker marker) {
            mMarker = marker;
        }

        public void setMarker(Marker marker) {
            mMarker = marker;
        }
    }

    public HomeMapClusterRenderer(Context context, GoogleMap map, ClusterManager<MapItem> clusterManager) {
        mContext = context;
        mMap = map;
        mClusterManager = clusterManager;
        // Parkings below zoom 13 show this shared pin (ParkingMapItem.getIcon), so it is made first.
        ParkingMapItem.getPinCluster(context);
    }

    @Override
    public void onAdd() {
        // Taps are taken from the item marker collection only. Returning false, when no listener
        // is set or the listener declines, lets the map run its default tap handling. Numbered
        // pins live in the cluster collection and get no listener here.
        mClusterManager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return mItemClickListener != null && mItemClickListener.onClusterItemClick(mMarkerItems.get(marker));
            }
        });
        mClusterManager.getMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (mItemInfoWindowClickListener != null) {
                    mItemInfoWindowClickListener.onClusterItemInfoWindowClick(mMarkerItems.get(marker));
                }
            }
        });
    }

    @Override
    public void onRemove() {
        // Detaching clears the listeners, so the collection no longer calls into this renderer.
        mClusterManager.getMarkerCollection().setOnMarkerClickListener(null);
        mClusterManager.getMarkerCollection().setOnInfoWindowClickListener(null);
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<MapItem>> clusters) {
        // Read once per rebuild; every single pin drawn below uses this zoom for its icon.
        mZoom = mMap.getCameraPosition().zoom;
        // Everything is cleared before drawing, including mSelectedMarker, so no marker from the
        // previous set stays linked.
        mClusterManager.getMarkerCollection().clear();
        mClusterManager.getClusterMarkerCollection().clear();
        mItemMarkers.clear();
        mMarkerItems.clear();
        mSelectedMarker = null;
        for (Cluster<MapItem> cluster : clusters) {
            // With MAX_SINGLE_PINS at 4, a cluster of 3 gives 3 pins and a cluster of 7 goes to
            // addClusterMarker.
            if (cluster.getSize() > MAX_SINGLE_PINS) {
                addClusterMarker(cluster);
            } else {
                for (MapItem item : cluster.getItems()) {
                    addItemMarker(item);
                }
            }
        }
    }

    private void addClusterMarker(Cluster<MapItem> cluster) {
        // Only visible items are counted. A cluster of 7 with 2 parkings hidden by the filters
        // shows "5"; if all 7 are hidden, no numbered pin is drawn at all.
        int visibleCount = 0;
        for (MapItem item : cluster.getItems()) {
            if (isVisible(item)) {
                visibleCount++;
            }
            // The selected item gets its own pin on top of the numbered one, which still counts it
            // if it is visible.
            if (isSelected(item)) {
                addItemMarker(item);
            }
        }
        if (visibleCount > 0) {
            // The count is drawn as text on the PARKING_ZOOM0 pin in the brand colour.
            int color = mContext.getResources().getColor(R.color.brand);
            MarkerOptions options = new MarkerOptions()
                    .position(cluster.getPosition())
                    .icon(PinBitmapGenerator.getNumberedPin(mContext, color, Integer.toString(visibleCount), Pin.PARKING_ZOOM0));
            mClusterManager.getClusterMarkerCollection().addMarker(options);
        }
    }

    private void addItemMarker(MapItem item) {
        // The selected item's icon is taken at zoom 15; all others use the zoom read in
        // onClustersChanged.
        MarkerOptions options = new MarkerOptions()
                .position(item.getPosition())
                .icon(item.getIcon(isSelected(item) ? SELECTED_ZOOM : mZoom));
        // Only POI items carry a title for their info window.
        if (item instanceof POIMapItem) {
            options.title(((POIMapItem) item).getTitle());
        }
        Marker marker = mClusterManager.getMarkerCollection().addMarker(options);
        // Hidden parkings still get a marker, only invisible, so the filters can show it again.
        marker.setVisible(isVisible(item));
        mItemMarkers.put(item, item.getMarkerWithPosition(marker));
        mMarkerItems.put(marker, item);
        if (isSelected(item)) {
            mSelectedMarker = marker;
        }
    }

    private boolean isVisible(MapItem item) {
        // Anything that is not a parking is always visible.
        return !(item instanceof ParkingMapItem) || ((ParkingMapItem) item).getVisible();
    }

    private boolean isSelected(MapItem item) {
        // equals, not identity: a reload makes new items for the same parkings.
        return mSelectedItem != null && mSelectedItem.equals(item);
    }

    /**
     * Selects the item, or only clears the selection when item is null.
     */
    public void onClusterItemClick(MapItem item) {
        // The previously selected pin goes back to the icon for the current zoom before the new
        // selection is applied.
        if (mSelectedMarker != null) {
            mSelectedMarker.setIcon(mMarkerItems.get(mSelectedMarker).getIcon(mZoom));
            mSelectedMarker = null;
        }
        mSelectedItem = item;
        if (item == null) {
            return;
        }
        // A hit means the item has its own pin, so only its icon changes and nothing is
        // reclustered.
        MarkerWithPosition markerWithPosition = mItemMarkers.get(item);
        if (markerWithPosition != null) {
            mSelectedMarker = markerWithPosition.mMarker;
            mSelectedMarker.setIcon(item.getIcon(SELECTED_ZOOM));
        } else {
            // The item has no pin of its own (it is inside a cluster): draw everything again.
            mClusterManager.cluster();
        }
    }

    public void unselectItem() {
        onClusterItemClick(null);
    }

    public void setItems(Set<MapItem> items) {
        // Replaces the whole item set and redraws at once.
        mClusterManager.clearItems();
        mClusterManager.addItems(items);
        mClusterManager.cluster();
    }

    /**
     * Shows or hides each parking pin as its filters say, then reclusters so the cluster counts
     * follow.
     */
    public void updateMarkerForFilter() {
        // The pins change at once; the recluster afterwards redraws everything with updated
        // cluster counts.
        for (Map.Entry<MapItem, MarkerWithPosition> entry : mItemMarkers.entrySet()) {
            entry.getValue().mMarker.setVisible(isVisible(entry.getKey()));
        }
        mClusterManager.cluster();
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<MapItem> listener) {
        // The app sets no cluster listener: a cluster tap keeps the map's default handling.
    }

    @Override
    public void setOnClusterInfoWindowClickListener(ClusterManager.OnClusterInfoWindowClickListener<MapItem> listener) {
        // The app sets no cluster listener.
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<MapItem> listener) {
        // Stored for the tap listener installed in onAdd; while it is null, taps are not routed.
        mItemClickListener = listener;
    }

    @Override
    public void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<MapItem> listener) {
        mItemInfoWindowClickListener = listener;
    }
}
