package egurkha.reporter;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class ErUtils {

	/** Days from the date ("yyyy-MM-dd HH:mm:ss") to the same date the given months on. */
	public static int getTotalDays(String date, int months) {
		LocalDate from = LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toLocalDate();
		return (int) ChronoUnit.DAYS.between(from, from.plusMonths(months));
	}

	/** Days in the current month. */
	public static int getMaxDaysInMonth() {
		return LocalDate.now().lengthOfMonth();
	}
}
