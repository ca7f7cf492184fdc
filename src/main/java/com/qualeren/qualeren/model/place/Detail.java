/*
 * Jackson binding for a place-details response that keeps the status and the result's latitude and
 * longitude, ignoring the fields listed in the annotations.
 */
package com.qualeren.qualeren.model.place;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties({"html_attributions"})
public class Detail {
	private String status;
	private Result result;
	
	// Reads through result, geometry and location, so it throws NullPointerException if any of
	// them was absent from the response.
	public double getLatitude() {
		return result.geometry.location.lat;
	}
	
	public double getLongitude() {
		return result.geometry.location.lng;
	}
	
	@JsonIgnoreProperties(value={"address_components", "adr_address", "formatted_address", "formatted_phone_number", "icon", "id", "international_phone_number", "name", "opening_hours", "permanently_closed", "photos", "place_id", "reference", "scope", "types", "alt_ids", "price_level", "rating", "reviews", "types", "url", "utc_offset", "vicinity", "website"})
	private static class Result {
		private Geometry geometry;
		
		@JsonIgnoreProperties(value={"viewport"})
		private static class Geometry {
			private Loc location;
			
			private static class Loc {
				private double lat;
				private double lng;
			}
		}

	}
}
