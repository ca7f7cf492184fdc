/*
 * Holds the configured filter list and a suffix that picks the garage booking icon.
 */
package com.qualeren.qualeren.model.configuration.map;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.ANY)
public class VPMenuParkingConfiguration {

    public static final String ICON_BASE_NAME = "parking_detail_booking_parking_icon_";
    public String garageBookingIconSuffixe;
    public List<FilterConfiguration> filters;

    public List<FilterConfiguration> getFilterConfigurations(){
        return filters;
    }

    /**
     * A suffix 'x' gives the drawable name 'parking_detail_booking_parking_icon_x'; the returned
     * id is 0 when no such drawable exists.
     */
    public int getGarageBookingIconResId(Context context){
        String iconName = ICON_BASE_NAME+ garageBookingIconSuffixe;
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

}
