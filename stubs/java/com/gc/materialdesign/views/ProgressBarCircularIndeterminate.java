/*
 * Stand-in for com.gc.materialdesign.views.ProgressBarCircularIndeterminate (MaterialDesign
 * library), which no package registry serves. Written for this project: only what the app uses
 * (inflation from XML and setVisibility). It is a plain circular indeterminate ProgressBar; no
 * custom attributes.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarCircularIndeterminate extends ProgressBar {

    public ProgressBarCircularIndeterminate(Context context) {
        this(context, null);
    }

    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
    }
}
