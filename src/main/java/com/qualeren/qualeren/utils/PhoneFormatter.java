/*
 * Strips spaces and parentheses from a phone number and prefixes "tel:".
 */
package com.qualeren.qualeren.utils;

public final class PhoneFormatter {
	
	public static String intentFormattedPhone(String phone) {
		phone = phone.replace(" ", "");
		phone = phone.replace("(", "");
		phone = phone.replace(")", "");
		return "tel:"+phone;
	}

}
