/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Every action records a PlaylistStatus through
 * setStatus, which keeps it in a field and in shared preferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from any context. LOAD reads a file and stores the
 * result in the static currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus
 * string-array resources and can then save it, and SAVE writes currentPlaylist. A CANCEL intent is
 * caught in onStartCommand, which flags the running loader or expander and stops the service.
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

public class Audio504119_PlaylistManager extends IntentService
{
  // PRIVATE INSTANCE VARIABLES
  private volatile boolean cancelled;
  /**
   * Replaced on the worker thread but read in onStartCommand and onDestroy on the main thread, so
   * it is volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast put its
   * name in their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  // PRIVATE STATIC VARIABLES
  private static Playlist currentPlaylist = null;


  // CONSTRUCTOR
  public Audio504119_PlaylistManager()
  {
    super("Audio504119_PlaylistManager");
  }


  // STATIC METHODS
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.almevio.mamamookpop.Audio504119.PlaylistManager.action.LOAD", null, context, Audio504119_PlaylistManager.class);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, which only runs when the age
    // limit is above zero; an intent without this extra gets one day instead.
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  // METHODS
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;

    PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before open, so the age is measured against the moment loading started.
        long now = System.currentTimeMillis();

        loader.open(this, filename);

        // This returns null without setting a status. onHandleIntent then reports a cancelled loader as
        // CANCELLED_LOADING, and a failed one as PLAYLIST_NOT_LOADED with status still LOADING.
        if ((loader.isCancelled()) || (loader.hasFailed()))
          return playlist;

        // A negative age (timestamp in the future) also counts as stale. E.g. with max 86400000
        // and a file two days old, the age is 172800000, so the result is STALE.
        long playlistAgeMillisecs = now - loader.timestamp;
        if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = loader.readPlaylist(this);

        newStatus = PlaylistStatus.FRESH;
        setStatus(newStatus);

        // Runs before onHandleIntent stores the result in currentPlaylist, so at this point
        // getCurrentPlaylist still returns the previous playlist.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException fnfe)
      {
        newStatus = PlaylistStatus.NOT_FOUND;
        setStatus(newStatus);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();

        newStatus = PlaylistStatus.ERROR_LOADING;
        setStatus(newStatus);
      }
    }

    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Reads the persisted value, so it works from any component and after the service has stopped;
    // UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException if the stored
    // text is not a constant name.
    SharedPreferences preferences = context.getSharedPreferences("com.almevio.mamamookpop.Audio504119.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return playlistStatus;
  }

  /**
   * Shared prefix of the action strings this service handles.
   */
  public static String getActionPrefix() {return "com.almevio.mamamookpop.Audio504119.PlaylistManager.";}

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
    // broadcast; an IOException from save ends there too, because success returns early.
    if ((playlist != null) && (filename != null) && (!("".equals(filename))))
    {
      setStatus(PlaylistStatus.SAVING);

      // Wraps the playlist in a loader so it can write it; onDestroy leaves this loader alone
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;

      try
      {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        Intent savedIntent = new Intent();
        savedIntent.setAction("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is set first so a broadcast built right after sees the new value.
    status = newStatus;

    SharedPreferences preferences = getSharedPreferences("com.almevio.mamamookpop.Audio504119.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null)
      {
        preferencesEditor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so a getStatus call right after this returns the new
        // status.
        preferencesEditor.commit();
      }
    }
  }

  /**
   * Reports whatever status is current, so each caller sets the failure status before calling; a
   * null filename or id is simply left out.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      errorIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {return currentPlaylist;}

  static boolean isExpanding(ContextWrapper context) {return (getStatus(context) == PlaylistStatus.EXPANDING);}

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    // EXPANDING counts as loading here, and isSaving below also counts it.
    return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));  }


  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled, so every send in the worker methods has a manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled; a running or pending load or expansion is.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread; intents queue and are handled one after another.
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.almevio.mamamookpop.Audio504119.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME");

        // One day by default when the sender gives no age; createLoadIntent always sends 0.
        long maxAgeMillisecs = intent.getLongExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        // Status moves from LOADING to ERROR_LOADING before the broadcast, which carries that
        // status.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Cancellation wins over the result: a playlist that did load is dropped and
        // CANCELLED_LOADING is reported.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast so receivers that call getCurrentPlaylist get the new
          // playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
        else
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the loader
          // failed without setting a status.
          loadedIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS", status.name());
          loadedIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(loadedIntent);
        }
      }
      else if ("com.almevio.mamamookpop.Audio504119.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist playlist = null;

        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = null;

        boolean saveAfterExpanding = false;

        // Expansion works only on the playlist already held from a load or an earlier expand;
        // without one it fails with ERROR_EXPANDING.
        playlist = currentPlaylist;
        if (playlist != null)
        {
          playlistId = playlist.id;

          // All four IDs must name string-array resources; getStringArray throws
          // Resources.NotFoundException for the default of 0.
          filesResId = intent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResId = intent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          filename = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME");
          // "".equals(null) is false, so a missing filename with the flag set still asks for a
          // save, and savePlaylist then reports ERROR_SAVING.
          if ((!("".equals(filename))) && (intent.getBooleanExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // The playlist that is expanded; the local reference is replaced by the result
        final Playlist sourcePlaylist = playlist;

        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          playlist = null;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
            if (expander != null)
            {
              String[] pendingFiles = resources.getStringArray(filesResId);
              String[] pendingTitles = resources.getStringArray(titlesResId);
              String[] pendingDescriptions = resources.getStringArray(descriptionsResId);
              String[] pendingTrackTypes = resources.getStringArray(trackTypesResId);

              // The expander gets the source playlist's metadata, so the built playlist keeps
              // location, annotation, creator and image.
              expander.location = playlist.location;
              expander.annotation = playlist.annotation;
              expander.creator = playlist.creator;
              expander.image = playlist.image;

              // The built result replaces the local reference; sourcePlaylist still points at the
              // original.
              playlist = expander.expand(pendingFiles, pendingTitles, pendingDescriptions, pendingTrackTypes).build();
            }
            else
              playlist = null;
          }
          else
            playlist = null;
        }

        // Checked after expansion, and the error carries the id of the playlist that was being
        // expanded.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the source playlist, not the expanded one.
          AudioService.onPlaylistExpanded(sourcePlaylist);

          if (playlist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast, as in the load path.
            currentPlaylist = playlist;
            expandedIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }

          // The save runs on this same worker thread after the broadcast, and its SAVING then
          // SAVED or ERROR_SAVING status replaces EXPANDED.
          if (saveAfterExpanding)
            savePlaylist(playlist, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.almevio.mamamookpop.Audio504119.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME");
        final Playlist playlist = currentPlaylist;
        savePlaylist(playlist, filename);
      }
    }
  }

  // Cancellation is handled here so that it reaches work already running on the worker thread
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // Called on the main thread as each intent arrives, so the flags reach the job now running;
      // a CANCEL intent still goes on to super.onStartCommand, and onHandleIntent has no branch
      // for it.
      if ("com.almevio.mamamookpop.Audio504119.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
