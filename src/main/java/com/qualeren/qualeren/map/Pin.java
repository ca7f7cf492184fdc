/*
 * Lists each marker type as a pair of drawables: icon is drawn on top, and mask is the shape that
 * PinBitmapGenerator tints with a color and uses to size the final bitmap. Parking pins come in
 * zoom-level variants, several of which share an icon and differ only in mask. The POI pins
 * follow.
 */
package com.qualeren.qualeren.map;

import com.qualeren.qualeren.R;

public enum Pin {
    /* Parking pins */
    PARKING_ZOOM0(R.drawable.map_marker_0_green_filled, R.drawable.map_marker_0_green),
    PARKING_ZOOM1(R.drawable.map_marker_1_green_filled, R.drawable.map_marker_1_green),
    PARKING_ZOOM2(R.drawable.map_marker_2_green_filled, R.drawable.map_marker_2_green),
    PARKING_ZOOM2_NO_AVAILABILITIES(R.drawable.map_marker_2_no_availabilites_filled, R.drawable.map_marker_2_green),
    COSTAT_ZOOM1(R.drawable.map_marker_costat_1,R.drawable.map_marker_costat_1_mask),
    COSTAT_ZOOM2(R.drawable.map_marker_costat_2,R.drawable.map_marker_costat_2_mask),
    //Parking pins for 3.0 filters
    PARKING_3_0_ZOOM1(R.drawable.map_marker_1_green_filled, R.drawable.map_marker_1_green_3_0),
    PARKING_3_0_ZOOM2(R.drawable.map_marker_2_green_filled, R.drawable.map_marker_2_green_3_0),
    PARKING_3_0_ZOOM2_NO_AVAILABILITIES(R.drawable.map_marker_2_no_availabilites_filled, R.drawable.map_marker_2_green_3_0),

    /* POI pins */
    CAR(R.drawable.map_car_ic, R.drawable.map_car_mask),
    SHOP(R.drawable.map_marker_ic_shop, R.drawable.map_marker_shop_mask),
    ART(R.drawable.map_marker_ic_art, R.drawable.map_marker_art_mask),
    BAT(R.drawable.map_marker_ic_bat, R.drawable.map_marker_bat_mask)
    ;

    /**
     * Drawable resource ids, decoded with BitmapFactory.decodeResource in PinBitmapGenerator.
     */
    public int icon;
    public int mask;

    Pin(int icon, int mask) {
        this.icon = icon;
        this.mask = mask;
    }
}
