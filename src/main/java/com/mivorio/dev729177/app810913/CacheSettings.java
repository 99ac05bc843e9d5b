/*
 * Answers both cache settings with fixed values; the private constructor means no instance is ever
 * made.
 */
package com.mivorio.dev729177.app810913;

/** The audio cache's settings: downloaded tracks are kept, and queued downloads start on their own. */
public final class CacheSettings {
	private CacheSettings() {
	}

	public static boolean isKeepCache() {
		return true;
	}

	public static boolean isQueueDownloads() {
		return true;
	}
}
