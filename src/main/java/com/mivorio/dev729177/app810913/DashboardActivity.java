/*
 * Builds its list from two parallel string arrays: dashboard_titles gives each row's text, and
 * dashboard_classes, at the same index, gives the class that row opens.
 */
package com.mivorio.dev729177.app810913;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen's base: lists the app's entries by title. An entry is a screen, which is started,
 * or an action with runIntent(Context), which is run.
 */
public abstract class DashboardActivity extends MivorioActivity {
	protected ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.dashboard_titles)));
	}

	protected void openEntry(int position) {
		// The two arrays must have the same order and length; a row with no class entry throws
		// ArrayIndexOutOfBoundsException.
		String name = getResources().getStringArray(R.array.dashboard_classes)[position];
		try {
			Class<?> entry = Class.forName(name);
			if (android.app.Activity.class.isAssignableFrom(entry)) {
				startActivity(new Intent(this, entry));
			} else {
				// A non-screen entry needs a public no-argument constructor and a public
				// runIntent(Context); any reflective failure, including an exception thrown inside
				// runIntent, ends in an IllegalStateException naming the class.
				entry.getMethod("runIntent", android.content.Context.class).invoke(entry.newInstance(), this);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Entry cannot be opened: " + name, e);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard_main);
	}
}
