/*
 * Loads one saved cache map on an IntentService worker thread and reports the outcome by local
 * broadcast, whose action ends in the result word. Listeners get FILENAME back, along with the
 * request's MERGE_AND_DELETE flag (false when absent). With these they can decide what to do with
 * the map that AudioCacheService now holds under that name.
 */
package com.mivorio.dev729177.app810913;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved in the app file named by FILENAME, registers it with
 * AudioCacheService.putCacheMap under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev729177.app810913.extra.FILENAME");
        String result = "ERROR";
        // A null or empty name skips all file access and is reported as ERROR.
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    // A corrupt file, including one with an unknown status name, surfaces as
                    // IOException, and then nothing is registered.
                    AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
                    result = "LOADED";
                } catch (IOException ex) {
                    // Broadcast as ERROR
                }
            }
        }
        Intent done = new Intent("com.mivorio.dev729177.app810913.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.mivorio.dev729177.app810913.extra.FILENAME", filename);
        done.putExtra("com.mivorio.dev729177.app810913.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev729177.app810913.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
