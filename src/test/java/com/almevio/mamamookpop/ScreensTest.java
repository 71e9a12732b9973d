/*
 * A parameterized Robolectric test that runs once per screen name, each time with a fresh
 * ScreenHarness set up before the test and torn down after it. Each test launches the screen and
 * drives it through row taps, context-menu groups and options items. It then checks the player
 * service's state, the recorded intents, the server requests and what the views show. Expected
 * titles, files and types come from per-screen string arrays named screen + "_" + name, so the
 * same test bodies fit every screen. The tests assume row 1 is "Tone 2", row 2 is a remote file
 * and that a live stream exists.
 */
package com.almevio.mamamookpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What every screen must do for its user, the same for all of them (they are one class in behaviour):
 * one test per job, each screen started from its launcher entry with the real player and cache services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The action the last player intent must carry after a row is tapped.
	 */
	private static final String PLAY = "com.almevio.mamamookpop.audio.action.PLAY";

	/** All eleven screens; -Dscreens=Audio504105,... runs only those. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each parameter array holds one screen name, which is passed to the constructor.
		List<Object[]> screens = new ArrayList<>();
		for (String screen : SCREENS) {
			screens.add(new Object[] { screen });
		}
		return screens;
	}

	/**
	 * Read once when the class loads; the order matters because otherScreen takes the next name in
	 * it.
	 */
	private static final String[] SCREENS = System.getProperty("screens", "Audio504105,Audio504108,Audio504111,Audio504113,Audio504114,Audio504116,Audio504117,Audio504118,Audio504119,Audio504120,Audio504122").split(",");

	private final String screen;
	/**
	 * JUnit creates an instance per test method, so each test gets its own harness.
	 */
	private final ScreenHarness h = new ScreenHarness();

	public ScreensTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws IOException {
		h.setUp();
	}

	@After
	public void tearDown() {
		h.tearDown();
	}

	@Test
	public void listShowsItsPlaylist() throws Exception {
		Activity list = h.launch(screen);

		// A feed entry is replaced by the feed's episodes, fetched by the playlist manager.
		List<String> expected = new ArrayList<>();
		String[] titles = array("track_titles");
		String[] descriptions = array("track_descriptions");
		String[] types = array("track_types");
		// For example, types [tone, tone, feed] with two episodes expect two rows from the arrays,
		// then "Episode 1 | Feed episode 1" and "Episode 2 | Feed episode 2".
		for (int i = 0; i < titles.length; i++) {
			if (types[i].equals("feed")) {
				for (int episode = 1; episode <= h.episodes; episode++) {
					expected.add("Episode " + episode + " | Feed episode " + episode);
				}
			} else {
				expected.add(titles[i] + " | " + descriptions[i]);
			}
		}
		assertEquals(expected, h.rowTexts(list));
	}

	@Test
	public void tappingARowPlaysItAndMarksTheRow() throws Exception {
		Activity list = h.launch(screen);

		// Row 1 is the second row; pump runs the player intent the tap sends.
		h.rows(list).get(1).performClick();
		h.pump();

		Intent play = h.playerIntents.get(h.playerIntents.size() - 1);
		assertEquals(PLAY, play.getAction());
		// The default -9 makes a missing extra fail the check.
		assertEquals(1, play.getIntExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", -9));
		assertTrue(h.audio.isPlaying());
		assertEquals("Tone 2", h.audio.getCurrentItem().title);
		// Only the tapped row shows the play mark; the first four rows are checked.
		assertEquals(Arrays.asList(0, R.drawable.ic_play, 0, 0), marks(list).subList(0, 4));
		assertEquals("Tone 2", ScreenHarness.text(list.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void controlsAndSeekBarActOnThePlayer() throws Exception {
		Activity list = h.launch(screen);
		View controls = list.getWindow().getDecorView();

		list.findViewById(R.id.play).performClick();
		h.pump();
		assertTrue(h.audio.isPlaying());
		assertEquals("Tone 1", ScreenHarness.text(controls, R.id.track_title));
		// 0:10 follows from the 10000 ms duration that setUp gives every data source.
		assertEquals("0:10", ScreenHarness.text(controls, R.id.time_total));
		assertTrue(ScreenHarness.shown(controls, R.id.pause));
		assertFalse(ScreenHarness.shown(controls, R.id.play));

		SeekBar seekBar = list.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would, asking for 4000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		h.pump();
		// Comparing whole seconds tolerates sub-second drift in the position.
		assertEquals(4, h.audio.getCurrentPosition() / 1000);
		assertEquals("0:04", ScreenHarness.text(controls, R.id.time_current));
		assertEquals(4, seekBar.getProgress() / 1000);

		list.findViewById(R.id.next).performClick();
		h.pump();
		assertEquals("Tone 2", h.audio.getCurrentItem().title);
		assertEquals("Tone 2", ScreenHarness.text(controls, R.id.track_title));
		list.findViewById(R.id.prev).performClick();
		h.pump();
		assertEquals("Tone 1", h.audio.getCurrentItem().title);

		list.findViewById(R.id.pause).performClick();
		h.pump();
		assertTrue(h.audio.isPaused());
		// prev has returned playback to row 0, so after pausing that row shows the pause mark.
		assertEquals(R.drawable.ic_pause, (int) marks(list).get(0));
		assertTrue(ScreenHarness.shown(controls, R.id.play));
		assertFalse(ScreenHarness.shown(controls, R.id.pause));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuShowAndCarryOverToOtherScreens() throws Exception {
		Activity list = h.launch(screen);
		ImageView shuffle = list.findViewById(R.id.indicator_shuffle);
		ImageView repeat = list.findViewById(R.id.indicator_repeat);
		// The filter before any change, compared by equality to prove that shuffle changed it.
		Object shuffleOff = shuffle.getColorFilter();

		h.choose(list, R.id.shuffle_mode_on);
		h.choose(list, R.id.repeat_mode_single);

		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());

		// The second screen binds the same AudioService instance, so it must show the modes the
		// first one set.
		Activity other = h.launch(otherScreen());
		Menu menu = h.options(other);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		ImageView otherRepeat = other.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(otherRepeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void goToCurrentTrackTellsThereIsNone() throws Exception {
		Activity list = h.launch(screen);

		h.choose(list, R.id.goto_current_track);

		// Nothing has been played since launch, so a toast says there is no current track.
		assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
		tagFirstTone();
		Activity list = h.launch(screen);

		// Group 6 is the entry that opens the track info dialog.
		h.pick(list, 0, 6);

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tag artist", ScreenHarness.text(info.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("Tag album", ScreenHarness.text(info.getWindow().getDecorView(), R.id.album_text));
		assertEquals("1999", ScreenHarness.text(info.getWindow().getDecorView(), R.id.year_text));
		assertEquals("A short bundled tone", ScreenHarness.text(info.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		Activity list = h.launch(screen);

		h.pick(list, liveStream(), 6);

		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The stream title and the song from the status page, joined by a blank line.
		assertEquals("Live stream\n\nSong on air", ScreenHarness.text(info, R.id.title_text));
		String status = ScreenHarness.text(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(list.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(list.getString(R.string.metadata_current_listeners, 3, 5)));
		assertTrue(h.requests.contains("/7.html"));
	}

	@Test
	public void unreadableStatusPageShowsTheStreamAloneAndIsNotAskedAgain() throws Exception {
		// Makes the status page unreadable; other paths still answer 200.
		h.statusCode = 404;
		Activity list = h.launch(screen);

		h.pick(list, liveStream(), 6);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Live stream", ScreenHarness.text(info.getWindow().getDecorView(), R.id.title_text));
		assertFalse(ScreenHarness.shown(info.getWindow().getDecorView(), R.id.shoutcast_text));
		info.dismiss();

		h.pick(list, liveStream(), 6);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Opening the dialog twice must make exactly one status-page request.
		assertEquals(h.requests.toString(), 1, Collections.frequency(h.requests, "/7.html"));
	}

	@Test
	public void ringtoneNotificationAndAlarmGoThroughBothPermissions() throws Exception {
		// External storage must be mounted for the ringtone flow to ask for the storage
		// permission.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		h.canWriteSettings(false);
		Activity list = h.launch(screen);
		ShadowActivity shadow = shadowOf(list);

		// Ringtone: the settings screen first, then the storage permission.
		h.pick(list, 0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the positive button started, which should be the settings screen for a result.
		h.pump();
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		h.canWriteSettings(true);
		// Permission is granted before the result arrives, so the screen's recheck passes and
		// moves on to the storage permission.
		shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission callback is called directly, as the system would after the dialog.
		list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		h.pump();

		// Both granted: notification sound and alarm go straight to the service.
		h.pick(list, 1, 2);
		h.pick(list, 1, 3);

		// Requests in call order, each shown as the item uri plus the ringtone type.
		assertEquals(Arrays.asList("tone_1.mp3 " + RingtoneManager.TYPE_RINGTONE, "tone_2.mp3 " + RingtoneManager.TYPE_NOTIFICATION,
				"tone_2.mp3 " + RingtoneManager.TYPE_ALARM), ringtoneRequests());
	}

	@Test
	public void shareSendsWhatIsListenedTo() throws Exception {
		Activity list = h.launch(screen);

		// Group 4 shares the long-pressed row, here row 1.
		h.pick(list, 1, 4);
		assertEquals(list.getString(R.string.listening_to, "Tone 2"), sharedText(list));

		h.rows(list).get(0).performClick();
		h.pump();
		// The options share uses the current track, which is row 0 after the tap.
		h.choose(list, R.id.share);
		assertEquals(list.getString(R.string.listening_to, "Tone 1"), sharedText(list));
	}

	@Test
	public void refreshFetchesAFeedAgainAndExistsOnlyForOne() throws Exception {
		Activity list = h.launch(screen);
		// Only a screen with a feed entry may offer refresh; for the others the test ends after
		// this check.
		boolean feed = Arrays.asList(array("track_types")).contains("feed");
		assertEquals(feed, h.options(list).findItem(R.id.refresh) != null);
		if (!feed) {
			return;
		}
		h.episodes = 3;

		h.choose(list, R.id.refresh);

		// The action name is built from the screen name.
		assertEquals("com.almevio.mamamookpop." + screen + ".PlaylistManager.action.EXPAND", h.managerIntents.get(h.managerIntents.size() - 1).getAction());
		assertTrue(h.rowTexts(list).contains("Episode 3 | Feed episode 3"));
	}

	@Test
	public void remoteTrackDownloadsPlaysFromTheCacheAndIsDeleted() throws Exception {
		Activity list = h.launch(screen);
		// Row 2 is assumed to be a remote file.
		int remote = 2;
		String uri = array("track_files")[remote];
		// Path where the cache stores this uri; the test polls for its existence.
		File cached = new File(AudioCacheMap.EMPTY.createPath(uri));

		// Group 12 downloads the file; once it exists the menu offers group 19, which deletes it,
		// and after that group 11, which downloads and plays.
		h.pick(list, remote, 12);
		h.pumpUntil("download", cached::exists);
		assertTrue(ScreenHarness.groups(h.contextMenu(list, remote)).contains(19));

		h.pick(list, remote, 19);
		h.pumpUntil("delete", () -> !cached.exists());
		assertTrue(ScreenHarness.groups(h.contextMenu(list, remote)).contains(11));

		h.pick(list, remote, 11);
		h.pumpUntil("download and play", h.audio::isPlaying);
		assertEquals(uri, h.audio.getCurrentItem().uri);
		// Not streaming means playback came from the cached file.
		assertFalse(h.audio.isStreaming());
		assertEquals(R.drawable.ic_play, (int) marks(list).get(remote));
	}

	@Test
	public void trackInfoAndListPositionSurviveARotation() throws Exception {
		tagFirstTone();
		Activity list = h.launch(screen);
		h.pick(list, 0, 6);
		// A list a row and a half high, scrolled to the second row.
		int height = h.rows(list).get(0).getHeight() * 3 / 2;
		h.layOut(list, height).scrollToPositionWithOffset(1, 0);
		// Laid out again so the scroll takes effect before the position is read.
		assertEquals(1, h.layOut(list, height).findFirstCompletelyVisibleItemPosition());

		Activity rotated = h.recreate();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tag artist", ScreenHarness.text(info.getWindow().getDecorView(), R.id.artist_text));
		// Same height after rotation, so the first fully visible row can be compared.
		assertEquals(1, h.layOut(rotated, height).findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void aTrackTheLaunchAsksToPlayIsNotAskedAgainByARotation() throws Exception {
		// The extra asks the launch to play the second file.
		Activity list = h.launch(h.launcher(screen).putExtra("AutoPlayTrack", 1));
		assertEquals(array("track_files")[1], h.audio.getCurrentItem().uri);
		h.rows(list).get(0).performClick();
		h.pump();

		h.recreate();

		// After rotation the tapped row 0 is still current, so the launch extra was not acted on
		// again.
		assertEquals(array("track_files")[0], h.audio.getCurrentItem().uri);
	}

	private String[] array(String name) {
		Resources resources = h.app.getResources();
		// getIdentifier returns 0 for a missing array, and getStringArray then throws.
		return resources.getStringArray(resources.getIdentifier(screen + "_" + name, "array", h.app.getPackageName()));
	}

	private int liveStream() {
		// Gives -1 when the screen has no live stream.
		return Arrays.asList(array("track_types")).indexOf("live_stream");
	}

	private String otherScreen() {
		int index = Arrays.asList(SCREENS).indexOf(screen);
		// Wraps around to the first screen; with a single screen it returns the same one.
		return SCREENS[(index + 1) % SCREENS.length];
	}

	/** The state icon each row shows, 0 for none. */
	private List<Integer> marks(Activity list) {
		List<Integer> marks = new ArrayList<>();
		for (View row : h.rows(list)) {
			ImageView icon = row.findViewById(R.id.row_state_icon);
			// 0 when the icon is absent or hidden, otherwise the resource the drawable was created
			// from.
			marks.add(ScreenHarness.shown(row, R.id.row_state_icon) ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0);
		}
		return marks;
	}

	private void tagFirstTone() throws IOException {
		// Asset path built from the screen name and that name without its first five characters.
		String path = screen + "/playlist_944053_495624_" + screen.substring(5) + "/tone_1.mp3";
		DataSource tone;
		try (AssetFileDescriptor fd = h.app.getAssets().openFd(path)) {
			// Same key form as the descriptor transform in setUp, so the metadata attaches to this
			// asset's data source.
			tone = DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	private List<String> ringtoneRequests() {
		List<String> requests = new ArrayList<>();
		for (Intent intent : h.otherServices) {
			// Only SetRingtoneService intents among the services the harness did not run.
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
				requests.add(item.uri + " " + intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
			}
		}
		return requests;
	}

	private static String sharedText(Activity list) {
		Intent sent = shadowOf(list).getNextStartedActivity();
		// A chooser wraps the real send intent, which is unwrapped before checking.
		if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
			sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
