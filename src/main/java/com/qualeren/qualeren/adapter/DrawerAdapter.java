/*
 * Adapts a list of drawer items for the material drawer. A DrawerManager.MenuItem is flattened
 * into its own row followed by one row per child. setDrawerItems builds mCount, the running row
 * total after each top-level item, and getCount and getItem both depend on it.
 * notifyDataSetChanged rebuilds mCount before notifying, so any change to the list or to a menu's
 * child count must be followed by that call to keep positions correct.
 */
package com.qualeren.qualeren.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mikepenz.materialdrawer.adapter.BaseDrawerAdapter;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.qualeren.qualeren.DrawerManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class DrawerAdapter extends BaseDrawerAdapter {

    /**********************/
    /**** ATTRIBUTES ******/
    /**********************/
    /*** Context ***/
    private Context mContext;
    /*** Layout Inflater ***/
    private LayoutInflater mInflater;
    /*** Drawer items ***/
    private ArrayList<IDrawerItem> mDrawerItems;
    /**
     * Running totals of flattened rows: items [A, Menu with 2 children, B] give [1, 4, 5].
     */
    private ArrayList<Integer> mCount;
    private LinkedHashSet<String> mTypeMapper;

    /**********************/
    /**** CONSTRUCTOR *****/
    /**********************/
    public DrawerAdapter(Activity activity) {
        this(activity, null);
    }

    public DrawerAdapter(Activity activity, ArrayList<IDrawerItem> drawerItems) {
        this.mContext = activity;
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mDrawerItems=new ArrayList<>();
        // A null list is replaced by the fresh empty list, so mDrawerItems and mCount are never
        // null after construction.
        setDrawerItems(drawerItems == null ? mDrawerItems : drawerItems);
    }

    /**********************/
    /**** DATA SOURCE *****/
    /**********************/
    /**
     * @return the context assigned to this adapter
     */
    public Context getContext() {
        return mContext;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView check isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Positions past the end are reported as disabled before getItem is called.
        return position < getCount() && ((IDrawerItem) getItem(position)).isEnabled();
    }

    @Override
    public int getCount() {
        // The total row count is the last running total, or 0 when there are no items.
        return mCount.size() == 0 ? 0 : mCount.get(mCount.size() - 1);
    }

    @Override
    public Object getItem(int position) {
        if(position >= 0 && position < getCount()) {
            int index = 0;
            // Finds the first top-level item whose running total is greater than the position.
            // With [1, 4, 5], position 2 lands on index 1.
            while(position >= mCount.get(index)){++index;}
            if (mDrawerItems.get(index) instanceof DrawerManager.MenuItem) {
                DrawerManager.MenuItem menu = (DrawerManager.MenuItem) mDrawerItems.get(index);
                // Counts back from the end of the menu's block. With 2 children and total 4,
                // position 1 gives -1 (the menu row itself), position 2 gives child 0, and
                // position 3 gives child 1.
                int i = menu.getCount() - (mCount.get(index) - position);
                if (i >= 0) {
                    return menu.get(i);
                }
            }
            return mDrawerItems.get(index);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    /**********************/
    /**** ITEMS SOURCE *****/
    /**********************/
    /**
     * @return the current set of drawer items
     */
    @Override
    public ArrayList<IDrawerItem> getDrawerItems() {
        return mDrawerItems;
    }

    /**
     * Set the drawer items for this adapter. New target item list will be re-bind to this adapter.
     * @param target the new list of drawer items
     */
    public void setDrawerItems(ArrayList<IDrawerItem> target) {
        mDrawerItems = target;
        mCount = new ArrayList<>();
        int count = 0;
        if(null != target){
            for (int i = 0;  i < mDrawerItems.size(); i ++){
                // Each top-level item adds one row, and a menu also adds one row per child.
                ++count;
                if(mDrawerItems.get(i) instanceof DrawerManager.MenuItem){
                    count += ((DrawerManager.MenuItem)mDrawerItems.get(i)).getCount();
                }
                mCount.add(i, count);
            }
        }
        this.mapTypes();
    }

    @Override
    public void notifyDataSetChanged() {
        // Recomputes the running totals from the current list before the base class tells the list
        // view to redraw.
        this.setDrawerItems(mDrawerItems);
        super.notifyDataSetChanged();
    }

    @Override
    public LinkedHashSet<String> getTypeMapper() {
        return mTypeMapper;
    }

    @Override
    public void setTypeMapper(LinkedHashSet<String> typeMapper) {
        this.mTypeMapper = typeMapper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IDrawerItem menuItem = (IDrawerItem)getItem(position);
        // Each drawer item builds or rebinds its own view.
        return menuItem.convertView(mInflater, convertView, parent);
    }
}
