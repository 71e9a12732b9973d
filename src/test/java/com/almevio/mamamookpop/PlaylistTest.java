/*
 * Tests the Playlist model on its own and through the list adapter. list(n) builds n rows named
 * t0.mp3 upward with no titles, descriptions or types, which the play-order, shuffle and loader
 * tests share. Feed expansion runs against a JDK HttpServer on a free local port, and the adapter
 * tests lay out a real RecyclerView so view holders exist and a proxy ContextMenu can record what
 * a long press adds. Cache state comes from files created at the paths AudioCacheMap.EMPTY gives.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist model: play order and repeat rules, expansion (resources and an RSS feed served on
 * 127.0.0.1), the saved file's error paths, and the list adapter's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Context themed = new ContextThemeWrapper(app, R.style.AppTheme);

	private static Playlist list(int n) {
		String[] files = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "t" + i + ".mp3";
		}
		// The title, description and type arrays may be shorter than the file array; here they are
		// empty.
		return new Playlist.PlaylistExpander("id", "folder").expand(files, new String[0], new String[0], new String[0]).build();
	}

	@Test
	public void nextAndPreviousFollowRepeatRules() {
		Playlist p = list(3);
		// On a fresh list the first manual next gives row 0.
		assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
		p.setCurrentIndex(2);
		assertEquals("OFF: the next button stays on the last item", 2, p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals("OFF: a completed last item ends the list", -1, p.next(Playlist.AdvanceReason.COMPLETED));
		// A completed last item returns -1 but leaves the current index where it was.
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertEquals("OFF: previous does not wrap", 0, p.previous());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		// ONE_TRACK repeats only on completion; the next button still advances.
		assertEquals(1, p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals("ONE_TRACK: the next button still moves on", 2, p.next(Playlist.AdvanceReason.MANUAL));

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
		assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.previous());
	}

	@Test
	public void shuffleChangesOnlyThePlayOrder() {
		Playlist p = list(10);
		Playlist sequential = list(10);
		p.setCurrentIndex(4);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffle();
		List<Integer> visited = new ArrayList<>();
		for (int k = 0; k < 10; k++) {
			// Under ALL_TRACKS, ten manual steps from row 4 should visit all ten rows and end back
			// at 4.
			visited.add(p.next(Playlist.AdvanceReason.MANUAL));
		}
		assertEquals("each row once, back to the start", 10, new HashSet<>(visited).size());
		assertEquals(4, (int) visited.get(9));
		assertEquals("rows stay in display order", "t7.mp3", p.getUri(7));
		// A shuffle can by chance come out in row order, so the expected hasSameOrder result is
		// worked out from the visits rather than assumed false.
		boolean inRowOrder = visited.equals(Arrays.asList(5, 6, 7, 8, 9, 0, 1, 2, 3, 4));
		assertEquals(inRowOrder, p.hasSameOrder(sequential));
		assertTrue(p.isSamePlaylist(sequential));
		// isSamePlaylist ignores play order and matches, while isEqualTo is expected to differ
		// from the untouched list.
		assertFalse(p.isEqualTo(sequential));
	}

	@Test
	public void resourceArraysGiveTracksOfEachKind() {
		assertTrue(Playlist.isExpandable(app, R.array.Audio504105_track_types, R.array.Audio504105_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio504108_track_types, R.array.Audio504108_track_files));
		Playlist p = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio504108_track_files,
				R.array.Audio504108_track_titles, R.array.Audio504108_track_descriptions, R.array.Audio504108_track_types).build();
		assertEquals(4, p.size());
		assertTrue(p.getItem(0).isAsset());
		assertFalse(p.getItem(2).isAsset());
		assertTrue(p.getItem(2).isDownloadable());
		assertTrue(p.getItem(3).type.isLiveStream());
		// An index past the end gives null rather than throwing.
		assertNull(p.getItem(4));

		Parcel parcel = Parcel.obtain();
		p.getItem(3).writeToParcel(parcel, 0);
		// Rewinds the parcel to the start before reading the item back.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(copy.isSameAs(p.getItem(3)));
		assertEquals(AudioItem.TrackType.LIVE_STREAM, copy.type);
		// Two empty items are never the same as each other.
		assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
	}

	@Test
	public void feedExpandsIntoOneItemPerEntry() throws Exception {
		String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
				+ "<item><title>Episode 1</title><description>First</description>"
				+ "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Episode 2</title><description>Second</description>"
				+ "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>";
		// Port 0 lets the system choose a free port, which is read back into base below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist p = new Playlist.PlaylistExpander("id", "folder").expand(
					new String[] { "intro.mp3", base + "/feed.xml", base + "/missing" },
					new String[] { "Intro", "Feed", "Gone" }, new String[] { "", "", "" },
					new String[] { "file", "FEED", "feed" }).build();
			// The plain file gives one row and the feed gives two; the 404 feed adds none, so
			// there are 3 rows.
			assertEquals(3, p.size());
			assertEquals("Intro", p.getItem(0).title);
			// A feed row takes its URI from the entry's enclosure url and its title and
			// description from the entry.
			assertEquals("http://127.0.0.1/e1.mp3", p.getUri(1));
			assertEquals("Episode 2", p.getItem(2).title);
			assertEquals("Second", p.getItem(2).description);

			// When no input yields a row, build returns null.
			assertNull("nothing usable", new Playlist.PlaylistExpander("id", "folder").expand(
					new String[] { base + "/missing" }, new String[0], new String[0], new String[] { "feed" }).build());
		}
		finally {
			// Stops with no delay so the port is released even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void loaderReportsMissingAndBrokenFiles() throws Exception {
		try {
			// A missing file throws, while a broken file, below, only marks the loader as failed.
			new Playlist.PlaylistLoader().open(app, "none.json");
			fail();
		}
		catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
			out.write("not json".getBytes(StandardCharsets.UTF_8));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, "broken.json");
		assertTrue(loader.hasFailed());

		loader = new Playlist.PlaylistLoader();
		// The state is set to CANCELLED before the open.
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		new Playlist.PlaylistLoader(list(2)).save(app, "two.json");
		loader.open(app, "two.json");
		// Reading a valid file afterwards must leave the loader cancelled.
		assertTrue("a cancel is never overwritten", loader.isCancelled());
	}

	private RecyclerView showList(PlaylistAdapter adapter) {
		// The themed context lets the row layouts resolve the app theme's attributes.
		RecyclerView recycler = new RecyclerView(themed);
		recycler.setLayoutManager(new LinearLayoutManager(app));
		recycler.setAdapter(adapter);
		layOut(recycler);
		return recycler;
	}

	/**
	 * Measuring and laying out at a fixed 480 by 2000 makes the RecyclerView create view holders,
	 * which lookups by position need.
	 */
	private static void layOut(RecyclerView recycler) {
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
	}

	private Playlist screenList() {
		return new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio504108_track_files,
				R.array.Audio504108_track_titles, R.array.Audio504108_track_descriptions, R.array.Audio504108_track_types).build();
	}

	@Test
	public void adapterAddsCacheAndPlayerEntriesAfterTheScreensOwn() throws Exception {
		CacheSettings.init(app);
		Playlist p = screenList();
		p.setCurrentIndex(1);
		// The screen's own menu callback adds one item in group 6, so 6 comes first in every
		// expected list.
		PlaylistAdapter adapter = new PlaylistAdapter(themed, position -> { },
				(menu, position) -> menu.add(6, position, 0, R.string.audio_context_menu_track_info), p, R.layout.audio_list_row_audio504108);
		RecyclerView recycler = showList(adapter);

		// The expected groups differ by row: row 2 has no cached file yet, row 1 is the current
		// row, and row 3 is a live stream.
		assertEquals(Arrays.asList(6, 11, 12, 13, 14), menuGroups(recycler, 2));
		assertEquals(Arrays.asList(6, 14, 16, 17, 18), menuGroups(recycler, 1));
		assertEquals("a live stream is never downloaded", Arrays.asList(6, 14), menuGroups(recycler, 3));
		File cached = new File(AudioCacheMap.EMPTY.createPath(p.getUri(2)));
		cached.getParentFile().mkdirs();
		// Creating an empty file at the cache path changes the groups row 2 offers.
		assertTrue(cached.createNewFile());
		assertEquals(Arrays.asList(6, 19, 14), menuGroups(recycler, 2));
	}

	/** The group ids of the items a long press on row position adds, in order. */
	private static List<Integer> menuGroups(RecyclerView recycler, int position) {
		// The proxy records the group of each four-argument add, checks that the item id equals
		// the row position, and returns null for every call.
		List<Integer> groups = new ArrayList<>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> {
					if ("add".equals(method.getName()) && args.length == 4) {
						assertEquals("item id is the row position", position, args[1]);
						groups.add((Integer) args[0]);
					}
					return null;
				});
		RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
		((View.OnCreateContextMenuListener) holder).onCreateContextMenu(menu, holder.itemView, null);
		return groups;
	}
}
