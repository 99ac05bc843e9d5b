/*
 * Shows a list of audio tracks taken from resource arrays and plays them through a bound playback
 * service; it also lets the user set a track as ringtone, notification or alarm sound, share it,
 * cache it or view its details. The playlist is either built in place from the arrays or requested
 * from a playlist manager service by intent. The manager answers through local broadcasts, which
 * replace the playlist field, align it with the service's current track and redraw the list.
 * Playback state arrives the same way and drives the play and pause buttons and the seek bar.
 * Receivers and the service binding are set up in onStart and torn down in onStop. Ringtone
 * actions and the track info dialog run in several steps, keeping their progress in fields between
 * dialogs, permission answers and background tasks.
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
import android.support.v7.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, which is why refreshList passes this three times to PlaylistAdapter.
 */
public class Audio473479 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether
     * "material" is available.
     */
    private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();
    private static boolean firstLaunch = true;

    /**
     * Ids for the managed dialog calls showDialog and removeDialog; onCreateDialog and
     * onPrepareDialog switch on the same values, so each id must stay unique.
     */
    private final static int DIALOG_TRACK_INFO_ID = 2;

    private final static int DIALOG_PROGRESS_ID = 3;

    /**
     * Context menu group ids. onCreateContextMenu puts one of these in the group id and the row
     * position in the item id, and onContextItemSelected switches on the group to choose the
     * action.
     */
    private final static int CONTEXT_MENU_RINGTONE_BASE = 1;

    private final static int CONTEXT_MENU_NOTIFICATION_BASE = 2;

    private final static int CONTEXT_MENU_ALARM_BASE = 3;

    private final static int CONTEXT_MENU_SHARE_BASE = 4;

    private final static int CONTEXT_MENU_TRACK_INFO = 6;

    private final static int CONTEXT_MENU_CACHE_AND_PLAY = 11;

    private final static int CONTEXT_MENU_DOWNLOAD = 12;

    private final static int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;

    private final static int CONTEXT_MENU_PLAY = 14;

    private final static int CONTEXT_MENU_STREAM = 15;

    private final static int CONTEXT_MENU_PAUSE = 16;

    private final static int CONTEXT_MENU_STOP = 17;

    private final static int CONTEXT_MENU_RESET_PROGRESS = 18;

    private final static int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

    private int activeTint = 0xdfffffff;

    private int inactiveTint = 0xdfffffff;

    /**
     * Last text put in the track title view, kept even when the view is not found so that
     * onSaveInstanceState can store it and onCreate can show it again after recreation.
     */
    private String statusText;

    /**
     * Set in onCreate; onStart and onStop register and unregister every receiver through it, so it
     * must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * These flags are checked twice, once when the context menu is built and again when an entry
     * is picked, so turning one off both hides and disables that action.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    /**
     * False by default, so the share entry is not added to the row context menu.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Storage permission request codes. Each also selects the ringtone type in
     * handleStoragePermission and onRequestPermissionsResult, so the three values must stay
     * distinct.
     */
    private final static int REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_RINGTONE = 1;

    private final static int REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_NOTIFICATION = 2;

    private final static int REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen, kept clear of the storage codes 1 to 3 so
     * onActivityResult can tell it apart.
     */
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * The action and row waiting on a dialog, permission prompt or settings screen; -1 in both
     * means nothing is pending. Every branch that ends or abandons a request sets them back to -1.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * False by default, so onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareActionVisible = false;

    /**
     * Refreshed from preferences on every onStart by loadPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    private boolean cacheBound;

    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions start
     * the cache service with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * True when the playlist has to be built by the playlist manager; then onStop saves it and
     * onRestart reloads or expands it. It is kept across recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track is played once the list and the service are both ready;
     * refreshList or onServiceConnected clears it after acting on it.
     */
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change
     * before onDestroy, so onDestroy and onUserLeaveHint keep playback going; onPause clears it
     * again.
     */
    private boolean configChanging;

    /**
     * The refresh menu item, or null before the menu exists or when needRefresh removed it;
     * startRefreshProgress needs it to show the spinner.
     */
    private MenuItem refreshItem;

    /**
     * Set when refresh progress was asked for while refreshItem was null; onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private boolean progressActive;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefresh;

    /**
     * Contents of the track info dialog. They are filled before showDialog and saved in
     * onSaveInstanceState so onPrepareDialog can rebuild the dialog after recreation without
     * fetching again.
     */
    int trackInfoScrollY;

    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * The track whose info is being fetched; non-null while the progress dialog is waiting. It is
     * saved as a parcelable so an interrupted fetch can be detected in onCreate.
     */
    AudioItem trackInfoItem;

    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    PendingTrackTask trackInfoTask;

    /**
     * True while the info dialog is meant to be on screen; the dialog's OK button and cancel
     * listener set it back to false.
     */
    boolean showingTrackInfo;

    /**
     * Volatile, since it is written inside the metadata task's failure callback and read by
     * isNewUrl. It holds the URL of the last live stream whose fetch failed with one of two error
     * codes.
     */
    volatile String lastBadUrl;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service's local broadcasts: state changes update the controls, position
     * ticks move the seek bar and time, and errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All broadcasts are ignored unless the service is playing this activity's playlist,
            // so another screen's playback cannot drive these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.mivorio.dev729177.app810913.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev729177.app810913.extra.PLAYER_TYPE",
                        0);

                // Every row is redrawn so the playing-track marker follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The controls follow the player: while it plays, the seek bar runs over the track's length
                // and pause takes play's place.
                boolean playing = audioService.isPlaying();
                // Looked up again on each state change because onStop clears seekBar; this is also
                // the only place that assigns it.
                seekBar = findViewById(R.id.seekbar);
                findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
                findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
                if (playing) {
                    // The maximum uses the same units as the positions from getPosition and the
                    // SEEK_POSITION extra. Running progressUpdater once starts its one-second
                    // loop, which reschedules itself only while playing.
                    seekBar.setMax(audioService.getDuration());
                    progressUpdater.run();
                }
            } else if ("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position ticks have no effect until a state change has assigned seekBar, since
                // it is null after onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev729177.app810913.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    // Found lazily and cached; progressUpdater uses the same cache.
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter
                                .format(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {

            } else if ("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev729177.app810913.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE");

                // The error text goes through showTrackTitle, so it is also remembered in
                // statusText and survives recreation.
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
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
     * Reacts to the playlist manager's results: a loaded list replaces the field and is saved, a
     * missing list starts expansion, an expanded list replaces the field and stops the refresh
     * spinner, and an error stops the spinner only for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This must be worked out before the playlist field is replaced, because
                // isSameAs compares against the old list. A service with no playlist at all
                // counts as playing this one, so the freshly loaded list gets handed to it.
                boolean playlistPlaying = audioService != null && (audioService.getCurrentPlaylist() == null || audioService
                        .getCurrentPlaylist().isSameAs(playlist));
                // The repeat and shuffle modes in effect here are carried onto the new list, so
                // reloading never changes the user's playback modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static accessor rather than inside
                // the broadcast intent.
                Playlist newPlaylist = Audio473479_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the list is redrawn so the current index already points at the
                    // track the service is on.
                    syncWithService(playlist);

                    refreshList();
                    // savePlaylist hands this list back to the manager and asks it to write the
                    // playlist file.
                    savePlaylist();

                    if (playlistPlaying) {
                        // Repeats the hand-off with the same playerType value 1 that every
                        // hand-off in this activity sets.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored list could be used, so the list is rebuilt from the resource arrays;
                // expandPlaylist also shows the refresh spinner until PLAYLIST_EXPANDED or an
                // expansion error arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED without savePlaylist here, because the expand
                // intent already asks the manager to save after expanding.
                boolean playlistPlaying = audioService != null && (audioService.getCurrentPlaylist() == null || audioService
                        .getCurrentPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio473479_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The extra must hold a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string.
                String status = intent
                        .getStringExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);

                    // Only a failed expansion clears the spinner here; loading and saving errors
                    // leave the screen as it is.
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Set when playbackConnection connects and cleared in onDestroy; since binding is
     * asynchronous, almost every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * The list shown in the RecyclerView. It can be replaced by manager broadcasts, or by the
     * service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private CacheSyncTask syncTask;

    private CacheController cacheLoader;

    /**
     * -1 here; it is passed to AnalyticsHelper.getAccentName to build the share text when no track
     * can be described.
     */
    int accentColor = -1;

    private SeekBar seekBar;

    /**
     * Set when bindService is called and cleared in onStop, so a second bind is not issued before
     * the first connects and onStop still unbinds a binding that never connected.
     */
    private boolean serviceBindRequested = false;

    private boolean serviceBound = false;

    /**
     * Cached title view; playTrackAt and onStop clear it so the next showTrackTitle looks the view
     * up again.
     */
    private TextView titleView;

    private TextView currentTimeView;

    private int toolbarColor;

    /**
     * One Toast is reused, so quick repeated taps on the repeat button replace the message instead
     * of queuing more toasts.
     */
    private Toast toast = null;

    private boolean timeBlinkOn = false;

    /**
     * Rotation when the activity was created; onPause compares it with the current rotation to
     * tell a rotation from the user leaving.
     */
    private int initialRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once and
     * then reset by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run shows or hides the current time and then flips the flag, so with the flag false the
     * time is hidden and the next run shows it.
     */
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(timeBlinkOn ? View.VISIBLE
                                : View.INVISIBLE);

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * task callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Lower-cases the literal and adds a suffix, giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toast text; any other value throws
     * IllegalArgumentException, so callers may pass only the three types handled here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String type;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }

        return type;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned; from
     * API 23 on, the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony. The ringtone entry and setAsRingtone both depend on
     * this.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Stores the pending action, asks for confirmation, and on yes opens the system write-settings
     * screen; the result comes back to onActivityResult, which continues with
     * handleStoragePermission. Any other answer, or a cancel, clears the pending state.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than a
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev729177.app810913"));
                        startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // Any button other than positive, including negative, drops the pending
                    // request.
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new
                DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Applies the mode to the service, to the current list and to preferences; getRepeatMode reads
     * it back, so later loads and menus follow it. A toast appears only for a non-empty message:
     * the menu passes null, while the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The same preferences file and key are read by getRepeatMode.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev729177.app810913.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is created once with empty text and then reused.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, buttonClickListener)
                .setNegativeButton(android.R.string.no, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds text like "Song (Album, Artist, Album Artist)". Only the parts that are present go inside the
     * brackets, and there are no brackets when all are empty. A web link is added after a space. A
     * track with no title falls back to its URI.
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                title = track.title;

                String album = track.album;
                String artist = track.artist;
                String albumArtist = track.albumArtist;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;

                // For example, title "Song", no album, artist "Band" and album artist "Crew" give
                // "Song (Band, Crew)".
                if (hasAlbum || hasArtist || hasAlbumArtist) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasAlbumArtist) {
                            title += ", " + albumArtist;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasAlbumArtist) {
                            title += ", " + albumArtist;
                        }
                    } else if (hasAlbumArtist) {
                        title += albumArtist;
                    }

                    title += ")";
                }

                if (track.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += track.url;
                }

                description = title;
            } else {
                // With no title the URL is used on its own, still wrapped by the listening_to
                // string below.
                String url = track.url;
                if (url != null && url.length() > 0) {
                    description = track.url;
                }
            }
        }

        // An empty result tells callers that nothing describes the track, so they can put in their
        // own fallback text.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Stores the pending action, then checks the storage permission. If it is missing, a rationale
     * dialog or the system prompt follows, and the answer arrives in onRequestPermissionsResult
     * with the same code. If it is granted, the ringtone is set now and the pending state is
     * cleared.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first; the permission is requested once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the code stored above
                                        // unless another request replaced it while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(
                                                Audio473479.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            // Each code maps to one ringtone type; an unknown code sets nothing but still clears
            // the pending state.
            switch (requestCode) {
                case REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has telephony. Each failure
     * shows its own toast. Otherwise the track, its folder and the type go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem track = null;

                // An out-of-range index leaves track null and ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {
                    if (track.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra(
                                "com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the saved row and, when the service is connected, handles a pending autoplay
     * request.
     */
    private void refreshList() {
        // Returns while the view is not yet set, which is the case until onCreate assigns it.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio473479);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Load last viewed index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex",
                    0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // When the service is not connected yet, onServiceConnected handles the autoplay request
        // instead.
        if (playlist != null && audioService != null) {
            boolean playlistPlaying = false;

            if (autoPlayTrack >= 0) {
                playlistPlaying = playlist.isSameAs(audioService.getCurrentPlaylist());

                // Playback starts only if the service is stopped, or paused on a different
                // playlist; a paused track of this same playlist is left for the user to resume.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                playlistPlaying = playlist.isSameAs(audioService.getCurrentPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // Without an autoplay request there is nothing to clear.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * The stored name wins, defaulting to OFF; valueOf throws for a string that names no constant.
     * Because a default is given, the result is non-null whenever the preferences object exists,
     * and the fallbacks below run only when it does not.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev729177.app810913.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns SEQUENTIAL on every call: the variable starts non-null, so the fallback branch below
     * is not entered.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row for refreshList to restore; NO_POSITION, as in an empty
     * list or when no row is fully visible, is stored as 0. Called from onPause and before a
     * refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager
                    .findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            // Save new index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a list is loaded and the service's current playlist
     * is the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * Called from onStart, so a preference change made elsewhere takes effect when the user
     * returns.
     */
    private void loadPlayerType() {
        playerType = PodcastPreferences.getPlayerType(this);

    }

    /**
     * Remembers the text even when the view cannot be found, so onSaveInstanceState can still
     * store it.
     */
    private void showTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Selects the index in the list, looks the item up through the adapter, and stops if there is
     * no item or no service. Otherwise it hands the list to the service and starts it with a play
     * action carrying the index, binding first if needed.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Requires recyclerView, which onCreate sets before any caller can run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        // Turning keep-position off is done before every play request in this activity.
        audioService.setKeepPosition(false);

        // The action and target class are taken from the connected service instance, so the intent
        // reaches the same service.
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", index);
        startService(intent);

        // Cleared so the next showTrackTitle finds the title view again.
        titleView = null;

        // The play intent is also used to bind when no binding exists yet; the connection callback
        // then handles the rest.
        if (!serviceBound) {
            serviceBindRequested = true;

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the track the
     * service is currently on selected when both refer to the same playlist.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // A service with no playlist gets the new list directly, with no index or state copied.
        Playlist servicePlaylist = audioService.getCurrentPlaylist();
        if (servicePlaylist != null) {
            Playlist.logDebugInfo();

            // The receivers assign the new list to the playlist field before calling here, so this
            // compares the service's list with the new list itself. When they differ and are not
            // even the same playlist, the service keeps its own list.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // The service's index is kept when it still points at the item being played.
                // Otherwise the item is searched for in the new list, first as an item and then by
                // URL; for example, if the playing item sits at index 6 in the new list, 6 is
                // selected.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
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

                // An index of -1 or one out of range leaves the new list's selection unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The service's play state is copied whenever it had a list, so rows draw the right
            // playing or paused marker.
            newPlaylist.playState = audioService.getPlayState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 1;
    }

    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Clears the pending fetch fields, then posts the dialog work to handler so it runs on the
     * main thread even when called from a task callback. It builds the title and status text from
     * the result and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Lines of the title and status are joined with the platform line separator.
                final String separator = System.getProperty("line.separator");

                removeDialog(DIALOG_PROGRESS_ID);

                String status;

                // empty() is compared by reference, so only that exact instance, or null, counts as
                // having no metadata.
                if (result == null || result == DownloadResult.empty()) {
                    trackTitle = item.title;

                    status = "";
                } else {
                    String title = item.title;

                    // A stream name is added after a blank line; for example, title "Morning" with
                    // stream name "Radio" gives "Morning", an empty line, then "Radio".
                    if (result.getStreamName().length() > 0) {
                        title += separator + separator + result.getStreamName();
                    }

                    // Each status line comes from its own string resource, joined with the
                    // platform line separator. An online value of 0 is shown as offline and any
                    // other value as online.
                    status = getString(
                            result.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + separator
                            + getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.totalListeners)
                            + separator
                            + getString(R.string.metadata_peak_listeners,
                            result.peakListeners)
                            + separator
                            + getString(R.string.metadata_max_listeners,
                            result.maxListeners)
                            + separator
                            + getString(R.string.metadata_bitrate,
                            result.bitrate);

                    trackTitle = title;
                }

                // Live streams have no artist, album or year, so these are blank and
                // onPrepareDialog hides their rows.
                trackShoutcast = status;
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                // A new dialog starts scrolled to the top; only a restored dialog keeps an earlier
                // scroll position.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // Managed dialog: onCreateDialog builds it once and onPrepareDialog fills it from
                // the fields set above.
                showDialog(DIALOG_TRACK_INFO_ID);

                isNewUrl(item.url);
            }
        });
    }

    /**
     * On connect, adopts the service's list when it is the same playlist, so both share one object
     * and its index and state. A service with no list, or an empty one, receives this activity's
     * list. Then any pending autoplay request is handled.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {
            // The binder is cast to ServiceBinder, so the service must return that type from
            // onBind.
            ServiceBinder binder = (ServiceBinder) localBinder;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // With no playlist yet, the list reaches the service later through syncWithService
            // when the manager's broadcast arrives.
            if (playlist != null && audioService != null) {
                Playlist destinationPlaylist = audioService.getCurrentPlaylist();
                if (destinationPlaylist != null
                        && destinationPlaylist.size() != 0) {
                    // A service busy with another, non-empty playlist is left alone, though the
                    // autoplay below can still replace its list.
                    if (playlist.isSameAs(destinationPlaylist)) {
                        playlist = destinationPlaylist;
                        audioService.playerType = 1;
                        audioService.setKeepPosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(destinationPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setKeepPosition(false);
                }

                // Handles an autoplay request that refreshList could not act on because the
                // service was not connected yet.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; the service reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at one cache file and merges a second file's records
     * into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder) localBinder;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio473479_cache.dat");
        }

        // Clears the loader along with the flag so no stale loader is used after the service goes
        // away.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }

    };

    /**
     * Copies the service position to the seek bar and time text, then reposts itself every 1000 ms
     * while playing. It stops on its own once playback stops, or when the service or seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();

                // -1 means the service has no position; the bar then shows the start and the time
                // reads 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter
                                .format(seekPosition));
                    }
                } else {
                    // SeekBar clamps progress into its range, so -1 shows as 0.
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Each entry carries the row position as its item id and its action as the group id. Track
     * info is offered only for a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A valid index with a null item still gets a menu, with a generic header and no
                // track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_BASE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_BASE, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_BASE, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE_BASE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // This relies on the item id being a row position, as set in onCreateContextMenu. An
        // id of -1 is not one of these rows and goes to the base class.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Only the track info, ringtone, notification, alarm and share groups are added by
        // onCreateContextMenu. The other cases act on whatever MenuItem arrives with those
        // group ids.
        switch (item.getGroupId()) {
            // The ringtone, notification and alarm cases all check write-settings access first and
            // storage access second; both routes end in setAsRingtone for the same position.
            case CONTEXT_MENU_RINGTONE_BASE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(
                                REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_RINGTONE,
                                position);
                    } else {
                        requestWriteSettings(
                                REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_RINGTONE,
                                position);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_BASE:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(
                                REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_NOTIFICATION,
                                position);
                    } else {
                        requestWriteSettings(REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_BASE:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(
                                REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_ALARM,
                                position);
                    } else {
                        requestWriteSettings(REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_ALARM, position);
                    }
                }
                break;
            // Shares plain text through the system chooser: the track description, or a
            // listening-to line built from the accent name when the description is empty.
            case CONTEXT_MENU_SHARE_BASE:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            String trackDescription = describeTrack(track);

                            if (trackDescription.length() == 0) {
                                trackDescription = getString(
                                        R.string.listening_to,
                                        AnalyticsHelper.getAccentName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only stores the item and opens the progress dialog; onPrepareDialog for
            // DIALOG_PROGRESS_ID starts the actual fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null) {
                        item1.source.isLive();

                        trackInfoItem = item1;

                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }
                break;
            // Builds a pending play request carrying the index, player type 1, playlist id,
            // manager prefix, title and a pending reload of the playlist file, then asks the cache
            // service to download the track and fire that request when done.
            case CONTEXT_MENU_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null && item1.isDownloadable()
                            && !item1.source.isLive()) {

                        // Create the intent to play the downloaded track.
                        int playIntentId = IdGenerator.next();

                        Playlist playlist = this.playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("com.mivorio.dev729177.app810913.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra(
                                "com.mivorio.dev729177.app810913.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio473479_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.mivorio.dev729177.app810913.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio473479_PlaylistManager
                                .createLoadIntent(this, "Audio473479_playlist.json");

                        playIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested by intent, with autoplay on and the pending
                            // play request attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.url, false, true, playPendingIntent);
                            } else {
                                // Launch the Intent to download.
                                Intent intent = new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", item1.url);
                                intent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download path as cache-and-play, but with autoplay off and no play request.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null && item1.isDownloadable()
                            && !item1.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item1.url);
                        } else {
                            // Launch the Intent to download.
                            Intent intent = new Intent(
                                    "com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.mivorio.dev729177.app810913.extra.FROM_URI",
                                    item1.url);
                            intent.putExtra(
                                    "com.mivorio.dev729177.app810913.extra.AUTOPLAY",
                                    false);

                            startService(intent);
                        }
                    }
                }
                break;
            // Only works through a bound cache service; without one nothing happens.
            case CONTEXT_MENU_REMOVE_FROM_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.url);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_STREAM:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this playlist and the row's item is
            // playable.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService
                            .getCurrentPlaylist()) && playlist.isItemPlayable(position);

                    if (playlistPlaying) {
                        audioService.playerType = 1;
                        audioService.setKeepPosition(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService
                            .getCurrentPlaylist()) && playlist.isItemPlayable(position);

                    if (playlistPlaying) {
                        audioService.playerType = 1;
                        audioService.setKeepPosition(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Seeks to 0 when this playlist is playing, and clears the stored progress for the
            // row's URL through the cache service either way. The list is redrawn only if
            // something changed.
            case CONTEXT_MENU_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;
                    boolean playlistPlaying = playlist.isSameAs(audioService
                            .getCurrentPlaylist()) && playlist.isItemPlayable(position);

                    if (playlistPlaying) {
                        audioService.playerType = 1;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }

                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        listChanged = true;
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly through a bound cache service, or by intent to the
            // cache service otherwise.
            case CONTEXT_MENU_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item1.url);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev729177.app810913.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.mivorio.dev729177.app810913.extra.FROM_URI",
                                    item1.url);

                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above is reported as consumed, even when its checks did nothing.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio473479_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen is offered only when the theme checker reports "material" available.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isAvailable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no colour was found, so the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }

    /**
     * After the write-settings screen, the pending action continues through
     * handleStoragePermission if access is now granted; otherwise it is dropped. Other request
     * codes go straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
     * Sets up views, restores the dialog and status state, reads the autoplay request and then
     * gets a playlist. If the manager is idle, an expandable list is requested by loadPlaylist and
     * any other list is built from resources at once. If the manager is busy, its broadcasts will
     * deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Audio473479_activity_title);
        ((ViewStub) findViewById(R.id.music_controls)).inflate();

        recyclerView = findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip extra layout
        // passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info was showing or still being fetched.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each key read here must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState
                    .getString("LastBad7Html");
            trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");

            // A saved item means a fetch was interrupted, which counts as pending track info.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState
                    .getString("StatusText");
            if (statusText != null) {
                // The status line is shown again straight away instead of waiting for the next
                // broadcast.
                showTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean
                    ("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                    -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification",
                    false);

        }

        autoPlayFirst = false;

        boolean isPlaylistManagerActive = Audio473479_PlaylistManager.isLoadingOrExpanding(this);
        if (!isPlaylistManagerActive) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio473479_track_types,
                    R.array.Audio473479_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                if (!showingTrackInfo && !trackInfoPending) {
                    // The loader gets the longest age to accept: one day normally, or 0 while
                    // track info is showing or pending.
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // A list that needs no expansion is built straight from the resource arrays. The
                // name must be the same one expandPlaylist uses, so that isSameAs treats
                // both builds as one playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same storage key as expandPlaylist, so both builds count as one playlist.
                builder.storageKey = "Audio473479/playlist_810913_729177_473479";

                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio473479_track_files,
                        R.array.Audio473479_track_titles,
                        R.array.Audio473479_track_descriptions,
                        R.array.Audio473479_track_types);
                resourceBuilder.playlistType = Playlist.PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio473479_track_types,
                        R.array.Audio473479_track_files);

                needRefresh = playlistExpandable;
            }

            // The spinner is started again if an expansion is still running from before
            // recreation.
            if (Audio473479_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, container);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The creation-time rotation that onPause compares against.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and then reused; onPrepareDialog fills them before
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflate = LayoutInflater
                        .from(this);

                trackInfoView = inflate.inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);

                return builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Clearing the flag keeps the dialog from being rebuilt after the
                                // next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_PROGRESS_ID:
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and the pending item and removes the dialog,
                        // so the next request builds a fresh one; with no task running, the cancel
                        // changes nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Stops playback unless this destroy is part of a configuration change, cancels any info fetch
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null) {
            boolean isChangingConfiguration = configChanging;

            if (!isChangingConfiguration && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout container = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, container);
    }


    /**
     * Shuffle items fall through to the base class; repeat items need a loaded playlist and change
     * the mode silently. Refresh saves the scroll position and rebuilds the list. Share describes
     * what is playing or selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        boolean isPlaylistPresent = playlist != null;
        boolean handled = true;

        switch (action) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (isPlaylistPresent) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (isPlaylistPresent) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (isPlaylistPresent) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Saving first lets refreshList restore the same row after the rebuilt list
                // arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String trackDescription = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getCurrentTitle();

                    // The service's placeholder title is skipped, so "no track" is never shared as
                    // a song; the item URL is still added after a space.
                    if (title != null && title.length() > 0 && !title.equals
                            (getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to,
                                title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }

                        trackDescription += audioItem.url;
                    }
                } else {
                    // When the service is not active, the list's selected item is described
                    // instead, if one is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        trackDescription = describeTrack(audioItem);
                    }
                }

                // When nothing describes the track, the text falls back to a display name looked
                // up with accentColor.
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                            AnalyticsHelper.getAccentName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The share item is kept only when shareActionVisible is set. The refresh item is kept only
     * when needRefresh is set, and a spinner requested earlier is started now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the repeat submenu entry matching the stored mode each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(repeatId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * pendingTrackIndex still holds the row set by handleStoragePermission. A denial or an empty
     * result does nothing, and the pending state is cleared for every code, unknown ones included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user granted the permission.
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            case REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user granted the permission.
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_LOCAL_STORAGE_PERMISSION_TO_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user granted the permission.
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expands the refresh item's action view as the progress indicator. Without the item, the
     * request is remembered in progressActive for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressActive = false;
    }

    /**
     * Asks the manager to load the playlist file, passing the longest age it may accept; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.action.LOAD",
                null,
                this,
                Audio473479_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME",
                "Audio473479_playlist.json");
        intent.putExtra(
                "com.mivorio.dev729177.app810913.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Builds an empty list with the same key and modes and hands it over through the manager's
     * static setter. The intent passes the resource array ids and asks for a save afterwards; the
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio473479_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio473479/playlist_810913_729177_473479";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist playlistConstruct = builder.build();

        // Must be set before startService, since the manager works on this handed-over list.
        Audio473479_PlaylistManager.setLoadedPlaylist(playlistConstruct);

        intent.putExtra(
                "com.mivorio.dev729177.app810913.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio473479_track_files);

        intent.putExtra(
                "com.mivorio.dev729177.app810913.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio473479_track_titles);
        intent.putExtra(
                "com.mivorio.dev729177.app810913.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio473479_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev729177.app810913.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio473479_track_types);
        intent.putExtra(
                "com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME",
                "Audio473479_playlist.json");
        intent.putExtra(
                "com.mivorio.dev729177.app810913.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * The list is handed over through the static setter, not inside the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.action.SAVE",
                null,
                this,
                Audio473479_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME",
                "Audio473479_playlist.json");

        Audio473479_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops playback when leaving with the rotation unchanged, since configChanging is only set
     * later, during the configuration change itself. For example, created at rotation 0 and paused
     * at rotation 1 means a rotation, so playback continues.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();

            if (isPlaying) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                if (display != null) {
                    int currentRotation = display.getRotation();

                    // Only stop when the pause is not caused by a rotation.
                    if (initialRotation == currentRotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // Position is saved on every pause so the list reopens at the same row.
        saveListPosition();
        configChanging = false;
    }

    /**
     * For an expandable list, resumes ads and matches the manager's last status: EXPANDED triggers
     * a new expansion, SAVED a reload accepting files up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio473479_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs during a configuration change before onDestroy, which then sees the flag and leaves
        // playback running.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The scroll position is read from the live view only
     * while the dialog is showing; otherwise no scroll value is written and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedState.putString("LastBad7Html", lastBadUrl);
        savedState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        if (showingTrackInfo) {
            View infoView = trackInfoView != null ? trackInfoView
                    .findViewById(R.id.scrollview) : null;

            if (infoView != null) {
                int scrollY = infoView.getScrollY();

                trackInfoScrollY = scrollY;

                savedState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackTitle);
        savedState.putString("TrackInfoAlbum", trackAlbum);
        savedState.putString("TrackInfoArtist", trackArtist);
        savedState.putString("TrackInfoYear", trackYear);
        savedState.putString("TrackInfoShoutcast", trackShoutcast);
        savedState.putString("TrackInfoDescription",
                trackDescription);

        savedState.putBoolean("StartProgressWhenActionReady",
                progressActive);
        savedState.putBoolean("NeedRefreshAction",
                needRefresh);

        savedState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        savedState.putString("StatusText",
                statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Loads the player type, binds to SoundboardService unless a binding exists or is pending, and
     * registers the three local receivers. The null checks make a repeated onStart harmless until
     * onStop clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        loadPlayerType();

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent(
                    "com.mivorio.dev729177.app810913.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra(
                    "com.mivorio.dev729177.app810913.extra.PLAYER_TYPE",
                    1);

            // The connection callback, not this call, sets audioService once binding completes.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev729177.app810913.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev729177.app810913.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio473479.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds, unregisters every receiver, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio473479_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A binding still pending is unbound too, since bindService was already called for it.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are found again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Leaving through home or a similar user action stops playback unless a configuration change
     * is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            boolean isOrientationChange = configChanging;

            if (!isOrientationChange && isPlaying) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play hands the list to the service with the current index, or 0 with no list. Previous and
     * next go through the service when it is on this playlist and otherwise just move the list's
     * selection. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int action = v.getId();

        if (action == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev729177.app810913.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.mivorio.dev729177.app810913.extra.PLAYER_TYPE",
                        1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (action == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (action == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (action == R.id.prev) {
            // Without the service on this playlist, the selection moves locally and the list is
            // redrawn to show it; nothing is played.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (action == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.moveNext(Playlist.MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (action == R.id.indicator_shuffle) {
            // The shuffle branch works out the toggled mode and its message in local variables
            // only.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String toastMessage = "";

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
        } else if (action == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * For the info dialog, fills each section from the stored fields, showing its heading, line
     * and text only when its value is non-empty. For the progress dialog, starts the matching
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                if (showingTrackInfo) {
                    View infoView = trackInfoView;

                    if (infoView != null) {
                        TextView textView = null;
                        View headingView = null;
                        View lineView = null;

                        textView = infoView
                                .findViewById(R.id.title_text);
                        if (textView != null) {
                            // A missing title shows a placeholder rather than an empty line.
                            textView.setText(trackTitle != null
                                    && trackTitle.length() > 0 ? trackTitle
                                    : getString(R.string.track_has_no_title));
                        }

                        headingView = infoView
                                .findViewById(R.id.artist_heading);
                        lineView = infoView.findViewById(R.id.artist_line);
                        textView = infoView
                                .findViewById(R.id.artist_text);

                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = infoView
                                .findViewById(R.id.album_heading);
                        lineView = infoView.findViewById(R.id.album_line);
                        textView = infoView
                                .findViewById(R.id.album_text);

                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = infoView.findViewById(R.id.year_heading);
                        lineView = infoView.findViewById(R.id.year_line);
                        textView = infoView
                                .findViewById(R.id.year_text);

                        if (trackYear != null && trackYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = infoView
                                .findViewById(R.id.shoutcast_heading);
                        lineView = infoView.findViewById(R.id.shoutcast_line);
                        textView = infoView
                                .findViewById(R.id.shoutcast_text);

                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = infoView
                                .findViewById(R.id.description_heading);
                        lineView = infoView.findViewById(R.id.description_line);
                        textView = infoView
                                .findViewById(R.id.description_text);


                        if (trackDescription != null
                                && trackDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = infoView
                                        .findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // Scrolling is posted so it runs after layout; before layout
                                    // the content has no height and scrollTo would have no effect.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0,
                                                    trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }

                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_ID:
                // A live stream goes to the metadata fetch; an asset file is read through an
                // AssetFileDescriptor; any other track is read by RemoteInfoTask from its URL.
                // With no item, a toast is shown and the dialog removed.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream whose URL last failed with error code -3 or -1 is not
                        // fetched again; it shows its info without metadata. Other error codes
                        // leave lastBadUrl unchanged, so the next request retries.
                        if (isNewUrl(item.url)) {
                            trackInfoItem = item;

                            MetadataFetchTask metadataTask = new MetadataFetchTask(
                                    new HtmlParser.MetadataCallback() {
                                        @Override
                                        public void found(DownloadResult result) {
                                            showTrackInfo(item, result);
                                        }

                                        @Override
                                        public void onDownloadFailed(String websiteUrl,
                                                int errorCode) {
                                            if (errorCode == MetadataFetchTask.HTTP_ERROR ||
                                                    errorCode == MetadataFetchTask.NO_STATUS) {
                                                lastBadUrl = websiteUrl;
                                            }
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                            trackInfoTask = metadataTask;

                            // The finished or failed fetch ends in showTrackInfo, which replaces
                            // the progress dialog with the info dialog.
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            // A stream that failed before shows its info at once, with no
                            // metadata.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        // One callback serves both asset and remote tracks. A null retriever still
                        // opens the dialog (onFailure), with empty artist, album and year.
                        RemoteInfoTask.OnEventListener infoCallback = new RemoteInfoTask.OnEventListener() {
                            @Override
                            public void onSuccess(MediaMetadataRetriever info) {
                                // The progress dialog is removed before the info dialog is shown,
                                // so both are never on screen together.
                                removeDialog(DIALOG_PROGRESS_ID);
                                trackInfoItem = null;
                                trackTitle = item.title;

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
                                trackDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;

                                trackInfoTask = null;

                                showDialog(DIALOG_TRACK_INFO_ID);
                            }

                            @Override
                            public void onFailure() {
                                // A failure takes the success path with no retriever, so the
                                // dialog still opens with blank artist, album and year.
                                onSuccess(null);
                            }
                        };

                        if (item.isAssetFile()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetInfoTask;

                            try {
                                String path = item.url;

                                // The playlist folder is put in front of the asset name; for
                                // example, folder "sounds" and url "bell.mp3" give
                                // "sounds/bell.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }

                                // openFd throws IOException, for example when the asset is missing
                                // or stored compressed.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler == null) {
                                    return;
                                }

                                // The dialog still opens, with title and description only.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_ID);
                                        trackInfoItem = null;
                                        trackInfoTask = null;
                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        } else {
                            RemoteInfoTask infoTask = new RemoteInfoTask(infoCallback);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler == null) {
                        return;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_ID);

                            Toast.makeText(
                                    Audio473479.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            default:
        }
    }

    /**
     * Walks the playlist on a background thread, making cache records match the files on disk and
     * the current playback state. It returns whether any record changed so onPostExecute can
     * redraw. Its activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio473479 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean wasPlaylistUpdated = false;

            // Without both a list and a cache service nothing is checked and false is returned.
            if (activity.playlist == null
                    || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                boolean isCacheWriteable = CacheSettings.isKeepCache();
                boolean isCacheQueued = CacheSettings.isQueueDownloads();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist
                            .isSameAs(activity.audioService.getCurrentPlaylist());
                    // When another playlist is playing, an empty item stands in so no track here
                    // matches as current.
                    AudioItem nowPlayingTrack = isPlaylistPlaying ? activity.audioService
                            .getCurrentItem() : AudioItem.emptyItem();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String audioUri = track.url;
                            boolean isCurrentTrack = track.matches(nowPlayingTrack);

                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheFile = activity.audioCacheService
                                        .getItem(audioUri);

                                // A record marked cached stays cached only if keep-cache is on and
                                // its file exists; for example, with keep-cache off every cached
                                // record is unmarked.
                                if (cacheFile.cached) {
                                    boolean ownFileExists = false;
                                    if (isCacheWriteable) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheFile.filePath != null && cacheFile.filePath.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(cacheFile.filePath));

                                                if (file.exists()) {
                                                    ownFileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!ownFileExists) {
                                        activity.audioCacheService.setCached(audioUri, false);
                                        wasPlaylistUpdated = true;
                                    }
                                } else
                                if (cacheFile.status == CacheItem.Status.DOWNLOADED) {
                                    boolean ownFileExists = false;

                                    if (isCacheWriteable) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheFile.filePath != null && cacheFile.filePath.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(cacheFile.filePath));

                                                if (file.exists()) {
                                                    ownFileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (ownFileExists) {
                                        activity.audioCacheService.setCached(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.Status.NONE);
                                    }

                                    wasPlaylistUpdated = true;
                                }

                                CacheItem.Status status = cacheFile.status;

                                // Queued downloads start here when queueing is enabled and the
                                // track is downloadable and not live.
                                if (isCacheQueued && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.audioCacheService.startDownload(track.url);
                                    }
                                } else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) {

                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the track now playing from this playlist.
                                    if (!isPlaylistPlaying || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.Status.STOPPED);
                                        wasPlaylistUpdated = true;
                                    }
                                }
                            }

                            // The current track's record takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (isPlaylistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.Status.PLAYING);
                                    }

                                    wasPlaylistUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.Status.PAUSED);
                                    wasPlaylistUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check cached files of every track when no playback service is connected.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String audioUri = track.url;

                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheFile = activity.audioCacheService
                                        .getItem(audioUri);

                                if (cacheFile.cached) {
                                    boolean ownFileExists = false;
                                    if (isCacheWriteable) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheFile.filePath != null && cacheFile.filePath.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(cacheFile.filePath));

                                                if (file.exists()) {
                                                    ownFileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!ownFileExists) {
                                        activity.audioCacheService.setCached(audioUri, false);
                                        wasPlaylistUpdated = true;
                                    }
                                } else
                                if (cacheFile.status == CacheItem.Status.DOWNLOADED) {
                                    boolean ownFileExists = false;

                                    if (isCacheWriteable) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheFile.filePath != null && cacheFile.filePath.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(cacheFile.filePath));

                                                if (file.exists()) {
                                                    ownFileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (ownFileExists) {
                                        activity.audioCacheService.setCached(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.Status.NONE);
                                    }

                                    wasPlaylistUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(wasPlaylistUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only if the task was not cancelled and a
         * record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean wasPlaylistUpdated = (Boolean) result;
            if (!isCancelled() && wasPlaylistUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
