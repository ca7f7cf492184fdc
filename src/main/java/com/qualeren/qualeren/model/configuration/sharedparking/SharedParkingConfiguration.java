/*
 * Holds the lost-password URL configuration and passes it the context to produce the URL string.
 */
package com.qualeren.qualeren.model.configuration.sharedparking;

import android.content.Context;

import com.qualeren.qualeren.model.configuration.contact.URLConfiguration;

public class SharedParkingConfiguration {

    public URLConfiguration lostPasswordURL;

    public String getLostPasswordURL(Context context) {
        return lostPasswordURL.getUrl(context);
    }
}
