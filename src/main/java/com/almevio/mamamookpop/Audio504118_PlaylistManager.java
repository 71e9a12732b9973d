/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static query methods can report
 * progress without a service instance. The static lastPlaylist carries results between intents: a
 * successful LOAD or EXPAND sets it, and EXPAND and SAVE read it, so one of these (or
 * setLastPlaylist) must come first. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flags the running loader and expander so that the worker's later checks
 * discard the result.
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

public class Audio504118_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read on the main thread by onDestroy, hence volatile; error
     * and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that it outlives a single service instance and links a LOAD to a later EXPAND or
     * SAVE.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Replaced for each load or save; the main thread cancels whichever instance is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, unlike the 86400000 ms (24 hour)
     * default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio504118_PlaylistManager.ACTION_LOAD, null, context, Audio504118_PlaylistManager.class);

        intent.putExtra(Audio504118_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio504118_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
     * failed after open. A cancelled or failed loader sets no status here, so the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        loader = new Playlist.PlaylistLoader();

        if (null == loader) {
            return null;
        }

        Playlist playlist = null;

        try {
            // Taken before open so that time spent opening does not count toward the age.
            long nowMillisecs = System.currentTimeMillis();

            loader.open(this, filename);

            // Nothing is read once the loader was cancelled or failed.
            if (loader.isCancelled() || loader.hasFailed()) { return null; }

            long ageMillisecs = nowMillisecs - loader.timestamp;

            // Example: with a max age of 86400000 and a timestamp 90000000 ms old, the age exceeds
            // the limit and the file is STALE. A timestamp in the future, giving a negative age,
            // is also STALE.
            if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e1) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component holding a context can query it. Enum valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.almevio.mamamookpop.Audio504118.PlaylistManager", MODE_PRIVATE);

        if ((null != prefs) && (prefs.contains("STATUS"))) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            localStatus = PlaylistStatus.valueOf(statusName);
        }

        return localStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }

    static Playlist getLastPlaylist() { return lastPlaylist; }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);

        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);

        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    public Audio504118_PlaylistManager() {
        super("Audio504118_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * commit writes synchronously, so once this returns the new status is visible to readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.almevio.mamamookpop.Audio504118.PlaylistManager", MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (null != prefsEdit) {
                prefsEdit.putString("STATUS", status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Receivers get the current status name to tell which failure occurred; filename and id are
     * added only when present.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != id) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader unless a save is in progress.
        if ((status != PlaylistStatus.SAVING) &&
            (null != loader) &&
            (loader.isRunning() || loader.isPending())) {
            // Cancelling a loader means setting its state, which onHandleIntent later detects
            // through isCancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, including while saving.
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Stored before validation so isLoading reports true for the whole request.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((null == filename) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Any cancel signal wins over a loaded playlist: the result is dropped and an error
            // broadcast goes out instead of PLAYLIST_LOADED.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (null != playlist) {
                if (playlist != null) {
                    Intent resultsIntent = new Intent();

                    resultsIntent.setAction(ACTION_PLAYLIST_LOADED);
                    resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored so that a later EXPAND or SAVE works on this playlist.
                    lastPlaylist = playlist;
                    resultsIntent.putExtra(EXTRA_FILENAME, filename);
                    resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultsIntent);
                }
            } else {
                Intent resultsIntent = new Intent();

                resultsIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why loading failed, for example STALE or NOT_FOUND.
                resultsIntent.putExtra(EXTRA_STATUS, status.name());
                resultsIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultsIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion always starts from the last loaded or expanded playlist, never from a
            // file.
            Playlist playlistToExpand = lastPlaylist;

            if (null == playlistToExpand) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            final String id = playlistToExpand.id;
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test when the flag is set, but savePlaylist then rejects
            // it with ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
            } else if (playlistToExpand != null) {
                Resources res = getResources();

                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);

                    if (expander != null) {
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);

                        // Copied from the source playlist because the expander is built only from
                        // its id and folder.
                        expander.annotation = playlistToExpand.annotation;
                        expander.location = playlistToExpand.location;
                        expander.creator = playlistToExpand.creator;
                        expander.image = playlistToExpand.image;

                        // The four resource string arrays are passed together to expand, and build
                        // produces the new playlist.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expansion, so a cancel arriving mid-expansion discards the result.
            if ((null != expander) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, while the broadcast carries the id of
                // the expanded one.
                AudioService.onPlaylistExpanded(playlistToExpand);

                if (null != playlist) {
                    Intent resultsIntent = new Intent();

                    resultsIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replacing lastPlaylist lets a later SAVE write the expanded playlist.
                    lastPlaylist = playlist;
                    resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultsIntent);
                }

                if (save) {
                    // Saving within this intent moves the status from EXPANDED to SAVING and then
                    // to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // lastPlaylist may still be null here, and savePlaylist then reports ERROR_SAVING.
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader, which becomes the current loader field. Because the
     * status is SAVING, onDestroy leaves this loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (null == loader) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e2) {
            e2.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * All actions share this prefix; the extras use a different one.
     */
    public static final String ACTION_PREFIX = "com.almevio.mamamookpop.Audio504118.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Used both in request intents and in the loaded, saved and error broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.almevio.mamamookpop.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Holds a PlaylistStatus name, which readers can turn back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = "com.almevio.mamamookpop.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID";
}
