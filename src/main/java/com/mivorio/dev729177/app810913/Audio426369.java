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
import android.graphics.Color;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio426369 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sessionFlag = true;

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED both take the manager's
     * current playlist, give it the repeat and shuffle modes in use, sync it into the service and
     * refresh the list, while NOT_LOADED falls back to expanding the resource arrays. SAVED
     * changes nothing, and of the errors only an expansion error has a visible effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is on this playlist must be decided before the playlist
                // field is replaced below, because isSameAs compares against the old one; a
                // service holding no playlist at all also counts as ours, so the new list is
                // handed to it.
                boolean playingThisPlaylist = false;
                // Both modes are read before the swap, so the incoming playlist takes over the
                // modes the screen was using rather than whatever it was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        playingThisPlaylist = true;
                    }
                }
                // A null result leaves the old playlist, list and service untouched; nothing is
                // refreshed or saved in that case.
                Playlist newPlaylist = Audio426369_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Only the LOADED path saves here; the EXPANDED path below does not, because
                    // loadPlaylistFromResources already asks the manager to save after expanding.
                    savePlaylist();

                    // audioService cannot be null here, because playingThisPlaylist only becomes
                    // true inside the non-null check above.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources(); // Expand it to update list of items.
            } else if ("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    if (servicePlaylist == null ||
                            servicePlaylist.isSameAs(playlist)) {
                        playingThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio426369_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Expansion is over, so the refresh progress started by updateRefreshItem is
                // collapsed; an ERROR with ERROR_EXPANDING status below does the same.
                hideRefreshItem();
            } else if ("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the exact name of a PlaylistStatus constant, since
                // valueOf throws IllegalArgumentException for any other string; a missing extra is
                // skipped by the null check.
                String statusText = intent.getStringExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Loading and saving errors leave the screen as it is; only ERROR_EXPANDING
                    // stops the refresh progress.
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives the player's broadcasts, but every action is ignored unless the service is playing
     * this screen's playlist, so another screen's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) { // Not our player.
                return;
            }
            if ("com.mivorio.dev729177.app810913.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 0);
                // Every row is redrawn after a state change, so the rows show the player's new
                // state without tracking which one changed.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
                // The controls follow the player: while it plays, the seek bar runs over the track's length
                // and pause takes play's place.
                boolean playing = audioService.isPlaying();
                // The seek bar is looked up again because onStop clears the field;
                // POSITION_CHANGED below returns early until a STATE_CHANGED has run and set it.
                seekBar = findViewById(R.id.seekbar);
                findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
                findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
                if (playing) {
                    // The bar's maximum is the track duration, so the positions sent in
                    // POSITION_CHANGED and read by progressUpdater fill it in proportion;
                    // progressUpdater then keeps reposting itself once a second while playing.
                    seekBar.setMax(audioService.getDuration());
                    progressUpdater.run();
                }
            } else if ("com.mivorio.dev729177.app810913.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }
                // A missing position extra counts as 0, which shows the bar empty and the time
                // formatted by TimeFormatter for zero.
                int seekPosition = intent.getIntExtra("com.mivorio.dev729177.app810913.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    String currentTimeStr = TimeFormatter.format(seekPosition);
                    currentTimeView.setText(currentTimeStr);
                }
            } else if ("com.mivorio.dev729177.app810913.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing. Not used in this activity.
            } else if ("com.mivorio.dev729177.app810913.broadcast.TRACK_CHANGED".equals(action)) {
                // Don't care.
            }
            else if ("com.mivorio.dev729177.app810913.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; setTrackTitle also keeps it in
                // statusText, so it is saved and shown again after recreation.
                String message = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; both the success and the error action are
     * accepted with no change on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            } else if ("com.mivorio.dev729177.app810913.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Syncs the cache item states with the playlist and the player in the background.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The screen whose playlist and services are read; it has to be assigned before the task
         * runs, since doInBackground dereferences it on every step.
         */
        Audio426369 activity;

        /**
         * Walks the playlist once and reconciles each item's cache record with the file system and
         * the player, returning whether any record changed so onPostExecute can redraw. With the
         * player bound it also marks the active item as streaming, playing or paused and stops
         * records of items that are no longer active; without the player only the cached-file
         * rules run.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean needRefresh = false;
            if (playlist != null && activity.cacheService != null) {
                // Both cache settings are read once per run, so a change to them takes effect on
                // the next sync rather than part way through.
                boolean keepCached = CacheSettings.isKeepCache();
                boolean autoQueue = CacheSettings.isQueueDownloads();
                if (activity.audioService != null) {
                    boolean playingOurPlaylist = activity.playlist.isSameAs(activity.audioService.getCurrentPlaylist());
                    // When the player is on another playlist an empty item is used as the current
                    // one, so no item of this playlist matches as active.
                    AudioItem currentItem = playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel(true) in onStop ends
                    // the walk at the next item instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean active = item.matches(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A record flagged cached keeps the flag only when keeping is enabled
                            // and its file still exists; otherwise the flag is cleared. A finished
                            // download not yet flagged becomes cached under the same test, or is
                            // reset to NONE when the test fails, and both outcomes ask for a
                            // redraw.
                            if (cacheItem.cached) {
                                if (!(keepCached && activity.isCachedFilePresent(cacheItem.filePath))) {
                                    // Matching file does not exist.
                                    activity.cacheService.setCached(uri, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (keepCached && activity.isCachedFilePresent(cacheItem.filePath)) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                needRefresh = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued records start downloading only when auto-queue is on and the
                            // item is downloadable and not live; a PLAYING or STREAMING record is
                            // set to STOPPED when the player is on another playlist or on another
                            // item, since the record no longer describes live playback.
                            if (autoQueue && status == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && item.source.isLive() == false) {
                                    activity.cacheService.startDownload(item.url);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (playingOurPlaylist == false || active == false)) {
                                activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                needRefresh = true;
                            }
                        }
                        // The active item's record follows the player: STREAMING or PLAYING while
                        // playing, PAUSED when paused. When the player is neither, as when
                        // stopped, the continue leaves the record alone and skips the redraw
                        // request for it.
                        if (playingOurPlaylist && active) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                            }
                            needRefresh = true;
                        }
                    }
                } else {
                    // Without a player only the cached-file rules apply, the same tests as above
                    // written with early continues; no playing, streaming or queued handling
                    // happens in this branch.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (keepCached && activity.isCachedFilePresent(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.cacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCached && activity.isCachedFilePresent(cacheItem.filePath)) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            needRefresh = true;
                        }
                    }
                }
            }
            // The result is boxed because this raw AsyncTask passes its result to onPostExecute as
            // an Object.
            return new Boolean(needRefresh);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled run, or one that changed nothing, leaves the list alone; the
            // recyclerView check also covers a screen whose views were never set up.
            Boolean needRefresh = (Boolean)result;
            if (isCancelled() == false && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Track info dialog fields, written by the info callbacks and fillStreamInfo, saved in
     * onSaveInstanceState, restored in onCreate and read by onPrepareDialog each time dialog 2 is
     * shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view; taken from the view on save while
     * the dialog is open and applied again by a posted scrollTo when the description is shown.
     */
    int trackInfoScrollY;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private View trackInfoView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int pendingRequestCode = -1; // Stashes a storage request code when requesting permission.
    private int pendingTrackIndex = -1; // Stashes the item index to allow saving to storage after permission granted.
    /**
     * Last text passed to setTrackTitle, such as a player error; saved with the instance state and
     * put back into the title in onCreate.
     */
    private String statusText;

    /**
     * Null until onCreate builds it from resources or the playlist manager delivers one; the
     * handlers check it for null before use.
     */
    private Playlist playlist = null;

    /**
     * True when the resource arrays call for an expanded playlist; it decides whether onRestart
     * reloads and onStop saves, and is kept across recreation.
     */
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private CacheController cacheLoader;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready;
     * onServiceConnected and refreshList each clear it after acting on it.
     */
    private boolean autoPlayPending;
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected or refreshList first runs with both the service and the playlist present
     * plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private boolean serviceBound = false; // Keep track of whether service is bound.
    private AudioCacheService cacheService;
    private boolean cacheBound; // Keep track of whether service is bound.
    /**
     * Set when a bind is requested and cleared on unbind; together with serviceBound it stops
     * onStart from binding twice and tells onStop that a connection exists to release, even before
     * onServiceConnected has run.
     */
    private boolean serviceStarting = false;
    /**
     * Flags deciding which long-press entries appear; ringtone, notification and alarm entries are
     * offered, while shareAllowed and showShareAction are false, so the share entry and the share
     * action are not shown.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Phase of blinkTimer, flipped on each tick so the time view alternates between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Last swatch color reported by the toolbar, skipping white.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run there and may change dialogs and views.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask syncTask;
    /**
     * The menu's refresh action; null until onCreateOptionsMenu finds it, and null again when the
     * menu has no refresh item. updateRefreshItem and hideRefreshItem expand and collapse it.
     */
    private MenuItem refreshItem;


    boolean showingTrackInfo; // Whether the track info dialog is showing.
    PendingTrackTask activeTask; // Background task fetching track info.
    AudioItem pendingTrackItem; // If active task, which track.
    /**
     * Compared in isNewUrl so a stream whose metadata fetch failed with HTTP_ERROR or NO_STATUS is
     * not fetched again; it is saved and restored with the instance state.
     */
    volatile String lastBadUrl; // Last URL that failed to give metadata.

    /**
     * -1 marks the color as not yet looked up; onCreate fills it once, and the share text uses it
     * to name the source through AnalyticsHelper.
     */
    int accentColor = -1;
    /**
     * Display rotation taken in onCreate; onPause compares it with the current rotation to tell a
     * turn of the device from leaving the screen.
     */
    private int startRotation = -1;

    static private MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and kept
     * across recreation.
     */
    private boolean needsRefresh;
    /**
     * Set when refresh progress was asked for before the menu item existed, so onCreateOptionsMenu
     * can start it once the item is there.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which the framework calls for a configuration
     * change, and read by onDestroy to keep playback running through the recreation; onPause
     * resets it, and during a configuration change onPause comes before the retain call.
     */
    private boolean retainingInstance;



    /**
     * Negative indexes are ignored; any other index goes to playTrackAt, which also makes it the
     * playlist's current index.
     */
    @Override
    public void onItemClick(int visibleItemIndex)
    {
        if (visibleItemIndex < 0) {
            return;
        }

        playTrackAt(visibleItemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row index and its group
     * id picks the action in onContextItemSelected: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share. The numbers 1, 2 and 3 are reused later as the permission
     * request codes, so they must stay in step with saveToStorageOrRequest and
     * onRequestPermissionsResult.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int visibleItemIndex)
    {
        // An index outside the playlist gets no entries at all, so no menu content is added for
        // it.
        if (playlist == null || playlist.isValidIndex(visibleItemIndex) == false) {
            return;
        }
        AudioItem clickedItem = playlist.getItem(visibleItemIndex);
        // A null item still gets a generic header and the sound entries, but not the track info
        // entry, which needs the item's data.
        if (clickedItem == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(clickedItem.title);
            menu.add(6, visibleItemIndex, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry also needs phone service; hasPhoneService treats a device without a
        // TelephonyManager as having one.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, visibleItemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, visibleItemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, visibleItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, visibleItemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio426369_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the material theme is available.
        return themeChecker.isAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * From API level 23 changing system sounds needs the write-settings special permission, which
     * only the system settings screen can grant; this asks whether it is currently held.
     */
    private boolean canWriteSettings()
    {
        // Always granted on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stashes the request and track, then asks the user to open the system write-settings screen
     * for this app. That screen is started with request code 50, and onActivityResult resumes the
     * stashed request from there; refusing or cancelling the dialog clears both stashes, so a
     * later result cannot act on a stale track.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for the write settings permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev729177.app810913"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            // Any other button value is treated like a refusal; the dialog only
                            // sets yes and no buttons.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage permission is held.
     * Without it the request is stashed and a runtime request is made under the same code 1, 2 or
     * 3, directly or after a rationale dialog, and onRequestPermissionsResult finishes it. With
     * it, the matching setAsRingtone runs at once and the stash is cleared. For example, code 2
     * for row 5 ends in setAsRingtone(5, TYPE_NOTIFICATION).
     */
    private void saveToStorageOrRequest(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed first.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the button is pressed,
                                        // so the code stashed above is the one that returns in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Audio426369.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Just go ahead and request. There's no pre-permission UI.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // A code other than 1, 2 or 3 sets nothing and only clears the stash.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only code 50, the write-settings screen, is handled here, and its result code is not used;
     * canWriteSettings is asked again instead. If access now holds, the stashed request continues
     * into the storage permission check, but only while both stashes are still set, since
     * cancelling the earlier dialog clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            // Returned from Android settings activity.
            if (canWriteSettings()) {
                // Granted permission to alter ringtones. Go do whatever was being requested when permission request was made.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveToStorageOrRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as start-service
     * intents; previous and next go to the service only while it plays this playlist, and
     * otherwise move the playlist's current index and redraw the list so the new selection shows.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the play intent so the service plays this
                // list; every assignment of playerType in this class uses 1.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);
                startService(startIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else { // Not playing.
                if (playlist != null) { // Move within playlist.
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else { // Not playing.
                if (playlist != null) { // Move within playlist.
                    playlist.moveNext(Playlist.MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String message;
            Playlist.ShuffleMode shuffleModeToSave;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleModeToSave = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleModeToSave = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // storing the new mode and showing a toast with its name.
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
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index, as added in onCreateContextMenu, and the group
        // id selects the action. A value of -1 means no track and goes to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            // Groups 1 to 3 take one path: with write-settings access they go to the storage
            // check, otherwise to the settings request first; both pass the group id as the
            // request code and the row as the track index.
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveToStorageOrRequest(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                // Reached when the entry is disabled; the break leads to the return true at the
                // end, so the selection still counts as handled.
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveToStorageOrRequest(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveToStorageOrRequest(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(id);
                        if (clickedItem != null) {
                            // Use clicked item.
                            String listeningText = buildListeningText(clickedItem);

                            if (listeningText.length() == 0) {
                                // Not playing audio, so use generic text.
                                String sourceName = AnalyticsHelper.getAccentName(this, accentColor);
                                listeningText = getString(R.string.listening_to, sourceName);
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, listeningText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) { // Intent is set. Fire it off.
                        startActivity(share);
                        return true;
                    }
                }
                break;
            // Only stashes the item and opens progress dialog 3; onPrepareDialog starts the fetch
            // for the stashed item.
            case 6: { // Track info.
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(id);
                    if (clickedItem != null) {
                        clickedItem.source.isLive();
                        pendingTrackItem = clickedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Builds a pending play intent for this row and asks the cache to download the file
            // and fire that intent when ready. The play intent carries the row index, player type
            // 1, the playlist id, the manager's action prefix, the title when present and a
            // pending intent that starts a load of the playlist file.
            case 11: { // Download, then play when ready.
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(id);
                    if (clickedItem != null && clickedItem.isDownloadable() && clickedItem.source.isLive() == false) {
                        // Fresh request codes keep the two pending intents apart, since
                        // PendingIntent.getService with the same code and an equal intent returns
                        // the existing one instead of a new one.
                        int requestCode = IdGenerator.next();
                        String title = clickedItem.title;
                        Intent intent = new Intent("com.mivorio.dev729177.app810913.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_MANAGER_PREFIX", Audio426369_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            intent.putExtra("com.mivorio.dev729177.app810913.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio426369_PlaylistManager.createLoadIntent(this, "Audio426369_playlist.json");
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent starts the service with AUTOPLAY set and the pending
                        // play intent attached.
                        if (cacheService != null) {
                            cacheService.download(clickedItem.url, false, true, pendingIntent);
                        } else {
                            // Start cache service and let it launch the player when ready.
                            Intent downloadIntent = new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", clickedItem.url);
                            downloadIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Same download path without autoplay; live or non-downloadable items fall through to
            // the break.
            case 12: { // Download.
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(id);
                    if (clickedItem != null && clickedItem.isDownloadable() && clickedItem.source.isLive() == false) {
                        if (cacheService != null) {
                            cacheService.startDownload(clickedItem.url);
                            return true;
                        }
                        // Queue it for download through the service.
                        Intent intent =
                                new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", clickedItem.url);
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; unlike downloading and deleting there is
            // no intent fallback, so without the service nothing is cancelled.
            case 13: { // Stop download.
                if ((playlist == null) || (cacheService == null)) {
                    break;
                }
                AudioItem clickedItem = playlist.getItem(id);
                if (clickedItem != null) {
                    cacheService.cancelDownload(clickedItem.url);
                    return true;
                }
                break;
            }
            // Both groups play the row through playTrackAt, which also selects it in the playlist.
            case 14:
            case 15: {
                playTrackAt(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service is on this playlist and the row is
            // playable; otherwise the case breaks and the selection still returns true.
            case 16: { // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isItemPlayable(id)) {
                    audioService.playerType = 1;
                    audioService.setKeepPosition(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: { // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isItemPlayable(id)) {
                    audioService.playerType = 1;
                    audioService.setKeepPosition(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Resets a row's saved position to 0: when the player is on this playlist and the row
            // is playable, it seeks to 0 and the cache's progress for the row's URL is zeroed if
            // the cache is bound; otherwise only the cache record is zeroed. The list is redrawn
            // only when something changed.
            case 18: { // Reset progress.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getCurrentPlaylist()) && playlist.isItemPlayable(id)) {
                        audioService.playerType = 1;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String itemUri = playlist.getUrl(id);
                            cacheService.setProgress(itemUri, 0);
                        }
                        changed = true;
                    } else if (cacheService != null) { // Not playing the specified item.
                        String itemUri = playlist.getUrl(id);
                        cacheService.setProgress(itemUri, 0);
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
                break;
            }
            // Deletes the cached file through the bound cache service, or by starting the service
            // with a DELETE intent for the item's URL.
            case 19: { // Delete download.
                if (playlist == null) {
                    break;
                }
                AudioItem clickedItem = playlist.getItem(id);
                if (clickedItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(clickedItem.url);
                        return true;
                    }
                    Intent intent =
                            new Intent("com.mivorio.dev729177.app810913.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", clickedItem.url);
                    startService(intent);
                    return true;
                }
                break;
            }
            // Group ids with no case here go to the superclass unchanged.
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list and controls, restores track info and refresh state, then gets a playlist
     * one of three ways: when the manager is idle, an expandable playlist is loaded from its saved
     * file and a fixed one is built at once from the resource arrays; when the manager is busy,
     * the screen waits for its broadcast. Playback waits for onStart to bind the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio426369_activity_title);
        ((ViewStub) findViewById(R.id.music_controls)).inflate();

        recyclerView = findViewById(R.id.recycler);
        // The list view's own size does not change with its contents, which lets RecyclerView skip
        // a full layout pass on item changes.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent color is looked up once and kept across later onCreate calls on the same
        // instance.
        if (accentColor == -1) {
            accentColor = AnalyticsHelper.getAccentColor(this);
        }

        // True when the info dialog or its fetch was under way before recreation; the playlist
        // load then uses a maximum age of 0 instead of a day.
        boolean showingTrackDetails = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackDetails = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState, or the value
            // comes back as null, false or 0.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was running; when dialog 3 is restored,
            // onPrepareDialog starts a fetch again for this item.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackDetails = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status, such as a player error, is shown again as the track title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launch asked for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, no new request is made; the screen waits for
        // the manager's broadcast.
        if (Audio426369_PlaylistManager.isLoadingOrExpanding(this) == false) { // Not loading or expanding.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio426369_track_types,
                    R.array.Audio426369_track_files);
            if (playlistExpandable) { // Expand it.
                needsRefresh = true;
                // Load if not loaded, or if it's old.
                loadPlaylist(showingTrackDetails ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                // The fixed playlist uses the same storage key, type, modes and owner as
                // loadPlaylistFromResources, but takes its items from the resource arrays here
                // rather than from the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio426369/playlist_810913_729177_426369";
                builder = builder.withResources(this,
                        R.array.Audio426369_track_files,
                        R.array.Audio426369_track_titles,
                        R.array.Audio426369_track_descriptions,
                        R.array.Audio426369_track_types
                );
                builder.playlistType = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Pick up loading & expanding state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio426369_track_types,
                        R.array.Audio426369_track_files);
                needsRefresh = playlistExpandable;
            }
            // An expansion already running shows the refresh progress, now or as soon as the menu
            // item exists.
            if (Audio426369_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation at creation is the one onPause compares against; each recreation takes its
        // own.
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in a layout kept in trackInfoView so
     * onPrepareDialog can fill it, and 3 is an indeterminate progress dialog shown while info is
     * fetched. Cancelling 3 while a task runs cancels the task and removes the dialog, so the next
     * showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    return new android.support.v7.app.AlertDialog.Builder(this)
                    // Set the dialog title
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Closing the info dialog by OK or by cancelling clears showingTrackInfo,
                        // so the next save no longer records it as open.
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, removes the share item unless showShareAction is set, and keeps
     * the refresh item only when needsRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. If refresh progress was requested
        // before the menu existed, startProgressWhenActionReady is set and the progress starts now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Stop playback unless the activity is being recreated.
        if (audioService != null && retainingInstance == false) {
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the action bar items; anything not marked handled, including both shuffle items,
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding again, so refreshList scrolls back
                // to it when the new playlist arrives.
                saveListIndex();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareTextForCurrentTrack = ""; // Clear out for this operation.

                // Share text comes from the player while it is active, as the listening_to text
                // for its title followed by the URL; otherwise from the playlist's current item;
                // otherwise a generic line naming the source. A title equal to no_track is left
                // out, so only the URL is shared then.
                if (audioService != null && audioService.isActive()) {
                    String currentTitle = audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && currentTitle.equals(getString(R.string.no_track)) == false) {
                        shareTextForCurrentTrack = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    // A single space joins title text and URL only when both are present; with no
                    // usable title the text is the bare URL.
                    if (playingItem != null && playingItem.hasUrl()) {
                        if (shareTextForCurrentTrack.length() > 0) {
                            shareTextForCurrentTrack += " ";
                        }
                        shareTextForCurrentTrack += playingItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) { // Have a valid current item in a playlist.
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareTextForCurrentTrack = buildListeningText(currentItem);
                }
                if (shareTextForCurrentTrack.length() == 0) {
                    // Not playing audio, so use generic text.
                    String sourceName = AnalyticsHelper.getAccentName(this, accentColor);
                    shareTextForCurrentTrack = getString(R.string.listening_to, sourceName);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareTextForCurrentTrack);
                startActivity(share);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stop playback unless the screen is only rotating.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    // Equal rotations mean the screen is being left rather than turned, so
                    // playback stops; after a turn the rotations differ and playback continues
                    // into the new instance, whose own onCreate takes a new reference rotation.
                    if (startRotation == currentRotation) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }

        // Saving the first fully visible row lets refreshList scroll back to it on return.
        saveListIndex();

        // Cleared here because during a configuration change the retain call comes after onPause,
        // so only that call can leave it true for onDestroy.
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track info fields each time it is shown, and for dialog 3 starts the
     * fetch for pendingTrackItem. Live streams use a metadata fetch that skips a URL already known
     * to fail, asset files are read through an AssetFileDescriptor, and other items go to
     * RemoteInfoTask. Each fetch ends by removing dialog 3 and showing dialog 2; with no pending
     * item dialog 3 is removed and a toast shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // The title always shows, with track_has_no_title standing in for a null or empty
                // one.
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText = trackInfoTitle;
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValue = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section of heading, divider line and value is shown only when its
                // text is non-empty and hidden otherwise, so a stale section from an earlier track
                // cannot stay visible; views missing from the layout are skipped.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistValue != null) {
                        artistValue.setText(trackInfoArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistValue != null)
                        artistValue.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumValue = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumValue != null) {
                        albumValue.setText(trackInfoAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumValue != null)
                        albumValue.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearValue = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearValue != null) {
                        yearValue.setText(trackInfoYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearValue != null)
                        yearValue.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValue = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastValue != null) {
                        shoutcastValue.setText(trackInfoShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastValue != null)
                        shoutcastValue.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionValue = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionValue != null) {
                        descriptionValue.setText(trackInfoDescription);
                        descriptionValue.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; before that the content height may not yet allow the saved offset.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionValue != null)
                        descriptionValue.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) { // Progress dialog.
            // Kept in a final local so the callbacks below keep this item even after the field is
            // cleared.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.source.isLive()) { // A stream, so query its metadata.
                    // A URL equal to lastBadUrl skips the network and goes straight to an empty
                    // result.
                    if (isNewUrl(track.url)) {
                        pendingTrackItem = track;
                        HtmlParser.MetadataCallback listener = new HtmlParser.MetadataCallback() {
                            @Override
                            public void found(DownloadResult result) {
                                showTrackInfo(track, result);
                            }

                            @Override
                            public void onDownloadFailed(String url, int resultCode) {
                                // Only HTTP_ERROR and NO_STATUS mark the URL as bad; after other
                                // failure codes the next request fetches it again.
                                if (resultCode == MetadataFetchTask.HTTP_ERROR || resultCode == MetadataFetchTask.NO_STATUS) {
                                    lastBadUrl = url;
                                }
                                showTrackInfo(track, DownloadResult.empty());
                            }
                        };
                        MetadataFetchTask fetch = new MetadataFetchTask(listener);
                        activeTask = fetch;
                        fetch.execute(track.url);
                    } else { // Already known to be a bad URL.
                        showTrackInfo(track, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    final AudioItem captureItem = track;
                    RemoteInfoTask.OnEventListener trackInfoCallback = new RemoteInfoTask.OnEventListener()
                    {
                        @Override
                        public void onSuccess(MediaMetadataRetriever info)
                        {
                            // Removes the progress dialog, copies the item's title and description
                            // and the retrieved artist, album and year into the fields, then shows
                            // dialog 2; onFailure reuses this with null, which leaves artist,
                            // album and year empty.
                            removeDialog(3);
                            pendingTrackItem = null;
                            AudioItem track = captureItem;

                            trackInfoTitle = track.title;
                            // Copy to local members, in case activity is restarted.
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
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            activeTask = null;

                            showDialog(2);
                        }

                        @Override
                        public void onFailure()
                        {
                            onSuccess(null);
                        }
                    };
                    if (track.isAssetFile()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                        activeTask = task;
                        try {
                            String path = track.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder is prefixed to the asset path, so folder sounds
                            // and file a.mp3 give sounds/a.mp3; a null or empty folder leaves the
                            // path as it is.
                            if (folder != null && folder.equals("") == false) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            activeTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingTrackItem = null;
                                        activeTask = null;
                                        AudioItem track = captureItem;

                                        trackInfoTitle = track.title;
                                        // Copy to local members, in case activity is restarted.
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else { // Not an asset.
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);
                        activeTask = task;
                        task.execute(track.url);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch; after prepare returns, the
                // dialog is removed and a toast says the info is unavailable.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio426369.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entry for the stored repeat mode each time the menu opens, starting from
     * the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModes = repeatModeMenuItem.getSubMenu();
            if (repeatModes != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem repeatModeItem = repeatModes.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a stashed sound request when the storage permission result arrives. Codes 1, 2 and
     * 3, as used by saveToStorageOrRequest, map to ringtone, notification and alarm; a denial or
     * an empty result, as after a cancelled request, sets nothing. The stash is cleared afterwards
     * in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back on an expandable playlist, an expanded one is expanded again from resources and a saved
     * one is reloaded when older than 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in int
     * arithmetic before being widened to long; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio426369_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // Load if older than 24 hours.
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks the instance as kept across a configuration change so onDestroy leaves playback
     * running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The info dialog's scroll offset is taken from the view
     * only while the dialog is open; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service and registers the three local receivers, each only if not already
     * done, so repeated starts do not bind or register twice; onStop undoes all of it.
     * BIND_AUTO_CREATE creates the service when needed, and playerConnection then hands over the
     * playlist.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind between this request and onServiceConnected.
        if (serviceBound == false && serviceStarting == false) {
            serviceStarting = true;

            Intent startIntent = new Intent("com.mivorio.dev729177.app810913.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.mivorio.dev729177.app810913.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev729177.app810913.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases the service and unregisters the receivers. The title and seek bar
     * references are cleared so they are looked up again after the next start, and the refresh
     * progress is collapsed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && Audio426369_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind that has been requested but not yet connected still has to be released with
        // unbindService, which is why serviceStarting counts here too.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A white color is ignored, so toolbarColor keeps its previous value.
        if (color != Color.WHITE) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Stop playback unless the activity is being recreated.
        if (audioService != null && retainingInstance == false) {
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Takes the service from the binder and reconciles playlists: an empty service gets this
     * playlist, and a service already holding the same playlist lends its instance to the screen
     * and the adapter so both work on one object. A service on another playlist is left alone.
     * Pending autoplay runs last, as playTrackAt needs the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setKeepPosition(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setKeepPosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track takes precedence over the first-track request; both flags are
                // cleared once used, so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;
            cacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;

            String to = "audio_cache.dat";
            cacheService.switchFile(to);
            String from = "Audio426369_cache.dat";
            cacheService.loadAndMerge(from);
        }

        @Override public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the visibility of the current time view.
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and time every second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position; the bar then gets -1, which
                // SeekBar clamps to its minimum, and the time reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // It reposts itself only while playing, so a pause or stop ends the loop; the next
                // STATE_CHANGED broadcast that finds the player playing starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio426369.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Hands one playlist item to SetRingtoneService as ringtone, notification or alarm sound after
     * checks that each end in a toast: external storage mounted, a playlist present, a valid row,
     * a non-live source, and for ringtones a phone. The service gets the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read the external media.

            if (playlist != null) {
                AudioItem clickedItem = null;
                if (playlist.isValidIndex(position)) {
                    clickedItem = playlist.getItem(position);
                }
                if (clickedItem != null)
                {
                    if (clickedItem.source.isLive() == true) {
                        String ringtoneTypeName = ringtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_ITEM", clickedItem);
                    intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev729177.app810913.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else { // Couldn't get clicked item.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws; every caller
     * in this class passes TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE.
     */
    private String ringtoneTypeName(int type)
    {
        String name = "";
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Returns soundboard_event, the lowercased type followed by the suffix.
     */
    private static String getAnalyticsEventName() {
        String type = "Soundboard";
        String suffix = "_event";
        return type.toLowerCase() + suffix;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age in milliseconds beyond
     * which the saved file counts as old.
     */
    private void loadPlaylist(long maxMillis)
    {
        Intent intent = new Intent("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.action.LOAD", null, this, Audio426369_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME", "Audio426369_playlist.json");

        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);

        startService(intent);
    }

    /**
     * Starts an expansion: a playlist with this screen's storage key, type, modes and owner but no
     * resource items is placed in the manager first, then the EXPAND intent names the four
     * resource arrays and asks for a save afterwards. The refresh progress shows until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio426369_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio426369/playlist_810913_729177_426369";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio426369_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILES_RES_ID", R.array.Audio426369_track_files);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio426369_track_titles);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio426369_track_descriptions);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio426369_track_types);

        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME", "Audio426369_playlist.json");

        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshItem();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, scrolls to the saved
     * row and runs any pending autoplay. Autoplay starts only when the player is stopped, or
     * paused on another playlist, so a paused track of this playlist is not restarted; the request
     * is used up either way once both the playlist and service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null) { // Didn't initialize correctly.
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio426369));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = Audio426369.this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 is used when no position has been saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) { // Play specified track, if needed.
                boolean weArePlayingThisPlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !weArePlayingThisPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) { // Play the first track in the list.
                boolean weArePlayingThisPlaylist = playlist.isSameAs(audioService.getCurrentPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !weArePlayingThisPlaylist))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Selects the row in the playlist, then, if the adapter has an item there and the service is
     * present, gives the service this playlist and sends a play intent for that index. titleView
     * is cleared so setTrackTitle looks it up again.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter)adapter).getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setKeepPosition(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev729177.app810913.extra.TRACK_INDEX", position);
                startService(startIntent);

                titleView = null;
                // If the connection has dropped while the service reference remains, the same play
                // intent is used to bind again.
                if (serviceBound == false) {
                    serviceStarting = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Reads the saved mode name from the shared SoundBoardActivity preferences, OFF when none is
     * saved; valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences repeatModePrefs =
                getSharedPreferences("com.mivorio.dev729177.app810913.SoundBoardActivity", Context.MODE_PRIVATE);
        if (repeatModePrefs != null) {
            String modeName = repeatModePrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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

    private Playlist.ShuffleMode getShuffleMode()
    {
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
     * Stores the first fully visible row under listIndex in this screen's private preferences; -1,
     * meaning no row is fully visible, is stored as 0. commit writes synchronously, so the value
     * is on disk when the call returns.
     */
    private void saveListIndex()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = Audio426369.this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is present and its playlist matches this one by isSameAs; the
     * controls and the player receiver use it to tell this screen's playback from another's.
     */
    private boolean isPlayingOurPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getCurrentPlaylist());
    }

    /**
     * Shows a yes and no dialog; both buttons go to the same listener, which tells them apart by
     * the which argument, and back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String queryText,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(queryText)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Builds the share text for one item. For example, title "Song" with artist "Band" and no
     * album or album artist gives "Song (Band)", followed by " " and the URL when the URL can be shared.
     * Without a title the URL alone is used. The result is wrapped in listening_to, and is empty
     * with neither.
     */
    private String buildListeningText(AudioItem clickedItem)
    {
        String trackTitle = "";
        if (clickedItem != null) {
            String title = clickedItem.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;
                String albumTitle = clickedItem.album;
                String artistName = clickedItem.artist;
                String albumArtist = clickedItem.albumArtist;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                // Album comes first, then artist, then album artist, joined by commas inside
                // parentheses; album X and album artist Z with no artist give "Song (X, Z)".
                if (hasAlbum || hasArtist || hasAlbumArtist) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += albumTitle;
                        if (hasArtist) {
                            details += ", " + artistName;
                        }
                        if (hasAlbumArtist) {
                            details += ", " + albumArtist;
                        }
                    } else {
                        if (hasArtist) {
                            details += artistName;
                            if (hasAlbumArtist) {
                                details += ", " + albumArtist;
                            }
                        } else if (hasAlbumArtist) {
                            details += albumArtist;
                        }
                    }
                    details += ")";
                    trackTitle = details;
                }
                // The URL is added only for titled items; an untitled item's text is its URL
                // alone.
                if (clickedItem.hasUrl()) {
                    String urlText = "";
                    if (trackTitle.length() > 0) {
                        urlText += " ";
                    }
                    urlText += clickedItem.url;
                    trackTitle += urlText;
                }
            } else {
                String titleText = clickedItem.url;
                if (titleText != null && titleText.length() > 0) {
                    trackTitle = clickedItem.url;
                }
            }
        }
        // A null item, or one with neither title nor URL, gives an empty string so callers can
        // switch to generic text.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * setCurrentPlaylist comes before startService so the playlist is already placed in the
     * manager when the SAVE intent is handled; the intent itself names only the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.action.SAVE", null, this, Audio426369_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME", "Audio426369_playlist.json");
        Audio426369_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text in statusText for saving, then shows it in the title view, looked up on
     * demand because onStop and playTrackAt clear the reference.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The name is resolved through the cache service's getFilePath; no cache service, or a null or
     * empty name, counts as absent.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings a newly delivered playlist into the service without losing its place. Nothing happens
     * without a service or playlist, or when the service plays a different playlist. A service
     * without a playlist just gets this one; for the same playlist the current index is carried
     * over, or found again by item and then by URL, and the play state copied before handing over.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if (audioService == null || playlist == null) {
            // Nothing to sync.
        } else { // Service running.
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist == null) {
                // Nothing playing, no service playlist. Fill with playlist.
            } else { // Playing something.
                Playlist.logDebugInfo();
                if (servicePlaylist.isEqualTo(this.playlist)) { // Already has our playlist.
                } else if (servicePlaylist.isSameAs(playlist) == false) {
                    // Not playing our playlist, so leave it alone.
                    return;
                } else {
                    // Keep the service's current item in the refreshed playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when it still points at the item being
                    // played; if, say, a track was inserted before it, index 3 would name another
                    // item, so the item is searched for instead.
                    if (index == -1 || AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) { // Current index invalid. Search for the playing item.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) { // Item not found. Search by URL.
                                index = playlist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If neither search finds the item, the playlist keeps its own current index.
                    if (playlist.isValidIndex(index)) { // Current item was found.
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's play state is copied even when the service is playing
                // another playlist. In that case the early return above is skipped only for
                // matching playlists, so this runs only for an equal or same playlist.
                playlist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    /**
     * Turns a stream metadata result into the dialog fields: the title gets two line breaks and
     * the stream name when one is present, and the status text lists online state, current and
     * total listeners, peak, maximum and bitrate on separate lines. A null or empty result gives
     * the title alone and an empty status; artist, album and year are always emptied for streams.
     */
    private void fillStreamInfo(AudioItem track, DownloadResult result)
    {
        String streamStatus;
        // The comparison with DownloadResult.empty() is by reference, so it recognises only a
        // result that is the same object empty() returns.
        if (result != null && result != DownloadResult.empty()) {
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamName().length() > 0
                    ? track.title + lineBreak + lineBreak + result.getStreamName() : track.title;

            // A non-zero online status counts as online.
            streamStatus = getString(result.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            streamStatus += lineBreak +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners);
            streamStatus += lineBreak +
                    getString(R.string.metadata_peak_listeners, result.peakListeners);
            streamStatus += lineBreak +
                    getString(R.string.metadata_max_listeners, result.maxListeners);
            streamStatus += lineBreak +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = track.title;
            streamStatus = "";
        }

        // Copy to local members, in case activity is restarted.
        trackInfoShoutcast = streamStatus;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Clears the task state at once, then posts the dialog switch to the handler so it runs on the
     * main thread after the caller returns, whichever thread reported the result.
     */
    private void showTrackInfo(AudioItem item, DownloadResult downloadResult)
    {
        activeTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem track = item;
            final DownloadResult result = downloadResult;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamInfo(track, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUrl(track.url);
                }
            });
        }
    }

    /**
     * A null URL counts as not new, sending it down the empty-result path; any other URL is new
     * unless it equals lastBadUrl.
     */
    private boolean isNewUrl(String urlString) {
        boolean answerIsNew = false;
        if (urlString != null) {
            answerIsNew = urlString.equals(lastBadUrl) == false;
        }
        return answerIsNew;
    }

    // Shows refresh progress now, or once the menu item is ready.
    private void updateRefreshItem()
    {
        // Before the menu is built there is no item, so startProgressWhenActionReady is set and
        // onCreateOptionsMenu starts the progress later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the refresh action and drops any deferred start, so a menu built later does not
     * show progress.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Applies the mode to the service and playlist, whichever exist, and stores its name where
     * getRepeatMode reads it, so the choice outlives this screen. One Toast is reused, so quick
     * taps replace its text rather than queueing toasts; a null or empty message, as from the
     * options menu, shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev729177.app810913.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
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
    }

    /**
     * Reports phone service unless TelephonyManager says PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

}
