/*
 * Robolectric tests of the Twitter20782 screen, opened with the intent HomeAboutMarketTest.tap
 * builds, with twitter4j pointed at a local TwitterApiServer through system properties. Each test
 * writes a JSON array of tweets to a temp file that the server reads, opens the screen, and idles
 * the main looper so that queued fetch results reach the list. AsyncTasks run inline, but their
 * results still wait on the main looper. Tests rewrite the file between fetches to add newer
 * tweets, and stop or replace the server to make fetches fail.
 */
package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.TwitterApiServer;

/** The Twitter screen, opened from the home screen, against the stand-in Twitter API server. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTimelineTest {
	/**
	 * A fresh folder per test, so each test starts from the file write(25) makes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File data;
	private TwitterApiServer server;
	/**
	 * Kept so the lifecycle test can pause and resume the screen.
	 */
	private ActivityController<Twitter20782> controller;

	@Before
	public void setUp() throws IOException {
		// AsyncTask background work runs on the calling thread; the results reach the UI only when
		// the main looper idles, as the refresh test shows.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		data = folder.newFile("tweets.json");
		write(25);
	}

	@After
	public void tearDown() {
		// server is set only by serve, so every test must open the screen or the teardown fails.
		server.stop();
	}

	/** Tweets 1..newest of @mivorio, and one of another user. */
	private void write(int newest) throws IOException {
		// Tweet 999 by another user comes first in the file; the counts below show it is never
		// listed.
		StringBuilder json = new StringBuilder("[{\"id\":999,\"text\":\"Other\",\"user\":{\"id\":2,\"name\":\"O\",\"screen_name\":\"other\"}}");
		for (int id = 1; id <= newest; id++) {
			// Tweet n has the text "Tweet n"; for example, write(27) gives 999 and then ids 1 to
			// 27.
			json.append(",{\"id\":").append(id).append(",\"text\":\"Tweet ").append(id)
					.append("\",\"user\":{\"id\":1,\"name\":\"Mivorio\",\"screen_name\":\"mivorio\"}}");
		}
		// Rewritten in place; later fetches find the added tweets, so the server sees each
		// rewrite.
		Files.write(data.toPath(), json.append("]").toString().getBytes(StandardCharsets.UTF_8));
	}

	private void serve(int rateLimit) throws IOException {
		server = new TwitterApiServer(data, rateLimit);
		// twitter4j reads these properties for its REST and OAuth2 token endpoints, so both kinds
		// of call reach the local server.
		System.setProperty("twitter4j.restBaseURL", server.getUrl() + "1.1/");
		System.setProperty("twitter4j.oauth2.tokenURL", server.getUrl() + "oauth2/token");
	}

	private Twitter20782 open(int rateLimit) throws IOException {
		serve(rateLimit);
		// The intent the home screen sends for its Twitter entry.
		Intent intent = HomeAboutMarketTest.tap("Twitter");
		controller = Robolectric.buildActivity(Twitter20782.class, intent).setup().visible();
		// Lets the first fetch's result fill the adapter.
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	private static String text(Twitter20782 screen, int position) {
		// Reads from the adapter rather than the views, so rows off screen can be checked.
		return ((TweetAdapter) screen.recyclerView.getAdapter()).getTweet(position).getText();
	}

	@Test
	public void firstPageShowsTheNewestTweets() throws IOException {
		Twitter20782 screen = open(0);
		assertEquals("Twitter", screen.getSupportActionBar().getTitle());
		assertEquals(20, screen.recyclerView.getAdapter().getItemCount());
		// The first page holds the twenty newest of 25 tweets, 25 down to 6, so position 19 is
		// tweet 6.
		assertEquals("Tweet 6", text(screen, 19));
		assertEquals("Mivorio @mivorio", ((TextView) screen.recyclerView.getChildAt(0).findViewById(R.id.tweet_user)).getText().toString());
		assertEquals("Tweet 25", ((TextView) screen.recyclerView.getChildAt(0).findViewById(R.id.tweet_text)).getText().toString());
	}

	@Test
	public void refreshByMenuAndSwipeAddsOnlyNewerTweetsAtTheTop() throws IOException {
		Twitter20782 screen = open(0);
		// Adds tweets 26 and 27 for the refresh to find.
		write(27);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// The action view stays expanded while the fetch is pending and collapses once its result
		// is handled.
		assertTrue(refresh.isActionViewExpanded());
		ShadowLooper.idleMainLooper();
		assertFalse(refresh.isActionViewExpanded());
		// 20 plus tweets 26 and 27 gives 22; the new ones go on top, so tweet 25 moves to position
		// 2.
		assertEquals(22, screen.recyclerView.getAdapter().getItemCount());
		assertEquals("Tweet 27", text(screen, 0));
		assertEquals("Tweet 25", text(screen, 2));

		write(28);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipe_container);
		// The listener is read from SwipeRefreshLayout's private field and called as a finished
		// swipe would call it.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		ShadowLooper.idleMainLooper();
		assertFalse(swipe.isRefreshing());
		// Only tweet 28 is new: 22 + 1 = 23.
		assertEquals(23, screen.recyclerView.getAdapter().getItemCount());
		assertEquals("Tweet 28", text(screen, 0));
		assertEquals("Tweet 27", text(screen, 1));
	}

	@Test
	public void scrollingToTheEndLoadsOlderTweetsBelow() throws IOException {
		Twitter20782 screen = open(0);
		// Scrolling far past the end loads the older page; 25 in all means tweets 5 to 1 were
		// added below tweet 6 with no repeats.
		screen.recyclerView.scrollBy(0, 100000);
		ShadowLooper.idleMainLooper();
		assertEquals(25, screen.recyclerView.getAdapter().getItemCount());
		assertEquals("Tweet 6", text(screen, 19));
		assertEquals("Tweet 5", text(screen, 20));
		assertEquals("Tweet 1", text(screen, 24));
	}

	@Test
	public void leavingTheScreenMidFetchCancelsItAndARefreshOnReturnFetches() throws IOException {
		Twitter20782 screen = open(0);
		write(27);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh's result is still queued on the main looper when the screen pauses.
		controller.pause();
		ShadowLooper.idleMainLooper();
		// Still 20, so the queued result was dropped.
		assertEquals(20, screen.recyclerView.getAdapter().getItemCount());
		controller.resume();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		ShadowLooper.idleMainLooper();
		assertEquals(22, screen.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void rateLimitShowsItsMessageAndTwitterIsNotAskedUntilTheRetryTime() throws IOException {
		// The server is built with 1; the refresh after the first load gets the rate limit
		// message.
		Twitter20782 screen = open(1);
		screen.refresh();
		ShadowLooper.idleMainLooper();
		assertEquals("Twitter's rate limit is reached. Try again in 14 minutes.", ShadowToast.getTextOfLatestToast());
		// loading is cleared even when the fetch ends this way.
		assertFalse(screen.loading);

		server.stop();
		write(30);
		// A new server with no limit and 30 tweets. The refresh still only toasts and adds
		// nothing, so the screen does not call Twitter before the retry time.
		serve(0);
		screen.refresh();
		ShadowLooper.idleMainLooper();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(20, screen.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void failedFetchShowsItsMessageAndEndsLoading() throws IOException {
		Twitter20782 screen = open(0);
		// With the server gone, the next connection fails.
		server.stop();
		screen.refresh();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(screen.loading);
		assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing());
	}

	@Test
	public void contextMenuSharesTheTweetAndFollowOpensTheUsersPage() throws IOException {
		Twitter20782 screen = open(0);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Child 1 is the second row, tweet 24.
		screen.recyclerView.getChildAt(1).createContextMenu(menu);

		assertTrue(screen.onContextItemSelected(menu.findItem(R.id.share)));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is laid out as text, then " -- ", then the name and @screen_name in
		// parentheses.
		assertEquals("Tweet 24 -- Mivorio (@mivorio)", send.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(screen.onContextItemSelected(menu.findItem(R.id.follow_user)));
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://twitter.com/mivorio", view.getDataString());
	}
}
