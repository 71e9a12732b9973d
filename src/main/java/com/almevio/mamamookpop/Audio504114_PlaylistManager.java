/*
 * Runs playlist work on the IntentService worker thread: it loads a named playlist file with an
 * optional age limit, expands the current in-memory playlist with four string-array resources, and
 * saves a playlist to a file. Each step records its state in the volatile status field and, as the
 * enum name, under one SharedPreferences key, so the static getStatus, isLoading, isExpanding and
 * isSavingOrExpanding queries can read progress from any context. Results go out as local
 * broadcasts carrying the file name, playlist id or status name. The static currentPlaylist is
 * replaced by a successful load or expansion and is read by expand and save. A cancel intent is
 * acted on in onStartCommand, which flags the service and the live loader or expander.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audio504114_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the STATUS key, written by setStatus and read by getStatus.
     */
    private static final String PREFS_NAME = "com.almevio.mamamookpop" + ".Audio504114.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Built from getPrefix(), a static method that returns a constant, so these action strings are
     * ready when the class initializes.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Long extra for the maximum playlist age. createLoadIntent stores 0, and onHandleIntent falls
     * back to 24 hours only when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLIS =
            "com.almevio.mamamookpop" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILE_NAME =
            "com.almevio.mamamookpop" + ".PlaylistManager.extra.FILENAME";

    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    /**
     * Carries a PlaylistStatus name in the error and not-loaded broadcasts, taken from the status
     * field at send time.
     */
    private static final String EXTRA_STATUS =
            "com.almevio.mamamookpop" + ".PlaylistManager.extra.STATUS";
    /**
     * Resource ids of the four string arrays used by an expand request. A missing extra reads as
     * 0.
     */
    private static final String EXTRA_RES_FILES_ID =
            "com.almevio.mamamookpop" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_RES_TITLES_ID =
            "com.almevio.mamamookpop" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_RES_DESCRIPTIONS_ID =
            "com.almevio.mamamookpop" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_RES_TRACK_TYPES_ID =
            "com.almevio.mamamookpop" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the file name extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.almevio.mamamookpop" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.almevio.mamamookpop" + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * All five are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this process see them.
     */
    private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives a single service instance and is shared with the static getters and
     * setters.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand, then checked by the load and expand branches.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate. Every broadcast path dereferences it, so it must exist before
     * onHandleIntent runs.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio504114_PlaylistManager() {
        super("Audio504114_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     * A max age of 0 disables the staleness check.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so it reaches this service whatever other receivers declare.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio504114_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /***
     * Blocking call which is only made after the service has been started, so it will not freeze
     * UI thread unless caller does it on UI thread explicitly.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Stored in the field, not a local, so onStartCommand can mark this exact loader CANCELLED
        // while open() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        PlaylistStatus newStatus;
        try {
            // The time is taken before open(). Age = fetchStartTime - loader.timestamp, e.g.
            // 1,090,000 - 1,000,000 = 90,000 ms. That is fresh against the 86,400,000 ms default.
            long fetchStartTime = System.currentTimeMillis();
            loader.open(this, filename);

            // These two early returns leave status untouched, so it stays at the LOADING value set
            // by onHandleIntent.
            if (loader.isCancelled()) {
                return playlist;
            }
            if (loader.hasFailed()) {
                return playlist;
            }

            long playlistAgeMilis = fetchStartTime - loader.timestamp;

            // A negative age, meaning timestamp is later than the fetch start, counts as stale
            // too. The caller then broadcasts NOT_LOADED with status STALE.
            if (maxAge > 0 && (playlistAgeMilis < 0 || playlistAgeMilis > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The file is parsed only after the age check, so a stale playlist is never read.
            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent checks for cancellation and
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        // The status recorded here is what the NOT_LOADED broadcast later reports in EXTRA_STATUS.
        setStatus(newStatus);
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when the key has never been written. Enum valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                status =
                        PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio504114_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return "com.almevio.mamamookpop" + ".Audio504114.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On any result the status is set before broadcasting, because broadcastError copies the
     * status field into its intent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Setting SAVING before the save lets onDestroy see it and leave this loader running.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        PlaylistStatus newStatus;
        try {
            loader.save(this, filename);
            newStatus = PlaylistStatus.SAVED;
            setStatus(newStatus);

            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILE_NAME, filename);
            broadcastManager.sendBroadcast(localIntent);
            return;

        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_SAVING;
        }
        setStatus(newStatus);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a receiver that calls getStatus after the broadcast that
     * follows sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast intent to notify observers of the error
     */
    private void broadcastError(String filename, String guid) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever setStatus last stored, which is why each caller sets the error status
        // first.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILE_NAME, filename);
        }
        if (guid != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, guid);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio504114_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio504114_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled on destroy only when no save is in progress. An expander is
        // cancelled whenever it is running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns at once without changing the stored status.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the name is checked, so an empty or null name goes from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String name = intent.getStringExtra(EXTRA_FILE_NAME);
            // 86,400,000 ms, used only when the intent carries no max-age extra.
            long defaultTimeout = 24 * 60 * 60 * 1000;
            long millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, defaultTimeout);

            if (name == null || "".equals(name)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(name, null);
                return;
            }
            // This local shadows the field and gathers the three sources of cancellation: the
            // service flag, the loader and the expander.
            boolean cancelled = false;

            Playlist result = loadPlaylist(name, millis);
            if (this.cancelled) {
                cancelled = true;
            } else if (loader != null && loader.isCancelled()) {
                cancelled = true;
            } else if (expander != null && expander.isCancelled()) {
                cancelled = true;
            }
            // Cancellation is checked after loading and wins over a non-null result, which is then
            // not broadcast.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(name, null);
                return;
            }
            if (result != null) {
                if (result != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = result;
                    localIntent.putExtra(EXTRA_FILE_NAME, name);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
                return;
            }
            // Reached with a null result and no cancellation. EXTRA_STATUS then tells STALE,
            // NOT_FOUND or ERROR_LOADING apart, or still reads LOADING when the loader reported
            // failure.
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILE_NAME, name);
            broadcastManager.sendBroadcast(localIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Expansion needs a current playlist. Without one it ends with ERROR_EXPANDING and an
            // error carrying no id.
            Playlist oldPlaylist = currentPlaylist;
            String oldPlaylistId = null;
            if (oldPlaylist != null) {
                oldPlaylistId = oldPlaylist.id;
                // With a missing id the extra reads 0, and Resources.getStringArray throws
                // NotFoundException for an id that does not exist, so callers must supply all
                // four.
                int filesResId = intent.getIntExtra(EXTRA_RES_FILES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_RES_TITLES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_RES_DESCRIPTIONS_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_RES_TRACK_TYPES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // A null file name fails the equals test, so the boolean extra is still read.
                // savePlaylist then rejects the null name with ERROR_SAVING.
                boolean savePlaylist = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that arrived before this point skips building. playlist stays null and
                // the error path below follows.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    playlist = null;
                } else {
                    if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {

                            // The expander starts from the old playlist's id, folder and four
                            // header fields. expand then adds the resource arrays.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.location = oldPlaylist.location;
                                expander.creator = oldPlaylist.creator;
                                expander.annotation = oldPlaylist.annotation;
                                expander.image = oldPlaylist.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // An expander cancelled during expand takes precedence over a playlist it may
                // already have built.
                if (expander != null) {
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist, before currentPlaylist is replaced
                    // with the expanded one.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers first see EXPANDED
                    // and then SAVED or an error.
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again after checking its arguments. A null current playlist
            // or file name becomes ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so cancellation takes effect at once rather than waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; // in case  the action has not finished onHandleIntent()
                if (loader != null) {
                    // loader's termination request
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels again. The CANCEL intent is still
                // passed to super and queued, where onHandleIntent ignores it.
                stopSelf();
            }
             } return super.onStartCommand(intent, flags, startId);
    }
}
