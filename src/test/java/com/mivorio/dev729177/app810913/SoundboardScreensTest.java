/*
 * Runs the same end-to-end checks on six soundboard screens, one parameter row each. app, screen,
 * player, manager, P and the helpers such as row, click, choose, runServices and idle come from
 * SoundboardSteps. Each run opens the screen with the intent the home screen's tap would start and
 * lets its manager LOAD or EXPAND the list. It then drives playback, repeat, track info, sound
 * settings and refresh through the bound SoundboardService. Manager answers are collected as "NAME
 * STATUS" strings from local broadcasts under the screen's own prefix, and closing the station
 * makes its M3U and status requests fail.
 */
package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.ShoutcastStatusServer;

/**
 * Audio426369, Audio473468, Audio473471, Audio473474, Audio473478 and Audio473479 from the home screen, each
 * with the soundboard player it binds, its own playlist manager and the station's stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardScreensTest extends SoundboardSteps {
	/**
	 * Each row gives the home entry's label, the screen class, its manager class, and its first
	 * track's title and description; the label names the run.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(
				new Object[] {"Noises", Audio426369.class, Audio426369_PlaylistManager.class, "Whistle", "A rising whistle"},
				new Object[] {"Chimes", Audio473468.class, Audio473468_PlaylistManager.class, "Pop", "A quick pop"},
				new Object[] {"Sound Effects", Audio473471.class, Audio473471_PlaylistManager.class, "Tick",
						"Two clicks of a clock"},
				new Object[] {"Alert Tones", Audio473474.class, Audio473474_PlaylistManager.class, "Ding",
						"A high note that fades"},
				new Object[] {"Tones", Audio473478.class, Audio473478_PlaylistManager.class, "Low tone",
						"A quarter second at 330 Hz"},
				new Object[] {"Signals", Audio473479.class, Audio473479_PlaylistManager.class, "Short blip",
						"A tenth of a second at 990 Hz"});
	}

	private final String entry;
	private final Class<? extends Activity> type;
	private final List<String> tracks;
	/** Sound Effects and Alert Tones have no live stream after the station's sounds. */
	private final boolean live;
	private final String firstDescription;
	private final List<String> answers = new ArrayList<>();
	private ShoutcastStatusServer station;
	private ActivityController<? extends Activity> controller;

	public SoundboardScreensTest(String entry, Class<? extends Activity> type, Class<? extends IntentService> manager,
			String firstTrack, String firstDescription) {
		super(SoundboardService.class, manager);
		this.entry = entry;
		this.type = type;
		this.firstDescription = firstDescription;
		// Titles come from the screen's own "<SimpleName>_track_titles" array, looked up by name.
		tracks = new ArrayList<>(Arrays.asList(app.getResources().getStringArray(
				app.getResources().getIdentifier(type.getSimpleName() + "_track_titles", "array", app.getPackageName()))));
		// The station's M3U entry expands into its one track.
		tracks.set(3, "Chime");
		// A fifth title means a live stream follows the station's sounds.
		live = tracks.size() > 4;
		// Checks the parameter row against the resource array.
		assertEquals(firstTrack, tracks.get(0));
	}

	@Before
	public void setUp() throws IOException {
		station = new ShoutcastStatusServer(8473, new File("stubs/standin/files"));
		// Night Mix and these listener and bitrate figures come back in the live stream's track
		// info further down.
		station.setStatus(7, 1, 9, 50, 8, 96, "Night Mix");
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// STATUS uses the shared PlaylistManager extra prefix, not the screen-specific
				// one.
				String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
				// For example, ".../broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE becomes
				// "PLAYLIST_NOT_LOADED STALE".
				answers.add(intent.getAction().substring((prefix() + "broadcast.").length()) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		station.close();
		// Its receivers stay on the process's one LocalBroadcastManager until it stops.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private String prefix() {
		// For Audio473468 this gives P + "Audio473468.PlaylistManager.", the prefix its actions
		// and broadcasts share.
		return P + type.getSimpleName() + ".PlaylistManager.";
	}

	private void open() {
		Intent intent = HomeAboutMarketTest.tap(entry);
		// Checks that the label really leads to this screen before building it from that intent.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller.get();
		// Starts the services the screen queued, its manager's LOAD and EXPAND among them, so the
		// list is in place before the test goes on.
		runServices();
	}

	@Test
	public void homeOpensTheScreenWhichExpandsItsTracksThroughItsManager() throws Exception {
		open();
		assertEquals(entry, ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
		assertEquals(tracks, titles());
		// No saved list yet: the manager's LOAD found none, its EXPAND built the list and saved it.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
		// The saved file is named after the screen: "<SimpleName>_playlist.json".
		File file = app.getFileStreamPath(type.getSimpleName() + "_playlist.json");
		assertTrue(file.exists());

		// Opened again, the screen loads the saved list and saves it back.
		close();
		open();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), answers);
		assertEquals(tracks, titles());

		// A day later the saved list is stale: the screen expands it again.
		close();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// savedTime goes back a day and a minute, just past the one-day age the screens load with.
		Files.write(file.toPath(), json.put("savedTime", System.currentTimeMillis() - 86400000L - 60000L).toString()
				.getBytes(StandardCharsets.UTF_8));
		open();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
		assertEquals(tracks, titles());
	}

	/** Closes the screen; what it saves on the way is run and its answers are dropped. */
	private void close() {
		// Destroying the screen queues its SAVE; running services delivers that answer before it
		// is dropped.
		controller.pause().stop().destroy();
		runServices();
		answers.clear();
	}

	@Test
	public void tappingATrackPlaysItThroughTheSoundboardPlayerAndTheRowsFollow() {
		open();
		row(1).performClick();
		// peek leaves the PLAY intent queued, so runServices still starts it.
		Intent play = shadowOf(app).peekNextStartedService();
		assertEquals(P + "soundboard.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		runServices();
		assertEquals(tracks.get(1), player.getCurrentTitle());
		assertEquals(AudioService.PlayState.Playing, player.getPlayState());
		assertTrue(row(1).isSelected());
		assertFalse(row(0).isSelected());

		// Three and a half seconds on, the controls show where the 65 s track is, and pause can be tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(65000, seekBar.getMax());
		// The bar may trail the 3.5 s clock, so any value from 3000 up to 3500 passes, while the
		// label shows only whole seconds, "0:03".
		assertTrue(seekBar.getProgress() >= 3000 && seekBar.getProgress() < 3500);
		assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.pause);
		assertEquals(AudioService.PlayState.Paused, player.getPlayState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlayState.Playing, player.getPlayState());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		// Stop reaches the player as a service start, so services are run before its state is
		// checked.
		runServices();
		assertEquals(AudioService.PlayState.Stopped, player.getPlayState());
	}

	@Test
	public void prevNextShuffleAndRepeat() {
		open();
		// Not playing, next and previous move the list's own current track.
		click(R.id.next);
		// The list starts before its first track, so next while stopped selects row 0.
		assertTrue(row(0).isSelected());
		click(R.id.play);
		assertEquals(tracks.get(0), player.getCurrentTitle());
		click(R.id.next);
		assertEquals(tracks.get(1), player.getCurrentTitle());
		assertTrue(row(1).isSelected());
		click(R.id.prev);
		assertEquals(tracks.get(0), player.getCurrentTitle());

		// These screens play their tracks in order: shuffle stays off.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getCurrentPlaylist().shuffleMode);

		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		// Each tap moves repeat one step along ONE_TRACK, ALL_TRACKS, OFF, and each mode is also
		// stored under REPEAT_MODE in the SoundBoardActivity preferences.
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], player.getRepeatMode());
			assertEquals(modes[i].name(), app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
					.getString("REPEAT_MODE", null));
		}
		MenuItem all = shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		// The check mark is set in onPrepareOptionsMenu, so it is called by hand before isChecked
		// is read.
		screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
		assertTrue(all.isChecked());
	}

	@Test
	public void trackInfoOfAnAssetARemoteTrackAndTheLiveStream() {
		open();
		choose(0, "Track info");
		assertEquals(Arrays.asList(tracks.get(0), firstDescription), trackInfo());

		DataSource chime = DataSource.toDataSource("http://localhost:8473/chime.wav", new HashMap<String, String>());
		// Gives the shadow retriever an album for the station's chime URL, which then shows as the
		// second line of the expanded entry's info.
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station Tones");
		choose(3, "Track info");
		assertEquals(Arrays.asList("Chime", "Station Tones", "A sound from the station"), trackInfo());
		// Screens without a live stream have no fifth row to choose.
		if (!live) {
			return;
		}
		choose(4, "Track info");
		assertEquals(Arrays.asList("Live Radio\n\nNight Mix", "Stream online\nListeners: 7 of 8\nPeak listeners: 9\n"
				+ "Max listeners: 50\nBitrate: 96 kbps", "The station on the air"), trackInfo());
		// A station that cannot be reached still ends in the dialog, with the item's own texts.
		station.close();
		choose(4, "Track info");
		assertEquals(Arrays.asList("Live Radio", "The station on the air"), trackInfo());
	}

	@Test
	public void setsTracksAsRingtoneNotificationAndAlarmAfterThePrompts() {
		open();
		setAsRingtoneThroughThePrompts(0);
		assertEquals(tracks.get(0) + " is now the ringtone", ShadowToast.getTextOfLatestToast());

		choose(1, "Set as notification sound");
		assertEquals(tracks.get(1) + " is now the notification sound", ShadowToast.getTextOfLatestToast());
		choose(3, "Set as alarm sound");
		assertEquals("Chime is now the alarm sound", ShadowToast.getTextOfLatestToast());
		for (int sound : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM}) {
			// Each of the three kinds of default sound now has a URI.
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, sound) != null);
		}
		if (!live) {
			return;
		}
		choose(4, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheListThroughTheScreensManager() {
		open();
		// Drops the answers from opening, so only the refresh's answers remain.
		answers.clear();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals(prefix() + "action.EXPAND", expand.getAction());
		assertEquals(manager.getName(), expand.getComponent().getClassName());
		// The refresh item's action view stays expanded as a progress sign until the manager
		// answers.
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
		assertEquals(tracks, titles());

		// A failed expand stops the progress too.
		station.close();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		runServices();
		assertEquals("ERROR ERROR_EXPANDING", answers.get(answers.size() - 1));
		assertFalse(refresh.isActionViewExpanded());
	}

	/** Hands the list to each manager as its screen does before an EXPAND. */
	private static void handToTheManagers(Playlist unexpanded) {
		// The first two managers take setCurrentPlaylist and the others setLoadedPlaylist. Every
		// manager gets the same list, so whichever one this row uses finds it.
		Audio426369_PlaylistManager.setCurrentPlaylist(unexpanded);
		Audio473468_PlaylistManager.setCurrentPlaylist(unexpanded);
		Audio473471_PlaylistManager.setLoadedPlaylist(unexpanded);
		Audio473474_PlaylistManager.setLoadedPlaylist(unexpanded);
		Audio473478_PlaylistManager.setLoadedPlaylist(unexpanded);
		Audio473479_PlaylistManager.setLoadedPlaylist(unexpanded);
	}

	@Test
	public void managerCancelEndsItsLoadAndExpand() throws InterruptedException {
		// An empty list is enough here because both LOAD and EXPAND end cancelled.
		handToTheManagers(new Playlist.PlaylistBuilder(app).build());
		// One service instance receives all three intents, so the leading CANCEL applies to both
		// that follow.
		ServiceController<? extends IntentService> service = Robolectric.buildService(manager).create();
		for (String action : new String[] {"CANCEL", "LOAD", "EXPAND"}) {
			service.withIntent(new Intent(prefix() + "action." + action, null, app, manager)
					.putExtra(P + "PlaylistManager.extra.FILENAME", type.getSimpleName() + "_playlist.json")).startCommand(0, 1);
		}
		// The manager's worker thread answers the LOAD and the EXPAND.
		for (int i = 0; i < 1000 && answers.size() < 2; i++) {
			Thread.sleep(5);
			idle();
		}
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), answers);
		// The status is kept in the manager's own preferences under STATUS, and holds the last
		// cancellation.
		assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(P + type.getSimpleName() + ".PlaylistManager",
				Context.MODE_PRIVATE).getString("STATUS", null));
	}

	@Test
	public void refreshWhilePlayingKeepsThePlayersPlace() {
		open();
		row(1).performClick();
		runServices();
		// Refreshing while track 1 plays must not move the player or the selection, so next goes
		// from track 1 to track 2.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		runServices();
		assertTrue(row(1).isSelected());
		click(R.id.next);
		assertEquals(tracks.get(2), player.getCurrentTitle());
	}

	@Test
	public void theNotificationOfAnExpandedListOpensThePlayingScreen() {
		open();
		row(0).performClick();
		runServices();
		// The saved intent inside the notification's content PendingIntent is the one a tap would
		// start.
		Intent opens = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(type.getName(), opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void aPlayerWaitingForTheListPlaysItOnceTheManagerExpandsIt() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The id of the list built from this key is what the player waits for.
		builder.storageKey = type.getSimpleName() + "/list";
		Playlist unexpanded = builder.build();
		player.onStartCommand(new Intent(player.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", unexpanded.id)
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, new Intent(prefix() + "action.LOAD", null, app, manager), 0)), 0, 1);
		handToTheManagers(unexpanded);
		Intent expand = new Intent(prefix() + "action.EXPAND", null, app, manager);
		for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			expand.putExtra(P + "PlaylistManager.extra." + part + "_RES_ID", app.getResources().getIdentifier(
					type.getSimpleName() + "_track_" + part.toLowerCase().replace("track_", ""), "array", app.getPackageName()));
		}
		// handleIntent runs the EXPAND on this thread at once, so a single idle delivers its
		// answer to the waiting player.
		Robolectric.buildIntentService(manager, expand).create().handleIntent();
		idle();
		assertEquals(tracks.get(1), player.getCurrentTitle());
		assertEquals(AudioService.PlayState.Playing, player.getPlayState());
	}

	@Test
	public void anAssetsTrackInfoRestoredBeforeTheListIsLoadedStillEndsInTheDialog() {
		// A saved state holding, under GettingTrackInfo, the asset item whose info was being
		// fetched when the screen went away.
		Bundle state = new Bundle();
		String file = app.getResources().getStringArray(app.getResources().getIdentifier(
				type.getSimpleName() + "_track_files", "array", app.getPackageName()))[0];
		state.putParcelable("GettingTrackInfo", new AudioItem(tracks.get(0), firstDescription, file, AudioItem.Source.ASSET));
		controller = Robolectric.buildActivity(type, HomeAboutMarketTest.tap(entry)).setup(state);
		screen = controller.get();
		// The platform's restore of the progress dialog, while the manager still loads the list.
		screen.showDialog(3);
		idle();
		assertEquals(Arrays.asList(tracks.get(0), firstDescription), trackInfo());
	}
}
