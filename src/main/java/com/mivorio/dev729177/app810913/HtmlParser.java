/*
 * Turns the status page into a DownloadResult: Html.fromHtml strips the markup, the text is split
 * on commas into at most seven fields, and the first six must parse as integers.
 */
package com.mivorio.dev729177.app810913;

import android.text.Html;

/**
 * Reads a Shoutcast server's status page, /7.html, whose body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song.
 */
public final class HtmlParser {
	private HtmlParser() {
	}

	/** Answers a live stream's status fetch. */
	public interface MetadataCallback {
		void found(DownloadResult result);

		/** The status page at url could not be read; the code says why (see MetadataFetchTask). */
		void onDownloadFailed(String url, int code);
	}

	/** The status in the page, or null when it holds no status line. */
	static DownloadResult parseStatus(String html) {
		// The limit of 7 keeps commas in the song title inside the last field:
		// "5,1,9,100,30,128,Hello, World" gives the title "Hello, World".
		String[] values = Html.fromHtml(html).toString().trim().split(",", 7);
		// Six fields are enough; a page with no title field gets an empty name.
		if (values.length < 6) {
			return null;
		}
		DownloadResult result = new DownloadResult();
		try {
			result.currentListeners = Integer.parseInt(values[0].trim());
			result.online = Integer.parseInt(values[1].trim());
			result.peakListeners = Integer.parseInt(values[2].trim());
			result.maxListeners = Integer.parseInt(values[3].trim());
			result.totalListeners = Integer.parseInt(values[4].trim());
			result.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			// One non-numeric count rejects the whole page rather than giving a partly filled
			// status.
			return null;
		}
		result.streamName = values.length > 6 ? values[6].trim() : "";
		return result;
	}
}
