/*
 * A contact text whose displayName is a string resource name, looked up in the caller's package
 * when the contact is shown.
 */
package com.qualeren.qualeren.model.configuration.contact;

import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import timber.log.Timber;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class ContactTextConfiguration {

    /**
     * type is filled by deserialization but not read in this class.
     */
    private String type;
    private String displayName;

    /**
     * Logs the missing name through Timber and then rethrows the same NotFoundException, so the
     * caller still fails but the log shows which key was absent.
     */
    protected String getDisplayName(Context context) {
        try {
            Resources resources = context.getResources();
            return resources.getString(resources.getIdentifier(displayName, "string", context.getPackageName()));
        }
        catch (Resources.NotFoundException rnfe) {
            Timber.e("Missing string resources: " + displayName);
            throw rnfe;
        }

    }
}
