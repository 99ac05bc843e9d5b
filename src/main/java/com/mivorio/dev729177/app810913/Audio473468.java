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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev729177.app810913.Playlist.PlaylistType;
import com.mivorio.dev729177.app810913.Playlist.RepeatMode;
import com.mivorio.dev729177.app810913.Playlist.ShuffleMode;
import com.mivorio.dev729177.app810913.Playlist.MoveReason;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player control buttons and as the row-click and
 * row-context-menu listener that PlaylistAdapter calls back into, so row positions from the
 * adapter arrive directly in onItemClick and onCreateContextMenu.
 */
public class Audio473468 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared preferences file that holds the repeat mode for every playlist this screen builds;
     * the scroll position is kept separately in getPreferences, which is private to the activity.
     */
    private static final String PREFS_NAME = "com.mivorio.dev729177.app810913.SoundBoardActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * The single playlist file name passed to the manager on load, save and expand and to
     * createLoadIntent, so all these paths read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio473468_playlist.json";

    /**
     * Sent by expandPlaylist; the manager answers with PLAYLIST_EXPANDED or with ERROR and an
     * ERROR_EXPANDING status, both handled in PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.action.EXPAND";

    /**
     * These four extras carry resource ids of the parallel track arrays, not their contents, so
     * the manager reads files, titles, descriptions and types itself; the arrays must stay the
     * same length and order for a row to match across them.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME";
    /**
     * Asks the manager to store the playlist once expanded; expandPlaylist always sets it to true.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev729177.app810913.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Ids for the activity-managed dialogs: showDialog creates each once in onCreateDialog and
     * refreshes it in onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ThemeChecker sParentChecker = new MivorioActivity.ThemeChecker();

    /**
     * These three codes serve both as permission request codes and as the type stored in
     * pendingPermissionType; requestStoragePermissionForRingtone and onRequestPermissionsResult
     * map each back to its RingtoneManager type, so the values must stay distinct.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;

    /**
     * The list on screen; it is replaced by the manager's playlist on load or expand, and by the
     * service's own instance when the service already holds the same tracks on connection.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The trackInfo fields are filled before DIALOG_TRACK_INFO is shown, read in onPrepareDialog
     * and saved in onSaveInstanceState, so the dialog shows the same text after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item and task of a track-info fetch in progress; both stay non-null while the progress
     * dialog is up and are cleared when results arrive, when the dialog is cancelled, and in
     * onDestroy.
     */
    AudioItem pendingItem;
    PendingTrackTask pendingTask;
    /**
     * Volatile because the fetch failure callback writes it and isNewUrl reads it; it is carried
     * across recreation under its own key in the saved state.
     */
    volatile String lastBadUrl;
    int accentColor = -1;
    private String statusText;

    /**
     * Together these hold a sound request across the permission dialogs and the settings screen;
     * -1 in either means no request is pending, and each step that ends the flow resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerPrefs = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    private AudioServiceReceiver playbackReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private int unsetColorA = 0xDFFFFFFF;
    private int unsetColorB = 0xDFFFFFFF;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * serviceBindRequested stops a second bindService while a bind is still in flight, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private ServiceConnection playbackConnection;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean serviceBindRequested = false;

    /**
     * Connection to AudioCacheService; once connected, the download, delete, progress and sync
     * code use the bound service directly instead of sending it intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // switchFile runs before loadAndMerge on every connection, so each new binding selects
            // the cache file and then merges the screen's own cache data into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio473468_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheLoader is cleared together with the binding.
            cacheLoader = null;
        }
    };

    /**
     * Self-reposting progress tick built in the constructor; the STATE_CHANGED receiver starts it.
     */
    private Runnable progressUpdater;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Main-thread handler used to move dialog work off background task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares it to the current rotation to tell a
     * screen lock or exit, where it is unchanged, from a rotation, where it differs.
     */
    private int lastRotation = -1;
    /**
     * Row to play on open, read from the AutoPlayTrack extra with -1 meaning none; whichever of
     * onServiceConnected and refreshList runs with both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track arrays need the manager service; it decides between loading and building
     * directly in onCreate, re-syncing in onRestart and saving in onStop, and is kept in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * refreshMenuItem is the refresh action once the menu exists; needRefreshAction decides
     * whether the menu keeps it, and startProgressWhenActionReady remembers an animation request
     * made before the menu was built.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenActionReady;
    /**
     * Set only by onRetainCustomNonConfigurationInstance during a configuration change, so
     * onDestroy and onUserLeaveHint leave playback running across a rotation.
     */
    private boolean retainingInstance;
    private boolean autoPlayPending;
    /**
     * These flags choose which context menu entries onCreateContextMenu adds and
     * onContextItemSelected acts on; ringtone, notification and alarm are on, share is off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;
    private boolean titleVisible = false;
    /**
     * Each run toggles the current-time view and then flips titleVisible, so successive runs
     * alternate shown and hidden; nothing happens before the time view has been looked up.
     */
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() { @Override public void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
            titleVisible = !titleVisible;
        }
    }});

    private CacheController cacheLoader;

    /**
     * Builds the service connection and progress tick here because both are anonymous classes that
     * read and write this activity's fields.
     */
    public Audio473468() {
        playbackConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                // With a non-empty service playlist of the same tracks, the screen adopts the
                // service's instance so rows show its current track and state; with a different
                // non-empty playlist the service keeps it untouched; with none or an empty one the
                // service gets this playlist.
                if (playlist != null && audioService != null) {
                    Playlist oldPlaylist = audioService.getCurrentPlaylist();
                    if (oldPlaylist != null && oldPlaylist.size() != 0) {
                        if (playlist.isSameAs(oldPlaylist)) {
                            playlist = oldPlaylist;
                            audioService.playerType = 1;
                            audioService.setKeepPosition(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(oldPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setKeepPosition(false);
                    }
                    // Auto-play is consumed here when the binding arrives after the list was
                    // built; refreshList handles the opposite order, and here playback starts
                    // without checking whether the service is paused.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }

        };


        // Runs on the main thread, either directly from the STATE_CHANGED receiver or through the
        // seek bar's message queue.
        progressUpdater = new Runnable() {

            @Override
            public void run() {
                if (audioService == null)
                    return;

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, and the time label is
                    // reset to 0:00 instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Reposts every 1000 ms only while playing, so the chain ends on pause or stop
                    // and the next STATE_CHANGED broadcast starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, album artist "B"
     * gives "Song (A, B)", followed by " " and the uri when the item has a link. Without a
     * title, only the uri is used. With neither, or a null item, the text is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        // Stays empty when the item is null or has neither title nor uri, which makes the method
        // return an empty string.
        String otherText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                otherText = title;
                String artist = item.artist;
                String album = item.album;
                String albumArtist = item.albumArtist;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                // Only the present parts are joined with ", " inside one pair of parentheses;
                // artist "A" and album "X" with no album artist give " (A, X)".
                if (hasArtist || hasAlbum || hasAlbumArtist) {
                    otherText += " (";
                    if (hasArtist) {
                        otherText += artist;
                        if (hasAlbum) {
                            otherText += ", " + album;
                        }
                        if (hasAlbumArtist) {
                            otherText += ", " + albumArtist;
                        }
                    } else if (hasAlbum) {
                        otherText += album;
                        if (hasAlbumArtist) {
                            otherText += ", " + albumArtist;
                        }
                    } else if (hasAlbumArtist) {
                        otherText += albumArtist;
                    }
                    otherText += ")";
                }
                // The link is appended after the title part only when hasUrl reports one; an
                // untitled item uses its raw url instead, checked only for being non-empty.
                if (item.hasUrl()) {
                    if (otherText.length() > 0)
                        otherText += " ";
                    otherText += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    otherText = item.url;
                }
            }
        }

        // The built text is the only format argument of listening_to; an empty result stays empty
        // so callers can substitute their accent-name fallback.
        return otherText.length() > 0 ? getString(R.string.listening_to, otherText) : "";
    }

    /**
     * Stores the request before asking, because the permission result only carries the request
     * code and needs the row index from pendingTrackIndex; with permission already granted the
     * sound is set at once and the pending values are cleared.
     */
    private void requestStoragePermissionForRingtone(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a yes/no dialog explains the need
            // first, and only its positive button makes the actual permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored type is used as request code, so
                            // onRequestPermissionsResult receives 1, 2 or 3 and picks the matching
                            // sound type.
                            ActivityCompat.requestPermissions(Audio473468.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Declining or dismissing ends the flow, so the pending pair is reset
                            // and a later settings or permission result finds nothing to replay.
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }}, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returns before the reset below so that the pending pair survives until
            // onRequestPermissionsResult reads the row index.
            return;
        } else {
            // We have permission
            switch (type) {
                // Maps the request type to the RingtoneManager type: 1 is ringtone, 2 notification
                // sound and 3 alarm sound, so a request of 2 for row 5 calls setAsSound(5,
                // TYPE_NOTIFICATION).
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the stored playlist, passing maxAge as its maximum age in
     * milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.action.LOAD", null, Audio473468.this, Audio473468_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Can be called from background fetch callbacks, so the pending fields are cleared at once
     * while all dialog and field work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() { @Override public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // DownloadResult.empty() marks missing metadata, and then only the item's title is
                // shown. With metadata, title "Radio" and song "X" give "Radio", a blank line,
                // then "X".
                if (result != null && result != DownloadResult.empty()) {
                    String nl = System.getProperty("line.separator");
                    // A non-empty stream name is placed under the item's title after two line
                    // separators; an empty one leaves just the title.
                    trackInfoTitle = result.getStreamName().length() > 0 ? item.title + nl + nl + result.getStreamName() : item.title;
                    // Builds five lines of stream status, listener counts and bitrate, with online
                    // equal to 0 choosing the offline text.
                    trackInfoShoutcast = getString(result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + nl;
                    trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + nl;
                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + nl;
                    trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + nl;
                    trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year stay empty for streams, which hides those sections in
                // onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewUrl(item.url);
            }});
        }
    }

    /**
     * The same listener handles both buttons, so each caller switches on which to tell yes from
     * no; the cancel listener covers back-press and outside touches.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener act, DialogInterface.OnCancelListener onCanceled) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.yes, act)
                .setNegativeButton(android.R.string.no, act)
                .setOnCancelListener(onCanceled)
                .create()
                .show();
    }

    /**
     * A null url is never new, so no metadata fetch starts for it; a url equal to the last failed
     * one is also skipped.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the pending request, then on yes opens the system screen that grants write-settings
     * access to this package; the answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri is fixed in the code and has to match the
                                // application id for the settings screen to show this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev729177.app810913"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Moves the playlist's current index first, then reads the item from the adapter rather than
     * the playlist; when either the item or the service is missing, only the index changes and
     * nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service is handed this playlist before the play intent, so the track index in
            // the intent refers to these rows.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setKeepPosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;	// Will be gotten from the layout after views have been created
            // When no binding exists yet, the same play intent is used to bind, and
            // onServiceConnected then syncs the playlist once more.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Keeps the text in statusText for onSaveInstanceState, and looks the view up lazily because
     * onStop and playTrack drop the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, item not a live stream,
     * and telephony for ringtones; only when all pass is SetRingtoneService started with the item,
     * the playlist folder and the sound type, and each failure shows its own toast.
     */
    private void setAsSound(int position, int type) {
        // Check that SDcard is mounted
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Get clicked audio item
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range row leaves item null, which leads to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only ringtones need a phone radio; notification and alarm sounds are still
                    // allowed on devices without one.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by the callers and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Lower-cases the fixed type name and adds a suffix, giving "soundboard_event".
     */
    private static String getEventName() {
        final String activityTypeName = "Soundboard";
        String result = activityTypeName.toLowerCase();
        result = result + "_event";

        return result;
    }

    /**
     * Resumes a pending sound request after the write-settings screen only when access was granted
     * and both pending values are set; for an alarm request on row 4, the pair (3, 4) leads to
     * requestStoragePermissionForRingtone(3, 4).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForRingtone(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant for codes 1 to 3 sets the matching sound on pendingTrackIndex; an empty grant array,
     * as from an interrupted request, counts as denial, and the pending pair is cleared afterwards
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Codes other than the three sound requests are left to the base activity.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share entry is either pinned to the action bar or removed, and the refresh entry
     * survives only when needRefreshAction is set; an expansion that started before the menu
     * existed starts its animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Covers expandPlaylist having run before the menu was built, when
            // startRefreshAnimation could only record the request.
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode before each display, with OFF
     * as the default when no case matches.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries need a playlist and persist the choice; refresh saves the scroll position
     * before re-expanding; share builds its text from the first source available; items not
     * handled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // Text comes from the active service's title and current url, otherwise from the
            // playlist's current item through buildTrackLabel, otherwise from the accent-name
            // fallback; with title "Song" and url "u", the text is listening_to("Song") followed
            // by " u".
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTitle = audioService.getCurrentTitle();
                    // A title equal to the no_track string is treated as no title, so only the
                    // url, if any, is shared.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null) {
                    // An index of -1 means the playlist has no current track, and the text stays
                    // empty for the fallback below.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildTrackLabel(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AnalyticsHelper.getAccentName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                result = true;
                break;
            }
        }

        if (result == false) {
            return super.onOptionsItemSelected(item) || result;
        }

        return result;
    }

    /**
     * Puts the banner into the same container that onCreate fills once the delayed ad load
     * finishes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473468_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; if the telephony service is unavailable the
     * device is still treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * If the refresh item does not exist yet, startProgressWhenActionReady records the request so
     * onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void startRefreshAnimation() {
        // The flag is true exactly when there is no menu item yet, and then the expansion waits
        // for onCreateOptionsMenu.
        startProgressWhenActionReady = refreshMenuItem == null;
        if (!startProgressWhenActionReady) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * startProgressWhenActionReady is always cleared, even when there is no menu item to stop.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * True only when the service exists and holds the same tracks as this screen; the playback
     * receiver and the previous and next buttons use it to decide whether to address the service.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getCurrentPlaylist();

            return playlist.isSameAs(p);
        } else {
            return false;
        }
    }

    /**
     * Below Android M write-settings access needs no runtime grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The playlist is handed over through a static setter before the service starts, because the
     * save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.action.SAVE", null, Audio473468.this, Audio473468_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio473468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * row saved by saveListPosition, 0 by default, and finally starts any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio473468));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getCurrentPlaylist();
                // samePlaylist is read before playTrack, which would hand this playlist to the
                // service and make the comparison meaningless.
                boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                // Reads as isStopped() || (isPaused() && !samePlaylist). A service paused on these same
                // tracks stays paused.
                boolean startPlaying = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (startPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getCurrentPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                boolean startPlaying = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (startPlaying) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The preference holds an enum name and defaults to OFF's name; valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        // Get repeat mode
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        RepeatMode result = null;
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name());
            result = RepeatMode.valueOf(name);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    private ShuffleMode getShuffleMode() {
        // Get shuffle mode
        ShuffleMode result = ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Builds a playlist shell with the screen's key, type and modes but without withResources,
     * hands it to the manager through the static setter, and lets the manager fill it from the
     * four arrays named by resource id; the refresh animation runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, getApplicationContext(), Audio473468_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same storage key is used in onCreate's direct build, so the expanded and built
        // playlists are stored and compared under one key.
        builder.storageKey = "Audio473468/playlist_810913_729177_473468";
        builder.playlistType = PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio473468_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, R.array.Audio473468_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, R.array.Audio473468_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio473468_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio473468_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as for an empty list, is saved as 0, and
     * commit writes synchronously before the activity moves on.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
            if (listPrefs != null) {
                SharedPreferences.Editor ed = listPrefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    ed.commit();
                }
            }
        }
    }

    /**
     * While playing, a pause with the rotation unchanged since onCreate stops playback; after a
     * turn from 0 to 1 the rotation differs and playback goes on.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            // Check if screen is being disabled
            // Stop playback if locking the screen, but not if just changing orientation

            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveListPosition();
        // Clears any earlier retain mark so only a configuration change that follows this pause
        // keeps playback alive in onDestroy.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs during a configuration change between onStop and onDestroy, which lets onDestroy
        // leave playback alone.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Coming back from the background re-syncs with the manager: an EXPANDED status re-expands, a
     * SAVED one loads with a 24-hour age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio473468_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Leaving by user action stops playback unless a configuration change is retaining the
     * instance.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            // Stop playback if locking the screen, but not if just changing orientation
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Keys must match those read in onCreate; pendingItem is saved only when non-null, so onCreate
     * treats its presence as a fetch that was running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int textColor) {
        // A primary of -1 means no swatch colour, and the previous toolbar colour is kept.
        if (primary != -1)
            toolbarColor = primary;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in order: toolbar and controls, list setup, restored state, auto-play
        // extra, then the playlist source and finally audio stream, banner and rotation.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean pendingTrackInfo = false, showTrackInfo = false;

        setToolbarTitle(R.string.Audio473468_activity_title);
        ((ViewStub) findViewById(R.id.music_controls)).inflate();

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the dialog and refresh state saved in onSaveInstanceState; the scroll offset
        // defaults to 0 when the dialog was not showing.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; the row is consumed by refreshList or onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Starts a load or build only when the manager is not already loading or expanding;
        // otherwise the running job's broadcast will deliver the playlist.
        if (!Audio473468_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio473468_track_types, R.array.Audio473468_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A load that restores a track-info dialog or fetch passes 0 as maximum age, any
                // other load passes 24 hours in milliseconds.
                loadPlaylist(!showTrackInfo && !pendingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the full playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio473468/playlist_810913_729177_473468";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio473468_track_files, R.array.Audio473468_track_titles, R.array.Audio473468_track_descriptions, R.array.Audio473468_track_types);
                tracksBuilder.playlistType = PlaylistType.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a running job the flags are computed again; after recreation
            // the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio473468_track_types, R.array.Audio473468_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion that is still running.
            if (Audio473468_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        // The rotation captured here is what onPause compares against.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
     * cancelling the progress dialog cancels the running fetch and removes the dialog so it is
     * rebuilt for the next item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialogInterface, int which) {
                            // Both the OK button and cancel clear showingTrackInfo, so a later
                            // recreation does not reopen the dialog.
                            showingTrackInfo = false;
                        }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }})
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(Audio473468.this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialogInterface) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }});
                dialog = dlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, after onCreateDialog for the first show, so the dialog always
     * reflects the current trackInfo fields and the current pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section of artist, album, year, stream status and description shows its
                // heading, divider and text only when its text is non-empty, and otherwise hides
                // all three with GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title is replaced by the track_has_no_title string.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View hdr = trackInfoView.findViewById(R.id.artist_heading);
                    View v = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.album_heading);
                    v = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.year_heading);
                    v = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    hdr = trackInfoView.findViewById(R.id.description_heading);
                    v = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text is laid out;
                                // scrolling at once would be clamped to the old content height.
                                scrollView.post(new Runnable() { @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                            }
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch that fills the info dialog: live streams use MetadataFetchTask,
            // asset files AssetInfoTask and other items RemoteInfoTask, and each path ends in
            // showing DIALOG_TRACK_INFO.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Try using the Shoutcast protocol
                        if (isNewUrl(item.url)) {
                            pendingItem = item;
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new HtmlParser.MetadataCallback() {

                                @Override
                                public void found(DownloadResult result) {
                                    // Show the track info
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onDownloadFailed(String addr, int code) {
                                    // Codes -3 and -1 record the address as bad. isNewUrl then
                                    // returns false for it, and later requests go straight to
                                    // showTrackInfo without metadata.
                                    showTrackInfo(item, DownloadResult.empty());
                                    switch (code) {
                                        case MetadataFetchTask.HTTP_ERROR:
                                        case MetadataFetchTask.NO_STATUS:
                                            lastBadUrl = addr;
                                            return;

                                    }
                                }

                            });
                            pendingTask = metadataFetchTask;
                            metadataFetchTask.execute(item.url);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                        // Live streams return here so the asset and remote paths below never run
                        // for them.
                        return;
                    }
                    pendingItem = item;
                    // Shared by both asset and remote tasks; onFailure reuses onSuccess with null
                    // info, which empties artist, album and year.
                    RemoteInfoTask.OnEventListener cb = new RemoteInfoTask.OnEventListener() {

                        @Override
                        public void onSuccess(MediaMetadataRetriever info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            pendingItem = null;
                            trackInfoTitle = item.title;
                            if (info != null) {
                                trackInfoArtist = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                trackInfoAlbum = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                trackInfoYear = info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingTask = null;

                            showDialog(DIALOG_TRACK_INFO);
                        }

                        @Override
                        public void onFailure() {
                            onSuccess(null);
                        }

                    };
                    if (item.isAssetFile()) {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        pendingTask = task;
                        try {
                            String name = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path; folder "sounds" with
                            // url "a.mp3" opens "sounds/a.mp3", while a null or empty folder uses
                            // the url alone.
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            task.execute(getAssets().openFd(name));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() { @Override public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    pendingItem = null;
                                    pendingTask = null;
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);
                                }});
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(cb);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                } else {
                    // A progress dialog without a pending item is closed with a toast instead of
                    // starting a fetch.
                    if (handler != null) {
                        handler.post(new Runnable() { @Override public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio473468.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                                .show();
                        }});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Binds to SoundboardService once per start, and registers each of the three local receivers
     * only if it is not already registered; onStop reverses both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerPrefs = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The start action and player type 1 go along with the bind intent, matching the
            // player type this screen sets on the service elsewhere.
            final Intent intent = new Intent("com.mivorio.dev729177.app810913.soundboard.action.START", null, Audio473468.this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (playbackReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) {
                broadcastManager.registerReceiver(playbackReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev729177.app810913.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

    }

    /**
     * Saves the playlist only when the manager is idle, cancels background sync, unbinds if a
     * binding exists or was requested, unregisters the receivers and drops cached views so onStart
     * and the receivers look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio473468_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // serviceBindRequested covers a bind still in flight, so it is undone even before
        // onServiceConnected has run.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stops playback only when the activity is really going away, cancels any info fetch and drops
     * the service reference before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the row, which onContextItemSelected
     * decodes: 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track info.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row whose item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id; groups 1 to 3 go through
     * write-settings access and then the storage permission, 4 shares, 6 opens track info and 11
     * to 19 handle download and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;

                switch (groupId) {
                    case 1:
                        // A disabled sound entry falls through to the final return true without
                        // acting.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionForRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_RINGTONE, position);
                            }
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionForRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, position);
                            }
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionForRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_ALARM_SOUND, position);
                            }
                            return true;
                        }
                        break;

                    // Shares the row's label, falling back to the accent name when the label is
                    // empty; without a playlist or item a toast is shown and nothing is started.
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String text = buildTrackLabel(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AnalyticsHelper.getAccentName(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    default: {
                        switch (groupId) {
                            // Downloads the track and plays it afterwards by giving the cache a
                            // PendingIntent that starts AudioService with the row, playlist id,
                            // title and a load intent for the playlist.
                            case 11:
                                // Download the track, then play it
                                if (playlist != null) {
                                    AudioItem song = playlist.getItem(position);
                                    if (song != null && song.isDownloadable() && !song.source.isLive()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, so two downloads with otherwise equal
                                        // intents do not replace each other's PendingIntent.
                                        int id = IdGenerator.next();
                                        Playlist current = playlist;
                                        String title = song.title;
                                        Intent playbackIntent = new Intent("com.mivorio.dev729177.app810913.audio.action.PLAY", null, this, AudioService.class);
                                        playbackIntent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", position);
                                        playbackIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);
                                        if (current != null) {
                                            playbackIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_ID", current.id);
                                        }
                                        playbackIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_MANAGER_PREFIX", Audio473468_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playbackIntent.putExtra("com.mivorio.dev729177.app810913.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio473468_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        playbackIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pending = PendingIntent.getService(this, id, playbackIntent, 0);
                                        if (pending != null) {
                                            // A bound cache service is called directly; otherwise
                                            // the same request is sent as a DOWNLOAD intent that
                                            // carries the autoplay PendingIntent.
                                            AudioCacheService cache = cacheService;
                                            if (cache != null) {
                                                cache.download(song.url, false, true, pending);
                                            } else {
                                                Intent dwnlIntent = new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                dwnlIntent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", song.url);
                                                dwnlIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", true);
                                                dwnlIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY_INTENT", pending);
                                                startService(dwnlIntent);
                                            }
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                                .show();
                                        return true;
                                    }
                                }
                                return true;

                            // Queues a plain download with autoplay off; live streams and
                            // non-downloadable items are skipped.
                            case 12:
                                if (playlist != null) {
                                    AudioItem song = playlist.getItem(position);
                                    if (song != null && song.isDownloadable() && !song.source.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(song.url);
                                        } else {
                                            Intent dwnlIntent = new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            dwnlIntent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", song.url);
                                            dwnlIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", false);
                                            startService(dwnlIntent);
                                        }
                                        return true;
                                    }
                                }
                                return true;

                            // Cancelling needs the bound cache service; without it the entry does
                            // nothing.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem song = playlist.getItem(position);
                                    if (song != null) {
                                        cacheService.cancelDownload(song.url);
                                        return true;
                                    }
                                }
                                return true;

                            case 14:
                            case 15:
                                playTrack(position);
                                break;

                            // Pause and stop reach the service only when it plays this playlist
                            // and the row is playable.
                            case 16:
                                if (audioService != null && playlist != null) {
                                    Playlist p = audioService.getCurrentPlaylist();
                                    boolean samePlaylist = playlist.isSameAs(p);
                                    if (samePlaylist && playlist.isItemPlayable(position)) {
                                        audioService.playerType = 1;
                                        audioService.setKeepPosition(false);
                                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(pauseIntent);
                                        return true;
                                    }
                                }
                                return true;

                            case 17:
                                if (audioService != null && playlist != null) {
                                    Playlist p = audioService.getCurrentPlaylist();
                                    boolean samePlaylist = playlist.isSameAs(p);
                                    if (samePlaylist && playlist.isItemPlayable(position)) {
                                        audioService.playerType = 1;
                                        audioService.setKeepPosition(false);
                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(stopIntent);
                                        return true;
                                    }
                                }
                                return true;

                            case 18:
                                // Reset the playback position of the track
                                if (audioService != null && playlist != null) {
                                    Playlist p = audioService.getCurrentPlaylist();
                                    boolean samePlaylist = playlist.isSameAs(p);
                                    boolean changed = false;
                                    // When the service holds this playlist it also seeks to 0;
                                    // otherwise only the cached progress is reset, and the rows
                                    // are redrawn either way.
                                    if (samePlaylist && playlist.isItemPlayable(position)) {
                                        audioService.playerType = 1;
                                        audioService.setKeepPosition(false);
                                        audioService.seekTo(0);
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
                                            return true;
                                        }
                                    }
                                }
                                return true;

                            // Deletes through the bound cache service, or with a DELETE intent
                            // when it is not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem song = playlist.getItem(position);
                                    if (song != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCached(song.url);
                                            return true;
                                        } else {
                                            Intent deletionIntent = new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            deletionIntent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", song.url);
                                            startService(deletionIntent);
                                            return true;
                                        }
                                    }
                                }
                                return true;

                            default:
                                // Unknown groups go to the base activity.
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // Show the track info
                AudioItem song = playlist.getItem(position);
                if (song != null) {
                    song.source.isLive();
                    // pendingItem must be set before showDialog, because onPrepareDialog reads it
                    // to start the fetch.
                    pendingItem = song;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Checked against the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isAvailable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Points the audio service at the given playlist, keeping its current track and position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist differs in content but holds the same tracks, its current
        // track index is carried over, taken from the service playlist if it still points at the
        // playing item and otherwise searched in the new list by item and then by url; a playlist
        // with other tracks is left untouched and the method returns.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getCurrentPlaylist();
            if (audioPlaylist != null) {
                Playlist.logDebugInfo();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newTrack = audioPlaylist.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.isSameItem(audioPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            newTrack = newPlaylist.indexOf(track);
                            // Example: the playing item is no longer found as an object, so
                            // indexOf(track.url) finds it at row 3 and row 3 becomes current.
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOf(track.url);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // The play state is carried over so the rows show the state the service is
                // in.
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * True only when a cache service is bound, the path is non-empty and the file that the service
     * maps it to exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Turns the manager's result broadcasts into screen state; loaded and expanded playlists are
     * adopted with the current repeat and shuffle modes, synced to the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it asks whether the service held
                // the old list or none at all.
                boolean playLoaded = audioService != null &&
                        (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
                RepeatMode newRepeat = getRepeatMode();
                ShuffleMode newShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio473468_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A playlist that was just loaded is saved again so the stored copy carries
                    // the current modes.
                    savePlaylist();
                    if (playLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list afresh through expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playLoaded = audioService != null &&
                        (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().isSameAs(playlist));
                RepeatMode newRepeat = getRepeatMode();
                ShuffleMode newShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio473468_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the spinner started by expandPlaylist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev729177.app810913.Audio473468.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything, by stopping the spinner.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev729177.app810913.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist, so the controls only
     * follow this screen's tracks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The controls follow the player: while it plays, the seek bar runs over the track's length
                // and pause takes play's place.
                boolean playing = audioService.isPlaying();
                // Looked up again on each state change because onStop clears it.
                seekBar = findViewById(R.id.seekbar);
                findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
                findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
                if (playing) {
                    // The maximum is set to the duration so positions from the service map onto
                    // the bar, and the progress tick starts at once and then repeats every second.
                    seekBar.setMax(audioService.getDuration());
                    progressUpdater.run();
                }
            } else if ("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until a state change has looked up the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev729177.app810913.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.broadcast.ERROR".equals(action)) {
                String errText = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE");
                if (errText != null) {
                    setStatusText(errText);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with what the service plays,
     * off the main thread, and returns whether rows need redrawing; activity must be set before
     * execute, since it is dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio473468 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean needsListUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = CacheSettings.isKeepCache();
                boolean queueDownloads = CacheSettings.isQueueDownloads();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel ends a long pass
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isPlayingTrack = item.matches(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem ci = activity.cacheService.getItem(key);
                                // A cached record is cleared when keepCache is off or its file is
                                // gone; a DOWNLOADED record becomes cached when its file exists
                                // and drops to NONE otherwise.
                                if (ci.cached) {
                                    // It's in use
                                    boolean exists = keepCache && activity.cachedFileExists(ci.filePath);
                                    if (!exists) {
                                        activity.cacheService.setCached(key, false);
                                        needsListUpdate = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = keepCache && activity.cachedFileExists(ci.filePath);
                                    if (exists) {
                                        activity.cacheService.setCached(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    needsListUpdate = true;
                                }
                                CacheItem.Status state = ci.status;
                                // Queued downloads start only when queueing is enabled and the
                                // item is downloadable and not live.
                                if (queueDownloads && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING record on any track other than the
                                    // one being played is reset to STOPPED.
                                    if (!samePlaylist || !isPlayingTrack) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        needsListUpdate = true;
                                    }
                                }
                            }
                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (samePlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.Status state = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                    activity.cacheService.setStatus(key, state);
                                    needsListUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    needsListUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk reconciliation runs, and play states are
                    // left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem ci = activity.cacheService.getItem(key);
                                if (ci.cached) {
                                    // It's in use
                                    boolean exists = keepCache && activity.cachedFileExists(ci.filePath);
                                    if (!exists) {
                                        activity.cacheService.setCached(key, false);
                                        needsListUpdate = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    boolean exists = keepCache && activity.cachedFileExists(ci.filePath);
                                    if (exists) {
                                        activity.cacheService.setCached(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    needsListUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needsListUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws only when the pass was not cancelled and
            // something changed.
            if (!isCancelled() && (Boolean)result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores it so later playlists start with
     * it; a non-empty message is shown in one reused Toast, so fast taps update the same toast
     * instead of creating new ones.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Update the repeat mode, so that subsequently-created playlists use it
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_PREF, newMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Routes the control buttons; previous and next address the service only while it plays this
     * playlist and otherwise just move the playlist's current row and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so the current
                    // index refers to these rows; without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    final Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playbackIntent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playbackIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);
                    startService(playbackIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio473468.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.moveNext(MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio473468.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

}
