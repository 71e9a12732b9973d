/*
 * Runs playlist work on a background worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * actions. onHandleIntent dispatches each queued intent: loads and saves go through a
 * Playlist.PlaylistLoader, and an expand builds a new playlist from string-array resources through
 * a Playlist.PlaylistExpander. Every step records its status in the volatile field and in shared
 * preferences, so the static status checks can read it from other components, and results go out
 * as local broadcasts carrying the filename, the playlist id or the status. The static
 * currentPlaylist links the actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes
 * it out. CANCEL is acted on in onStartCommand, without waiting for its turn in the queue.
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

public class Audio504107_PlaylistManager extends IntentService
{
  /**
   * Set in onCreate, which runs before any intent is handled, and used by every broadcast below.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the last value passed to setStatus. It is volatile because the worker thread writes it
   * while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by onStartCommand on the main thread and read by the worker. Nothing here clears it, so
   * later LOAD and EXPAND work in this instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Keeps the loader that is currently in use, so that CANCEL and onDestroy can mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it is shared by all instances of the service and outlives each one.
   */
  private static Playlist currentPlaylist;

  public Audio504107_PlaylistManager()
  {
    super("Audio504107_PlaylistManager");
  }

  /**
   * Passes 0 as the maximum age, which loadPlaylist treats as no limit; without this extra,
   * onHandleIntent would fall back to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.almevio.mamamookpop.Audio504107.PlaylistManager.action.LOAD", null, context, Audio504107_PlaylistManager.class);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the loader is cancelled or fails, when the file is stale or missing, or when
   * reading throws. In the cancelled and failed cases the status is left at LOADING for the caller
   * to report.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The time is taken before open, so the time spent opening the file does not add to the
        // age.
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // For example, with a maximum age of 86400000 and a timestamp 90000000 ms old, the
          // playlist is STALE. A timestamp in the future gives a negative age, which is also
          // treated as stale.
          long age = now - this.loader.timestamp;
          // A non-positive maximum age accepts a playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // This must be caught before IOException, because FileNotFoundException is a subclass of
        // it.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    // Mode 0 is MODE_PRIVATE. When the key is missing, readStatus returns UNKNOWN; valueOf throws
    // if the stored string is not the name of a constant.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.almevio.mamamookpop.Audio504107.PlaylistManager", 0);
    return ((preferences != null) && (preferences.contains("STATUS")))
        ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
  }

  public static String getActionPrefix()
  {
    return "com.almevio.mamamookpop.Audio504107.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    // Reads the shared preferences each time, so the result reflects the service's latest
    // committed status.
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    // EXPANDING counts as loading as well.
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * A null or empty filename, or an IOException while saving, ends with ERROR_SAVING and an error
   * broadcast. A successful save ends with SAVED and a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field, so a later CANCEL reaches this save's loader. onDestroy skips it while
      // the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.almevio.mamamookpop.Audio504107.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.almevio.mamamookpop.Audio504107.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously on the worker thread, so readStatus in another component
        // sees the new value once this returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.almevio.mamamookpop.Audio504107.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Sends the current status, so setStatus must be called before this method to report the right
    // reason.
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled here; only a loader that is still running or pending
    // during a load is stopped.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.almevio.mamamookpop.Audio504107.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is written before the filename is checked, so observers see it even when the
        // request is rejected at once.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME");
        // Falls back to one day (86400000 ms) when the extra is missing.
        long maxAgeMillis = intent.getLongExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Checked after the load, so even a playlist that was read in full is discarded once
        // cancellation is seen.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.almevio.mamamookpop.Audio504107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist changes only when the load succeeds.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.almevio.mamamookpop.Audio504107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed
        // without throwing.
        notLoadedIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.almevio.mamamookpop.Audio504107.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Reads the shared static field once, so the rest of the expand works on the same source
        // playlist.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.id;
        int filesResId = intent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME");
        // A missing filename gives null, and !"".equals(null) is true, so the save is still
        // attempted; savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist;
        // A cancel that arrives before the expand starts means no resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          expandedPlaylist = null;
        }
        else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The creator, image, annotation and location are copied from the source playlist
              // before expand, so the built playlist keeps them.
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.creator = sourcePlaylist.creator;
              playlistExpander.image = sourcePlaylist.image;
              playlistExpander.annotation = sourcePlaylist.annotation;
              playlistExpander.location = sourcePlaylist.location;
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A cancel that arrives during the expand discards the built playlist, even when it is not
        // null.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the source playlist, before currentPlaylist is replaced with the
          // expanded one.
          AudioService.onPlaylistExpanded(sourcePlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.almevio.mamamookpop.Audio504107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            // The save moves the status on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
            // and sends its own broadcast.
            savePlaylist(expandedPlaylist, fileName);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.almevio.mamamookpop.Audio504107.PlaylistManager.action.SAVE".equals(action))
      {
        // If currentPlaylist is null, savePlaylist replaces this status with ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation is handled in onStartCommand
      "com.almevio.mamamookpop.Audio504107.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread while the worker may be busy, so the flags are set at once. The
    // intent is still passed to super, which queues it; onHandleIntent then does nothing with it.
    if ((intent != null) && ("com.almevio.mamamookpop.Audio504107.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
