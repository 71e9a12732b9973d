/*
 * A background IntentService that loads, expands and saves a playlist, handling one intent at a
 * time on its worker thread and reporting each outcome through local broadcasts. Each step sets a
 * status that is kept in a volatile field and also persisted to shared preferences, so static
 * helpers can query it from other components without a service instance. The loaded or expanded
 * playlist is held in a static field that callers read through getCurrentPlaylist. A cancel intent
 * is caught in onStartCommand before queued work runs: it sets a flag and cancels the active
 * loader or expander, and the handlers check for that after their long steps.
 */
package com.almevio.mamamookpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.almevio.mamamookpop.Playlist.PlaylistExpander;
import com.almevio.mamamookpop.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504108_PlaylistManager
        extends IntentService
{
    /**
     * Every action and every broadcast action sent by the service starts with this prefix, and
     * getActionPrefix exposes it so receivers can match the broadcasts.
     */
    private static final String actionPrefix = "com.almevio.mamamookpop.Audio504108.PlaylistManager.";
    private static final String actionLoad = actionPrefix + "action.LOAD";
    private static final String actionExpand = actionPrefix + "action.EXPAND";
    private static final String actionSave = actionPrefix + "action.SAVE";
    private static final String actionCancel = actionPrefix + "action.CANCEL";

    // Extras use a different prefix than the actions
    private static final String extraPrefix = "com.almevio.mamamookpop.PlaylistManager.extra.";
    private static final String extraFilename = extraPrefix + "FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist. An intent without
     * this extra gets a default of one day in onHandleIntent.
     */
    private static final String extraMaxAgeMillis = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String extraStatus = extraPrefix + "STATUS";
    private static final String extraPlaylistId = extraPrefix + "PLAYLIST_ID";
    /**
     * These four ids name string arrays for the expander. Each must resolve to a string-array
     * resource, because getStringArray throws Resources.NotFoundException for an id it cannot
     * resolve, including the default 0.
     */
    private static final String extraFilesResId = extraPrefix + "FILES_RES_ID";
    private static final String extraTitlesResId = extraPrefix + "TITLES_RES_ID";
    private static final String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";

    /**
     * The status is stored in this preferences file under key STATUS, so it outlives the service
     * instance.
     */
    private static final String prefsName = "com.almevio.mamamookpop.Audio504108.PlaylistManager";
    private static final String prefsStatus = "STATUS";

    /**
     * It is written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, which is why it is volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * broadcastError reads this field, so every error path sets a specific status before it
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander are kept in fields so that onStartCommand and onDestroy, both on the
     * main thread, can cancel whichever job the worker is running.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    /**
     * A max age of 0 means the file is accepted however old its timestamp is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(actionLoad, null, context,
                Audio504108_PlaylistManager.class);
        i.putExtra(extraFilename, filename);
        i.putExtra(extraMaxAgeMillis, 0L);
        return i;
    }

    /**
     * Opens the file, compares its timestamp with maxAge, then reads it. Example: currentTime
     * 10,000, timestamp 4,000 and maxAge 5,000 give fileAge 6,000, which is over 5,000, so the
     * status becomes STALE and the method returns null. A timestamp in the future gives a negative
     * age, which also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistLoader playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            // The loader is published before open so that a cancel arriving while the file is
            // opening can reach it.
            this.playlistLoader = playlistLoader;
            try {
                // The time is taken before open, so the time spent opening does not add to the
                // file's age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.open(Audio504108_PlaylistManager.this, filename);
                // If the loader reports a cancel or a failure, null is returned and the status is
                // left as LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return null;
                long fileAge = currentTime - playlistLoader.timestamp;
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist playlist = playlistLoader.readPlaylist(Audio504108_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
     * any stored string that is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                prefsName, 0);
        if (prefs != null && prefs.contains(prefsStatus)) {
            String statusString = prefs.getString(prefsStatus,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Replaces the shared playlist that the EXPAND and SAVE actions work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty filename gives ERROR_SAVING and an error broadcast. Otherwise
     * the playlist is wrapped in a new loader, written, and PLAYLIST_SAVED is broadcast with the
     * filename. The status is SAVING while the loader is busy, so onDestroy leaves the save to
     * finish.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Notify listeners that playlist was saved
            Intent savedIntent = new Intent();
            savedIntent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(extraFilename, filename);
            broadcaster.sendBroadcast(savedIntent);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * This field is shared by all service instances and callers. It is written on the worker
     * thread after a successful load or expand, and through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio504108_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audio504108_PlaylistManager");
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this method returns.
     */
    private void setStatus(PlaylistStatus s) {
        // ------------------------------------------------------------------
        // Remember the status and persist it
        // ------------------------------------------------------------------
        status = s;

        SharedPreferences prefs = getSharedPreferences(prefsName, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsStatus, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The extras for filename and playlist id are added only when they are non-null; the status
     * extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(actionPrefix + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(extraStatus, status.name());
        if (filename != null)
            errorIntent.putExtra(extraFilename, filename);
        if (playlistId != null)
            errorIntent.putExtra(extraPlaylistId, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they give the same answer from
     * any component.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent runs, and the framework calls onCreate
        // before it delivers any intent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so the file can be written completely. A
        // pending or running load is marked cancelled, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The framework can pass a null intent when it restarts the service.
        if (intent == null) return;

        String action = intent.getAction();

        if (actionLoad.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(extraFilename);
            // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, and it is used only
            // when the intent carries no max-age extra.
            long maxAgeMillis = intent.getLongExtra(extraMaxAgeMillis,
                    1000 * 60 * 60 * 24);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // May return null if cancelled, stale, not found or on error
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

            // Playlist load has possibly been running for a while,
            // so check if cancelled
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                // Notify listeners that playlist is loaded
                if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(extraFilename, filename);
                    loadedIntent.putExtra(extraPlaylistId, loadedPlaylist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                return;
            }

            // Not loaded: report the current status
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(extraStatus, status.name());
            notLoadedIntent.putExtra(extraFilename, filename);
            broadcaster.sendBroadcast(notLoadedIntent);
            return;
        } else if (actionExpand.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // -----------------------------------------------------------------------
            // Obtain parameters for playlist
            // -----------------------------------------------------------------------
            boolean saveAfterExpanding = false;
            Playlist saveExpandedPlaylist = null;
            // The shared field is copied to a local, so a concurrent setCurrentPlaylist cannot
            // swap the playlist in the middle of an expand.
            Playlist startingPlaylist = currentPlaylist;

            if (startingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is captured early so that every error broadcast below can name the playlist.
            String playlistId = startingPlaylist.id;

            int filesResId = intent.getIntExtra(extraFilesResId, 0);
            int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
            int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
            int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);

            String filename = intent.getStringExtra(extraFilename);
            // A null filename passes this check, because "".equals(null) is false. savePlaylist
            // later rejects it with ERROR_SAVING.
            if (!"".equals(filename))
                saveAfterExpanding = intent.getBooleanExtra(extraSaveAfterExpanding, false);

            // -----------------------------------------------------------------------
            // Expand
            // -----------------------------------------------------------------------
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (startingPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander is seeded with the id and folder, then the header fields are
                    // copied, so the built playlist keeps the starting playlist's metadata.
                    playlistExpander = new PlaylistExpander(startingPlaylist.id,
                            startingPlaylist.folder);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Start from the playlist's header fields
                        playlistExpander.location = startingPlaylist.location;
                        playlistExpander.annotation = startingPlaylist.annotation;
                        playlistExpander.creator = startingPlaylist.creator;
                        playlistExpander.image = startingPlaylist.image;

                        // build gives the expanded playlist, which is kept aside until the cancel
                        // check below passes.
                        saveExpandedPlaylist = playlistExpander
                                .expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during expansion takes priority even when a playlist was built. A null
            // build result falls through to ERROR_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (saveExpandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // -----------------------------------------------------------------------
                // Update the playlist items in the Service
                // -----------------------------------------------------------------------
                AudioService.onPlaylistExpanded(startingPlaylist);

                if (saveExpandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers read the
                    // expanded playlist.
                    currentPlaylist = saveExpandedPlaylist;
                    expandedIntent.putExtra(extraPlaylistId, saveExpandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }

                // A failed save is reported separately by savePlaylist, after PLAYLIST_EXPANDED
                // has already been broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(saveExpandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else if (actionSave.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(extraFilename);

            // This saves whatever the shared playlist holds. If it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            return;
        } else if (actionCancel.equals(action)) {
            // -------------------------------------------------------------------
            // NOTE: cancellation has already been handled in onStartCommand
            // -------------------------------------------------------------------
            return;
        }
    }

    // Process cancellation *before* messages in queue are processed
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // works through the queue in order on the worker thread. Handling cancel here makes it
        // take effect at once instead of after the queued loads. stopSelf ends the service, so
        // intents still queued behind the running one are not handled.
        if (intent != null && actionCancel.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
