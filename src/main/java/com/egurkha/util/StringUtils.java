package com.egurkha.util;

public class StringUtils {

	/** True for null, blank and the text "null". */
	public static boolean isNull(String value) {
		return value == null || value.trim().isEmpty() || value.trim().equalsIgnoreCase("null");
	}

	/** Replaces every occurrence of target in source. */
	public static String replace(String source, String target, String replacement) {
		// Literal, not regex; a null source throws NullPointerException.
		return source.replace(target, replacement);
	}
}
