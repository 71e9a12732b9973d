/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each step writes a PlaylistStatus both to a field and to shared preferences, so other
 * components can poll it through readStatus and the isLoading helpers. Results go out as local
 * broadcasts, and the playlist they refer to is kept in the static currentPlaylist, which an
 * expand intent then reads. A cancel intent is caught in onStartCommand on the main thread, where
 * it flags the running loader or expander before the queue reaches it.
 */
package com.almevio.mamamookpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio504105_PlaylistManager extends IntentService {
	
	private static final String INTENT_ACTION_BASE = "com.almevio.mamamookpop.Audio504105" + ".PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = INTENT_ACTION_BASE + "action.LOAD";
	private static final String ACTION_CANCEL_TASK = INTENT_ACTION_BASE + "action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = INTENT_ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = INTENT_ACTION_BASE + "action.SAVE";
	private static final String PREFS_BASE = "com.almevio.mamamookpop.Audio504105" + ".PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	private static final String BROADCAST_ACTION_BASE = "com.almevio.mamamookpop.Audio504105" + ".PlaylistManager.broadcast.";
	private static final String LOAD_BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	private static final String LOAD_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	private static final String SHARED_EXTRA_BASE = "com.almevio.mamamookpop" + ".PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = SHARED_EXTRA_BASE + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = SHARED_EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = SHARED_EXTRA_BASE + "STATUS";
	private static final String LOAD_EXTRA_MAX_AGE_MILLISECS = SHARED_EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXPAND_BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	private static final String SAVE_BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";
	private static final String EXPAND_EXTRA_FILES_RES_ID = SHARED_EXTRA_BASE + "FILES_RES_ID";
	private static final String EXPAND_EXTRA_TITLES_RES_ID = SHARED_EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID = SHARED_EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID = SHARED_EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXPAND_EXTRA_SAVE_AFTER_EXPANDING = SHARED_EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	/**
	 * Shared by all service instances and callers; load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; the loader and expander are volatile for the same reason.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * broadcastError reads this field, so callers set the failure status before broadcasting.
	 */
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return INTENT_ACTION_BASE;
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio504105_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFilename);
		// loadPlaylist treats a max age of 0 or less as no limit, so a load started from this
		// intent reads the file whatever its age.
		result.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Expanding counts as loading here, so a caller waiting for a loaded playlist also waits
		// out an expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_BASE, 0);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public Audio504105_PlaylistManager() {
		super("Audio504105_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
    public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running rather than marked cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null) {
			if (this.loader.isRunning() || this.loader.isPending()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null when the loader was cancelled or failed, the file is stale, or reading threw.
	 * Age is the time captured before open minus the loader's timestamp. Example: a file written
	 * two hours ago against a one-day limit gives 7,200,000 ms, which is within 86,400,000 ms, so
	 * it is read and marked FRESH. A negative age counts as stale unless there is no limit.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus status = null;
			try {
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return null;
				}
				long age = now - this.loader.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					result = this.loader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);	
					AudioService.onPlaylistLoaded(result);
				} else {
					this.setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Exceptions only record a status here; the cancelled and failed paths return early
			// and leave the status at LOADING.
			if (status != null)
				this.setStatus(status);
		}
		return result;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_BASE, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day.
				final long maxAge = intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist;
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				playlist = this.loadPlaylist(filename, maxAge);
				// Checked after loading so that a cancel arriving during the read reports
				// CANCELLED_LOADING instead of a result.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(LOAD_BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers calling
						// getCurrentPlaylist get the new playlist.
						Audio504105_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(LOAD_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Carries whichever status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
				// before an expand intent.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					Playlist expandedPlaylist = null;
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(playlistFilename) && intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's metadata; only
								// the tracks come from the four resource arrays.
								this.expander.creator = playlist.creator;
								this.expander.location = playlist.location;
								this.expander.annotation = playlist.annotation;
								this.expander.image = playlist.image;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand() wins over its result, even when a playlist was
					// built.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(EXPAND_BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							Audio504105_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							// Saving runs inside this same intent, moving the status on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					return;
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL_TASK.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * The loader wrapping the playlist is kept in this.loader, so a cancel from onStartCommand can
	 * reach it, while onDestroy leaves it alone during SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(SAVE_BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}
	
	
	/**
	 * The status extra comes from the current status field rather than a parameter.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_TASK.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
