/*
 * Turns millisecond play positions into m:ss text.
 */
package com.mivorio.dev729177.app810913;

import java.util.Locale;

/** Formats play positions. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as minutes and seconds: 65000 gives "1:05". */
	public static String format(int millis) {
		int seconds = millis / 1000;
		// Minutes are not capped at 59, so 3725000 gives "62:05"; leftover milliseconds are
		// dropped.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
