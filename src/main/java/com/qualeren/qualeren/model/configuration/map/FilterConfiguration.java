/*
 * Links a configured filter to a field of Parking by name through reflection, and resolves its
 * display name from string resources; the picto is returned as read.
 */
package com.qualeren.qualeren.model.configuration.map;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.qualeren.qualeren.model.Parking;

import java.lang.reflect.Field;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.ANY)
public class FilterConfiguration {
    public String filterName;
    public String displayName;
    public PictoMenuConfiguration displayPicto;

    /**
     * getDeclaredField finds only fields declared on Parking itself; an unknown or null filterName
     * throws, which is caught, and the method returns null.
     */
    public Field getFilterField() {
        Field field = null;
        try {
            field = Parking.class.getDeclaredField(filterName);
        } catch (Exception e) {
            // unknown filter name: no matching Parking field
        }
        return field;

    }

    public PictoMenuConfiguration getDisplayPicto() {
        return displayPicto;
    }

    public String getDisplayName(Context context) {
        return context.getString(context.getResources().getIdentifier(displayName, "string", context.getPackageName()));
    }
}
