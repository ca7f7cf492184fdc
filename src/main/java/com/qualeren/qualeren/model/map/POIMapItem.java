/*
 * Map item for a point of interest that stores the POI and its position and builds its pin once in
 * the constructor, so getIcon returns the same bitmap at every zoom level. The pin shape follows
 * the POI type, and the colour follows the territory's custom colour or else the brand colour.
 */
package com.qualeren.qualeren.model.map;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.map.Pin;
import com.qualeren.qualeren.map.PinBitmapGenerator;
import com.qualeren.qualeren.model.POI;

public class POIMapItem extends MapItem {
	private static final String LOG_TAG = POIMapItem.class.getSimpleName();

	private final LatLng mPosition;
	private final POI mPOI;
	private Context mContext;
	private BitmapDescriptor mIcon;
	
	public POIMapItem(Context context, double lat, double lng, POI poi) {
		mPosition = new LatLng(lat, lng);
		mPOI = poi;
		mContext = context;
		// Must run after mContext and mPOI are set, since getPoiIcon reads both.
		mIcon = getPoiIcon();
	}

	@Override
	public BitmapDescriptor getIcon(float zoomLevel) {
		return mIcon;
	}

	public LatLng getPosition() {
		return mPosition;
	}
	
	public BitmapDescriptor getPoiIcon() {
		Pin pin = Pin.BAT;
		String type = mPOI.getType();
		String colorString = mPOI.getTerritoire().getCustomColor();
		int colorInt = mContext.getResources().getColor(R.color.brand);
		
		// Matching is case sensitive; an unknown type keeps the default BAT pin and is only
		// logged.
		if (type.equals("tour"))
		{
			pin = Pin.BAT;
		}
		else if (type.equals("oeuvre"))
		{
			pin = Pin.ART;
		}
		else if  (type.equals("commerce"))
		{
			pin = Pin.SHOP;
		}
		else
		{
			Log.v(LOG_TAG, "POI UNKNOWN = " + type);
		}
		
		// A non-empty custom colour replaces the brand colour; Color.parseColor throws
		// IllegalArgumentException on a string it cannot read.
		if (colorString != null && !colorString.isEmpty()) {
			colorInt = Color.parseColor(colorString);
		}
		
		return PinBitmapGenerator.getColoredPin(mContext, colorInt, pin);
	}

	public POI getPOI() {
		return mPOI;
	}

	public String getTitle() {
		return mPOI.getName();
	}

	
}
