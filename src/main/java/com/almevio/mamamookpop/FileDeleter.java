/*
 * Deletes the given paths on a background thread and reports to the callback, on the main thread,
 * whether all of them are gone.
 */
package com.almevio.mamamookpop;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background; the result is true only if every file is gone afterwards.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// The return value is ignored; only the existence check counts, so a path that never
			// existed counts as deleted.
			file.delete();
			if (file.exists()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// onPostExecute runs on the main thread, so the callback may touch views.
		if (null != callback) {
			callback.onDeleted(result);
		}
	}
}
