/*
 * Robolectric tests of the YouTube57130 screen, its YouTubeService, YouTubeConnector and the
 * provider behind YouTubeContract. They run against a local YouTubeApiServer whose root URL goes
 * in the youtube.rootUrl system property. The server reads a JSON file naming the keys it accepts
 * and each channel's uploads. Setup serves stubs/standin/youtube-data.json, and tests swap in
 * generated files through serve. The screen starts YouTubeService, which the tests run in process
 * and then poll for with real sleeps between main looper idles until it stops itself. Its results
 * go to the provider, and the list fills as the looper runs.
 */
package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import standin.YouTubeApiServer;

@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	private YouTubeApiServer server;

	@Before
	public void serveTheData() throws IOException {
		// A relative path, resolved against the directory the tests run in.
		serve(new File("stubs/standin/youtube-data.json"));
	}

	@After
	public void stopTheStandIn() {
		server.stop();
		// Cleared so that later tests are not pointed at a stopped server.
		System.clearProperty("youtube.rootUrl");
	}

	private void serve(File data) throws IOException {
		// Stops the setup's server when a test serves its own data; the teardown stops only the
		// last one.
		if (server != null) {
			server.stop();
		}
		server = new YouTubeApiServer(data);
		System.setProperty("youtube.rootUrl", server.getRootUrl());
	}

	private File data(String json) throws IOException {
		// A new, uniquely named file on each call.
		File file = folder.newFile();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The app's channel with count uploads, under the app's key and the key k. */
	private File uploads(int count) throws IOException {
		StringBuilder videos = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Videos v0 to v(count-1), all with one publish time; for example, uploads(57) gives
			// 57 items under the playlist UUpaged.
			videos.append(i > 0 ? "," : "").append("{\"id\": \"v").append(i).append("\", \"title\": \"Video ")
					.append(i).append("\", \"publishedAt\": \"2024-01-01T00:00:00Z\"}");
		}
		return data("{\"keys\": [\"k\", \"YOUR_YOUTUBE_API_KEY\"], \"channels\": [{\"username\": \"mivoriostudio\","
				+ " \"uploads\": \"UUpaged\", \"videos\": [" + videos + "]}]}");
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 3000 rounds of 10 ms, about 30 seconds, idling the main looper each round so
		// posted callbacks run. The final idle and assertion fail the test if the condition never
		// held.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	private YouTube57130 open() {
		// Takes the screen through resume, which starts YouTubeService unless a recent fetch makes
		// it skip one.
		return Robolectric.buildActivity(YouTube57130.class, HomeAboutMarketTest.tap("YouTube")).setup().get();
	}

	/** Runs the service the screen started, as the system would, until its FEED_PROCESSED. */
	private Intent runStartedService() throws InterruptedException {
		// getNextStartedService also removes the intent from the queue.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(YouTubeService.class.getName(), service.getComponent().getClassName());
		ServiceController<YouTubeService> controller =
				Robolectric.buildService(YouTubeService.class, service).create().startCommand(0, 1);
		// Stopped once its FEED_PROCESSED is queued for the screen's receivers, which await then runs.
		await(() -> shadowOf(controller.get()).isStoppedBySelf());
		return processed();
	}

	private Intent processed() {
		// Every broadcast sent during the test is kept, so after several runs this returns the
		// earliest FEED_PROCESSED, or null when there is none.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Matched on the suffix, so the action's prefix does not matter.
			if (intent.getAction().endsWith("FEED_PROCESSED")) {
				return intent;
			}
		}
		return null;
	}

	private static RecyclerView list(YouTube57130 screen) {
		return (RecyclerView) screen.findViewById(R.id.list);
	}

	private int videoCount(long channelId) {
		// Counts the provider's video rows for one channel, with the id passed as a string
		// argument.
		Cursor cursor = resolver.query(YouTubeContract.Videos.CONTENT_URI, null, "channel_id = ?",
				new String[] { Long.toString(channelId) }, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void theFeedLoadsTheChannelsVideosIntoTheListAndATapOpensAVideo() throws Exception {
		YouTube57130 screen = open();
		assertEquals("YouTube", screen.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
		// STARTING false on FEED_PROCESSED marks the end of the fetch; the default of true makes a
		// missing extra fail.
		assertFalse(runStartedService().getBooleanExtra("STARTING", true));
		await(() -> list(screen).getAdapter().getItemCount() == 4);
		assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
		RecyclerView list = list(screen);
		// A fixed-size layout, so the list creates views for its first rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		// Row 0 holds the newest video.
		View newest = list.getChildAt(0);
		assertEquals("How we record outdoors", ((TextView) newest.findViewById(R.id.title)).getText().toString());
		assertEquals("2024-07-08", ((TextView) newest.findViewById(R.id.pubdate)).getText().toString());
		assertEquals("Wind, microphones and patience.",
				((TextView) newest.findViewById(R.id.description)).getText().toString());
		newest.performClick();
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A tap opens the video by id in the vnd.youtube scheme.
		assertEquals("vnd.youtube:mvP3q4R5s6T", view.getDataString());
	}

	@Test
	public void scrollingToTheEndFetchesTheNextPage() throws Exception {
		// With 57 uploads, the first fetch stores 50 and the rest come after scrolling.
		serve(uploads(57));
		YouTube57130 screen = open();
		runStartedService();
		await(() -> list(screen).getAdapter().getItemCount() == 50);
		// Scrolling past the end makes the screen start the service again for the next page.
		list(screen).scrollBy(0, 100000);
		runStartedService();
		await(() -> list(screen).getAdapter().getItemCount() == 57);
	}

	@Test
	public void reopeningWithinFiveMinutesFetchesNothingAndRefreshFetchesAgain() throws Exception {
		open();
		runStartedService();
		// Opened again right after a fetch: no service starts, and the list fills from the
		// provider.
		YouTube57130 again = open();
		assertNull(shadowOf(app).getNextStartedService());
		await(() -> list(again).getAdapter().getItemCount() == 4);
		// The refresh menu item starts a new fetch anyway.
		shadowOf(again).clickMenuItem(R.id.refresh);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void anApiErrorEndsTheFetchWithTheConnectorsMessage() throws Exception {
		// Only the app's key and a quota of 0, so the server answers with an API error.
		serve(data("{\"keys\": [\"YOUR_YOUTUBE_API_KEY\"], \"quota\": 0}"));
		YouTube57130 screen = open();
		assertFalse(runStartedService().getBooleanExtra("STARTING", true));
		assertEquals("Unable to load the videos (58)", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
		// The list stays empty and the spinner is hidden.
		assertEquals(0, list(screen).getAdapter().getItemCount());
	}

	@Test
	public void theConnectorPagesWithTheStandInsPageTokens() throws Exception {
		serve(uploads(55));
		// The connector is called directly, with channel ids 7 and 8 picked by the test; it writes
		// to the same provider.
		YouTubeConnector connector = new YouTubeConnector(app);
		// The host in these URLs is not contacted: googleapis and x alike reach the server at
		// youtube.rootUrl, which is read when a connector is built.
		Uri uploads = Uri.parse("https://www.googleapis.com/youtube/v3/playlistItems?playlistId=UUpaged&key=k");

		// The first run stops at the 50 items limit; a scan reads the next page and grows the limit.
		assertTrue(connector.fetchPlaylistItems(uploads, 7, resolver, false));
		// 50 are stored first; the call with true as its last argument adds 5 more and raises the
		// stored limit to 60.
		assertEquals(50, videoCount(7));
		assertTrue(connector.fetchPlaylistItems(uploads, 7, resolver, true));
		assertEquals(55, videoCount(7));
		assertEquals(60, YouTubeConnector.getMaxItems(app, 7));
		// The search for "video 54" stores exactly one match, under channel 8.
		assertTrue(connector.searchVideos(Uri.parse("https://x/youtube/v3/search?q=video+54&key=k"), 8, resolver, false));
		assertEquals(1, videoCount(8));

		// Each failure returns false and leaves its message in statusMessage: a bad key, an
		// unknown playlist, an unknown username, and a search without q.
		assertFalse(connector.fetchPlaylistItems(Uri.parse("https://x/playlistItems?playlistId=UUpaged&key=bad"),
				7, resolver, false));
		assertEquals("Unable to load the videos (53)", connector.statusMessage);
		assertFalse(connector.fetchPlaylistItems(Uri.parse("https://x/playlistItems?playlistId=UUnone&key=k"),
				7, resolver, false));
		assertEquals("Unable to load the videos (54)", connector.statusMessage);
		assertFalse(connector.fetchUploadsPlaylist(Uri.parse("https://x/channels?forUsername=nobody&key=k"),
				7, resolver, false));
		assertEquals("Unable to load the videos (55)", connector.statusMessage);
		assertFalse(connector.searchVideos(Uri.parse("https://x/search?key=k"), 7, resolver, false));
		assertEquals("Unable to load the videos (52)", connector.statusMessage);

		// A gateway's error page carries none of the API's error details.
		HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gateway.createContext("/", exchange -> {
			byte[] page = "<html>Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(502, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		gateway.start();
		// A new connector is built because the root URL is read at construction.
		System.setProperty("youtube.rootUrl", "http://localhost:" + gateway.getAddress().getPort() + "/");
		YouTubeConnector behindTheGateway = new YouTubeConnector(app);
		assertFalse(behindTheGateway.fetchPlaylistItems(uploads, 7, resolver, false));
		assertEquals("Unable to load the videos (99)", behindTheGateway.statusMessage);
		// Stopped here, since the teardown stops only the YouTubeApiServer and clears the
		// property.
		gateway.stop(0);
	}

	@Test
	public void theProviderInsertsOrUpdatesAChannelByLinkAndAVideoByItsId() {
		ContentValues channel = new ContentValues();
		channel.put("title", "First");
		channel.put("link", "https://example.com/feed");
		Uri first = resolver.insert(YouTubeContract.Channels.CONTENT_URI, channel);
		ContentValues stamp = new ContentValues();
		stamp.put("last_update", "2024-01-01 10:00:00");
		resolver.update(YouTubeContract.Channels.CONTENT_URI, stamp, "_id=?", new String[] { first.getLastPathSegment() });
		channel.put("title", "Renamed");
		// A channel whose link already exists is updated in place and keeps its URI. The
		// last_update set in between survives, so only the given columns change.
		assertEquals(first, resolver.insert(YouTubeContract.Channels.CONTENT_URI, channel));
		Cursor row = resolver.query(first, null, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("Renamed", row.getString(row.getColumnIndexOrThrow("title")));
		assertEquals("2024-01-01 10:00:00", row.getString(row.getColumnIndexOrThrow("last_update")));
		row.close();
		channel.put("link", "https://example.com/other");
		// A new link inserts a new row.
		assertFalse(first.equals(resolver.insert(YouTubeContract.Channels.CONTENT_URI, channel)));

		ContentValues video = new ContentValues();
		video.put("channel_id", 3);
		video.put("video_id", "abc");
		resolver.insert(YouTubeContract.Videos.CONTENT_URI, video);
		// A second insert with the same channel and video_id still leaves one row.
		resolver.insert(YouTubeContract.Videos.CONTENT_URI, video);
		assertEquals(1, videoCount(3));
	}
}
