/*
 * Abstract cluster item for the map: each subclass supplies a zoom-dependent icon, and each item
 * lazily keeps one marker wrapper.
 */
package com.qualeren.qualeren.model.map;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;
import com.qualeren.qualeren.map.HomeMapClusterRenderer;

/*
 * Generic map item kind of parkings and POIs
 */
public abstract class MapItem implements ClusterItem {

	private HomeMapClusterRenderer.MarkerWithPosition mMarkerWithPosition = null;
	
	public abstract BitmapDescriptor getIcon(float zoomLevel);
	
	/**
	 * Later calls reuse that wrapper and only swap in the given marker, so there is one wrapper
	 * object per item.
	 */
	public HomeMapClusterRenderer.MarkerWithPosition getMarkerWithPosition(final Marker marker) {
		if(mMarkerWithPosition == null) {
			mMarkerWithPosition = new HomeMapClusterRenderer.MarkerWithPosition(marker);
			return mMarkerWithPosition;
		} 
		mMarkerWithPosition.setMarker(marker);
		return mMarkerWithPosition;
	}
}
