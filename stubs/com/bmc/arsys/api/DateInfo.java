// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date without a time, held as a Julian day number (day 2440588 is 1970-01-01). Years before 1 are BC
 * (year 0 = 1 BC), converted through java.util.GregorianCalendar.
 */
public class DateInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int EPOCH_DAY = 2440588;
	private final int value;

	public DateInfo(int julianDay) {
		this.value = julianDay;
	}

	public DateInfo(int year, int month, int day) {
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.clear();
		if (year <= 0) {
			cal.set(Calendar.ERA, GregorianCalendar.BC);
			cal.set(Calendar.YEAR, 1 - year);
		} else {
			cal.set(Calendar.YEAR, year);
		}
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		this.value = (int) (Math.floorDiv(cal.getTimeInMillis(), 86400000L) + EPOCH_DAY);
	}

	public int getValue() {
		return value;
	}

	/** The date as a calendar in UTC at midnight. */
	public GregorianCalendar GetDate() {
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis((value - (long) EPOCH_DAY) * 86400000L);
		return cal;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DateInfo && ((DateInfo) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
