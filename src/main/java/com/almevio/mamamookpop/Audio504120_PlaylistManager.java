/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Each step records a PlaylistStatus
 * twice: in a volatile field, which goes into the broadcasts, and in private shared preferences,
 * which the static readers at the end query from any ContextWrapper. A loaded or expanded playlist
 * is kept in the static currentPlaylist. Later EXPAND and SAVE intents work on it, so a LOAD has
 * to succeed first. Cancellation arrives through onStartCommand on the main thread, ahead of the
 * queue, and marks the service flag and the active loader or expander as cancelled.
 */
package com.almevio.mamamookpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504120_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.almevio.mamamookpop.Audio504120.PlaylistManager.";
	
	// Service actions
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	static final String EXTRA_FILENAME = "com.almevio.mamamookpop.PlaylistManager.extra.FILENAME"; 
	static final String EXTRA_MAX_AGE_MILLISECS = "com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	static final String EXTRA_FILES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID"; 
	static final String EXTRA_TITLES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID"; 
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.almevio.mamamookpop.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Preferences
	static final String PREFERENCES_KEY = "com.almevio.mamamookpop.Audio504120.PlaylistManager";
	/**
	 * Preference key whose value is a PlaylistStatus enum name, written by setStatus and parsed
	 * back by readStatus.
	 */
	static final String PLAYLIST_STATUS = "STATUS";

	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Static, so the playlist outlives a single service instance and is visible to other classes
	 * through getCurrentPlaylist while the process lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 * It is never reset, so a cancelled instance stays cancelled until a new instance is created.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for loading and also for saving, since savePlaylist replaces it; onDestroy
	 * checks status to tell the two uses apart.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Audio504120_PlaylistManager() 
	{
		super("Audio504120_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// A null intent is ignored.
		if (intent != null) 
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check in loadPlaylist off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				final Playlist playlist;
				
				if (filename == null ||
					"".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
				// Cancellation may arrive while loadPlaylist runs, so all three cancel sources are
				// checked afterwards. A cancelled load reports CANCELLED_LOADING through
				// BROADCAST_ERROR instead of NOT_LOADED.
				if (!cancelled &&
					(playlistLoader == null || !playlistLoader.isCancelled()) &&
					(playlistExpander == null || !playlistExpander.isCancelled())) 
				{
					if (playlist != null) 
					{
						if (playlist != null) 
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only here, before the broadcast goes
							// out, so receivers calling getCurrentPlaylist already see the new
							// playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} 
					else 
					{
						// The status extra carries what loadPlaylist left behind, for example
						// STALE or NOT_FOUND.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} 
				else 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,  null);
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a local snapshot of the static field, so a concurrent setCurrentPlaylist
				// cannot change the playlist mid-expansion.
				final Playlist playlist = currentPlaylist;
				final Playlist newPlaylist; 
				final boolean save;
				final String filename;
				String playlistId = null;
				
				if (playlist == null) 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlistId = playlist.id;
				// Missing extras default to 0, which is not a valid resource id, so callers must
				// supply all four string-array ids or getStringArray throws.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME); 
				// Saving needs the flag set and a non-empty filename. A null filename passes this
				// test, and savePlaylist then rejects it with ERROR_SAVING.
				save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Only the service flag is checked before expanding; cancellation of the expander
				// itself is checked after expand returns.
				if (cancelled) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					newPlaylist = null;
				} 
				else 
				{
					if (playlist != null) 
					{
						final Resources resources = getResources();
						
						if (resources != null) 
						{
							// The expander starts from the old playlist's id and folder, and the
							// metadata copied below carries its annotation, location, creator and
							// image into the result.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							
							if (playlistExpander != null) 
							{
								final String[] filenamesArr = resources.getStringArray(filesResId);
								final String[] titleArr = resources.getStringArray(titlesResId);
								final String[] descriptionArr = resources.getStringArray(descriptionsResId);
								final String[] trackTypeArr = resources.getStringArray(trackTypesResId);
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.location = playlist.location;
								playlistExpander.creator = playlist.creator;
								playlistExpander.image = playlist.image;
								// The four arrays are handed over as read from resources; how
								// entries are paired up is left to expand.
								newPlaylist = playlistExpander.expand(filenamesArr, titleArr, descriptionArr, trackTypeArr).build();
							} 
							else 
							{
								newPlaylist = null;
							}
						} 
						else 
						{
							newPlaylist = null;
						}
					} 
					else 
					{
						newPlaylist = null;
					}
				}
				
				// Cancellation of the expander takes precedence over a built result, so a playlist
				// finished just as cancel arrived is discarded.
				if (playlistExpander != null &&
					playlistExpander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} 
				else if (newPlaylist != null) 
				{
					// The AudioService hook below is passed the snapshot taken before expansion,
					// not newPlaylist.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Call after expanding completes
					AudioService.onPlaylistExpanded(playlist);
					
					if (newPlaylist != null) 
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (save) 
					{
						// Saving happens after the EXPANDED broadcast, so receivers get a separate
						// SAVED or error broadcast later.
						savePlaylist(newPlaylist, filename);
					}
				}  
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a job already running on the worker. The CANCEL intent still goes to super and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) 
		{
			cancelled = true;
			
			if (playlistLoader != null) 
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) 
			{
				playlistExpander.cancel();
			}

			// stopSelf without a start id stops the service even with intents still queued, so
			// onDestroy follows.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// If exiting while a playlist was loading (but not saving) or expanding, cancel it
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// A loader that is pending or running is cancelled only when the status is not SAVING,
			// so a save in progress is left to finish.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
			
		if (playlistExpander != null &&
			(playlistExpander.isPending() ||
			 playlistExpander.isRunning()))
		{
			// An expander is cancelled whatever the status.
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Max age 0 disables the staleness check, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent (Context context, String filename) 
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio504120_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader was cancelled or failed, when the file is stale, missing or
	 * unreadable. Every case except cancelled or failed sets a status.
	 */
	private Playlist loadPlaylist(final String filename, long maxLoadAgeInMilliseconds) 
	{
		PlaylistStatus errorStatus;
		Playlist playList = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) 
		{
			try 
			{
				// Taken before open, so age is measured against the start of loading.
				long currentTime = System.currentTimeMillis();
				playlistLoader.open(this, filename);
		
				if (playlistLoader.isCancelled() ||
					playlistLoader.hasFailed())
				{
					// Loading did not complete
					return null;
				}
				
				// Example: timestamp 1000 ms before loading began and a max age of 500 gives an
				// age of 1000, which is over 500, so the file is STALE. A negative age, meaning a
				// timestamp in the future, is also treated as stale.
				final long age = currentTime - playlistLoader.timestamp;
				
				if (maxLoadAgeInMilliseconds > 0 &&
					(age < 0 || age > maxLoadAgeInMilliseconds)) 
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playList = playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Call after loading completes
				AudioService.onPlaylistLoaded(playList);

				return playList;
			} 
			catch (FileNotFoundException e) 
			{
				// FileNotFoundException extends IOException, so it has to be caught first to get
				// NOT_FOUND instead of ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(errorStatus);
		}		

		// Reached only after an exception, when playList is still null.
		return playList;
	}

	private void savePlaylist(final Playlist playlistToSave, final String filename) 
	{
		if (playlistToSave == null ||
			filename ==  null ||
			"".equals(filename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader field, so a later cancel or onDestroy acts on this saving
		// loader.
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		
		if (playlistLoader == null) 
		{
			return;
		}
		
		try 
		{
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
		}
	}

	/**
	 * Reads the status field, so callers set the status first. The filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) 
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) 
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) 
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously, so readStatus called from another component right after sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		
		if (settings != null) 
		{
			final SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) 
			{
				editor.putString(PLAYLIST_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Plain static access with no synchronization; the worker thread writes the field and any
	 * other thread can read it.
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) 
	{
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written. valueOf expects a PlaylistStatus name,
	 * which is what setStatus stores.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains(PLAYLIST_STATUS)) 
		{
			playlistStatus = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * True for EXPANDING as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
			   playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * True for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
			   playlistStatus == PlaylistStatus.EXPANDING;
	}
}
