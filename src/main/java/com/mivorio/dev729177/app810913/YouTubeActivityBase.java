/*
 * Base for screens that list one channel's videos, where subclasses supply the channel URL and the
 * loading and loaded hooks. fetchFeed records the channel through the content provider and decides
 * from its last_update whether the feed is stale. If it is, fetchFeed starts YouTubeService and
 * registers a receiver for the FEED_PROCESSED broadcast, which stamps last_update and hides the
 * refresh indicator when the service reports the channel done. A loader with id 1 queries the
 * channel's videos and hands each cursor to swapCursor. onPause drops both receivers and stops the
 * service, while onResume registers the start receiver again and calls fetchFeed.
 */
package com.mivorio.dev729177.app810913;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	int accentColor = -1;
	/**
	 * Row id taken from the URI that fetchFeed's insert returns; it is -1 until then and serves as
	 * channel_id for the loader and the update calls.
	 */
	private long channelId = -1;
	/**
	 * Registered only while a fetch is running, and it ignores broadcasts for other channels. A
	 * STARTING extra of true shows the indicator; otherwise the run has finished, so it hides the
	 * indicator, unregisters itself and records the current time as the channel's last_update.
	 */
	public class YouTubeResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String url = intent.getStringExtra("URL");
			final boolean starting = intent.getBooleanExtra("STARTING", false);

			if (intent.getAction().equals("com.mivorio.dev729177.app810913.intent.action.FEED_STARTING")) {
				YouTubeActivityBase.this.showRefreshing();
				return;
			}

			if (url == null) return;
			if (!url.equals(channelUrl)) return;

			if (!starting) {
				YouTubeActivityBase.this.hideRefreshing();

				YouTubeActivityBase.this.unregisterResponseReceiver();

				// fetchFeed compares against this timestamp to skip fetches within five minutes of
				// it.
				final String updateTime = DateUtils.getCurrentDateString();

				ContentResolver contentResolver = YouTubeActivityBase.this.getContentResolver();

				ContentValues values = new ContentValues();
				values.put("last_update", updateTime);

				contentResolver.update(YouTubeContract.Channels.CONTENT_URI, values,
						"_id=?",
						new String[] { Long.toString(channelId) }
				);
			} else {
				YouTubeActivityBase.this.showRefreshing();
			}
		}
	};

	/**
	 * Listens for FEED_STARTING for this channel and only shows the indicator; it is registered
	 * from onCreate and onResume and removed in onPause.
	 */
	public class YouTubeStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String url = intent.getStringExtra("URL");

			if (url == null) return;
			if (!url.equals(channelUrl)) return;

			YouTubeActivityBase.this.showRefreshing();
		}
	};

	/**
	 * This screen's channel. onCreate sets it, and both receivers compare against it.
	 */
	private String channelUrl = null;
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;

	private void registerStartReceiver() {
		// The guard keeps onCreate followed by onResume from registering a second receiver.
		if (startReceiver != null) return;

		IntentFilter startFilter = new IntentFilter("com.mivorio.dev729177.app810913.intent.action.FEED_STARTING");
		startFilter.addCategory(Intent.CATEGORY_DEFAULT);

		startReceiver = new YouTubeStartReceiver();
		registerReceiver(startReceiver, startFilter);		
	}

	protected abstract String getChannelUrl();

	public final void fetchFeed(boolean forceRefresh, boolean nextPage) {
		// A registered response receiver means a fetch is still running. Later calls, including
		// the one from onResume right after onCreate, do nothing until that fetch finishes.
		if (responseReceiver != null) return;
		if (channelUrl == null) return;
		if (channelUrl.equals("")) return;

		final ContentResolver contentResolver = getContentResolver();

		ContentValues values = new ContentValues();
		values.put("title", channelUrl);
		values.put("link", channelUrl);

		// The returned URI's id becomes channelId below, and that row is read back to decide
		// whether to fetch.
		final Uri channelUri = contentResolver.insert(YouTubeContract.Channels.CONTENT_URI, values);

		final String nowString = DateUtils.getCurrentDateString();

		boolean fetch = false;

		Cursor cursor =
				contentResolver.query( channelUri,
						null, null, null, null);

		// If the query yields no row, fetch stays false and channelId keeps its old value.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				channelId = ContentUris.parseId(channelUri);
				if (forceRefresh) {
					fetch = true;
				} else {
					int columnIndex = cursor.getColumnIndexOrThrow(
							"last_update");

					String updateTimeString = cursor.getString(columnIndex);
					if (updateTimeString == null) {
						fetch = true;
					} else if (updateTimeString.equals("")) {
						fetch = true;
					} else {
						Date updateTime = DateUtils.parseDate(updateTimeString);
						if (updateTime == null) {
							fetch = true;
						} else {
							// A feed counts as fresh for five minutes after last_update. An update
							// at 10:00 gives a cutoff of 10:05, so a call at 10:03 compares
							// positive and skips, while one at 10:06 compares negative and
							// fetches. If either date is null, result stays -1 and a fetch
							// happens.
							Calendar timeOut = Calendar.getInstance();

							timeOut.setTime(updateTime);
							timeOut.add(Calendar.MINUTE, 5);

							Date cutoff = timeOut.getTime();

							Date timeNow = DateUtils.parseDate(nowString);

							int result = -1;
							if ((cutoff != null) && (timeNow != null)) {
								result = cutoff.compareTo(timeNow);
							}

							if (result >= 0) {
								fetch = false;
							} else {
								fetch = true;
							}
						}
					}
				}

				cursor.close();
			}
		}

		if (fetch) {
			if (!forceRefresh) {
				onFeedLoading();
			}

			IntentFilter responseFilter = new IntentFilter("com.mivorio.dev729177.app810913.intent.action.FEED_PROCESSED");
			responseFilter.addCategory(Intent.CATEGORY_DEFAULT);

			responseReceiver = new YouTubeResponseReceiver();
			registerReceiver(responseReceiver, responseFilter);

			// Clearing last_update before the service runs means a run stopped early leaves an
			// empty value, which forces a fetch on the next call.
			values = new ContentValues();
			values.put("last_update", "");

			contentResolver.update((YouTubeContract.Channels.CONTENT_URI), values,
					"_id=?",
					new String[] { ("" + channelId) });

			Intent intent = new Intent(this, YouTubeService.class);
			intent.putExtra("URL", channelUrl);
			intent.putExtra("CHANNEL_ID", channelId);
			intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
			intent.putExtra("NEXT_PAGE", nextPage);
			startService(intent);
		}
		else
		{
			unregisterResponseReceiver();
		}
	}

	protected abstract void onFeedLoaded();

	protected abstract void onFeedLoading();

	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}		
	}

	public final void forceRefresh() {
		fetchFeed(true, false);
	}

	private boolean refreshPending;
	private MenuItem refreshItem;

	/**
	 * Without the menu item yet, the request is remembered in refreshPending and replayed by
	 * onCreateOptionsMenu.
	 */
	protected final void showRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}	

	/**
	 * Calls onFeedLoaded every time, including from onPause when no fetch ran.
	 */
	protected final void hideRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		onFeedLoaded();
		refreshPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		channelUrl = getChannelUrl();

		if (this.accentColor == -1) {
			this.accentColor = AnalyticsHelper.getAccentColor(this);
		}

		registerStartReceiver();

		// Runs before initLoader so that channelId is set when onCreateLoader builds its
		// selection.
		fetchFeed(false, false);

		if (channelUrl != null) {
			if (!channelUrl.equals("")) {
				getSupportLoaderManager().initLoader(1, null, this);
			}
		}

		AdManager.loadDefaultAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		final String[] projection =
			{
				"_id",
				"title",
				"video_id",
				"description",
				"pubdate",
				"thumb"
			};

		final String channelIdStr = Long.toString(channelId);

		String selection = "channel_id = ?";
		String[] selectionArgs = new String[] { channelIdStr };

		// An optional time saved under the channel id string narrows the query to videos whose
		// last_update is at or after it. Without one, all of the channel's videos are returned in
		// the provider's default order.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev729177.app810913.YouTubeRefreshDates", Context.MODE_PRIVATE);

		String refreshTime = null;

		if (prefs != null) {
			refreshTime = prefs.getString(channelIdStr, null);
		}

		if (refreshTime != null) {
			selection += " AND last_update >= ?";
			selectionArgs = new String[]  { channelIdStr, refreshTime };
		}

		return
			new android.support.v4.content.CursorLoader(
				this,   // Parent activity context
				YouTubeContract.Videos.CONTENT_URI, // Table to query
				projection,                          // Projection to return
				selection,                           // Selection clause
				selectionArgs,                       // Selection arguments
				null                                 // Sort order
			);
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		refreshItem = menu.findItem(R.id.refresh);
		if (refreshPending) {
			showRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadDefaultAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // The Loader has finished.  (Swap in updated data)
		final int id = loader.getId();

		// Loader 1 is the only loader this class starts; other ids are ignored.
		switch (id) {
			case 1:
				swapCursor(cursor);
				break;
			default:
				break;
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				forceRefresh();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}

		unregisterResponseReceiver();
		
		// The response receiver is already gone, so the finish broadcast of a stopped run is never
		// handled. last_update then stays empty, and the fetchFeed call in onResume fetches again.
		hideRefreshing();

		Intent service = new Intent(this, YouTubeService.class);
		stopService(service);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerStartReceiver();
		fetchFeed(false, false);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}
}
