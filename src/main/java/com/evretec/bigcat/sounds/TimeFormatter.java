/*
 * Turns a millisecond position into an m:ss label with a fixed locale, so the digits do not change
 * with the device language.
 */
package com.evretec.bigcat.sounds;

import java.util.Locale;

/**
 * Formats a playback position.
 */
public final class TimeFormatter {

	private TimeFormatter() { }

	/**
	 * Formats a position in milliseconds as minutes and seconds, e.g. 75000 as "1:15".
	 */
	public static String format(int positionMillis) {
		// Negative positions clamp to 0 and partial seconds are dropped, so both 999 and -5 give
		// "0:00". Minutes never roll into hours: 3600000 gives "60:00".
		int seconds = Math.max(positionMillis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
