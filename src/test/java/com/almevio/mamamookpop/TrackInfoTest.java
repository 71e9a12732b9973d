/*
 * Tests three AsyncTasks: MetadataTask, which fetches a stream's status page over HTTP, and
 * AssetInfoTask and FileInfoTask, which read tags through MediaMetadataRetriever. A loopback
 * HttpServer is started for every test. Its handler reads volatile fields that the test writes,
 * and two latches let a test see when a request arrives and hold back the reply. run() sends each
 * task's background work to a real single-thread executor, waits for it to finish and then idles
 * the main looper, so callbacks land in calls in the order the tests expect.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/** Records every callback in order; an error is recorded as "url code". */
	private final List<Object> calls = new ArrayList<>();
	/**
	 * Keeps onResult and onError in one list, so a test can check both which callbacks came and in
	 * what order.
	 */
	private final MetadataTask.ResultListener metadataListener = new MetadataTask.ResultListener() {
		@Override
		public void onResult(ShoutcastMetadata metadata) {
			calls.add(metadata);
		}

		@Override
		public void onError(String url, int code) {
			calls.add(url + " " + code);
		}
	};
	/**
	 * Adds the TrackInfo even when it is null; the tests use a null entry to detect a failed read.
	 */
	private final TrackInfoListener trackInfoListener = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			calls.add(trackInfo);
		}
	};

	private HttpServer server;
	private String base;
	/**
	 * These fields are written on the test thread and read on the server's handler thread, hence
	 * volatile.
	 */
	private volatile int responseCode;
	private volatile String responseBody;
	private volatile String requestedPath;
	private volatile String userAgent;
	/**
	 * Counted down when a request arrives. It starts at one and is never reset, so only the first
	 * request of a test is signalled; later countdowns on a zero latch do nothing.
	 */
	private volatile CountDownLatch requested;
	/**
	 * The handler waits on this before replying. It starts at zero so replies go out at once,
	 * unless a test swaps in a latch of one.
	 */
	private volatile CountDownLatch release;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requestedPath = exchange.getRequestURI().toString();
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			requested.countDown();
			try {
				// The wait ends after ten seconds even if the latch is never released, and the
				// reply is then sent anyway.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that await cleared, then still sends the reply.
				Thread.currentThread().interrupt();
			}
			byte[] body = responseBody.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(responseCode, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		requested = new CountDownLatch(1);
		release = new CountDownLatch(0);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the task's background work on a thread of its own, waits for it, then runs the UI-thread delivery. */
	@SafeVarargs
	private static <P> void run(AsyncTask<P, ?, ?> task, Runnable whileRunning, P... params) throws InterruptedException {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Background work runs on a real thread, so a blocked request doesn't stall the test
		// thread and whileRunning can act during it.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		task.execute(params);
		whileRunning.run();
		// shutdown stops new tasks but lets the running one finish; awaitTermination then proves
		// the work ended within thirty seconds.
		executor.shutdown();
		assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));
		// The result or cancellation callback is posted to the main looper, so listeners fire only
		// here.
		ShadowLooper.idleMainLooper();
	}

	private void fetch(String streamUrl) throws InterruptedException {
		run(new MetadataTask(metadataListener), () -> { }, streamUrl);
	}

	@Test
	public void metadataTaskReadsTheStatusPageOfTheStream() throws Exception {
		responseCode = 200;
		responseBody = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>"
				+ "3,1,7,100,5,128,Artist, Song &amp; Caf&#233;</body></html>";

		fetch(base + "/live/;stream.mp3?type=http");

		// Whatever path and query the stream URL has, the task asks the server root for /7.html.
		assertEquals("/7.html", requestedPath);
		assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
		assertEquals(1, calls.size());
		ShoutcastMetadata metadata = (ShoutcastMetadata) calls.get(0);
		// The first six comma-separated numbers fill these fields in this order. Everything after
		// the sixth comma, commas included, is the title, with &amp; and &#233; decoded to & and
		// é.
		assertEquals(Arrays.asList(3, 1, 7, 100, 5, 128), Arrays.asList(metadata.currentListeners, metadata.status,
				metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate));
		assertEquals("Artist, Song & Caf\u00e9", metadata.getSongTitle());
	}

	@Test
	public void metadataTaskReportsTheStreamUrlAndCodeThenEmpty() throws Exception {
		String stream = base + "/stream";
		responseCode = 404;
		responseBody = "<html><body>0,1,0,0,0,128,x</body></html>";
		fetch(stream);
		responseCode = 200;
		responseBody = "<html><body>Not a SHOUTcast server</body></html>";
		fetch(stream);
		fetch("no url at all");
		server.stop(0);
		fetch(stream);

		// Each failure calls onError with the stream URL and a negative code, then onResult with
		// ShoutcastMetadata.empty(). A 404 and a string that is not a URL both give -3, a 200 page
		// without the number list gives -1, and a refused connection after stop gives -2.
		assertEquals(Arrays.asList(stream + " -3", ShoutcastMetadata.empty(), stream + " -1", ShoutcastMetadata.empty(),
				"no url at all -3", ShoutcastMetadata.empty(), stream + " -2", ShoutcastMetadata.empty()), calls);
	}

	@Test
	public void cancelledMetadataTaskDeliversNothing() throws Exception {
		responseCode = 200;
		responseBody = "<html><body>1,1,1,10,1,64,Song</body></html>";
		// Holds the reply so the task is still inside its request when it is cancelled.
		release = new CountDownLatch(1);
		MetadataTask task = new MetadataTask(metadataListener);

		run(task, () -> {
			try {
				// Waiting for the request to arrive makes the cancel happen mid-request, not
				// before the task starts.
				assertTrue(requested.await(10, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			task.cancel(true);
			// Releasing the reply lets the interrupted background thread finish, so
			// awaitTermination in run succeeds.
			release.countDown();
		}, base + "/stream");

		assertEquals(Arrays.asList(), calls);
	}

	@Test
	public void assetInfoTaskReadsTagsOrDeliversNull() throws Exception {
		AssetFileDescriptor tagged = openFd("tagged.mp3");
		// The shadow matches metadata on a DataSource built from this same descriptor, offset and
		// length, so the task must read the asset over exactly this range to find the tags.
		DataSource taggedSource = DataSource.toDataSource(tagged.getFileDescriptor(), 0, tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(taggedSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		AssetFileDescriptor broken = openFd("broken.mp3");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(), 0, broken.getLength()),
				new IllegalArgumentException("not audio"));

		run(new AssetInfoTask(trackInfoListener), () -> { }, tagged);
		run(new AssetInfoTask(trackInfoListener), () -> { }, broken);

		assertEquals(2, calls.size());
		TrackInfo info = (TrackInfo) calls.get(0);
		// The album tag was never registered and comes back as an empty string, not null.
		assertEquals(Arrays.asList("Title", "Artist", "", "1999"), Arrays.asList(info.title, info.artist, info.album, info.year));
		// The exception registered for the broken asset results in the listener getting null.
		assertNull(calls.get(1));
	}

	@Test
	public void fileInfoTaskReadsLocalFilesAndUrls() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/local.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Local");
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8080/remote.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException());

		run(new FileInfoTask(trackInfoListener), () -> { }, "file:///sdcard/local.mp3");
		run(new FileInfoTask(trackInfoListener), () -> { }, "http://localhost:8080/remote.mp3");
		run(new FileInfoTask(trackInfoListener), () -> { }, "/sdcard/broken.mp3");

		assertEquals(3, calls.size());
		assertEquals("Local", ((TrackInfo) calls.get(0)).album);
		assertEquals("Remote", ((TrackInfo) calls.get(1)).album);
		// A plain path that throws in the retriever also results in null.
		assertNull(calls.get(2));
	}

	private static AssetFileDescriptor openFd(String name) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Sixteen zero bytes give the file a nonzero length for the descriptor. The content
			// never matters, since the shadow supplies all metadata. Each call overwrites the file
			// of that name.
			out.write(new byte[16]);
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
	}
}
