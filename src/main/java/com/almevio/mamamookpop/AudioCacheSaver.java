/*
 * The map to write must already be registered with AudioCacheService under the same name the file
 * gets; with none registered, nothing is written and ERROR is broadcast. Intents are handled one
 * at a time on the IntentService worker thread, with the foreground notification up while the
 * service runs.
 */
package com.almevio.mamamookpop;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under the extra FILENAME (AudioCacheService.getCache) to that file and
 * broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService, so it enters the
 * foreground at once.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Differs from AudioCacheUpdater's id, so the two services running together each keep their
	 * own notification.
	 */
	private static final int NOTIFICATION_ID = 504201;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in onCreate, before any intent is handled, because a service started with
		// startForegroundService must call startForeground soon after starting or the system stops
		// the app.
		startForeground(NOTIFICATION_ID, buildNotification(this));
	}

	/** The notification the saver and the updater show while they run in the foreground. */
	static Notification buildNotification(Context context) {
		// Built for channel id audio_cache, which must already exist for the notification to show.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.FILENAME");
		// A null filename is passed straight to getCache; a null map from it means ERROR.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (null != map) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent localIntent = new Intent("com.almevio.mamamookpop.AudioCacheSaver.broadcast." + result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.almevio.mamamookpop.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
