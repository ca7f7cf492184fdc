/*
 * Map item for a parking whose pin depends on zoom: below 13 a shared cluster pin, from 13 a plain
 * pin, and from 15 a pin that may carry an approximate count of free places. The two per-item pins
 * are built once in the constructor from the parking's state at that moment, so later availability
 * changes need a new item. Pin shape is chosen in order: parked car, then costationnement, then
 * version 3.0 with the account feature, then a standard parking. Equality and hashing go by the
 * wrapped parking.
 */
package com.qualeren.qualeren.model.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.map.Pin;
import com.qualeren.qualeren.map.PinBitmapGenerator;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.utils.AvailabilitiesFormatter;

public class ParkingMapItem extends MapItem {
	/**
	 * Shared by all parking items and set only by getPinCluster; until that is called, getIcon
	 * returns null below zoom 13.
	 */
	private static BitmapDescriptor mIconZoomLevel0;
	
	private static final String LOG_TAG = ParkingMapItem.class.getSimpleName();
	
	private final Context mContext;
	private final LatLng mPosition;
	private BitmapDescriptor mIconZoomLevel1;
	private BitmapDescriptor mIconZoomLevel2;
	private Parking mParking;
	/**
	 * Starts true and is only read and written through the accessors; it does not affect the icon.
	 */
	private boolean mVisible;


	public ParkingMapItem(final Context context, final double lat, final double lng, final Parking parking) {
		
		mContext = context;
		mPosition = new LatLng(lat, lng);
		mParking = parking;
		// Both pins read the clock and availability now, so a zoom-2 pin keeps its count even
		// after that count is older than five minutes.
		mIconZoomLevel1 = getPinZoom1();
		mIconZoomLevel2 = getPinZoom2();
		mVisible = true;
	}
	
	private BitmapDescriptor getPinZoom1() {
		int pinColor = getPinColor(); 
		// A parked car wins over every other kind, and the 3.0 pin also needs the account feature.
		return mParking.isCarParkedIn() ? 
				PinBitmapGenerator.getColoredPin(mContext, pinColor, Pin.CAR) : 
				(mParking.isCostationnement() ? PinBitmapGenerator.getColoredPin(mContext, pinColor, Pin.COSTAT_ZOOM1) : 
					(mParking.isParkingVersion3Point0() && App.containsAccountFeature() ?
							PinBitmapGenerator.getColoredPin(mContext, pinColor, Pin.PARKING_3_0_ZOOM1) :
							PinBitmapGenerator.getColoredPin(mContext, pinColor, Pin.PARKING_ZOOM1)));
	}
			
	private BitmapDescriptor getPinZoom2() {
		final int pinColor = getPinColor(); 
		String formattedAvailablePlaces = null;
		// The value stays null when there is no fresh count, and that null selects the
		// NO_AVAILABILITIES variant of the zoom-2 pin.
		if (canDisplayAvailablePlaces()) {
			formattedAvailablePlaces = getFormattedAvailablePlaces();
		}
		return mParking.isCarParkedIn() ?
				PinBitmapGenerator.getColoredPin(mContext, pinColor, Pin.CAR) : 
				(mParking.isCostationnement() ? PinBitmapGenerator.getColoredPin(mContext, pinColor, Pin.COSTAT_ZOOM2) :
					(mParking.isParkingVersion3Point0() && App.containsAccountFeature()) ? 
							(formattedAvailablePlaces == null ?
									PinBitmapGenerator.getColoredPin(mContext, pinColor, Pin.PARKING_3_0_ZOOM2_NO_AVAILABILITIES) :
									PinBitmapGenerator.getNumberedPin(mContext, pinColor, formattedAvailablePlaces, Pin.PARKING_3_0_ZOOM2)) :
					(formattedAvailablePlaces == null ?
							PinBitmapGenerator.getColoredPin(mContext, pinColor, Pin.PARKING_ZOOM2_NO_AVAILABILITIES) :
							PinBitmapGenerator.getNumberedPin(mContext, pinColor, formattedAvailablePlaces, Pin.PARKING_ZOOM2)));
	}
	
	// Availabilities are only shown when updated less than 5 minutes ago
	private boolean canDisplayAvailablePlaces() {
		// -1 means unknown, and 300000 ms is five minutes. For example, a count updated 240000 ms
		// ago is shown, and one updated 360000 ms ago is not.
		return 
				(mParking.getAvailablePlaces() != -1) &&
				(System.currentTimeMillis() - mParking.getPlacesLastUpdatedAt() < 300000L);
	}
	
	private String getFormattedAvailablePlaces() {
		final int availablePlaces = mParking.getAvailablePlaces();
		// The pin shows the value from AvailabilitiesFormatter's approximation, not the exact
		// count.
		final int roundedPlaces = AvailabilitiesFormatter.getAvailabilitiesApproximation(availablePlaces);
		
		return Integer.toString(roundedPlaces);
	}

	public LatLng getPosition() {
		return mPosition;
	}
	
	public Parking getParking() {
		return mParking;
	}

	@Override
	public BitmapDescriptor getIcon(float zoomLevel) {
		// Thresholds are checked from high to low. For example, zoom 16 gives the level-2 pin, 14
		// the level-1 pin and 12 the shared cluster pin.
		if (zoomLevel >= 15.0F) return mIconZoomLevel2; 
		if (zoomLevel >= 13.0F) return mIconZoomLevel1;
		
		return mIconZoomLevel0;
	}
	
	public static BitmapDescriptor getPinCluster(final Context context) {
		// Built with the brand colour on the first call and shared afterwards; the context is only
		// used on that first call.
		if (mIconZoomLevel0 == null) {
			mIconZoomLevel0 = PinBitmapGenerator.getColoredPin(context, context.getResources().getColor(R.color.brand), Pin.PARKING_ZOOM0);
		}
		
		return mIconZoomLevel0;
	}
	
	private int getPinColor() {
		
		final Resources r = mContext.getResources();
		
		// The order sets priority: parked-car colour first, then the red alert, then a custom
		// colour, then the default for the parking kind.
		if (mParking.isCarParkedIn()) {
			return r.getColor(R.color.carMapPinColor);
		}
		
		if (shouldAlertForAvailabilities()) {
			return r.getColor(R.color.redpin);
		} 
		
		String colorString = mParking.getCustomColor();
		
		if (colorString != null && !colorString.isEmpty()) {
			return Color.parseColor(colorString);
		}
		return mParking.isCostationnement() ? r.getColor(R.color.pinCostColor) : 
			( mParking.isParkingVersion3Point0() ?
					r.getColor(R.color.red_3_0) :
					r.getColor(R.color.brand));
	}
	
	/**
	 * True only for a count below 5 that is not -1 and was updated less than five minutes ago, so
	 * 3 fresh places turn the pin red.
	 */
	private boolean shouldAlertForAvailabilities() {
		return (
				(mParking.getAvailablePlaces() < 5) &&
				(mParking.getAvailablePlaces() != -1) &&
				(System.currentTimeMillis() - mParking.getPlacesLastUpdatedAt() < 300000L));
	}
	
	public boolean getVisible() {
		return mVisible;
	}
	
	public void setVisible(final boolean visible) {
		mVisible = visible;
	}
	
	@Override
	public boolean equals(final Object o) {
		boolean result = false;
		
		// An item equals itself, a Parking that its wrapped parking equals, or another item
		// wrapping an equal parking; null is never equal.
		if ((o != null) && (o == this)) {
			result = true;
			
		} else if ((o != null) && (o instanceof Parking)) {
			result = getParking().equals(o);
			
		} else if ((o != null) && (o instanceof ParkingMapItem)) {
			result = getParking().equals(((ParkingMapItem)o).getParking());
		}
		
		return result;
	}

	/**
	 * The wrapped Parking's hash, to stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		return getParking().hashCode();
	}
}
