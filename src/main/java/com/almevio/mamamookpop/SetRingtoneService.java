/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * folder and type extras, and setSound opens the bytes through openSource. setSound then writes
 * them either through a new MediaStore row (API 29 and up) or into a file in the public directory,
 * whose row it then finds or creates. Finally RingtoneManager points the chosen default at that
 * row. Any IOException or RuntimeException turns into the failure toast and the ERROR broadcast,
 * and success gives the done toast and RINGTONE_SET.
 */
package com.almevio.mamamookpop;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an audio item the default ringtone, notification sound or alarm sound: copies it (bundled
 * asset, cached download or remote file) into the public Ringtones, Notifications or Alarms
 * directory, adds it to the MediaStore and sets it as the default of that type. The user is told by
 * a toast; the activities get the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * Holds a RingtoneManager TYPE_* value. A missing extra means TYPE_RINGTONE, and any other
	 * unknown value gets the Ringtones directory and the ringtone label.
	 */
	static final String EXTRA_RINGTONE_TYPE = "com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Both broadcasts carry CATEGORY_DEFAULT and no extras, so a receiver's filter must include
	 * that category to match.
	 */
	static final String BROADCAST_RINGTONE_SET = "com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.almevio.mamamookpop.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An IntentService can be handed a null intent after a restart; nothing is shown or
		// broadcast then.
		if(null == intent){
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// done stays false when the item extra is missing, so a missing item still ends in the
		// failure toast and the ERROR broadcast.
		boolean done = false;
		if(null != item){
			try {
				setSound(item, folder, type);
				done = true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		// The toast names the item by its title, or by its uri when the title is empty; with no
		// item the name is "".
		String title = (null == item) ? "" : (item.title.length() > 0 ? item.title : item.uri);
		// The format string gets the item name and the localized type label chosen by getTypeName.
		toast(getString(done ? R.string.ringtone_set_done : R.string.ringtone_set_failed, title, getString(getTypeName(type))));
		Intent broadcast = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Copies the item into the public directory of its type, adds it to the MediaStore and makes it the default. */
	private void setSound(AudioItem item, String folder, int type) throws IOException {
		String directoryName = getDirectoryName(type);
		// The file name is the uri's last path segment, e.g. "sounds/bell.mp3" gives "bell.mp3"; a
		// uri with no path falls back to "sound".
		String name = Uri.parse(item.uri).getLastPathSegment();
		if(null == name){
			name = "sound";
		}
		// The MIME type is guessed from the name's extension; an unknown or missing extension
		// falls back to audio/mpeg below.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (null != mimeType) ? mimeType : "audio/mpeg");
		// For the three known types exactly one IS_* flag is true, so the row is marked only as
		// its own kind and never as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri soundUri = null;
		// The source is opened before either branch, so each branch must close in on every failure
		// path; copy closes it on success.
		InputStream in = openSource(item, folder);
		if(Build.VERSION.SDK_INT >= 29){
			// Scoped storage: the MediaStore creates the file in the public directory and the bytes
			// are written through it.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
			try {
				soundUri = getContentResolver().insert(contentUri, values);
				if(null == soundUri){
					throw new IOException("MediaStore insert failed for " + name);
				}
			} finally {
				// in is closed here only when the insert failed; on success it stays open for the
				// copy below.
				if(null == soundUri){
					in.close();
				}
			}
			boolean copied = false;
			try {
				// copy closes both streams. If opening the output stream or the copy throws, the
				// new and incomplete row is deleted, so no empty entry stays in the MediaStore.
				copy(in, getContentResolver().openOutputStream(soundUri));
				copied = true;
			} finally {
				if(!copied){
					in.close();
					getContentResolver().delete(soundUri, null, null);
				}
			}
		}else{
			// Before API 29 the file is written straight into the public directory. The result of
			// mkdirs is not checked, so a directory that cannot be made shows up as the
			// FileOutputStream failing.
			File directory = Environment.getExternalStoragePublicDirectory(directoryName);
			directory.mkdirs();
			File file = new File(directory, name);
			boolean copied = false;
			try {
				copy(in, new FileOutputStream(file));
				copied = true;
			} finally {
				if(!copied){
					in.close();
					// A partly written file is removed, so a later attempt does not find a broken
					// file under the same name.
					file.delete();
				}
			}
			// A file set before keeps its row, which is updated; a new file gets a new row.
			String path = file.getAbsolutePath();
			// Only the first matching row is used, and a null cursor is handled like no match.
			Cursor cursor = getContentResolver().query(contentUri, new String[]{ BaseColumns._ID }, MediaStore.MediaColumns.DATA + "=?", new String[]{ path }, null);
			if(null != cursor){
				try {
					if(cursor.moveToFirst()){
						soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
					}
				} finally {
					cursor.close();
				}
			}
			if(null != soundUri){
				getContentResolver().update(soundUri, values, null, null);
			}else{
				// DATA is set only for a new row; the update leaves the existing row's path as it
				// is.
				values.put(MediaStore.MediaColumns.DATA, path);
				soundUri = getContentResolver().insert(contentUri, values);
			}
			// A null uri from the insert is turned into an IOException, so the caller reports
			// failure.
			if(null == soundUri){
				throw new IOException("MediaStore insert failed for " + path);
			}
		}
		// Runs only once a row exists and holds the bytes. type picks which default is changed:
		// ringtone, notification or alarm.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
	}

	/** The bundled asset at folder/uri, the cached download of a remote uri, the remote uri itself, or a local file. */
	private InputStream openSource(AudioItem item, String folder) throws IOException {
		if(item.isAsset()){
			// An asset uri is relative to the assets root and is prefixed by folder when folder is
			// non-empty, e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
			return getAssets().open((null == folder || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
		}
		if(item.isRemote()){
			// A remote item that already has a cached copy is read from disk. Otherwise it is
			// streamed from the network on this worker thread.
			String cachedPath = AudioService.getCachedPath(item.uri);
			if(null != cachedPath){
				return new FileInputStream(cachedPath);
			}
			return new URL(item.uri).openStream();
		}
		// An item that is neither an asset nor remote is read as a local file path.
		return new FileInputStream(item.uri);
	}

	/** Copies in to out and closes both. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			// Streams in 8 KB chunks, so a file of any size is copied without holding it all in
			// memory.
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1){
				out.write(buffer, 0, count);
			}
		} finally {
			// The nested finally closes in even when closing out throws.
			try {
				out.close();
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Maps the ringtone type to a public directory name, which is also the RELATIVE_PATH on API 29
	 * and up; unknown types go to Ringtones.
	 */
	private static String getDirectoryName(int type) {
		switch(type){
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Returns the string resource id of the type's label for the toast text; unknown types read as
	 * ringtone.
	 */
	private static int getTypeName(int type) {
		switch(type){
			case RingtoneManager.TYPE_NOTIFICATION:
				return R.string.notification_sound;
			case RingtoneManager.TYPE_ALARM:
				return R.string.alarm_sound;
			default:
				return R.string.ringtone;
		}
	}

	private void toast(final String message) {
		// onHandleIntent runs on a worker thread, so the Toast is built and shown from the main
		// looper. The application context is used because the service may already be destroyed
		// when the post runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
