package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import standin.ShoutcastStatusServer;

/**
 * The jobs of the soundboard screens Audio473478 and Audio473479, one test a job, from the home
 * screen, with the player they bind (SoundboardService), their own playlist manager and the
 * station's stand-in. Audio473478Test and Audio473479Test run them on each screen.
 */
public abstract class SoundboardScreenCases {
	static final String P = "com.mivorio.dev729177.app810913.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Class<? extends AppCompatActivity> screenClass;
	private final String number;
	private final String entry;
	private final List<String> titles;
	/** The playlist manager's actions the screen started, in order. */
	private final List<String> managerActions = new ArrayList<>();
	private ShoutcastStatusServer station;
	private AudioService player;
	private ActivityController<? extends AppCompatActivity> controller;
	private AppCompatActivity screen;

	/** The screen Audio{number}, its home screen entry and the titles of its five tracks. */
	SoundboardScreenCases(Class<? extends AppCompatActivity> screenClass, String entry, String... titles) {
		this.screenClass = screenClass;
		this.number = screenClass.getSimpleName();
		this.entry = entry;
		this.titles = Arrays.asList(titles);
	}

	@Before
	public void setUp() throws IOException {
		station = new ShoutcastStatusServer(8473, new File("stubs/standin/files"));
		station.setStatus(12, 1, 40, 100, 25, 128, "Morning Show");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		player = Robolectric.buildService(SoundboardService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
				player.onBind(null));
	}

	/** Leaves the screen, so it stops listening to the services, which live on into the next test. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		station.close();
	}

	private ActivityController<? extends AppCompatActivity> open() {
		controller = Robolectric.buildActivity(screenClass, HomeAboutMarketTest.tap(entry)).setup();
		screen = controller.get();
		runServices();
		return controller;
	}

	/** Runs the started services as the system would: the player, the playlist manager, SetRingtoneService. */
	@SuppressWarnings("unchecked")
	private void runServices() {
		for (Intent intent = next(); intent != null; intent = next()) {
			if (intent.getComponent().getClassName().equals(SoundboardService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			} else {
				if (intent.getComponent().getClassName().endsWith("_PlaylistManager")) {
					managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				}
				try {
					Robolectric.buildIntentService((Class<IntentService>) Class.forName(intent.getComponent().getClassName()),
							intent).create().handleIntent();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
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

	private List<String> shownTitles() {
		List<String> shown = new ArrayList<>();
		int count = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
		for (int i = 0; i < count; i++) {
			shown.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
		}
		return shown;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		runServices();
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

	/** Asks for a track's info as the screen's context group 6 does (the menu never offers it). */
	private List<String> trackInfo(int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		runServices();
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
		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		screen.removeDialog(2);
		return texts;
	}

	private String managerStatus() {
		return app.getSharedPreferences(P + number + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
	}

	@Test
	public void homeOpensTheScreenWithItsTracks() {
		open();
		assertEquals(entry, screen.getSupportActionBar().getTitle());
		assertEquals(titles, shownTitles());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void tappingATrackPlaysItThroughSoundboardServiceAndTheControlsFollow() {
		open();
		row(1).performClick();
		Intent play = shadowOf(app).peekNextStartedService();
		assertEquals(P + "soundboard.action.PLAY", play.getAction());
		assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		runServices();
		assertEquals(titles.get(1), player.getCurrentTitle());
		assertTrue(row(1).isSelected());
		assertFalse(row(0).isSelected());

		click(R.id.pause);
		assertEquals(AudioService.PlayState.Paused, player.getPlayState());
		click(R.id.play);
		assertEquals(AudioService.PlayState.Playing, player.getPlayState());
		assertEquals(titles.get(1), player.getCurrentTitle());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		runServices();
		assertEquals(AudioService.PlayState.Stopped, player.getPlayState());
	}

	@Test
	public void prevNextShuffleAndRepeat() {
		open();
		row(0).performClick();
		runServices();
		click(R.id.next);
		assertEquals(titles.get(1), player.getCurrentTitle());
		click(R.id.prev);
		assertEquals(titles.get(0), player.getCurrentTitle());

		// The shuffle indicator names a mode and applies none.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], player.getRepeatMode());
			assertEquals(modes[i].name(), app.getSharedPreferences(P + "SoundBoardActivity", Context.MODE_PRIVATE)
					.getString("REPEAT_MODE", null));
		}
	}

	@Test
	public void trackInfoOfAnAssetAndOfTheLiveStream() {
		open();
		List<String> asset = trackInfo(0);
		assertEquals(titles.get(0), asset.get(0));
		assertEquals(2, asset.size());
		assertEquals(Arrays.asList("Live Radio\n\nMorning Show", "Stream online\nListeners: 12 of 25\n"
				+ "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", "The station on the air"), trackInfo(4));
	}

	@Test
	public void setsTracksAsRingtoneNotificationAndAlarmThroughThePrompts() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		open();
		choose(0, "Set as ringtone");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE)
				.performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		runServices();
		assertEquals(titles.get(0) + " is now the ringtone", ShadowToast.getTextOfLatestToast());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		choose(1, "Set as notification sound");
		assertEquals(titles.get(1) + " is now the notification sound", ShadowToast.getTextOfLatestToast());
		choose(3, "Set as alarm sound");
		assertEquals(titles.get(3) + " is now the alarm sound", ShadowToast.getTextOfLatestToast());
		choose(4, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void refreshExpandsThePlaylistThroughTheScreensManager() {
		open();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals(P + number + ".PlaylistManager.action.EXPAND", expand.getAction());
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(titles, shownTitles());
		assertEquals("SAVED", managerStatus());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theManagerLoadsExpandsSavesAndCancels() throws Exception {
		// No saved list: LOAD finds none, so the screen has the list expanded; leaving it saves it.
		ActivityController<? extends AppCompatActivity> first = open();
		first.pause().stop().destroy();
		runServices();
		assertTrue(app.getFileStreamPath(number + "_playlist.json").exists());
		// The next time the screen loads the saved list, expands nothing and saves what it loaded.
		open();
		assertEquals(titles, shownTitles());
		assertEquals(Arrays.asList("LOAD", "EXPAND", "SAVE", "LOAD", "SAVE"), managerActions);
		assertEquals("SAVED", managerStatus());

		// CANCEL makes the manager give up what it is asked next (its worker's work, run here in turn).
		Class<IntentService> manager = (Class<IntentService>) Class.forName(P + number + "_PlaylistManager");
		Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		IntentService service = Robolectric.buildIntentService(manager, null).create().get();
		service.onStartCommand(new Intent(P + number + ".PlaylistManager.action.CANCEL"), 0, 1);
		handle.invoke(service, new Intent(P + number + ".PlaylistManager.action.LOAD")
				.putExtra(P + "PlaylistManager.extra.FILENAME", number + "_playlist.json"));
		assertEquals("CANCELLED_LOADING", managerStatus());
		handle.invoke(service, new Intent(P + number + ".PlaylistManager.action.EXPAND"));
		assertEquals("CANCELLED_EXPANDING", managerStatus());
	}
}
