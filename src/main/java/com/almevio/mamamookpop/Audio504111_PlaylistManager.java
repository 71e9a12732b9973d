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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio504111_PlaylistManager extends IntentService {

  /**
   * Status is persisted in this preferences file so readStatus can report it to callers that hold
   * no service instance, and the value survives after the service stops.
   */
  private static final String PREFS_NAME = "com.almevio.mamamookpop.Audio504111.PlaylistManager";

  ///////////////////////////////////////
  // playlist actions
  public static final String ACTION_LOAD_PLAYLIST = "com.almevio.mamamookpop.Audio504111.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND_PLAYLIST = "com.almevio.mamamookpop.Audio504111.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = "com.almevio.mamamookpop.Audio504111.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.almevio.mamamookpop.Audio504111.PlaylistManager.action.CANCEL";

  // playlist extra parameters
  public static final String FILENAME = "com.almevio.mamamookpop.PlaylistManager.extra.FILENAME"; // also a broadcast parameter
  public static final String FILES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID";
  public static final String TITLES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID";
  public static final String DESCRIPTIONS_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String TRACK_TYPES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String PLAYLIST_ID = "com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID";
  public static final String MAX_AGE_MILLISECS = "com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String SAVE_AFTER_EXPANDING = "com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String STATUS = "com.almevio.mamamookpop.PlaylistManager.extra.STATUS"; // also a broadcast parameter

  ///////////////////////////////////////
  // playlist broadcasts
  public static final String BROADCAST_PLAYLIST_LOADED = "com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_ERROR = "com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.ERROR";

  /**
   * Static, so the playlist outlives this service instance, which stops itself once its queued
   * intents are handled.
   */
  private static Playlist currentPlaylist;

  /**
   * only one loader at a time for this
   * Playlist Manager.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * only one expander at a time for this
   * Playlist Manager.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // used to broadcast messages back to this
  // or other activities within this app
  private LocalBroadcastManager broadcaster;
  /**
   * Set on the main thread in onStartCommand and read by the worker thread in onHandleIntent.
   */
  private volatile boolean cancelled;

  /**
   * The name is used for the IntentService worker thread.
   */
  public Audio504111_PlaylistManager() {
    super("Audio504111_PlaylistManager");
  }

  static
  void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio504111_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  public static String getActionPrefix() {
    return "com.almevio.mamamookpop.Audio504111.PlaylistManager.";
  }

  /**
   * Creates an intent that makes this service load the playlist from the file named filename,
   * regardless of the file's age.
   */
  static
  Intent createLoadIntent(Context context, String filename) {
    // create intent for loading playlist from file named filename
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio504111_PlaylistManager.class);
    intent.putExtra(FILENAME, filename);
    // Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls back
    // to its 24-hour default and can reject the file as stale.
    intent.putExtra(MAX_AGE_MILLISECS, 0L); // reload every time
    return intent;
  }

  /**
   * Load playlist from filename.
   * @param filename previously saved playlist name
   * @param maxAgeInMillis if positive, a playlist file older than this is reported as stale
   *                       and not loaded
   * @return the loaded playlist, or null if it was cancelled, failed, stale or not found
   */
  private
  Playlist loadPlaylist(String filename, long maxAgeInMillis) {
    Playlist playlist = null;
    // Replaces any earlier loader, so onStartCommand and onDestroy cancel the operation that is
    // running now.
    playlistLoader = new Playlist.PlaylistLoader();
    if ( playlistLoader != null ) {
      try {
        // Time is taken before loading, so the time spent reading the file does not count toward
        // its age.
        long nowInMillis = System.currentTimeMillis();
        playlistLoader.open(this, filename);
        if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
          long ageInMillis = nowInMillis - playlistLoader.timestamp;
          // A non-positive max age accepts any file. Otherwise a future timestamp (negative age)
          // counts as stale. For example, with a max of 86,400,000 and a file modified 90,000,000
          // ms ago, the playlist is STALE and null is returned.
          if ( maxAgeInMillis <= 0 || ( ageInMillis >= 0 && ageInMillis <= maxAgeInMillis ) ) {
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent broadcasts
            // BROADCAST_PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // This must stay ahead of the IOException handler because FileNotFoundException is its
        // subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever stored. valueOf throws if the stored name matches no
   * PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ( sharedPreferences != null ) {
      final String KEY = "STATUS";
      if (sharedPreferences.contains(KEY))
        status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static
  Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  private
  void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty name is reported as ERROR_SAVING, and nothing is written.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Saving reuses the playlistLoader field, so a cancel from onStartCommand also reaches a
      // save in progress.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(FILENAME, filename);
          broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }


  private
  void setStatus(PlaylistStatus status) {
    // The field is set first because broadcastError reads it for the STATUS extra.
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ( sharedPreferences != null ) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if ( editor != null ) {
        final String KEY = "STATUS";
        editor.putString(KEY, status.name());
        // commit writes synchronously, so readStatus sees the new value as soon as this returns.
        editor.commit();
      }
    }
  }

  /**
   * Reports the current status field, so callers must call setStatus before this.
   */
  private
  void broadcastError(String filename, String playlistId) {
    // notify listeners that an error occurred
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS, status.name());
    if (filename != null)
      intent.putExtra(FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * return true if we are in the middle of expanding a playlist
   */
  static
  boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING == readStatus(context);
  }

  static
  boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  static
  boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ( ACTION_LOAD_PLAYLIST.equals(action) ) {
        // handle playlist load intent
        // based on playlist filename
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(FILENAME);
        // 1000*60*60*24 = 86,400,000 ms, one day. It applies only when the intent carries no
        // MAX_AGE_MILLISECS.
        final long MAX_AGE = 1000*60*60*24; // more than 24 hours out-of-date
        final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, MAX_AGE);
        if (filename != null && !"".equals(filename)) {
          // load the playlist into memory synchronously
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation may show up as the flag from onStartCommand, as the loader state, or as
          // the expander state.
          if ( cancelled || ( playlistLoader != null && playlistLoader.isCancelled() )
              || ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
            // load cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if ( playlist != null ) { // playlist loaded
              // notify listeners that Playlist was loaded successfully
              if ( playlist != null ) {
                Intent mIntent = new Intent();
                mIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so receivers calling getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = playlist;
                mIntent.putExtra(FILENAME, filename);
                mIntent.putExtra(PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(mIntent);
              }
            } else { // playlist not loaded
              // notify listeners that playlist was not loaded
              Intent mIntent = new Intent();
              mIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              mIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND or
              // ERROR_LOADING.
              mIntent.putExtra(STATUS, status.name());
              mIntent.putExtra(FILENAME, filename);
              broadcaster.sendBroadcast(mIntent);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }

      else
      if ( ACTION_EXPAND_PLAYLIST.equals(action) ) {
        setStatus(PlaylistStatus.EXPANDING);

        // A local copy, because the static field may be replaced while this intent runs.
        Playlist oldPlaylist = currentPlaylist;
        if ( oldPlaylist != null ) {
          Playlist playlist = null;
          String oldPlaylistId = oldPlaylist.id;
          final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
          final String filename2Save = intent.getStringExtra(FILENAME);
          // A null filename still passes the empty check, so savePlaylist then reports
          // ERROR_SAVING.
          final boolean save2File = !"".equals(filename2Save) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
          if ( cancelled ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          } else {
            Resources resources = getResources();
            if ( resources != null ) {
              // The expanded playlist keeps the old id and name, and the metadata below is copied
              // from the old playlist.
              playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
              if ( playlistExpander != null ) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] types = resources.getStringArray(trackTypesResId);
                playlistExpander.annotation = oldPlaylist.annotation;
                playlistExpander.creator = oldPlaylist.creator;
                playlistExpander.image = oldPlaylist.image;
                playlistExpander.location = oldPlaylist.location;

                playlist = playlistExpander.expand(files, titles, descriptions, types).build();
              }
            } else {
              playlist = null;
            }
          }
          if ( playlistExpander != null && playlistExpander.isCancelled() ) { // expansion cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the old playlist here, before currentPlaylist is replaced.
              AudioService.onPlaylistExpanded(oldPlaylist);
              if (playlist != null) {
                // notify listeners that Playlist was expanded successfully
                Intent mIntent = new Intent();
                mIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                mIntent.putExtra(PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(mIntent);
              }
              // This runs after the EXPANDED broadcast, so status moves EXPANDED, then SAVING,
              // then SAVED or ERROR_SAVING.
              if ( save2File ) {
                savePlaylist(playlist, filename2Save);
              }
            } else { // playlist was not expanded
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, oldPlaylistId);
            }
          }
        } else { // no playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }

      else
      if ( ACTION_SAVE_PLAYLIST.equals(action) ) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
      }

      else
      if ( ACTION_CANCEL.equals(action) ) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public
  void onCreate() {
    super.onCreate();
    // Every broadcast goes through this, and onHandleIntent only runs after onCreate.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public
  void onDestroy() {
    // A loader is not cancelled while the status is SAVING.
    if ( status != PlaylistStatus.SAVING && playlistLoader != null && ( playlistLoader.isRunning() || playlistLoader.isPending() ) )
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
      playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here on the main thread because onHandleIntent handles queued intents one
    // at a time, so it would reach a CANCEL only after the work it is meant to stop.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if ( playlistLoader != null )
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if ( playlistExpander != null )
        playlistExpander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
