/*
 * Base AsyncTask for tag lookups, with no progress type. Subclasses share readTags, which turns a
 * prepared MediaMetadataRetriever into a TrackInfo, and release, which frees the retriever
 * afterwards.
 */
package com.almevio.mamamookpop;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info lookups, so that one field can hold and cancel any of them.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/** Reads title, artist, album and year from a retriever whose data source is set. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		return new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		// Swallows the IOException that release() declares, so callers can release from a finally
		// block without handling it.
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing more can be done with it.
		}
	}
}
