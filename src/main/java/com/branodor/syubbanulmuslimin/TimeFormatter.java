/*
 * Uses integer division only, so parts of a second are dropped: 999 ms gives "0:00". Locale.US
 * keeps the digits ASCII whatever the device locale.
 */
package com.branodor.syubbanulmuslimin;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, for example 0:00 or 12:05, and as h:mm:ss from one
 * hour on.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			// For 3725000 ms the code gives 3725 s, then 1 h, 3725 / 60 % 60 = 2 min and 3725 % 60
			// = 5 s, so the result is "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
