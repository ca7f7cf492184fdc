/*
 * Deserialized drawing data holding a list of directions, each keeping only its points string; the
 * boundary, id and mode keys of a direction are ignored.
 */
package com.qualeren.qualeren.model.itinerary;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

public class Drawing {

    private List<Direction> directions;

    public List<Direction> getDirections() {
        return directions;
    }

    @JsonIgnoreProperties({"boundary","id","mode"})
    public static class Direction {

        private String points;

        public String getPoints() {
            return points;
        }
    }
}
