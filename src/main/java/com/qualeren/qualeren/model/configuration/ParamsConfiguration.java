/*
 * Carries the parameters of a navigation target: a controls flag and a nested content entry whose
 * string resource name is resolved through the application context. TargetConfiguration.makeBundle
 * reads both getters to fill a fragment's arguments.
 */
package com.qualeren.qualeren.model.configuration;

import android.content.res.Resources;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.qualeren.qualeren.App;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
class ParamsConfiguration {

    public boolean getControls() {
        return controls;
    }

    /**
     * Delegates to the nested entry, so content must have been set in the configuration or this
     * call throws NullPointerException.
     */
    public String getContent() {
        return content.getString();
    }

    /**
     * Stays false when the configuration omits the key.
     */
    private boolean controls = false;
    private ContentConfiguration content;

    @JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        setterVisibility = JsonAutoDetect.Visibility.ANY
    )
    private  static class ContentConfiguration {
        private static final String LOG_TAG = ContentConfiguration.class.getName();
        private String prodUrl;
        private String preprodUrl;

        /**
         * Resolves the selected name as a "string" resource in the app package; a zero id means no
         * such resource, and then a verbose log line is written and null is returned instead of
         * throwing.
         */
        public String getString() {
            String res = null;
            String url = "QualeRenDistrib".equals("prod") ? prodUrl : preprodUrl;
            Resources resources = App.getContext().getResources();
            String pkg = App.getContext().getPackageName();
            int resId = resources.getIdentifier(url, "string", pkg);
            if(resId != 0) {
                res = resources.getString(resId);
            } else {
                Log.v(LOG_TAG, "Url : " + url + " has return a res ID == 0");
            }
            return res;
        }
    }
}
