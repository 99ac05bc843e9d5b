/*
 * Exercises AudioCacheService against a loopback HTTP server, running each service it starts by
 * hand and collecting its local broadcasts. Downloads pass through FileDownloader, and saving,
 * loading and merging cache map files happen in separate started services. Tests therefore
 * alternate send, runStartedService and await. A latch lets the slow paths hold a download open
 * while a cancel or a file switch happens.
 */
package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix shared by every action and extra name used here.
	 */
	static final String P = "com.mivorio.dev729177.app810913.";
	/**
	 * Served for any .mp3 path; its length, 40000, is the last progress value the notification
	 * must show.
	 */
	static final byte[] SOUND = new byte[40000];
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> heard = new ArrayList<>();
	private final List<Integer> notifiedProgress = new ArrayList<>();
	/**
	 * Holds requests to /slow paths until it is counted down, for at most 10 s each.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 picks a free loopback port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/slow")) {
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			// Paths ending in .mp3 get SOUND as audio/mpeg, and every other path gets an HTML
			// page. A path ending in missing.mp3, such as /slow-missing.mp3, first waits for the
			// latch and then answers 404.
			byte[] body = path.endsWith(".mp3") ? SOUND : "<html></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", body == SOUND ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The START intent creates the service, and the binder's serviceRef gives the instance
		// that the tests call directly.
		controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
		service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "FileDownloader.broadcast.ERROR");
		// A broadcast that carries the default category only matches a filter that lists it, so
		// without this line such broadcasts would go unheard.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
			if (intent.getAction().endsWith("PROGRESS")) {
				// The service has updated its notification before this later receiver hears it.
				Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getNotification(R.id.audio_download_notification);
				notifiedProgress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
			}
		}
	};

	@After
	public void tearDown() {
		// Also called mid-test to stand for a process ending, so it must leave nothing registered
		// when setUp runs again.
		controller.destroy();
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	static Intent action(String name) {
		return new Intent(P + "AudioCache.action." + name, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
	}

	String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	void send(Intent intent) {
		// Start id 2 marks a command that arrives after the first start, as a running service
		// would receive it.
		controller.withIntent(intent).startCommand(0, 2);
	}

	Intent download(String uri) throws InterruptedException {
		send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
		// Returns the FileDownloader's start intent, whose TO_PATH names where the file is
		// written.
		return runStartedService();
	}

	/** Starts the next service that was started, as the system would. */
	Intent runStartedService() throws InterruptedException {
		Intent intent = shadowOf(app).getNextStartedService();
		// Polls up to 1000 times 10 ms, idling the main looper between checks so posted work can
		// start the service.
		for (int i = 0; i < 1000 && intent == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
		}
		assertNotNull(intent);
		try {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// Each run builds a fresh instance and delivers the intent with start id 1.
			Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		return intent;
	}

	/** Waits for the broadcast named, while the main looper runs. */
	Intent await(String action) throws InterruptedException {
		// Scans broadcasts in arrival order for about 10 s in all, and removes the one it returns
		// so the same action can be awaited again.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : heard) {
				if (intent.getAction().equals(P + action)) {
					// Removing during the loop is fine only because the method returns right
					// after.
					heard.remove(intent);
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No broadcast " + action);
	}

	@Test
	public void downloadStoresTheFileMarksItCachedAndBroadcastsItsPath() throws Exception {
		String uri = url("/a.mp3");
		download(uri);
		Intent downloading = await("AudioCache.broadcast.DOWNLOADING");
		Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
		String path = downloaded.getStringExtra(P + "extra.TO_PATH");
		assertEquals(path, downloading.getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(path, service.getFilePath(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		// The notification's last progress equals the 40000 bytes served.
		assertEquals(SOUND.length, (int) notifiedProgress.get(notifiedProgress.size() - 1));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void secondDownloadAnswersAlreadyInCacheWithoutStayingInTheForeground() throws Exception {
		String uri = url("/a.mp3");
		download(uri);
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
		assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		// A cache hit is answered by the service itself, so no downloader is started.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void missingFileOrPageAnswersError() throws Exception {
		// The page is served as text/html, which the service does not accept.
		for (String path : new String[] {"/missing.mp3", "/page"}) {
			String uri = url(path);
			Intent request = download(uri);
			await("AudioCache.broadcast.ERROR");
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
			assertFalse(service.isCached(uri));
			// Whatever was written to TO_PATH is gone after the failure.
			assertFalse(new File(request.getStringExtra(P + "extra.TO_PATH")).exists());
			assertTrue(shadowOf(service).isForegroundStopped());
		}
	}

	@Test
	public void cancelDownloadStopsARunningDownload() throws Exception {
		String uri = url("/slow.mp3");
		send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
		Intent request = shadowOf(app).getNextStartedService();
		// The downloader is built by hand so the cancel command reaches this same instance as
		// start id 2 while the server still holds the first request.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
		await("AudioCache.broadcast.DOWNLOADING");
		service.cancelDownload(uri);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// The server is released only now, so the download ends after the cancel.
		release.countDown();
		await("FileDownloader.broadcast.CANCELLED");
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		assertFalse(new File(request.getStringExtra(P + "extra.TO_PATH")).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndTheCachedEntry() throws Exception {
		String uri = url("/a.mp3");
		download(uri);
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		send(action("DELETE").putExtra(P + "extra.FROM_URI", uri));
		assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// Deleting returns the entry to READY rather than dropping it.
		assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
	}

	@Test
	public void saveCacheThenLoadCacheRestoresTheMap() throws Exception {
		String uri = url("/a.mp3");
		download(uri);
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		send(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved_cache.dat"));
		runStartedService();
		assertEquals("saved_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		// A new service in a new process: nothing registered.
		tearDown();
		// Clearing the registered map for that file name and setting up again stands for a fresh
		// process.
		AudioCacheService.putCacheMap("saved_cache.dat", null);
		setUp();
		send(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved_cache.dat"));
		runStartedService();
		await("AudioCacheLoader.broadcast.LOADED");
		// Loading alone does not make the file current. switchFile does, after which the entry
		// reads as it did before.
		service.switchFile("saved_cache.dat");
		assertTrue(service.isCached(uri));
		assertEquals(path, service.getFilePath(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
	}

	@Test
	public void switchFileAndLoadAndMergeJoinAScreensCacheToTheSharedOne() throws Exception {
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setCached("http://localhost/shared.mp3", true);
		// Both maps are written straight into the app's files directory, under the names the
		// service is asked to read.
		shared.save(app.getFileStreamPath("audio_cache.dat"));
		AudioCacheMap screen = new AudioCacheMap(null);
		screen.setCached("http://localhost/screen.mp3", true);
		screen.save(app.getFileStreamPath("Audio473487_cache.dat"));

		service.switchFile("audio_cache.dat");
		runStartedService();
		assertEquals("audio_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		service.loadAndMerge("Audio473487_cache.dat");
		runStartedService();
		assertEquals("Audio473487_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isCached("http://localhost/shared.mp3"));
		assertTrue(service.isCached("http://localhost/screen.mp3"));
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached("http://localhost/screen.mp3"));
		// The screen's file is deleted after the merge in the background, so the test polls for it
		// for up to about 1 s.
		for (int i = 0; i < 100 && app.getFileStreamPath("Audio473487_cache.dat").exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(app.getFileStreamPath("Audio473487_cache.dat").exists());
		// Once merged, the screen's file is not loaded again.
		service.loadAndMerge("Audio473487_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
		// The server holds the download until the switch is done.
		String uri = url("/slow.mp3");
		service.switchFile("first_cache.dat");
		runStartedService();
		// first_cache.dat does not exist yet, so loading it broadcasts ERROR.
		await("AudioCache.broadcast.ERROR");
		download(uri);
		service.switchFile("second_cache.dat");
		runStartedService();
		// Switching saves the current map to the first file before moving on.
		assertEquals("first_cache.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
		// Runs the next service the switch started.
		runStartedService();
		release.countDown();
		// The download's end goes to AudioCacheUpdater, which records the entry in
		// first_cache.dat, where the download began, while the current map has no entry.
		assertEquals(AudioCacheUpdater.class.getName(), runStartedService().getComponent().getClassName());
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("first_cache.dat"));
		assertTrue(saved.isCached(uri));
		assertEquals(path, saved.getFilePath(uri));
		assertFalse(service.hasItem(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadFailingAfterASwitchStillEndsTheForeground() throws Exception {
		service.switchFile("before_failing_cache.dat");
		runStartedService();
		await("AudioCache.broadcast.ERROR");
		download(url("/slow-missing.mp3"));
		service.switchFile("after_failing_cache.dat");
		runStartedService();
		// Runs both services the switch started, as in the test above.
		runStartedService();
		release.countDown();
		// The held request then answers 404, since its path ends in missing.mp3.
		await("FileDownloader.broadcast.ERROR");
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void entriesCollectedBeforeTheFirstFileAreKeptInIt() throws Exception {
		String uri = url("/a.mp3");
		download(uri);
		await("AudioCache.broadcast.DOWNLOADED");
		service.switchFile("first_file_cache.dat");
		runStartedService();
		// Loading a missing file keeps the entries already collected.
		await("AudioCache.broadcast.ERROR");
		assertTrue(service.isCached(uri));
	}

	@Test
	public void aChangeMadeWhileTheCacheIsSavedIsSavedAfterIt() throws Exception {
		service.switchFile("changed_cache.dat");
		runStartedService();
		await("AudioCache.broadcast.ERROR");
		// The end of the last download saves the map.
		download(url("/a.mp3"));
		await("AudioCache.broadcast.DOWNLOADED");
		// The short sleep and a second of looper time let the save started by the download's end
		// be scheduled before the next change.
		Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// This change is made before that save has run.
		service.setStatus(url("/b.mp3"), CacheItem.Status.QUEUED);
		runStartedService();
		await("AudioCache.broadcast.SAVED");
		// ONLY_IF_CHANGED still starts AudioCacheSaver, so the change still counts as unsaved
		// after the earlier save.
		send(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
