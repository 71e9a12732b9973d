/*
 * Answers player settings for the app. The context argument is never read, so every caller gets
 * the same player type.
 */
package com.almevio.mamamookpop;

import android.content.Context;

/**
 * App-wide player preferences.
 */
public class PodcastPreferences {
	/** The player type to use; the app has only STREAM. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
