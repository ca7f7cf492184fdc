/*
 * Models an itinerary search response read by Jackson. A rod node holds an attributes object (rod
 * id and result) and a routes tree, which is kept as an org.json JSONObject. An error string sits
 * beside it.
 */
package com.qualeren.qualeren.model.itinerary;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe permettant de représenter un résultat de recherche d'itinéraire
 */
public class SearchRod {

    private static class Attributes {
        private String rodid;
        private String result;
    }

    private static class Rod {
        @JsonProperty("@attributes")
        private Attributes attr;
        private JSONObject routes;

        // Appelé par Jackson pour convertir le noeud "routes" en JSONObject
        private void setRoutes(JsonNode result) {
            // Turns the Jackson tree back into text and parses it again with org.json; if that
            // fails, routes is null.
            try {
                routes = new JSONObject(result.toString());
            } catch (JSONException e) {
                routes = null;
            }
        }
    }

    private Rod rod;
    private String error;

    public String getError() {
        return error;
    }

    /**
     * This and the getters below read through rod, and the two attribute getters also read through
     * rod.attr, so those objects must have been filled in.
     */
    public String getResult() {
        return rod.attr.result;
    }

    public String getRodId() {
        return rod.attr.rodid;
    }

    public JSONObject getRoutes() {
        return rod.routes;
    }
}
