/*
 * A marker type for cache handles, with a listener for per-entry cache state changes.
 */
package com.almevio.mamamookpop;

/**
 * The type of the screens' cache handle fields; AudioCacheService implements it.
 */
public interface CacheHandle {
	/** Told about every change of an entry in the current AudioCacheMap. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
