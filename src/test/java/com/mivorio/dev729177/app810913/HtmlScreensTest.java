/*
 * Exercises the two HTML screens, Html122566 and Html94987, each a WebView opened on an asset
 * page. Links are tested by calling the screen's WebViewClient.shouldOverrideUrlLoading directly:
 * true means the screen handled the link by starting an activity or showing a toast, false means
 * the WebView loads it. Started activities are read back from the shadow activity. checkActivities
 * switches whether a start with no matching app throws, which reaches the toast paths. Screens are
 * opened through HomeAboutMarketTest.tap, so the home list's intents are covered too.
 */
package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup runs the activity up to visible, so the WebView already has its first URL.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static WebView web(Activity screen) {
		return (WebView) screen.findViewById(R.id.webView1);
	}

	private static boolean click(Activity screen, String url) {
		// Reads the client the screen installed; calling it directly skips the WebView's own
		// loading.
		WebViewClient client = shadowOf(web(screen)).getWebViewClient();
		return client.shouldOverrideUrlLoading(web(screen), url);
	}

	private static Intent page(Class<?> screen, String page) {
		// NAVIGATION_PAGE gives the page path inside the screen's asset folder, with a leading
		// slash.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(IntentHelper.NAVIGATION_PAGE, page);
	}

	@Test
	public void homeOpensEachScreenOnItsStartPage() throws Exception {
		Html122566 archive = open(Html122566.class, HomeAboutMarketTest.tap("HTML Archive"));
		assertEquals("HTML Archive", archive.getSupportActionBar().getTitle());
		assertEquals("file:///android_asset/Html122566/index.html", web(archive).getUrl());
		Html94987 guide = open(Html94987.class, HomeAboutMarketTest.tap("HTML Guide"));
		assertEquals("HTML Guide", guide.getSupportActionBar().getTitle());
		assertEquals("file:///android_asset/Html94987/index.html", web(guide).getUrl());
		// Opening an asset throws IOException if the file is missing, so this proves the pages the
		// links name exist.
		for (String asset : new String[] {"Html122566/index.html", "Html122566/page2.html", "Html94987/page2.html"}) {
			app.getAssets().open(asset).close();
		}
	}

	@Test
	public void internalLinksOpenASubPageThroughTheNavigationExtra() {
		Html94987 guide = open(Html94987.class, HomeAboutMarketTest.tap("HTML Guide"));
		// The link's host names the target screen and its path names the page, so this opens
		// Html122566 on page2.
		assertTrue(click(guide, "mivorio://Html122566/page2.html"));
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(Html122566.class.getName(), next.getComponent().getClassName());
		assertEquals("file:///android_asset/Html122566/page2.html", web(open(Html122566.class, next)).getUrl());
		assertEquals("file:///android_asset/Html94987/page2.html", web(open(Html94987.class, page(Html94987.class, "/page2.html"))).getUrl());
		// A path that climbs out with ".." is refused, and the screen falls back to its index
		// page.
		assertEquals("file:///android_asset/Html94987/index.html", web(open(Html94987.class, page(Html94987.class, "/../x/page2.html"))).getUrl());

		// A link naming an unknown screen is still consumed: nothing starts, and a toast names the
		// link.
		assertTrue(click(guide, "mivorio://NoSuchScreen/page2.html"));
		assertNull(shadowOf(guide).getNextStartedActivity());
		assertEquals("Failed to open mivorio://NoSuchScreen/page2.html", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Each row is a link, the action and data of the intent it should start, and the toast shown
	 * when nothing can take it. In the first row, "+1%20555%200100" loses its spaces to become
	 * "+15550100", whose "+" is then encoded as "%2B".
	 */
	private static final String[][] ROUTES = {
		{"tel:+1%20555%200100", Intent.ACTION_DIAL, "tel:%2B15550100", "No dialer available to call this number"},
		{"mailto:hello@example.com", Intent.ACTION_VIEW, "mailto:hello@example.com", "No email app is set up"},
		{"geo:0,0?q=Berlin", Intent.ACTION_VIEW, "geo:0,0?q=Berlin", "No app found to show this place on a map"},
		{"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "No app found to open this store link"}};

	@Test
	public void linksGoToTheAppsForTheirKindOrToastWhenNoneCanTakeThem() {
		for (Activity screen : new Activity[] {open(Html122566.class, HomeAboutMarketTest.tap("HTML Archive")),
				open(Html94987.class, HomeAboutMarketTest.tap("HTML Guide"))}) {
			for (String[] route : ROUTES) {
				// false lets the start succeed so the intent can be read back; true makes the same
				// start throw, bringing up the toast.
				shadowOf(app).checkActivities(false);
				assertTrue(click(screen, route[0]));
				Intent intent = shadowOf(screen).getNextStartedActivity();
				assertEquals(route[1], intent.getAction());
				assertEquals(route[2], intent.getDataString());
				shadowOf(app).checkActivities(true);
				assertTrue(click(screen, route[0]));
				assertEquals(route[3], ShadowToast.getTextOfLatestToast());
			}
		}
		// smsto and sms are routed to different actions, SENDTO and VIEW.
		shadowOf(app).checkActivities(false);
		Html94987 guide = open(Html94987.class, HomeAboutMarketTest.tap("HTML Guide"));
		assertTrue(click(guide, "smsto:5550100"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(guide).getNextStartedActivity().getAction());
		assertTrue(click(guide, "sms:5550100"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(guide).getNextStartedActivity().getAction());
	}

	@Test
	public void aPlainLinkStaysInHtml94987AndGoesOutOfHtml122566() {
		Html94987 guide = open(Html94987.class, HomeAboutMarketTest.tap("HTML Guide"));
		// Html94987 lets the WebView load web links itself, so nothing starts.
		assertFalse(click(guide, "https://www.example.com/"));
		assertNull(shadowOf(guide).getNextStartedActivity());

		Html122566 archive = open(Html122566.class, HomeAboutMarketTest.tap("HTML Archive"));
		// Html122566 keeps its own asset pages in the WebView but sends web links out. It lowers
		// the scheme's case, so "HTTPS" arrives as "https".
		assertFalse(click(archive, "file:///android_asset/Html122566/page2.html"));
		assertTrue(click(archive, "HTTPS://www.example.com/"));
		Intent out = shadowOf(archive).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://www.example.com/", out.getDataString());
		shadowOf(app).checkActivities(true);
		assertTrue(click(archive, "https://www.example.com/"));
		assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsAndShowsProgressWhileAPageLoads() {
		Html122566 archive = open(Html122566.class, HomeAboutMarketTest.tap("HTML Archive"));
		Html94987 guide = open(Html94987.class, HomeAboutMarketTest.tap("HTML Guide"));
		// refreshItem is the menu item each screen keeps, and selecting it reloads the page once.
		assertTrue(archive.onOptionsItemSelected(archive.refreshItem));
		assertTrue(guide.onOptionsItemSelected(guide.refreshItem));
		assertEquals(1, shadowOf(web(archive)).getReloadInvocations());
		assertEquals(1, shadowOf(web(guide)).getReloadInvocations());

		WebViewClient client = shadowOf(web(guide)).getWebViewClient();
		// Page start expands the item's action view as a progress sign, and page finish collapses
		// it.
		client.onPageStarted(web(guide), "file:///android_asset/Html94987/page2.html", null);
		assertTrue(guide.refreshItem.isActionViewExpanded());
		client.onPageFinished(web(guide), "file:///android_asset/Html94987/page2.html");
		assertFalse(guide.refreshItem.isActionViewExpanded());
	}

	@Test
	public void backWalksTheWebViewHistoryFirst() {
		Html94987 guide = open(Html94987.class, HomeAboutMarketTest.tap("HTML Guide"));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With an empty history, back does not call goBack; its return value is not checked here.
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(0, shadowOf(web(guide)).getGoBackInvocations());
		// Two entries give the WebView a page to go back to, so back is consumed and goBack runs
		// once.
		shadowOf(web(guide)).pushEntryToHistory("file:///android_asset/Html94987/index.html");
		shadowOf(web(guide)).pushEntryToHistory("file:///android_asset/Html94987/page2.html");
		assertTrue(guide.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(web(guide)).getGoBackInvocations());
	}

	@Test
	public void aDownloadStartsTheViewerForItsType() {
		Html122566 archive = open(Html122566.class, HomeAboutMarketTest.tap("HTML Archive"));
		// The listener is called directly with a PDF's address and MIME type, and the viewer
		// intent must carry both.
		shadowOf(web(archive)).getDownloadListener().onDownloadStart("https://www.example.com/files/guide.pdf",
				"agent", "attachment", "application/pdf", 1024);
		Intent viewer = shadowOf(archive).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals("https://www.example.com/files/guide.pdf", viewer.getDataString());
	}

	@Test
	public void aScreenRecreatedAfterARotationKeepsItsViewsState() {
		Bundle state = new Bundle();
		// Runs the whole setup and then saves state, as happens before a rotation; the views'
		// bundle must be present.
		Robolectric.buildActivity(Html94987.class, HomeAboutMarketTest.tap("HTML Guide")).setup().saveInstanceState(state);
		assertNotNull(state.getBundle("android:viewHierarchyState"));
	}
}
