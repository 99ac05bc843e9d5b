/*
 * Declares the callback through which the audio cache reports each file's new status to its
 * listeners.
 */
package com.mivorio.dev729177.app810913;

/**
 * The audio cache's owner. Its listeners hear of each entry's status change.
 */
public interface CacheController {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
