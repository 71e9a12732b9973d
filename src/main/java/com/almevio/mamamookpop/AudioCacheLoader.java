/*
 * Runs on the IntentService worker thread, one intent at a time. The loaded map is registered with
 * AudioCacheService before the broadcast goes out, so a receiver of LOADED can fetch it by the
 * FILENAME it gets.
 */
package com.almevio.mamamookpop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a map file (extra FILENAME) into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache and then broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns at once and sends no broadcast at all.
		if (null == intent) {
			return;
		}
		String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.almevio.mamamookpop.extra.MERGE_AND_DELETE", false);
		String result;
		// A missing or empty name is reported as ERROR without touching any file. The broadcast
		// then carries that null or empty FILENAME.
		if (null == filename || filename.length() == 0) {
			result = "ERROR";
		} else {
			try {
				AudioCacheMap map = AudioCacheMap.load(this, filename);
				// The service's LOADED handling looks the map up under this name.
				AudioCacheService.putCache(filename, map);
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The action is the fixed prefix plus the result, e.g. ending in broadcast.LOADED.
		// Receivers match the full action and the default category.
		Intent localIntent = new Intent("com.almevio.mamamookpop.AudioCacheLoader.broadcast." + result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.almevio.mamamookpop.extra.FILENAME", filename);
		localIntent.putExtra("com.almevio.mamamookpop.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
