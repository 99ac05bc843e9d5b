package com.mivorio.dev729177.app810913;

import android.net.Uri;

/**
 * Where YouTubeConnector inserts the videos of a channel: the rows that YouTubeContract.Videos lists.
 */
public final class ChannelVideos {
	public static final Uri CONTENT_URI = YouTubeContract.Videos.CONTENT_URI;

	private ChannelVideos() {
	}
}
