/*
 * Stand-in for com.applidium.library.SectionAdapter, a library no package registry serves.
 * Written for this project: a BaseAdapter that flattens sections into one list, each section being
 * an optional header row followed by its rows. Headers and rows are separate view types, so a
 * recycled view is only handed back to the same kind.
 */
package com.applidium.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ROW = 1;

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract Object getRowItem(int section, int row);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract boolean hasSectionHeaderView(int section);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < numberOfSections(); section++) {
            count += (hasSectionHeaderView(section) ? 1 : 0) + numberOfRows(section);
        }
        return count;
    }

    /**
     * Returns {section, row} for a flat position; row is -1 for a section header.
     */
    private int[] locate(int position) {
        for (int section = 0; section < numberOfSections(); section++) {
            if (hasSectionHeaderView(section)) {
                if (position == 0)
                    return new int[]{section, -1};
                position--;
            }
            int rows = numberOfRows(section);
            if (position < rows)
                return new int[]{section, position};
            position -= rows;
        }
        throw new IndexOutOfBoundsException("No item at position " + position);
    }

    @Override
    public Object getItem(int position) {
        int[] location = locate(position);
        return location[1] < 0 ? null : getRowItem(location[0], location[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] location = locate(position);
        if (location[1] < 0)
            return getSectionHeaderView(location[0], convertView, parent);
        return getRowView(location[0], location[1], convertView, parent);
    }
}
