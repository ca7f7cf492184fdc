/*
 * Builds a state-dependent drawable from two optional drawable resource names, resolving them
 * against the app package on each call.
 */
package com.qualeren.qualeren.model.configuration.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.ANY)
public class PictoConfiguration {
    private String normal;
    private String highlighted;

    public Drawable getDrawable(Context context) {
        StateListDrawable stateDrawable = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so the selected picture is
        // added before the enabled one and a selected, enabled view shows the highlighted
        // drawable. With both names null the result has no states.
        if(highlighted != null) {
            stateDrawable.addState(new int[]{android.R.attr.state_selected}, context.getResources().getDrawable(context.getResources().getIdentifier(highlighted, "drawable", context.getPackageName())));
        }
        if(normal != null) {
            stateDrawable.addState(new int[]{android.R.attr.state_enabled}, context.getResources().getDrawable(context.getResources().getIdentifier(normal, "drawable", context.getPackageName())));
        }
        return stateDrawable;
    }
}
