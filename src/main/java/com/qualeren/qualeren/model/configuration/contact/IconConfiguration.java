/*
 * Maps a drawable resource name from configuration to a Drawable in the app package.
 */
package com.qualeren.qualeren.model.configuration.contact;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class IconConfiguration {

    private String normal;

    /**
     * Protected so that ContactConfiguration in the same package can call it; an unknown name
     * gives id 0, for which getDrawable throws NotFoundException.
     */
    protected Drawable getDrawable(Context context) {
        Resources resources = context.getResources();
        return resources.getDrawable(resources.getIdentifier(normal, "drawable", context.getPackageName()));
    }
}
