/*
 * Drives AudioService directly through onStartCommand under Robolectric, with ShadowMediaPlayer
 * faking every data source as a clip that prepares at once, and records each local broadcast the
 * service sends as a short name in events. setUp registers the recorder, creates and binds the
 * service, then hands it a three-item playlist of two asset names and one remote URL. Each test
 * sends play, pause, next, previous or stop actions through send, which idles the main looper so
 * that queued prepare, completion and broadcast callbacks run before the assertions. The tests
 * compare the recorded event order and the playlist's shared state field. tearDown unregisters the
 * recorder and destroys the service so nothing carries into the next test.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String FOLDER = "Audio504105/playlist_944053_495624_504105";
	static final String OWNER = "com.almevio.mamamookpop.Audio504105";
	static final String REMOTE = "http://localhost:8080/Audio504105/remote.mp3";

	/**
	 * Compared whole against Arrays.asList, so one extra or reordered broadcast fails a test;
	 * tests clear it to drop the events from earlier steps.
	 */
	final List<String> events = new ArrayList<>();
	final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The short name is the text after the last dot of the action; for example a position
			// broadcast with seek 4000 becomes "POSITION_CHANGED 4000", and a state broadcast is
			// replaced by its state extra, such as "Playing".
			String name = action.substring(action.lastIndexOf('.') + 1);
			if(name.equals("STATE_CHANGED")){
				name = intent.getStringExtra(AudioService.EXTRA_STATE);
			}else if(name.equals("POSITION_CHANGED")){
				// The -1 default shows up in the recorded name if the position extra is missing.
				name += " " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1);
			}else if(name.equals("ERROR")){
				name += " " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
			}
			events.add(name);
		}
	};
	Application app;
	ServiceController<AudioService> controller;
	AudioService service;
	Playlist playlist;
	ShadowMediaPlayer lastPlayer;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every data source plays 10 s and prepares at once, except those given an exception.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Keeps the shadow of the most recently created player so the cache test can read the data
		// source the service actually set.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		IntentFilter filter = new IntentFilter();
		for(String action : new String[]{ AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
				AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR }){
			filter.addAction(action);
		}
		// An intent matches only if every category it carries is in the filter, so this lets
		// broadcasts that carry CATEGORY_DEFAULT through as well as those without it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		// The service is created and bound before setPlaylist, so the playlist reaches a live
		// service.
		service.onBind(new Intent("com.almevio.mamamookpop.audio.action.START"));
		playlist = new Playlist(OWNER, FOLDER, Arrays.asList(
				new AudioItem("tone_1.mp3", "Tone one", "", AudioItem.TrackType.FILE),
				new AudioItem("tone_2.mp3", "", "", AudioItem.TrackType.FILE),
				new AudioItem(REMOTE, "Remote", "", AudioItem.TrackType.FILE)));
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		controller.destroy();
	}

	/**
	 * A trackIndex of -2 means no index extra at all; -1 is still sent as a value.
	 */
	void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if(trackIndex != -2){
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		}
		send(intent);
	}

	void send(Intent intent) {
		// Calls the service on the test thread with flags 0 and start id 1, as the system would
		// for a started command.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	/**
	 * Runs only the tasks already due; anything posted with a delay needs idleFor to move the
	 * clock.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsAnAssetItemAndTellsTheActivities() {
		// Before any play the service reports -1 for position and duration and a fixed placeholder
		// text.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());
		assertEquals("No track", service.getNowPlayingText());

		send(service.getPlayAction(), 0);

		// Playing a track is expected to go through Preparing, the text and track changes, then
		// Playing, in exactly this order.
		assertEquals(Arrays.asList("Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Playing"), events);
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isTrackLoaded());
		assertFalse(service.isStreaming());
		assertEquals(10000, service.getDuration());
		assertEquals("Tone one", service.getNowPlayingText());

		// The player notification opens the owner activity, marked as coming from the notification.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OWNER, opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pausesAndResumesTheSameItem() {
		send(service.getPlayAction(), 1);
		// Moving the looper clock 3000 ms advances the fake player, so the resume below reports
		// position 3000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		send(service.getPauseAction(), -2);
		assertTrue(service.isPaused());
		assertEquals(AudioService.PlaybackState.Paused, playlist.state);
		// The second item has an empty title, so the now-playing text falls back to its file name.
		assertEquals("tone_2.mp3", service.getNowPlayingText());
		events.clear();

		send(service.getPlayAction(), 1);

		// Resuming the paused item sends only Playing, with no Preparing, so the track is not
		// prepared again.
		assertEquals(Arrays.asList("Playing"), events);
		assertEquals(3000, service.getCurrentPosition());
	}

	@Test
	public void pauseWhilePreparingPausesOncePrepared() {
		// A 500 ms preparation delay leaves the player preparing when the pause arrives.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 500));
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -2);
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		// Once preparation finishes, the pending pause is applied and the track stays loaded.
		assertTrue(service.isPaused());
		assertTrue(service.isTrackLoaded());
	}

	@Test
	public void nextAndPreviousFollowThePlaylist() {
		// Set on the field before playing; even with ONE_TRACK the next button still moves from 0
		// to 1.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -2);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPreviousAction(), -2);
		// Under ALL_TRACKS two previous steps from index 1 go 1 to 0, then wrap from 0 to the last
		// index, 2.
		send(service.getPreviousAction(), -2);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Remote", service.getCurrentItem().title);
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		events.clear();
		// 10000 ms is the clip length, so completion fires; ONE_TRACK replays index 1 with the
		// full preparing sequence.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(Arrays.asList("Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Playing"), events);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		// Completion of the last item under ALL_TRACKS wraps to index 0 and keeps playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		assertTrue(service.isStopped());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
		// With repeat OFF the list ends after the last item: the service stops and the position
		// goes back to -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void anUnplayableItemStopsBeforeTheError() {
		// Makes setting the remote data source throw, so preparing that item fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no route"));
		send(service.getPlayAction(), 2);

		assertEquals(Arrays.asList("Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Stopped",
				"ERROR Unable to play Remote"), events);
		assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void seekReportsTheNewPosition() {
		send(service.getPlayAction(), 0);
		events.clear();
		// The seek callback is posted to the main looper, so idle must run before the broadcast is
		// recorded.
		service.seekTo(4000);
		idle();
		assertEquals(Arrays.asList("POSITION_CHANGED 4000"), events);
	}

	@Test
	public void remoteItemsPlayTheCachedFileWhenDownloaded() throws IOException {
		send(service.getPlayAction(), 2);
		assertTrue(service.isStreaming());

		// CacheSettings must be initialised before createPath, which gives the cached-file path
		// that the service then plays.
		CacheSettings.init(app);
		File cached = new File(AudioCacheMap.EMPTY.createPath(REMOTE));
		cached.getParentFile().mkdirs();
		new FileOutputStream(cached).close();
		// Stop before playing again so the item is loaded anew and the cache is checked.
		send(service.getStopAction(), -2);
		send(service.getPlayAction(), 2);

		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(DataSource.toDataSource(cached.getPath()), lastPlayer.getDataSource());
		// Removes the file so later tests find no cached copy and stream again.
		cached.delete();
	}

	@Test
	public void setPlaylistNeverTouchesThePlayer() {
		send(service.getPlayAction(), 0);
		// A new Playlist object with the same owner, folder and first item.
		Playlist reloaded = new Playlist(OWNER, FOLDER, Arrays.asList(new AudioItem("tone_1.mp3", "Tone one", "", AudioItem.TrackType.FILE)));
		events.clear();

		service.setPlaylist(reloaded);
		idle();

		// Handing over an equivalent list sends no broadcast and does not interrupt playback; the
		// new object takes over the Playing state.
		assertTrue(events.isEmpty());
		assertTrue(service.isPlaying());
		assertEquals(AudioService.PlaybackState.Playing, reloaded.state);

		// A different list takes over: the one handed back no longer shows a playing row.
		service.setPlaylist(new Playlist("com.almevio.mamamookpop.Audio504108", "Audio504108", new ArrayList<AudioItem>()));
		// A list with another owner replaces it, and the previous list's state drops to Stopped.
		assertEquals(AudioService.PlaybackState.Stopped, reloaded.state);
	}

	@Test
	public void playWithAPlaylistIdLoadsThatPlaylistFirst() throws Exception {
		// With no playlist set, the play intent itself must carry everything needed to load one.
		service.setPlaylist(null);
		Intent load = new Intent("com.almevio.mamamookpop.Audio504105.PlaylistManager.action.LOAD").setClassName(app, OWNER + "_PlaylistManager");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, OWNER)
				.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, "com.almevio.mamamookpop.Audio504105.PlaylistManager.")
				.putExtra(AudioService.EXTRA_TITLE, "Loading title")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
		send(play);
		// While loading, only Preparing and the text change are sent, with the title extra as the
		// now-playing text.
		assertEquals(Arrays.asList("Preparing", "NOW_PLAYING_TEXT_CHANGED"), events);
		assertEquals("Loading title", service.getNowPlayingText());
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

		// The static callback delivers the loaded list; the service adopts that exact object and
		// plays the requested index 1.
		AudioService.onPlaylistLoaded(playlist);
		idle();
		assertTrue(service.getPlaylist() == playlist);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// A failed load ends in Stopped, then ERROR.
		service.setPlaylist(null);
		send(play);
		// Clears after send so that only the events caused by the failure broadcast remain.
		events.clear();
		// The failure is a local broadcast named with the manager prefix given in the play intent.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.almevio.mamamookpop.Audio504105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
		assertEquals(Arrays.asList("Stopped", "ERROR The playlist could not be loaded."), events);
	}
}
