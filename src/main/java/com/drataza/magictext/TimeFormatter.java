/*
 * Three static formatters turn a decimal string of epoch milliseconds into text, differing in
 * pattern and locale handling. All parse with Long.parseLong, so a non-numeric input throws
 * NumberFormatException. Only getStringDate accepts null or empty input, and only the other two
 * trim.
 */
package com.drataza.magictext;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats the epoch milliseconds that the providers, the backup folders and the server hand over.
 */
public class TimeFormatter {

	/**
	 * Date and time of a message, e.g. "2026-12-16 09:30"; "" when there is no date.
	 */
	public static String getStringDate(String millis) {
		if (millis == null || millis.length() == 0) {
			return "";
		}
		// The pattern is fixed whatever the locale and is applied in the device's default time
		// zone.
		return android.text.format.DateFormat.format("yyyy-MM-dd kk:mm", Long.parseLong(millis)).toString();
	}

	/**
	 * The time in the user's locale, as a backup folder's name is shown.
	 */
	public static String strToLocaleTime(String millis) {
		// The input is trimmed first, so surrounding spaces parse; the result uses the default
		// locale's medium date and time.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(Long.parseLong(millis.trim())));
	}

	/**
	 * The long date of a server field in epoch milliseconds. Throws when the field is not a number.
	 */
	public static String getEDateLong(String serverField) {
		// Gives the long date only, with no time of day.
		return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(Long.parseLong(serverField.trim())));
	}
}
