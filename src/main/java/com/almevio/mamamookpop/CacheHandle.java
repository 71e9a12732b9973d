package com.almevio.mamamookpop;

import android.app.PendingIntent;

/**
 * What a client may do with the audio cache; AudioCacheService implements it.
 */
public interface CacheHandle {
	/** Told about every change of an entry in the current AudioCacheMap. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	CacheItem getItem(String key);
	boolean isDownloaded(String key);
	boolean isDownloadable(String key);
	String getPath(String key);
	boolean download(String key);
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String key);
	boolean deleteItem(String key);
	void setState(String key, CacheItem.CacheState state);
	void setDownloaded(String key, boolean downloaded);
	void setProgress(String key, int progress);
}
