package com.qualeren.qualeren.utils;

import android.content.Context;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.qualeren.qualeren.R;

public class SyntaxVerifier {

	/**
	 * Accepts exactly four digits. On a mismatch the field shows the password error.
	 */
	public static boolean verifyPassword(Context context,MaterialEditText textField) {
		return textField.validate("[0-9]{4,4}", context.getString(R.string.password_error));
	}
	
	public static boolean verifyEmail(Context context,MaterialEditText textField) {
		// ^ start of the input
		// [_A-Za-z0-9-\\+]+ any alphanumeric character
		// (\\.[_A-Za-z0-9-]+)* optional dot-separated alphanumeric parts
		// @ @ symbol
		// [A-Za-z0-9-]+ then must follow alpha numeric {a-zA-z0-9}
		// (\\.[A-Za-z0-9]+)* followed with a dot with any alphanumeric character
		// (\\. = .)
		// (\\.[A-Za-z]{2,})$
		return textField.validate("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",context.getText(R.string.invalid_email));
	}
	
	/**
	 * An optional leading plus, then one or more digits. Spaces, dashes and parentheses fail.
	 */
	public static boolean verifyPhone(Context context,MaterialEditText textField) {
		return textField.validate("\\+?[0-9]+",context.getText(R.string.invalid_phone));
	}
	
	/**
	 * Each letter or digit may be followed by a single whitespace. "Ann Marie" passes, but a
	 * leading space, a double space, a hyphen or an accented letter fails.
	 */
	public static boolean verifyFirstName(Context context,MaterialEditText textField) {
		return textField.validate("([a-zA-Z0-9]\\s?)+", context.getString(R.string.first_name_error));
	}

    public static boolean verifyLastName(Context context,MaterialEditText textField) {
        return textField.validate("([a-zA-Z0-9]\\s?)+", context.getString(R.string.last_name_error));
    }
}
