/*
 * Formats the current time and parses stored dates with the same pattern, making a fresh
 * SimpleDateFormat on every call so no formatter instance is shared between threads.
 */
package com.mivorio.dev729177.app810913;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date strings the YouTube feed stores. Their format sorts as text, so SQL can compare them.
 */
public final class DateUtils {
	/**
	 * Fixed-width fields from year down to second, so text order matches time order; Locale.US
	 * keeps the digits ASCII whatever the device locale.
	 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private DateUtils() {
	}

	public static String getCurrentDateString() {
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	/** Null when the text is null or not in the format. */
	public static Date parseDate(String date) {
		if (date == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
