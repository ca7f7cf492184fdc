/*
 * Imports territories and their points of interest from a JSON array into the local database, and
 * looks up territory names by id. importTerritories parses the array and prepares one delete
 * statement, then passes each entry, that statement and its shared argument to updateTerritoire.
 * updateTerritoire clears the territory's POIs and then either removes the territory or saves it
 * and recreates its POIs. The deleted flag comes only from JSON and is not a stored column.
 */
package com.qualeren.qualeren.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.qualeren.qualeren.App;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the Territory model.
 *
 */
@DatabaseTable(tableName = "territories")
public class Territory {

  private final static String LOG_TAG = Territory.class.getSimpleName();

    // Class fields.
    @DatabaseField(id = true)
    private int territoire_id;
    @DatabaseField
    private String territoire_name;
    @DatabaseField
    private String customColor;
    @DatabaseField
    private String logoFilename;
    /**
     * Not annotated, so it is never persisted; a Territory read back from the database has it
     * false.
     */
    private boolean deleted;

    public Territory() {
        // Required by ORMLite.
    }

    /**
     * A missing territoire_id throws JSONException; a missing is_deleted counts as false, and
     * missing strings become empty.
     */
    public Territory(JSONObject territoryJSON) throws JSONException {
        this.territoire_id =  territoryJSON.getInt("territoire_id");
        this.territoire_name = territoryJSON.optString("territoire_name");
        this.customColor = territoryJSON.optString("custom_color");
        this.logoFilename = territoryJSON.optString("logo_filename");
        this.deleted = territoryJSON.optBoolean("is_deleted", false);
    }

    // Getters.
    public int getTerritoireId() {
        return this.territoire_id;
    }
    public String getName() { return this.territoire_name; }
    public String getCustomColor() { return this.customColor; }
    public boolean hasBeenDeleted() { return this.deleted; }

    public static void importTerritories(String data) throws Exception {
        JSONArray territoriesArray = new JSONArray(data);

        if (territoriesArray != null) {
            Dao<POI, String> POIDao = App.getHelper().getPOIDao();

            DeleteBuilder<POI, String> deletePOIBuilder = POIDao.deleteBuilder();
            // One prepared delete is reused for every territory; updateTerritoire sets this
            // argument to each territory's id before running it.
            SelectArg selectPOIArg = new SelectArg();
            deletePOIBuilder.where().eq("territoire_id", selectPOIArg);
            PreparedDelete<POI> deletePOIQuery = deletePOIBuilder.prepare();

            JSONObject territoryJSON;

            for (int i = 0; i < territoriesArray.length(); i++) {
                // Each entry is handled in its own try, so a malformed entry or a database error
                // is printed and the loop goes on with the next one.
                try {
                    territoryJSON = territoriesArray.getJSONObject(i);
                    Territory.updateTerritoire(territoryJSON, deletePOIQuery, selectPOIArg);
                } catch (Exception e) {
                  e.printStackTrace();
                }
            }
        }
    }

    private static void updateTerritoire(JSONObject territoryDictionary, PreparedDelete<POI> deletePOIQuery, SelectArg selectPOIArg) throws JSONException, SQLException {

        Dao<Territory, Integer> territoryDao = App.getHelper().getTerritoryDao();
        Dao<POI, String> POIDao = App.getHelper().getPOIDao();

        Territory territory = new Territory(territoryDictionary);

        // POIs are removed first, so a deleted territory leaves no POIs behind and an updated one
        // ends up with exactly the POIs in its pois array. If one of those fails to parse, the
        // POIs created before it stay stored.
        selectPOIArg.setValue(territory.getTerritoireId());
        POIDao.delete(deletePOIQuery);

        if (territory.hasBeenDeleted()) {
            territoryDao.delete(territory);
        } else {
            territoryDao.createOrUpdate(territory);

            JSONArray POIArray = territoryDictionary.optJSONArray("pois");

            if (POIArray != null) {
                JSONObject POIJSON;

                for (int j = 0; j < POIArray.length(); j++) {
                    POIJSON = POIArray.getJSONObject(j);

                    POI poi = new POI(territory, POIJSON);
                    POIDao.create(poi);
                }
            }
        }
    }

    /**
     * Retrieves the name of the territory corresponding to this id or null.
     * 
     * @param id The id.
     * @return The name or null.
     */
    public static String getTerritoryNameFromId(int id) {

    // Only the name column is queried; with no matching row or on SQLException, the result stays
    // null.
    String result = null;

      try {
        List<Territory> territories =
            App.getHelper().getTerritoryDao().queryBuilder().selectColumns("territoire_name")
                .where().eq("territoire_id", id).query();

        if (territories.size() > 0) {
          result = territories.get(0).getName();
        }
      } catch (SQLException e) {}

    return result;
  }
}
