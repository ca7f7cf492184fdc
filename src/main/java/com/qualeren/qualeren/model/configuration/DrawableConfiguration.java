/*
 * Holds a drawable resource name read from configuration and turns it into a Drawable from the
 * app's own package when asked; it is Serializable so it can travel with a serialized section
 * item.
 */
package com.qualeren.qualeren.model.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class DrawableConfiguration implements Serializable {

    private String resource;

    /**
     * Looks the name up as a "drawable" identifier in the context's package and then loads that
     * id; an unknown name gives id 0, for which getDrawable throws NotFoundException.
     */
    public Drawable getDrawable(Context context) {
        Resources resources = context.getResources();
        return resources.getDrawable(resources.getIdentifier(resource, "drawable", context.getPackageName()));
    }
}
