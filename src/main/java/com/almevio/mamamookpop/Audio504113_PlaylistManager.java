/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each request is chosen by its action string, and each outcome is reported as a local broadcast
 * whose action starts with ACTION_PREFIX. Every status change goes through setStatus, which keeps
 * the status in a volatile field and commits it to private shared preferences, so the static is…
 * helpers can read progress without a service instance. A successful load or expand stores its
 * playlist in a static field, and later EXPAND and SAVE requests act on that playlist. A CANCEL
 * request is handled in onStartCommand on the main thread, which sets a flag and cancels the
 * active loader or expander; onHandleIntent checks these after the work returns.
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

public class Audio504113_PlaylistManager extends IntentService
{
    /**
     * Shared by the four request actions and by every broadcast action this service sends, so
     * receivers can match on it; getActionPrefix exposes it.
     */
    static final String ACTION_PREFIX =
            "com.almevio.mamamookpop.Audio504113.PlaylistManager.";

    static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Preferences file holding only the last status, stored under PREF_STATUS as the enum name.
     */
    private static final String PREFS_NAME =
            "com.almevio.mamamookpop.Audio504113.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_PREFIX =
            "com.almevio.mamamookpop.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME             = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS               = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Default maximum age of a saved playlist: one day.
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Held in volatile fields so onStartCommand and onDestroy on the main thread can cancel the
     * loader or expander the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader  playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL request in onStartCommand; nothing in this class sets it back to false.
     */
    private volatile boolean                   cancelled;
    /**
     * Mirror of the last value passed to setStatus; the ERROR and PLAYLIST_NOT_LOADED broadcasts
     * read it to report why.
     */
    private volatile PlaylistStatus            status                   = PlaylistStatus.UNKNOWN;
    private          LocalBroadcastManager     broadcastManager;
    /**
     * Static, so the playlist outlives each service instance and is shared with the static
     * accessors.
     */
    private static   Playlist                  currentPlaylist;

    public Audio504113_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio504113_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as no age limit; a
     * LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audio504113_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the saved file, rejects it as STALE when an age limit applies and is exceeded, then
     * reads it, marks it FRESH and tells AudioService. Returns null on a cancelled or failed open,
     * staleness, a missing file or an I/O error; the last three set a status saying which, while a
     * cancelled or failed open leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before opening, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    return playlist;
                }
                // Example: with the one-day default, a file stamped 90,000,000 ms before now has
                // age 90,000,000 > 86,400,000 and is STALE. A timestamp after now gives a negative
                // age, which is also STALE.
                long age = now - playlistLoader.timestamp;
                // Zero or a negative limit skips the age check entirely, which createLoadIntent
                // relies on.
                if (maxAgeMillis > 0)
                {
                    if (age < 0 || age > maxAgeMillis)
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Installs the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * On success, stores SAVED and broadcasts PLAYLIST_SAVED with the file name. A null playlist,
     * a null or empty name, or an IOException instead ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String targetFilename)
    {
        if (playlist == null || targetFilename == null ||
                "".equals(targetFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy can see it; onDestroy does not cancel the loader while
        // the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
        {
            return;
        }
        try
        {
            playlistLoader.save(this, targetFilename);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, targetFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus called from any context sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status, so callers set the status first. The file name and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These read the stored status, not a live instance, so they work while the service is not
     * running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because onHandleIntent, which sends every broadcast, only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only when no save is in progress, so a write is left to
        // finish. The expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService delivers intents here one at a time, so LOAD, EXPAND and SAVE never
        // overlap within one instance.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the name is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default; createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS);
                if (targetFilename == null || "".equals(targetFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(targetFilename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(targetFilename, maxAgeMillis);
                // Cancellation is checked before the null result, so a cancelled load gives
                // CANCELLED_LOADING in an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(targetFilename, null);
                    return;
                }
                if (loadedPlaylist == null)
                {
                    // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the open failed without an exception.
                    Intent failedIntent = new Intent();
                    failedIntent.setAction(
                            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    failedIntent.putExtra(EXTRA_STATUS, status.name());
                    failedIntent.putExtra(EXTRA_FILENAME, targetFilename);
                    broadcastManager.sendBroadcast(failedIntent);
                    return;
                }
                if (loadedPlaylist != null)
                {
                    Intent completedIntent = new Intent();
                    completedIntent.setAction(
                            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only on success, so a failed load keeps the
                    // previous one.
                    currentPlaylist = loadedPlaylist;
                    completedIntent.putExtra(EXTRA_FILENAME, targetFilename);
                    completedIntent.putExtra(EXTRA_PLAYLIST_ID,
                            loadedPlaylist.id);
                    broadcastManager.sendBroadcast(completedIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // An EXPAND needs a playlist already installed by a successful LOAD, an earlier
                // EXPAND or setCurrentPlaylist.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;
                // All four array ids are expected. A missing one reads as 0, which
                // Resources.getStringArray cannot resolve and answers with NotFoundException.
                int filesId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String targetFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a name that is not empty. A null name passes this test
                // and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel received before this point skips building the expander.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
                else if (playlistToExpand != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander takes the id and folder, then the annotation, creator,
                        // location and image, and builds a new playlist from the four arrays. The
                        // original object stays current until expansion succeeds.
                        playlistExpander =
                                new Playlist.PlaylistExpander(playlistToExpand.id,
                                        playlistToExpand.folder);
                        if (playlistExpander != null)
                        {
                            String[] files =
                                    resources.getStringArray(filesId);
                            String[] titles =
                                    resources.getStringArray(titlesId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesId);
                            playlistExpander.annotation = playlistToExpand.annotation;
                            playlistExpander.creator = playlistToExpand.creator;
                            playlistExpander.location = playlistToExpand.location;
                            playlistExpander.image = playlistToExpand.image;
                            expandedPlaylist = playlistExpander.expand(files, titles,
                                                                  descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked before the result, so a cancel during expansion wins even if a playlist
                // was built.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion, while
                    // currentPlaylist and the broadcast get the expanded one.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist != null)
                    {
                        Intent completedIntent = new Intent();
                        completedIntent.setAction(
                                ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        completedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 expandedPlaylist.id);
                        broadcastManager.sendBroadcast(completedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // The save runs in this same call, so the status moves from EXPANDED to SAVING and
                // then to SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
                if (saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, targetFilename);
                }
                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, targetFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect while a long
        // LOAD or EXPAND is still running on the worker. The intent is still passed to super and
        // queued, where onHandleIntent does nothing with it.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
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
                // Stopping leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
