/*
 * Turns PLAY, PAUSE, STOP, NEXT and PREVIOUS intents into a state machine: Stopped, Preparing,
 * Playing, Paused. onStartCommand dispatches each intent. startTrack releases the old MediaPlayer,
 * builds a new one and prepares it asynchronously. The listeners act only when the player they
 * receive is still the current player, so callbacks from a released player are dropped. Every
 * state change goes through setState, which mirrors the state into the shared Playlist, broadcasts
 * it and updates the foreground notification. A PLAY for a playlist the service lacks waits in
 * pendingPlaylistId until the static onPlaylistLoaded hook, through runningInstance, delivers it
 * on the main thread.
 */
package com.almevio.mamamookpop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of the playlist it holds with one MediaPlayer: a bundled asset, the cached
 * download of a remote item, or the remote URL itself. Activities bind to it, hand it their playlist
 * through setPlaylist, send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents and follow it through
 * local broadcasts. The activities and the service share one Playlist object, whose current index
 * and state the service keeps up to date.
 */
public class AudioService extends Service {
	/**
	 * Preparing covers both a MediaPlayer being prepared and a PLAY waiting for its playlist to be
	 * loaded.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.almevio.mamamookpop.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.almevio.mamamookpop.audio.action.PAUSE";
	static final String ACTION_STOP = "com.almevio.mamamookpop.audio.action.STOP";
	static final String ACTION_NEXT = "com.almevio.mamamookpop.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.almevio.mamamookpop.audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = "com.almevio.mamamookpop.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.almevio.mamamookpop.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.almevio.mamamookpop.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = "com.almevio.mamamookpop.extra.TITLE";
	/**
	 * This key is read from the playlist manager's NOT_LOADED and ERROR broadcasts to tell which
	 * playlist failed.
	 */
	static final String EXTRA_MANAGER_PLAYLIST_ID = "com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID";

	static final String BROADCAST_STATE_CHANGED = "com.almevio.mamamookpop.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.almevio.mamamookpop.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.almevio.mamamookpop.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.almevio.mamamookpop.broadcast.ERROR";
	static final String EXTRA_STATE = "com.almevio.mamamookpop.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.almevio.mamamookpop.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.almevio.mamamookpop.extra.ERROR_MESSAGE";

	/**
	 * The channel is created on API 26 and up in buildNotification, with low importance.
	 */
	static final String CHANNEL_ID = "audio_player";

	/** The running instance, for the static hooks that the playlist managers call. */
	private static volatile AudioService runningInstance;

	/**
	 * A start offset in ms for the next prepared track. seekTo stores it here while no track is
	 * prepared; callers reset it to 0 whenever they hand a playlist over.
	 */
	public int resumePosition;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	/**
	 * This is true only between onPrepared and the next releasePlayer; position, duration and
	 * seeks depend on it.
	 */
	private volatile boolean prepared;
	/**
	 * It is set only for non-asset items; asset playback keeps the false that releasePlayer left.
	 */
	private volatile boolean streaming;
	private volatile String nowPlayingText;
	/** Set by a PAUSE that arrives while the track is still being prepared. */
	private boolean pauseWhenPrepared;
	/**
	 * This is taken from every intent's PLAYER_TYPE extra, kept when the extra is missing, and
	 * echoed in each STATE_CHANGED broadcast.
	 */
	private int playerType;
	/**
	 * While an activity is bound, stopPlayback leaves the service running.
	 */
	private boolean bound;

	/** The playlist id a PLAY with PLAYLIST_ID waits for, and the track it then plays. */
	private String pendingPlaylistId;
	/**
	 * This is the index from the waiting PLAY, with -1 meaning the playlist's current item.
	 */
	private int pendingTrackIndex;
	/**
	 * It is registered only while a load is pending and the PLAY carried a manager prefix.
	 */
	private BroadcastReceiver playlistManagerReceiver;

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if(mp != player){
				return;
			}
			prepared = true;
			// The offset is cleared before seeking so it applies to one track only. For example,
			// seekTo(30000) while Preparing makes this track start at 30 s.
			int start = resumePosition;
			resumePosition = 0;
			if(start > 0 && !isLiveStream()){
				mp.seekTo(start);
			}
			// A PAUSE during preparation leaves the track prepared and seeked but not started.
			if(pauseWhenPrepared){
				pauseWhenPrepared = false;
				setState(PlaybackState.Paused);
			}else{
				mp.start();
				setState(PlaybackState.Playing);
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(mp != player){
				return;
			}
			// The playlist applies the repeat mode: ONE_TRACK keeps the index, ALL_TRACKS wraps,
			// OFF gives an invalid index after the last item.
			Playlist list = playlist;
			// -1 stands in for "no playlist" and fails isValidIndex, which leads to Stopped.
			int index = (null != list) ? list.next(Playlist.AdvanceReason.COMPLETED) : -1;
			if(null != list && list.isValidIndex(index)){
				startTrack(list, index);
			}else{
				stopPlayback();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			if(mp == player){
				// fail releases this player and broadcasts Stopped, then ERROR.
				fail(getString(R.string.playback_error_unable_to_play, getNowPlayingText()));
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// Seeks issued before preparation, which onPrepared makes, are reported the same way
			// once prepared is true.
			if(mp == player && prepared){
				Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
				broadcastManager.sendBroadcast(intent);
			}
		}
	};

	/**
	 * Called by the playlist managers on their worker thread with a freshly read playlist. Completes a
	 * PLAY that waits for this playlist id, on the main thread.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		if(null == loaded){
			return;
		}
		// Posting moves the work to the main thread, where all other state changes happen.
		// runningInstance is read when the task runs, so a service destroyed in between gets
		// nothing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = runningInstance;
				if(null != service){
					service.playlistLoaded(loaded);
				}
			}
		});
	}

	/**
	 * Called by the playlist managers on their worker thread with the playlist before expansion.
	 * Nothing to do: the activity hands the expanded playlist over through setPlaylist.
	 */
	public static void onPlaylistExpanded(Playlist source) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		runningInstance = this;
	}

	@Override
	public void onDestroy() {
		// The manager receiver is unregistered before the player goes, so no late NOT_LOADED can
		// call fail on a dying service.
		cancelPendingLoad();
		releasePlayer();
		stopForeground(true);
		// A newer instance that has already registered itself is left in place.
		if(runningInstance == this){
			runningInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		// Returning true makes later binds arrive through onRebind, which sets bound again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent){
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if(ACTION_PLAY.equals(action)){
				handlePlay(intent);
			}else if(ACTION_PAUSE.equals(action)){
				pause();
			}else if(ACTION_STOP.equals(action)){
				stopPlayback();
			}else if(ACTION_NEXT.equals(action)){
				skip(true);
			}else if(ACTION_PREVIOUS.equals(action)){
				skip(false);
			}
		}
		// After the process is killed, the service is not restarted with a null intent; playback
		// resumes only from a new intent.
		return START_NOT_STICKY;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Stores the playlist and writes the playback state into it; playback goes on untouched. */
	public void setPlaylist(Playlist p) {
		Playlist old = playlist;
		// The previous playlist is marked Stopped unless it is the same object or isSamePlaylist
		// accepts the new one, so its screen stops showing playback.
		if(null != old && old != p && !old.isSamePlaylist(p)){
			old.state = PlaybackState.Stopped;
		}
		playlist = p;
		if(null != p){
			// The new playlist takes over the current state even though the playing item may come
			// from the old one.
			p.state = state;
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is prepared (Playing or Paused), so getDuration is valid. */
	public boolean isTrackLoaded() {
		return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/** Playing from the network, not from an asset or a cached file. */
	public boolean isStreaming() {
		return streaming;
	}

	/** Position in ms, -1 when no track is prepared. */
	public int getCurrentPosition() {
		MediaPlayer mp = player;
		if(prepared && null != mp){
			return mp.getCurrentPosition();
		}
		return -1;
	}

	/** Duration in ms, -1 when unknown (nothing prepared, or a live stream). */
	public int getDuration() {
		MediaPlayer mp = player;
		if(prepared && null != mp && !isLiveStream()){
			int duration = mp.getDuration();
			// A duration of 0 or below, which MediaPlayer can give for some streams, is reported
			// as unknown.
			return (duration > 0) ? duration : -1;
		}
		return -1;
	}

	/** Seeks the prepared track; before that the position is kept for the next prepared track. Live streams don't seek. */
	public void seekTo(int ms) {
		if(isLiveStream()){
			return;
		}
		MediaPlayer mp = player;
		if(prepared && null != mp){
			mp.seekTo(ms);
		}else{
			// The stored value is consumed by the next onPrepared. Callers reset it to 0 on
			// playlist handover, so it does not leak into another playlist.
			resumePosition = ms;
		}
	}

	/** The current item's title, else its uri's last segment; no_track when there is none. */
	public String getNowPlayingText() {
		String text = nowPlayingText;
		if(null == text || text.length() == 0){
			return getString(R.string.no_track);
		}
		return text;
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		// Without a playlist, the mode last set through setRepeatMode is returned.
		return (null != list) ? list.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode m) {
		repeatMode = m;
		Playlist list = playlist;
		if(null != list){
			list.repeatMode = m;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		return (null != list) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/** The screens only ever turn this off; the service never resumes playback without an intent. */
	public void setAutoResume(boolean autoResume) {
	}

	/** PLAY: plays TRACK_INDEX, first loading the playlist named by PLAYLIST_ID if the service holds another one. */
	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		Playlist list = playlist;
		// A load is started only when the PLAY names a playlist and the service holds none or a
		// different one; otherwise the held playlist is played.
		if(null != playlistId && (null == list || !playlistId.equals(list.id))){
			loadPlaylistThenPlay(intent, playlistId, index);
			return;
		}
		// Any other PLAY supersedes a waiting load, so its late arrival or failure is ignored.
		cancelPendingLoad();
		play(index);
	}

	/** Plays item index of the playlist (-1: the current item, else the first); resumes it when it is paused. */
	private void play(int index) {
		Playlist list = playlist;
		if(null == list || list.size() == 0){
			return;
		}
		// For example, index -1 with current index 3 plays item 3, and index 7 on a 5-item list
		// falls back to 0.
		if(index == -1){
			index = list.getCurrentIndex();
		}
		if(!list.isValidIndex(index)){
			index = 0;
		}
		AudioItem item = list.getItem(index);
		// The same track that is not stopped is not restarted. Paused resumes it, Preparing
		// cancels a pending pause, and Playing leaves it as it is. A null currentItem never
		// matches.
		if(null != item && item.isSameAs(currentItem) && state != PlaybackState.Stopped){
			list.setCurrentIndex(index);
			if(state == PlaybackState.Paused){
				resume();
			}else if(state == PlaybackState.Preparing){
				pauseWhenPrepared = false;
			}
			return;
		}
		startTrack(list, index);
	}

	private void pause() {
		// In Stopped or Paused, PAUSE does nothing.
		if(state == PlaybackState.Playing && null != player){
			player.pause();
			setState(PlaybackState.Paused);
		}else if(state == PlaybackState.Preparing){
			pauseWhenPrepared = true;
		}
	}

	private void resume() {
		// The prepared check keeps start() off a player that was never prepared.
		if(prepared && null != player){
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	/** NEXT and PREVIOUS: move in the playlist's play order and play that item. */
	private void skip(boolean forward) {
		cancelPendingLoad();
		Playlist list = playlist;
		if(null == list || list.size() == 0){
			return;
		}
		// MANUAL and COMPLETED let the playlist treat a user skip and a track end differently. An
		// invalid index leaves the current track playing.
		int index = forward ? list.next(Playlist.AdvanceReason.MANUAL) : list.previous();
		if(list.isValidIndex(index)){
			startTrack(list, index);
		}
	}

	/**
	 * Makes item index current and prepares it: Preparing (STATE_CHANGED), NOW_PLAYING_TEXT_CHANGED and
	 * TRACK_CHANGED go out before the player is prepared.
	 */
	private void startTrack(Playlist list, int index) {
		// Releasing first nulls player, so anything the old MediaPlayer still reports is ignored
		// by the identity checks.
		releasePlayer();
		AudioItem item = list.getItem(index);
		list.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = getItemText(item);
		pauseWhenPrepared = false;
		// These broadcasts go out before preparation starts, so screens show the new title while
		// it loads.
		setState(PlaybackState.Preparing);
		broadcastNowPlayingText();
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

		MediaPlayer mp = new MediaPlayer();
		mp.setOnPreparedListener(preparedListener);
		mp.setOnCompletionListener(completionListener);
		mp.setOnErrorListener(errorListener);
		mp.setOnSeekCompleteListener(seekCompleteListener);
		// player must point at the new instance before prepareAsync, or onPrepared would discard
		// its own callback.
		player = mp;
		try {
			if(item.isAsset()){
				String folder = list.folder;
				// For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an
				// empty folder opens "a.mp3".
				String path = (null == folder || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor is closed whether or not setDataSource throws.
					afd.close();
				}
			}else{
				// A finished download is preferred over the network. streaming is true only for
				// remote items without one.
				String cachedPath = item.isRemote() ? getCachedPath(item.uri) : null;
				streaming = item.isRemote() && null == cachedPath;
				mp.setDataSource(null != cachedPath ? cachedPath : item.uri);
			}
			mp.prepareAsync();
		} catch (IOException e) {
			fail(getString(R.string.playback_error_unable_to_play, nowPlayingText));
		} catch (RuntimeException e) {
			fail(getString(R.string.playback_error_unable_to_play, nowPlayingText));
		}
	}

	/**
	 * The downloaded file of a remote uri, or null when caching is off or it is not downloaded.
	 * Downloads land at the cache map's deterministic path and are renamed there only when complete,
	 * so a file at that path is a finished download.
	 */
	static String getCachedPath(String uri) {
		if(!CacheSettings.isEnabled()){
			return null;
		}
		String path = AudioCacheMap.EMPTY.createPath(uri);
		// The file's existence is the whole test, since only complete downloads are renamed into
		// place at that path.
		if(null != path && path.length() > 0 && new File(path).isFile()){
			return path;
		}
		return null;
	}

	/** STOP, and the end of the playlist: release the player and go to Stopped. */
	private void stopPlayback() {
		cancelPendingLoad();
		releasePlayer();
		setState(PlaybackState.Stopped);
		// A bound activity keeps the service alive; otherwise it stops itself once playback ends.
		if(!bound){
			stopSelf();
		}
	}

	/** Errors: Stopped is broadcast first, then ERROR, so the receivers keep the message. */
	private void fail(String message) {
		stopPlayback();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		MediaPlayer mp = player;
		// player is nulled before release() so callbacks raised during release fail the identity
		// checks.
		player = null;
		prepared = false;
		streaming = false;
		if(null != mp){
			mp.release();
		}
	}

	/** Sets the state, writes it into the playlist, broadcasts STATE_CHANGED and updates the notification. */
	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if(null != list){
			// Writing into the shared Playlist lets screens read the state without a broadcast.
			list.state = newState;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
		updateForeground();
	}

	private void updateForeground() {
		switch(state){
			case Preparing:
			case Playing:
				// Preparing and Playing keep the service in the foreground with the notification.
				startForeground(NotificationIds.PLAYER, buildNotification());
				break;
			case Paused:
				// Paused leaves the foreground but keeps the notification and reposts it with the
				// pause icon. Stopped removes it entirely.
				stopForeground(false);
				((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NotificationIds.PLAYER, buildNotification());
				break;
			default:
				stopForeground(true);
				break;
		}
	}

	/** The player notification; tapping it opens the activity that owns the playlist (its class name is playlist.id). */
	private Notification buildNotification() {
		if(Build.VERSION.SDK_INT >= 26){
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			// Creating a channel that already exists is allowed, so this runs on every build.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		Playlist list = playlist;
		if(null != list && null != list.id && list.id.length() > 0){
			Intent intent = new Intent().setClassName(this, list.id)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code PLAYER with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
			// its extras.
			builder.setContentIntent(PendingIntent.getActivity(this, NotificationIds.PLAYER, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcastNowPlayingText() {
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// Receivers must include CATEGORY_DEFAULT in their filters, or these broadcasts will not
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private boolean isLiveStream() {
		AudioItem item = currentItem;
		return null != item && item.type.isLiveStream();
	}

	/** The item's title, else its uri's last segment; also the title of its row in the list. */
	static String getItemText(AudioItem item) {
		if(null != item.title && item.title.length() > 0){
			return item.title;
		}
		String segment = Uri.parse(item.uri).getLastPathSegment();
		return (null != segment) ? segment : item.uri;
	}

	/**
	 * PLAY with PLAYLIST_ID for a playlist the service does not hold: show TITLE, go to Preparing and
	 * send PLAYLIST_LOAD_INTENT. onPlaylistLoaded completes the play; the manager's NOT_LOADED or
	 * ERROR broadcast ends it in Stopped and ERROR.
	 */
	private void loadPlaylistThenPlay(Intent intent, String playlistId, int index) {
		cancelPendingLoad();
		releasePlayer();
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// Without a prefix, no failure broadcast is watched; only a failed send or a later PLAY,
		// STOP or skip ends the wait.
		if(null != prefix){
			IntentFilter filter = new IntentFilter();
			filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent broadcast) {
					String id = broadcast.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID);
					// A failure broadcast without a playlist id is taken as this load's failure.
					if(null == id || id.equals(pendingPlaylistId)){
						fail(getString(R.string.playback_error_playlist_not_loaded));
					}
				}
			};
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Clearing currentItem makes the later play() start the track rather than match the
		// previous one.
		currentItem = null;
		nowPlayingText = intent.getStringExtra(EXTRA_TITLE);
		setState(PlaybackState.Preparing);
		broadcastNowPlayingText();
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		boolean sent = false;
		if(null != loadIntent){
			try {
				loadIntent.send();
				sent = true;
			} catch (PendingIntent.CanceledException e) {}
		}
		// A missing or cancelled load intent ends the attempt at once in Stopped and ERROR.
		if(!sent){
			fail(getString(R.string.playback_error_playlist_not_loaded));
		}
	}

	/** Main thread: a playlist manager read a playlist; play it if a PLAY waits for it. */
	void playlistLoaded(Playlist loaded) {
		// Loads for any other playlist, or arriving with no PLAY waiting, are ignored.
		if(null != pendingPlaylistId && pendingPlaylistId.equals(loaded.id)){
			int index = pendingTrackIndex;
			// The wait is cleared before playing, so the receiver cannot fail this play
			// afterwards.
			cancelPendingLoad();
			setPlaylist(loaded);
			play(index);
		}
	}

	private void cancelPendingLoad() {
		pendingPlaylistId = null;
		if(null != playlistManagerReceiver){
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}
}
