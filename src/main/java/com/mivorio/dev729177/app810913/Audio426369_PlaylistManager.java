/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * from a file, expanding the current playlist from string-array resources, and saving a playlist
 * to a file. Each job records its progress through setStatus, which writes both the volatile
 * status field and a SharedPreferences entry, and it reports the outcome through a local
 * broadcast. The static currentPlaylist links the jobs: a successful load or expand replaces it,
 * and a later expand or save reads it. A CANCEL intent is handled in onStartCommand on the main
 * thread. It sets the cancelled flag and signals the loader and builder held in fields, and the
 * worker checks these after each step.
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

/**
 * Playlist loader, builder and saver
 */
public class Audio426369_PlaylistManager extends IntentService {

    /**
     * Holds the status most recently passed to setStatus. broadcastError and the NOT_LOADED
     * broadcast read it, so callers set the status before they broadcast. onDestroy reads it on
     * the main thread, which is why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Sends the broadcasts of this service
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields point at the loader and builder now in use, so that onStartCommand and
     * onDestroy on the main thread can signal them while the worker runs. Nothing clears
     * playlistBuilder after an expand. A later load in the same service instance therefore still
     * checks that builder's cancelled state.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistBuilder playlistBuilder = null;
    /**
     * Only a CANCEL intent sets this flag, and nothing in this class resets it. It stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;

    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.action.LOAD";
    /**
     * ACTION_LOAD above, these actions and the broadcasts below all begin with PREFS_NAME plus a
     * dot, which is the string getActionPrefix returns.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_ERROR = "com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev729177.app810913.Audio426369.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Extra names
    private static final String EXTRA_FILENAME = "com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME";
    /**
     * Unlike the action and broadcast names, the extra keys have no class-specific segment, so
     * Audio473468_PlaylistManager uses the same keys.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev729177.app810913.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev729177.app810913.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A missing extra means ONE_DAY_MILLISECS, and 0 means no age limit (see loadPlaylist).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev729177.app810913.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Playlist last loaded or expanded
    private static Playlist currentPlaylist;

    // SharedPreferences related
    private static final String PREFS_NAME = "com.mivorio.dev729177.app810913.Audio426369.PlaylistManager";
    /**
     * The status is stored under this key so that other components can query it through readStatus
     * without talking to the running service.
     */
    private static final String PREF_STATUS = "STATUS";

    // Default maximum age of a saved playlist
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio426369_PlaylistManager() {
        super("Audio426369_PlaylistManager");
    }

    /**
     * Reads the value that setStatus committed. It returns UNKNOWN when no status has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Default status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Receivers can match any action or broadcast of this class by this prefix. The extra keys do
     * not start with it.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * This reads the stored value, so the result is the last status written even after the service
     * has stopped. For example, LOADING stays stored until a later setStatus overwrites it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This intent passes 0 as the max age, unlike an intent that leaves the extra out and so gets
     * the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 accepts a saved playlist of any age
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio426369_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager. The manager is created before any
        // intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect while a job is still running in onHandleIntent, instead of waiting behind
        // it in the queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here. onHandleIntent later reaches it and does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so readers see a load in progress
            // from the start.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
            // A null or empty filename ends the job as ERROR_LOADING with no loader created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the null result. A cancelled load is therefore
            // reported as CANCELLED_LOADING through the error broadcast, not as NOT_LOADED.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                // The playlist was not read. The status extra carries the reason that loadPlaylist
                // left, such as STALE or NOT_FOUND.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                // Notify any receivers that we loaded the playlist without error
                broadcastPlaylistLoaded(playlist, filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is copied into a local once, so the rest of the expand works on one
            // playlist even if setCurrentPlaylist is called meanwhile.
            Playlist unexpanded = currentPlaylist;
            if (unexpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = unexpanded.id;
            // A resource id extra that is missing arrives as 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string blocks saving here. With a null filename the test passes, and
            // savePlaylist then ends as ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Stays null unless the builder produces a playlist
            Playlist expanded = null;

            // This catches a cancel that arrived before building started.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpanded.id);
                return;
            } else if (unexpanded != null) {
                Resources res = getResources();
                if (res != null) {
                    // The builder is stored in the field before addTracks and build run, so a
                    // cancel from the main thread can reach it mid-build.
                    playlistBuilder = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.title);
                    if (playlistBuilder != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Carry the playlist's own properties over to the expanded playlist
                        playlistBuilder.author = unexpanded.author;
                        playlistBuilder.imageUrl = unexpanded.imageUrl;
                        playlistBuilder.link = unexpanded.link;
                        playlistBuilder.description = unexpanded.description;
                        playlistBuilder.ownerClassName = unexpanded.ownerClassName;
                        expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A builder cancel outranks any playlist that build returned. The result is discarded
            // and reported as CANCELLED_EXPANDING.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before the broadcast. broadcastPlaylistExpanded also
                // makes the expanded playlist current before the optional save.
                AudioService.onPlaylistExpanded(expanded);
                // Notify any receivers that we updated the current playlist and let them know how to
                // get at it (via its ID)
                broadcastPlaylistExpanded(expanded);
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again once its inputs pass the check. It saves whatever
            // currentPlaylist holds at this moment.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the read playlist, or null when it is stale, not found, failed, cancelled or
     * unreadable. Each of those null cases except a cancel or failure without an exception leaves
     * a specific status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the time that opening takes does not make a
                // file look older.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // Stop here if the load was cancelled or failed
                boolean cancelled = playlistLoader.isCancelled() || playlistLoader.hasFailed();
                if (!cancelled) {
                    final long oldness = now - playlistLoader.savedTimeMillis;
                    // Worked example: with maxAgeMillisecs 86400000 and a file saved 90000000 ms
                    // ago, oldness exceeds the limit and the status becomes STALE. A save time in
                    // the future gives a negative oldness, which is also STALE. A max age of 0
                    // skips this check.
                    if (maxAgeMillisecs > 0 && (oldness < 0 || oldness > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the in-memory field first and then commits synchronously. A readStatus call made
     * after this returns therefore sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            // Marking the loader CANCELLED lets a load in progress stop. When the status is
            // SAVING, this branch is skipped so that the file being written is not interrupted.
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status is, including during an expand that is
        // followed by a save.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Checks the inputs first. A null playlist or a null or empty filename ends as ERROR_SAVING
     * without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the loaded or expanded playlist
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Saving reuses playlistLoader, so a cancel during the save reaches this loader. onDestroy leaves it
        // alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                // SAVED is set only after save returns without an IOException, and only then is
                // the saved broadcast sent.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status extra comes from the field, not from a parameter, so each caller sets the status
     * before calling. The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        // Besides broadcasting, this replaces currentPlaylist, so a following EXPAND or SAVE works
        // on the loaded playlist.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Update for the currently loaded playlist
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // The playlist id extra lets receivers match the broadcast to getCurrentPlaylist, which
        // this method has just replaced with the expanded playlist.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Update for the currently loaded playlist
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
