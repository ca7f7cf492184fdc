/*
 * Holds one point of interest as a row of the POIs table, keyed by its code, and builds it from a
 * JSON object tied to its owning Territory. Territory.importTerritories creates these rows and
 * deletes them by territory id.
 */
package com.qualeren.qualeren.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the POI model.
 *
 */
@DatabaseTable(tableName = "POIs")
public class POI {

    // Class fields.
    @DatabaseField(id = true)
    private String code;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String image;
    @DatabaseField
    private String type;
    @DatabaseField
    private double lat;
    @DatabaseField
    private double lon;
    /**
     * Stored as the territory's id in a foreign column, which ORMLite names territoire_id by
     * default; the delete query in Territory filters on that column. Auto-refresh loads the full
     * Territory whenever a POI is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Territory territoire;

    public POI() {
        // Required by ORMLite.
    }

    /**
     * Only code is required: a missing code throws JSONException, a missing lat or lon becomes
     * NaN, and a missing string field becomes an empty string.
     */
    public POI(Territory territory, JSONObject POIJSON) throws JSONException {
        this.territoire = territory;
        this.code = POIJSON.getString("code");
        this.lat = POIJSON.optDouble("lat");
        this.lon = POIJSON.optDouble("lon");
        this.name = POIJSON.optString("name");
        this.image = POIJSON.optString("image");
        this.type = POIJSON.optString("type");
        this.description = POIJSON.optString("description");
    }

    // Getters.
    public Territory getTerritoire() {
        return this.territoire;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public String getImage() {
        return this.image;
    }

    public String getDescription() {
        return this.description;
    }

    public String getType() {
        return this.type;
    }

    public double getLatitude() {
        return this.lat;
    }

    public double getLongitude() {
        return this.lon;
    }
}
