package egurkha.reporter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ErUtils {

	/** Days from the date ("yyyy-MM-dd HH:mm:ss") to the same date the given months on. */
	public static int getTotalDays(String date, int months) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Both ends in UTC, so no daylight shift changes the count.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(format.parse(date));
		long from = calendar.getTimeInMillis();
		calendar.add(Calendar.MONTH, months);
		// Example: "2026-01-31 00:00:00" plus one month clamps to February 28, giving 28.
		return (int) ((calendar.getTimeInMillis() - from) / (24L * 3600 * 1000));
	}

	/** Days in the current month. */
	public static int getMaxDaysInMonth() {
		// Uses the default time zone and the current date.
		return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
