/*
 * Rebuilds the map's items from the local database off the UI thread. doInBackground reads every
 * Parking and POI row through the DAOs from App.getHelper(), hands both lists to
 * MapDataManager.createMapItems and reads the resulting set back into mMapItems. onPostExecute,
 * which AsyncTask runs on the UI thread after doInBackground returns, then passes that set to
 * MapHandler.resetItems.
 */
package com.qualeren.qualeren.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.map.MapDataManager;
import com.qualeren.qualeren.map.MapHandler;
import com.qualeren.qualeren.model.POI;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.map.MapItem;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class UpdateMapItemsTask extends AsyncTask<Void, Void, Void> {

	private static final String LOG_TAG = UpdateMapItemsTask.class.getSimpleName();

	private Context mContext;
	private final MapDataManager mMapDataManager;
	private final MapHandler mMapHandler;

	/**
	 * Written on the background thread and read in onPostExecute; stays null when either query
	 * throws.
	 */
	private Set<MapItem> mMapItems;

	public UpdateMapItemsTask(Context context, MapDataManager mapDataManager, MapHandler handler) {

		mContext = context;
		mMapHandler = handler;
		mMapDataManager = mapDataManager;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.v(LOG_TAG, "Begin task for map items creation.");

		tryCreateMapItems();

		Log.v(LOG_TAG, "Item creation finished.");

		return null;
	}

	private void tryCreateMapItems() {
		try {
			createMapItems();
		} catch (SQLException e) {
			Log.v(LOG_TAG, "An error has occurred during items creation.");
			e.printStackTrace();
		}
	}

	private void createMapItems() throws SQLException {
		Dao<Parking, String> parkingDao = App.getHelper().getParkingDao();
		Dao<POI, String> poiDao = App.getHelper().getPOIDao();
		List<Parking> newParkings;
		List<POI> newPois;

		newParkings = parkingDao.queryForAll();
		newPois = poiDao.queryForAll();

		mMapDataManager.createMapItems(mContext, newParkings, newPois);
		mMapItems = mMapDataManager.getMapItems();
	}

	@Override
	protected void onPostExecute(Void param){
		// A null set means createMapItems failed with SQLException, so the handler keeps its
		// current items.
		if (mMapItems != null) {
			mMapHandler.resetItems(mMapItems);
		}
	}

}
