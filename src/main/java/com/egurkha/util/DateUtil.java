/*
 * Checks strings against a date pattern.
 */
package com.egurkha.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class DateUtil {

	/** True when the whole value parses with the pattern. */
	public static boolean validDate(String value, String pattern) {
		if (value == null) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		// Strict parsing rejects values such as month 13, and the index check rejects trailing
		// text, so "12/12/2026x" fails with dd/MM/yyyy.
		return format.parse(value.trim(), position) != null && position.getIndex() == value.trim().length();
	}
}
