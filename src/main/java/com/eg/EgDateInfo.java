package com.eg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The manager's clock and time zone. */
public class EgDateInfo {

	public Date egetRealDate() {
		return new Date();
	}

	public TimeZone getRealTimeZone() {
		return getTimeZone();
	}

	/** The current time as "dd/MM/yyyy HH:mm:ss"; the flag is not used here. */
	public String egetDate(boolean flag) {
		// A new SimpleDateFormat per call, since instances are not thread-safe; the time is in the
		// default zone.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(egetRealDate());
	}

	public static TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}
}
