/*
 * Binding for a list of place predictions and their status.
 */
package com.qualeren.qualeren.model.place;

import java.util.List;

public class Places {
	private List<Place> predictions;
	private String status;

	public List<Place> getPlaces() {
		return predictions;
	}
}
