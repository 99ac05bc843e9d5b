/*
 * The launcher screen fills in its base classes' hooks: it titles the toolbar with the app's name,
 * sends each list tap to openEntry by row position, and reports itself as a top-level screen with
 * no Up button and no parent names.
 */
package com.mivorio.dev729177.app810913;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/** The home screen, screen 000: the launcher, and the parent of every other screen. */
public class Dashboard000 extends ActionBarListDashboardActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		// The list is looked up in the base onCreate, so the listener can only be set after
		// super.onCreate has run.
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openEntry(position);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isParentReachable() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return new String[0]; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.app_name); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Dashboard"; }
}
