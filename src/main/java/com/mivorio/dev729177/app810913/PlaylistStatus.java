/*
 * Names each stage of loading, expanding and saving a playlist with its outcomes, plus UNKNOWN.
 */
package com.mivorio.dev729177.app810913;

/** Where a playlist manager stands with its list; kept in its preferences and sent with its broadcasts. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
