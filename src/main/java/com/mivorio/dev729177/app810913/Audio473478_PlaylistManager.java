/*
 * Loads, expands and saves a Playlist on IntentService's worker thread, one request at a time. It
 * reports each outcome through local broadcasts and a status stored in shared preferences. A load
 * reads a stored playlist through Playlist.PlaylistLoader, checks its age, passes it to
 * AudioService and keeps it in the static loadedPlaylist. An expand builds a new playlist from
 * that stored one plus four string-array resources through Playlist.PlaylistBuilder, then may save
 * it. A save writes loadedPlaylist to a file, so both expand and save depend on an earlier load or
 * setLoadedPlaylist. A cancel action is caught on the main thread in onStartCommand, which sets a
 * flag and cancels the current tasks.
 */
package com.mivorio.dev729177.app810913;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473478_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus; broadcasts copy its name. It is volatile because the worker
     * thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current or latest load or save; replaced by each of them, and marked cancelled
     * from the main thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader storageTask;

    /**
     * Builder of the latest expand, kept in a field so the main thread can cancel it while build
     * is running.
     */
    private volatile Playlist.PlaylistBuilder expanderTask;

    /**
     * Set only by a cancel action and not cleared anywhere in this class, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Shared preferences file holding the "STATUS" key; readStatus and setStatus must use the same
     * name to see each other's value.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev729177.app810913.Audio473478.PlaylistManager";

    /**
     * Base of every action and broadcast name; getActionPrefix returns it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev729177.app810913.Audio473478.PlaylistManager.";

    /**
     * Base of the extra keys; unlike the action prefix it has no class-specific segment.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev729177.app810913.PlaylistManager.extra.";

    /**
     * Broadcast actions take the form ACTION_PREFIX + "broadcast." + name.
     */
    private static final String BC_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Request actions dispatched in onHandleIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Also intercepted in onStartCommand before the intent is queued, so it acts while an earlier
     * request is still running.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent by broadcastError with EXTRA_STATUS and, when known, the filename and playlist id.
     */
    private static final String BC_ERROR = BC_PREFIX + "ERROR";

    /**
     * Sent after a load succeeds, with the filename and playlist id.
     */
    private static final String BC_PLAYLIST_LOADED = BC_PREFIX + "PLAYLIST_LOADED";

    /**
     * Sent when a load ends with no playlist and no cancel; EXTRA_STATUS says why.
     */
    private static final String BC_PLAYLIST_NOT_LOADED = BC_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BC_PLAYLIST_EXPANDED = BC_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BC_PLAYLIST_SAVED = BC_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Absent extra means one day; zero or a negative value accepts a playlist of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource extras default to 0 when absent and are passed straight to getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so the static accessors and every instance of the service share it; loads, expands
     * and setLoadedPlaylist write it, while expand and save read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Obtained in onCreate, which Android runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Reads the persisted status, so it works without a running service and keeps the last value
     * after the service stops. UNKNOWN is returned when there is no preferences object or no
     * "STATUS" key.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // A stored name that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Null until a load or expand succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Based on the persisted status, not a live flag, so it reports whatever setStatus wrote last.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio473478_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio473478_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio473478_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load request for this service with a max age of 0, which loadPlaylist treats as
     * "any age". Without the extra, the default would be one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio473478_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Replaces the playlist that later expand and save requests will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The name is given to IntentService's worker thread.
     */
    public Audio473478_PlaylistManager() {
        super("Audio473478_PlaylistManager");
    }

    /**
     * Takes the broadcast manager before any request is handled, since every result path sends a
     * broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Skips the loader while the status is SAVING, so a save in progress is not cancelled.
     * Otherwise a pending or running loader gets CANCELLED as its cancel reason and a live builder
     * is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel background tasks
        if (status != PlaylistStatus.SAVING && storageTask != null &&
                (storageTask.isPending() || storageTask.isRunning())) {
            storageTask.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expanderTask != null && (expanderTask.isPending() || expanderTask.isRunning())) {
            expanderTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued. Every intent, cancel included, is still
     * passed to super.onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel sets the flag, marks the current loader and builder, then asks the service
            // to stop. onDestroy then repeats its own checks.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storageTask != null) {
                    storageTask.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expanderTask != null) {
                    expanderTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips the read and reports ERROR_LOADING with that
                // filename.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before success, so a playlist read during a cancel
                    // is never stored in loadedPlaylist. loadPlaylist may already have handed it
                    // to AudioService.
                    if (cancelled || (storageTask != null && storageTask.isCancelled()) ||
                            (expanderTask != null && expanderTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast loaded playlist info
                            Intent intentCb = new Intent();
                            intentCb.setAction(BC_PLAYLIST_LOADED);
                            intentCb.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                            // sees the new playlist.
                            loadedPlaylist = playlist;
                            intentCb.putExtra(EXTRA_FILENAME, filename);
                            intentCb.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intentCb);
                        }
                    }
                    else {
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It stays LOADING when the loader reported failure, and is
                        // FRESH when readPlaylist returned null.
                        Intent intentCb = new Intent();
                        intentCb.setAction(BC_PLAYLIST_NOT_LOADED);
                        intentCb.addCategory(Intent.CATEGORY_DEFAULT);
                        intentCb.putExtra(EXTRA_STATUS, status.name());
                        intentCb.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intentCb);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted before any work, so isExpanding and isSavingOrExpanding
                // report true during the build.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setLoadedPlaylist cannot change which
                // playlist is expanded partway through.
                Playlist unexpandedPlaylist = loadedPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // A missing resource id gives 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so save can be true. savePlaylist then
                    // rejects the null and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    // A cancel seen before building reports CANCELLED_EXPANDING and returns
                    // without touching loadedPlaylist or saving.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        playlist = null;
                        return;
                    }
                    else {
                        playlist = createExpandedPlaylist(unexpandedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // A builder cancelled during build, from onStartCommand or onDestroy, discards
                    // the result even if one came back.
                    if (expanderTask != null && expanderTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is persisted before AudioService and receivers learn of the
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; loadedPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast expanded playlist info
                            Intent intentCb = new Intent();
                            intentCb.setAction(BC_PLAYLIST_EXPANDED);
                            intentCb.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading
                            // getLoadedPlaylist get the expanded playlist.
                            loadedPlaylist = playlist;
                            intentCb.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intentCb);
                        }
                        // Saving after the broadcast makes savePlaylist overwrite EXPANDED with
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // A null result from createExpandedPlaylist is reported with the
                        // unexpanded playlist's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Nothing has been loaded, so there is no id to include.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted even when savePlaylist then rejects its inputs; that method
                // sets it again before writing.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds right now; null leads to ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Creates a fresh loader in storageTask so the main thread can cancel it, opens the file and
     * checks its saved time against maxAge. Returns the playlist only when it is fresh. Returns
     * null for a cancelled or failed open, a stale file, a missing file or an IOException.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        storageTask = new Playlist.PlaylistLoader();
        if (storageTask != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // age.
                long now = System.currentTimeMillis();
                storageTask.open(this, filename);
                // A cancelled or failed open leaves the status at LOADING, as onHandleIntent set
                // it.
                if (storageTask.isCancelled() || storageTask.hasFailed()) {
                    playlist = null;
                }
                else {
                    // A non-positive max age accepts a playlist of any age
                    long age = now - storageTask.savedTimeMillis;
                    // With the one-day default of 86,400,000 ms, a file saved 2 hours earlier has
                    // age 7,200,000 and is FRESH. One saved 25 hours earlier has age 90,000,000
                    // and is STALE. A saved time in the future gives a negative age and is STALE
                    // unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // The playlist is read before FRESH is set, and AudioService is told after
                        // both.
                        playlist = storageTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This handler must precede the IOException one because FileNotFoundException is
                // its subclass; a missing file reports NOT_FOUND rather than an error.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e) {
                // Any other read failure reports ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Returns null only when getResources gives null; otherwise the result of the builder's build.
     */
    private Playlist createExpandedPlaylist(Playlist unexpandedPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        if (resources != null) {
            // The builder takes the id and title, and below the description, author, link, image
            // URL and owner class name, from the unexpanded playlist. It is stored in expanderTask
            // before the build so a cancel can reach it.
            expanderTask = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
            if (expanderTask != null) {
                // The four arrays are loaded in full before being handed to addTracks, and are the
                // only source of the expanded playlist's tracks.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expanderTask.description = unexpandedPlaylist.description;
                expanderTask.author = unexpandedPlaylist.author;
                expanderTask.link = unexpandedPlaylist.link;
                expanderTask.imageUrl = unexpandedPlaylist.imageUrl;
                expanderTask.ownerClassName = unexpandedPlaylist.ownerClassName;
                expandedPlaylist = expanderTask.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * the playlist through a new loader and broadcasts BC_PLAYLIST_SAVED on success. An
     * IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Kept in storageTask while the status is SAVING; onDestroy checks that status and
            // leaves this loader alone.
            storageTask = new Playlist.PlaylistLoader(playlist);
            if (storageTask != null) {
                try {
                    storageTask.save(this, filename);
                    // The early return keeps success from reaching the error status below.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast saved playlist info
                    Intent intent = new Intent();
                    intent.setAction(BC_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, so a broadcast sent right after carries the new name. The
     * preferences write uses commit, which is synchronous, so readStatus elsewhere sees the value
     * once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must treat both as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BC_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before each call, such as CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
