/*
 * A menu section that extends a single item with a header title, a list of child items and an
 * unfolded flag the UI changes at runtime. Its display title comes from headerTitle and overrides
 * the item title lookup in SectionItemConfiguration.
 */
package com.qualeren.qualeren.model.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY,
    setterVisibility = JsonAutoDetect.Visibility.ANY
)
public class SectionConfiguration extends SectionItemConfiguration {

    private List<SectionItemConfiguration> sectionItems;
    private String headerTitle;
    /**
     * Expansion state kept in memory, false until setUnfolded is called.
     */
    private boolean mIsUnfolded;

    public boolean isUnfolded() {
        return mIsUnfolded;
    }

    public void setUnfolded(boolean isUnfolded) {
        mIsUnfolded = isUnfolded;
    }

    /**
     * Uses headerTitle rather than the inherited itemTitle as the string resource name; an unknown
     * name yields id 0 and getString throws NotFoundException.
     */
    @Override
    public String getDisplayTitle(Context context) {
        Resources resources = context.getResources();
        return resources.getString(resources.getIdentifier(headerTitle, "string", context.getPackageName()));
    }

    public List<SectionItemConfiguration> getSectionItems() {
        return sectionItems;
    }
}
