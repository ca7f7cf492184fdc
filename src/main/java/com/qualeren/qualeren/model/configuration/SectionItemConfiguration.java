/*
 * A single menu entry made of an icon configuration and a title resource name that is turned into
 * localized text on demand. It and its DrawableConfiguration icon are Serializable, so an entry
 * can be written with Java serialization.
 */
package com.qualeren.qualeren.model.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class SectionItemConfiguration implements Serializable {

    public DrawableConfiguration icon;
    private String itemTitle;

    /**
     * Resolves itemTitle as a "string" resource in the caller's package; SectionConfiguration
     * overrides this to use headerTitle instead.
     */
    public String getDisplayTitle(Context context) {
        Resources resources = context.getResources();
        return resources.getString(resources.getIdentifier(itemTitle, "string", context.getPackageName()));
    }
    public DrawableConfiguration getIcon() {
        return icon;
    }
}
