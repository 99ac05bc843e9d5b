/*
 * Reports whether the external storage state is MEDIA_MOUNTED, the only state in which files there
 * can be both read and written.
 */
package com.mivorio.dev729177.app810913;

import android.os.Environment;

/**
 * The shared storage that holds the downloaded audio files (see AudioCacheMap.getCacheDirectory).
 */
public final class CacheStorage {

    /** True when the shared storage is mounted and can be written. */
    public static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
