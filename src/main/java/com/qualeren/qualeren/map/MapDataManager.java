/*
 * Holds the map's items (parking and POI markers) and up to four boolean filters that decide which
 * parking items are visible. createMapItems rebuilds the whole set and filters each parking item
 * as it is added. setFilter changes one filter slot and then re-runs all filters over the current
 * parking items. Readers such as getItem and the filter pass lock the current set, and
 * createMapItems holds that lock until the new set is full.
 */
package com.qualeren.qualeren.map;

import android.content.Context;

import com.qualeren.qualeren.model.POI;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.map.MapItem;
import com.qualeren.qualeren.model.map.POIMapItem;
import com.qualeren.qualeren.model.map.ParkingMapItem;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/***
 * Handles map data like map items and filters
 */
public class MapDataManager {

    /**
     * Replaced, not cleared, by createMapItems; getMapItems hands out this live set itself.
     */
    private Set<MapItem> mMapItems = new HashSet<>();

    /**
     * Slot i pairs with mIsFilterActive[i]. Each field is read with getBoolean on a Parking, so it
     * must be a boolean field of that class; empty slots stay null and are skipped.
     */
    private Field[] mFieldsToFilter = new Field[4];
    private boolean[] mIsFilterActive = new boolean[4];

    private void applyFilterOnAllItem() {
        synchronized (mMapItems) {
            for (MapItem item : mMapItems) {
                if (item instanceof ParkingMapItem) {
                    applyFilter((ParkingMapItem) item);
                }
            }
        }
    }

    /**
     * An item is visible only if every active filter's field is true on its parking; inactive or
     * empty slots count as true. Example: slot 0 active with its field true and slot 1 active with
     * its field false gives hidden; turning slot 1 off gives visible.
     */
    private void applyFilter(ParkingMapItem parkingMapItem) {
        Parking parking = parkingMapItem.getParking();

        boolean visible = true;

        for (int i = 0; i < mFieldsToFilter.length; i++) {
            if (mFieldsToFilter[i] != null) {
                try {
                    visible &= (mIsFilterActive[i]) ? mFieldsToFilter[i].getBoolean(parking) : true;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        parkingMapItem.setVisible(visible);
    }

    /**
     * An index outside 0..3 or a null field is ignored and nothing changes.
     */
    public void setFilter(int filterIndex, Field fieldToFilter, boolean isSelected){
        if (filterIndex < 0 || filterIndex > 3 || fieldToFilter == null) return;
        mFieldsToFilter[filterIndex] = fieldToFilter;
        // Lets getBoolean read non-public fields.
        fieldToFilter.setAccessible(true);
        mIsFilterActive[filterIndex] = isSelected;
        applyFilterOnAllItem();
    }

    public void createMapItems(Context context, List<Parking> newParkings, List<POI> newPois) {
        // The new set is locked before it replaces the old one, so a reader that locks it waits
        // until it is filled.
        Set<MapItem> items = new HashSet<>();
        synchronized (items) {
            mMapItems = items;
            for (Parking parking : newParkings) {
                this.createParkingItem(context, parking);
            }

            for (POI poi : newPois) {
                this.createPoiItem(context, poi);
            }
        }
    }

    private void createParkingItem(Context context, Parking parking) {
        ParkingMapItem item = new ParkingMapItem(context, parking.getLatitude(), parking.getLongitude(), parking);
        // Filtered before being added, so new items follow the current filters; POI items are
        // never filtered.
        applyFilter(item);
        mMapItems.add(item);
    }

    private void createPoiItem (Context context, POI poi) {
        POIMapItem item = new POIMapItem(context, poi.getLatitude(), poi.getLongitude(), poi);
        mMapItems.add(item);
    }

    /**
     * Returns null when no parking item in the set equals p.
     */
    public ParkingMapItem getItem(Parking p) {
        synchronized (mMapItems) {
            for (MapItem m : mMapItems) {
                if(m instanceof ParkingMapItem && m.equals(p)) return (ParkingMapItem) m;
            }
        }
        return null;
    }

    /**
     * Returns the live set, not a copy; MapHandler.resetItems locks it while handing it to the
     * renderer.
     */
    public Set<MapItem> getMapItems(){
        return mMapItems;
    }

}
