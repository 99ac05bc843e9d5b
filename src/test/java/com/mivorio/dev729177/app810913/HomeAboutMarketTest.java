/*
 * Checks the home list's About and rate entries and the link helper behind them. tap opens the
 * dashboard, clicks an entry by its text and returns the activity intent that click started, which
 * the About test then uses to build that screen. checkActivities(true) makes Robolectric throw
 * when no activity can take an intent, which is how the failure toasts are reached.
 */
package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAboutMarketTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Static so HtmlScreensTest can reach its screens the same way; each call builds a new
	 * dashboard. Items are matched with equals against the adapter's items, and the click passes a
	 * null view with position and id both i.
	 */
	static Intent tap(String title) {
		Dashboard000 home = Robolectric.buildActivity(Dashboard000.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return shadowOf(home).getNextStartedActivity();
			}
		}
		// Reached when no adapter item equals the title.
		throw new AssertionError("No entry " + title);
	}

	@Test
	public void homeOpensAboutWhichShowsItsTextsAndLinks() {
		Intent intent = tap("About");
		assertEquals(About61574.class.getName(), intent.getComponent().getClassName());
		About61574 about = Robolectric.buildActivity(About61574.class, intent).setup().get();
		assertEquals("About", about.getSupportActionBar().getTitle());
		assertEquals("Mivorio Studio", ((TextView) about.findViewById(R.id.name)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.description)).getText().toString().contains("hello@example.com"));
		// The aboutUsGooglePlus row is gone from the layout, not just invisible.
		assertEquals(View.GONE, about.findViewById(R.id.aboutUsGooglePlus).getVisibility());

		about.findViewById(R.id.aboutUsTwitter).performClick();
		Intent view = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://twitter.com/example", view.getDataString());

		about.findViewById(R.id.aboutUsWebsite).performClick();
		assertEquals(Intent.ACTION_SENDTO, shadowOf(about).getNextStartedActivity().getAction());

		// From here a start with no matching activity throws, so both clicks below end in a toast.
		shadowOf(app).checkActivities(true);
		about.findViewById(R.id.aboutUsTwitter).performClick();
		assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
		about.findViewById(R.id.aboutUsWebsite).performClick();
		assertEquals("Failed to open mailto:hello@example.com", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void marketEntryOpensTheStoreOfTheDevice() {
		assertEquals("market://details?id=com.mivorio.dev729177.app810913", tap("Rate this app").getDataString());
		// The store address follows the device manufacturer, so each value set here gives a
		// different scheme.
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/android?p=com.mivorio.dev729177.app810913", tap("Rate this app").getDataString());
		ShadowBuild.setManufacturer("samsung");
		assertEquals("samsungapps://ProductDetail/com.mivorio.dev729177.app810913",
				tap("Rate this app").getDataString());
	}

	@Test
	public void storeLinksFallBackAndToastWhenNothingOpensThem() {
		shadowOf(app).checkActivities(true);
		IntentHelper.openUrlWithFallback(app, "market://details?id=x", "http://play.google.com/store/apps/details?id=x");
		assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
		// A path with no "id=" yields an empty id, and an empty id yields no alternate store
		// address.
		assertEquals("", IntentHelper.extractAppId("developer?name=x"));
		assertEquals(null, IntentHelper.getAlternateStoreUrl(app, "details?id="));
		// Upper-case HTTPS still counts as a plain web link, so the scheme check ignores case.
		assertFalse(IntentHelper.needsSpecialHandling("HTTPS://example.com"));
		assertTrue(IntentHelper.needsSpecialHandling("tel:123"));
	}
}
