/*
 * Runs each download request on a cached thread pool while onStartCommand stays on the main
 * thread. A cancel only records a timestamp in a concurrent map, and the download loop polls it
 * between reads. Bytes go to toPath plus ".part" and are renamed to TO_PATH only after the stream
 * ends, so a file at TO_PATH is always complete. A main-thread counter of unfinished downloads
 * decides when the service stops itself. Each download reports DOWNLOADING, throttled PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR.
 */
package com.almevio.mamamookpop;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH (through a temporary file renamed at the end) on an executor, so
 * the action CANCEL, handled in onStartCommand, can reach a running download. Results go out as
 * local FileDownloader broadcasts, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends Service {
	private static final String ACTION_CANCEL = "com.almevio.mamamookpop.FileDownloader.action.CANCEL";
	/**
	 * The suffixes are DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR.
	 */
	private static final String BROADCAST = "com.almevio.mamamookpop.FileDownloader.broadcast.";
	/**
	 * Extra keys share this prefix with AudioService's extras.
	 */
	private static final String EXTRA = "com.almevio.mamamookpop.extra.";
	/** Least time between two PROGRESS broadcasts. */
	private static final long PROGRESS_INTERVAL_MS = 250;

	/** FROM_URI to the TIMESTAMP of its latest cancel; cancels a download requested at or before it. */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();
	private ExecutorService executor;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	/** Downloads not yet finished; touched on the main thread only. */
	private int running;
	/**
	 * stopSelf(lastStartId) stops the service only if no newer start has arrived since.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newCachedThreadPool();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (null != uri) {
				// A cancel without TIMESTAMP uses the current time, covering every download of
				// that uri requested so far.
				cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
			// With nothing running, a cancel needs no work and the service stops at once.
			if (running == 0) {
				stopSelf(startId);
			}
		} else if (null != intent) {
			final Intent request = intent;
			// The counter rises on the main thread before the task is queued, so it cannot hit
			// zero before the task runs.
			running++;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						download(request);
					} finally {
						// The decrement is posted back to the main thread, keeping running
						// single-threaded. The finally block makes it happen even if download
						// throws.
						handler.post(new Runnable() {
							@Override
							public void run() {
								running--;
								if (running == 0) {
									stopSelf(lastStartId);
								}
							}
						});
					}
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdown lets tasks already running finish but accepts no new ones.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelled = cancels.get(uri);
		return null != cancelled && cancelled >= timestamp;
	}

	private void download(Intent request) {
		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
		long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		// A missing source or target still yields an ERROR broadcast, so waiting receivers are not
		// left hanging.
		if (null == fromUri || null == toPath || toPath.length() == 0) {
			sendError(request, "Nothing to download");
			return;
		}
		// Checking before connecting avoids a network round trip for a download already cancelled.
		if (isCancelled(fromUri, timestamp)) {
			send(request, "CANCELLED");
			return;
		}
		send(request, "DOWNLOADING");
		File target = new File(toPath);
		File temp = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			// Connecting may take up to 15 s, and each read may block up to 30 s before an
			// IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (null != accept && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 ends the download before a file is created.
			if (code < 200 || code >= 300) {
				sendError(request, "HTTP " + code + " " + fromUri);
				return;
			}
			String contentType = connection.getContentType();
			if (null != contentType && null != unacceptable) {
				// Parameters and case are dropped, so "Audio/MPEG; charset=x" is compared as
				// "audio/mpeg".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				for (String type : unacceptable) {
					if (mimeType.equals(type.toLowerCase(Locale.US))) {
						sendError(request, "Unacceptable content type " + mimeType + " " + fromUri);
						return;
					}
				}
			}
			// This is -1 when the server sends no length and is passed on as such in PROGRESS.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = null;
			try {
				out = new FileOutputStream(temp);
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// The cancel is noticed after the next read returns; that chunk is discarded
					// and the partial file is deleted below.
					if (isCancelled(fromUri, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					bytes += n;
					long now = System.currentTimeMillis();
					// lastProgress starts at 0, so the first chunk always reports; after that, at
					// most one PROGRESS goes out every 250 ms.
					if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = now;
						sendProgress(request, bytes, total);
					}
				}
			} finally {
				if (null != out) {
					out.close();
				}
				in.close();
			}
			if (cancelled) {
				temp.delete();
				send(request, "CANCELLED");
				return;
			}
			// When the rename fails, the partial file is removed and nothing is left at TO_PATH.
			if (!temp.renameTo(target)) {
				temp.delete();
				sendError(request, "Unable to write " + toPath);
				return;
			}
			// A final PROGRESS always reports completion: with an unknown length, 5000 bytes read
			// are sent as 5000 of 5000.
			sendProgress(request, bytes, total > 0 ? total : bytes);
			Intent result = result(request, "DOWNLOADED");
			// AUTOPLAY and AUTOPLAY_INTENT are copied only into DOWNLOADED, for the receiver that
			// starts playback.
			result.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			if (null != autoplayIntent) {
				result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
			}
			broadcastManager.sendBroadcast(result);
		} catch (IOException e) {
			// Any failure removes the partial file, and the target path is left as it was.
			temp.delete();
			sendError(request, e.toString());
		} catch (RuntimeException e) {
			temp.delete();
			sendError(request, e.toString());
		} finally {
			if (null != connection) {
				// The connection is disconnected on every path, including early returns after the
				// response code.
				connection.disconnect();
			}
		}
	}

	private Intent result(Intent request, String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		// Every broadcast echoes these three request extras so receivers can match it to their
		// cache entry.
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent request, String name) {
		broadcastManager.sendBroadcast(result(request, name));
	}

	private void sendProgress(Intent request, long bytes, long total) {
		Intent intent = result(request, "PROGRESS");
		intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(Intent request, String message) {
		Intent intent = result(request, "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}
}
