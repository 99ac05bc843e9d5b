/*
 * Names the provider's authority and the content URIs of its two tables. YouTubeProvider's URI
 * matcher is built from the same AUTHORITY, so a URI from here resolves to the channels or videos
 * table.
 */
package com.mivorio.dev729177.app810913;

import android.net.Uri;

/**
 * The YouTube feed's content provider: its channels and their videos.
 */
public final class YouTubeContract {
	public static final String AUTHORITY = "com.mivorio.dev729177.app810913.youtube";

	private YouTubeContract() {
	}

	/** Columns _id, title, link (unique) and last_update. */
	public static final class Channels {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
	}

	/** Columns _id, channel_id, video_id, title, description, pubdate, thumb and last_update. */
	public static final class Videos {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
	}
}
