/*
 * Drives an audio player screen. It builds or loads a track playlist, shows it in a RecyclerView,
 * and hands playback to a bound AudioService by sending it action intents. Local broadcasts from
 * that service and from Audio473487_PlaylistManager flow back to update the seek bar, title,
 * play/pause buttons and list. At startup it restores saved state, then either builds the playlist
 * directly from resource arrays or, for an expandable playlist, asks the manager service to load a
 * saved JSON copy and expands it when no copy loads. onStart binds the player service and
 * registers three receivers, and onStop undoes both. Shuffle and repeat modes are stored in shared
 * preferences and copied into both the activity's and the service's playlist, and a per-track
 * context menu sets sounds, shares, caches or shows a track-info dialog fed by background metadata
 * tasks.
 */
package com.mivorio.dev729177.app810913;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio473487 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean initialised = true;
	/**
	 * Static, so one ThemeChecker is shared by every instance of this activity; only
	 * isParentReachable queries it.
	 */
	private static ThemeChecker navigationHelper = new ThemeChecker();

	/**
	 * Background colour of the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady when that colour is not -1.
	 */
	private int toolbarColor;
	/**
	 * -1 marks the accent colour as not yet read; onCreate fetches it, and share texts fall back
	 * to its name when no track text can be built.
	 */
	int accentColor = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When set, playlist index 0 is played once playlist and service are both ready, in the same
	 * way as autoPlayTrack; onCreate clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever of
	 * refreshPlaylistView and onServiceConnected first finds both playlist and service plays it
	 * and resets it to -1, so the track starts only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The playlist shown in the list. It is replaced wholesale by the manager's loaded or expanded
	 * playlist, or by the service's own object when onServiceConnected finds they are the same
	 * list.
	 */
	private Playlist playlist;
	private CacheController cacheLoader;
	private PlayerType playerType = PlayerType.STREAM;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshProgress runs before the options menu has produced refreshItem;
	 * onCreateOptionsMenu then starts the progress. It is saved with instance state, so a rotation
	 * during a refresh keeps the spinner.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the refresh item stays in the options menu; it is set only for playlists the manager
	 * can expand.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist the manager service must load or expand,
	 * rather than one built directly here.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True while the track-info dialog (id 2) is meant to be up. onPrepareDialog fills its fields
	 * only when this is set, and the dialog's buttons clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it
	 * survives recreation and can be compared with the no_track string.
	 */
	private String statusText;
	/**
	 * Content of the track-info dialog, written by setTrackInfo or showTrackInfo and saved across
	 * recreation; a null or empty field hides that section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Root of the inflated track-info layout. It is created in onCreateDialog and read to fill the
	 * fields and to capture the scroll offset.
	 */
	private View trackInfoView;

		// cached items
	private SeekBar seekBar;
	/**
	 * Cached view lookups. Each setter finds its view again whenever the field is null, and onStop
	 * nulls titleView and seekBar so they are looked up afresh after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Hold a pending set-as-sound request across the asynchronous permission dialogs: the code (1
	 * ringtone, 2 notification, 3 alarm) and the playlist index. Both return to -1 when the
	 * request completes or is dropped.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * One Toast is reused, so a new message replaces the text of the current toast instead of
	 * queuing another.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tints, used until applyToolbarColors derives real ones from the toolbar theme or
	 * the swatch text colour.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * bindPending is set when bindService is called and serviceBound when the connection arrives.
	 * onStart binds only when neither is set, and onStop unbinds if either is set, so a bind still
	 * in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Obtained in onServiceConnected. onServiceDisconnected leaves it set and only onDestroy
	 * clears it, so calls on it are guarded by null checks rather than by serviceBound.
	 */
	private AudioService playerService;
	/**
	 * Set by cacheConnection when that connection arrives. While it is null, the download and
	 * delete actions fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Each receiver is non-null exactly while it is registered with the LocalBroadcastManager.
	 * onStart registers one only when it is null, and onStop unregisters and clears it.
	 */
	private AudioServiceReceiver playerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags gate which context-menu groups are offered and acted on; with shareAllowed
	 * false, the share entry (group 4) is never added.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareActionShown = false;
	/**
	 * Visibility the blinker applies on its next run; it flips after each run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so metadata callbacks post their dialog
	 * work through it to run there.
	 */
	private final Handler mainHandler = new Handler();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Display rotation at creation, or -1 if no default display was returned.
	 */
	private int initialRotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	// toggles the current time text on and off while paused
	private BlinkHelper blinker = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggles the current-time label. Until setCurrentTimeText has looked up
			// currentTimeView, there is nothing to toggle.
			if (currentTimeView != null)
			{
				// The label takes the stored state and then the flag flips, so successive runs
				// alternate between visible and invisible.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	//region Overrides
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation to the parent is offered only when the shared ThemeChecker reports the
		// "material" key as available.
		return navigationHelper.isAvailable(this, "material");
	}

	/**
	 * Inflates the controls, wires the buttons and the list, and restores saved state. It then
	 * either builds the playlist from resources or asks the manager service for it; a manager
	 * already at work is left to finish, and its broadcast delivers the result.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio473487_activity_title);

		// The stub is replaced by the music_controls layout. NO_ID lets the inflated root keep
		// whatever id its own layout gives it, and if inflation yields nothing the stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks let a lookup done earlier be reused; a layout without these buttons
		// simply gets no listener.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because unlike the buttons it is used without a
		// null check. A fixed size lets RecyclerView skip relayout when item contents change.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AnalyticsHelper.getAccentColor(this);
		}

		// trackInfoPending is true if the info dialog was showing, or a fetch was still running,
		// at save time; either case changes the maximum age passed to loadPlaylist below.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			// Restoring the last failed live url keeps a rotation from fetching metadata that
			// already failed.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// A non-null item means the progress dialog's fetch had not finished; onPrepareDialog
			// for dialog 3 starts it again from this item when that dialog is shown again.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

				// track info is still being fetched
			if (pendingTrackItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved title is shown only if one was saved; otherwise the title view keeps its
			// layout text until the service reports.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// A missing extra gives -1, so no track is auto-played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager service is already loading or expanding, as it may be after a
		// recreation, no second request is sent; its broadcast will deliver the playlist.
		if(!Audio473487_PlaylistManager.isLoadingOrExpanding(this))
		{
				// populate the playlist from resources if it can't be expanded
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio473487_track_types,
				R.array.Audio473487_track_files);

			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// The maximum age is one day, 24 * 3600 * 1000 = 86,400,000 ms; with the
				// track-info dialog showing or pending, 0 is passed instead. The answer arrives as
				// a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 3600 * 1000L : 0L);
			}
			else
			{
				// A fixed playlist is built synchronously from the four resource arrays with the
				// stored shuffle and repeat modes and shown straight away. It uses the same
				// storage key as expandPlaylist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio473487/playlist_810913_729177_473487";
				builder = builder.withResources(this, R.array.Audio473487_track_files, R.array.Audio473487_track_titles,
						R.array.Audio473487_track_descriptions, R.array.Audio473487_track_types);
				builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// With saved state, the expandable flags were already restored above; only a fresh
			// start must compute them here.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio473487_track_types,
					R.array.Audio473487_track_files);
			}

			// Re-shows the spinner for an expansion that is still running; if the menu does not
			// exist yet, showRefreshProgress defers it.
			if (Audio473487_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout itemLayout = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, itemLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take tints from the toolbar theme until a swatch text
		// colour arrives.
		applyToolbarColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		// Written only when a fetch is outstanding, so a restored null means there is nothing to
		// resume.
		if (pendingTrackItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadUrl);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it shows. Otherwise the key is
		// not written, and restoring yields the default of 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio473487_activity_title);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status re-runs the
		// expansion, a SAVED status reloads the saved file with the one-day maximum age, and any
		// other status leaves the playlist as it is.
		if(playlistIsExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio473487_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 3600 * 1000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Shows the banner again, in the container onCreate used, once a delayed ad load
		// completes.
		LinearLayout itemLayout = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, itemLayout);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the first fully visible row, the play state and the current track each time the
		// screen leaves the foreground.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on each start, so a preference change made elsewhere takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// The guard keeps repeated starts from binding twice while a bind is outstanding.
		// BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then fills the
		// controls.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;

			Intent bindIntent = new Intent("com.mivorio.dev729177.app810913.audio.action.START", null, this,
				AudioService.class);
			bindIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}

			// set up local broadcast receivers
		if (playerReceiver == null)
		{
			// Actions sent by the player service; AudioServiceReceiver handles them only while the
			// service holds this playlist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null)
			{
				broadcastManager.registerReceiver(playerReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Results from SetRingtoneService, which setItemAsSound starts.
			IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev729177.app810913.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// Results of the load, save and expand requests sent to the playlist manager service.
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the service connects, so the controls first show their idle state.
		updatePlayerControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the playlist on stop unless the manager is already saving or expanding, so a
		// second write is not started on top of it.
		if (playlistIsExpandable && !Audio473487_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling with interruption lets doInBackground's isCancelled checks end its loop, and
		// lets onPostExecute skip the refresh.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindPending)
		{
			// Unbinding also covers a bind that has not yet connected. The flags are cleared so
			// that onStart binds afresh.
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (playerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these forces fresh lookups; a null titleView also lets updatePlayerControls
		// take the title from the service again.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// Stops any running metadata task and forgets its item before the activity goes away.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackItem = null;

		playerService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means there is no swatch colour: the controls keep their background, but the text
		// colour is still applied.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Layout for this screen. onCreate requires it to contain R.id.recycler and looks up the
		// other controls with null checks.
		setContentView(R.layout.audio_main);
	}
	//endregion

	//region UI methods

	private void updatePlayerControls() {
		// Brings the seek bar, times, title and buttons in line with the service when it holds
		// this playlist, or resets all of them to the idle look. The seek bar is looked up on
		// every call because onStop clears it; without it, nothing is updated.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (playerService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (playerService.isPrepared()) {
					seekBar.setMax(playerService.getDuration());
					// The service title replaces the current one only when no title view is
					// cached, nothing has been shown yet, or the no_track placeholder is showing.
					// An error message or restored text is therefore not overwritten on every
					// refresh.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getCurrentTitle());
					}
					int position = playerService.getPosition();
					// -1 marks an unknown position; the bar then rests at 0 and the label reads
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = playerService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// progressUpdater reposts itself every 1000 ms while the service keeps
					// playing.
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else{
					seekBar.setProgress(0);
				}
				// A fresh listener is attached on each refresh. It seeks only for user drags,
				// because the setProgress calls made here and in the receivers pass fromUser as
				// false and so never feed back into seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && playerService != null) {
							// If another playlist has taken over the service in the meantime, the
							// drag only moves the label.
							if (isPlaylistPlaying()) {
								playerService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				// Idle state: the bar is disabled and reset, the blink is stopped so the time
				// label stays visible, and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean showPause) {
		// Pause is shown only when requested and when the service holds this playlist. Play and
		// pause are always opposite in visibility, and a missing button is skipped.
		boolean isPlaying = showPause && isPlaylistPlaying();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void startBlink()
	{
		// The running flag keeps repeated starts from posting the task twice.
		if (blinker != null)
		{
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void stopBlink()
	{
		// Without a cached time view, nothing is stopped. Otherwise the pending task is removed
		// and the label is forced visible, so it is not left hidden in the middle of a blink.
		if (blinker != null && currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String msg)
	{
		// Null or empty messages are ignored; a single Toast is created lazily and its text is
		// replaced on later calls.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int textColor)
	{
		// -1 means no explicit text colour. activeTint then comes from the toolbar theme, or keeps
		// its current value if the theme attribute does not resolve.
		if (textColor == -1)
		{
			int themeResId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				activeTint = ThemeAttrs.getPrimaryTint(ThemeAttrs.getThemeFor(this, themeResId));
			}
		}
		else
		{
			activeTint = textColor;
		}

		// inactiveTint defaults to activeTint and is replaced by the theme's inactive variant when
		// the theme resolves. The shuffle and repeat indicators take it; the other controls take
		// activeTint.
		inactiveTint = activeTint;
		int themeResId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveTint = ThemeAttrs.getInactiveTint(ThemeAttrs.getThemeFor(this, themeResId), activeTint);
		}

		ImageView button = findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView itemText = findViewById(R.id.track_title);
		if (itemText != null) {
			itemText.setTextColor(activeTint);
		}
		itemText = findViewById(R.id.time_current);
		if (itemText != null) {
			itemText.setTextColor(activeTint);
		}
		button = findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		itemText = findViewById(R.id.time_total);
		if (itemText != null) {
			itemText.setTextColor(activeTint);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view cannot be found, so it is still saved and
		// compared later.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// The activity's playlist, the service's playlist, the indicator and the stored preference
		// all receive the new mode, in that order.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (playerService != null)
		{
			servicePlaylist = playerService.getCurrentPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
					// if the playlist is the same, set the same shuffle order in the service playlist
				boolean usePlaylistOrder = false;
				// When the activity's shuffle order has as many entries as the service list has
				// items, or the service list is empty, that order is copied into a new list so
				// both play in the same order. For example, 5 entries against 5 items share one
				// order, while 5 against 7 makes the service shuffle on its own.
				if (playlist != null && playlist.shuffleOrder != null)
				{
					if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
							playlist.shuffleOrder.size() == servicePlaylist.items.size())
					{
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						usePlaylistOrder = true;
					}
				}
				if (!usePlaylistOrder)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		// remember the new mode in the preferences
	    SharedPreferences audioPrefs = getAudioPreferences();
		// commit writes synchronously, so getShuffleMode, which reads this key first, sees the new
		// mode at once.
		if (audioPrefs != null)
		{
			SharedPreferences.Editor edit = audioPrefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// Unlike shuffle, the service takes the repeat mode through its own setter rather than
		// through its playlist.
		if (playerService != null)
		{
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		// remember the new mode in the preferences
	    SharedPreferences audioPrefs = getAudioPreferences();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor edit = audioPrefs.edit();
			if (edit != null)
			{
				// Stored by enum name; getRepeatModeFromPreferences reads it back with valueOf.
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int tint = inactiveTint;
			// SEQUENTIAL restores the plain drawable with the inactive tint, and SHUFFLE keeps the
			// drawable and takes the active tint. Any other value falls back to the inactive look
			// and returns early.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
				}
				case SHUFFLE:
				{
					tint = activeTint;
					break;
				}
				default:
				{
		    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int tint = activeTint;
			// OFF and ALL_TRACKS use the plain repeat drawable, and ONE_TRACK uses the repeat-one
			// drawable. OFF is tinted inactive and the other two active.
			switch (repeatMode)
			{
				case OFF:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveTint;
					break;
				}
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = activeTint;
					break;
				}
				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					tint = activeTint;
					break;
				}
				default:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIconFromService()
	{
		// Despite the name, both modes come from getShuffleMode and getRepeatMode, which consult
		// preferences before the playlist or the service.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	//endregion

	//region Menu methods
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share stays only when shareActionShown is set, and refresh only for expandable
		// playlists. refreshItem is kept so showRefreshProgress can expand it, and a progress
		// request made before the menu existed is honoured here.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenActionReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This overload of the base class receives the inflater and the already-filled menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleModeSub = shuffleItem.getSubMenu();
			if (shuffleModeSub != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" entry.
				MenuItem shuffleModeItem = shuffleModeSub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatModeSub = repeatItem.getSubMenu();
			if (repeatModeSub != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF, and any mode not listed, checks the off entry.
				int resId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK :
					{
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS :
					{
						resId = R.id.repeat_mode_all;
						break;
					}
					default :
					{
						break;
					}
				}
				MenuItem repeatModeItem = repeatModeSub.findItem(resId);

				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
			// If request is cancelled, the result arrays are empty.
		switch (requestCode)
		{
			// Codes 1 to 3 are the ones passed by requestSoundSetting and map to ringtone,
			// notification and alarm; a denial does nothing. Whatever the code, the pending
			// request is cleared afterwards.
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	private void requestSoundSetting(int permissionId, int index)
	{
		// Saved first because the permission dialogs answer later, through
		// onRequestPermissionsResult or the rationale dialog's listener.
		permissionRequestCode = permissionId;
		permissionItemIndex = index;

		// Storage permission is required before the track is handed to SetRingtoneService. When it
		// is already granted, the sound is set immediately and the pending fields are cleared.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog asks first: Yes requests the permission with the stored
                // code, while No or cancel drops the request.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new Dialog.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio473487.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new Dialog.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    });
            }
            else // No explanation needed, we can request the permission.
            {
				// The result comes back through onRequestPermissionsResult with this same code.
				ActivityCompat.requestPermissions(Audio473487.this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionId);
            }
		}
		else
		{
			switch(permissionId)
			{
				case 1:
				{
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
			// returning from the write settings screen
		if (requestCode == 50)
		{
			// Request code 50 comes from requestWriteSettings. If write-settings access is now
			// granted, the flow continues at the storage-permission step with the stored code and
			// index; otherwise the request is dropped.
			if(canWriteSettings())
			{
				if(permissionRequestCode != -1 && permissionItemIndex != -1)
				{
					requestSoundSetting(permissionRequestCode, permissionItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Always reports that there is no current track.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The visible row is saved before the expansion replaces the list.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat entries are handled only when a playlist exists; otherwise handled stays
				// false and the base class gets the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				// Text precedence: first the service's prepared track (its title inside
				// listening_to, then its url), then the playlist's current item through
				// buildNowPlayingText, and finally listening_to with the accent colour name. For
				// example, title "Song" and url "u" give listening_to("Song") followed by " u".
				String text = "";
				if (playerService != null && playerService.isPrepared())
				{
					String title = playerService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if(text.length() == 0)
				{
					text = getString(R.string.listening_to, AnalyticsHelper.getAccentName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so super.onOptionsItemSelected still runs
			// and its result becomes the return value.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (playerService != null)
				{
					// The stop action goes by startService to whatever class the service instance
					// has.
					Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}

		// Unhandled items go to the base class, and false is returned only when the base class
		// also declines.
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Example: title "Song", album "A", artist "B", url "u" give "Song (A, B) u" inside
	 * listening_to. Without a title the url alone is used; with neither the text is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String message = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String albumArtist = audioItem.albumArtist;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;

				// Details are joined in the order album, artist, album artist, separated by ", ",
				// and empty ones are skipped; for example, an artist "B" alone gives "Song (B)".
				if (hasAlbum || hasArtist || hasAlbumArtist)
				{
					String details = title + " (";
					if (hasAlbum)
					{
						details += album;
						if (hasArtist)
						{
							details += ", " + artist;
						}
						if (hasAlbumArtist)
						{
							details += ", " + albumArtist;
						}
					}
					else if (hasArtist)
					{
						details += artist;
						if (hasAlbumArtist)
						{
							details += ", " + albumArtist;
						}
					}
					else if (hasAlbumArtist)
					{
						details += albumArtist;
					}
					title = details + ")";
				}

				if (audioItem.hasUrl())
				{
					message = (title.length() > 0 ? title + " " : title) + audioItem.url;
				}
				else
				{
					message = title;
				}
			}
			else if (audioItem.url != null && audioItem.url.length() > 0)
			{
				message = audioItem.url;
			}
		}

		// An empty result lets callers substitute the accent-name text.
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	private void expandPlaylist()
	{
		// The manager receives a playlist built without withResources, unlike in onCreate,
		// carrying the current modes and the resource array ids to fill it from.
		// SAVE_AFTER_EXPANDING asks it to write the JSON file afterwards, and completion arrives
		// as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent expandIntent = new Intent("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio473487_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio473487/playlist_810913_729177_473487";
		builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio473487_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio473487_track_files);
		expandIntent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio473487_track_titles);
		expandIntent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio473487_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio473487_track_types);

		expandIntent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME",
			"Audio473487_playlist.json");
		expandIntent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// The spinner stays until the expanded or error broadcast hides it.
		showRefreshProgress();
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.action.SAVE", null,
			this, Audio473487_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME",
			"Audio473487_playlist.json");

		// The playlist is handed over through a static slot before the service starts, because the
		// intent carries only the file name.
		Audio473487_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.action.LOAD", null,
			this, Audio473487_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME",
			"Audio473487_playlist.json");
		loadIntent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	private void showRefreshProgress()
	{
		// Starts the refresh spinner now if the menu item exists; otherwise flags it for
		// onCreateOptionsMenu.
		startProgressWhenActionReady = false;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
		else
		{
				// show the progress once the menu item exists
			startProgressWhenActionReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		// Collapses the spinner and clears any deferred start.
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	private void refreshPlaylistView()
	{
		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap its playlist.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio473487));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position written by savePlaylistPosition, defaulting to the top.
		SharedPreferences sps = getPreferences(Context.MODE_PRIVATE);
		if (sps != null)
		{
			int listIndex = sps.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play happens here only once the service is also bound; otherwise onServiceConnected
		// does it.
		if (playlist != null && playerService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(playerService.getCurrentPlaylist());

					// auto play the track if the player is stopped or if it is paused and
					// not playing this playlist
				if (playerService.isStopped() || playerService.isPaused() && !samePlaylist)
				{
					// && binds tighter than ||: the track plays when the service is stopped, or
					// when it is paused on another playlist. A service that is paused on this
					// playlist, or playing, keeps its state, and the request is consumed either
					// way.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(playerService.getCurrentPlaylist());

					// auto play the track if the player is stopped or if it is paused and
					// not playing this playlist
				if (playerService.isStopped() || playerService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void savePlaylistPosition()
	{
		// Saves the first fully visible row, using 0 when none is fully visible because -1 is
		// returned then, along with the playlist's play state and current index.
		if (layoutManager != null)
		{
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences sps = getPreferences(Context.MODE_PRIVATE);
			if (sps != null)
			{
				SharedPreferences.Editor spse = sps.edit();
				if (spse != null)
				{
					spse.putInt("listIndex", index);
					if (playlist != null)
					{
						spse.putString("playerState", playlist.playState.name());
						spse.putInt("currentTrack", playlist.getCurrentIndex());
					}
					spse.commit();
				}
			}
		}
	}

	private void mergeLoadedPlaylist(Playlist newPlaylist)
	{
		// Hands a freshly loaded playlist to the service while keeping its position. If the
		// service's list differs from the activity's and is not the same list as the new one, the
		// service is left alone. Otherwise the current track carries over: the service's index if
		// that entry is still its current item, else the new list's index of that item, then of
		// its url.
		if (playerService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = playerService.getCurrentPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.logDebugInfo();
				// At both call sites, playlist already refers to newPlaylist, so this compares the
				// service's list with the loaded one.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

						// keep the track the service is currently on
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), playerService.getCurrentItem()))
					{
						AudioItem currentItem = playerService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index in place.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The play state is copied whenever the service had a list; a service without one
				// simply receives the new list.
				newPlaylist.playState = playerService.getPlayState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startPosition = 0;
		}
	}
	//endregion

	//region Button handlers
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;

		if (item != null && playerService != null)
		{
			// The service gets this playlist from the start of the track, and TRACK_INDEX tells it
			// which item to play.
			playerService.setPlaylist(playlist);
			playerService.startPosition = 0;
			playerService.setKeepPosition(false);
			Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			playIntent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view lets the next updatePlayerControls take the title
			// from the service.
			titleView = null;

				// call update when the service is bound, which might happen immediately
			if (!serviceBound)
			{
				// Binding with the play intent lets onServiceConnected refresh the controls once
				// the service is reachable, which may happen right away.
				bindPending = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		// Play starts the playlist's current entry from position 0, or entry 0 when there is no
		// playlist.
		if (id == R.id.play)
		{
			if (playerService != null)
			{
				playerService.setPlaylist(playlist);
				playerService.startPosition = 0;
				Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				playIntent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (playerService != null)
			{
				startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (playerService != null)
			{
				startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// While the service holds this playlist, prev and next go to the service; otherwise
			// only the list's current index moves and the rows are redrawn.
			if (isPlaylistPlaying())
			{
				startService(new Intent(playerService.getRewindAction(), null, this, playerService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.movePrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				startService(new Intent(playerService.getSkipAction(), null, this, playerService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.moveNext(Playlist.MoveReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (getRepeatMode())
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the playlist position and its group id is the action, which
		// onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
		// alarm sound, 4 share. The ringtone entry also requires telephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void setItemAsSound(int index, int type)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, item not a
		// live stream, and telephony for ringtones. SetRingtoneService then gets the item, the
		// playlist folder and the RingtoneManager type, and its result arrives on
		// SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position set in onCreateContextMenu; -1 goes straight
		// to the base class.
		int index = item.getItemId();
		if (index != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != 6)
			{
				switch (groupId)
				{
					case 1: // ringtone
					{
						if (ringtoneAllowed)
						{
							// Sound entries first need write-settings access, and canWriteSettings
							// returns true below API 23. Without access, the user is sent to the
							// system screen and the flow resumes in onActivityResult; the item
							// counts as handled either way.
							if(canWriteSettings())
							{
								requestSoundSetting(1, index);
							}
							else
							{
								requestWriteSettings(1, index);
							}
							return true;
						}
						break;
					}
					case 2: // notification sound
					{
						if (notificationAllowed)
						{
							if(canWriteSettings())
							{
								requestSoundSetting(2, index);
							}
							else
							{
								requestWriteSettings(2, index);
							}
							return true;
						}
						break;
					}
					case 3: // alarm sound
					{
						if (alarmAllowed)
						{
							if(canWriteSettings())
							{
								requestSoundSetting(3, index);
							}
							else
							{
								requestWriteSettings(3, index);
							}
							return true;
						}
						break;
					}
					case 4: // share
					{
						if (shareAllowed)
						{
							// The share text comes from buildNowPlayingText, falling back to the
							// accent-name text when the item gives none.
							Intent intent = null;
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(index);
								if (audioItem != null)
								{
									String text = buildNowPlayingText(audioItem);
									if(text.length() == 0)
									{
										text = getString(R.string.listening_to, AnalyticsHelper.getAccentName(this, accentColor));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if(intent != null)
							{
								startActivity(intent);
								return true;
							}
						}
						break;
					}
					case 11: // download and play
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
							{
								// A fresh request code keeps this PendingIntent from matching an
								// earlier one, since PendingIntent matching ignores extras.
								int requestCode = IdGenerator.next();

								Playlist currentPlaylist = playlist;
								String title = audioItem.title;

								Intent intent = new Intent("com.mivorio.dev729177.app810913.audio.action.PLAY", null, this,
									AudioService.class);
								intent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", index);
								intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
								{
									intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_ID",
										currentPlaylist.id);
								}

								// The manager's action prefix and a PendingIntent that loads the
								// saved JSON file travel with the play intent, each PendingIntent
								// under its own request code.
								intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_MANAGER_PREFIX",
									Audio473487_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty())
								{
									intent.putExtra("com.mivorio.dev729177.app810913.extra.TITLE", title);
								}

								Intent loadIntent = Audio473487_PlaylistManager.createLoadIntent(this,
									"Audio473487_playlist.json");

								intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

								// The download carries the play PendingIntent as its auto-play
								// action: directly when the cache service is bound, otherwise
								// inside an intent that starts the service.
								if (autoPlayIntent != null)
								{
									if (cacheService != null)
									{
										cacheService.download(audioItem.url, false, true, autoPlayIntent);
									}
									else
									{
										Intent downloadIntent = new Intent(
											"com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI",
											audioItem.url);
										downloadIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY_INTENT",
											autoPlayIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									return true;
								}

								// Reached only when PendingIntent.getService returned null.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
								return true;
							}
						}
						break;
					}
					case 12: // download in background
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
							{
								// Background download without auto-play; the bound cache service
								// is used when available.
								if (cacheService != null)
								{
									cacheService.startDownload(audioItem.url);
									return true;
								}
								Intent downloadIntent = new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break;
					}
					case 13: // cancel download
					{
						// Cancelling needs the bound cache service; without it the switch breaks
						// and the item still counts as handled.
						if (playlist != null && cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.url);
								return true;
							}
						}
						break;
					}
					case 14: // play from cache
					case 15: // play live stream
					{
						playTrack(index);
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					case 16: // pause
					{
						// Pause and stop act only when the service holds this playlist and the
						// entry is playable, and they first reset the start position and clear
						// keep-position.
						if (playerService != null && playlist != null &&
							playlist.isSameAs(playerService.getCurrentPlaylist()) && playlist.isItemPlayable(index))
						{
							playerService.startPosition = 0;
							playerService.setKeepPosition(false);
							Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
							startService(pauseIntent);
							return true;
						}
						break;
					}
					case 17: // stop
					{
						if (playerService != null && playlist != null &&
							playlist.isSameAs(playerService.getCurrentPlaylist()) && playlist.isItemPlayable(index))
						{
							playerService.startPosition = 0;
							playerService.setKeepPosition(false);
							Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
							startService(stopIntent);
							return true;
						}
						break;
					}
					case 18: // reset play position
					{
						// When the service holds this playlist and the entry is playable, it seeks
						// to 0. In either case the cache service, if bound, records progress 0 for
						// the url, and the list is redrawn when something changed.
						if (playerService != null && playlist != null)
						{
							boolean changed = false;
							if (playlist.isSameAs(playerService.getCurrentPlaylist()) && playlist.isItemPlayable(index))
							{
								playerService.startPosition = 0;
								playerService.setKeepPosition(false);
								playerService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUrl(index), 0);
								}
								changed = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUrl(index), 0);
								changed = true;
							}

							if (changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					}
					case 19: // delete cached file
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								// Deletion goes through the bound cache service, or otherwise
								// through an intent that starts it.
								if (cacheService != null)
								{
									cacheService.deleteCached(audioItem.url);
									return true;
								}
								Intent deleteIntent = new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
								return true;
							}
						}
						break;
					}
					default:
					{
						// Unknown groups go to the base class.
						return super.onContextItemSelected(item);
					}
				}
			}
			else if (playlist != null) // track info
			{
				// Track info: the chosen item becomes pendingTrackItem and dialog 3 is shown;
				// onPrepareDialog then starts the metadata fetch.
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					audioItem.source.isLive();
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			// A break out of the switch lands here, so every group except the default reports the
			// item as handled, even when nothing was done.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private String getSoundTypeName(int type)
	{
		int resId;
		// Only the three RingtoneManager types used by the sound menu have names; any other type
		// throws.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime write-settings grant, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	//endregion

	//region Dialogs
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // Track Info dialog
			{
				// Track-info dialog. The view is kept in trackInfoView so onPrepareDialog can fill
				// it and onSaveInstanceState can read its scroll offset; OK and cancel both clear
				// showingTrackInfo.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			}
			case 3: // Progress Dialog
			{
				// Indeterminate progress shown while metadata loads. Cancelling it stops a running
				// task, forgets the item and removes the dialog, so the next showDialog(3) creates
				// a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (infoTask != null) {
									// cancel the task and forget the pending item
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					});
				return progressDialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time a managed dialog is shown, so dialog 3 starts a new fetch on every show.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2: // Track Info dialog
			{
				// Each section (heading, divider line and text) is shown with its value, or hidden
				// as a whole when the value is null or empty. Only the title always shows, with a
				// placeholder when it is empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView itemText = trackInfoView.findViewById(R.id.title_text);
					if (itemText != null)
					{
						itemText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
					}

					View itemView = trackInfoView.findViewById(R.id.artist_heading);
					View itemLine = trackInfoView.findViewById(R.id.artist_line);
					itemText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (itemView != null)
						{
							itemView.setVisibility(View.VISIBLE);
						}
						if (itemLine != null)
						{
							itemLine.setVisibility(View.VISIBLE);
						}
						if (itemText != null)
						{
							itemText.setText(trackInfoArtist);
							itemText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
						if (itemLine != null)
						{
							itemLine.setVisibility(View.GONE);
						}
						if (itemText != null)
						{
							itemText.setVisibility(View.GONE);
						}
					}

					itemView = trackInfoView.findViewById(R.id.album_heading);
					itemLine = trackInfoView.findViewById(R.id.album_line);
					itemText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (itemView != null)
						{
							itemView.setVisibility(View.VISIBLE);
						}
						if (itemLine != null)
						{
							itemLine.setVisibility(View.VISIBLE);
						}
						if (itemText != null)
						{
							itemText.setText(trackInfoAlbum);
							itemText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
						if (itemLine != null)
						{
							itemLine.setVisibility(View.GONE);
						}
						if (itemText != null)
						{
							itemText.setVisibility(View.GONE);
						}
					}

					itemView = trackInfoView.findViewById(R.id.year_heading);
					itemLine = trackInfoView.findViewById(R.id.year_line);
					itemText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (itemView != null)
						{
							itemView.setVisibility(View.VISIBLE);
						}
						if (itemLine != null)
						{
							itemLine.setVisibility(View.VISIBLE);
						}
						if (itemText != null)
						{
							itemText.setText(trackInfoYear);
							itemText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
						if (itemLine != null)
						{
							itemLine.setVisibility(View.GONE);
						}
						if (itemText != null)
						{
							itemText.setVisibility(View.GONE);
						}
					}

					itemView = trackInfoView.findViewById(R.id.shoutcast_heading);
					itemLine = trackInfoView.findViewById(R.id.shoutcast_line);
					itemText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (itemView != null)
						{
							itemView.setVisibility(View.VISIBLE);
						}
						if (itemLine != null)
						{
							itemLine.setVisibility(View.VISIBLE);
						}
						if (itemText != null)
						{
							itemText.setText(trackInfoShoutcast);
							itemText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
						if (itemLine != null)
						{
							itemLine.setVisibility(View.GONE);
						}
						if (itemText != null)
						{
							itemText.setVisibility(View.GONE);
						}
					}

					itemView = trackInfoView.findViewById(R.id.description_heading);
					itemLine = trackInfoView.findViewById(R.id.description_line);
					itemText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (itemView != null)
						{
							itemView.setVisibility(View.VISIBLE);
						}
						if (itemLine != null)
						{
							itemLine.setVisibility(View.VISIBLE);
						}
						if (itemText != null)
						{
							itemText.setText(trackInfoDescription);
							itemText.setVisibility(View.VISIBLE);

								// restore the scroll position
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
						if (itemLine != null)
						{
							itemLine.setVisibility(View.GONE);
						}
						if (itemText != null)
						{
							itemText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: // Progress Dialog
			{
				if (pendingTrackItem != null)
				{
					// The item is captured in a final local for the callbacks, which run after
					// pendingTrackItem may have changed.
					final AudioItem item = pendingTrackItem;

					if (item.source.isLive())
					{
						// A live url equal to lastBadUrl is not fetched again; it goes straight
						// to an empty result.
						if(isNewUrl(item.url))
						{
							// MetadataFetchTask reports through found or onDownloadFailed. Both
							// paths end in showTrackInfo, which closes this dialog and opens
							// dialog 2.
							pendingTrackItem = item;

							final HtmlParser.MetadataCallback metadataCallback = new HtmlParser.MetadataCallback()
							{
								@Override
								public void found(final DownloadResult result)
								{
									showTrackInfo(item, result);
								}

								@Override
								public void onDownloadFailed(String url, int code)
								{
									// Codes -1 (no status line) and -3 (an error answer) keep the url,
									// so it is not fetched again; the dialog shows the title alone.
									if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NO_STATUS)
									{
										lastBadUrl = url;
									}
									showTrackInfo(item, DownloadResult.empty());
								}
							};

							final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataCallback);
							infoTask = metadataFetchTask;
							metadataFetchTask.execute(item.url);
							return;
						}
						// showTrackInfo with an empty result closes the progress dialog and shows
						// only the title and description.
						showTrackInfo(item, DownloadResult.empty());
						return;
					}

					pendingTrackItem = item;
					// Both outcomes clear the task state, then post to the main handler to close
					// the progress dialog, fill the fields and show dialog 2. A failure shows only
					// the item's title and description.
					final RemoteInfoTask.OnEventListener callback = new RemoteInfoTask.OnEventListener()
					{
						@Override
						public void onSuccess(final MediaMetadataRetriever data)
						{
							infoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);

										setTrackInfo(item, data);
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}

						@Override
						public void onFailure()
						{
							infoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);

										setTrackInfo(item, null);
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					// Asset tracks are read from the app's assets with the playlist folder
					// prefixed; for example, folder "music" and url "a.mp3" open "music/a.mp3".
					if (item.isAssetFile())
					{
						AssetInfoTask assetLoad = new AssetInfoTask(callback);
						infoTask = assetLoad;

						try
						{
							String path = item.url;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
							{
								path = assetFolder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetLoad.execute(afd);
						}
						catch (IOException ioe)
						{
							// An asset that cannot be opened is handled like a failed fetch,
							// showing only the title and description.
							ioe.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);

										setTrackInfo(item, null);
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						// All other tracks are read remotely from their url.
						RemoteInfoTask remoteLoad = new RemoteInfoTask(callback);
						infoTask = remoteLoad;
						remoteLoad.execute(item.url);
					}
				}
				else
				{
					// With no item to fetch, the progress dialog is closed and the user is told.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio473487.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;
			}
			default:
			{
				break;
			}
		}
	}

	private boolean isNewUrl(String url)
	{
		// A null url counts as not new, so a live item without a url goes straight to the
		// title-only dialog.
		return url != null && !url.equals(lastBadUrl);
	}

	private void setTrackInfo(AudioItem item, MediaMetadataRetriever info)
	{
		// All fields are reset first, so nothing from a previous track remains. A Throwable
		// part-way through keeps whatever was set before it.
		trackInfoTitle = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;

		if (info != null)
		{
			try
			{
				String data = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				if (data != null && data.length() > 0)
				{
					// The embedded title is appended after a blank line; for example, item "Intro"
					// with tag "Part 1" gives "Intro\n\nPart 1".
					trackInfoTitle = item.title + "\n\n" + data;
				}
				else
				{
					trackInfoTitle = item.title;
				}
				data = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				if (data != null && data.length() > 0)
				{
					trackInfoAlbum = data;
				}
				data = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				if (data != null && data.length() > 0)
				{
					trackInfoArtist = data;
				}
				data = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				if (data != null && data.length() > 0)
				{
					trackInfoYear = data;
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		else
		{
			trackInfoTitle = item.title;
		}

		// Asset and remote files get no stream details, and the description always comes from the
		// playlist item.
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Last live url whose metadata fetch failed; onDownloadFailed writes it, and it is saved with
	 * instance state.
	 */
	private volatile String lastBadUrl;
	/**
	 * infoTask is the running metadata task and pendingTrackItem is the item it is for; both are
	 * null when no fetch is outstanding.
	 */
	PendingTrackTask infoTask;
	AudioItem pendingTrackItem;

	private void showTrackInfo(final AudioItem item, final DownloadResult metadata)
	{
		// The task state is cleared at once, and the dialog work is posted to the main handler.
		infoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// With stream metadata, the title gains the stream name after two line
					// separators, and the stream section lists status, current and total
					// listeners, peak, maximum and bitrate, one per line. Otherwise only the item
					// title shows.
					if (metadata != null && metadata != DownloadResult.empty())
					{
						String endl = System.getProperty("line.separator");

						trackInfoTitle = metadata.getStreamName().length() > 0 ? item.title + endl + endl + metadata.getStreamName() :
							item.title;
						trackInfoShoutcast =
							getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								endl + getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.totalListeners) + endl + getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + endl + getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + endl + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream info has no album, artist or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewUrl(item.url);
				}
			});
		}
	}


	private void showChoiceDialog(String message, DialogInterface.OnClickListener callback,
		DialogInterface.OnCancelListener cancelCallback)
	{
		// Yes and No share one listener, which tells them apart by its which argument; a dismissal
		// goes to cancelCallback.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.yes, callback)
			.setNegativeButton(android.R.string.no, callback).setOnCancelListener(cancelCallback).create().show();
	}

	private void requestWriteSettings(int requestCode, int index)
	{
		// Stores the pending request, then asks whether to open the system write-settings screen
		// for this package. That screen's result returns to onActivityResult under request code
		// 50.
		permissionRequestCode = requestCode;
		permissionItemIndex = index;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
			new Dialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev729177.app810913"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
					}
				}
			},
			new Dialog.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
			});
	}

	//endregion


	//region Data
	private boolean cachedFileExists(String key)
	{
		// The cache service turns the key into a path, which is then checked on disk. A null or
		// empty key, or no bound service, gives false.
		return cacheService != null && key != null && key.length() > 0 &&
			new File(cacheService.getFilePath(key)).exists();
	}
	//endregion

	//region Helpers
	private static String getEventName()
	{
		// Always returns "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	private boolean hasTelephony()
	{
		// Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
		// having telephony.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			switch (manager.getPhoneType())
			{
				case TelephonyManager.PHONE_TYPE_NONE :
				{
					return false;
				}
				default :
				{
					return true;
				}
			}
		}

		return true;
	}

	private SharedPreferences getAudioPreferences()
	{
		// Holds the PLAYLIST_MODE and REPEAT_MODE keys written by setShuffleMode and
		// setRepeatMode.
		return getSharedPreferences("com.mivorio.dev729177.app810913.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins. Because the lookup defaults to OFF when nothing is stored,
		// the playlist, service and OFF fallbacks are reached only when getAudioPreferences
		// returns null.
		Playlist.RepeatMode repeatMode = getRepeatModeFromPreferences();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (playerService != null)
				{
					repeatMode = playerService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode getRepeatModeFromPreferences()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sps = getAudioPreferences();
		if (sps != null)
		{
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(sps.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat mode, the stored value wins and defaults to SEQUENTIAL, so the fallbacks
		// below run only without a preferences object.
		Playlist.ShuffleMode shuffleMode = getShuffleModeFromPreferences();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (playerService != null)
				{
					shuffleMode = playerService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode getShuffleModeFromPreferences()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sps = getAudioPreferences();
		if (sps != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(sps.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private boolean isPlaylistPlaying()
	{
		// "Playing" here means only that the service holds a playlist that isSameAs this one,
		// whether it is actually playing, paused or stopped.
		return playerService != null && playlist != null && playlist.isSameAs(playerService.getCurrentPlaylist());
	}

	private void resetSeekBarAndTime()
	{
		// Resets the bar and the current-time label but leaves the total time.
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	//endregion

	//region Inner classes
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

				// update the UI only if the active playlist is the same as this playlist
			if (!isPlaylistPlaying())
			{
				// Every action is ignored while the service is not on this playlist, including
				// while it is unbound.
				return;
			}

			if ("com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.STATE");
				intent.getIntExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 0);

				// The STATE extra holds a PlayState name, which valueOf turns back into the enum.
				AudioService.PlayState state = AudioService.PlayState.valueOf(stateString);

				switch (state)
				{
					case Preparing:
					{
						// Preparing shows the new title and the pause button and resets the
						// progress.
						if (playerService != null)
						{
							setTrackTitle(playerService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						// Playing refreshes everything, which also starts the once-a-second
						// progress updates.
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused:
					{
						// Paused shows the play button and blinks the time.
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}
					case Stopped:
					{
						// Stopped resets the progress and blanks the title unless it already shows
						// no_track.
						resetSeekBarAndTime();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// The rows are redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are skipped while the seek bar is not looked up.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev729177.app810913.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A real text is blanked while the service is
				// stopped and the title is not already no_track, matching the Stopped case above.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (playerService != null && playerService.getPlayState() == AudioService.PlayState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev729177.app810913.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title; a missing message leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev729177.app810913.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Loaded playlist: serviceIsPlaying is computed against the old playlist before it is
			// replaced. It is true when the service is bound and has no list or the same list, and
			// false when unbound, so playerService is non-null inside its branch. The new list
			// then gets the current modes, is merged into the service, shown and saved, and the
			// controls are refreshed.
			if ("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean serviceIsPlaying = !(playerService == null || playerService.getCurrentPlaylist() != null &&
					!playerService.getCurrentPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio473487_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIconFromService();
					savePlaylist();
					if (serviceIsPlaying)
					{
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
					updatePlayerControls();
					if (playerService != null && isPlaylistPlaying() &&
						playerService.getPlayState() == AudioService.PlayState.Paused)
					{
						// Blinking resumes if the service is paused on this playlist.
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No saved copy loaded, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Expanded playlist: handled like a load, but without saving here, and the spinner
				// is hidden afterwards.
				boolean serviceIsPlaying = !(playerService == null || playerService.getCurrentPlaylist() != null &&
					!playerService.getCurrentPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio473487_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIconFromService();
					if (serviceIsPlaying)
					{
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus; only an expansion error changes the
				// screen, by hiding the spinner.
				String code = intent.getStringExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.STATUS");
				if (code != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status)
					{
						case ERROR_SAVING :
						case ERROR_LOADING :
						{
							break;
						}
						case ERROR_EXPANDING :
						{
							hideRefreshProgress();
							break;
						}
						default :
						{
							break;
						}
					}
				}
			}
		}
	}

	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Must be assigned before execute, because doInBackground and onPostExecute reach the
		 * activity's playlist and services through it.
		 */
		Audio473487 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object... objects) {
			// Reconciles the cache service's records with this playlist and reports whether
			// anything changed; the loop stops early when the task is cancelled.
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepCache = CacheSettings.isKeepCache();
				boolean queueDownloads = CacheSettings.isQueueDownloads();

				// With the player bound, the service's current item is also used; playerItem is an
				// empty item when the service holds another playlist.
				if (activity.playerService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.playerService.getCurrentPlaylist());
					AudioItem playerItem = samePlaylist ? activity.playerService.getCurrentItem() : AudioItem.emptyItem();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.url;
							boolean samePosition = item.matches(playerItem);

							if (activity.cacheService.hasItem(filename))
							{
								CacheItem cacheItem = activity.cacheService.getItem(filename);
								// A record marked cached stays that way only if keepCache is on
								// and its file exists; otherwise the flag is cleared.
								if (cacheItem.cached)
								{
									boolean keep = keepCache && activity.cachedFileExists(cacheItem.filePath);
									if (!keep)
									{
										activity.cacheService.setCached(filename, false);
										changed = true;
									}
								}
								else
								{
									// A downloaded record not yet marked cached becomes cached
									// when it may be kept, or drops back to NONE.
									if (cacheItem.status == CacheItem.Status.DOWNLOADED)
									{
										boolean keep = keepCache && activity.cachedFileExists(cacheItem.filePath);
										if (keep)
										{
											activity.cacheService.setCached(filename, true);
										}
										else
										{
											activity.cacheService.setStatus(filename, CacheItem.Status.NONE);
										}
										changed = true;
									}
								}

								CacheItem.Status currentStatus = cacheItem.status;
								// Queued downloads start only when queueing is enabled and the
								// item is downloadable and not live.
								if (queueDownloads && currentStatus == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
									{
										activity.cacheService.startDownload(item.url);
									}
								}
								else if (currentStatus == CacheItem.Status.PLAYING || currentStatus == CacheItem.Status.STREAMING)
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item is set to STOPPED.
									if (!samePlaylist || !samePosition)
									{
										activity.cacheService.setStatus(filename, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the player; in any other player state it is left unchanged.
							if (samePlaylist && samePosition)
							{
								CacheItem.Status newStatus;
								if (activity.playerService.isPlaying())
								{
									newStatus = activity.playerService.isStreaming() ? CacheItem.Status.STREAMING :
										CacheItem.Status.PLAYING;
								}
								else if (activity.playerService.isPaused())
								{
									newStatus = CacheItem.Status.PAUSED;
								}
								else
								{
									continue;
								}
								activity.cacheService.setStatus(filename, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the player, only the cached flags are reconciled, using the same
					// keep rules.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.url;
							if (activity.cacheService.hasItem(filename))
							{
								CacheItem cacheItem = activity.cacheService.getItem(filename);
								if (cacheItem.cached)
								{
									boolean keep = keepCache && activity.cachedFileExists(cacheItem.filePath);
									if (keep)
									{
										continue;
									}
									activity.cacheService.setCached(filename, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									boolean keep = keepCache && activity.cachedFileExists(cacheItem.filePath);
									if (keep)
									{
										activity.cacheService.setCached(filename, true);
									}
									else
									{
										activity.cacheService.setStatus(filename, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// changed tells onPostExecute whether to redraw the list.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task, as onStop leaves it, does not touch the views.
			if (!isCancelled())
			{
				if (changed && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	//endregion

	//region Variables
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Syncs the newly bound AudioService with this screen. It refreshes the controls and
		// blinks if the service is paused on this playlist, then shares or hands over the playlist
		// and runs any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is a ServiceBinder whose serviceRef holds the service instance.
			playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			updatePlayerControls();

			if (playerService != null && isPlaylistPlaying() && playerService.getPlayState() == AudioService.PlayState.Paused)
			{
				startBlink();
			}

			if (playlist != null && playerService != null)
			{
				Playlist servicePlayList = playerService.getCurrentPlaylist();
				if (servicePlayList != null && servicePlayList.size() != 0)
				{
					// When the service already holds the same list, the activity adopts the
					// service's object, so both see the same current index and modes; a service
					// with another non-empty list is left untouched.
					if (playlist.isSameAs(servicePlayList))
					{
						playlist = servicePlayList;
						playerService.startPosition = 0;
						playerService.setKeepPosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlayList);
						}
					}
				}
				else
				{
					// A service with no list, or an empty one, takes this playlist.
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setKeepPosition(false);
				}

				// Unlike refreshPlaylistView, auto-play here does not check the service's play
				// state; the request is consumed once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIconFromService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; playerService stays set until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The cache first switches to the shared audio_cache.dat file, then merges this
			// screen's own cache file into it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");

			String sourceFilename = "Audio473487_cache.dat";
			cacheService.loadAndMerge(sourceFilename);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// cacheService stays set; only the bound flag and cacheLoader are cleared.
			cacheBound = false;
			cacheLoader = null;
		}
	};

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the seek bar's queue and reposts itself every 1000 ms while the service
			// plays. It stops once playback stops or once onStop has cleared seekBar.
			if (playerService != null)
			{
				if (seekBar != null)
				{
					int pos = playerService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						// setProgress clamps -1 to the bar's minimum of 0, and the label shows
						// 0:00.
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (playerService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	//endregion
}
