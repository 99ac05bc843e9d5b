package com.mivorio.dev729177.app810913;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

/**
 * The app's YouTube feed: the videos of the channel that its channel URL names.
 */
public class YouTube57130 extends YouTubeActivityBase {
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.YouTube57130_activity_title);
	}

	@Override
	protected String getChannelUrl() {
		return getString(R.string.YouTube57130_channel_url);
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
