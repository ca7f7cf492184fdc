/*
 * Holds a production and a preproduction string resource name and turns the selected one into the
 * actual URL text from the app package.
 */
package com.qualeren.qualeren.model.configuration.contact;

import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class URLConfiguration {

    private String prodUrl;
    private String preprodUrl;

    /**
     * Looks the selected name up as a "string" resource; an unknown name gives id 0 and getString
     * throws NotFoundException, whereas ParamsConfiguration returns null in that case.
     */
    public String getUrl(Context context) {
        String url = "QualeRenDistrib".equals("prod") ? prodUrl : preprodUrl;
        Resources resources = context.getResources();
        String pkg = context.getPackageName();
        return resources.getString(resources.getIdentifier(url, "string", pkg));
    }

}
