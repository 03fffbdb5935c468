package com.egurkha.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeZoneUtil {

	/** The time, read in the pattern in fromZoneId, written in the same pattern in toZoneId; unchanged when it does not parse. */
	public String convertTimeZone(String time, String pattern, String fromZoneId, String toZoneId) {
		// Example: "10:00", pattern "HH:mm", from "UTC" to "Asia/Kolkata" gives "15:30". An
		// unknown zone id becomes GMT.
		SimpleDateFormat in = new SimpleDateFormat(pattern);
		in.setTimeZone(TimeZone.getTimeZone(fromZoneId));
		SimpleDateFormat out = new SimpleDateFormat(pattern);
		out.setTimeZone(TimeZone.getTimeZone(toZoneId));
		try {
			return out.format(in.parse(time));
		} catch (ParseException e) {
			return time;
		}
	}
}
