/*
 * A YouTube feed screen built on YouTubeActivityBase. It supplies the channel URL, layout, toolbar
 * title and analytics names, and shows a loading view between the base's loading and loaded
 * callbacks. It also opens a tapped row's video by its video_id column.
 */
package com.mivorio.dev729177.app810913;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

/**
 * The app's YouTube feed: the videos of the channel that its channel URL names.
 */
public class YouTube57130 extends YouTubeActivityBase {
	/**
	 * Shared by every instance of the screen; isParentReachable asks it whether the "material"
	 * theme is available.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.YouTube57130_activity_title);

		// Scrolling down to the end of the list fetches the next page, forced past the 5-minute wait.
		((RecyclerView) findViewById(R.id.list)).addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView list, int dx, int dy) {
				// dy > 0 leaves out upward scrolls, and canScrollVertically(1) is false once the
				// last row is fully shown, so every downward scroll event at the end calls
				// fetchFeed.
				if (dy > 0 && !list.canScrollVertically(1)) {
					fetchFeed(true, true);
				}
			}
		});
	}

	@Override
	protected String getChannelUrl() {
		return getString(R.string.YouTube57130_channel_url);
	}

	// A tap opens the row's video in a YouTube app, else on its web page.
	@Override
	protected void onRowClick(Cursor row) {
		String videoId = row.getString(row.getColumnIndexOrThrow("video_id"));
		IntentHelper.openUrlWithFallback(this, "vnd.youtube:" + videoId, "https://www.youtube.com/watch?v=" + videoId);
	}

	@Override
	protected void onFeedLoading() {
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onFeedLoaded() {
		findViewById(R.id.loading).setVisibility(View.GONE);
	}

	// The menu is inflated before the base looks its refresh item up.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
		// The base's lookup runs only after the inflate above, so the refresh item exists when it
		// is searched for.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.YouTube57130_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "YouTube";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.youtube_main);
	}
}
