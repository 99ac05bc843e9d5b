package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import standin.ShoutcastStatusServer;

/** Audio473487_PlaylistManager started with its actions as the system starts it; its answers are its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the manager's action and broadcast names; action() appends "action." to it and
	 * send strips "broadcast." answers back down to their short name.
	 */
	static final String PM = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.";
	/**
	 * Prefix of every extra the manager reads, and of the STATUS extra it puts on its answers.
	 */
	static final String X = "com.mivorio.dev729177.app810913.PlaylistManager.extra.";
	/**
	 * One day in milliseconds, used as LOAD's maximum age and, doubled, to push a saved file past
	 * it.
	 */
	static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver when the main looper is idled, and read and cleared by send after
	 * each batch.
	 */
	private final List<Intent> answers = new ArrayList<>();
	private ShoutcastStatusServer station;

	@Before
	public void setUp() throws IOException {
		// Audio473487's list names the station's M3U playlist, which expanding fetches.
		station = new ShoutcastStatusServer(8473, new File("stubs/standin/files"));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PM + "broadcast." + name);
		}
		// A filter matches only if it holds every category the intent carries, so adding
		// CATEGORY_DEFAULT lets through answers that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		station.close();
	}

	/**
	 * Every action names the same file, so a SAVE and a later LOAD in one test meet on the same
	 * file in the app's files directory.
	 */
	static Intent action(String name) {
		return new Intent(PM + "action." + name, null, RuntimeEnvironment.getApplication(), Audio473487_PlaylistManager.class)
				.putExtra(X + "FILENAME", "Audio473487_playlist.json");
	}

	/**
	 * A saved file older than maxAge makes LOAD answer PLAYLIST_NOT_LOADED STALE instead of
	 * loading it.
	 */
	static Intent load(long maxAge) {
		return action("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Hands the intents to one manager and waits for its worker thread to answer each (CANCEL has no answer). */
	private String send(Intent... intents) throws InterruptedException {
		int expected = 0;
		// One controller means every intent in the batch reaches the same manager instance, which
		// is what lets a leading CANCEL affect the LOAD and EXPAND after it.
		ServiceController<Audio473487_PlaylistManager> controller = Robolectric.buildService(Audio473487_PlaylistManager.class).create();
		for (Intent intent : intents) {
			controller.withIntent(intent).startCommand(0, 1);
			// For example, CANCEL, LOAD, EXPAND makes send wait for two answers.
			expected += intent.getAction().endsWith("CANCEL") ? 0 : 1;
		}
		// At most 1000 rounds of 5 ms, about five seconds. Each round idles the main looper so
		// queued broadcasts are delivered. If time runs out, the returned text shows what did
		// arrive and the caller's assertion fails on that.
		for (int i = 0; i < 1000 && answers.size() < expected; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		StringBuilder text = new StringBuilder();
		for (Intent answer : answers) {
			String status = answer.getStringExtra(X + "STATUS");
			// For example, broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes
			// "PLAYLIST_NOT_LOADED NOT_FOUND;", and an answer without STATUS keeps only its name.
			text.append(answer.getAction().substring((PM + "broadcast.").length())).append(status != null ? " " + status : "").append(';');
		}
		// Cleared so the next send counts its expected answers from zero.
		answers.clear();
		return text.toString();
	}

	/** Audio473487's list as its screen hands it over to be expanded: its id and owner, no tracks yet. */
	static Playlist unexpanded() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		// The loaded list reports the part of this key before the slash, "Audio473487", as its
		// folder, as the first test asserts.
		builder.storageKey = "Audio473487/playlist_810913_729177_473487";
		builder.ownerClassName = Audio473487.class.getName();
		return builder.build();
	}

	static Intent expand() {
		// The four arrays are parallel: entry i of files, titles, descriptions and types together
		// make track i.
		return action("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio473487_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio473487_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio473487_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio473487_track_types);
	}

	@Test
	public void expandThenSaveAndLoadBackTheSameTracks() throws Exception {
		Audio473487_PlaylistManager.setCurrentPlaylist(unexpanded());
		// SAVE runs after EXPAND on the same instance, so it writes the list that EXPAND has just
		// built.
		assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", send(expand(), action("SAVE")));
		Playlist expanded = Audio473487_PlaylistManager.getCurrentPlaylist();
		assertEquals(5, expanded.size());
		assertEquals("High beep", expanded.getItem(1).title);
		assertEquals("Chime", expanded.getItem(3).title);
		assertEquals(PlaylistStatus.SAVED, Audio473487_PlaylistManager.getStatus(app));

		// With no list held, the LOAD below can only get its tracks from the saved file.
		Audio473487_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED;", send(load(DAY)));
		Playlist loaded = Audio473487_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSameAs(expanded));
		assertEquals(5, loaded.size());
		assertEquals(Audio473487.class.getName(), loaded.ownerClassName);
		assertEquals("Audio473487", loaded.folder);
		// Right after SAVE the status is SAVED; a load within its age turns it into FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio473487_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadOfAMissingAFreshAndAStaleFile() throws Exception {
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", send(load(DAY)));

		Audio473487_PlaylistManager.setCurrentPlaylist(unexpanded());
		send(expand(), action("SAVE"));
		assertEquals("PLAYLIST_LOADED;", send(load(DAY)));

		File file = app.getFileStreamPath("Audio473487_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves savedTime two days back, past the one-day limit, while the rest of the JSON stays
		// as saved.
		Files.write(file.toPath(), json.put("savedTime", System.currentTimeMillis() - 2 * DAY).toString().getBytes(StandardCharsets.UTF_8));
		assertEquals("PLAYLIST_NOT_LOADED STALE;", send(load(DAY)));
		assertEquals(PlaylistStatus.STALE, Audio473487_PlaylistManager.getStatus(app));
		// No maximum age takes a file of any age.
		assertEquals("PLAYLIST_LOADED;", send(load(0)));

		// A lone brace is not valid JSON, so reading fails even though no age limit applies.
		Files.write(file.toPath(), "{".getBytes(StandardCharsets.UTF_8));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", send(load(0)));
	}

	@Test
	public void cancelStopsTheManagersWork() throws Exception {
		Audio473487_PlaylistManager.setCurrentPlaylist(unexpanded());
		// With CANCEL queued first on the same instance, the LOAD and the EXPAND that follow each
		// answer ERROR with a cancelled status rather than their usual broadcast. The stored
		// status is that of the last one, the EXPAND.
		assertEquals("ERROR CANCELLED_LOADING;ERROR CANCELLED_EXPANDING;", send(action("CANCEL"), load(0), expand()));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio473487_PlaylistManager.getStatus(app));
	}

	@Test
	public void aPlayerWaitingForTheListPlaysItOnceItIsExpanded() throws Exception {
		// Every media source reports a 10000 ms duration and no preparation delay, so the player
		// can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// Asks the player for track 1 of a list whose id matches unexpanded() but which no manager
		// has yet. The PendingIntent gives the player a LOAD it can start to fetch the list.
		player.onStartCommand(new Intent(player.getPlayAction()).putExtra(AudioServiceTest.P + "extra.TRACK_INDEX", 1)
				.putExtra(AudioServiceTest.P + "extra.PLAYLIST_ID", unexpanded().id)
				.putExtra(AudioServiceTest.P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load(0), 0)), 0, 1);
		// The list reaches the manager only after the player is already waiting for it.
		Audio473487_PlaylistManager.setCurrentPlaylist(unexpanded());
		assertEquals("PLAYLIST_EXPANDED;", send(expand()));
		// Track 1 is "High beep", as the first test shows, so the player has taken up the expanded
		// list.
		assertEquals("High beep", player.getTrackTitle());
		assertTrue(player.isPlaying());
	}
}
