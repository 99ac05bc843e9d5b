/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work by action strings built from ACTION_PREFIX. A load reads a file
 * through Playlist.PlaylistLoader and, after an optional age check, keeps the result in the static
 * loadedPlaylist. An expand rebuilds that playlist with extra tracks taken from string-array
 * resources, and a save writes loadedPlaylist back to a file. Each step records a PlaylistStatus
 * in the status field and in shared preferences, so the static helpers can report progress to any
 * component. Results go out as LocalBroadcastManager broadcasts that carry a filename or playlist
 * ID instead of the playlist, and a CANCEL intent is acted on in onStartCommand by flagging the
 * running loader or builder.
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

public class Audio473471_PlaylistManager extends IntentService {

    // region Fields

    private static String ACTION_PREFIX = "com.mivorio.dev729177.app810913.Audio473471.PlaylistManager.";

    /**
     * Static, so the playlist outlives each service instance and is what EXPAND and SAVE start
     * from; other code fetches the object through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Last status set by updateStatus; broadcastError and the not-loaded broadcast read it, so it
     * must be set before they run. Volatile because onDestroy and onStartCommand run on the main
     * thread while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for reading and, after savePlaylist replaces it, for saving, which is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept in a field so onStartCommand and onDestroy can cancel a running expand from the main
     * thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL intent and only ever set to true here, so every later request this instance
     * handles is treated as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    // endregion

    // region Methods

    public Audio473471_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio473471_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the age check so the
     * file is read however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent =
                new Intent(ACTION_PREFIX + "action.LOAD",
                        null, context, Audio473471_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns the parsed playlist or null; null comes from a stale file, a missing or unreadable
     * file, or a loader cancelled or failed during open. After a cancel or failure without an
     * exception the status stays LOADING, and onHandleIntent tells the cases apart through the
     * loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            PlaylistStatus errorStatus = null;
            try {
                // Taken before open so the time spent opening does not count toward the file's
                // age.
                long loadStart = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() &&
                    !loader.hasFailed()) {

                    // Example: loadStart 1,000,000 and savedTimeMillis 940,000 give an age of
                    // 60,000, accepted under 86,400,000; a savedTimeMillis of 1,050,000 gives
                    // -50,000 and is rejected as STALE, but only when maxAgeMillisecs is above 0.
                    long fileAge = loadStart - loader.savedTimeMillis;
                    if (maxAgeMillisecs > 0 &&
                        (fileAge < 0 ||
                                fileAge > maxAgeMillisecs)) {
                        // file time lies in the future or the file is too old
                        updateStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException fnfex ) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioex ) {
                ioex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Written after the try so each exception path records exactly one error status.
            if (errorStatus != null) {
                updateStatus(errorStatus);
            }
        }

        return result;
    }

    /**
     * Reads the status persisted by updateStatus, so any component with a context can ask without
     * binding to the service; gives UNKNOWN until a status is stored. The stored text is a
     * PlaylistStatus name because updateStatus writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replacing this changes what the next EXPAND or SAVE works on; onHandleIntent calls it after
     * each successful load or expand.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader, then sets SAVED and broadcasts PLAYLIST_SAVED
     * with the filename. A null playlist, a null or empty filename, or an IOException falls
     * through to ERROR_SAVING and an error broadcast; an EXPAND with the save flag but no filename
     * extra ends that way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {

            this.updateStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    this.updateStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(playlistSavedIntent);
                    // Returning here skips the error handling below, which only invalid input or a
                    // failed save reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() returns only after the write, so readStatus sees the new value before the broadcast
     * that follows goes out.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends broadcast.ERROR carrying the current status, so callers set the specific error status
     * first; filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the service field, so they work from outside the
     * service and report only the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    // endregion

    // region Overridden service methods

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Stops work still running when the service goes away. During SAVING the loader field may hold
     * the save, so it is not cancelled then; setting cancelReason is what marks a loader
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // don't attempt to cancel loading if we've started saving
        if (status != PlaylistStatus.SAVING) {
        if (loader != null) {
            if (loader.isRunning()) {
                // force immediate cancel
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        }
        if (expander != null) {
            if (expander.isPending() ||
                    expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();

    }

    /**
     * Runs on the worker thread one intent at a time, so a LOAD, EXPAND and SAVE queued together
     * run in that order and each sees the loadedPlaylist left by the one before. A null intent or
     * an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Stored first so isLoadingOrExpanding reports true while the file is read.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (24 hours) applies only when the sender leaves the
                // extra out; createLoadIntent sets 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE_MILLISECS_DEFAULT);
                if (filename != null &&
                        !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel can arrive through onStartCommand while loadPlaylist runs, so the
                    // flag and both workers are checked after it returns; a cancel wins even when
                    // a playlist was read.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {

                            // successful load - so let other components know
                            if (playlist != null) {

                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // the playlist itself is kept in memory, only its filename and ID are sent
                                setLoadedPlaylist(playlist);
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // failed
                            Intent playlistNotloadedIntent = new Intent();
                            // Reached for a stale, missing, unreadable or failed file;
                            // EXTRA_STATUS tells receivers which, for example STALE, NOT_FOUND, or
                            // LOADING when the loader failed without an exception.
                            playlistNotloadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotloadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotloadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(playlistNotloadedIntent);
                        }
                    } else {
                        // cancelled while loading
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // invalid filename
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // Stored before any check so isExpanding and the combined checks see it at once.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Captured before expanding so the error broadcasts name the playlist that was
                    // loaded.
                    String currentPlaylistID = loadedPlaylist.id;
                    Playlist newPlaylist;
                    // Each resource ID defaults to 0 when missing, so a sender must supply all
                    // four string-array IDs for getStringArray below.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True when the boolean extra is set and the filename is anything but empty; a
                    // missing filename counts as true here and then fails in savePlaylist.
                    boolean saveAfterExpand =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before building ends the request as CANCELLED_EXPANDING with
                    // no EXPANDED broadcast.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;
                                // The new builder starts from the loaded playlist's ID and title
                                // and copies its other metadata below.
                                expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    files = res.getStringArray(filesResID);
                                    titles = res.getStringArray(titlesResID);
                                    descriptions = res.getStringArray(descriptionsResID);
                                    trackTypes = res.getStringArray(trackTypesResID);
                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.description = loadedPlaylist.description;
                                    builder.author = loadedPlaylist.author;
                                    builder.imageUrl = loadedPlaylist.imageUrl;
                                    builder.link = loadedPlaylist.link;
                                    builder.ownerClassName = loadedPlaylist.ownerClassName;
                                    newPlaylist =
                                            builder
                                                    .addTracks(files, titles, descriptions, trackTypes)
                                                    .build();
                                } else {
                                    newPlaylist = null;
                                }
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    }

                    // Checked after building because a cancel from onStartCommand may land while
                    // the builder runs; a cancelled build is reported as cancelled even if it
                    // returned a playlist.
                    if (expander != null &&
                            expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else {
                        if (newPlaylist != null) {
                            // AudioService gets the new playlist before loadedPlaylist is replaced
                            // and the broadcast is sent.
                            updateStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {

                                // successful expand - so let other components know
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // the expanded playlist is kept in memory, only its ID is sent
                                setLoadedPlaylist(newPlaylist);
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            // Saving follows the EXPANDED broadcast, so receivers see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                            if (saveAfterExpand) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistID);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // Writes whatever loadedPlaylist holds; with nothing loaded, savePlaylist ends in
                // ERROR_SAVING.
                this.updateStatus(PlaylistStatus.SAVING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it waits in the worker queue, so
     * CANCEL acts while another request is being handled. It flags the loader and builder, then
     * stopSelf ends the service; the CANCEL intent is still passed on and reaches onHandleIntent,
     * where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // endregion

    // region Constants

    static final String PREFERENCE_NAME = "com.mivorio.dev729177.app810913.Audio473471.PlaylistManager";

    /**
     * Extra keys lack the class-specific segment of ACTION_PREFIX and PREFERENCE_NAME, so senders
     * use the same key strings for both managers.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev729177.app810913.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev729177.app810913.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_FILENAME = "com.mivorio.dev729177.app810913.PlaylistManager.extra.FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev729177.app810913.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_STATUS = "com.mivorio.dev729177.app810913.PlaylistManager.extra.STATUS";

    /**
     * 86,400,000 ms is 24 hours, the age limit used when a LOAD intent carries no max-age extra.
     */
    static final long LOAD_MAX_AGE_MILLISECS_DEFAULT = 86400000;

    // endregion
}
