/*
 * Reads a bundled asset's tags on a background thread. doInBackground points a
 * MediaMetadataRetriever at the asset and hands it to readTags. The retriever is always released
 * and the descriptor always closed, whether the read succeeds or fails. onPostExecute passes the
 * result to the listener unless the task was cancelled.
 */
package com.almevio.mamamookpop;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and hands them to the listener on the UI thread
 * (null when they could not be read).
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to the asset's own region of the shared file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// Already read or failed; nothing to do.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		if (!isCancelled()) {
			listener.onTrackInfo(result);
		}
	}
}
