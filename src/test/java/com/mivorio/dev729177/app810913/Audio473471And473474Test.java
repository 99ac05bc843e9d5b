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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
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
 * The soundboards Audio473471 and Audio473474 from the home screen, each with SoundboardService, its
 * own playlist manager and the station's stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio473471And473474Test {
	static final String P = "com.mivorio.dev729177.app810913.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{"Audio473471", "Sound Effects", Arrays.asList("Tick", "Sweep", "Buzz", "Chime"), "Two clicks of a clock"},
				{"Audio473474", "Alert Tones", Arrays.asList("Ding", "Two tones", "Soft chord", "Chime"),
						"A high note that fades"}});
	}

	private final String name;
	private final String title;
	private final List<String> tracks;
	private final String firstDescription;
	private final Class<? extends Activity> screenClass;
	private final Class<? extends android.app.IntentService> managerClass;
	private final Application app = RuntimeEnvironment.getApplication();
	private ShoutcastStatusServer station;
	private SoundboardService player;
	private Activity screen;
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	public Audio473471And473474Test(String name, String title, List<String> tracks, String firstDescription)
			throws ClassNotFoundException {
		this.name = name;
		this.title = title;
		this.tracks = tracks;
		this.firstDescription = firstDescription;
		screenClass = Class.forName(P + name).asSubclass(Activity.class);
		managerClass = Class.forName(P + name + "_PlaylistManager").asSubclass(android.app.IntentService.class);
	}

	@Before
	public void setUp() throws IOException {
		station = new ShoutcastStatusServer(8473, new File("stubs/standin/files"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		player = Robolectric.buildService(SoundboardService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
				player.onBind(null));
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> controller : opened) {
			controller.pause().stop().destroy();
		}
		station.close();
	}

	/** Taps the home screen's entry, opens what it started and runs the services the screen starts. */
	private void open() {
		screen = start();
		runServices();
	}

	/** Builds the screen the home screen's entry starts; tearDown closes it. */
	private Activity start() {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass,
				HomeAboutMarketTest.tap(title)).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Runs the started services as the system would: the player, the playlist manager, SetRingtoneService. */
	private void runServices() {
		for (Intent intent = next(); intent != null; intent = next()) {
			run(intent);
		}
		idle();
	}

	private void run(Intent intent) {
		String started = intent.getComponent().getClassName();
		if (started.equals(SoundboardService.class.getName())) {
			player.onStartCommand(intent, 0, 1);
		} else if (started.equals(managerClass.getName())) {
			Robolectric.buildIntentService(managerClass, intent).create().handleIntent();
		} else {
			Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		}
	}

	/** Runs the manager's next job, which must be that action, and tells what the screen asked of it next. */
	private String managerStep(String action) {
		assertEquals(P + name + ".PlaylistManager.action." + action, nextForManager().getAction());
		String asked = nextForManager().getAction();
		return asked.substring(asked.lastIndexOf('.') + 1);
	}

	/** Runs the started services up to the manager's next job, and runs that too. */
	private Intent nextForManager() {
		Intent intent = next();
		run(intent);
		return intent.getComponent().getClassName().equals(managerClass.getName()) ? intent : nextForManager();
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
	private void choose(int position, String entry) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (entry.equals(menu.getItem(i).getTitle().toString())) {
				screen.onContextItemSelected(menu.getItem(i));
				runServices();
				return;
			}
		}
		throw new AssertionError("No entry " + entry);
	}

	/** The texts the track info dialog shows; then it is closed with OK. */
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
		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		screen.removeDialog(2);
		return texts;
	}

	private PlaylistStatus managerStatus() {
		return PlaylistStatus.valueOf(app.getSharedPreferences(P + name + ".PlaylistManager", Context.MODE_PRIVATE)
				.getString("STATUS", null));
	}

	@Test
	public void homeOpensTheScreenWithTheTracksItsManagerExpanded() {
		open();
		assertEquals(title, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		assertEquals(tracks, titles());
		assertEquals(PlaylistStatus.SAVED, managerStatus());
	}

	@Test
	public void tappingATrackPlaysItThroughSoundboardServiceAndTheListFollows() {
		open();
		row(1).performClick();
		Intent play = shadowOf(app).peekNextStartedService();
		assertEquals(P + "soundboard.action.PLAY", play.getAction());
		assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		runServices();
		assertEquals(tracks.get(1), player.getCurrentTitle());
		assertEquals(AudioService.PlayState.Playing, player.getPlayState());
		assertTrue(row(1).isSelected());

		click(R.id.pause);
		assertEquals(AudioService.PlayState.Paused, player.getPlayState());
		click(R.id.play);
		assertEquals(AudioService.PlayState.Playing, player.getPlayState());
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
		assertEquals(tracks.get(1), player.getCurrentTitle());
		assertTrue(row(1).isSelected());
		click(R.id.prev);
		assertEquals(tracks.get(0), player.getCurrentTitle());
		// These screens play in order: the shuffle button leaves it so.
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
	public void trackInfoOfAnAssetAndOfARemoteTrack() {
		open();
		choose(0, "Track info");
		assertEquals(Arrays.asList(tracks.get(0), firstDescription), trackInfo());

		DataSource remote = DataSource.toDataSource("http://localhost:8473/chime.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		choose(3, "Track info");
		assertEquals(Arrays.asList("Chime", "Mivorio Studio", "2024", "A sound from the station"), trackInfo());
	}

	@Test
	public void setsTracksAsRingtoneNotificationAndAlarm() {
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
		assertEquals("package:com.mivorio.dev729177.app810913", settings.intent.getDataString());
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
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM}) {
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
		}
	}

	@Test
	public void refreshExpandsThePlaylistThroughTheScreensManager() {
		open();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		Intent expand = shadowOf(app).peekNextStartedService();
		assertEquals(P + name + ".PlaylistManager.action.EXPAND", expand.getAction());
		assertEquals(managerClass.getName(), expand.getComponent().getClassName());
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(tracks, titles());
	}

	@Test
	public void theManagerLoadsTheSavedListUnlessStaleAndCancels() throws Exception {
		open();
		// Opened again, the screen loads what its manager saved and saves it back; a day later it
		// expands the list again.
		screen = start();
		assertEquals("SAVE", managerStep("LOAD"));
		runServices();
		assertEquals(tracks, titles());
		File file = app.getFileStreamPath(name + "_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		Files.write(file.toPath(), json.put("savedTime", System.currentTimeMillis() - 86400000L - 60000L).toString()
				.getBytes(StandardCharsets.UTF_8));
		screen = start();
		assertEquals("EXPAND", managerStep("LOAD"));
		runServices();
		assertEquals(tracks, titles());
		assertEquals(PlaylistStatus.SAVED, managerStatus());

		final List<String> answers = new ArrayList<>();
		IntentFilter errors = new IntentFilter(P + name + ".PlaylistManager.broadcast.ERROR");
		errors.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getStringExtra(P + "PlaylistManager.extra.STATUS"));
			}
		}, errors);
		ServiceController<? extends android.app.IntentService> manager = Robolectric.buildService(managerClass).create();
		for (String action : new String[] {"CANCEL", "LOAD", "EXPAND"}) {
			manager.withIntent(new Intent(P + name + ".PlaylistManager.action." + action, null, app, managerClass)
					.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json")).startCommand(0, 1);
		}
		for (int i = 0; i < 1000 && answers.size() < 2; i++) {
			Thread.sleep(5);
			idle();
		}
		assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), answers);
	}
}
