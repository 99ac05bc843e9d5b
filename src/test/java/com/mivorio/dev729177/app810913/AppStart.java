package com.mivorio.dev729177.app810913;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import standin.ShoutcastStatusServer;
import standin.TwitterApiServer;
import standin.YouTubeApiServer;

/**
 * Starts the app in its host, Robolectric: builds the launcher from the manifest and prints what the
 * home screen shows; with -Dentry=TITLE it taps that entry and prints the screen or intent it opened.
 * The services a screen starts are run as the system would run them. The YouTube feed is pointed at
 * the stand-in YouTube Data API server, serving stubs/standin/youtube-data.json on a loopback port;
 * the soundboards (Audio473487, Audio426369, Audio473468, Audio473478, Audio473479) at the stand-in
 * Shoutcast server of their station, on localhost:8473.
 * Run through scripts/start.sh; it is no test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a phone's height, so a list screen shows its rows
public class AppStart {
	/** The players the soundboards bind: their binders hold them only weakly. */
	private static final List<Service> players = new ArrayList<Service>();

	@Test
	public void start() throws Exception {
		// Background tasks run in place, so what a screen fetched is printed; the Twitter screen
		// fetches from the stand-in Twitter API server (stubs/standin) on this machine.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TwitterApiServer twitter = new TwitterApiServer(new File("stubs/standin/tweets.json"), 0);
		System.setProperty("twitter4j.restBaseURL", twitter.getUrl() + "1.1/");
		System.setProperty("twitter4j.oauth2.tokenURL", twitter.getUrl() + "oauth2/token");
		System.setProperty("youtube.rootUrl",
				new YouTubeApiServer(new File("stubs/standin/youtube-data.json")).getRootUrl());
		// The soundboards' station: its M3U playlist and live stream on this machine.
		new ShoutcastStatusServer(8473, new File("stubs/standin/files"));
		// The soundboards bind the player with its START intent (Audio473487 AudioService, the others
		// its soundboard kind), which the system would create, hand over and hold while it is bound.
		players.add(Robolectric.buildService(AudioService.class).create().get());
		players.add(Robolectric.buildService(SoundboardService.class).create().get());
		// Robolectric answers a bindService whose intent matches this action and component with
		// the given binder, so the screen's START intent must match it for the player to be found.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev729177.app810913.audio.action.START", null,
						RuntimeEnvironment.getApplication(), AudioService.class),
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
				players.get(0).onBind(null));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev729177.app810913.soundboard.action.START", null,
						RuntimeEnvironment.getApplication(), SoundboardService.class),
				new ComponentName(RuntimeEnvironment.getApplication(), SoundboardService.class),
				players.get(1).onBind(null));
		// The launch intent comes from the manifest's launcher entry, and its class is loaded by
		// name, so no screen class is written here.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() runs the activity through create, start and resume, and visible() attaches its
		// window, so views are laid out before they are printed.
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().visible().get();
		print("Home screen", home);
		String entry = System.getProperty("entry");
		// Without -Dentry, or with an empty one, only the home screen is printed.
		if (entry == null || entry.isEmpty()) {
			return;
		}
		ListView list = (ListView) home.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by their adapter item's string form, ignoring case, so
			// -Dentry=sounds finds a "Sounds" row.
			if (entry.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
				// The click passes no view, with position and id both set to i.
				list.performItemClick(null, i, i);
				// Idling the main looper runs what the click posted, so the started intent is
				// recorded before it is read.
				ShadowLooper.idleMainLooper();
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (started == null) {
					System.out.println("Opened nothing");
				} else if (started.getComponent() != null
						&& started.getComponent().getPackageName().equals(home.getPackageName())) {
					Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent()
							.getClassName()).asSubclass(Activity.class), started).setup().visible().get();
					// Services run before the last idle, so their broadcasts reach the built
					// screen before it is printed.
					runStartedServices();
					ShadowLooper.idleMainLooper();
					print("Opened", screen);
				} else {
					System.out.println("Started " + started.toUri(0));
				}
				return;
			}
		}
		System.out.println("No entry titled " + entry);
	}

	/** Runs the services started so far until they stop themselves, lets the screen catch up, then runs those it started. */
	private static void runStartedServices() throws Exception {
		List<Service> services = new ArrayList<Service>();
		// Each service started so far is created and given its start intent with start id 1, as on
		// a first start.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			services.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class), intent).create().startCommand(0, 1).get());
		}
		// At most 1500 rounds of 20 ms, about 30 s, are allowed. The first 50 rounds, about 1 s,
		// always run so a worker thread has time to begin before it is checked.
		for (int i = 0; i < 1500; i++) {
			boolean running = false;
			for (Service service : services) {
				// A worker stops itself when done; a bound player runs on.
				running |= service instanceof IntentService && !shadowOf(service).isStoppedBySelf();
			}
			if (!running && i >= 50) {
				break;
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// Services started during this round, by these services or by the screen, are run by the
		// next call. A round that finds none still idles its first 50 rounds and then ends the
		// recursion.
		if (!services.isEmpty()) {
			runStartedServices();
		}
	}

	private static void print(String heading, Activity activity) {
		// Uses the support action bar's title when there is one, otherwise the activity's own
		// title.
		CharSequence title = activity instanceof AppCompatActivity
				&& ((AppCompatActivity) activity).getSupportActionBar() != null
				? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
		System.out.println(heading + ": " + title);
		List<String> lines = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), lines);
		for (String line : lines) {
			System.out.println("  " + line);
		}
	}

	private static void collect(View view, List<String> lines) {
		// A hidden view hides its whole subtree, so nothing inside a GONE or INVISIBLE group is
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// WebView is tested first because it is itself a ViewGroup; its page URL stands in for its
		// content.
		if (view instanceof WebView) {
			lines.add("[web] " + ((WebView) view).getUrl());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			lines.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			// Children are walked in index order, depth first, which fixes the order of the
			// printed lines.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), lines);
			}
		}
	}
}
