/*
 * Static UI helpers for hiding the soft keyboard, showing snackbars through SnackbarManager and
 * reading the first-use flag from the app's shared preferences.
 */
package com.qualeren.qualeren.utils;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;

public class Utils {

    public static void hideSoftKeyboard(Activity activity){
        InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to pass, so the keyboard is left as is.
        if(activity.getCurrentFocus() != null) {
        	inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                0);
        }
    }
    
    /**
     * Attaches the snackbar to the given parent view and keeps the default single-line type.
     */
    public static void showSnackBar(Context context, ViewGroup parentView, int res) {
    	SnackbarManager.show(Snackbar.with(context).text(context.getText(res)),parentView);
    }

    public static void showSnackBar(Activity activity, int res) {
        SnackbarManager.show(Snackbar.with(activity).type(SnackbarType.MULTI_LINE).text(activity.getString(res)));
    }

    public static void showSnackBarMultiLines(Activity activity, String text) {
        SnackbarManager.show(Snackbar.with(activity).type(SnackbarType.MULTI_LINE).text(text));
    }

    public static void showSnackBarMultiLines(Activity activity, int res) {
        SnackbarManager.show(Snackbar.with(activity).type(SnackbarType.MULTI_LINE).text(activity.getString(res)));
    }
    /**
     * Shows the fixed request-error message in the default single-line type.
     */
    public static void showSnackBarError(Activity activity) {
        SnackbarManager.show(Snackbar.with(activity).text(R.string.error_during_request));
    }

    /**
     * Defaults to true when the key has never been stored, so this reports first use until
     * something writes false under "FIRST_USE_KEY".
     */
    public static boolean isApplicationFirstUse() {
        return App.getContext().getSharedPreferences().getBoolean("FIRST_USE_KEY", true);
    }
}
