/*
 * Static checks and conversions for links met in the web screens. The scheme decides whether a
 * link is the app's own, loads in place or leaves the app, and the display helpers turn a link
 * into short readable text.
 */
package com.mivorio.dev729177.app810913;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tells the web screens' links apart and turns them into text to show. */
public final class UriChecks {
	/** The scheme of links to the app's own screens, such as "mivorio://Html94987/page2.html". */
	static final String INTERNAL_SCHEME = "mivorio";

	private static final int MAX_DISPLAY_LENGTH = 60;

	private UriChecks() {
	}

	public static boolean isInternalLink(Uri uri) {
		// getScheme() is null for a relative link, and equalsIgnoreCase(null) gives false, so such
		// a link is never internal.
		return INTERNAL_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	/** The link as a reader sees it, with its escapes decoded. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A display string cut to fit a toast. */
	public static String formatDisplayString(String text) {
		// Keeps 57 characters and adds three dots, so the result is never longer than 60; a
		// 75-character link becomes its first 57 characters plus "...".
		return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
	}

	/** The tel: link with the number's spaces, dashes and brackets taken out. */
	public static Uri toPhoneUri(Uri uri) {
		// Only the part after "tel:" is stripped, so "tel:(555) 123-4567" gives "tel:5551234567".
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}

	/** True for the app's own pages and blank pages; web links go to a browser. */
	public static boolean shouldLoadInWebView(Uri uri) {
		return "file".equalsIgnoreCase(uri.getScheme()) || "about".equalsIgnoreCase(uri.getScheme());
	}
}
