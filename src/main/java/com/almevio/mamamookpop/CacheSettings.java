/*
 * Keeps the application context and the audio cache directory in static fields. The on/off
 * settings are read from the private "CacheSettings" preferences file, and every flag defaults to
 * true. isEnabled additionally needs the directory, so before init only isAutoDownloadEnabled can
 * report true.
 */
package com.almevio.mamamookpop;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Static cache settings and the audio cache directory. init(Context) must run once (AndromoActivity
 * does it in onCreate, AudioCacheService in its own); before that the cache directory is unknown and
 * caching counts as off.
 */
public final class CacheSettings {
	private static volatile Context appContext;
	private static volatile String cacheDirectory = "";

	private CacheSettings() {
	}

	/** Remembers the application context and picks the cache directory: external files dir/audio, else the internal cache dir. */
	public static void init(Context context) {
		Context app = context.getApplicationContext();
		// Some contexts return no application context; the given context is then used itself.
		if (null == app) {
			app = context;
		}
		// getExternalFilesDir returns null when external storage is unavailable, and the internal
		// cache dir is used instead.
		File dir = app.getExternalFilesDir(null);
		if (null != dir) {
			dir = new File(dir, "audio");
		} else {
			dir = app.getCacheDir();
		}
		cacheDirectory = dir.getPath();
		appContext = app;
	}

	/** The directory downloaded audio files go to; "" before init. */
	public static String getCacheDirectory() {
		return cacheDirectory;
	}

	/** Cached files can be used: the cache directory is known and the "cache_enabled" setting (default true) is on. */
	public static boolean isEnabled() {
		return cacheDirectory.length() > 0 && getBoolean("cache_enabled");
	}

	/** Entries left QUEUED may be downloaded again: the "auto_download" setting, default true. */
	public static boolean isAutoDownloadEnabled() {
		return getBoolean("auto_download");
	}

	private static boolean getBoolean(String name) {
		Context context = appContext;
		if (null == context) {
			// Before init, every setting reads as true.
			return true;
		}
		SharedPreferences prefs = context.getSharedPreferences("CacheSettings", Context.MODE_PRIVATE);
		return prefs.getBoolean(name, true);
	}
}
