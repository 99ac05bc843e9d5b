/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads the URL, channel id
 * and page flag, and dispatches to one of three connector calls. It records the refresh time after
 * a full first-page refresh and reports other failures with a toast.
 */
package com.mivorio.dev729177.app810913;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Fetches a YouTube feed into YouTubeContract's provider with YouTubeConnector. The URL's last path
 * segment picks the request: search, playlistItems or channels (the channel's uploads). It
 * broadcasts FEED_STARTING, then FEED_PROCESSED with STARTING false when done, failed or not.
 */
public class YouTubeService extends IntentService {
	public YouTubeService() {
		super("YouTubeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no extras, so it is dropped before any broadcast is sent.
		if (intent == null) {
			return;
		}
		final String url = intent.getStringExtra("URL");
		final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		final boolean nextPage = intent.getBooleanExtra("NEXT_PAGE", false);
		// Taken before the fetch, so every video the provider stamps during it gets a last_update
		// from this moment or later.
		final String refreshTime = DateUtils.getCurrentDateString();

		Intent starting = new Intent("com.mivorio.dev729177.app810913.intent.action.FEED_STARTING");
		starting.putExtra("URL", url);
		sendBroadcast(starting);

		final YouTubeConnector connector = new YouTubeConnector(this);
		final Uri uri = (url == null) ? null : Uri.parse(url);
		// A null URL, or a last segment other than the two below, falls through to searchVideos.
		final String request = (uri == null) ? null : uri.getLastPathSegment();
		boolean fetched;
		if ("playlistItems".equals(request)) {
			fetched = connector.fetchPlaylistItems(uri, channelId, getContentResolver(), nextPage);
		} else if ("channels".equals(request)) {
			fetched = connector.fetchUploadsPlaylist(uri, channelId, getContentResolver(), nextPage);
		} else {
			fetched = connector.searchVideos(uri, channelId, getContentResolver(), nextPage);
		}

		if (fetched) {
			// A whole feed read from its first page: the videos it did not bring back are no
			// longer shown, since the list keeps those updated since this refresh.
			if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false) && !nextPage) {
				// The refresh time is kept per channel, keyed by the channel id as text, such as
				// "42"; with no CHANNEL_ID extra the key is "-1".
				getSharedPreferences("com.mivorio.dev729177.app810913.YouTubeRefreshDates", Context.MODE_PRIVATE)
						.edit().putString(Long.toString(channelId), refreshTime).apply();
			}
		} else if (!connector.statusMessage.equals("")) {
			// A toast needs a looper thread and onHandleIntent runs on a worker, so the toast is
			// posted to the main looper. An empty statusMessage means there is nothing to show.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), connector.statusMessage, Toast.LENGTH_LONG).show();
				}
			});
		}

		Intent processed = new Intent("com.mivorio.dev729177.app810913.intent.action.FEED_PROCESSED");
		processed.putExtra("URL", url);
		processed.putExtra("STARTING", false);
		sendBroadcast(processed);
	}
}
