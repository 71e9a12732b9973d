/*
 * Holds a fixed copy of the tracks plus mutable playback fields: the current index, the shuffle
 * and repeat modes, and a shuffled array of row indexes. next() and previous() walk the play
 * order. That order is the shuffled array only in SHUFFLE mode and only while its length matches;
 * otherwise it is 0..n-1. PlaylistExpander collects items from string arrays or RSS feeds and
 * builds the list. PlaylistLoader writes the list to a private JSON file and reads it back in two
 * calls, open() then readPlaylist().
 */
package com.almevio.mamamookpop;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks shown by one screen and played by the AudioService. Rows are always in
 * display order; shuffling changes only the play order that next() and previous() follow.
 * Built on a worker thread, then shared by the UI and the service.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistOrigin { AUTOMATIC }

	/**
	 * MANUAL: the next/previous buttons. COMPLETED: the service moves on after a track ended.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * Shared by every list for shuffle(); java.util.Random may be used from several threads.
	 */
	private static final Random RANDOM = new Random();

	/** The activity class name; the service uses it to find the owning screen. */
	public String id;
	/** The asset sub-folder that asset item paths are relative to. */
	public String folder;
	/**
	 * Null when a loaded file has no origin key.
	 */
	public PlaylistOrigin origin;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Never null; runtime only (not saved). */
	public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	public String creator;
	public String location;
	public String annotation;
	public String image;

	/**
	 * An unmodifiable copy of the caller's list, so size() never changes for this object and later
	 * changes to the source list do not show.
	 */
	private final List<AudioItem> items;
	/** Row indexes in play order, used while shuffleMode is SHUFFLE. */
	private volatile int[] order;
	/**
	 * -1 means no current item. setCurrentIndex does not check the range, so getItem and
	 * getCurrentItem return null for any out-of-range value.
	 */
	private volatile int currentIndex = -1;

	Playlist(String id, String folder, List<AudioItem> items) {
		this.id = id;
		this.folder = folder;
		this.items = Collections.unmodifiableList(new ArrayList<>(items));
		// The order starts as the identity, so switching to SHUFFLE before any shuffle() still
		// plays in display order.
		this.order = identityOrder(this.items.size());
	}

	/**
	 * Called at the start of every handover to the service. Nothing needs preparing.
	 */
	public static void prepare() {
	}

	/**
	 * True if any track type is expandable. Reads resources only, so it is safe on the main
	 * thread. Note the argument order: types, then files.
	 */
	public static boolean isExpandable(Context c, int trackTypesResId, int filesResId) {
		for (String type : c.getResources().getStringArray(trackTypesResId)) {
			// Returns at the first expandable type; an empty array gives false.
			if (AudioItem.TrackType.parse(type).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int i) {
		return i == currentIndex;
	}

	public String getUri(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem it) {
		for (int i = 0; i < items.size(); i++) {
			// Linear scan with isSameAs; duplicates resolve to the lowest row, and no match gives
			// -1.
			if (items.get(i).isSameAs(it)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Every item's uri must be non-null; a null argument just matches nothing and gives
			// -1.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same logical list (same screen and folder), whichever instance and items it holds.
	 */
	public boolean isSamePlaylist(Playlist p) {
		// equal() is null-safe, so two lists with null folders still count as the same.
		return p != null && equal(id, p.id) && equal(folder, p.folder);
	}

	/**
	 * Identity: the other side holds this exact object.
	 */
	public boolean isEqualTo(Object o) {
		return this == o;
	}

	/**
	 * True for this object, or for a list with the same items in the same play order.
	 */
	public boolean hasSameOrder(Playlist p) {
		if (p == this) {
			return true;
		}
		if (p == null || p.size() != size()) {
			return false;
		}
		// Compares the uri at each play position, not rows; e.g. rows [a,b] shuffled to order
		// [1,0] match rows [b,a] in display order.
		int[] mine = playOrder();
		int[] theirs = p.playOrder();
		for (int k = 0; k < mine.length; k++) {
			if (!items.get(mine[k]).uri.equals(p.items.get(theirs[k]).uri)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new random play order that starts with the current item, so playing on from it
	 * visits every other item once.
	 */
	public synchronized void shuffle() {
		int[] newOrder = identityOrder(items.size());
		// Fisher–Yates: each k from the end swaps with a random j in 0..k, so every permutation is
		// equally likely.
		for (int k = newOrder.length - 1; k > 0; k--) {
			int j = RANDOM.nextInt(k + 1);
			int t = newOrder[k];
			newOrder[k] = newOrder[j];
			newOrder[j] = t;
		}
		// Read once into a local, because setCurrentIndex writes the volatile field without taking
		// this lock.
		int current = currentIndex;
		if (isValidIndex(current)) {
			for (int k = 0; k < newOrder.length; k++) {
				if (newOrder[k] == current) {
					// Swaps the current row to the front; e.g. order [2,0,1] with current 1
					// becomes [1,0,2].
					newOrder[k] = newOrder[0];
					newOrder[0] = current;
					break;
				}
			}
		}
		// Published in one write of the volatile field, so readers see either the whole old array
		// or the whole new one.
		order = newOrder;
	}

	/**
	 * Moves to the next item in play order and returns the new current index. MANUAL ignores
	 * ONE_TRACK; COMPLETED keeps the index for ONE_TRACK. At the end, ALL_TRACKS wraps; otherwise
	 * MANUAL stays on the last item and COMPLETED returns -1 (the index is left unchanged).
	 */
	public synchronized int next(AdvanceReason r) {
		int n = items.size();
		// An empty list returns -1 for both reasons and leaves currentIndex untouched.
		if (n == 0) {
			return -1;
		}
		// Repeat-one applies only after a track ended and only with a valid current item;
		// otherwise the method advances normally.
		if (r == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int[] playOrder = playOrder();
		// position is -1 when nothing is current, so position + 1 is 0 and play starts at the head
		// of the play order.
		int position = positionOf(playOrder, currentIndex);
		// e.g. n=3, display order, current 2: MANUAL with OFF stays on 2 and returns 2, COMPLETED
		// with OFF returns -1, and ALL_TRACKS moves to 0.
		if (position + 1 < n) {
			currentIndex = playOrder[position + 1];
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[0];
		}
		else if (r == AdvanceReason.COMPLETED) {
			return -1;
		}
		return currentIndex;
	}

	/**
	 * Moves back one step in play order; wraps to the last item only for ALL_TRACKS.
	 */
	public synchronized int previous() {
		int n = items.size();
		if (n == 0) {
			return -1;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex);
		if (position > 0) {
			currentIndex = playOrder[position - 1];
		}
		else if (position < 0) {
			currentIndex = playOrder[0];
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[n - 1];
		}
		// At the first position without ALL_TRACKS, currentIndex is unchanged and returned as it
		// is.
		return currentIndex;
	}

	private int[] playOrder() {
		// Reads the volatile field once, so the length check and the returned array refer to the
		// same array.
		int[] shuffled = order;
		// Falls back to display order when not shuffling or when the stored order has another
		// length; the fallback is a new array on every call.
		return shuffleMode == ShuffleMode.SHUFFLE && shuffled.length == items.size() ? shuffled : identityOrder(items.size());
	}

	/**
	 * Position of a row in the given play order, or -1 when it is absent, as for index -1.
	 */
	private static int positionOf(int[] playOrder, int index) {
		for (int k = 0; k < playOrder.length; k++) {
			if (playOrder[k] == index) {
				return k;
			}
		}
		return -1;
	}

	private static int[] identityOrder(int n) {
		int[] result = new int[n];
		for (int k = 0; k < n; k++) {
			result[k] = k;
		}
		return result;
	}

	private static boolean equal(String a, String b) {
		// Null-safe string equality; two nulls count as equal.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Builds a Playlist from the four parallel string arrays (files, titles, descriptions, track
	 * types). expand() may fetch feeds over the network (worker thread); addTracks() does not.
	 */
	public static class PlaylistExpander {
		/**
		 * Used for both connect and read on each feed request.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		public String id;
		public String folder;
		public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String creator;
		public String location;
		public String annotation;
		public String image;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because cancel() and the state queries may run on other threads while expand()
		 * works.
		 */
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean running;

		/**
		 * Leaves id and folder null; the Context is not kept.
		 */
		public PlaylistExpander(Context c) {
		}

		public PlaylistExpander(String id, String folder) {
			this.id = id;
			this.folder = folder;
		}

		/**
		 * Adds one item per entry; an expandable entry is fetched and adds one item per feed
		 * entry. A failed fetch skips that entry.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Set before any work and never cleared, so build() treats an empty result from
			// expand() as failure.
			started = true;
			running = true;
			try {
				// Cancellation is checked once per entry here and once per parser event in
				// readFeed, not during a blocking read.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i));
					if (type.isExpandable()) {
						try {
							// The feed's own items go in at this entry's place in the list; the
							// entry's title and description are not used.
							readFeed(files[i]);
						}
						catch (IOException e) {
							// Both exceptions are only printed, so a bad feed drops its entry and
							// the loop goes on.
							e.printStackTrace();
						}
						catch (XmlPullParserException e) {
							e.printStackTrace();
						}
					}
					else {
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
				}
			}
			finally {
				// Cleared in finally, so isRunning() turns false even when a RuntimeException
				// escapes.
				running = false;
			}
			return this;
		}

		/**
		 * Adds one item per entry of the four arrays, without network.
		 */
		public PlaylistExpander addTracks(Context c, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = c.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);
			// Always iterates over files; shorter titles, descriptions or types arrays yield empty
			// strings through at().
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(trackTypes, i))));
			}
			return this;
		}

		/**
		 * Returns null when expand() produced no items. A list never expanded (a skeleton handed
		 * to a manager) may be empty.
		 */
		public Playlist build() {
			// Only a list that went through expand() and got no items returns null. After
			// addTracks() alone, started is false, so an empty list is still built.
			if (started && items.isEmpty()) {
				return null;
			}
			// The Playlist constructor copies items, so later adds to this expander do not change
			// the built list.
			Playlist result = new Playlist(id, folder, items);
			result.origin = origin;
			result.shuffleMode = shuffleMode;
			result.repeatMode = repeatMode;
			result.creator = creator;
			result.location = location;
			result.annotation = annotation;
			result.image = image;
			return result;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}

		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// A non-200 code becomes an IOException, which expand() prints before skipping
					// the entry.
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration or its default.
				parser.setInput(in, null);
				String uri = null;
				String title = "";
				String description = "";
				boolean inItem = false;
				int event = parser.getEventType();
				// Stops early on cancel; items already added stay in the list.
				while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
					// getName() is null for text events, so the tag comparisons below simply fail
					// for them.
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							inItem = true;
							// Each new item resets the fields, so values from the previous item
							// never carry over.
							uri = null;
							title = "";
							description = "";
						}
						else if (inItem && "enclosure".equals(name)) {
							// Only an enclosure inside an item counts; a later enclosure in the
							// same item overwrites the url.
							uri = parser.getAttributeValue(null, "url");
						}
						else if (inItem && "title".equals(name)) {
							// nextText() leaves the parser on the closing tag, and the next() at
							// the end of the loop moves past it. A channel-level title is ignored
							// because inItem is false.
							title = parser.nextText().trim();
						}
						else if (inItem && "description".equals(name)) {
							description = parser.nextText().trim();
						}
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						// Items without an enclosure url are dropped; every feed entry becomes a
						// FILE track.
						if (uri != null && uri.length() > 0) {
							items.add(new AudioItem(uri, title, description, AudioItem.TrackType.FILE));
						}
					}
					event = parser.next();
				}
			}
			finally {
				connection.disconnect();
			}
		}

		private static String at(String[] values, int i) {
			// Missing or short arrays give an empty string instead of throwing, so the parallel
			// arrays may differ in length.
			return values != null && i < values.length ? values[i] : "";
		}
	}

	/**
	 * Saves a playlist to, and reads it back from, a JSON file in app-private storage. Reading
	 * takes two steps: open() reads the header (timestamp), readPlaylist() the body.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Written into each file; readPlaylist does not check it.
		 */
		private static final int VERSION = 1;

		/** Managers set CANCELLED directly from the main thread; the loader never overwrites it. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** Save time, in ms since the epoch. */
		public long timestamp;

		/**
		 * save() needs it non-null, so a loader made with the no-argument constructor can only
		 * read.
		 */
		private final Playlist playlist;
		/**
		 * Set by open() and read by readPlaylist(); null after a failed open.
		 */
		private JSONObject content;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist p) {
			this.playlist = p;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/**
		 * Reads the file and its timestamp. Throws FileNotFoundException when there is no file;
		 * a file that is not a saved playlist sets FAILED.
		 */
		public void open(Context c, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			// openFileInput throws before the try when there is no file, leaving state RUNNING and
			// nothing to close.
			InputStream in = c.openFileInput(filename);
			try {
				// The whole file is read into memory and decoded as UTF-8 before parsing.
				content = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
				// A missing timestamp also throws JSONException and fails the open.
				timestamp = content.getLong("timestamp");
			}
			catch (JSONException e) {
				content = null;
				setState(LoaderState.FAILED);
			}
			finally {
				in.close();
			}
		}

		/**
		 * Parses the body read by open() into a new Playlist (state Stopped).
		 */
		public Playlist readPlaylist(Context c) throws IOException {
			// Needs a successful open() first; a failed or skipped open() ends here.
			if (content == null) {
				throw new IOException("No playlist file open");
			}
			try {
				JSONArray array = content.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// uri is required, because getString throws when it is absent; the other
					// fields fall back to optString defaults.
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
							AudioItem.TrackType.parse(o.optString("type")));
					item.artist = o.optString("artist");
					item.album = o.optString("album");
					item.year = o.optString("year");
					items.add(item);
				}
				// optString keeps a null id or folder as null, so isSamePlaylist still matches
				// after a save and load.
				Playlist result = new Playlist(optString(content, "id"), optString(content, "folder"), items);
				// An unknown enum name throws IllegalArgumentException and a missing mode throws
				// JSONException; both are turned into IOException below.
				result.origin = content.has("origin") ? PlaylistOrigin.valueOf(content.getString("origin")) : null;
				result.shuffleMode = ShuffleMode.valueOf(content.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(content.getString("repeatMode"));
				// Not range-checked; a stale value only makes getCurrentItem return null.
				result.setCurrentIndex(content.optInt("currentIndex", -1));
				result.creator = optString(content, "creator");
				result.location = optString(content, "location");
				result.annotation = optString(content, "annotation");
				result.image = optString(content, "image");
				// A loader cancelled meanwhile still returns the list, but its state stays
				// CANCELLED.
				setState(LoaderState.DONE);
				return result;
			}
			catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Bad playlist file", e);
			}
			catch (IllegalArgumentException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Bad playlist file", e);
			}
		}

		/**
		 * Writes the playlist given to the constructor with timestamp = now, through a
		 * temporary file that then replaces the old one.
		 */
		public void save(Context c, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			byte[] bytes;
			try {
				// Set before writing, so it changes even when the write then fails.
				timestamp = System.currentTimeMillis();
				JSONObject o = new JSONObject();
				o.put("version", VERSION);
				o.put("timestamp", timestamp);
				o.put("id", playlist.id);
				o.put("folder", playlist.folder);
				if (playlist.origin != null) {
					o.put("origin", playlist.origin.name());
				}
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentIndex", playlist.getCurrentIndex());
				o.put("creator", playlist.creator);
				o.put("location", playlist.location);
				o.put("annotation", playlist.annotation);
				o.put("image", playlist.image);
				JSONArray array = new JSONArray();
				// Iterates the private unmodifiable items directly; iterating needs no copy.
				for (AudioItem item : playlist.items) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("uri", item.uri);
					jsonItem.put("title", item.title);
					jsonItem.put("description", item.description);
					jsonItem.put("type", item.type.name());
					jsonItem.put("artist", item.artist);
					jsonItem.put("album", item.album);
					jsonItem.put("year", item.year);
					array.put(jsonItem);
				}
				o.put("items", array);
				bytes = o.toString().getBytes(StandardCharsets.UTF_8);
			}
			catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Cannot write playlist", e);
			}
			// Writes the bytes to a separate file first, so a failure while writing leaves the old
			// file as it was.
			String temporaryName = filename + ".tmp";
			OutputStream out = c.openFileOutput(temporaryName, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			}
			finally {
				out.close();
			}
			File temporary = c.getFileStreamPath(temporaryName);
			// renameTo reports failure by returning false rather than throwing, so its result is
			// checked here.
			if (!temporary.renameTo(c.getFileStreamPath(filename))) {
				setState(LoaderState.FAILED);
				throw new IOException("Cannot replace " + filename);
			}
			setState(LoaderState.DONE);
		}

		private synchronized void setState(LoaderState newState) {
			// Ignores every change once CANCELLED, so a cancel from a manager survives the
			// loader's later progress.
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		private static String optString(JSONObject o, String key) {
			// org.json drops a key when put() gets a null value, so absent keys and JSON null both
			// come back as null rather than as a string.
			return o.isNull(key) ? null : o.optString(key);
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int count;
			// Reads to end of stream in 8 KB chunks; the total size is not limited.
			while ((count = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, count);
			}
			return buffer.toByteArray();
		}
	}
}
