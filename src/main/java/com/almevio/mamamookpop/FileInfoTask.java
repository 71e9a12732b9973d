package com.almevio.mamamookpop;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file (a path or a file:// uri) or of an http(s) URL and hands them
 * to the listener on the UI thread (null when they could not be read).
 */
class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs in finally, so the retriever is released after both a successful read and a
			// failure.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		if (!isCancelled()) {
			listener.onTrackInfo(result);
		}
	}
}
