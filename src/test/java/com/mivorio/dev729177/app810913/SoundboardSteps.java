/*
 * Shared steps for Robolectric soundboard tests, given the player service class and the playlist
 * manager IntentService by the subclass. Before each test the player is created and registered, so
 * that binding to its component returns its binder. Tests then set screen and drive it through
 * click, choose and setAsRingtoneThroughThePrompts. Each of those steps ends in runServices, which
 * drains every service start the app queued and runs it in process. row and titles lay the list
 * out first so that holders exist for the positions asked.
 */
package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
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
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the soundboard tests do on a screen: bind its player, run the services it starts as the system
 * would (the player, its playlist manager, SetRingtoneService), read its rows, pick from a row's context
 * menu, read the track info dialog and answer the prompts before a sound is set.
 */
abstract class SoundboardSteps {
	/**
	 * Package prefix with its trailing dot. setAsRingtoneThroughThePrompts strips the dot to get
	 * the package name.
	 */
	static final String P = "com.mivorio.dev729177.app810913.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * runServices matches started intents against this class name and sends them to the one bound
	 * player instead of a new instance.
	 */
	private final Class<? extends AudioService> playerType;
	/**
	 * runServices builds this service for intents that name it.
	 */
	final Class<? extends IntentService> manager;
	AudioService player;
	/**
	 * Must be set before row, click or choose is called; they use it directly.
	 */
	Activity screen;

	SoundboardSteps(Class<? extends AudioService> playerType, Class<? extends IntentService> manager) {
		this.playerType = playerType;
		this.manager = manager;
	}

	@Before
	public void bindThePlayer() {
		// The host's player knows every track as 65 s long; background tasks run at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Created but not started; start requests reach it later through runServices.
		player = Robolectric.buildService(playerType).create().get();
		// The binder comes from this same player, so bound calls and started commands reach one
		// object and share its state.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, playerType), player.onBind(null));
	}

	void runServices() {
		// next idles the main looper before each poll, so services started by main-thread work of
		// the previous service are picked up; the loop ends only when none is queued.
		for (Intent intent = next(); intent != null; intent = next()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(playerType.getName())) {
				// Every command gets flags 0 and start id 1.
				player.onStartCommand(intent, 0, 1);
			} else {
				// Any intent naming neither the player nor the manager is run as
				// SetRingtoneService.
				Class<? extends IntentService> service = name.equals(manager.getName()) ? manager : SetRingtoneService.class;
				// handleIntent calls onHandleIntent on this thread, so the work is done when it
				// returns.
				Robolectric.buildIntentService(service, intent).create().handleIntent();
			}
		}
		// Delivers main-thread work posted by the last service to the screen.
		idle();
	}

	private Intent next() {
		idle();
		return shadowOf(app).getNextStartedService();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	View row(int position) {
		// Measured and laid out at a fixed 480 by 1600 on each call. A position that does not fit
		// in that height gets no holder, and the itemView access then fails.
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	void click(int id) {
		// performClick runs the handler synchronously, and runServices then carries out any
		// services it started.
		screen.findViewById(id).performClick();
		runServices();
	}

	/** Builds a row's context menu as a long press does and picks the entry with that title. */
	void choose(int position, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Matched on the exact shown title; the first match wins.
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				// Delivered straight to the activity, so only its onContextItemSelected handles
				// the pick.
				screen.onContextItemSelected(menu.getItem(i));
				runServices();
				return;
			}
		}
		throw new AssertionError("No entry " + title);
	}

	/** The texts the track info dialog shows. */
	List<String> trackInfo() {
		// Takes the last dialog shown, so this must follow the step that opened the track info.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		// Only visible fields are kept, in this order, so a hidden field shortens the list instead
		// of leaving a blank.
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				texts.add(view.getText().toString());
			}
		}
		// Closed with OK and dropped: Robolectric prepares a managed dialog only when it creates it.
		((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Discards the managed dialog under id 2, so the next showDialog with that id creates it,
		// and so prepares it, again.
		screen.removeDialog(2);
		return texts;
	}

	void writeSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the app op that Settings.System.canWrite checks for this uid and package.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/**
	 * Sets the row's track as ringtone with storage mounted and the app not yet allowed to write settings:
	 * the question, the system's settings screen, then the storage permission.
	 */
	void setAsRingtoneThroughThePrompts(int position) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Starts denied, so the app has to send the user to the system settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		choose(position, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + P.substring(0, P.length() - 1), settings.intent.getDataString());
		// Allowed before the result arrives, so a check made on return finds the permission on.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		// Granted before the callback, so a permission check made inside it sees the grant.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		runServices();
	}
}
