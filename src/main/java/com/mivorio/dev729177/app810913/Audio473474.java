/*
 * Shows a fixed soundboard playlist in a list, drives a bound playback service from transport
 * buttons and list taps, and lets the user set a track as ringtone, notification or alarm sound,
 * share it, or view its track info. The playlist is built straight from resource arrays, or, when
 * expandable, comes from a playlist manager service that loads, expands and saves it in the
 * background and reports back through local broadcasts handled by the inner receivers. The player
 * connection may report in before or after the playlist arrives, so both paths reconcile the
 * service's playlist with this one and honour a pending autoplay index. Permission flows carry the
 * requested sound action and track index in two fields across dialogs, the settings screen and the
 * permission callback, and reset both to -1 when finished. Track info is fetched asynchronously
 * behind progress dialog 3 and shown in dialog 2, and its fields are saved and restored across
 * recreation.
 */
package com.mivorio.dev729177.app810913;

import android.Manifest;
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
import android.text.format.DateUtils;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons, and as the item-click and context-menu
 * listener that PlaylistAdapter calls for list rows.
 */
public class Audio473474 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent is available for the
	 * "material" key.
	 */
	private static MivorioActivity.ThemeChecker parentResolver = new MivorioActivity.ThemeChecker();
	/**
	 * Filled from the binder in playerConnection and cleared in onDestroy. Binding is
	 * asynchronous, so nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Null until cacheConnection reports in. Callers that need the cache while it is null start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
	 */
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * Fields from here to trackInfoDescription hold what dialog 2 displays. The fetch callbacks
	 * fill them, onPrepareDialog reads them, and onSaveInstanceState/onCreate carry them across
	 * recreation so the dialog reappears with the same content and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is under way or about to start in
	 * onPrepareDialog(3); it is saved as GettingTrackInfo so a recreated activity knows a fetch
	 * was interrupted.
	 */
	AudioItem pendingTrackItem;
	PendingTrackTask trackInfoTask;
	/**
	 * URL whose live metadata fetch last failed with HTTP_ERROR or NO_STATUS; isNewFailedUrl
	 * compares against it so that URL is not queried again. Declared volatile so a write from any
	 * thread is seen by the next read.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the resource arrays describe a playlist the manager service must expand. It
	 * selects the manager path in onCreate, enables saving in onStop and reloading in onRestart,
	 * and is saved as PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are available; cleared as
	 * soon as it is acted on.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy
	 * during recreation, and cleared in onPause. While set, onDestroy and onUserLeaveHint leave
	 * playback running.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	/**
	 * Null when the menu has not been built or has no refresh item; startRefreshIndicator then
	 * only records the request in progressShowing.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Means the refresh indicator should be running. It is replayed by onCreateOptionsMenu once
	 * the item exists and saved as StartProgressWhenActionReady.
	 */
	private boolean progressShowing;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and onCreate
	 * uses it to request a fresh playlist load.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheController cacheLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * Last text put into the track title view, kept so onCreate can put it back after recreation.
	 */
	private String statusText;
	/**
	 * Starts at -1 and is passed to AnalyticsHelper.getAccentName to build the fallback share
	 * text.
	 */
	int accentColor;
	/**
	 * Pending sound action carried across permission prompts: 1 ringtone, 2 notification, 3 alarm,
	 * -1 none. The same number is used as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to an action.
	 */
	private int pendingPermissionRequest;
	/**
	 * Playlist index the pending sound action applies to; -1 when nothing is pending.
	 */
	private int pendingTrackIndex;
	private PlayerType playerType;
	/**
	 * One Toast is created lazily and reused, its text replaced for each repeat-mode message.
	 */
	private Toast toast;
	private int activeTint;
	private int inactiveTint;
	/**
	 * serviceBound turns true only when onServiceConnected runs, while bindRequested marks that
	 * bindService was called. onStart binds only when both are false and onStop unbinds when
	 * either is set, so a bind still waiting for its callback is undone too.
	 */
	private boolean serviceBound;
	private boolean bindRequested;

	/**
	 * The four menu flags decide which context-menu entries onCreateContextMenu adds and which
	 * ones onContextItemSelected acts on; the ringtone entry additionally needs voice telephony.
	 */
	private boolean ringtoneMenuEnabled;

	private boolean notificationMenuEnabled;

	private boolean alarmMenuEnabled;

	private boolean shareMenuEnabled;

	/**
	 * Whether the share action stays in the options menu; when false onCreateOptionsMenu removes
	 * it.
	 */
	private boolean shareOptionShown;

	/**
	 * Flipped by each blinkTimer run to alternate the elapsed-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; track-info results are delivered through it.
	 */
	private final Handler uiHandler;
	/**
	 * Display rotation recorded in onCreate. onPause stops playback only when the rotation still
	 * matches, so leaving the screen stops audio while rotating does not.
	 */
	private int initialRotation;
	/**
	 * Track index taken from the AutoPlayTrack intent extra; -1 means no autoplay. Whichever of
	 * playerConnection or refreshPlaylistView finds both playlist and service ready plays it and
	 * resets it.
	 */
	private int autoPlayTrackIndex;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private BlinkHelper blinkTimer;
	private Runnable progressUpdater;

	/**
	 * Index and request fields start at -1, meaning none; the menu flags start with the three
	 * sound entries on and share off.
	 */
	public Audio473474() {
		this.accentColor = -1;
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.activeTint = -536870913;
		this.inactiveTint = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = false;
		this.shareOptionShown = false;
		this.blinkVisible = false;
		this.uiHandler = new Handler();
		this.initialRotation = -1;
		this.autoPlayTrackIndex = -1;
		this.playerConnection = new ServiceConnection() {
			// Runs when the player service binding completes, possibly after the playlist has been
			// loaded and possibly before.
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Audio473474.this.serviceBound = true;
				// Nothing is reconciled until a playlist exists; in that case refreshPlaylistView
				// handles autoplay once the playlist arrives.
				if (playlist != null && audioService != null) {
					final Playlist servicePlaylist = audioService.getCurrentPlaylist();
					// A non-empty service playlist that matches this one is adopted, so the list
					// shows the service's instance with its position and state. A non-empty but
					// different playlist is left with the service untouched, and only an empty or
					// missing one is replaced with this playlist.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							// playerType 1 is set at each place this activity hands a playlist to
							// the service.
							audioService.playerType = 1;
							audioService.setKeepPosition(false);
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						audioService.setKeepPosition(false);
					}
					// An explicit autoplay index takes precedence over the generic first-track
					// request; both are cleared so a later reconnect does not start playback
					// again.
					if (autoPlayTrackIndex >= 0) {
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						pendingAutoPlay = false;
					}
					else if (pendingAutoPlay) {
						playTrackAt(0);
						pendingAutoPlay = false;
					}
				}
			}

			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio473474.this.serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The binder exposes the service through serviceRef. The service is pointed at the
				// shared cache file first and then merges this activity's own cache file into it.
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Audio473474.this.cacheBound = true;
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Audio473474_cache.dat");
			}

			// cacheLoader is dropped together with the binding.
			public final void onServiceDisconnected(final ComponentName componentName) {
				cacheBound = false;
				cacheLoader = null;
			}
		};
		this.blinkTimer = new BlinkHelper(new Runnable() {
			// Shows the label when blinkVisible is true and then flips the flag, so successive
			// runs alternate between visible and invisible.
			public final void run() {
				if (timeCurrentView != null) {
					timeCurrentView.setVisibility(blinkVisible ?
					View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			// Copies the service position into the seek bar and the elapsed-time label, then
			// reschedules itself one second later while the service is playing. When playback
			// stops the chain ends until a STATE_CHANGED broadcast runs it again.
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						final int position = audioService.getPosition();
						// A position of -1 is still passed to the seek bar, but the label shows
						// 0:00 instead of a formatted time.
						if (position != -1) {
							seekBar.setProgress(position);
							// The label is looked up on first use and kept in the field for later
							// runs.
							if (timeCurrentView == null) {
								timeCurrentView = findViewById(R.id.time_current);
							}
							if (timeCurrentView != null) {
								timeCurrentView.setText(TimeFormatter.format(position));
							}
						}
						else {
							seekBar.setProgress(position);
							if (timeCurrentView == null) {
								timeCurrentView = findViewById(R.id.time_current);
							}
							if (timeCurrentView != null) {
								timeCurrentView.setText("0:00");
							}
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the share text, for example "Song (Artist, Album, Album Artist)" followed by the URL when it
	 * can be shared. Missing parts are left out, together with their commas.
	 */
	private String describeItem(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String albumArtist = audioItem.albumArtist;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
				// Example: title "Song", no artist, album "A", album artist "B" gives "Song (A,
				// B)"; with none of the three present the title stays bare.
				if (hasArtist || hasAlbum || hasAlbumArtist) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasAlbumArtist) {
							details = details + ", " + albumArtist;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasAlbumArtist) {
							details = details + ", " + albumArtist;
						}
					}
					else if (hasAlbumArtist) {
						details = details + albumArtist;
					}
					title = details + ")";
				}
				// Only downloadable items get their URL appended, separated from the title by a
				// space.
				if (audioItem.isDownloadable()) {
					String prefix;
					if (title.length() > 0) {
						prefix = title + " ";
					}
					else {
						prefix = title;
					}
					text = prefix + audioItem.url;
				}
				else {
					text = title;
				}
			}
			else {
				// When the title is empty, the URI alone is used. When both are empty, the share
				// text is empty.
				final String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					text = audioItem.url;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to string; empty text stays empty so callers
		// can substitute their own fallback.
		return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
	}

	/**
	 * Runs the pending sound action once storage write permission is held, otherwise asks for it.
	 * The action code 1–3 is passed to the system as the request code, and the index waits in
	 * pendingTrackIndex for onRequestPermissionsResult.
	 */
	private void requestStoragePermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
		this.pendingPermissionRequest = pendingPermissionRequest;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale should be shown, a yes/no dialog comes first: yes
			// issues the request, no or cancel drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Audio473474.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio473474.this.pendingPermissionRequest);
							return;
						}
						default: {
							Audio473474.this.pendingPermissionRequest = -1;
							Audio473474.this.pendingTrackIndex = -1;
							return;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio473474.this.pendingPermissionRequest = -1;
						Audio473474.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
			return;
		}
		// Permission already held, so the action runs at once. Example: request 2 for index 5
		// calls setAsSound(5, TYPE_NOTIFICATION); any other code does nothing.
		switch (pendingPermissionRequest) {
		case 1: {
			this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case 2: {
			this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case 3: {
			this.setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		default: {
			break;
		}
		}
		// Cleared after acting, so a later callback cannot repeat the action.
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * maxAgeMillis is the maximum age in milliseconds passed to the manager. Callers use 86400000 (24 hours),
	 * or 0 when track info is open or being fetched.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.action.LOAD",
				null, this,
				Audio473474_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME",
				"Audio473474_playlist.json");
		intent.putExtra(
				"com.mivorio.dev729177.app810913.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		// The receiver registered in onStart listens for the manager's PLAYLIST_LOADED and
		// PLAYLIST_NOT_LOADED broadcasts that follow this request.
		this.startService(intent);
	}

	/**
	 * Completion path for live-stream info. Fetch state is cleared at once; the dialog swap and
	 * text building are posted to uiHandler.
	 */
	private void onTrackInfoLoaded(AudioItem audioItem, DownloadResult downloadResult) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.uiHandler != null) {
			final AudioItem item = audioItem;
			final DownloadResult result = downloadResult;
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio473474.this.removeDialog(3);
					String shoutcastInfo;
					String title;
					// A null result or DownloadResult.empty() means no stream data: only the item
					// title is shown and the status block is empty, which onPrepareDialog hides.
					if (result != null && result != DownloadResult.empty()) {
						final String property = System.getProperty("line.separator");
						// Example: title "Radio" with stream name "Live" becomes "Radio", two line
						// separators, then "Live"; an empty stream name leaves the title alone.
						if (result.getStreamName().length() > 0) {
							title = item.title + property + property + result.getStreamName();
						}
						else {
							title = item.title;
						}
						Audio473474.this.trackInfoTitle = title;
						// The status block has five lines joined by the platform line separator:
						// online or offline, current with total listeners, peak listeners, max
						// listeners and bitrate.
						shoutcastInfo = new StringBuilder()
								.append(Audio473474.this.getString(result.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)).append(property).append(
								Audio473474.this.getString(R.string.metadata_current_listeners, new Object[]{
								Integer.valueOf(result.currentListeners),Integer.valueOf(result.totalListeners)})).append(property).append(
								Audio473474.this.getString(R.string.metadata_peak_listeners,
								new Object[]{Integer.valueOf(result.peakListeners)})).append(property).append(
								Audio473474.this.getString(R.string.metadata_max_listeners, new Object[] {
								Integer.valueOf(result.maxListeners)})).append(property).append(
								Audio473474.this.getString(R.string.metadata_bitrate, new Object[] {
										Integer.valueOf(result.bitrate) })).toString();
					} else {
						Audio473474.this.trackInfoTitle = item.title;
						shoutcastInfo ="";
					}
					Audio473474.this.trackInfoShoutcast = shoutcastInfo;
					// Stream info carries no artist, album or year; empty strings make dialog 2
					// hide those rows.
					Audio473474.this.trackInfoArtist = "";
					Audio473474.this.trackInfoAlbum = "";
					Audio473474.this.trackInfoYear = "";
					Audio473474.this.trackInfoDescription = item.description;
					// A new result starts the dialog scrolled to the top.
					Audio473474.this.trackInfoScrollY = 0;
					Audio473474.this.showingTrackInfo = true;
					Audio473474.this.showDialog(2);
					isNewFailedUrl(item.url);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, then persists it under REPEAT_MODE in
	 * the SoundBoardActivity preferences file, which getRepeatMode reads first. commit writes
	 * synchronously before returning.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev729177.app810913.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		// A null or empty message, as the options menu passes, changes the mode without a toast.
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * False for null and for the URL that last failed, so a live fetch is skipped for a URL
	 * already known to fail.
	 */
	private boolean isNewFailedUrl(final String url) {
		return url != null && !url.equals(this.lastFailedUrl);
	}

	/**
	 * Asks the user to grant system-settings write access on the platform settings screen. The
	 * action and index stay in the fields so that onActivityResult, for request code 50, can
	 * continue to the storage permission step.
	 */
	private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
		this.pendingPermissionRequest = pendingPermissionRequest;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev729177.app810913"));
					startActivityForResult(intent, 50);
					return;
				}
				default: {
					Audio473474.this.pendingPermissionRequest = -1;
					Audio473474.this.pendingTrackIndex = -1;
					return;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio473474.this.pendingPermissionRequest = -1;
				Audio473474.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Brings a freshly loaded playlist in line with the service and then hands it over. When the
	 * service holds a different playlist, the method returns without changing or handing over
	 * anything; when it holds none, the playlist is handed over as is.
	 */
	private void syncServicePlaylist(final Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if (servicePlaylist != null) {
				Playlist.logDebugInfo();
				// isEqualTo is checked against the field while the other checks use the argument;
				// both callers pass the field, so they name the same object.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// The service's own index is trusted only while it still points at the item
					// the service is playing. Otherwise the item is looked up in the new playlist,
					// first as an item and then by URL. Example: stale index 3, playing item now
					// at 7, so 7 is selected.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOf(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or outside the list leaves the current index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Play state is copied even when the playlists are equal, so the list can show the
				// service's state.
				playlist.playState = audioService.getPlayState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Caches the text so it survives recreation; the view is looked up on first use.
	 */
	private void setStatusText(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	/**
	 * Selects the index, hands the playlist to the service and starts it with a play intent
	 * carrying that index.
	 */
	private void playTrackAt(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// Nothing is played if the adapter or the item at index is missing, or the service is not yet
		// bound.
		final AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 1;
			this.audioService.setKeepPosition(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes the next setStatusText look it up again.
			this.trackTitleView = null;
			// The play intent doubles as the bind intent when no binding exists; playerConnection
			// then reconciles the playlists when it connects.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * position is a playlist index and ringtoneType is a ringtone type (1, 2 or 4). External storage must be
	 * mounted and live streams are rejected.
	 */
	private void setAsSound(final int position, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot be saved as a sound; the toast names the requested type.
					if (item.source.isLive()) {
						Toast.makeText(this,this.getString(R.string.unable_to_set_live_stream, new Object[] { this.soundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
					}
					else if (this.hasVoiceTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// The service gets the item itself, the playlist's folder and the ringtone
						// type.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.soundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to display names. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String soundTypeName(final int type) {
		final int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			resId = R.string.ringtone;
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			resId = R.string.notification_sound;
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			resId = R.string.alarm_sound;
			break;
		}
		default: {
			throw new IllegalArgumentException(new StringBuilder().append("Invalid type: ").append(type).toString());
		}
		}
		return this.getString(resId);
	}

	/**
	 * Yields "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager service to rebuild the playlist from the four resource arrays, saving it
	 * afterwards. The seed playlist carries the storage key, modes and owner class; the refresh
	 * indicator started here is stopped by the receiver on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio473474_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
				this);
		playlistBuilder.storageKey = "Audio473474/playlist_810913_729177_473474";
		playlistBuilder.playlistType = Playlist.PlaylistType.MANUAL;
		playlistBuilder.shuffleMode = this.getShuffleMode();
		playlistBuilder.repeatMode = this.getRepeatMode();
		playlistBuilder.ownerClassName = this.getClass().getName();
		// The seed is placed in the manager's static slot before the intent is sent, so the
		// service finds it when it starts.
		Audio473474_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		intent.putExtra(
				"com.mivorio.dev729177.app810913.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio473474_track_files);
		intent.putExtra(
				"com.mivorio.dev729177.app810913.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio473474_track_titles);
		intent.putExtra(
				"com.mivorio.dev729177.app810913.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio473474_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev729177.app810913.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio473474_track_types);
		intent.putExtra(
				"com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME",
				"Audio473474_playlist.json");
		intent.putExtra(
				"com.mivorio.dev729177.app810913.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);
		this.startRefreshIndicator();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
	 * scroll row, then runs any pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this, this.playlist,
					R.layout.audio_list_row_audio473474));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView
					.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// listIndex is written by savePlaylistScroll; 0 when nothing was saved.
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Autoplay starts only when the service is stopped, or paused on another playlist, so
		// playback or a paused track of this playlist is not overridden. The index is cleared
		// whether or not it played.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrackIndex >= 0) {
				final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrackAt(this.autoPlayTrackIndex);
				}
				this.autoPlayTrackIndex = -1;
			} else {
				if (!this.pendingAutoPlay) {
					return;
				}
				final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrackAt(0);
				}
			}
			this.pendingAutoPlay = false;
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF; valueOf throws
	 * IllegalArgumentException if the stored name matches no constant. Only without preferences
	 * does it fall back to the playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev729177.app810913.SoundBoardActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode playlistRepeatMode;
		if (sharedPreferences != null) {
			playlistRepeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			playlistRepeatMode = null;
		}
		return (playlistRepeatMode == null) ? ((this.playlist != null) ? this.playlist.repeatMode : ((this.audioService != null) ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF)) : playlistRepeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row as listIndex in this activity's private preferences.
	 * NO_POSITION, as when no row is fully shown, is saved as 0.
	 */
	private void savePlaylistScroll() {
		if (this.layoutManager != null) {
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when both objects exist and the service's current playlist is this one; the
	 * receivers and the prev/next buttons depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getCurrentPlaylist());
	}

	/**
	 * Before API 23 there is no separate system-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	  /**
	   * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	   * yields false.
	   */
	  private boolean hasVoiceTelephony()
	  {
	    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	  }

	/**
	 * Expands the refresh action view when the item exists; otherwise records the request in
	 * progressShowing so onCreateOptionsMenu can start it once the item is built.
	 */
	private void startRefreshIndicator() {
		final boolean pending;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		this.progressShowing = pending;
	}

	/**
	 * Clears progressShowing in both cases, so a request pending for a not-yet-built menu is
	 * dropped too.
	 */
	private void stopRefreshIndicator() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressShowing = false;
	}

	/**
	 * Places the current playlist in the manager's static slot and asks the manager to write
	 * Audio473474_playlist.json. The slot is filled before the service starts so the save uses
	 * this playlist.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.action.SAVE",
				null, this,
				Audio473474_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME",
				"Audio473474_playlist.json");
		Audio473474_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(final int index) {
		// Negative indices, such as -1 for a row no longer in the adapter, are ignored.
		if (index < 0) {
			return;
		}
		this.playTrackAt(index);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the playlist position and its group id names the action: 6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on that group id.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu contextMenu,
			final int position) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				final AudioItem item = this.playlist.getItem(position);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (this.ringtoneMenuEnabled && hasVoiceTelephony()) {
					contextMenu
							.add(1, position, 0,
									R.string.audio_context_menu_ringtone);
				}
				if (this.notificationMenuEnabled) {
					contextMenu
							.add(2, position, 0,
									R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmMenuEnabled) {
					contextMenu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareMenuEnabled) {
					contextMenu.add(4, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio473474_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio473474.parentResolver.isAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		// Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If
		// access is now granted, the flow continues to the storage permission with the saved
		// action and index; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1
						&& this.pendingTrackIndex != -1) {
					this.requestStoragePermission(this.pendingPermissionRequest,
							this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		// Without a bound service, play, pause and stop do nothing.
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// Plays the playlist's current index, or 0 without a playlist, after handing the
				// playlist to the service.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 1;
				final Intent intent = new Intent(
						this.audioService.getPlayAction(), null,
						this, this.audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev729177.app810913.extra.TRACK_INDEX",
						(this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra(
						"com.mivorio.dev729177.app810913.extra.PLAYER_TYPE",
						1);
				this.startService(intent);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next go to the service;
			// otherwise only the list's selection moves and the adapter redraws.
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(
						this.audioService.getRewindAction(), null,
						this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.movePrevious();
				final RecyclerView.Adapter adapter = this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(
						this.audioService.getSkipAction(), null,
						this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				this.playlist.moveNext(Playlist.MoveReason.MANUAL);
				final RecyclerView.Adapter adapter2 = this.recyclerView
						.getAdapter();
				if (adapter2 != null) {
					adapter2.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				this.getString(R.string.audio_shuffle_is_on);
			} else {
				final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
				this.getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step confirmed by
			// a toast.
			final Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
			case ONE_TRACK: {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			}
			case OFF: {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			}
			case ALL_TRACKS: {
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			}
			}
		}
	}

	/**
	 * Dispatches on the group id set when the menu was built, with the item id as playlist
	 * position. Handled groups return true directly or break to the shared tail; unknown groups
	 * and item id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			final int groupId = menuItem.getGroupId();
			// Info stores the item in pendingTrackItem and shows progress dialog 3, whose
			// onPrepareDialog starts the fetch.
			if (groupId == 6) {
				if (this.playlist != null) {
					final AudioItem infoItem = this.playlist.getItem(itemId);
					if (infoItem != null) {
						infoItem.source.isLive();
						this.pendingTrackItem = infoItem;
						this.showDialog(3);
					}
				}
				return true;
			}
			switch (groupId) {
			// Each sound action needs write-settings access first and storage permission second;
			// the code 1–3 travels through both steps.
			case 1: {
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(1, itemId);
					} else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;
			}
			case 2: {
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(2, itemId);
					} else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;
			}
			case 3: {
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.requestStoragePermission(3, itemId);
					} else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;
			}
			case 4: {
				if (this.shareMenuEnabled) {
					Intent intent;
					if (this.playlist != null) {
						final AudioItem shareItem = this.playlist.getItem(itemId);
						if (shareItem != null) {
							String text = this.describeItem(shareItem);
							// When the item yields no text, the share falls back to the accent
							// name wrapped in listening_to.
							if (text.length() == 0) {
								text = this.getString(R.string.listening_to,
										new Object[] { AnalyticsHelper.getAccentName(this, this.accentColor) });
							}
							intent = new Intent(
									Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									Intent.EXTRA_TEXT, text);
						} else {
							intent = null;
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				return true;
			}
			// Downloads the item and plays it afterwards. A play intent carrying track index,
			// player type, playlist id, manager prefix, optional title and a pending playlist-load
			// intent is wrapped in a PendingIntent and given to the cache service, directly when
			// bound or through a DOWNLOAD intent with AUTOPLAY.
			case 11: {
				if (this.playlist != null) {
					final AudioItem downloadItem = this.playlist.getItem(itemId);
					if (downloadItem != null) {
						if (downloadItem.isDownloadable() && !downloadItem.source.isLive()) {
							// PendingIntents with equal intents and request codes are shared by
							// the platform, so fresh IdGenerator codes keep the play and load
							// intents apart from each other and from earlier ones.
							final int requestCode = IdGenerator.next();
							final Playlist playlist = this.playlist;
							final String title = downloadItem.title;
							final Intent playIntent = new Intent(
									"com.mivorio.dev729177.app810913.audio.action.PLAY",
									null, this,
									AudioService.class);
							playIntent.putExtra(
									"com.mivorio.dev729177.app810913.extra.TRACK_INDEX",
									itemId);
							playIntent.putExtra(
									"com.mivorio.dev729177.app810913.extra.PLAYER_TYPE",
									1);
							if (playlist != null) {
								playIntent.putExtra(
										"com.mivorio.dev729177.app810913.extra.PLAYLIST_ID",
										playlist.id);
							}
							playIntent.putExtra(
									"com.mivorio.dev729177.app810913.extra.PLAYLIST_MANAGER_PREFIX",
									Audio473474_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra(
										"com.mivorio.dev729177.app810913.extra.TITLE",
										title);
							}
							final Intent loadIntent = Audio473474_PlaylistManager.createLoadIntent(
									this,
									"Audio473474_playlist.json");
							playIntent.putExtra(
									"com.mivorio.dev729177.app810913.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											IdGenerator.next(),
											loadIntent, 0));
							final PendingIntent playPendingIntent = PendingIntent
									.getService(this, requestCode, playIntent, 0);
							// A null PendingIntent ends the action with an error toast.
							if (playPendingIntent != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.download(downloadItem.url, false,true, playPendingIntent);
								} else {
									final Intent downloadIntent = new Intent(
											"com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra(
											"com.mivorio.dev729177.app810913.extra.FROM_URI",
											downloadItem.url);
									downloadIntent.putExtra(
											"com.mivorio.dev729177.app810913.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra(
											"com.mivorio.dev729177.app810913.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									this.startService(downloadIntent);
								}
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// Breaking out leads to the shared tail after the switch, which
							// returns true.
							break;
						}
					}
				}
				return true;
			}
			// Queues a download without autoplay; live or non-downloadable items are skipped.
			case 12: {
				if (this.playlist != null) {
					final AudioItem queueItem = this.playlist.getItem(itemId);
					if (queueItem != null) {
						if (queueItem.isDownloadable() && !queueItem.source.isLive()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(queueItem.url);
							} else {
								final Intent downloadIntent = new Intent(
										"com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev729177.app810913.extra.FROM_URI",
										queueItem.url);
								downloadIntent.putExtra(
										"com.mivorio.dev729177.app810913.extra.AUTOPLAY",
										false);
								this.startService(downloadIntent);
							}
						}
					}
				}
				return true;
			}
			// Cancelling needs the bound cache service; with none bound nothing happens.
			case 13: {
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem cancelItem = this.playlist.getItem(itemId);
					if (cancelItem != null) {
						this.audioCacheService.cancelDownload(cancelItem.url);
					}
				}
				return true;
			}
			case 14:
			case 15: {
				this.playTrackAt(itemId);
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds.
			case 16: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getCurrentPlaylist())
						&& this.playlist.getCurrentIndex() == itemId) {
					this.audioService.playerType = 1;
					this.audioService.setKeepPosition(false);
					this.startService(new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass()));
				}
				return true;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getCurrentPlaylist())
						&& this.playlist.getCurrentIndex() == itemId) {
					this.audioService.playerType = 1;
					this.audioService.setKeepPosition(false);
					this.startService(new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass()));
				}
				return true;
			}
			// Resets a track's position. For the current track the player seeks to 0 and the
			// cached progress is zeroed; for any other track only the cached progress is zeroed,
			// which needs the bound cache service. The list redraws only when something was reset.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean reset = false;
					if (this.playlist.isSameAs(this.audioService.getCurrentPlaylist())
							&& this.playlist.getCurrentIndex() == itemId) {
						this.audioService.playerType = 1;
						this.audioService.setKeepPosition(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
						}
						reset = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUrl(itemId), 0);
						reset = true;
					}
					if (reset) {
						final RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Removes the cached copy, directly when the cache service is bound, otherwise through
			// a DELETE intent.
			case 19: {
				if (this.playlist != null) {
					final AudioItem deleteItem = this.playlist.getItem(itemId);
					if (deleteItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCached(deleteItem.url);
						} else {
							final Intent deleteIntent = new Intent(
									"com.mivorio.dev729177.app810913.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.mivorio.dev729177.app810913.extra.FROM_URI",
									deleteItem.url);
							this.startService(deleteIntent);
						}
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
			}
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(final Bundle bundle) {
		// Inflates the controls stub and the list, restores track-info and menu state from the
		// bundle, then obtains the playlist and records the rotation.
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio473474_activity_title);
		((ViewStub) this.findViewById(R.id.music_controls)).inflate();
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new android.support.v7.widget.LinearLayoutManager(
				this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean trackInfoPending = false;
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastFailedUrl = bundle.getString("LastBad7Html");
			this.pendingTrackItem = bundle
					.getParcelable("GettingTrackInfo");
			// A restored item means a fetch was interrupted by recreation; it forces a fresh
			// playlist load below.
			final boolean gettingTrackInfo = this.pendingTrackItem != null;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}
			this.progressShowing = bundle
					.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle
					.getBoolean("PlaylistIsExpandable");
			trackInfoPending = gettingTrackInfo;
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			// AutoPlayTrack selects a track to start once playlist and service are ready; absent
			// means -1.
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.pendingAutoPlay = false;
		// When the manager is idle, an expandable playlist is loaded from file and a plain one is
		// built from the arrays at once. When the manager is already loading or expanding, its
		// coming broadcast supplies the playlist and only the refresh state is set here.
		if (!Audio473474_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio473474_track_types, R.array.Audio473474_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// Saved playlists up to one day old are accepted; track info shown or pending asks
				// for maximum age 0.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				}
				this.loadPlaylist(maxAge);
			} else {
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.storageKey = "Audio473474/playlist_810913_729177_473474";
				final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio473474_track_files, R.array.Audio473474_track_titles, R.array.Audio473474_track_descriptions, R.array.Audio473474_track_types);
				resourceBuilder.playlistType = Playlist.PlaylistType.MANUAL;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshPlaylistView();
			}
		} else {
			// Without a bundle there is no saved expandable flag, so it is computed from the
			// arrays.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio473474_track_types, R.array.Audio473474_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio473474_PlaylistManager.isExpanding(this)) {
				this.startRefreshIndicator();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.initialRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog to fill. Dialog 3 is
	 * an indeterminate spinner whose cancel aborts the running fetch, clears its state and removes
	 * the dialog so the next showDialog(3) builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		default: {
			return super.onCreateDialog(id);
		}
		case 2: {
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					Audio473474.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(final DialogInterface dialogInterface) {
					Audio473474.this.showingTrackInfo = false;
				}
			}).create();
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(final DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is kept only when shareOptionShown; otherwise it is removed.
		if (this.shareOptionShown) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefresh; a request recorded before the item
		// existed is replayed here.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressShowing) {
				this.startRefreshIndicator();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops playback unless recreation is in progress, and cancels a running info fetch so its
	 * callback does not reach a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.refresh: {
			// Scroll is saved first so the rebuilt list returns to the same row.
			this.savePlaylistScroll();
			this.expandPlaylist();
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			break;
		}
		case R.id.repeat_mode_off: {
			// Repeat items need a playlist; without one the superclass gets the item.
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			break;
		}
		case R.id.share: {
			String text = "";
			// A prepared service supplies its now-playing title, skipping the no_track
			// placeholder, plus the URL of a downloadable current item. Otherwise the playlist's
			// current item is described; with no text at all the accent name is used.
			if (this.audioService != null && this.audioService.isPrepared()) {
				final String nowPlaying = this.audioService.getCurrentTitle();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, new Object[] { nowPlaying });
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isDownloadable()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.url;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = this.describeItem(this.playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = this.getString(R.string.listening_to, new Object[] { AnalyticsHelper.getAccentName(this, this.accentColor) });
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			this.startActivity(intent);
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving while playing stops the player only when the rotation matches the one at
		// creation, so a rotation keeps audio running.
		if (this.audioService != null && this.audioService.isPlaying()) {
			final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (defaultDisplay != null) {
				final int rotation = defaultDisplay.getRotation();
				if (this.initialRotation == rotation) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
		}
		this.savePlaylistScroll();
		// Cleared here because onRetainCustomNonConfigurationInstance runs later, after onStop,
		// only when the activity is being recreated.
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows the collected track info, dialog 3 fetches it.
		if (id == 2) {
			// Each row, artist, album, year, status and description, shows only for non-empty
			// text; otherwise its heading, divider and text all go GONE. Example: stream info sets
			// artist to "", so all three artist views are hidden.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String trackInfoTitle;
					// A null or empty title falls back to track_has_no_title.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						trackInfoTitle = this.trackInfoTitle;
					}
					else {
						trackInfoTitle = this.getString(R.string.track_has_no_title);
					}
					titleText.setText(trackInfoTitle);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll restore is posted so it runs after layout, when the
							// content height is known.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio473474.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// With nothing to fetch, dialog removal and the failure toast are posted to uiHandler
			// instead of running inside this callback.
			final AudioItem pendingTrackItem = this.pendingTrackItem;
			if (pendingTrackItem == null) {
				if (this.uiHandler != null) {
					this.uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							Audio473474.this.removeDialog(3);
							Toast.makeText(Audio473474.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			else {
				final HtmlParser.MetadataCallback trackInfoListener;
				// Live items query stream metadata unless their URL is the last one that failed; a
				// known-bad URL goes straight to onTrackInfoLoaded with an empty result.
				if (pendingTrackItem.source.isLive()) {
					if (this.isNewFailedUrl(pendingTrackItem.url)) {
						this.pendingTrackItem = pendingTrackItem;
						trackInfoListener = new HtmlParser.MetadataCallback() {
							public final void found(final DownloadResult downloadResult) {
								onTrackInfoLoaded(pendingTrackItem, downloadResult);
							}

							public final void onDownloadFailed(final String failedUrl, final int status) {
								// Only HTTP_ERROR and NO_STATUS mark the URL as bad; other
								// failures still show the dialog but allow a later retry.
								if (status == MetadataFetchTask.HTTP_ERROR || status == MetadataFetchTask.NO_STATUS) {
									Audio473474.this.lastFailedUrl = failedUrl;
								}
								onTrackInfoLoaded(pendingTrackItem, DownloadResult.empty());
							}
						};
						final MetadataFetchTask trackInfoTask = new MetadataFetchTask(trackInfoListener);
						this.trackInfoTask = trackInfoTask;
						trackInfoTask.execute(new String[] { pendingTrackItem.url });
					}
					else {
						this.onTrackInfoLoaded(pendingTrackItem, DownloadResult.empty());
					}
				}
				else {
					this.pendingTrackItem = pendingTrackItem;
					// Other items read embedded tags. Failure reuses onSuccess with null, so the
					// dialog still opens with title and description and blank tag fields.
					RemoteInfoTask.OnEventListener trackInfoCallback = new RemoteInfoTask.OnEventListener() {
						@Override
						public final void onFailure() {
							onSuccess(null);
						}

						@Override
						public final void onSuccess(final MediaMetadataRetriever trackInfo) {
							Audio473474.this.removeDialog(3);
							Audio473474.this.pendingTrackItem = null;
							Audio473474.this.trackInfoTitle = pendingTrackItem.title;
							if (trackInfo != null) {
								Audio473474.this.trackInfoArtist = trackInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
								Audio473474.this.trackInfoAlbum = trackInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
								Audio473474.this.trackInfoYear = trackInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
							}
							else {
								Audio473474.this.trackInfoArtist = "";
								Audio473474.this.trackInfoAlbum = "";
								Audio473474.this.trackInfoYear = "";
							}
							Audio473474.this.trackInfoShoutcast = "";
							Audio473474.this.trackInfoDescription = pendingTrackItem.description;
							Audio473474.this.trackInfoScrollY = 0;
							Audio473474.this.showingTrackInfo = true;
							Audio473474.this.trackInfoTask = null;
							Audio473474.this.showDialog(2);
						}
					};
					// Asset files are opened relative to the playlist folder; for example folder
					// "sounds" and url "a.mp3" open "sounds/a.mp3", and an empty folder uses the
					// url alone.
					if (pendingTrackItem.isAssetFile()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
						this.trackInfoTask = assetInfoTask;
						try {
							final String uri = pendingTrackItem.url;
							final String folder = this.playlist != null ? this.playlist.folder : null;
							String path;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + uri;
							}
							else {
								path = uri;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						}
						catch (IOException ex) {
							ex.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.uiHandler != null) {
								final AudioItem audioItem = pendingTrackItem;
								this.uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										Audio473474.this.removeDialog(3);
										Audio473474.this.pendingTrackItem = null;
										Audio473474.this.trackInfoTask = null;
										Audio473474.this.trackInfoTitle = audioItem.title;
										Audio473474.this.trackInfoArtist = "";
										Audio473474.this.trackInfoAlbum = "";
										Audio473474.this.trackInfoYear = "";
										Audio473474.this.trackInfoShoutcast = "";
										Audio473474.this.trackInfoDescription = audioItem.description;
										Audio473474.this.trackInfoScrollY = 0;
										Audio473474.this.showingTrackInfo = true;
										Audio473474.this.showDialog(2);
									}
								});
							}
						}
					}
					else {
						// Remote items are read from their URL by RemoteInfoTask, with the same
						// callback as assets.
						final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
						this.trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { pendingTrackItem.url });
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the repeat submenu entry matching getRepeatMode; OFF and any other value check
		// repeat_mode_off.
		final MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (this.getRepeatMode()) {
				case ONE_TRACK: {
					checkedId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					checkedId = R.id.repeat_mode_all;
					break;
				}
				default: {
					break;
				}
				}
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes 1–3 are the sound actions from requestStoragePermission. grantResults can
		// be empty when the request is interrupted, so its length is checked; the pending fields
		// are cleared whether or not permission was granted.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, a manager status of EXPANDED starts another expand and SAVED
		// reloads the file with a one-day maximum age; other statuses do nothing.
		if (this.playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus status = Audio473474_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a recreation in progress so onDestroy leaves playback running.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The item is saved only while a fetch is pending; its absence on restore means none was.
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo",
					this.pendingTrackItem);
		}
		bundle.putString("LastBad7Html", this.lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is shown; otherwise the
		// key is not written and onCreate reads 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scroller = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				this.trackInfoScrollY = scroller.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressShowing);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		// Binds the player service and registers the three local receivers. Each receiver is
		// created only when its field is null and onStop unregisters and nulls it, so
		// registrations stay balanced across start/stop pairs.
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The first bind targets SoundboardService with the START action; playerConnection handles
		// the result.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent intent = new Intent(
					"com.mivorio.dev729177.app810913.soundboard.action.START",
					null, this,
					SoundboardService.class);
			intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE",
					1);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev729177.app810913.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver,
						filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver,
						filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The expandable playlist is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio473474_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinding when only bindRequested is set also undoes a bind whose callback has not
		// arrived yet.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again on return; the refresh indicator is
		// collapsed.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshIndicator();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor,
			final int textColor) {
		// -1 is ignored, keeping the previous colour.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving through home or a similar user action stops playback unless recreation is in
		// progress.
		if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev729177.app810913.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Brings cache entries in line with the stored files and the player state.
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio473474 activity;

		@Override
		protected final Object doInBackground(final Object[] array) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				// With keep-cache off, no file counts as present, so cached entries get cleared.
				final boolean cacheAvailable = CacheSettings.isKeepCache();
				final boolean autoDownload = CacheSettings.isQueueDownloads();
				if (this.activity.audioService != null) {
					final boolean playlistIsPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getCurrentPlaylist());
					AudioItem currentItem;
					if (playlistIsPlaying) {
						currentItem = this.activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.emptyItem();
					}
					final int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.url;
							final boolean isCurrent = audioItem.matches(currentItem);
							if (this.activity.audioCacheService.hasItem(uri)) {
								final CacheItem item = this.activity.audioCacheService.getItem(uri);
								// Cached entries whose file is gone are marked not cached.
								// DOWNLOADED entries not yet marked cached become cached when the
								// file exists, or reset to NONE when it does not.
								if (item.cached) {
									final boolean present = cacheAvailable
											&& this.activity.audioCacheService != null
											&& item.filePath != null
											&& item.filePath.length() > 0
											&& new File(this.activity.audioCacheService.getFilePath(item.filePath)).exists();
									if (!present) {
										this.activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (item.status == CacheItem.Status.DOWNLOADED) {
									final boolean present = cacheAvailable
											&& this.activity.audioCacheService != null
											&& item.filePath != null
											&& item.filePath.length() > 0
											&& new File(this.activity.audioCacheService.getFilePath(item.filePath)).exists();
									if (present) {
										this.activity.audioCacheService.setCached(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								final CacheItem.Status status = item.status;
								// Queued entries start downloading when download queueing is on. A
								// PLAYING or STREAMING mark on anything but the current track of
								// this playlist is turned into STOPPED.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										this.activity.audioCacheService.startDownload(audioItem.url);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!playlistIsPlaying || !isCurrent)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. When the player is neither
							// playing nor paused, continue leaves the entry unchanged.
							if (playlistIsPlaying && isCurrent) {
								CacheItem.Status playbackStatus;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										playbackStatus = CacheItem.Status.STREAMING;
									} else {
										playbackStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									playbackStatus = CacheItem.Status.PAUSED;
								}
								this.activity.audioCacheService.setStatus(uri, playbackStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the player service only file presence is reconciled. Leaving the
					// labelled block early skips changed = true when nothing needed changing.
					final int size = this.activity.playlist.size();
					int j = 0;
					changed = false;
					while (j < size && !this.isCancelled()) {
						final AudioItem audioItem = this.activity.playlist.getItem(j);
						if (audioItem != null) {
							final String uri = audioItem.url;
							if (this.activity.audioCacheService.hasItem(uri)) {
								final CacheItem item2 = this.activity.audioCacheService.getItem(uri);
								markChanged: {
									if (item2.cached) {
										final boolean present = cacheAvailable && this.activity.audioCacheService != null && item2.filePath != null
												&& item2.filePath.length() > 0
												&& new File(
														this.activity.audioCacheService
																.getFilePath(item2.filePath))
														.exists();
										if (present) {
											break markChanged;
										}
										this.activity.audioCacheService.setCached(uri, false);
									} else {
										if (item2.status != CacheItem.Status.DOWNLOADED) {
											break markChanged;
										}
										final boolean present = cacheAvailable
												&& this.activity.audioCacheService != null
												&& item2.filePath != null
												&& item2.filePath.length() > 0
												&& new File(
														this.activity.audioCacheService
																.getFilePath(item2.filePath))
														.exists();
										if (present) {
											this.activity.audioCacheService.setCached(uri, true);
										} else {
											this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
										}
									}
									changed = true;
								}
							}
						}
						++j;
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean changed = (Boolean) o;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent i) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!Audio473474.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev729177.app810913.extra.STATE");
				intent.getIntExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = Audio473474.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The controls follow the player: while it plays, the seek bar runs over the track's length
				// and pause takes play's place.
				boolean playing = Audio473474.this.audioService.isPlaying();
				// The seek bar is looked up on each state change because onStop drops it. While
				// playing, play is hidden and pause shown, and vice versa.
				Audio473474.this.seekBar = Audio473474.this.findViewById(R.id.seekbar);
				Audio473474.this.findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
				Audio473474.this.findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
				if (playing) {
					// The seek bar's range is the track duration, in the same units as the
					// positions written to it.
					Audio473474.this.seekBar.setMax(Audio473474.this.audioService.getDuration());
					// Running the updater directly starts its one-second rescheduling chain.
					Audio473474.this.progressUpdater.run();
				}
			} else if ("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are shown only once a state change has found the seek bar.
				if (Audio473474.this.seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev729177.app810913.extra.SEEK_POSITION", 0);
					Audio473474.this.seekBar.setProgress(seekPosition);
					if (Audio473474.this.timeCurrentView == null) {
						Audio473474.this.timeCurrentView = Audio473474.this.findViewById(R.id.time_current);
					}
					if (Audio473474.this.timeCurrentView != null) {
						Audio473474.this.timeCurrentView.setText(TimeFormatter.format(seekPosition));
					}
				}
			} else if ("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev729177.app810913.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Errors replace the status text in the title view.
					Audio473474.this.setStatusText(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's results. LOADED and EXPANDED replace the playlist with the
		 * manager's, keep the user's repeat and shuffle modes and sync with the service;
		 * NOT_LOADED falls back to expanding; ERROR with ERROR_EXPANDING stops the refresh
		 * indicator.
		 */
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// reattach is decided before the playlist field changes: the service receives the
				// new playlist when it held none or held a playlist matching the one being
				// replaced.
				boolean reattach = false;
				if (Audio473474.this.audioService != null) {
					reattach = false;
					if (Audio473474.this.audioService.getCurrentPlaylist() == null || Audio473474.this.audioService.getCurrentPlaylist().isSameAs(Audio473474.this.playlist)) {
						reattach = true;
					}
				}
				final Playlist.RepeatMode repeatMode = Audio473474.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio473474.this.getShuffleMode();
				final Playlist loaded = Audio473474_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					Audio473474.this.playlist = loaded;
					Audio473474.this.playlist.repeatMode = repeatMode;
					Audio473474.this.playlist.shuffleMode = shuffleMode;
					Audio473474.this.syncServicePlaylist(Audio473474.this.playlist);
					Audio473474.this.refreshPlaylistView();
					// A loaded playlist is saved straight back through the manager.
					Audio473474.this.savePlaylist();
					if (reattach) {
						Audio473474.this.audioService.setPlaylist(Audio473474.this.playlist);
						Audio473474.this.audioService.playerType = 1;
					}
				}
			} else {
				if ("com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					Audio473474.this.expandPlaylist();
					return;
				}
				if ("com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean reattach = false;
					if (Audio473474.this.audioService != null) {
						reattach = false;
						if (Audio473474.this.audioService.getCurrentPlaylist() == null || Audio473474.this.audioService.getCurrentPlaylist().isSameAs(Audio473474.this.playlist)) {
							reattach = true;
						}
					}
					final Playlist.RepeatMode repeatMode = Audio473474.this.getRepeatMode();
					final Playlist.ShuffleMode shuffleMode = Audio473474.this.getShuffleMode();
					final Playlist loaded = Audio473474_PlaylistManager.getLoadedPlaylist();
					if (loaded != null) {
						Audio473474.this.playlist = loaded;
						Audio473474.this.playlist.repeatMode = repeatMode;
						Audio473474.this.playlist.shuffleMode = shuffleMode;
						Audio473474.this.syncServicePlaylist(Audio473474.this.playlist);
						Audio473474.this.refreshPlaylistView();
						if (reattach) {
							Audio473474.this.audioService.setPlaylist(Audio473474.this.playlist);
							Audio473474.this.audioService.playerType = 1;
						}
					}
					// The indicator is stopped even when the manager supplied no playlist.
					Audio473474.this.stopRefreshIndicator();
					return;
				}
				if (!"com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev729177.app810913.Audio473474.PlaylistManager.broadcast.ERROR".equals(action)) {
					final String name = intent.getStringExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.STATUS");
					if (name != null) {
						// valueOf throws IllegalArgumentException for a status name that matches
						// no constant.
						final PlaylistStatus status = PlaylistStatus.valueOf(name);
						switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							Audio473474.this.stopRefreshIndicator();
							break;
						}
						default: {
							break;
						}
						}
					}
				}
			}
		}
	}
}
