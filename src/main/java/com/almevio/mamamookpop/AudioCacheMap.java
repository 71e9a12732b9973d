/*
 * Keeps per-URI download status (state, downloaded flag, progress, file name) in insertion order
 * and persists it to a versioned binary file. Setters change an entry under the map's monitor,
 * creating it on demand. When something changed, they report the entry's current state to
 * statusListener. File reads and writes in load and save are serialized by one class-wide lock.
 * Download file paths are derived from a hash of the key, so the same URI always maps to the same
 * file in the cache directory.
 */
package com.almevio.mamamookpop;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Track source URI (key) to CacheItem. Thread-safe: every access locks the map; listeners are
 * called after the lock is released.
 */
public class AudioCacheMap {
	/**
	 * Receives the key and path of a deleted cache file and whether the deletion succeeded.
	 */
	public interface MapListener {
		void onFileDeleted(String key, String path, boolean successful);
	}

	/** Shared placeholder, compared by ==. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * read rejects any file whose leading int differs, so changing the layout produced by write
	 * means raising this number.
	 */
	private static final int FILE_VERSION = 1;
	/** Loader, saver and updater read and write map files one at a time. */
	private static final Object FILE_LOCK = new Object();

	/**
	 * Volatile so a listener assigned from another thread is seen without taking the map's lock.
	 */
	volatile MapListener mapListener;
	/**
	 * notifyChanged reads this once into a local, so a listener swapped during a call is either
	 * used whole or not at all.
	 */
	volatile CacheHandle.StatusListener statusListener;
	/**
	 * Guarded by this object's monitor. LinkedHashMap keeps insertion order, which snapshot and
	 * therefore the saved file follow.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(MapListener listener) {
		mapListener = listener;
	}

	public boolean contains(String key) {
		synchronized (this) {
			return items.containsKey(key);
		}
	}

	/** A copy of the entry, or CacheItem.empty() if there is none. */
	public CacheItem getItem(String key) {
		synchronized (this) {
			CacheItem item = items.get(key);
			return null != item ? item.copy() : CacheItem.empty();
		}
	}

	public CacheItem.CacheState getState(String key) {
		synchronized (this) {
			CacheItem item = items.get(key);
			// An unknown key reads as NONE without creating an entry.
			return null != item ? item.state : CacheItem.CacheState.NONE;
		}
	}

	public boolean isDownloaded(String key) {
		synchronized (this) {
			CacheItem item = items.get(key);
			// Unknown keys count as not downloaded.
			return null != item && item.downloaded;
		}
	}

	/** The key might be downloaded: an http or https URI. */
	public boolean isDownloadable(String key) {
		if (null == key) {
			return false;
		}
		String lower = key.toLowerCase();
		return (lower.startsWith("http://") && lower.length() > 7) || (lower.startsWith("https://") && lower.length() > 8);
	}

	public void setState(String key, CacheItem.CacheState state) {
		// changed stays null when the stored value already matches, so notifyChanged sends
		// nothing; otherwise it holds the entry's state after the write. Example: setState(k,
		// QUEUED) twice in a row notifies once.
		CacheItem.CacheState changed = null;
		synchronized (this) {
			CacheItem item = items.get(key);
			// A missing entry always counts as a change, so the first call for a key creates the
			// entry and notifies.
			if (null == item || item.state != state) {
				item = getOrCreate(key);
				item.state = state;
				changed = item.state;
			}
		}
		// Called outside the synchronized block, so a listener that calls back into this map, or
		// blocks, does not run while the map's lock is held.
		notifyChanged(key, changed);
	}

	public void setDownloaded(String key, boolean downloaded) {
		// Listeners receive the entry's state, not the flag, so a change of downloaded is reported
		// with whatever state the entry already has.
		CacheItem.CacheState changed = null;
		synchronized (this) {
			CacheItem item = items.get(key);
			if (null == item || item.downloaded != downloaded) {
				item = getOrCreate(key);
				item.downloaded = downloaded;
				changed = item.state;
			}
		}
		notifyChanged(key, changed);
	}

	public void setProgress(String key, int progress) {
		CacheItem.CacheState changed = null;
		synchronized (this) {
			CacheItem item = items.get(key);
			// Progress is stored as given; no range is enforced here.
			if (null == item || item.progress != progress) {
				item = getOrCreate(key);
				item.progress = progress;
				changed = item.state;
			}
		}
		notifyChanged(key, changed);
	}

	/** The entry's file (a relative name resolved in the cache directory), else createPath(key); never null. */
	public String getPath(String key) {
		String fileName;
		synchronized (this) {
			CacheItem item = items.get(key);
			// A missing entry and an empty or null file name both fall through to createPath.
			fileName = null != item ? item.fileName : "";
		}
		if (null != fileName && fileName.length() > 0) {
			return resolvePath(fileName);
		}
		return createPath(key);
	}

	/** A cached file name as a path: an absolute name as it is, else the name in the cache directory. */
	public String resolvePath(String fileName) {
		// Example: /sdcard/song.mp3 is returned unchanged, while song.mp3 becomes song.mp3 inside
		// the cache directory.
		if (new File(fileName).isAbsolute()) {
			return fileName;
		}
		return new File(getCacheDirectory(), fileName).getPath();
	}

	public void setPath(String key, String path) {
		// Null is stored as an empty string, so the equals test below has a non-null receiver and
		// write always has a string to write.
		String value = null != path ? path : "";
		CacheItem.CacheState changed = null;
		synchronized (this) {
			CacheItem item = items.get(key);
			if (null == item || !value.equals(item.fileName)) {
				item = getOrCreate(key);
				item.fileName = value;
				changed = item.state;
			}
		}
		notifyChanged(key, changed);
	}

	/**
	 * Where a download of key goes: the cache directory, a stable hash of the key and the URL's
	 * extension. Depends only on the key and the cache directory; "" if either is missing.
	 */
	public String createPath(String key) {
		String dir = getCacheDirectory();
		if (null == key || key.length() == 0 || dir.length() == 0) {
			return "";
		}
		return new File(dir, hash(key) + extension(key)).getPath();
	}

	public String getCacheDirectory() {
		return CacheSettings.getCacheDirectory();
	}

	/** Copies other's entries into this map; other wins on the same key. */
	public void merge(AudioCacheMap other) {
		// Merging with itself or null does nothing. other's snapshot is taken before this map is
		// locked, so the two monitors are never held together and two maps merging into each other
		// cannot deadlock.
		if (null == other || other == this) {
			return;
		}
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// put replaces an existing entry outright, so this map's state, progress and file
				// name for that key are lost. No listener is notified for merged entries.
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Reads the map file filename from the app's private files; FileNotFoundException if there is none. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		// FILE_LOCK is shared by all instances, so a save from another thread cannot interleave
		// with this read.
		synchronized (FILE_LOCK) {
			// openFileInput throws FileNotFoundException when the file is missing.
			// AudioCacheLoader reports that as FILE_NOT_FOUND, and AudioCacheUpdater turns it into
			// a new empty map.
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				return read(in);
			} finally {
				// The stream is closed even when read throws, and the read exception still reaches
				// the caller.
				in.close();
			}
		}
	}

	/** Writes this map to the file filename in the app's private files. */
	void save(Context context, String filename) throws IOException {
		synchronized (FILE_LOCK) {
			// MODE_PRIVATE replaces any existing content, so each save rewrites the whole map.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				write(out);
			} finally {
				out.close();
			}
		}
	}

	/** Writes the map: int version, int count, then per entry UTF key, UTF fileName, boolean downloaded, UTF state, int progress. */
	void write(DataOutputStream out) throws IOException {
		// The snapshot is taken under the map's lock, but the writing happens outside it, so
		// setters are not held up by disk I/O.
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		out.writeInt(FILE_VERSION);
		out.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> entry : entries) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// writeUTF cannot take null, hence the empty string for a missing name. A string
			// longer than 65535 encoded bytes makes it throw UTFDataFormatException.
			out.writeUTF(null != item.fileName ? item.fileName : "");
			out.writeBoolean(item.downloaded);
			// State is stored by enum name, so reordering the enum keeps old files readable, while
			// renaming a constant makes read fall back to NONE.
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
		out.flush();
	}

	/** Reads a map written by write(). An unknown state becomes NONE; DOWNLOADING, which cannot survive a restart, becomes QUEUED. */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		// Fields must be read in exactly the order write produces them. A version mismatch fails
		// before any entry is read.
		int version = in.readInt();
		if (version != FILE_VERSION) {
			throw new IOException("Unknown cache map version " + version);
		}
		// A negative count makes the loop run zero times. A truncated file ends in EOFException,
		// which is an IOException.
		int count = in.readInt();
		AudioCacheMap map = new AudioCacheMap(null);
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.fileName = in.readUTF();
			item.downloaded = in.readBoolean();
			String state = in.readUTF();
			item.progress = in.readInt();
			try {
				item.state = CacheItem.CacheState.valueOf(state);
			} catch (IllegalArgumentException e) {
				item.state = CacheItem.CacheState.NONE;
			}
			if (item.state == CacheItem.CacheState.DOWNLOADING) {
				item.state = CacheItem.CacheState.QUEUED;
			}
			// Entries go straight into items without locking or notifying, because this map is
			// still local to read. A duplicate key keeps the later value at the first one's
			// position.
			map.items.put(key, item);
		}
		return map;
	}

	private List<Map.Entry<String, CacheItem>> snapshot() {
		synchronized (this) {
			// The list is built under the lock, so iteration never sees a concurrent put, and
			// callers then use it after the lock is released.
			List<Map.Entry<String, CacheItem>> list = new ArrayList<>(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				list.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
			}
			return list;
		}
	}

	/**
	 * Callers must hold this map's monitor; every setter calls it inside its synchronized block.
	 */
	private CacheItem getOrCreate(String key) {
		CacheItem item = items.get(key);
		if (null == item) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyChanged(String key, CacheItem.CacheState state) {
		CacheHandle.StatusListener listener = statusListener;
		// A null state means nothing changed, so no call is made.
		if (null != state && null != listener) {
			listener.onStatusChanged(key, state);
		}
	}

	private static String hash(String key) {
		try {
			// SHA-1 over the UTF-8 key gives 20 bytes, written as 40 lowercase hex digits, so the
			// same key always maps to the same file name.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// b & 0xff yields 0 to 255, so every byte prints as exactly two digits; for
				// example, -1 prints as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Used only if SHA-1 is unavailable: the hex form of String.hashCode, up to 8 digits,
			// which different keys can share.
			return Integer.toHexString(key.hashCode());
		}
	}

	/** ".ext" of the URL's last path segment (query and fragment ignored), or "" if it has none of 1 to 5 letters or digits. */
	private static String extension(String key) {
		String path = key;
		// The fragment is cut first, so a '?' inside the fragment cannot shorten the path.
		int cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		// lastIndexOf gives -1 when there is no slash, so adding 1 keeps the whole string as the
		// name.
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		String ext = name.substring(dot + 1);
		if (ext.length() == 0 || ext.length() > 5) {
			return "";
		}
		for (int i = 0; i < ext.length(); i++) {
			if (!Character.isLetterOrDigit(ext.charAt(i))) {
				return "";
			}
		}
		return "." + ext.toLowerCase();
	}
}
