/*
 * Keeps an in-memory cache map of audio items keyed by URI for one named cache file, and drives
 * downloads, loads, saves and deletions through other services, learning their results from local
 * broadcasts. Callers use the CacheController methods or start commands: download() starts
 * FileDownloader, marks the URI pending and keeps the service in the foreground, and the receivers
 * update the map and count finished downloads down. Saves and loads run in separate services,
 * tracked by savingFilename and loadingFilename, and maps are shared by file name through a static
 * registry. Each status change on the current map stamps lastChangeTime, which saveIfChanged
 * compares with the time of the last confirmed save. Receivers are registered in onCreate and
 * unregistered in onDestroy, which then saves if changed.
 */
package com.mivorio.dev729177.app810913;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Registry of maps by cache file name, shared by every instance of this class; it stays null
     * until the first putCacheMap, so getCacheMap returns null before that.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override public final void onDeleteResult(String file, String path, boolean result) {
            if (result) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Stamped on every status change of the current map and after each completed load; hasChanged
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Copied from savingTime only when the saver confirms SAVED for the file being saved.
     */
    private long lastSaveTime;
    // When the running save started; a change made after that is not in the saved file.
    private long savingTime;

    /**
     * Set in onCreate and used to post download progress under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates edit one notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Empty means no cache file has been chosen yet; switchFile then adopts the first file with a
     * merge instead of saving an unnamed map.
     */
    private String currentFilename = "";

    /**
     * Name of the save in flight, or empty; startSaver starts no second save for the same name,
     * and each saver outcome clears it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty; loader results for any other name are ignored, except
     * for merge loads.
     */
    private String loadingFilename;
    /**
     * A file whose load waits for the running save; every saver outcome loads it and clears it,
     * and loadFile clears it when it starts that same file.
     */
    private String queuedFilename = "";
    /**
     * When set, receives each status change after it has been broadcast.
     */
    private CacheController.StatusListener externalListener;

    /**
     * URIs whose download this service has started or seen as DOWNLOADING and not yet seen finish;
     * null whenever empty.
     */
    private Set<String> pendingUris;
    /**
     * Number of unfinished downloads holding the service in the foreground; it never goes below
     * zero.
     */
    private int activeDownloads;

    /**
     * Each receiver is created and registered in onCreate and set back to null in onDestroy, so
     * registration happens once per life of the service.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate; every broadcast helper depends on it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Built with the delete listener only; onCreate attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    private void updateChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Hands a finished download of a cache file other than the current one to AudioCacheUpdater
     * with the SET_DOWNLOADED action; nothing is started unless the file name, URI and path are
     * all non-empty.
     */
    private void queueUpdate(String filename, String fileUri, String filePath, Intent intent) {
        if (filename != null && !filename.isEmpty() &&
            fileUri != null && !fileUri.isEmpty() &&
            filePath != null && !filePath.isEmpty())
        {
            Intent updateIntent = new Intent("com.mivorio.dev729177.app810913.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    this.getApplicationContext(),
                    AudioCacheUpdater.class);
            // The downloader's extras, autoplay flag and pending intent among them, are copied
            // first, so the three puts below replace any values under the same keys.
            if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.mivorio.dev729177.app810913.extra.AUDIO_CACHE_FILENAME", filename);
            updateIntent.putExtra("com.mivorio.dev729177.app810913.extra.KEY", fileUri);
            updateIntent.putExtra("com.mivorio.dev729177.app810913.extra.PATH", filePath);
            // Started as a foreground service, the same way as the saver.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * A null map removes the entry, and a null or empty name is ignored; the map is created lazily
     * on the first valid call.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            result = audioCacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Saves the current map under currentFilename only when there is an unsaved change; with no
     * current file startSaver ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Writes a "notfound_" flag for the file into the service's private preferences; loadAndMerge
     * reads it and never again requests a merge of that file, and apply writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, since only the name travels in
     * the intent, and savingTime marks the start so changes made during the save still count as
     * unsaved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // For example, while "a" is being saved a second request for "a" is dropped, but a
            // request for "b" replaces savingFilename, and a later SAVED for "a" no longer matches
            // and is ignored.
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                saverIntent.putExtra("com.mivorio.dev729177.app810913.extra.FILENAME", filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * When no map is registered for filename, a fresh map is registered and a load is started.
     * With merge set, the previous map's entries are merged into the fresh map, or into an already
     * registered map, before it becomes current.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            // A fresh map gets the status listener at once so changes made while the load runs
            // still stamp lastChangeTime.
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            if (merge && previous != null) {
                cacheMap.mergeFrom(previous);
            }
            putCacheMap(filename, cacheMap);
            // The loader's LOADED result for this name calls setCurrentFile again with merge,
            // which then finds the map registered here.
            loadFile(filename);
        } else {
            // A map taken from the registry may carry no listeners or another instance's, so both
            // are attached before it becomes current.
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    private boolean hasChanged() {
        // Millisecond stamps, for example a change at 1000 and a confirmed save at 1200 means
        // unchanged, while a further change at 1300 means changed. lastSaveTime moves only when
        // the saver reports SAVED for the file being saved, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Used for a merge load of a file other than the current one: the loaded map receives the
     * current map's entries, becomes current under the current file name, and the loaded file is
     * deleted and flagged not found. Returns true only when a map was registered under filename.
     * For example, current "main" and loaded "old": the "old" map takes main's entries, is
     * registered as "main", and the "old" entry and file are removed.
     */
    private boolean mergeAndDelete(String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = mapDeleteListener;
                    map.statusListener = mapStatusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;

                    // Re-registering under currentFilename makes later saves of the current file
                    // write the merged map.
                    putCacheMap(currentFilename, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the deletion runs asynchronously and its result is not used.
                File fileToDelete = getFileStreamPath(filename);
                String path = fileToDelete.getAbsolutePath();
                if (fileToDelete.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // Ignored
                        }
                    });
                    deleter.execute(path);
                }
                // Flagged so loadAndMerge never asks for this file again, whether or not a file
                // was deleted.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0) {
                    if (audioCacheMaps != null) {
                        audioCacheMaps.remove(filename);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * The builder uses the "audio_cache" channel that onCreate creates on Android 8.0 and later;
     * setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Uses the save's start time rather than the current time. For example, save started at 1000,
     * a change at 1100, SAVED at 1200: lastSaveTime becomes 1000, so the change at 1100 still
     * counts as unsaved.
     */
    private void updateSaveTime() {
        lastSaveTime = savingTime;
    }

    /**
     * Resetting the set to null when it empties lets addPending recreate it and lets isPending
     * answer without a lookup.
     */
    private void removePending(String uri) {
        if (pendingUris != null) {
            pendingUris.remove(uri);
            if (pendingUris.isEmpty()) {
                pendingUris = null;
            }
        }
    }

    /**
     * For example, with two downloads the count is 2; the first to finish leaves 1 and the service
     * stays in the foreground, and the second leaves 0, which saves any change and removes the
     * foreground notification. An extra decrement at 0 is clamped back to 0 and repeats the save
     * check.
     */
    private void decrementDownloads() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/', or the
     * whole path when there is neither; null gives "". For example "/a/b/song.mp3" gives
     * "song.mp3", and "dir/" gives "".
     */
    private static String getFileName(String path) {
        if (path == null) return "";

        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    /**
     * Handles the results of the updater started by queueUpdate. SAVED may fire the autoplay
     * intent and always broadcasts DOWNLOADED; all three results release the URI if it is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app810913.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String filePath = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.PATH");
                    boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                // A cancelled pending intent is ignored, and the download is still
                                // reported.
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Does nothing
                            }
                        }
                    }
                    // Only a URI still pending lowers activeDownloads, so a download already
                    // counted down by the downloader receiver is not counted down twice.
                    if (isPending(uri)) {
                        removePending(uri);
                        broadcastDownloaded(uri, filePath);
                        decrementDownloads();
                    } else {
                        broadcastDownloaded(uri, filePath);
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        decrementDownloads();
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        decrementDownloads();
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under the given name; a null or empty name starts nothing.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Reacts only to results for savingFilename, so results of a save replaced by a later one are
     * ignored. All three results clear savingFilename and start any queued load, but only SAVED
     * moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app810913.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // On CANCELLED or ERROR lastSaveTime stays behind, so hasChanged stays true
                    // and a later saveIfChanged tries again.
                    updateSaveTime();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev729177.app810913.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev729177.app810913.extra.FILENAME", filename);
                    // Forwarded under this service's own SAVED action so that listeners need only
                    // the AudioCache actions.
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastEmptyError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The set ignores duplicates, so adding a URI already pending changes nothing.
     */
    private void addPending(String uri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(uri);
    }

    /**
     * Handles FileDownloader events. The filename extra is the cache file that was current when
     * the download started, and currentFile says whether it still is; an event for another file
     * still updates the current map when that map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.AUDIO_CACHE_FILENAME");
            // For example, a download started under "a" after a switch to "b" gives false here,
            // yet b's map is updated if it contains the same URI.
            boolean currentFile = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev729177.app810913.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cacheMap.hasItem(uri)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.TO_PATH");

                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Also marks as pending a download this service did not start itself, so
                        // its end is counted down later.
                        addPending(uri);
                        broadcastDownloading(uri, filePath);
                    }
                }
            }

            if ("com.mivorio.dev729177.app810913.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cacheMap.hasItem(uri)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.TO_PATH");

                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", false);
                        if (doAutoplay) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Does nothing
                                }
                            }
                        }
                        // Read before removePending, which would otherwise make isPending false
                        // for this very URI.
                        boolean activeDownload = currentFile || isPending(uri);
                        removePending(uri);
                        broadcastDownloaded(uri, filePath);
                        if (activeDownload) {
                            decrementDownloads();
                        }
                    }

                    // A download that finished for another cache file is handed to the updater
                    // under that file's name, whether or not the current map holds the URI.
                    if (!currentFile) {
                        String filePath = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.TO_PATH");
                        queueUpdate(filename, uri, filePath, intent);
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cacheMap.hasItem(uri)) {
                        // Missing byte extras default to 0, and the notification uses the
                        // foreground id, so each update replaces the foreground notification's
                        // text and bar.
                        long current = intent.getLongExtra("com.mivorio.dev729177.app810913.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev729177.app810913.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.TO_PATH");

                        String filePart = "";
                        if (filePath != null) {
                            filePart = AudioCacheService.getFileName(filePath);
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(filePart)
                                .setProgress((int) total, (int) current, false);

                        Notification notification = builder.build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cacheMap.hasItem(uri)) {
                        // The status changes only when the current map holds the URI, while the
                        // pending count below is handled separately.
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    }
                    // A download queued under another cache file still ends here.
                    if (currentFile || isPending(uri)) {
                        removePending(uri);
                        decrementDownloads();
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The error message from the downloader is forwarded when present; otherwise
                    // an ERROR broadcast with an empty FILE extra is sent.
                    if (currentFile || cacheMap.hasItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(message);
                        } else {
                            broadcastEmptyError();
                        }
                    }
                    if (currentFile || isPending(uri)) {
                        removePending(uri);
                        decrementDownloads();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A merge load is routed to mergeAndDelete and leaves
     * loadingFilename alone; a normal load counts only when it is for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev729177.app810913.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev729177.app810913.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            updateChangeTime();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // setCurrentFile with merge takes the map now registered under the
                            // name and, when it is a different object from cacheMap, merges
                            // cacheMap's entries into it before making it current.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Stamped so the merged state counts as unsaved and the next
                            // saveIfChanged writes it.
                            updateChangeTime();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev729177.app810913.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev729177.app810913.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so loadAndMerge skips it from then
                // on; a missing normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev729177.app810913.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev729177.app810913.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Sends ERROR with an empty FILE extra and no message.
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app810913.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A second request for the file already loading is dropped; another name replaces
     * loadingFilename, after which CANCELLED, FILE_NOT_FOUND and ERROR for the earlier file are
     * ignored. Unlike the saver, the loader is started with plain startService.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev729177.app810913.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Each setter below acts on the current map and does nothing once onDestroy has cleared it.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app810913.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", fileUri);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setCached(String fileUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fileUri, cached);
        }
    }

    /**
     * A null URI or an empty set gives false.
     */
    final boolean isPending(String uri) {
        boolean result = false;
        if (pendingUris != null) {
            if (uri != null) {
                result = pendingUris.contains(uri);
            }
        }
        return result;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app810913.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app810913.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the URI is already pending, when a cached file for it still exists, or
     * when a download was queued; returns false without a map, for an empty URI, or when
     * CacheStorage is disabled. With overwrite set the cache check is skipped and a new download
     * is queued.
     */
    public final boolean download(String fileuri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // Checked before the other guards; isPending gives false for null, so a null URI goes on
        // to the checks below.
        if (isPending(fileuri)) {
            return true;
        }

        if (cacheMap != null) {
            if (fileuri != null && fileuri.length() > 0) {
                if (!overwrite && cacheMap.isCached(fileuri)) {
                    String filePath = cacheMap.getFilePath(fileuri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The status is set to READY and ALREADY_IN_CACHE is broadcast instead of
                        // downloading.
                        cacheMap.setStatus(fileuri, CacheItem.Status.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev729177.app810913.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", fileuri);
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(intent);

                        return true;
                    }
                }
                // A cached entry whose file is gone is downloaded again
                if (CacheStorage.isEnabled()) {
                    // mkdirs makes sure the cache directory exists and does nothing when it
                    // already does.
                    cacheMap.setStatus(fileuri, CacheItem.Status.QUEUED);
                    new File(cacheMap.getCacheDirectory()).mkdirs();

                    // The built path is stored in the map first, so the intent and later
                    // getFilePath calls use the same path.
                    String toPath = cacheMap.buildFilePath(fileuri);
                    cacheMap.setFilePath(fileuri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", fileuri);
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.TO_PATH", cacheMap.getFilePath(fileuri));
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", autoplay);
                    // Stamps the cache file current now, which the downloader echoes back so the
                    // receivers can tell whether it is still current.
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");

                    intent.putStringArrayListExtra("com.mivorio.dev729177.app810913.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(intent);

                    addPending(fileuri);

                    // The content text is cleared, so a new download does not show the previous
                    // file's name.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText("");
                    Notification notification = builder.build();

                    // activeDownloads counts downloads keeping the service in the foreground. The
                    // receivers lower it on DOWNLOADED, CANCELLED and ERROR, so it is raised only
                    // for a download that was queued.
                    ++activeDownloads;
                    // Every queued download calls startForeground with the same id, which replaces
                    // the one notification rather than adding another.
                    startForeground(R.id.audio_download_notification, notification);

                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Sends CANCEL to FileDownloader only while the item is QUEUED or DOWNLOADING; the status and
     * pending count change later, when the CANCELLED broadcast reaches the receiver.
     */
    public final void cancelDownload(String fileuri) {
        if (cacheMap != null) {
            if (fileuri != null && fileuri.length() > 0) {
                CacheItem.Status status = cacheMap.getStatus(fileuri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev729177.app810913.FileDownloader.action.CANCEL",
                            null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", fileuri);
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev729177.app810913.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Same as download without overwrite or autoplay.
     */
    public final boolean startDownload(String fileuri) {
        return download(fileuri, false, false, null);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app810913.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the two-argument form, no FILE extra is sent.
     */
    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app810913.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app810913.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; the FILENAME extra tells them apart from
     * nothing else.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app810913.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true whenever storage is enabled and the URI is cached, before an asynchronous
     * delete finishes and even when the path is empty. A missing file clears the cached flag at
     * once; otherwise the callback clears it on success or broadcasts ERROR, with the URI as FILE,
     * on failure.
     */
    public final boolean deleteCached(final String fileuri) {
        boolean result = false;
        if (cacheMap != null) {
            if (fileuri != null && fileuri.length() > 0) {
                if (CacheStorage.isEnabled()) {
                    if (cacheMap.isCached(fileuri)) {
                        final String path = cacheMap.getFilePath(fileuri);
                        if (path != null && path.length() > 0) {
                            File fileToDelete = new File(path);
                            if (fileToDelete.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            cacheMap.setCached(fileuri, false);
                                            cacheMap.setStatus(fileuri, CacheItem.Status.READY);
                                            broadcastDeleted(fileuri, path);
                                        } else {
                                            broadcastErrorMessage(fileuri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleter.execute(path);
                            } else {
                                cacheMap.setCached(fileuri, false);
                                cacheMap.setStatus(fileuri, CacheItem.Status.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Without a map an empty CacheItem is returned rather than null.
     */
    public final CacheItem getItem(String item) {
        if (cacheMap != null) {
            return cacheMap.getItem(item);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String item) {
        if (cacheMap != null) {
            return cacheMap.hasItem(item);
        }
        return false;
    }

    public final boolean isCached(String item) {
        if (cacheMap != null) {
            return cacheMap.isCached(item);
        }
        return false;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getFilePath(String item) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(item);
        }
        return result;
    }

    /**
     * Listener attached to every map that becomes current: each change stamps lastChangeTime, is
     * broadcast, then passed to externalListener.
     */
    private CacheController.StatusListener mapStatusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            updateChangeTime();
            AudioCacheService.this.broadcastStatusChanged(file, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(file, status);
            }
        }
    };
    /**
     * The status travels as its enum name, so a receiver can turn it back with valueOf.
     */
    final void broadcastStatusChanged(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev729177.app810913.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev729177.app810913.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev729177.app810913.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing for the current file. With no current file yet the new file takes the collected
     * entries. Otherwise the current map is registered and saved before switching without a merge;
     * for example from "a" to "b", "a" is saved, then b's registered map is used, or a fresh one
     * is loaded.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No current file yet: merge the entries collected so far into the new file's map
                    setCurrentFile(filename, true);
                    return;
                } else {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Asks the loader to merge another cache file into the current one, unless that file was
     * flagged not found or is the current file. loadingFilename is not touched, so this does not
     * interfere with a normal load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                boolean notFound = false;
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
                if (!notFound) {
                    if (!filename.equals(currentFilename)) {
                        Intent intent = new Intent(this, AudioCacheLoader.class);
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.FILENAME", filename);
                        intent.putExtra("com.mivorio.dev729177.app810913.extra.MERGE_AND_DELETE", true);
                        startService(intent);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // onRebind() is called for later binds
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The channel is created at low importance, hidden on the lock screen, without badge,
        // lights or vibration, and its id must match the builder's "audio_cache".
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that is AudioCacheMap.defaultMap, a static instance, is replaced, so the status
        // listener below is attached to this service's own map instead.
        if (cacheMap == null || cacheMap  == AudioCacheMap.defaultMap) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app810913.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev729177.app810913.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev729177.app810913.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev729177.app810913.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev729177.app810913.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app810913.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev729177.app810913.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev729177.app810913.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight names lets the first save and load start even if a name
                // was left from before.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app810913.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev729177.app810913.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev729177.app810913.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev729177.app810913.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev729177.app810913.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev729177.app810913.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev729177.app810913.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers go first, so no result arrives while the map is being detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any unsaved change starts a save; its result can no longer reach this service, but the
        // map stays registered by name through startSaver.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching both listeners stops the released map from calling back into this
            // instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; SAVE_CACHE and LOAD_CACHE fall back to the current file when no
     * name is given, and START and SET_ITEM do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev729177.app810913.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev729177.app810913.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev729177.app810913.extra.ONLY_IF_CHANGED", false);
            // For example, ONLY_IF_CHANGED with lastChangeTime 500 and lastSaveTime 800 starts no
            // save; without the flag a save always starts.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev729177.app810913.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev729177.app810913.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev729177.app810913.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev729177.app810913.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev729177.app810913.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev729177.app810913.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FROM_URI"));
        }
        // The system will not recreate the service after killing it unless a new start request
        // arrives.
        return START_NOT_STICKY;
    }
}
