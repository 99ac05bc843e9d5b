/*
 * Lets a screen cancel a fetch without knowing its type; AsyncTask's own cancel already has this
 * signature.
 */
package com.mivorio.dev729177.app810913;

/** A running track-info fetch, which the screen cancels when the user leaves it. */
public interface PendingTrackTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
