/*
 * Builds a shared parking from a JSON object. Car park data comes from its nested carpark object,
 * while the digicode, free slot, area fields and one subscription come from the outer object. The
 * car park's events are parsed into SharedParkingEvent objects and filtered against the current
 * time on request.
 */
package com.qualeren.qualeren.model.sharedparking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedParking implements Serializable {

	private String code;
	private double latitude;
	private double longitude;
	private String phone;
	private String digicode;
	private String name;
	private Boolean freeSlot;
	private int areaLevel;
	private int areaMin;
	private int areaMax;

	private ArrayList<String> subscriptions = new ArrayList<String>();
	private ArrayList<SharedParkingEvent> events = new ArrayList<SharedParkingEvent>();

	public SharedParking(JSONObject object) throws JSONException {
		// getJSONObject and getString throw JSONException when carpark, code, name or digicode is
		// missing, while the opt calls fall back to NaN, an empty string, false or 0.
		JSONObject carPark = object.getJSONObject("carpark");
		code = carPark.getString("code");
		longitude = carPark.optDouble("longitude");
		latitude = carPark.optDouble("latitude");
		phone = carPark.optString("mobile");
		name = carPark.getString("name");

		digicode = object.getString("digicode");
		freeSlot = object.optBoolean("freeSlot");
		areaLevel = object.optInt("areaLevel");
		areaMin = object.optInt("areaMin");
		areaMax = object.optInt("areaMax");

		// Events are read from the carpark object, not the outer one; a missing array leaves the
		// list empty.
		JSONArray eventsArray = carPark.optJSONArray("events");
		if (eventsArray != null) {
			for (int i = 0; i <eventsArray.length(); i++) {
				SharedParkingEvent event = new SharedParkingEvent(eventsArray.getJSONObject(i));
				events.add(event);
			}
		}

		// subscriptions
		addSubscriptionWithObject(object);
	}

	/**
	 * optString returns an empty string rather than null when the key is missing, so a
	 * subscription entry is always added, and a non-empty comment goes on a second line.
	 */
	public void addSubscriptionWithObject(JSONObject o) throws JSONException {
		// parse subscription
		String subName = o.optString("name");
		String subComment = o.optString("comment");
		if (subName != null) {
			if (subComment != null && !subComment.isEmpty()) {
				subName = subName + "\n" + subComment;
			}
			subscriptions.add(subName);
		}
	}

	public String getCode() {
		return code;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public String getDigicode() {
		return digicode;
	}

	public String getPhone() {
		return phone;
	}

	public Boolean isFreeSlot() {
		return freeSlot;
	}

	public int getAreaLevel() {
		return areaLevel;
	}

	public int getAreaMin() {
		return areaMin;
	}

	public int getAreaMax() {
		return areaMax;
	}

	public ArrayList<String> getSubscriptions() {
		return subscriptions;
	}

	/**
	 * Both bounds are exclusive, so an event starting or ending exactly now is left out; each call
	 * returns a new list.
	 */
	public ArrayList<SharedParkingEvent> getCurrentEvents() {
		ArrayList<SharedParkingEvent> currentEvents = new ArrayList<SharedParkingEvent>();

		Date now = new Date();

		for (SharedParkingEvent e : events) {
			if (now.after(e.getStartDate()) && now.before(e.getEndDate())) {
				currentEvents.add(e);
			}
		}

		return currentEvents;
	}
}
