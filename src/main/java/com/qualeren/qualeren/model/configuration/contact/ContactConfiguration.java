/*
 * One contact entry: a title and an optional subtitle resolved from string resources, a pictogram
 * resolved from a drawable resource, and a navigation target. Text and image resolution are
 * delegated to ContactTextConfiguration and IconConfiguration, whose lookup methods are protected
 * and reachable from this package.
 */
package com.qualeren.qualeren.model.configuration.contact;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.qualeren.qualeren.model.configuration.TargetConfiguration;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class ContactConfiguration {

    private ContactTextConfiguration title;
    private ContactTextConfiguration subtitle;
    private IconConfiguration displayPicto;
    private TargetConfiguration target;

    /**
     * title is required here; unlike subtitle, it has no null check.
     */
    public String getTitle(Context context) {
        return title.getDisplayName(context);
    }

    /**
     * subtitle is optional, so a missing entry gives null rather than an exception.
     */
    public String getSubtitle(Context context) {
        return subtitle == null ? null : subtitle.getDisplayName(context);
    }

    public Drawable getImage(Context context) {
        return displayPicto.getDrawable(context);
    }

    public TargetConfiguration getTarget() {
        return target;
    }
}
