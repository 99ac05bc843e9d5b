package com.mivorio.dev729177.app810913;

import android.net.Uri;

/** Prepares the web screens' links for the intents that hand them to other apps. */
public final class UriIntents {
	private UriIntents() {
	}

	/**
	 * The link for an intent. The flags are the screens' codes per kind of link (5432, 5418,
	 * 5383); nothing in the app reads a meaning from them, so the link goes out as the page gave it.
	 */
	public static Uri withFlags(Uri uri, int flags) {
		return uri;
	}

	/** The link with its scheme in lower case, as other apps' intent filters match it. */
	public static Uri toExternalUri(Uri uri) {
		return uri.normalizeScheme();
	}
}
