/*
 * Holds the shared-parking configuration and the drawable name in telepeagePicto, and turns that
 * name into a drawable resource id with a fixed fallback.
 */
package com.qualeren.qualeren.model.configuration;

import android.content.res.Resources;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.model.configuration.sharedparking.SharedParkingConfiguration;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class VPConfiguration {

    public SharedParkingConfiguration costationnement;
    public String telepeagePicto;

    public SharedParkingConfiguration getSharedParkingConfiguration() {
        return costationnement;
    }

    /**
     * Returns the drawable id for telepeagePicto in the app package; when the name is null or
     * empty, or the lookup throws NotFoundException, it falls back to the fixed id below. A
     * non-empty name with no matching resource yields 0 from getIdentifier, not the fallback.
     */
    public int getTelepeageRes() {
        try {
            if (!TextUtils.isEmpty(telepeagePicto)) {
                return App.getContext().getResources().getIdentifier(telepeagePicto, "drawable", App.getContext().getPackageName());
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // default drawable resource id
        return 2130837754;
    }
}
