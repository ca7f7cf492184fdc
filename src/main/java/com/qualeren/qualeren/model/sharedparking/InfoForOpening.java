/*
 * Holds a phone number, access number, country code and coordinates as strings, which the
 * constructor stores under the field names mobile, da and country.
 */
package com.qualeren.qualeren.model.sharedparking;

public class InfoForOpening {
	private String mobile;
	private String da;
	private String country;
	private String latitude;
	private String longitude;

	public InfoForOpening(String phoneNumber, String accessNumber, String countryCode, String latitude, String longitude) {
		this.mobile = phoneNumber;
		this.da = accessNumber;
		this.country = countryCode;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
