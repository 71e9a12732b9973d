/*
 * Turns milliseconds into clock text. The hour field is dropped below one hour, and negative
 * values are clamped to 0:00.
 */
package com.almevio.mamamookpop;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour up.
 */
public class TimeFormatter {
	public static String format(int ms) {
		if(ms < 0){
			return "0:00";
		}
		// Sub-second parts are truncated: 3725999 ms gives 3725 s, which is 1 h, 2 min and 5 s, so
		// "1:02:05".
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if(hours > 0){
			// Locale.US keeps Western digits whatever the device locale.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
