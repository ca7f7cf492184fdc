/*
 * Stand-in for com.gc.materialdesign.views.ProgressBarIndeterminate (MaterialDesign library), which
 * no package registry serves. Written for this project: only what the app uses (inflation from XML
 * and setVisibility). It is a plain horizontal indeterminate ProgressBar; no custom attributes.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarIndeterminate extends ProgressBar {

    public ProgressBarIndeterminate(Context context) {
        this(context, null);
    }

    public ProgressBarIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }
}
