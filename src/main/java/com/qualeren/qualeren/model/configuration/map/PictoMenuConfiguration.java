/*
 * Holds drawable resource names for a menu picto's normal and selected looks, and resolves each
 * one to a Drawable from the app package on every call.
 */
package com.qualeren.qualeren.model.configuration.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class PictoMenuConfiguration {
    public String normal;
    public String selected;

    public Drawable getNormalDrawable( Context context) {
        return context.getResources().getDrawable(context.getResources().getIdentifier(normal, "drawable", context.getPackageName()));
    }

    public Drawable getSelectedDrawable(Context context) {
        return context.getResources().getDrawable(context.getResources().getIdentifier(selected, "drawable", context.getPackageName()));
    }
}
