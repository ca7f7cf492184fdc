/*
 * Holds a section's display name, stored as a string resource name, and its target configuration;
 * getDisplayName resolves the name against the app package each time it is called.
 */
package com.qualeren.qualeren.model.configuration.help;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.qualeren.qualeren.model.configuration.TargetConfiguration;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.ANY)
public class SectionConfiguration {

    private String displayName;
    private TargetConfiguration target;

    public String getDisplayName(Context context) {
        return context.getResources().getString(context.getResources().getIdentifier(displayName, "string", context.getPackageName()));
    }

    public TargetConfiguration getTarget(){
        return target;
    }
}
