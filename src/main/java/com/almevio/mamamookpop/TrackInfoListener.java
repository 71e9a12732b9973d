package com.almevio.mamamookpop;

/**
 * Receives the tags read by an {@link AssetInfoTask} or a {@link FileInfoTask}, on the UI thread.
 */
interface TrackInfoListener {
	/** @param trackInfo the tags read, or null when the file could not be read */
	void onTrackInfo(TrackInfo trackInfo);
}
