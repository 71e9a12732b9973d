/*
 * Integration tests for the audio cache. Each test starts AudioCacheService or FileDownloader
 * under Robolectric, and pumpUntil runs the main looper and any loader, saver, updater or
 * downloader service the code starts, returning when the awaited local broadcast arrives. A local
 * HttpServer serves /a.mp3 with audio bytes while recording the Accept header, /page.mp3 with an
 * HTML type, and /slow.mp3, which sends one chunk and then waits on releaseSlow. Every cache
 * service created is kept in services, so tearDown can destroy it.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives AudioCacheService and its worker services. Services the code starts are run by pump(),
 * FileDownloader's own threads fetch from an HttpServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefixes shared with the code under test. Actions, broadcasts and extras are built by
	 * appending names, so these must match the strings the services use.
	 */
	private static final String EXTRA = "com.almevio.mamamookpop.extra.";
	private static final String CACHE = "com.almevio.mamamookpop.AudioCache.";
	private static final String DOWNLOADER = "com.almevio.mamamookpop.FileDownloader.";
	/**
	 * Body of every audio reply; the tests only compare bytes, so it need not be real audio.
	 */
	private static final byte[] AUDIO = "not really mp3 data".getBytes(StandardCharsets.US_ASCII);

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver and read by pumpUntil under its lock.
	 */
	private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
	/**
	 * Start intents for services pumpUntil does not run, such as the autoplay start of
	 * AudioService.
	 */
	private final List<Intent> startedOthers = new ArrayList<>();
	/**
	 * Written on the HttpServer's threads, hence synchronized. Its size also counts how often
	 * /a.mp3 was fetched.
	 */
	private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds /slow.mp3 open after its first chunk until a test or tearDown counts it down; the
	 * handler waits 10 s at most.
	 */
	private final CountDownLatch releaseSlow = new CountDownLatch(1);
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> {
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			reply(exchange, "audio/mpeg", AUDIO);
		});
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.US_ASCII)));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
				out.flush();
				// Keeps the download in progress, so a cancel can arrive while it is still
				// running.
				releaseSlow.await(10, TimeUnit.SECONDS);
				out.write(AUDIO);
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		// Every broadcast pumpUntil may wait for. CATEGORY_DEFAULT is added so that broadcasts
		// sent with that category also match.
		for (String name : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "ERROR", "SAVED", "DELETED" }) {
			filter.addAction(CACHE + "broadcast." + name);
		}
		for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR" }) {
			filter.addAction(DOWNLOADER + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Frees any blocked /slow.mp3 handler before the server is stopped, so its thread can end.
		releaseSlow.countDown();
		server.stop(0);
		// LocalBroadcastManager outlives the test: drop this test's receivers
		for (ServiceController<AudioCacheService> controller : services) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void downloadStoresFileRecordsItInScreenMapAndAutoplays() throws Exception {
		ServiceController<AudioCacheService> controller = cacheService();
		AudioCacheService service = controller.get();
		// Names the map file the service saves to; the test later loads this file to check that
		// the entry was persisted.
		service.setCurrentCache("Audio504105_cache.dat");
		String key = base + "/a.mp3";
		// AUTOPLAY comes with a PendingIntent for AudioService's PLAY action. pumpUntil does not
		// run AudioService, so that start lands in startedOthers.
		Intent request = new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent());
		controller.withIntent(request).startCommand(0, 1);
		// SAVED rather than DOWNLOADED is awaited, so the map file is written before it is read
		// below.
		pumpUntil(CACHE + "broadcast.SAVED");

		File file = new File(service.getPath(key));
		// The stored path is the one an empty map derives from the key, and it keeps the .mp3
		// extension.
		assertEquals(AudioCacheMap.EMPTY.createPath(key), file.getPath());
		assertTrue(file.getPath().endsWith(".mp3"));
		assertEquals(new String(AUDIO, StandardCharsets.US_ASCII), new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
		assertEquals("audio/*", acceptHeaders.get(0));
		assertTrue(service.getItem(key).downloaded);
		assertTrue(AudioCacheMap.load(app, "Audio504105_cache.dat").isDownloaded(key));
		// Exactly one autoplay start came from the download.
		assertEquals(1, startedOthers.size());

		// a track already in the cache is not fetched again, and the service leaves the foreground
		controller.withIntent(request).startCommand(0, 2);
		pumpUntil(CACHE + "broadcast.ALREADY_IN_CACHE");
		// Still one request at the server, so the second DOWNLOAD did not fetch the file again.
		assertEquals(1, acceptHeaders.size());
		assertTrue(shadowOf(service).isForegroundStopped());

		// a delete that ends after the service is destroyed still removes the file and tells so
		assertTrue(service.deleteItem(key));
		// Removed from services so that tearDown does not destroy it a second time.
		services.remove(controller);
		controller.destroy();
		pumpUntil(CACHE + "broadcast.DELETED");
		assertFalse(file.exists());
	}

	@Test
	public void downloadFromDeadAddressEndsInError() throws Exception {
		int port;
		// Binding port 0 and then closing the socket yields a port with nothing listening, so the
		// download cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ServiceController<AudioCacheService> controller = cacheService();
		String key = "http://127.0.0.1:" + port + "/c.mp3";
		controller.withIntent(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)).startCommand(0, 1);
		pumpUntil(CACHE + "broadcast.ERROR");

		assertEquals(CacheItem.CacheState.ERROR, controller.get().getItem(key).state);
		assertFalse(new File(controller.get().getPath(key)).exists());
	}

	@Test
	public void downloaderRefusesHtml() throws Exception {
		File target = new File(app.getCacheDir(), "page.mp3");
		ArrayList<String> unacceptable = new ArrayList<>(Collections.singletonList("text/html"));
		// The server's reply type carries a charset parameter, and the test expects it to be
		// refused all the same.
		runDownloader(downloadIntent(base + "/page.mp3", target).putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable));
		pumpUntil(DOWNLOADER + "broadcast.ERROR");

		assertFalse(target.exists());
		// Neither the target nor its .part file may remain after a refused download.
		assertFalse(new File(target.getPath() + ".part").exists());
	}

	@Test
	public void downloaderCancelStopsRunningDownload() throws Exception {
		File target = new File(app.getCacheDir(), "slow.mp3");
		String uri = base + "/slow.mp3";
		ServiceController<FileDownloader> controller = runDownloader(downloadIntent(uri, target));
		// DOWNLOADING means the transfer has begun, so the cancel below reaches a running
		// download.
		pumpUntil(DOWNLOADER + "broadcast.DOWNLOADING");
		// The cancel goes to the same service instance, names the same FROM_URI and carries the
		// current time as TIMESTAMP.
		controller.withIntent(new Intent(DOWNLOADER + "action.CANCEL").putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis())).startCommand(0, 2);
		// Unblocks the server's handler so the connection can end.
		releaseSlow.countDown();
		pumpUntil(DOWNLOADER + "broadcast.CANCELLED");

		assertFalse(target.exists());
		assertFalse(new File(target.getPath() + ".part").exists());
	}

	@Test
	public void mapFileRoundTripKeepsEntries() throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath("http://h/x.mp3", "/cache/x.mp3");
		map.setDownloaded("http://h/x.mp3", true);
		map.setState("http://h/x.mp3", CacheItem.CacheState.PAUSED);
		map.setProgress("http://h/x.mp3", 42);
		map.setState("http://h/y.mp3", CacheItem.CacheState.DOWNLOADING);
		// Saved under a name of its own, so other tests' map files are not touched.
		map.save(app, "roundtrip_cache.dat");

		AudioCacheMap loaded = AudioCacheMap.load(app, "roundtrip_cache.dat");
		CacheItem item = loaded.getItem("http://h/x.mp3");
		assertEquals("/cache/x.mp3", item.fileName);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		assertEquals(42, item.progress);
		// a download cut off by a restart is queued again
		assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("http://h/y.mp3"));
	}

	@Test
	public void mergeCacheTakesSavedEntriesAndMarksMissingFileNotFound() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(null);
		// The saved file holds k1 QUEUED and k3 PAUSED; before the merge, the service itself holds
		// k1 DOWNLOADED and k2 READY.
		saved.setState("k1", CacheItem.CacheState.QUEUED);
		saved.setState("k3", CacheItem.CacheState.PAUSED);
		saved.save(app, "audio_cache.dat");
		AudioCacheService service = cacheService().get();
		service.setState("k1", CacheItem.CacheState.DOWNLOADED);
		service.setState("k2", CacheItem.CacheState.READY);

		// The map file merged first does not exist; the test expects the flag
		// notfound_gone_cache.dat in the AudioCacheService preferences for it.
		service.mergeCache("gone_cache.dat");
		service.mergeCache("audio_cache.dat");
		pumpUntil(CACHE + "broadcast.LOADED");

		// the current entries win over the saved file's
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("k1").state);
		assertEquals(CacheItem.CacheState.READY, service.getItem("k2").state);
		// k3 exists only in the saved file, so it is taken over.
		assertEquals(CacheItem.CacheState.PAUSED, service.getItem("k3").state);
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone_cache.dat", false));
	}

	private ServiceController<AudioCacheService> cacheService() {
		// Only create() is run; each test delivers its own start commands through the controller.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		return controller;
	}

	private PendingIntent playIntent() {
		Intent play = new Intent("com.almevio.mamamookpop.audio.action.PLAY").setClassName(app, "com.almevio.mamamookpop.AudioService");
		// Builds the autoplay target as a service PendingIntent for AudioService's PLAY action.
		return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
	}

	private Intent downloadIntent(String uri, File target) {
		// TIMESTAMP is set 1 s in the past, so a CANCEL sent later with the current time carries a
		// newer stamp than the download.
		return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", target.getPath())
				.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis() - 1000);
	}

	private ServiceController<FileDownloader> runDownloader(Intent intent) {
		// Creates a fresh FileDownloader and delivers one start command to it.
		return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
	}

	/** Runs the main looper and every service the code starts until a broadcast of this action arrives (10 s at most). */
	private void pumpUntil(String action) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Intent started;
			// Robolectric records started services instead of running them, so each one is run
			// here by class name. The IntentService workers are run at once through handleIntent.
			while (null != (started = shadowOf(app).getNextStartedService())) {
				String name = started.getComponent().getClassName();
				if (name.equals(FileDownloader.class.getName())) {
					runDownloader(started);
				} else if (name.equals(AudioCacheLoader.class.getName())) {
					Robolectric.buildIntentService(AudioCacheLoader.class, started).create().handleIntent();
				} else if (name.equals(AudioCacheSaver.class.getName())) {
					Robolectric.buildIntentService(AudioCacheSaver.class, started).create().handleIntent();
				} else if (name.equals(AudioCacheUpdater.class.getName())) {
					Robolectric.buildIntentService(AudioCacheUpdater.class, started).create().handleIntent();
				} else {
					startedOthers.add(started);
				}
				// Idles again so that broadcasts and callbacks posted by the service just run are
				// delivered before the next one starts.
				ShadowLooper.idleMainLooper();
			}
			// Locked because iterating a Collections.synchronizedList is not synchronized by the
			// list itself.
			synchronized (broadcasts) {
				for (Intent intent : broadcasts) {
					if (action.equals(intent.getAction())) {
						// Clears every recorded broadcast, so the next pumpUntil call only sees
						// newer ones; any broadcasts recorded alongside the awaited one are
						// dropped too.
						broadcasts.clear();
						return;
					}
				}
			}
			// A short sleep lets the HTTP and downloader threads progress before the next poll.
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action + " within 10 s");
	}

	private static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// Declares the exact body length, so the client sees a complete response. /slow.mp3 passes
		// 0 instead, which makes the reply chunked.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
