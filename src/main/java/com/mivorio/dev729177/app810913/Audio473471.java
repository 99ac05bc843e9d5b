/*
 * Shows a list of audio tracks and plays them through a bound AudioService, which it drives mostly
 * by starting the service with play, pause, stop, skip and rewind intents. The playlist is built
 * straight from resource arrays, or, when the tracks can be expanded, by a playlist-manager
 * service that loads, expands and saves a JSON file and reports back through local broadcasts;
 * onStart registers those receivers and binds the service, and onStop undoes both. A context menu
 * can set a track as ringtone, notification or alarm sound, share it, or show a track-info dialog
 * filled by background tasks. pendingType and pendingTrackIndex carry a set-as request across the
 * write-settings and storage-permission round trips, and the trackInfo fields carry the dialog's
 * contents across activity recreation.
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

public class Audio473471 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request codes for the storage-permission prompt. The same values are stored in pendingType
	 * and switched on in setAsWithPermission and onRequestPermissionsResult, so each result maps
	 * back to the sound type it was asked for.
	 */
	private static final int SET_RINGTONE_PERMISSION = 1;
	private static final int SET_NOTIFICATION_PERMISSION = 2;
	private static final int SET_ALARM_PERMISSION = 3;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are a separate id space
	 * from the permission request codes, so sharing the value 2 with SET_NOTIFICATION_PERMISSION
	 * does not collide.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_DOWNLOADING_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending set-as request.
	 */
	private static final int SET_AS_SETTINGS_ACTIVITY = 50;

	/**
	 * Text shown by the track-info dialog. setTrackInfo or the info-task callbacks fill it,
	 * onPrepareDialog reads it, and onSaveInstanceState and onCreate keep it across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view. It is saved while the dialog shows,
	 * reapplied in onPrepareDialog, and reset to 0 for each new fetch.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. A non-null value restored in onCreate means a fetch was
	 * running, so onCreate skips the daily max age and loads with 0 instead.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info-fetch task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	PendingTrackTask pendingTask;
	/**
	 * Last live URL whose metadata fetch failed with HTTP_ERROR or NO_STATUS. It is written from a
	 * task callback, hence volatile, and isNewUrl uses it to skip fetching that URL again.
	 */
	volatile String lastBadUrl;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	boolean showingTrackInfo;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While true, onDestroy
	 * and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	/**
	 * Menu item whose action view serves as the refresh progress indicator. It is null before the
	 * menu exists or when the menu has no refresh item, and startRefresh then falls back to
	 * progressPending.
	 */
	private MenuItem refreshItem;
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private Playlist playlist; // current playlist
	private AudioService audioService;
	private CacheController cacheController;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private int toolbarSwatch;
	int accentColor = -1;	// for sharing

	/**
	 * Sound type and list position of a set-as request waiting on a permission or settings result;
	 * -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. Either onServiceConnected or
	 * refreshList plays it and resets the value to -1, so it plays once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called. Together they keep onStart and playTrack from binding twice and let
	 * onStop unbind whenever either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private LocalBroadcastManager localBroadcastManager;

	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean shareMenuEnabled = false;
	private boolean shareActionEnabled = false;
	private static boolean firstRun = true;

	/**
	 * progressPending records a request to show the refresh spinner made before the menu existed.
	 * refreshPending decides whether the refresh item stays in the menu. Both are saved in
	 * onSaveInstanceState.
	 */
	private boolean progressPending;
	private boolean refreshPending;

	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Interval at which progressUpdater polls the playback position while the service is playing.
	 */
	private static final int POLLING_MILLIS = 1000;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here from task callbacks
	 * run on the UI thread, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the share text. For example, title "Song", artist "Ann", album artist "Cy" and no album
	 * give "Song (Ann, Cy)"; for an item with a web URI, a space and the URI are appended. With
	 * no title the URI alone is used, and with neither the result is empty. Other results go
	 * through R.string.listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		// Starts empty so that an item with neither title nor URL returns "" instead of a
		// formatted string.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String albumArtist = item.albumArtist;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
				if (hasArtist || hasAlbum || hasAlbumArtist) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasAlbumArtist) {
							title += ", " + albumArtist;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasAlbumArtist) {
							title += ", " + albumArtist;
						}
					} else if (hasAlbumArtist) {
						title += albumArtist;
					}
					title += ")";
				}
				boolean hasTitle = title.length() > 0;
				if (item.isDownloadable()) {
					String url = item.url;
					if (hasTitle) {
						title += " ";
					}
					title += url;
				}
				nowPlaying = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		// Only non-empty text goes through R.string.listening_to, so callers can test for length 0
		// and fall back to their own default.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Runs the set-as action at once when storage permission is held. Otherwise it stores type and
	 * position first, because the permission answer arrives later in onRequestPermissionsResult,
	 * which reads them back.
	 */
	private void setAsWithPermission(int type, int position) {
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		pendingType = type;
		pendingTrackIndex = position;

		boolean hasPermission = ContextCompat
				.checkSelfPermission(this, permission)
				== PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, permission)) {
				// The same click listener serves both buttons of showPermissionDialog, so the
				// switch on which tells yes from no. Only yes asks the system, using pendingType
				// as the request code.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio473471.this, new String[]{
													Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingType);
									break;
								default:
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			} else {
				// The request code is the sound type, so onRequestPermissionsResult lands in the
				// matching case.
				ActivityCompat.requestPermissions(this, new String[]{permission},
						type);
			}
		} else {
			// A type outside the three known codes does nothing, and the pending fields are still
			// cleared below.
			switch (type) {
			case SET_RINGTONE_PERMISSION:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_PERMISSION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_PERMISSION:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
	 * allowed age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter makes PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.action.LOAD", null,
				Audio473471.this, Audio473471_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME", "Audio473471_playlist.json");
		intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. The result is compared by reference with
	 * DownloadResult.empty(), and for that value or null only the item's title and description are
	 * kept. Artist, album and year are always cleared, so onPrepareDialog hides those rows for
	 * streams.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcast;
		if (result != null && result != DownloadResult.empty()) {
			String CR = System.getProperty("line.separator");
			if (result.getStreamName().length() > 0) {
				// A non-empty stream name goes two lines below the title, e.g. title "Radio" and
				// stream "Jazz" give "Radio", a blank line, then "Jazz".
				trackTitle = item.title + CR + CR + result.getStreamName();
			} else {
				trackTitle = item.title;
			}
			// Any non-zero online value reads as online.
			shoutcast = getString(result.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + CR;
			shoutcast += getString(R.string.metadata_current_listeners,
					result.currentListeners, result.totalListeners) + CR;
			shoutcast += getString(R.string.metadata_peak_listeners,
					result.peakListeners) + CR;
			shoutcast += getString(R.string.metadata_max_listeners,
					result.maxListeners) + CR;
			shoutcast += getString(R.string.metadata_bitrate,
					result.bitrate);
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Called from the metadata callback, so the dialog work is posted to the main-thread handler.
	 * pendingTask and trackInfoItem are cleared first, so a state save from here on no longer
	 * records a fetch in progress.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingTask = null;
		trackInfoItem = null;
		if (handler != null) {
			Runnable handleResults = new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not dismissed, so the next showDialog builds
					// a fresh one.
					removeDialog(TRACK_INFO_DOWNLOADING_DIALOG);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewUrl(item.url);
				}
			};
			handler.post(handleResults);
		}
	}

	/**
	 * Applies the mode to the service and the current playlist and stores its enum name under
	 * REPEAT_MODE, where getRepeatMode reads it back with valueOf. A single Toast is reused, so
	 * quick taps replace its text instead of queueing toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode,
							   String description) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev729177.app810913.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", newRepeatMode.name());
				edit.commit();
			}
		}
		if (description != null && description.length() > 0) {
			if (description != null && description.length() > 0) {
				if (toast == null) {
					toast = Toast
							.makeText(Audio473471.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(description);
					toast.show();
				}
			}
		}
	}

	/**
	 * Yes and No both report to okClick, and callers tell them apart by the button constant. Back
	 * or an outside touch goes to cancel.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener okClick,
									  DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, okClick)
				.setNegativeButton(android.R.string.no, okClick)
				.setOnCancelListener(cancel)
				.create().show();
	}

	/**
	 * Maps the URI to the cache service's file path and checks that the file exists. It returns
	 * false while the cache service is unbound or the URI is null or empty.
	 */
	private boolean isFileCached(String fromUri) {
		if (cacheService != null && fromUri != null && fromUri.length() > 0) {
			String toFilename = cacheService.getFilePath(fromUri);
			File file = new File(toFilename);
			return file.exists();
		}
		return false;
	}

	/**
	 * False for a null URL or for the one that failed last, so a stream whose lookup failed is
	 * shown without a second fetch.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Hands newPlaylist to the service while keeping the track the service is on. If the service's
	 * playlist is neither equal to the current one nor the same as the new one, it returns without
	 * handing anything over, so another screen's playback stays untouched.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getCurrentPlaylist();
			if (servicePlaylist != null) {
				Playlist.logDebugInfo();
				// When the service already holds an equal playlist the index copy is skipped, and
				// only the play state is carried over before the hand-over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used when it points at the item the service
					// reports as current. Otherwise the playing item is looked up in the new
					// playlist by item and then by URL; if both fail the index stays -1 and the
					// new playlist keeps its own index.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						// look up the playing item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playState = audioService.getPlayState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Attaches the adapter on first use and otherwise swaps in the current playlist. It restores
	 * the scroll position saved by saveListIndex and then performs any pending auto-play once the
	 * service is bound.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio473471));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActive = playlist.isSameAs(audioService.getCurrentPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist. Anything playing is never interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !isActive) {
					playTrack(autoPlayTrack);
				}
				// The track request is consumed even when nothing was played, so a later refresh
				// does not start it unexpectedly.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean isActive = playlist.isSameAs(audioService.getCurrentPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isActive) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the current playback state, then redraws the list when anything changed. The activity
	 * field is dereferenced without a check, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio473471 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				AudioCacheService cacheService = activity.cacheService;
				Playlist playlist = activity.playlist;
				// With keep-cache off, every cached record is marked uncached and downloaded
				// records drop back to NONE, whether or not the file exists.
				boolean autoCache = CacheSettings.isKeepCache();
				boolean downloadOnWifiOnly = CacheSettings.isQueueDownloads();
				if (activity.audioService != null) {
					boolean isPlaylistActive = activity.isCurrentPlaylistActive();
					// When another playlist is playing, items are matched against an empty item
					// instead of the service's current one, so no row here takes a playing state.
					AudioItem playingTrack = isPlaylistActive ?
							activity.audioService.getCurrentItem() :
							AudioItem.emptyItem();
					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						// Checked once per item, so a cancel from onStop takes effect before the
						// next record is touched.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isPlayingOrPaused = item.matches(playingTrack);
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// Cached records lose the flag when their file is missing or
								// keep-cache is off. Downloaded records that are not yet flagged
								// become cached when the file exists, and otherwise reset to NONE.
								if (cacheItem.cached) {
									if (!(autoCache && activity.isFileCached(cacheItem.filePath))) {
										cacheService.setCached(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										if (autoCache && activity.isFileCached(cacheItem.filePath)) {
											cacheService.setCached(uri, true);
										} else {
											cacheService.setStatus(uri, CacheItem.Status.NONE);
										}
										changed = true;
									}
								}
								CacheItem.Status status = cacheItem.status;
								// With the queue setting on, queued items start downloading here,
								// but only downloadable, non-live items.
								if (downloadOnWifiOnly && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										cacheService.startDownload(item.url);
									}
								} else if (status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING) {
									// A record still shown as playing or streaming is stopped once
									// its item is not the current track of the active playlist.
									if (!isPlaylistActive || !isPlayingOrPaused) {
										// item is no longer playing or in playlist
										cacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and nothing is written
							// otherwise.
							if (isPlaylistActive && isPlayingOrPaused) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else {
										cacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									// paused
									cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the file-consistency half runs and
					// playback states are left alone.
					int size = playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(autoCache && activity.isFileCached(cacheItem.filePath))) {
										cacheService.setCached(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
										if (autoCache && activity.isFileCached(cacheItem.filePath)) {
											cacheService.setCached(uri, true);
										} else {
											cacheService.setStatus(uri, CacheItem.Status.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object value) {
			Boolean result = (Boolean) value;
			// A cancelled task or an unchanged result leaves the list as it is; the cast is safe
			// because doInBackground always returns a Boolean.
			if (!isCancelled() && result.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service is playing some other playlist, so this screen's
	 * controls follow only its own playback.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateCurrentPlayingInfo = isCurrentPlaylistActive();
			if (!updateCurrentPlayingInfo) {
				// no need to update any of this
				return;
			}
			if ("com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev729177.app810913.extra.STATE");
				intent.getIntExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The controls follow the player: while it plays, the seek bar runs over the track's length
				// and pause takes play's place.
				boolean playing = audioService.isPlaying();
				// Looked up on each state change because onStop nulls seekBar. POSITION_CHANGED
				// only updates it after this branch has run once.
				seekBar = findViewById(R.id.seekbar);
				findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
				findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
				if (playing) {
					seekBar.setMax(audioService.getDuration());
					// Starting the updater here begins the one-second polling loop, which stops
					// itself once the service no longer plays.
					progressUpdater.run();
				}
			} else if ("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev729177.app810913.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					// The seek position doubles as the time label, formatted by TimeFormatter.
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev729177.app810913.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE");
				if (message != null) {
					// Errors replace the track title text, and the message is saved as statusText
					// for recreation.
					setStatusText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev729177.app810913.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one, takes the stored repeat and shuffle modes, is synced with the service and redrawn, and
	 * is handed to the service when this screen's playlist was the active one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Evaluated before the playlist is replaced, so it compares the service with the
				// old playlist; a service with no playlist counts as active.
				boolean isCurrentPlaylistActive = audioService != null &&
						(audioService.getCurrentPlaylist() == null ||
								audioService.getCurrentPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the result through this static holder rather than the intent.
				Playlist loadedPlaylist = Audio473471_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// Only the loaded case writes the file back; the expand request already asks
					// the manager to save after expanding.
					savePlaylistFile();
					if (isCurrentPlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to building the playlist again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isCurrentPlaylistActive = audioService != null &&
						(audioService.getCurrentPlaylist() == null ||
								audioService.getCurrentPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio473471_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					if (isCurrentPlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				stopRefresh();
			} else if ("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String name = intent.getStringExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.STATUS");
				if (name != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes anything, by stopping
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefresh();
						break;
					}
				}
			}
		}
	}

	/**
	 * Item ids carry the list position and group ids the action: 6 is track info, added only for a
	 * non-null item, and 1 to 4 are ringtone, notification, alarm and share, each behind its flag.
	 * The ringtone entry also needs a device with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtone && isPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Stores the first fully visible row in the activity's preferences so refreshList can scroll
	 * back to it. NO_POSITION, as with an empty list, becomes 0.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					edit.commit();
				}
			}
		}
	}

	/**
	 * The looked-up view is cached, and playTrack and onStop null it to force a fresh lookup.
	 */
	private void setStatusText(String status) {
		this.statusText = status;
		if (this.trackTitleView == null) {
			this.trackTitleView = findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(status);
		}
	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// Returning from the system write-settings screen: if writing is now allowed and a request
		// is pending, it goes on to the storage-permission step; otherwise the request is dropped.
		if (requestCode == SET_AS_SETTINGS_ACTIVITY) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					setAsWithPermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Moves the playlist to index and, when the adapter has an item there and the service is
	 * bound, gives the service the playlist and starts the play action with TRACK_INDEX. Without a
	 * bound service only the index moves. recyclerView must already exist.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = a != null ? a.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setKeepPosition(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio473471.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;	// forces a re-read of the view
			// Starting the service alone does not connect it to this activity, so a bind follows
			// unless one is already in place.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	protected boolean isParentReachable()  {
		return themeChecker.isAvailable(this, "material");
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play sends the whole playlist with its current index, or index 0 when there is no
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio473471.this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, Audio473471.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, Audio473471.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service. Otherwise
			// only the playlist's own cursor moves and the list is redrawn, so the next play
			// starts from there.
			if (isCurrentPlaylistActive()) {
				Intent intent = new Intent(audioService.getRewindAction(),
						null, Audio473471.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.movePrevious();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistActive()) {
				Intent intent = new Intent(audioService.getSkipAction(),
						null, Audio473471.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveNext(Playlist.MoveReason.MANUAL);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			String newStatus;
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				newStatus = getString(R.string.audio_shuffle_is_on);
			} else {
				newStatus = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
			// setRepeatMode shows the toast for the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF: {
				String description = getString(R.string.repeating_current_song);
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, description);
			} break;
			case ONE_TRACK: {
				String description = getString(R.string.repeating_all_songs);
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, description);
			} break;
			case ALL_TRACKS: {
				String description = getString(R.string.repeat_is_off);
				setRepeatMode(Playlist.RepeatMode.OFF, description);
			} break;
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (index >= 0) {
			playTrack(index);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Lower-casing the literal gives "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return new StringBuilder()
				.append("Soundboard".toLowerCase())
				.append("_event").toString();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio473471_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reads the player type, binds the SoundboardService once, and registers the three local
	 * receivers unless they already exist. localBroadcastManager comes from onCreate, which always
	 * runs first.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested stays true until onStop, so a second onStart before the connection arrives
		// does not bind again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev729177.app810913.soundboard.action.START",
					null, Audio473471.this,
					SoundboardService.class);
			intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev729177.app810913.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev729177.app810913.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is still saving or
	 * expanding, the cache sync is cancelled, the service is unbound and receivers are
	 * unregistered. Cached views are dropped so the updater and receivers look them up again after
	 * restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audio473471_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when a bind was only requested too, since bindService was called either way.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

	/**
	 * The playlist travels through the manager's static holder and the intent carries only the
	 * file name, so the holder is set before the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.action.SAVE", null,
				Audio473471.this, Audio473471_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME", "Audio473471_playlist.json");
		Audio473471_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater;
		switch (id) {
		// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
		// onSaveInstanceState reads its scroll offset.
		case TRACK_INFO_DIALOG:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		// Only builds the spinner; onPrepareDialog starts the actual fetch each time the dialog is
		// shown. Cancelling it cancels that task and discards the dialog.
		case TRACK_INFO_DOWNLOADING_DIALOG:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						trackInfoItem = null;
						removeDialog(TRACK_INFO_DOWNLOADING_DIALOG);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Restores dialog and refresh state first, then reads the auto-play extra, then picks the
	 * playlist source. An idle manager either loads the saved file or, when not expandable, builds
	 * the playlist directly from the resource arrays. A busy manager will broadcast its result, so
	 * only the expandable flags and the spinner are set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showingOrGettingTrackInfo = false;
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio473471_activity_title);
		((ViewStub) findViewById(R.id.music_controls)).inflate();

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Keys here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingOrGettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		if (!Audio473471_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio473471_track_types,
							R.array.Audio473471_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// Passes a max age of 0 when the info dialog was showing or fetching, and one day
				// otherwise.
				loadPlaylistFile(showingTrackInfo || showingOrGettingTrackInfo ?
						0 : DateUtils.DAY_IN_MILLIS);	// refresh daily
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio473471/playlist_810913_729177_473471";
				builder = builder.withResources(this,
						R.array.Audio473471_track_files,
						R.array.Audio473471_track_titles,
						R.array.Audio473471_track_descriptions,
						R.array.Audio473471_track_types);
				builder.playlistType = Playlist.PlaylistType.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// After recreation the flags restored above are kept; only a fresh start computes them
			// here.
			if (savedInstanceState == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio473471_track_types,
						R.array.Audio473471_track_files);
			}
			if (Audio473471_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this,
				findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Kept so that onPause can tell a rotation from a real pause.
			lastRotation = display.getRotation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the toolbar when the share action is on and removed
		// otherwise.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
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
		// The refresh item exists only while a refresh may be running. A spinner requested before
		// the menu existed is started now.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The item id carries the playlist position and the group id selects the action. Groups 1 to 4
	 * are the ones added in onCreateContextMenu. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog starts
		// the fetch for trackInfoItem.
		if (groupId == 6) {
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.source.isLive();
					trackInfoItem = audioItem;
					showDialog(TRACK_INFO_DOWNLOADING_DIALOG);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			if (showRingtone) {
				// Without write-settings access the system screen is offered first, and
				// onActivityResult resumes through setAsWithPermission.
				if (canWriteSettings()) {
					setAsWithPermission(SET_RINGTONE_PERMISSION, position);
				} else {
					requestWriteSettings(SET_RINGTONE_PERMISSION, position);
				}
			}
			return true;
		case 2:
			if (showNotification) {
				if (canWriteSettings()) {
					setAsWithPermission(SET_NOTIFICATION_PERMISSION, position);
				} else {
					requestWriteSettings(SET_NOTIFICATION_PERMISSION, position);
				}
			}
			return true;
		case 3:
			if (showAlarm) {
				if (canWriteSettings()) {
					setAsWithPermission(SET_ALARM_PERMISSION, position);
				} else {
					requestWriteSettings(SET_ALARM_PERMISSION, position);
				}
			}
			return true;
		case 4:
			if (shareMenuEnabled) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						CharSequence nowPlaying = getNowPlayingText(playlistItem);
						if (nowPlaying.length() == 0) {
							// With no title or URL, the share text falls back to the accent
							// colour's name from AnalyticsHelper.
							CharSequence defaultText =
									AnalyticsHelper.getAccentName(this, accentColor);
							nowPlaying = getString(R.string.listening_to,
									defaultText);
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
			}
			return true;
		case 11: {
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					// Only downloadable, non-live items are downloaded; the play intent fires once
					// the download finishes.
					if (playlistItem.isDownloadable() &&
							!playlistItem.source.isLive()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so
						// Android does not reuse an earlier PendingIntent with equal extras.
						int requestCode = IdGenerator.next();
						Playlist _playlist = playlist;

						String _playTitle = playlistItem.title;
						Intent playIntent = new Intent("com.mivorio.dev729177.app810913.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);

						if (_playlist != null) {
							playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_ID", _playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_MANAGER_PREFIX",
								Audio473471_PlaylistManager.getActionPrefix());
						if (_playTitle != null && !_playTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev729177.app810913.extra.TITLE", _playTitle);
						}
						// A pending load intent travels with the play intent so the receiver of
						// the play request can reload this playlist from its file.
						Intent loadIntent = Audio473471_PlaylistManager.createLoadIntent(
								this, "Audio473471_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(
								this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same
							// download request goes out as a service intent with AUTOPLAY set.
							if (cacheService != null) {
								cacheService.download(playlistItem.url,
										false, true, playPendingIntent);
							} else {
								Intent serviceIntent = new Intent(
										"com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI",
										playlistItem.url);
								serviceIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(serviceIntent);
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			return true;
		}
		case 12: {
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					if (playlistItem.isDownloadable() &&
							!playlistItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.startDownload(playlistItem.url);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI",
									playlistItem.url);
							intent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
			}
			return true;
		}
		case 13: {
			if (playlist != null && cacheService != null) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					cacheService.cancelDownload(playlistItem.url);
					return true;
				}
			}
			return true;
		}
		case 14:
		case 15: {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		case 16:
			// Pause applies only when this playlist is active and the row is its current track;
			// other rows are consumed silently.
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getCurrentPlaylist()) &&
					playlist.getCurrentIndex() == position) {
				audioService.playerType = 1;
				audioService.setKeepPosition(false);
				Intent intent = new Intent(
						audioService.getPauseAction(), null,
						Audio473471.this,
						audioService.getClass());
				startService(intent);
				return true;
			}
			return true;
		case 17:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getCurrentPlaylist()) &&
					playlist.getCurrentIndex() == position) {
				audioService.playerType = 1;
				audioService.setKeepPosition(false);
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						Audio473471.this,
						audioService.getClass());
				startService(intent);
				return true;
			}
			return true;
		case 18:
			if (audioService != null && playlist != null) {
				AudioCacheService cacheService = this.cacheService;
				boolean changed = false;
				// For the current track the player seeks to 0 and the cached progress resets. For
				// any other row only the cached progress resets, which needs the cache service.
				if (playlist.isSameAs(audioService.getCurrentPlaylist()) &&
						playlist.getCurrentIndex() == position) {
					audioService.playerType = 1;
					audioService.setKeepPosition(false);
					audioService.seekTo(0);

					// synchronizes with cache too
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(position), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUrl(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return true;
				}
			}
			return true;
		case 19: {
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					if (cacheService != null) {
						cacheService.deleteCached(playlistItem.url);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev729177.app810913.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI",
								playlistItem.url);
						startService(intent);
					}
					return true;
				}
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Reads the stored mode name, OFF when absent. valueOf throws IllegalArgumentException for a
	 * stored name that is not a RepeatMode constant. The fallbacks below run only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev729177.app810913.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			String name = preferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(name);
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffle == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
		} else if (itemId == R.id.refresh) {
			// Saves the scroll position before expanding, since refreshList restores it when the
			// expanded playlist arrives.
			saveListIndex();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (itemId == R.id.share) {
			CharSequence text = "";
			// A prepared service supplies the title, unless it is the no_track placeholder, plus
			// the URL of a downloadable item. Otherwise the text comes from the playlist's current
			// item, and the accent name is the last fallback.
			if (audioService != null && audioService.isPrepared()) {
				String currentTitle = audioService.getCurrentTitle();
				if (currentTitle != null && currentTitle.length() > 0 &&
						!currentTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, currentTitle);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isDownloadable()) {
					String url = item1.url;
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getNowPlayingText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				CharSequence defaultText = AnalyticsHelper.getAccentName(this, accentColor);
				text = getString(R.string.listening_to,
						defaultText);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, Audio473471.this, audioService.getClass());
				startService(intent);
			}
		} else if (itemId == R.id.shuffle_mode_off) {
			handled = false;
		} else if (itemId == R.id.shuffle_mode_on) {
			handled = false;
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat choices need a playlist; without one they fall through to the superclass.
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when both are present and the service's playlist is the same as this one.
	 * Receivers and controls use it to decide whether to act on the service or on the local list.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getCurrentPlaylist());
	}

	/**
	 * Expands the refresh item's action view as a spinner. Before the menu exists it records
	 * progressPending, which onCreateOptionsMenu acts on.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Seeds the manager's static holder with a playlist holding the storage key and the current
	 * modes, then asks the manager to fill it from the resource arrays and save it afterwards. The
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio473471_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio473471/playlist_810913_729177_473471";
		builder.playlistType = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio473471_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio473471_track_files);
		intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio473471_track_titles);
		intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio473471_track_descriptions);
		intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio473471_track_types);
		intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME", "Audio473471_playlist.json");
		intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Checks the repeat submenu entry for the stored mode, with any mode other than ONE_TRACK and
	 * ALL_TRACKS checking Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// repeat mode
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// The request code is the sound type passed to requestPermissions. setAsSound runs only
		// when the first result is a grant and uses the stored position.
		switch (requestCode) {
		case SET_RINGTONE_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_PERMISSION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
			break;
		}
		// Pending state is cleared after any result, including codes handed to the superclass.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart the file may be stale. An EXPANDED status triggers a new expansion and a
		// SAVED status a reload with a one-day max age.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio473471_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A real finish stops playback, while a configuration change, marked by retainingInstance,
		// keeps it playing.
		if (audioService != null && !retainingInstance &&
				audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(),
					null, Audio473471.this, audioService.getClass());
			startService(intent);
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, which is used directly from
            // then on.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        	serviceBound = true;
            if (playlist != null && audioService != null) {
        		Playlist _playlist = audioService.getCurrentPlaylist();
				// A service with no playlist or an empty one gets this one. A service already on
				// the same playlist gives its instance to this activity and adapter, so the list
				// shows the service's live index and state.
				boolean reset = _playlist == null ||
						_playlist.size() == 0;
            	if (reset) {
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 1;
            		audioService.setKeepPosition(false);
            	} else {
					if (playlist.isSameAs(_playlist)) {
						playlist = _playlist;
						audioService.playerType = 1;
						audioService.setKeepPosition(false);
						PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
						if (a != null) {
							a.setPlaylist(_playlist);
						}
					}
				}

            	// Auto-play waits for the connection because playTrack needs audioService. Either
            	// request is consumed after one play.
            	if (autoPlayTrack >= 0) {
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1; // only auto-play once
            		autoPlayFirst = false;
            	} else if (autoPlayFirst) {
            		playTrack(0);
            		autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Switches the cache service to its shared data file and then merges this screen's own
            // cache file into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio473471_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

	/**
	 * Before Android M no runtime write-settings grant exists, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean okay = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			okay = Settings.System.canWrite(this);
		}
		return okay;
	}

	/**
	 * Stores the request and, on Yes, opens the system write-settings screen for this package. The
	 * answer arrives in onActivityResult under SET_AS_SETTINGS_ACTIVITY; No or cancel drops the
	 * request.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingType = type;
		pendingTrackIndex = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse(
									"package:com.mivorio.dev729177.app810913"));
							startActivityForResult(intent, SET_AS_SETTINGS_ACTIVITY);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * holds an item, that it is not a live stream, and that a ringtone is only set on a phone. It
	 * then sends the item, the playlist folder and the type to SetRingtoneService, and each failed
	 * check shows its own toast.
	 */
	private void setAsSound(int position, int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					boolean canSet = !audioItem.source.isLive();
					if (canSet) {
						boolean isPhone = isPhone();
						if (isPhone ||
								ringtoneType !=
										RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this,
									SetRingtoneService.class);
							serviceIntent.putExtra(
									"com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							serviceIntent.putExtra(
									"com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							serviceIntent.putExtra(
									"com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(serviceIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						String type = getSoundTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, type),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String type = getSoundTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, type),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value;
	 * callers in this class pass only those three.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; when the service is
	 * unavailable the device is treated as a phone.
	 */
	private boolean isPhone() {
		boolean isPhone;
		TelephonyManager telephony = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null &&
				telephony.getPhoneType()
						== TelephonyManager.PHONE_TYPE_NONE) {
			isPhone = false;
		} else {
			isPhone = true;
		}
		return isPhone;
	}

	/**
	 * Display rotation at onCreate, -1 until then; onPause compares the current rotation with it.
	 */
	private int lastRotation = -1;

	/**
	 * Each run flips the current-time label between visible and invisible, and does nothing before
	 * the label has been looked up.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ?
						View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time label. A position of -1 shows "0:00".
	 * It reposts itself on the seek bar every POLLING_MILLIS while the service plays, and the loop
	 * ends once playback stops or onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition;
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// resets poll timer
						seekBar.postDelayed(progressUpdater,
								POLLING_MILLIS);
					}
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Playback stops when the rotation matches the one recorded in onCreate. After a rotation
		// the rotation differs, so a pause caused by rotating keeps the music going.
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (lastRotation == rotation) {
					// stop unless this is a rotation
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio473471.this,
							audioService.getClass());
					startService(intent);
				}
			}
		}
		saveListIndex();
		// Cleared here so that only a configuration change announced after this pause marks the
		// instance as retained.
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live only while the dialog shows; otherwise the value restored
		// earlier is not saved again.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Each section's heading, divider and text are shown only when its text is non-empty,
			// so a stream's info hides artist, album and year. A missing title shows the
			// track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				String string;
				TextView title = trackInfoView
						.findViewById(R.id.title_text);
				if (title != null) {
					if (trackTitle != null &&
							trackTitle.length() > 0) {
						string = trackTitle;
					} else {
						string = getString(
								R.string.track_has_no_title);
					}
					title.setText(string);
				}
				View artist_heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artist = trackInfoView
						.findViewById(R.id.artist_text);
				if (trackArtist != null &&
						trackArtist.length() > 0) {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading != null) {
						artist_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View album_heading = trackInfoView
						.findViewById(R.id.album_heading);
				View album_line = trackInfoView
						.findViewById(R.id.album_line);
				TextView album = trackInfoView
						.findViewById(R.id.album_text);
				if (trackAlbum != null &&
						trackAlbum.length() > 0) {
					if (album_heading != null) {
						album_heading.setVisibility(View.VISIBLE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (album_heading != null) {
						album_heading.setVisibility(View.GONE);
					}
					if (album_line != null) {
						album_line.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View year_heading = trackInfoView
						.findViewById(R.id.year_heading);
				View year_line = trackInfoView
						.findViewById(R.id.year_line);
				TextView year = trackInfoView
						.findViewById(R.id.year_text);
				if (trackYear != null &&
						trackYear.length() > 0) {
					if (year_heading != null) {
						year_heading.setVisibility(View.VISIBLE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (year_heading != null) {
						year_heading.setVisibility(View.GONE);
					}
					if (year_line != null) {
						year_line.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcast_heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcast = trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null &&
						trackShoutcast.length() > 0) {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.VISIBLE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcast_heading != null) {
						shoutcast_heading.setVisibility(View.GONE);
					}
					if (shoutcast_line != null) {
						shoutcast_line.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View description_heading = trackInfoView
						.findViewById(R.id.description_heading);
				View description_line = trackInfoView
						.findViewById(R.id.description_line);
				TextView description = trackInfoView
						.findViewById(R.id.description_text);
				if (trackDescription != null &&
						trackDescription.length() > 0) {
					if (description_heading != null) {
						description_heading.setVisibility(View.VISIBLE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scroller =
								trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Scrolling is posted so it runs after the dialog has laid out its
							// content; before layout, scrollTo would have nothing to scroll.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (description_heading != null) {
						description_heading.setVisibility(View.GONE);
					}
					if (description_line != null) {
						description_line.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_DOWNLOADING_DIALOG) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams fetch stream metadata unless their URL failed before. Other items
				// read tags from an asset file or a remote URL.
				boolean live = item.source.isLive();
				if (live) {
					String url = item.url;
					if (isNewUrl(url)) {
						trackInfoItem = item;
						HtmlParser.MetadataCallback metadataListener =
								new HtmlParser.MetadataCallback() {
									@Override
									public void found(DownloadResult result) {
										showTrackInfo(item, result);
									}

									@Override
									public void onDownloadFailed(String failedUrl, int status) {
										// Only HTTP_ERROR and NO_STATUS mark the URL as bad; the
										// dialog still opens with an empty result either way.
										if (status == MetadataFetchTask.HTTP_ERROR || status == MetadataFetchTask.NO_STATUS) {
											lastBadUrl = failedUrl;
										}
										showTrackInfo(item, DownloadResult.empty());
									}
								};
						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
						pendingTask = metadataTask;
						metadataTask.execute(new String[] {url});
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					final AudioItem audioItem = item;
					trackInfoItem = audioItem;
					RemoteInfoTask.OnEventListener callback = new RemoteInfoTask.OnEventListener() {
						@Override
						public void onFailure() {
							// A failure goes through the success path with null, so the dialog
							// opens with title and description and blank tags.
							onSuccess(null);
						}

						@Override
						public void onSuccess(MediaMetadataRetriever info) {
							removeDialog(TRACK_INFO_DOWNLOADING_DIALOG);
							trackInfoItem = null;

							trackTitle = audioItem.title;
							if (info != null) {
								trackArtist = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
								trackAlbum = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
								trackYear = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
							} else {
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
							}
							trackShoutcast = "";
							trackDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTask = null;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					if (item.isAssetFile()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						pendingTask = assetTask;
						try {
							AssetFileDescriptor afd;
							String filename = audioItem.url;
							String folderPath = playlist != null ? playlist.folder : null;
							// The asset path is prefixed with the playlist folder when one is set,
							// e.g. folder "sounds" and URL "a.mp3" open "sounds/a.mp3".
							if (folderPath != null && !"".equals(folderPath)) {
								filename = folderPath + "/" + filename;
							}
							afd = getAssets().openFd(filename);

							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;

							Runnable task = new Runnable() {
								@Override
								public void run() {
									removeDialog(TRACK_INFO_DOWNLOADING_DIALOG);
									trackInfoItem = null;
									pendingTask = null;
									trackTitle = audioItem.title;
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
									trackShoutcast = "";
									trackDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							};
							if (handler != null) {
								handler.post(task);
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						pendingTask = remoteTask;
						remoteTask.execute(new String[] {audioItem.url});
					}
				}
			} else {
				// Without an item, for example after the state save lost it, the spinner is
				// removed and a toast reports that no info is available.
				Runnable task = new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_DOWNLOADING_DIALOG);
						Toast.makeText(Audio473471.this,
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
					}
				};
				if (handler != null) {
					handler.post(task);
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving through Home or a similar user action stops playback unless a configuration
		// change is retaining the instance.
		if (audioService != null && !retainingInstance &&
				audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(),
					null, Audio473471.this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A colour of -1 leaves the stored swatch unchanged.
		if (color != -1) {
			toolbarSwatch = color;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Shows the banner again once the delayed ad load is ready, in the same layout used in
		// onCreate.
		AdManager.showBanner(this,
				findViewById(R.id.contentAdLayout));
	}
}
