/*
 * Describes where a menu or contact entry leads: a template name that maps to a Fragment class,
 * optional content, and optional parameters. getTarget picks the fragment through a static lookup
 * table. makeBundle packs the content, the controls flag and the resolved URL under the TARGET_*
 * keys for that fragment's arguments.
 */
package com.qualeren.qualeren.model.configuration;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.qualeren.qualeren.fragment.AboutFragment;
import com.qualeren.qualeren.fragment.ContactFragment;
import com.qualeren.qualeren.fragment.HelpFragment;
import com.qualeren.qualeren.fragment.HomeMapFragment;
import com.qualeren.qualeren.fragment.ItineraryFragment;
import com.qualeren.qualeren.fragment.PayByPhoneFragment;
import com.qualeren.qualeren.fragment.WebViewFragment;

import java.util.HashMap;
import java.util.Map;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class TargetConfiguration {

    /**
     * Bundle keys written by makeBundle; a receiving fragment must read the same constants.
     */
    public final static String TARGET_URL = "target_url";
    public final static String TARGET_CONTENT = "target_content";
    public final static String TARGET_CONTROLS = "target_controls";

    private String template;
    private String content;
    private ParamsConfiguration parameters;

    /**
     * Shared by all instances, filled once in the static initializer and only read afterwards;
     * "menu_info" and "list" both map to AboutFragment.
     */
    private final static Map<String, Class<? extends Fragment>> targetMap = new HashMap<>();

    static {
        targetMap.put("parkingsMap", HomeMapFragment.class);
        targetMap.put("contact", ContactFragment.class);
        targetMap.put("help", HelpFragment.class);
        targetMap.put("webView", WebViewFragment.class);
        targetMap.put("itinerary", ItineraryFragment.class);
        targetMap.put("menu_info", AboutFragment.class);
        targetMap.put("list", AboutFragment.class);
        targetMap.put("pay_by_phone", PayByPhoneFragment.class);
    }

    /**
     * Returns null for a template absent from the table, such as "coStationnement", which isCoStat
     * recognizes instead.
     */
    public Class<? extends Fragment> getTarget() {
        return targetMap.get(template);
    }

    /**
     * The comparison is case sensitive, and a null template throws NullPointerException.
     */
    public boolean isCoStat() {
        return template.equals("coStationnement");
    }

    public String getTemplate() {
        return template;
    }
    public String getContent() {
        return content;
    }
    public ParamsConfiguration getParams() {
        return parameters;
    }
    /**
     * Trace: with parameters null, controls is stored as false and the URL as null; with
     * parameters holding controls true, controls is true and the URL comes from the string
     * resource lookup, which may itself be null when that lookup finds id 0.
     */
    public Bundle makeBundle() {
        Bundle b = new Bundle();
        b.putString(TARGET_CONTENT, getContent());
        b.putBoolean(TARGET_CONTROLS, getParams() != null && getParams().getControls());
        b.putString(TARGET_URL, getParams() != null ? getParams().getContent() : null);
        return b;
    }
}
