/*
 * Handles only the SET_DOWNLOADED action, one intent at a time on the IntentService thread. It
 * writes the new path, the downloaded flag and the DOWNLOADED state into the map, then saves it.
 * The file is brought up to date even when no map for it is registered. A registered map is
 * changed in place, so its status listener hears each change.
 */
package com.almevio.mamamookpop;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map file that owns it (extra AUDIO_CACHE_FILENAME): the
 * registered map if there is one, else the file's content. Broadcasts SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started with startForegroundService, so it
 * enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 504202;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions and a null intent are dropped without any broadcast.
		if (null == intent || !"com.almevio.mamamookpop.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.almevio.mamamookpop.extra.KEY");
		String path = intent.getStringExtra("com.almevio.mamamookpop.extra.PATH");
		String result = "ERROR";
		// Without a file name or key nothing is written, and ERROR is broadcast with whatever KEY
		// was given, possibly null.
		if (null != filename && filename.length() > 0 && null != key && key.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (null == map) {
					try {
						// A map loaded from disk is not registered with AudioCacheService; it is
						// only used to rewrite the file.
						map = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException e) {
						// A missing file starts an empty map, so the first finished download
						// creates the file. Other read errors end in ERROR.
						map = new AudioCacheMap(null);
					}
				}
				// Path first, then the flag, then the state, so a status listener receiving
				// DOWNLOADED finds the path and flag already set. Each call that changes something
				// notifies with the entry's state at that moment, so one key can produce up to
				// three notifications.
				map.setPath(key, path);
				map.setDownloaded(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				// The file is saved even when nothing changed, such as when the same path is
				// reported twice.
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent localIntent = new Intent("com.almevio.mamamookpop.AudioCacheUpdater.broadcast." + result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.almevio.mamamookpop.extra.KEY", key);
		// Only a SAVED broadcast carries PATH, AUTOPLAY and AUTOPLAY_INTENT; an ERROR receiver
		// gets only KEY.
		if ("SAVED".equals(result)) {
			localIntent.putExtra("com.almevio.mamamookpop.extra.PATH", path);
			localIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", intent.getBooleanExtra("com.almevio.mamamookpop.extra.AUTOPLAY", false));
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT");
			// The PendingIntent is added only when the starting intent had one, so receivers must
			// allow for it being absent.
			if (null != autoplayIntent) {
				localIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
