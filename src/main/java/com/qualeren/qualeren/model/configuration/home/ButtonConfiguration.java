/*
 * Describes a button that may nest child buttons of the same type, with a label given as a string
 * resource name, a picto, a target and a switch key. Labels and drawables are resolved from
 * resources on each call, the drawable through PictoConfiguration.
 */
package com.qualeren.qualeren.model.configuration.home;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.qualeren.qualeren.model.configuration.TargetConfiguration;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.ANY)
public class ButtonConfiguration {

    private String displayName;
    private PictoConfiguration displayPicto;
    /**
     * Stays false when the configuration omits it.
     */
    private boolean isAccountRelated = false;
    /**
     * Null when the configuration has no children entry.
     */
    private List<ButtonConfiguration> children;
    private TargetConfiguration target;
    private String switchKey;

    public String getDisplayName(Context context){
        return context.getResources().getString(context.getResources().getIdentifier(displayName, "string", context.getPackageName()));
    }

    public Drawable getDrawable(Context context){
        return displayPicto.getDrawable(context);
    }

    public List<ButtonConfiguration> getChildren(){
        return children;
    }

    public String getSwitchKey(){
        return switchKey;
    }

    public boolean isAccountRelated(){
        return isAccountRelated;
    }

    public TargetConfiguration getTarget(){
        return target;
    }
}
