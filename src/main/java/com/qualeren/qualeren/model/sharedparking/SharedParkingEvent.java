/*
 * Event of a shared parking parsed from JSON, with a cause and start and end dates in the dd/MM/yy
 * HH:mm pattern.
 */
package com.qualeren.qualeren.model.sharedparking;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedParkingEvent implements Serializable {

	private String cause;
	private Date startDate;
	private Date endDate;

	public String getCause() {
		return cause;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public SharedParkingEvent(JSONObject object) throws JSONException {
		cause = object.optString("cause");

		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.FRANCE);

		// start date
		startDate = new Date();
		// A missing or unreadable start keeps the current time set above; a missing key gives an
		// empty string, which fails to parse, and the error is only printed.
		if (object.optString("start") != null) {
			try {
				startDate = dateFormat.parse(object.optString("start"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// end date
		endDate = new Date();
		// The end follows the same rule, so an unreadable end falls at about construction time,
		// and getCurrentEvents no longer counts the event as current afterwards.
		if (object.optString("end") != null) {
			try {
				endDate = dateFormat.parse(object.optString("end"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
}
