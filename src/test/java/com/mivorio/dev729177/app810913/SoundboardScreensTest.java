package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.ShoutcastStatusServer;

/**
 * Audio426369, Audio473468, Audio473478 and Audio473479 from the home screen, each with the soundboard
 * player it binds, its own playlist manager and the station's stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardScreensTest {
	static final String P = "com.mivorio.dev729177.app810913.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(
				new Object[] {"Noises", Audio426369.class, Audio426369_PlaylistManager.class, "Whistle", "A rising whistle"},
				new Object[] {"Chimes", Audio473468.class, Audio473468_PlaylistManager.class, "Pop", "A quick pop"},
				new Object[] {"Tones", Audio473478.class, Audio473478_PlaylistManager.class, "Low tone",
						"A quarter second at 330 Hz"},
				new Object[] {"Signals", Audio473479.class, Audio473479_PlaylistManager.class, "Short blip",
						"A tenth of a second at 990 Hz"});
	}

	private final String entry;
	private final Class<? extends Activity> type;
	private final Class<? extends IntentService> manager;
	private final List<String> tracks;
	private final String firstDescription;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> answers = new ArrayList<>();
	private ShoutcastStatusServer station;
	private AudioService player;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public SoundboardScreensTest(String entry, Class<? extends Activity> type, Class<? extends IntentService> manager,
			String firstTrack, String firstDescription) {
		this.entry = entry;
		this.type = type;
		this.manager = manager;
		this.firstDescription = firstDescription;
		tracks = new ArrayList<>(Arrays.asList(app.getResources().getStringArray(
				app.getResources().getIdentifier(type.getSimpleName() + "_track_titles", "array", app.getPackageName()))));
		// The station's M3U entry expands into its one track.
		tracks.set(3, "Chime");
		assertEquals(firstTrack, tracks.get(0));
	}

	@Before
	public void setUp() throws IOException {
		station = new ShoutcastStatusServer(8473, new File("stubs/standin/files"));
		station.setStatus(7, 1, 9, 50, 8, 96, "Night Mix");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		player = Robolectric.buildService(SoundboardService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
				player.onBind(null));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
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
		return P + type.getSimpleName() + ".PlaylistManager.";
	}

	private void open() {
		Intent intent = HomeAboutMarketTest.tap(entry);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller.get();
		runServices();
	}

	/** Runs the started services as the system would: the player, the playlist manager, SetRingtoneService. */
	private void runServices() {
		for (Intent intent = next(); intent != null; intent = next()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(SoundboardService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			} else {
				Class<? extends IntentService> service = name.equals(manager.getName()) ? manager : SetRingtoneService.class;
				Robolectric.buildIntentService(service, intent).create().handleIntent();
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
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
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

	/** The texts the track info dialog shows; then closes it. */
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
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		screen.removeDialog(2);
		return texts;
	}

	@Test
	public void homeOpensTheScreenWhichExpandsItsTracksThroughItsManager() {
		open();
		assertEquals(entry, ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
		assertEquals(tracks, titles());
		// No saved list yet: the manager's LOAD found none, its EXPAND built the list and saved it.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
		assertTrue(app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());

		// Opened again, the screen loads the saved list.
		controller.pause().stop().destroy();
		runServices();
		answers.clear();
		open();
		assertEquals("PLAYLIST_LOADED", answers.get(0));
		assertFalse(answers.contains("PLAYLIST_EXPANDED"));
		assertEquals(tracks, titles());
	}

	@Test
	public void tappingATrackPlaysItThroughTheSoundboardPlayerAndTheRowsFollow() {
		open();
		row(1).performClick();
		Intent play = shadowOf(app).peekNextStartedService();
		assertEquals(P + "soundboard.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		runServices();
		assertEquals(tracks.get(1), player.getCurrentTitle());
		assertEquals(AudioService.PlayState.Playing, player.getPlayState());
		assertTrue(row(1).isSelected());
		assertFalse(row(0).isSelected());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		runServices();
		assertEquals(AudioService.PlayState.Stopped, player.getPlayState());
	}

	@Test
	public void prevNextShuffleAndRepeat() {
		open();
		// Not playing, next and previous move the list's own current track.
		click(R.id.next);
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
		screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
		assertTrue(all.isChecked());
	}

	@Test
	public void trackInfoOfAnAssetARemoteTrackAndTheLiveStream() {
		open();
		choose(0, "Track info");
		assertEquals(Arrays.asList(tracks.get(0), firstDescription), trackInfo());

		DataSource chime = DataSource.toDataSource("http://localhost:8473/chime.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station Tones");
		choose(3, "Track info");
		assertEquals(Arrays.asList("Chime", "Station Tones", "A sound from the station"), trackInfo());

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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		open();
		choose(0, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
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
		assertEquals(tracks.get(0) + " is now the ringtone", ShadowToast.getTextOfLatestToast());

		choose(1, "Set as notification sound");
		assertEquals(tracks.get(1) + " is now the notification sound", ShadowToast.getTextOfLatestToast());
		choose(3, "Set as alarm sound");
		assertEquals("Chime is now the alarm sound", ShadowToast.getTextOfLatestToast());
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
		choose(4, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheListThroughTheScreensManager() {
		open();
		answers.clear();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals(prefix() + "action.EXPAND", expand.getAction());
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

	@Test
	public void managerCancelEndsItsLoadAndExpand() throws InterruptedException {
		Playlist unexpanded = new Playlist.PlaylistBuilder(app).build();
		Audio426369_PlaylistManager.setCurrentPlaylist(unexpanded);
		Audio473468_PlaylistManager.setCurrentPlaylist(unexpanded);
		Audio473478_PlaylistManager.setLoadedPlaylist(unexpanded);
		Audio473479_PlaylistManager.setLoadedPlaylist(unexpanded);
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
		assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(P + type.getSimpleName() + ".PlaylistManager",
				Context.MODE_PRIVATE).getString("STATUS", null));
	}
}
