/*
 * Drives AudioService and SoundboardService through Robolectric the way the screens do: a service
 * is created, reached through its binder, given a two-track list, then sent start commands. The
 * work each command posts runs only when the test idles the main looper. Every local broadcast the
 * service sends becomes one short string in events, so a test can compare the whole order of
 * notices at once. The simulated clock moves with idleFor, and because every track is 10 s long a
 * jump of 10000 ms ends a track. The shadow player, audio manager and foreground notification are
 * read back to check what the service did.
 */
package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player as the screens drive it: bound, handed Audio473487's list, then started with commands. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Common prefix of every action, extra and broadcast name the service uses; tests append the
	 * rest, such as "audio.action.PLAY_IF_PAUSED".
	 */
	static final String P = "com.mivorio.dev729177.app810913.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver from setUp with one string per broadcast, in the order the broadcasts
	 * arrive.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Kept so send can deliver further commands to the same service instance that bind or a test
	 * created.
	 */
	private ServiceController<? extends AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// The host's player knows every track as 10 s long, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The receiver listens for these five names only, so any other broadcast the service sends
		// never reaches events.
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before any service exists, so the first broadcasts of a play command are
		// already caught.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getAction().substring((P + "broadcast.").length());
				String state = intent.getStringExtra(P + "extra.STATE");
				String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
				// Adds at most one detail, taking the state first, then the text, then the error.
				// A STATE_CHANGED carrying state "Playing" becomes "STATE_CHANGED Playing", and a
				// TRACK_CHANGED carrying none of the three stays "TRACK_CHANGED".
				events.add(name + (state != null ? " " + state : text != null ? " " + text : error != null ? " " + error : ""));
			}
		}, filter);
	}

	/** Binds the service as Audio473487 does and hands it a list of two of the screen's tracks. */
	private AudioService bind(Class<? extends AudioService> type) {
		// Only onCreate runs here; the binder comes from calling onBind directly, not from a real
		// bindService.
		controller = Robolectric.buildService(type).create();
		// The binder is cast to ServiceBinder and read through serviceRef to reach the running
		// instance, as the class comment says Audio473487 does.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
		service.setPlaylist(screenList());
		return service;
	}

	private Playlist screenList() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// The same key is passed as PLAYLIST_ID in aPlayOfAListItDoesNotHoldLoadsItFirst, tying
		// both lists to Audio473487.
		builder.storageKey = "Audio473487/playlist_810913_729177_473487";
		builder.ownerClassName = P + "Audio473487";
		// The four arrays run in parallel, one entry per track, so index 0 is Low beep and index 1
		// is High beep.
		return builder.addTracks(new String[] {"low_beep.wav", "high_beep.wav"}, new String[] {"Low beep", "High beep"},
				new String[] {"", ""}, new String[] {"asset", "asset"}).build();
	}

	private void send(String action, int trackIndex) {
		// withIntent sets the intent for this startCommand only, and startId 1 is given every
		// time.
		controller.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex)).startCommand(0, 1);
		// Runs the work the command posted, such as preparing the player and sending broadcasts,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action) {
		// -1 marks a command that names no track.
		send(action, -1);
	}

	private String track() {
		return service.getCurrentItem().title;
	}

	private void advance(long millis) {
		// Moves the simulated clock and runs the tasks that fall due, so advance(4000) leaves a
		// playing track at position 4000 and advance(10000) ends one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private ShadowAudioManager audio() {
		return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
	}

	private ShadowMediaPlayer.State playerState() {
		// Reads the shadow of whichever MediaPlayer the service holds at the moment of the call.
		return shadowOf(service.playerActions.player).getState();
	}

	@Test
	public void playStartsTheTrackAndTellsTheScreens() {
		bind(AudioService.class);
		// Index 1 picks High beep. The expected order shows the text and track notices going out
		// before the state moves through Preparing to Playing.
		send(service.getPlayAction(), 1);
		assertEquals("[NOW_PLAYING_TEXT_CHANGED High beep, TRACK_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
				events.toString());
		assertEquals("High beep", service.getCurrentTitle());
		assertEquals(1, service.getCurrentPlaylist().getCurrentIndex());
		assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
		assertEquals(10000, service.getDuration());
		assertEquals("High beep", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
		// A plain play asks for full, lasting focus, unlike the soundboard's transient request.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio().getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
	}

	@Test
	public void pauseAndResumeCommands() {
		bind(AudioService.class);
		send(service.getPlayAction(), 0);
		send(service.getPauseAction());
		assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
		assertTrue(service.isPaused());
		send(P + "audio.action.PLAY_IF_PAUSED");
		assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
		// The second PAUSE_IF_PLAYING finds the track paused and leaves it so, unlike the plain
		// PAUSE below.
		send(P + "audio.action.PAUSE_IF_PLAYING");
		send(P + "audio.action.PAUSE_IF_PLAYING");
		assertTrue(service.isPaused());
		// PAUSE on a paused track plays it on, from where it was.
		advance(3000);
		send(service.getPauseAction());
		assertTrue(service.isPlaying());
		assertEquals("STATE_CHANGED Playing", events.get(events.size() - 1));
		// PLAY of the track it is on goes on too.
		MediaPlayer player = service.playerActions.player;
		send(service.getPlayAction(), 0);
		// The same MediaPlayer instance shows the track went on without being prepared again.
		assertSame(player, service.playerActions.player);
	}

	@Test
	public void skipPlaysTheNextTrackAndRewindThePreviousOrTheStart() {
		bind(AudioService.class);
		send(service.getPlayAction(), 0);
		send(service.getSkipAction());
		assertEquals("High beep", track());
		assertTrue(service.isPlaying());
		// Skipping on the last track keeps it there rather than wrapping to the first.
		send(service.getSkipAction());
		assertEquals("High beep", track());
		// Right after the skip, High beep is at its start, so rewind steps back to Low beep.
		send(service.getRewindAction());
		assertEquals("Low beep", track());
		advance(4000);
		assertEquals(4000, service.getPosition());
		// Four seconds into the track, rewind restarts the current track at 0 instead of going
		// back.
		send(service.getRewindAction());
		assertEquals("Low beep", track());
		assertEquals(0, service.getPosition());
	}

	@Test
	public void stopReleasesThePlayerAndGivesUpFocus() {
		bind(AudioService.class);
		send(service.getPlayAction(), 0);
		MediaPlayer player = service.playerActions.player;
		send(service.getStopAction());
		assertTrue(service.isStopped());
		// The player captured before stop is in END, so stop released it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
		assertNotNull(audio().getLastAbandonedAudioFocusRequest());
		// -1 is the position reported once stopped.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		bind(AudioService.class);
		send(service.getPlayAction(), 0);
		// With the default repeat mode, the end of Low beep moves on to High beep, and the end of
		// the last track stops.
		advance(10000);
		assertEquals("High beep", track());
		advance(10000);
		assertTrue(service.isStopped());

		// ONE_TRACK plays index 1 again when it ends.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		advance(10000);
		assertEquals("High beep", track());
		assertTrue(service.isPlaying());

		// Set while High beep plays; at its end, ALL_TRACKS wraps from the last index back to 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		advance(10000);
		assertEquals("Low beep", track());
		assertTrue(service.isPlaying());
	}

	@Test
	public void anUnplayableTrackIsReportedAndStops() {
		// Makes the shadow player throw IOException("gone") when handed this source, so preparing
		// it fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:1/missing.mp3"), new IOException("gone"));
		bind(AudioService.class);
		// The URL action plays the single address given as the intent's data, titled by the TITLE
		// extra.
		controller.withIntent(new Intent(P + "audio.action.URL").setData(android.net.Uri.parse("http://localhost:1/missing.mp3"))
				.putExtra(P + "extra.TITLE", "Missing")).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ERROR Unable to play Missing", events.get(events.size() - 1));
		assertTrue(service.isStopped());
		// The error text also replaces the current title.
		assertEquals("Unable to play Missing", service.getCurrentTitle());
	}

	@Test
	public void soundboardPlayOfThePlayingTrackStartsItOver() {
		bind(SoundboardService.class);
		send(service.getPlayAction(), 0);
		// SoundboardService answers with its own action names, which is why every test sends
		// service.getPlayAction() rather than a fixed string.
		assertEquals(P + "soundboard.action.PLAY", service.getPlayAction());
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio().getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
		// The soundboard notification adds "(playing)" after the title.
		assertEquals("Low beep (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
		MediaPlayer player = service.playerActions.player;
		advance(4000);
		// A second play of the same index at 4000 ms seeks back to 0 on the same player, where
		// AudioService would go on from where it was.
		send(service.getPlayAction(), 0);
		assertSame(player, service.playerActions.player);
		assertEquals(0, service.getPosition());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPlayOfAListItDoesNotHoldLoadsItFirst() throws Exception {
		// Writes the list to a named file that the loader can read back.
		new Playlist.PlaylistLoader(screenList()).save(app, "Audio473487_playlist.json");
		// The service is created but never bound or given a list, so the PLAY below names a list
		// it does not hold.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		Intent load = Audio473487_PlaylistManager.createLoadIntent(app, "Audio473487_playlist.json");
		controller.withIntent(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "Audio473487/playlist_810913_729177_473487")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0))).startCommand(0, 1);
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());

		// Runs the loader by hand with the recorded intent.
		Robolectric.buildService(Audio473487_PlaylistManager.class).create().withIntent(sent).startCommand(0, 1);
		// Polls for up to 1000 rounds, about 5 s, sleeping 5 ms of real time and idling the main
		// looper each round, so work finishing on another thread can post back before the checks.
		for (int i = 0; i < 1000 && !service.isPlaying(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("High beep", track());
		assertTrue(service.isPlaying());
	}
}
