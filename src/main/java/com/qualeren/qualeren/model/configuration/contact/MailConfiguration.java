/*
 * Wraps a single URLConfiguration for a mail contact and returns its resolved string; the URL
 * entry must be present or getURL throws NullPointerException.
 */
package com.qualeren.qualeren.model.configuration.contact;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class MailConfiguration {

    private URLConfiguration URL;

    public String getURL(Context context) {
        return URL.getUrl(context);
    }
}
