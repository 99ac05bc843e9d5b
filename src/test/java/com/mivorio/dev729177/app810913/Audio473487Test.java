package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.ShoutcastStatusServer;

/** Audio473487 from the home screen, with its player, its playlist manager and the station's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Audio473487Test {
	static final String P = "com.mivorio.dev729177.app810913.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ShoutcastStatusServer station;
	private AudioService player;
	private ActivityController<Audio473487> controller;
	private Audio473487 screen;

	@Before
	public void setUp() throws IOException {
		station = new ShoutcastStatusServer(8473, new File("stubs/standin/files"));
		station.setStatus(12, 1, 40, 100, 25, 128, "Morning Show");
		// The host's player knows every track as 65 s long; background tasks run at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		player = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(null));
	}

	@After
	public void tearDown() {
		station.close();
	}

	/** Taps the home screen's entry, opens what it started and runs the services the screen starts. */
	private void open() {
		controller = Robolectric.buildActivity(Audio473487.class, HomeAboutMarketTest.tap("Sounds")).setup();
		screen = controller.get();
		runServices();
	}

	/** Runs the started services as the system would: the player, the playlist manager, SetRingtoneService. */
	private void runServices() {
		for (Intent intent = next(); intent != null; intent = next()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			} else if (name.equals(Audio473487_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio473487_PlaylistManager.class, intent).create().handleIntent();
			} else {
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
			}
		}
		idle();
	}

	private Intent next() {
		idle();
		return shadowOf(app).getNextStartedService();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		int count = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
		for (int i = 0; i < count; i++) {
			titles.add(text(row(i), R.id.title));
		}
		return titles;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	/** Builds a row's context menu as a long press does and picks the entry with that title. */
	private void choose(int position, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				screen.onContextItemSelected(menu.getItem(i));
				runServices();
				return;
			}
		}
		throw new AssertionError("No entry " + title);
	}

	/** The texts the track info dialog shows. */
	private List<String> trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				texts.add(view.getText().toString());
			}
		}
		// Closed with OK and dropped: Robolectric prepares a managed dialog only when it creates it.
		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		screen.removeDialog(2);
		return texts;
	}

	@Test
	public void homeOpensTheScreenWithItsTracks() {
		open();
		assertEquals("Sounds", screen.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Low beep", "High beep", "Knock", "Chime", "Live Radio"), titles());
		assertEquals("No track", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollowThePlayer() {
		open();
		row(1).performClick();
		Intent play = shadowOf(app).peekNextStartedService();
		assertEquals(P + "audio.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		runServices();
		assertEquals("High beep", player.getCurrentTitle());
		assertEquals("High beep", text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals("1:05", text(R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		runServices();
		assertEquals(AudioService.PlayState.Paused, player.getPlayState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		screen.findViewById(R.id.play).performClick();
		runServices();
		assertEquals(AudioService.PlayState.Playing, player.getPlayState());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void prevNextShuffleAndRepeat() {
		open();
		row(0).performClick();
		runServices();
		screen.findViewById(R.id.next).performClick();
		runServices();
		assertEquals("High beep", text(R.id.track_title));
		screen.findViewById(R.id.prev).performClick();
		runServices();
		assertEquals("Low beep", text(R.id.track_title));

		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getCurrentPlaylist().shuffleMode);
		assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null));
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF};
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
		assertEquals(Arrays.asList("Low beep", "A quarter second at 440 Hz"), trackInfo());

		String chime = "http://localhost:8473/chime.wav";
		DataSource remote = DataSource.toDataSource(chime, new java.util.HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST,
				"Mivorio Studio");
		ShadowMediaMetadataRetriever.addMetadata(remote, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		choose(3, "Track info");
		assertEquals(Arrays.asList("Chime", "Mivorio Studio", "2024", "A sound from the station"), trackInfo());

		choose(4, "Track info");
		assertEquals(Arrays.asList("Live Radio\n\nMorning Show", "Stream online\nListeners: 12 of 25\n"
				+ "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", "The station on the air"), trackInfo());
	}

	@Test
	public void liveTrackInfoWhileTheStationIsDownShowsTheTitleAndIsFetchedAgainLater() throws IOException {
		open();
		station.close();
		choose(4, "Track info");
		assertEquals(Arrays.asList("Live Radio", "The station on the air"), trackInfo());
		station = new ShoutcastStatusServer(8473, new File("stubs/standin/files"));
		station.setStatus(3, 0, 5, 100, 4, 64, "");
		choose(4, "Track info");
		assertEquals(Arrays.asList("Live Radio", "Stream offline\nListeners: 3 of 4\nPeak listeners: 5\n"
				+ "Max listeners: 100\nBitrate: 64 kbps", "The station on the air"), trackInfo());
	}

	@Test
	public void setsTracksAsRingtoneNotificationAndAlarmThroughThePrompts() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		open();
		choose(0, "Set as ringtone");
		android.support.v7.app.AlertDialog question = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		question.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + P.substring(0, P.length() - 1), settings.intent.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		runServices();
		assertEquals("Low beep is now the ringtone", ShadowToast.getTextOfLatestToast());
		assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "low_beep.wav");

		choose(3, "Set as notification sound");
		assertEquals("Chime is now the notification sound", ShadowToast.getTextOfLatestToast());
		assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "chime.wav");
		choose(2, "Set as alarm sound");
		assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "knock.wav");

		choose(4, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	/** The default sound of the type is a copy of the track in the media store's folder. */
	private void assertSound(int type, String folder, String name) throws IOException {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(name, row.getString(0));
			assertTrue(row.getString(1).startsWith(folder));
		}
		try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
			assertTrue(copy.available() > 1000);
		}
	}

	@Test
	public void setAsSoundWithoutStorageIsRefused() {
		open();
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(0, "Set as notification sound");
		assertEquals("No storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refreshExpandsThePlaylistThroughTheManager() {
		open();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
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
		controller.recreate();
		screen = controller.get();
		runServices();
		assertEquals(Arrays.asList("Live Radio\n\nMorning Show", "Stream online\nListeners: 12 of 25\n"
				+ "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", "The station on the air"), trackInfo());
	}
}
