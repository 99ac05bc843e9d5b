package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.ShoutcastStatusServer;

/** Audio473487 from the home screen, with its player, its playlist manager and the station's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Audio473487Test extends SoundboardSteps {
	private ShoutcastStatusServer station;
	private ActivityController<Audio473487> controller;

	public Audio473487Test() {
		super(AudioService.class, Audio473487_PlaylistManager.class);
	}

	@Before
	public void setUp() throws IOException {
		station = new ShoutcastStatusServer(8473, new File("stubs/standin/files"));
		// Each value shows up in the live track's info: 12 and 25 as "Listeners: 12 of 25", 40 as
		// the peak, 100 as the maximum, 128 as the bitrate and 1 as online. The title follows the
		// track name after a blank line.
		station.setStatus(12, 1, 40, 100, 25, 128, "Morning Show");
	}

	@After
	public void tearDown() {
		station.close();
	}

	/** Taps the home screen's entry, opens what it started and runs the services the screen starts. */
	private void open() {
		// The screen is built from the intent HomeAboutMarketTest.tap gives for "Sounds", and the
		// services it starts on opening are run at once.
		controller = Robolectric.buildActivity(Audio473487.class, HomeAboutMarketTest.tap("Sounds")).setup();
		screen = controller.get();
		runServices();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	@Test
	public void homeOpensTheScreenWithItsTracks() {
		open();
		assertEquals("Sounds", controller.get().getSupportActionBar().getTitle());
		// The four sounds and the live stream appear in playlist order, and nothing plays until a
		// row is tapped.
		assertEquals(Arrays.asList("Low beep", "High beep", "Knock", "Chime", "Live Radio"), titles());
		assertEquals("No track", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollowThePlayer() {
		open();
		row(1).performClick();
		// peek leaves the intent queued, so runServices still delivers it to the player.
		Intent play = shadowOf(app).peekNextStartedService();
		assertEquals(P + "audio.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		runServices();
		assertEquals("High beep", player.getCurrentTitle());
		assertEquals("High beep", text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		// "1:05" is the track's whole length. After 3.5 s of main-looper time the position reads
		// "0:03", showing whole seconds only.
		assertEquals("1:05", text(R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(R.id.time_current));

		// Pause and play act through the player, and the two buttons swap visibility each time.
		click(R.id.pause);
		assertEquals(AudioService.PlayState.Paused, player.getPlayState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		click(R.id.play);
		assertEquals(AudioService.PlayState.Playing, player.getPlayState());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void prevNextShuffleAndRepeat() {
		open();
		row(0).performClick();
		runServices();
		click(R.id.next);
		assertEquals("High beep", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Low beep", text(R.id.track_title));

		screen.findViewById(R.id.indicator_shuffle).performClick();
		// Each tap on shuffle toggles it and shows a toast, and the mode is saved as its enum name
		// under PLAYLIST_MODE.
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getCurrentPlaylist().shuffleMode);
		assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null));
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF};
		// Starting from OFF, three taps go to ONE_TRACK, then ALL_TRACKS, then back to OFF, each
		// saved by name under REPEAT_MODE.
		for (int i = 0; i < 3; i++) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], player.getRepeatMode());
			assertEquals(modes[i].name(), app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE)
					.getString("REPEAT_MODE", null));
		}
	}

	@Test
	public void trackInfoOfAnAssetARemoteTrackAndTheLiveStream() {
		open();
		choose(0, "Track info");
		// An asset track shows only its title and description.
		assertEquals(Arrays.asList("Low beep", "A quarter second at 440 Hz"), trackInfo());

		String chime = "http://localhost:8473/chime.wav";
		// The shadow returns metadata only for a matching data source, here the chime's remote URL
		// with no headers.
		DataSource remote = DataSource.toDataSource(chime, new java.util.HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST,
				"Mivorio Studio");
		ShadowMediaMetadataRetriever.addMetadata(remote, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		choose(3, "Track info");
		// Artist and year from the retriever come between the title and the description.
		assertEquals(Arrays.asList("Chime", "Mivorio Studio", "2024", "A sound from the station"), trackInfo());

		choose(4, "Track info");
		assertEquals(Arrays.asList("Live Radio\n\nMorning Show", "Stream online\nListeners: 12 of 25\n"
				+ "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", "The station on the air"), trackInfo());
	}

	@Test
	public void liveTrackInfoWhileTheStationIsDownShowsTheTitleAndIsFetchedAgainLater() throws IOException {
		open();
		// With the station closed, the status fetch fails and the info falls back to title and
		// description.
		station.close();
		choose(4, "Track info");
		assertEquals(Arrays.asList("Live Radio", "The station on the air"), trackInfo());
		station = new ShoutcastStatusServer(8473, new File("stubs/standin/files"));
		// Reopened with status 0 and an empty title, the info now reads offline, 3 of 4 listeners,
		// peak 5 and 64 kbps, with the name standing alone. The earlier failed fetch was therefore
		// not kept.
		station.setStatus(3, 0, 5, 100, 4, 64, "");
		choose(4, "Track info");
		assertEquals(Arrays.asList("Live Radio", "Stream offline\nListeners: 3 of 4\nPeak listeners: 5\n"
				+ "Max listeners: 100\nBitrate: 64 kbps", "The station on the air"), trackInfo());
	}

	@Test
	public void setsTracksAsRingtoneNotificationAndAlarmThroughThePrompts() throws IOException {
		open();
		// Once the prompts have been answered for the ringtone, the notification and alarm choices
		// below go straight through.
		setAsRingtoneThroughThePrompts(0);
		assertEquals("Low beep is now the ringtone", ShadowToast.getTextOfLatestToast());
		assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "low_beep.wav");

		choose(3, "Set as notification sound");
		assertEquals("Chime is now the notification sound", ShadowToast.getTextOfLatestToast());
		assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "chime.wav");
		choose(2, "Set as alarm sound");
		assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "knock.wav");

		// A live stream is refused with a toast, and no service is started for it.
		choose(4, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	/** The default sound of the type is a copy of the track in the media store's folder. */
	private void assertSound(int type, String folder, String name) throws IOException {
		// RingtoneManager's default for the type points at a media store row. The row's file name
		// and folder are checked, then its bytes.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(name, row.getString(0));
			assertTrue(row.getString(1).startsWith(folder));
		}
		try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
			// More than 1000 readable bytes shows that the track's content was copied, not an
			// empty entry.
			assertTrue(copy.available() > 1000);
		}
	}

	@Test
	public void setAsSoundWithoutStorageIsRefused() {
		open();
		// Write settings and storage are both granted here, so the refusal comes from having no
		// storage, and no default is set.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(0, "Set as notification sound");
		assertEquals("No storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refreshExpandsThePlaylistThroughTheManager() {
		open();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// Refresh starts the manager's EXPAND action and expands the refresh item's action view
		// while it runs. The view collapses once the manager is done, with the list unchanged.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals(P + "Audio473487.PlaylistManager.action.EXPAND", expand.getAction());
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("Low beep", "High beep", "Knock", "Chime", "Live Radio"), titles());
	}

	@Test
	public void theTrackInfoDialogSurvivesARestart() {
		open();
		choose(4, "Track info");
		// recreate saves the state and rebuilds the activity, so screen must point at the new
		// instance and its services must run again.
		controller.recreate();
		screen = controller.get();
		runServices();
		// Robolectric does not restore managed dialogs: the platform's step, through the new screen, creates
		// and prepares the saved track info dialog (2).
		screen.showDialog(2);
		assertEquals(Arrays.asList("Live Radio\n\nMorning Show", "Stream online\nListeners: 12 of 25\n"
				+ "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", "The station on the air"), trackInfo());
	}

	@Test
	public void anAssetsTrackInfoRestoredBeforeTheListIsLoadedStillEndsInTheDialog() {
		Bundle state = new Bundle();
		// The saved state carries, under GettingTrackInfo, the asset track whose info was still
		// pending.
		state.putParcelable("GettingTrackInfo", new AudioItem("Low beep", "A quarter second at 440 Hz", "low_beep.wav",
				AudioItem.Source.ASSET));
		controller = Robolectric.buildActivity(Audio473487.class, HomeAboutMarketTest.tap("Sounds")).setup(state);
		screen = controller.get();
		// The platform's restore of the progress dialog, while the manager still loads the list.
		screen.showDialog(3);
		// Idling lets the manager finish loading the list, after which the pending request must
		// still end in the track info dialog.
		idle();
		assertEquals(Arrays.asList("Low beep", "A quarter second at 440 Hz"), trackInfo());
	}
}
