/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast whose action starts with getActionPrefix(). Progress
 * is kept in a PlaylistStatus that setStatus holds in memory and also commits to shared
 * preferences, so the static readStatus helpers can query it from elsewhere. The static
 * currentPlaylist is the shared state: a successful load or expand replaces it, and expand and
 * save read it, so a load or setCurrentPlaylist must come before either. Cancel intents are caught
 * in onStartCommand on the main thread and reach the running work through volatile fields.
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

public class Audio504116_PlaylistManager extends IntentService
{
	/**
	 * Only ever set to true, in onStartCommand, so once a cancel arrives every later load or
	 * expand handled by this service instance reports cancellation.
	 */
	private   volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private   volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private   LocalBroadcastManager broadcaster;
	
	/**
	 * Replaced by each load and save, so a cancel or onDestroy reaches whichever loader ran most
	 * recently.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single intent and service instance within the process; it changes
	 * only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Returns null when the file is stale, missing or unreadable, setting STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader ends cancelled or failed, it also returns null but leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
        Playlist playlist = null;	     
	    loader = new Playlist.PlaylistLoader();
        
	    if (loader != null)
	    {
		    try
		    {
		    	// Sampled before open, so the age is measured from the moment loading began.
		    	long currentTimeMillis = System.currentTimeMillis();
		        loader.open(this, filename);
		        
		        if (!loader.isCancelled() && !loader.hasFailed())
		        {
			        // For example, a maximum of 86400000 ms with a timestamp 90000000 ms old gives
			        // an age above the limit, so the result is STALE. A timestamp in the future
			        // gives a negative age and is also treated as stale.
			        long playlistAge = currentTimeMillis - loader.timestamp;
			        
			        // A non-positive maximum age disables the staleness check.
			        if (maxAgeMillis > 0)
			        {
			        	if (playlistAge < 0 || playlistAge > maxAgeMillis)
			        	{
				        	setStatus(PlaylistStatus.STALE);
				        	return null;
			        	}
			        }
			        
			        playlist = loader.readPlaylist(this);
			        setStatus(PlaylistStatus.FRESH);
		    	    // AudioService is told about the playlist here, before onHandleIntent sends
		    	    // PLAYLIST_LOADED.
		    	    AudioService.onPlaylistLoaded(playlist);
		        }		        
		    }
		    catch (FileNotFoundException ex)
		    {
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    }
		    catch (IOException ex)
		    {
		    	ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
		    }	    
	    }
	    
        return playlist;
	}

	/**
	 * A successful save returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel can reach it, but onDestroy skips the loader while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
		    if (loader == null)
		    {
		    	return;
		    }
		    
		    try
		    {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	    	    
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcaster.sendBroadcast(broadcastIntent);
	            return;
			}
		    catch (IOException e)
		    {
		    	e.printStackTrace();				
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
	
	///////////////////////////////////////////////////////
	// STATIC UTILITY FUNCTIONS RELATED TO CURRENT STATE //
	///////////////////////////////////////////////////////
	
	static Intent createLoadIntent(Context context, String filename)
	{
    	Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio504116_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }

	/**
	 * Reads the value committed by setStatus, defaulting to UNKNOWN. Enum.valueOf throws if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.almevio.mamamookpop.Audio504116.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
    /**
     * The name given to super names the worker thread.
     */
    public Audio504116_PlaylistManager()
    {
        super("Audio504116_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
        // Every broadcast goes through this instance, so it must exist before onHandleIntent runs,
        // which the service lifecycle guarantees.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * commit() writes synchronously, so a readStatus call right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.almevio.mamamookpop.Audio504116.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		if (editor != null)
    		{
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {	
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action))
    		{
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
        
        // Cancel intents are still passed on and queued; onHandleIntent later ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
        // Loaders are left alone while saving, so stopping the service doesn't cut a save short.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
        	expander.cancel();
        }
    	
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
        	return;
        }
        
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
        	// The status is set before validating the filename, so readStatus reports LOADING for
        	// the whole attempt.
        	setStatus(PlaylistStatus.LOADING);

        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Defaults to one day (86400000 ms) when the intent carries no maximum age.
        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        
	        if (filename == null || "".equals(filename))
	        {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, null);
		        return;
	        }

	        Playlist playlist = loadPlaylist(filename, maxAgeMillis);	        

	        // Checked after loading, so a cancel that arrives mid-load discards even a playlist
	        // that was read.
	        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	        {
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, null);
		        return;
	        }

	        if (playlist != null)
	        {
				Intent broadcastIntent;
				
	            if (playlist != null)
	            {
	            	broadcastIntent = new Intent();
	            	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	            	// Replaced only on success; a failed load keeps the previous current playlist.
	            	currentPlaylist = playlist;
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcaster.sendBroadcast(broadcastIntent);
	            }
	            
	            return;
	        }	        
	        
	        // Reached when loading gave no playlist and no cancel was seen; EXTRA_STATUS then
	        // holds STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed.
	        Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcaster.sendBroadcast(broadcastIntent);
	    }
	    else if (ACTION_EXPAND.equals(action))
		{
	    	setStatus(PlaylistStatus.EXPANDING);
	    	// Without a prior load or setCurrentPlaylist this is null, and the result is
	    	// ERROR_EXPANDING with no id in the error broadcast.
	    	Playlist sourcePlaylist = currentPlaylist;
	        Playlist playlist = null;
            
	        if (sourcePlaylist != null)
	        {
		        String playlistId = sourcePlaylist.id;
		        // Missing resource extras become 0, which getStringArray rejects with
		        // Resources.NotFoundException.
		        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // An empty filename turns saving off. A null filename passes this test and then
		        // fails in savePlaylist with ERROR_SAVING.
		        boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(Audio504116_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
		        
		        if (cancelled)
	            {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, sourcePlaylist.id);
	            }
		        else
		        {
			        Resources resources = getResources();
			        
			        if (resources != null)
			        {
				        // The expander copies the source metadata, so the expanded playlist keeps
				        // the creator, location, annotation and image.
				        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
				        
				        if (expander != null)
				        {
				        	String[] filePatterns = resources.getStringArray(filesResId);
				            String[] titles = resources.getStringArray(titlesResId);
				            String[] messages = resources.getStringArray(descriptionsResId);
				            String[] trackTypeNames = resources.getStringArray(trackTypesResId);
		   		            expander.creator = sourcePlaylist.creator;
				            expander.location = sourcePlaylist.location;
				            expander.annotation = sourcePlaylist.annotation;
				            expander.image = sourcePlaylist.image;
				            
				            playlist = expander.expand(filePatterns, titles, messages, trackTypeNames).build();
				        }
			        }
		        }
	
		        // A cancel during expansion wins over a finished result, and the expanded playlist
		        // is discarded.
		        if ((expander != null && expander.isCancelled()))
		        {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, playlistId);
		        	return;
		        }
		
		        if (playlist != null)
		        {
		        	setStatus(PlaylistStatus.EXPANDED);
		    	    // AudioService gets the source playlist, and currentPlaylist is then swapped
		    	    // for the expanded one.
		    	    AudioService.onPlaylistExpanded(sourcePlaylist);
					Intent broadcastIntent;
					
		            if (playlist != null)
		            {
		            	broadcastIntent = new Intent();
		            	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		            	currentPlaylist = playlist;
		            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcaster.sendBroadcast(broadcastIntent);
		            }
		            
		            // Saving the expanded playlist moves the status from EXPANDED to SAVING, then
		            // to SAVED or ERROR_SAVING, and may send a second broadcast.
		            if (saveAfterExpanding)
		            {
		            	savePlaylist(playlist, filename);		            	
		            }
		        }
		        else
		        {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, playlistId);
		        }
	        }
	        else
	        {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
	        }
        }
        else if (ACTION_SAVE.equals(action))
        {
        	setStatus(PlaylistStatus.SAVING);
	        // This saves whatever currentPlaylist holds at the moment, which may come from a load,
	        // an expand or setCurrentPlaylist.
	        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
        else if (ACTION_CANCEL.equals(action))
		{
            // Cancellation is handled in onStartCommand.
		}
    }

	/**
	 * EXTRA_STATUS is taken from the current status, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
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
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public static final String ACTION_LOAD = "com.almevio.mamamookpop.Audio504116.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.almevio.mamamookpop.Audio504116.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.almevio.mamamookpop.Audio504116.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.almevio.mamamookpop.Audio504116.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.almevio.mamamookpop.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.almevio.mamamookpop.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Shared by action and broadcast names; for example, the error broadcast action is this prefix
	 * followed by "broadcast.ERROR".
	 */
	public static String getActionPrefix() { return "com.almevio.mamamookpop.Audio504116.PlaylistManager."; }
	
	/**
	 * Lets other code supply the source for an expand or save without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
}
