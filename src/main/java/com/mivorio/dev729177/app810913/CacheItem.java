/*
 * Holds one cache entry's state as public fields that callers change in place; a new entry is
 * uncached, with status NONE, an empty path and zero progress.
 */
package com.mivorio.dev729177.app810913;

/**
 * One entry of an AudioCacheMap: whether its file is in the cache, the file's path, the entry's
 * status and the saved play progress.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public Status status = Status.NONE;
    /**
     * Empty rather than null, so the path can be read without a null check.
     */
    public String filePath = "";
    public int progress;

    /** A new entry that is not cached, with status NONE and no path. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
