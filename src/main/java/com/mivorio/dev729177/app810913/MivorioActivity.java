/*
 * onCreate runs a fixed sequence: the subclass's setContentView, then the toolbar when the
 * subclass enables it and the layout has one, then a posted call to onDelayedAdLoad. The abstract
 * hooks let each screen declare its layout, whether Up is shown and which parent screens Up goes
 * to. Up, in onOptionsItemSelected, tries the parent names in order and opens the first class that
 * loads.
 */
package com.mivorio.dev729177.app810913;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the subclass's layout, its toolbar and Up navigation to the parent
 * screen, and schedules the delayed ad load once after creation.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, which finds nothing until the layout is set.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			// The Up arrow appears only on screens that report a reachable parent.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Posting to this thread's queue runs the ad load after onCreate returns rather than
		// during it; a screen finished in between skips it.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(resId);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			for (String name : getParentClassNamesArray()) {
				try {
					Intent intent = new Intent(this, Class.forName(name));
					// CLEAR_TOP with SINGLE_TOP brings back the parent already in the back stack
					// instead of stacking a new copy, and finish() removes this screen.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
					return true;
				} catch (ClassNotFoundException e) {
					// The next name is tried.
				}
			}
		}
		// Reached when Up is off, when no parent name loads, or for any other item.
		return super.onOptionsItemSelected(item);
	}

	/** Called once after creation, when the screen may load its ads. */
	public void onDelayedAdLoad() {
	}

	/** Called with the toolbar's colour and its title's colour, -1 for none. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Tells whether a screen runs under a theme family; the app's AppCompat themes are "material". */
	public static class ThemeChecker {
		public boolean isAvailable(Activity activity, String family) {
			TypedValue value = new TypedValue();
			// Only the "material" family can be true, and only when the screen's theme defines
			// colorPrimary.
			return "material".equals(family)
					&& activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		}
	}
}
