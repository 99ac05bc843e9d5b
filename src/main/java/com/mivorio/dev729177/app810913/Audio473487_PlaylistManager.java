/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. onStartCommand handles cancel
 * requests on the main thread before they are queued, while onHandleIntent picks the load, expand
 * or save branch from the intent action. The static currentPlaylist is replaced by a successful
 * load or expand, and it is the input for both expand and save, so those requests need a playlist
 * that is already loaded or set. Each status change is also committed to shared preferences, so
 * other components can poll it through the static getStatus helpers.
 */
package com.mivorio.dev729177.app810913;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473487_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.action.LOAD";
    private static final String ACTION_PREFIX = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.";
    private static final String ACTION_SAVE = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev729177.app810913.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev729177.app810913.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev729177.app810913.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREF_NAME = "com.mivorio.dev729177.app810913.Audio473487.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives any single service instance; it is written only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class resets it to false for the same instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in a field, rather than a local, so onStartCommand and onDestroy can cancel a build
     * that is running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the persisted status; broadcasts read this field, so setStatus must run
     * before broadcastError for the extra to show the new value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is, because its check
     * passes whenever maxAgeMillis <= 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio473487_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public Audio473487_PlaylistManager() {
        super("Audio473487_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it rebuilds the enum from the
     * name that setStatus wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not marked cancelled; only a pending or running load
        // gets the CANCELLED reason.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        // Cancels the builder only when it exists and is pending or running.
        if (!(this.playlistBuilder == null || (!this.playlistBuilder.isPending() && !this.playlistBuilder.isRunning()))) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, a saved playlist older than one day (86400000 ms) counts
                // as stale.
                long maxAgeMillis = 86400000;
                if (intent.hasExtra(EXTRA_MAX_AGE_MILLISECS)) {
                    maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                }
                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast without a filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins even when loadPlaylist returned a playlist, so a cancelled
                // load never replaces currentPlaylist.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a later replacement does not
                // change which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                Playlist playlist = null;
                // Each resource id falls back to 0 when the intent lacks it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving; a null filename passes this check, but
                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder keeps the id and title of the playlist being expanded
                        // and copies its other metadata, so the expanded result replaces it under
                        // the same id.
                        this.playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                        if (this.playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.playlistBuilder;
                            builder.description = playlistToExpand.description;
                            builder.imageUrl = playlistToExpand.imageUrl;
                            builder.author = playlistToExpand.author;
                            builder.link = playlistToExpand.link;
                            builder.ownerClassName = playlistToExpand.ownerClassName;
                            // addTracks runs on the worker thread while the builder is reachable
                            // from the field, which lets a cancel request interrupt it.
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled builder takes priority over any playlist it returned.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is set before AudioService is notified and the broadcast is sent;
                    // an optional save that follows then moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist records
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the saved file opens, is not cancelled or failed, and is
     * young enough; every other path returns null and reports the reason through status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            PlaylistStatus newStatus;
            try {
                // The current time is taken before open(), so time spent opening the file does not
                // add to the computed age.
                long nowMillis = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                // Returns early without changing status, so it stays LOADING.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    return playlist;
                }
                // Example: saved at 10:00 and loaded at 11:00 with the one-day default gives
                // ageMillis 3600000, which is accepted; a negative age, meaning the saved time is
                // later than now, counts as stale unless maxAgeMillis <= 0.
                long ageMillis = nowMillis - this.playlistLoader.savedTimeMillis;
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = this.playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent sends the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                newStatus = PlaylistStatus.STALE;
                setStatus(newStatus);
                return null;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Saves only when both the playlist and a non-empty filename are present; a guard failure or
     * an IOException falls through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field while the status is SAVING, so onDestroy leaves this save
            // alone.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is taken from the field, so callers set the error status first; filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
