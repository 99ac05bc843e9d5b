/*
 * Reads the chosen player type from the default preferences.
 */
package com.mivorio.dev729177.app810913;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings, kept in the app's default preferences. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		// A missing key gives STREAM; a stored string that names no PlayerType constant makes
		// valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
