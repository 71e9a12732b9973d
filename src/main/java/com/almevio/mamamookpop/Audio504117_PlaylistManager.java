/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * job writes its progress as a PlaylistStatus into a field and into private SharedPreferences,
 * which the static helpers read back for other components. Load reads a file through
 * Playlist.PlaylistLoader, may reject it by age, and publishes it as the static currentPlaylist.
 * Expand builds a full playlist from that one plus string-array resources and can save it
 * afterwards, while save writes currentPlaylist to a file. Results go out as local broadcasts, and
 * cancel intents handled on the main thread flag the running loader or expander through volatile
 * fields.
 */
package com.almevio.mamamookpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504117_PlaylistManager extends IntentService
{
	/**
	 * Only action and broadcast names are built from this prefix; extras use EXTRA_PREFIX, which
	 * is a different string.
	 */
	public static String getActionPrefix()
	{
		return "com.almevio.mamamookpop.Audio504117.PlaylistManager.";
	}

	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String EXTRA_PREFIX = "com.almevio.mamamookpop.PlaylistManager.extra.";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	private static final String SHARED_PREF_NAME = "com.almevio.mamamookpop.Audio504117.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread; nothing resets it,
	 * so later load or expand jobs in the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to updateStatus; broadcasts and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives service instances; a successful load or expand replaces it, and save
	 * and expand read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio504117_PlaylistManager()
	{
		super("Audio504117_PlaylistManager");
	}
	
	/**
	 * A max age of 0 switches off the age check in loadPlaylist; an intent without this extra
	 * would get the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context ownerContext, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ownerContext, Audio504117_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
    static boolean isLoadingOrExpanding(ContextWrapper ownerContext)
    {
    	PlaylistStatus status = getStatus(ownerContext);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ownerContext)
    {
    	PlaylistStatus status = getStatus(ownerContext);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper ownerContext)
    {
    	PlaylistStatus status = getStatus(ownerContext);
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored text round-trips through name()
     * and valueOf, so it must match a constant name or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper ownerContext)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = ownerContext.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE); 
		if (sp != null)
		{
    		if (sp.contains(PREF_KEY_STATUS))
    		{
    			String sval = sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    			result = PlaylistStatus.valueOf(sval);
    		}
		}
    	return result;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
	
    /**
     * Returns null when loading is cancelled, fails, finds no file, hits an IOException, or finds
     * a stale file. When the loader reports cancelled or failed without throwing, the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus failStatus;
		if (loader != null)
		{
			try
			{
				// The age is measured from before open, so time spent opening does not count
				// toward the age.
				long startTime = System.currentTimeMillis();
				loader.open(this, fileName);
				if (loader.isCancelled() || loader.hasFailed())
				{
					playlist = null;
				}
				else
				{
					// reject the file if it is older than maxAgeMillis
					long fileAgeMillis = startTime - loader.timestamp;
					// For example, with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms
					// before startTime, the age exceeds the limit and the file is STALE. A
					// timestamp after startTime gives a negative age and is also rejected.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
					{
						updateStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				failStatus = PlaylistStatus.NOT_FOUND;
				updateStatus(failStatus);
				playlist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
				updateStatus(failStatus);
				playlist = null;
			}
		}
		return playlist;
    }
    
    /**
     * Any path that does not reach saved = true ends in ERROR_SAVING and an error broadcast. That
     * covers a null playlist, a null or empty file name, and an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
    	boolean saved = false;
    	if (playlist != null && fileName != null)
    	{
    		if (!"".equals(fileName))
    		{
		    	updateStatus(PlaylistStatus.SAVING);
		    	// Replaces the shared loader field, so cancel and onDestroy now see the saving
		    	// loader; onDestroy leaves it alone while status is SAVING.
		    	loader = new Playlist.PlaylistLoader(playlist);
		    	if (loader != null)
		    	{
		    		try 
		    		{
			    		loader.save(this, fileName);
			    		updateStatus(PlaylistStatus.SAVED);
			    		saved = true;
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_SAVED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(intent);
					} 
		    		catch (IOException e)
					{
		    			e.printStackTrace();
		    			saved = false;
					}
		    	}
    		}
    	}
    	if (!saved)
    	{
    		updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);    		
    	}
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();
        // Every broadcast in this class goes through this manager, which must be set before
        // onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
    @Override
    public void onDestroy()
    {
    	// since PlaylistManager is a started service (as well as intent service) 
    	// we must explicitly stop playlist loading if it is in progress
    	// if we are saving a playlist then let it finish -- we can cancel during playlist generation
    	if (status != PlaylistStatus.SAVING)
    	{
        	if (loader != null)
    	    {
    	    	if (loader.isPending() || loader.isRunning())
    	    	{
    	    		// loading is still in progress
    	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    	}
    	    }
    	}
    	// The expander is cancelled whatever the status, unlike the loader above.
    	if (expander != null)
    	{
    		if (expander.isPending() || expander.isRunning())
    		{
    			expander.cancel();
    		}
    	}
        super.onDestroy();
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// this is only called if the playlist manager was started (as opposed to bound)
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches the
			// loader or expander that onHandleIntent is running right now.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}			    	
        // The superclass still queues the intent, so onHandleIntent later receives CANCEL and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status)
    {
    	this.status = status;
    	SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE); 
		if (sp != null)
		{
    		SharedPreferences.Editor ed = sp.edit();
    		if (ed != null)
    		{
    			ed.putString(PREF_KEY_STATUS, status.name());
    			ed.commit();
    		}    		
		}
    }
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the file name is checked, so a missing name moves from
				// LOADING to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(
						EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// A cancel from either source wins over any playlist that loadPlaylist
					// returned.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);   		

					}
					else
					{
						if (playlist != null)
						{
							// load succeeded
							if (playlist != null)
							{
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only when a load succeeds; failed loads
								// keep the previous one.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, fileName);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here is whatever loadPlaylist left behind: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
							// throwing.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);   		
				}					
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// The playlist to expand is whatever load or an earlier expand last stored.
				final Playlist skeletonPlaylist = currentPlaylist;
				if (skeletonPlaylist != null)
				{
					final String skeletonPlaylistId = skeletonPlaylist.id;
					// The four array ids default to 0 when missing. getStringArray needs real
					// resource ids, so callers must supply all four.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(
							EXTRA_FILENAME);
					// A null file name passes the empty-string test, so the flag alone decides;
					// saving with a null name then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					// A cancel that arrived before this job started skips the expansion entirely.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeletonPlaylist.id);   		
					}
					else 
					{
						if (skeletonPlaylist != null)
						{
							final Resources res = getResources();
							if (res != null)
							{						
								expander = new Playlist.PlaylistExpander(skeletonPlaylist.id, skeletonPlaylist.folder);
								if (expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.creator = skeletonPlaylist.creator;
									expander.image = skeletonPlaylist.image;
									expander.annotation = skeletonPlaylist.annotation;
									expander.location = skeletonPlaylist.location;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeletonPlaylistId); 		
					}
					else
					{
						if (playlist != null)
						{
							updateStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the skeleton, and only after that is
							// currentPlaylist replaced by the expanded playlist.
							AudioService.onPlaylistExpanded(skeletonPlaylist);
							if (playlist != null)
							{
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}    	   
							// Saving runs after the expanded broadcast, so the stored status moves
							// on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, fileName);
							}
						}
						else 
						{
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, skeletonPlaylistId); 		
						}
					}					
				}	
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); 		
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				// savePlaylist stores SAVING again itself; a null currentPlaylist makes it report
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(
						EXTRA_FILENAME);
				savePlaylist(playlist, fileName);				
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// cancel is handled by onStartCommand
			}
		}	
	}
	
	/**
	 * The status extra is the value the caller has just stored, and the file name and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
