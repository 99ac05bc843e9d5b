/*
 * Records a finished download against a cache file that may not be the current one. It prefers the
 * in-memory map AudioCacheService holds under that name, so live state and the file stay
 * consistent. Without one, it loads the file, or starts an empty map when no file exists, so the
 * first record creates the file. Any other action is ignored, with no broadcast.
 */
package com.mivorio.dev729177.app810913;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in another cache file than the current one: KEY is
 * marked cached at PATH with status DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered
 * one, else the one in the file), which is then saved. Broadcasts SAVED (with the request's extras,
 * AUTOPLAY and AUTOPLAY_INTENT among them) or ERROR with KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev729177.app810913.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // The status is set last, so a status listener on a registered map hears DOWNLOADED
            // only after the path and cached flag are in place.
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev729177.app810913.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
            result = "SAVED";
        } catch (IOException ex) {
            // Broadcast as ERROR
        }
        Intent done = new Intent("com.mivorio.dev729177.app810913.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied whatever the result, so listeners of ERROR can still read
        // KEY and the autoplay extras.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
