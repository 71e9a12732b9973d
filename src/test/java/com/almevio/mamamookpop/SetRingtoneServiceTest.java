/*
 * Runs SetRingtoneService end to end under Robolectric and checks what it leaves behind: the
 * default URI that RingtoneManager reports for the chosen type, the MediaStore row behind that
 * URI, the local broadcasts sent and the last toast. setUp registers a receiver on
 * LocalBroadcastManager that records each broadcast's outcome into results. Each test then calls
 * set, which runs the service synchronously and drains the main looper, before any assertion reads
 * that state.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Holds the part of each action after its last dot, or the whole action if it has no dot.
	 * Tests compare whole lists, so an extra or repeated broadcast fails them.
	 */
	final List<String> results = new ArrayList<>();
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		// An intent filter rejects an intent that carries a category the filter lacks, so this
		// lets broadcasts sent with CATEGORY_DEFAULT still reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	void set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		// create() followed by handleIntent() runs the service's work on the test thread, so the
		// copy and the settings change are done when this returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Local broadcasts and toasts are delivered through the main looper, so they reach results
		// and ShadowToast only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts bytes one read at a time until end of stream, so the ten-byte download in the second
	 * test yields 10.
	 */
	long length(Uri uri) throws IOException {
		long length = 0;
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			while(in.read() != -1){
				length++;
			}
		}
		return length;
	}

	/**
	 * The URI names one media item, so its first row is read. The single projected column is
	 * returned as text, which is why IS_RINGTONE is compared with "1".
	 */
	String query(Uri uri, String column) {
		try (Cursor cursor = app.getContentResolver().query(uri, new String[]{ column }, null, null, null)) {
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}

	@Test
	public void aBundledAssetBecomesTheDefaultRingtone() throws IOException {
		set(new AudioItem("tone_1.mp3", "Tone one", "", AudioItem.TrackType.FILE), AudioServiceTest.FOLDER, RingtoneManager.TYPE_RINGTONE);

		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// The inserted media must hold the asset's full content, not a truncated copy.
		assertEquals(1370, length(uri));
		assertTrue(query(uri, MediaStore.MediaColumns.RELATIVE_PATH).startsWith(Environment.DIRECTORY_RINGTONES));
		assertEquals("1", query(uri, MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(Arrays.asList("RINGTONE_SET"), results);
		assertEquals("Tone one is now your ringtone.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRemoteItemIsDownloadedIntoTheNotificationsDirectory() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress() to build
		// the URL. A backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/chime.mp3", exchange -> {
			byte[] body = "0123456789".getBytes("US-ASCII");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// A remote item has no asset folder, so null is passed for it.
		try {
			set(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/chime.mp3", "", "", AudioItem.TrackType.FILE),
					null, RingtoneManager.TYPE_NOTIFICATION);
		} finally {
			// Stopped in finally so a failing set still frees the port. The download is already
			// complete by then, because set runs the service synchronously.
			server.stop(0);
		}

		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(10, length(uri));
		assertTrue(query(uri, MediaStore.MediaColumns.RELATIVE_PATH).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
		assertEquals(Arrays.asList("RINGTONE_SET"), results);
	}

	@Test
	public void aMissingAssetReportsAnErrorAndSetsNothing() {
		set(new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.FILE), AudioServiceTest.FOLDER, RingtoneManager.TYPE_ALARM);

		// Nothing was set for the alarm type before, so null shows the failed copy left that
		// setting untouched.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(Arrays.asList("ERROR"), results);
		assertEquals("Unable to set Missing as your alarm sound.", ShadowToast.getTextOfLatestToast());
	}
}
