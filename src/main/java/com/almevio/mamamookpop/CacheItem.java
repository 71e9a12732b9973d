/*
 * Holds the mutable cache state of one track; copy() gives a snapshot detached from later changes.
 */
package com.almevio.mamamookpop;

/**
 * One entry of an AudioCacheMap: the state of a track's cached file.
 */
public class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * The state mixes download states with playback states.
	 */
	public CacheState state = CacheState.NONE;
	/** The file is fully downloaded. */
	public boolean downloaded;
	/** The cached file: a name in the cache directory, or an absolute path. */
	public String fileName = "";
	/** Saved playback position. */
	public int progress;

	/** A fresh item: NONE, not downloaded, no file, position 0. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		// A new object is returned, so changing the copy leaves the original untouched.
		CacheItem item = new CacheItem();
		item.state = state;
		item.downloaded = downloaded;
		item.fileName = fileName;
		item.progress = progress;
		return item;
	}
}
