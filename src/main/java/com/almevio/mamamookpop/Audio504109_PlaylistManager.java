/*
 * Runs playlist work on a background worker as an IntentService: a load intent reads a playlist
 * file through Playlist.PlaylistLoader, an expand intent builds a larger playlist from
 * string-array resources through Playlist.PlaylistExpander, and a save intent writes the shared
 * playlist to a file. Every step records a PlaylistStatus in a field and in shared preferences, so
 * the static isLoading, isExpanding and isSaving helpers can answer from any component. Results go
 * out as local broadcasts carrying the file name, playlist id or status name, while the Playlist
 * object itself is handed over through the static sharedPlaylist field. A cancel intent is caught
 * in onStartCommand on the main thread, where it sets a flag and cancels the current loader or
 * expander so the worker sees it after its current step.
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

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so load,
 * expand and save requests run in the order they were started.
 */
public class Audio504109_PlaylistManager extends IntentService
{
    /**
     * This preferences file holds only the STATUS key, which stores the name of a PlaylistStatus
     * constant.
     */
    private static final String PREFS_NAME = "com.almevio.mamamookpop.Audio504109.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static so the playlist outlives the service instance; load and expand replace it, and expand
     * and save read it, because the object itself is never put into an intent.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns UNKNOWN when the key is absent; otherwise setStatus has stored value.name(), which
     * valueOf maps back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus overridden = PlaylistStatus.UNKNOWN;
        SharedPreferences pfs = context.getSharedPreferences(PREFS_NAME, 0);
        if(pfs != null && pfs.contains(PREFS_STATUS))
        {
            overridden = PlaylistStatus.valueOf(pfs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return overridden;
    }

    static void setSharedPlaylist(Playlist value)
    {
        sharedPlaylist = value;
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true for the
     * whole expand step, which can end in a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix()
    {
        return "com.almevio.mamamookpop.Audio504109.PlaylistManager.";
    }

    /**
     * Actions and broadcasts share the class-tagged prefix, while the extras below use a different
     * prefix, so the two sets of names cannot collide.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // Extras use a prefix without the class tag
    private static final String EXTRA_FILES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.almevio.mamamookpop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.almevio.mamamookpop.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Max age 0 turns the staleness check in loadPlaylist off; an intent without this extra gets
     * the default of 86400000 ms (24 hours) in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String path)
    {
        Intent intent = new Intent(Audio504109_PlaylistManager.ACTION_LOAD, null,
                context, Audio504109_PlaylistManager.class);
        intent.putExtra(Audio504109_PlaylistManager.EXTRA_FILENAME, path);
        intent.putExtra(Audio504109_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever the file is stale, missing, unreadable, or the loader was cancelled or
     * failed; the reason is left in status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // The loader is stored in the field so onStartCommand and onDestroy can mark it cancelled
        // while open or readPlaylist is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before open, so a slow open does not add to the computed age.
                long currentTime = System.currentTimeMillis();
                loader.open(this, path);
                // If the loader was cancelled or failed, status stays LOADING and null is
                // returned; onHandleIntent then checks the cancel flags itself.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = currentTime - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp 100000 ms old give age 100000, so
                    // the playlist is read; a timestamp in the future gives a negative age and is
                    // treated as STALE.
                    if (maxAgeMillisecs > 0L &&
                            (age < 0L || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it in sharedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, so NOT_FOUND in the not-loaded broadcast can
                // be told apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null or empty arguments end as ERROR_SAVING with an error broadcast; the path extra is left
     * out when path is null.
     */
    private void savePlaylist(Playlist playlist, String path)
    {
        if (playlist == null || path == null || "".equals(path))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field as well; onDestroy does not cancel it while status is
            // SAVING, but a cancel intent still marks it CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, path);
                    // SAVED is set before the broadcast, so a receiver calling isSaving already
                    // gets false.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Audio504109_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio504109_PlaylistManager.EXTRA_FILENAME, path);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);
                }
            }
        }
    }

    // Keeps the status in memory and persists it so other components can query it
    private void setStatus(PlaylistStatus value)
    {
        // The field feeds the status extra in broadcasts; the preference feeds the static query
        // helpers.
        status = value;
        SharedPreferences pfs = getSharedPreferences(PREFS_NAME, 0);
        if (pfs != null)
        {
            SharedPreferences.Editor editor = pfs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, value.name());
                // commit writes synchronously, so a readStatus call after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so each caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String path, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (path != null)
        {
            intent.putExtra(EXTRA_FILENAME, path);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Audio504109_PlaylistManager()
    {
        // The string passed to the superclass names the worker thread.
        super("Audio504109_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager is set here, before the first onHandleIntent runs, and every
        // broadcast below relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is left alone, so destroying the service does not
        // cancel the write.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null &&
                    (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if ((expander.isPending() || expander.isRunning()))
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because queued intents wait behind the
            // running one; this runs at once on the main thread.
            if (ACTION_CANCEL.equals(action))
            {
                // Nothing in this class clears cancelled, so any load or expand this same instance
                // handles later takes its cancelled branch.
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
        // The cancel intent is still passed on and queued; onHandleIntent reaches it later and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so isLoading is true for the whole step, including
                // the invalid-path case.
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (path != null && !"".equals(path))
                {
                    Playlist playlist = loadPlaylist(path, maxAgeMillisecs);
                    // Cancellation wins over the result: even a successfully read playlist is
                    // dropped and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // sharedPlaylist is set before the broadcast so receivers calling
                                // getSharedPlaylist get the new playlist.
                                sharedPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, path);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else
                        {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without throwing.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, path);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand left in sharedPlaylist; with
                // none it ends as ERROR_EXPANDING.
                Playlist original = Audio504109_PlaylistManager.sharedPlaylist;
                String originalPlaylistId = null;
                Playlist expanded = null;
                if (original != null)
                {
                    originalPlaylistId = original.id;
                    // The four array ids come from the intent, and the arrays are passed in
                    // parallel to expand; 0 is the default when an extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String path = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty path turns the later save off; a null path with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(path) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    }
                    else if (original != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander keeps the original id and folder and is stored in the
                            // field so a cancel intent can reach it during expand.
                            expander = new Playlist.PlaylistExpander(original.id,
                                    original.folder);
                            if (expander != null)
                            {
                                final String[] filePaths = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The original's header fields (creator, location, annotation, image) are
                                // carried over to the expander before the resource entries are
                                // added.
                                expander.location = original.location;
                                expander.creator = original.creator;
                                expander.annotation = original.annotation;
                                expander.image = original.image;
                                expanded = expander.expand(filePaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after expand returns, so a cancel that arrives
                    // mid-expansion discards the result and sends CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    }
                    else
                    {
                        if (expanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(original);
                            if (expanded != null)
                            {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the original as the shared one
                                // before receivers are told its id.
                                sharedPlaylist = expanded;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            if (saveAfterExpanding)
                            {
                                // The save follows the broadcast, so status moves EXPANDED, then
                                // SAVING, then SAVED or ERROR_SAVING, with a second broadcast.
                                savePlaylist(expanded, path);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whichever playlist the last load or expand stored; savePlaylist reports
                // ERROR_SAVING if there is none.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
