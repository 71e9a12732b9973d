/*
 * Runs Audio504108_PlaylistManager's onHandleIntent directly on the test thread and returns the
 * short names of the local broadcasts it sent. expandAndSave seeds the manager's static current
 * playlist with an empty skeleton, and EXPAND fills it from resource arrays and writes it to FILE.
 * The tests then send LOAD intents against that file, so they depend on that call order and on the
 * static playlist shared between calls. File age is tested by rewriting the saved timestamp.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Audio504108's playlist manager: EXPAND builds the screen's list from its arrays and saves it,
 * LOAD reads the file back and applies the maximum age.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.almevio.mamamookpop.Audio504108.PlaylistManager.";
	/**
	 * Extras use the shared manager prefix, not the screen-specific one used for actions and
	 * broadcasts.
	 */
	private static final String EXTRA = "com.almevio.mamamookpop.PlaylistManager.extra.";
	private static final String FILE = "Audio504108_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	private List<String> run(Intent intent) {
		broadcasts.clear();
		// Calling onHandleIntent directly finishes all file work before returning; idling the
		// looper then delivers the broadcasts LocalBroadcastManager queued.
		Robolectric.buildIntentService(Audio504108_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		ShadowLooper.idleMainLooper();
		List<String> names = new ArrayList<>();
		for (Intent broadcast : broadcasts) {
			// Strips the prefix and "broadcast.", leaving names such as "PLAYLIST_LOADED".
			names.add(broadcast.getAction().substring((PREFIX + "broadcast.").length()));
		}
		return names;
	}

	private Playlist expandAndSave() {
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.id = Audio504108.class.getName();
		skeleton.folder = "Audio504108/folder";
		// The skeleton has only an id and a folder; EXPAND fills this current playlist in place.
		Audio504108_PlaylistManager.setCurrentPlaylist(skeleton.build());
		Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio504108_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio504108_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio504108_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio504108_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio504108_track_types);
		expand.putExtra(EXTRA + "FILENAME", FILE);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		List<String> names = run(expand);
		// Expanding comes first and saving second, as SAVE_AFTER_EXPANDING asks.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names);
		return Audio504108_PlaylistManager.getCurrentPlaylist();
	}

	@Test
	public void expandSavesThePlaylistAndLoadReadsItBack() {
		Playlist expanded = expandAndSave();
		assertEquals(4, expanded.size());

		// The intent from buildLoadIntent applies a maximum age of 0, which accepts a file of any
		// age.
		assertEquals(List.of("PLAYLIST_LOADED"), run(Audio504108_PlaylistManager.buildLoadIntent(app, FILE)));
		Playlist loaded = Audio504108_PlaylistManager.getCurrentPlaylist();
		// Loading gives a new object with the same items, the same order and the same track type
		// for the last row.
		assertNotSame(expanded, loaded);
		assertTrue(loaded.isSamePlaylist(expanded));
		assertTrue(loaded.hasSameOrder(expanded));
		assertEquals(expanded.getItem(3).type, loaded.getItem(3).type);
		assertEquals(expanded.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio504108_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadAppliesTheMaximumAge() throws Exception {
		expandAndSave();
		// Make the saved file two days old.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
		// Sets the timestamp two days back: 2 times 86400000 ms.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		Intent defaultAge = new Intent(PREFIX + "action.LOAD", null, app, Audio504108_PlaylistManager.class);
		defaultAge.putExtra(EXTRA + "FILENAME", FILE);
		// A LOAD with no age extra rejects the two-day-old file and reports STALE, so the default
		// maximum age is under two days.
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(defaultAge));
		assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

		assertEquals("max age 0 reads any age", List.of("PLAYLIST_LOADED"), run(Audio504108_PlaylistManager.buildLoadIntent(app, FILE)));

		Intent missing = Audio504108_PlaylistManager.buildLoadIntent(app, "none.json");
		// A missing file is also reported as not loaded, with status NOT_FOUND.
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(missing));
		assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}
}
