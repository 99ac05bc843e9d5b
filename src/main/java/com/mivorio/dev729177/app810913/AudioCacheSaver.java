/*
 * Persists one registered cache map on an IntentService worker thread and announces SAVED or ERROR
 * by local broadcast. Each start command first puts the service in the foreground. onDestroy
 * removes that notification once the queue is drained and the service stops itself. Nothing is
 * written when no map is registered under the name.
 */
package com.mivorio.dev729177.app810913;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app file of
 * that name, and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before super queues the intent, so the service is in the foreground
        // on every start, including starts made through startForegroundService.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The foreground notification of the cache's worker services (this one and AudioCacheUpdater). */
    static Notification notification(Context context) {
        // Uses the application context and the "audio_cache" channel; both worker services build
        // their notification here, so they look the same.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // The target app file has the same name as the registry key the map was looked up
                // by.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException ex) {
                // Broadcast as ERROR
            }
        }
        Intent done = new Intent("com.mivorio.dev729177.app810913.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev729177.app810913.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
