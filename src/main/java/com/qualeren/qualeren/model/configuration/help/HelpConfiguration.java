/*
 * Turns a configured list of help page numbers into pairs of resource ids by building resource
 * names from each number and looking them up in the app package at call time. getHelpPages keeps
 * the configured order and calls getHelpPage once per number, while HelpPage only carries the two
 * ids.
 */
package com.qualeren.qualeren.model.configuration.help;

import android.content.Context;
import android.content.res.Resources;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, setterVisibility = JsonAutoDetect.Visibility.ANY)
public class HelpConfiguration {

    private static final String TEXT_PREFIX = "help_page";
    private static final String TEXT_SUFFIX = "_text";

    private static final String BASE_NAME = "help_page_";

    /**
     * Page numbers as read from configuration; getHelpPages iterates this list directly, so it
     * must be set before that call.
     */
    public List<Integer> helpPages;

    public class HelpPage {
        private int drawableResId;
        private int stringResId;

        public HelpPage(int drawableResource, int stringResource) {
            this.drawableResId = drawableResource;
            this.stringResId = stringResource;
        }

        public int getDrawableResId() {
            return drawableResId;
        }

        public int getStringResId() {
            return stringResId;
        }
    }

    public List<HelpPage> getHelpPages(Context context) {
        List<HelpPage> pages = new ArrayList<>(helpPages.size());
        for (Integer pageId : helpPages) {
            pages.add(getHelpPage(context, pageId));
        }
        return pages;
    }

    /**
     * Page 3 resolves drawable 'help_page_3' and string 'help_page3_text', because the string name
     * has no underscore before the number. getIdentifier returns 0 for a name with no matching
     * resource.
     */
    private HelpPage getHelpPage(Context context, Integer pageID) {
        String drawableName = BASE_NAME + pageID;
        String stringName = TEXT_PREFIX + pageID + TEXT_SUFFIX;
        Resources resources = context.getResources();
        int drawableResourceID = resources.getIdentifier(drawableName, "drawable", context.getPackageName());
        int stringResourceID = resources.getIdentifier(stringName, "string", context.getPackageName());
        return new HelpPage(drawableResourceID, stringResourceID);
    }
}
