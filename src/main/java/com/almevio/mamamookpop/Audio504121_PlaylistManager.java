/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it to a file. Each outcome goes out as
 * a local broadcast. Only the cancel request is acted on in onStartCommand on the main thread,
 * where it flags and cancels the active loader or expander. The loaded or expanded playlist lives
 * in a static field shared by every instance. Each status change is committed to private
 * SharedPreferences so other components can poll it through readStatus and the isBusy helpers.
 * Expanding starts from that static playlist, so a load (or setCurrentPlaylist) has to come first.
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

public class Audio504121_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file and the key under which setStatus stores the status
     * enum's name.
     */
    private static final String PRIVATE_PREFS = "com.almevio.mamamookpop.Audio504121.PlaylistManager";
    private static final String PREFS_STATUS  = "STATUS";

    public static final String ACTION_EXPAND = "com.almevio.mamamookpop.Audio504121.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD   = "com.almevio.mamamookpop.Audio504121.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE   = "com.almevio.mamamookpop.Audio504121.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.almevio.mamamookpop.Audio504121.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED     = "com.almevio.mamamookpop.Audio504121.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.almevio.mamamookpop.Audio504121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.almevio.mamamookpop.Audio504121.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.almevio.mamamookpop.Audio504121.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = "com.almevio.mamamookpop.Audio504121.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use the shorter prefix without the Audio504121 segment, unlike the action and
     * broadcast names.
     */
    public static final String EXTRA_STATUS              = "com.almevio.mamamookpop.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME            = "com.almevio.mamamookpop.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID         = "com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID        = "com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID       = "com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS   = "com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives this service instance, which can be destroyed once its queue
     * empties; expanding, saving and the static accessors all read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio504121_PlaylistManager.class);
        intent.putExtra(Audio504121_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The string passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio504121_PlaylistManager() { super("Audio504121_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here so every handler and broadcastError can send broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If there's an active playlist loader, see if we need to tell it to cancel
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    // Cancelling a loader means setting its state field directly; the expander
                    // instead has a cancel() method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is caught here, before queuing, because onHandleIntent runs intents one at a
            // time and would only see this one after the running load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the life of this instance and is checked after loading
                // and before expanding.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still queued; when it reaches onHandleIntent, the empty branch
        // there does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Results are sent as local broadcasts
            Intent broadcast;

            if (ACTION_LOAD.equals(action)) {
                final String filename;
                final long maxAgeMillis;
                Playlist playlist;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Both null and empty filenames end here with ERROR_LOADING; broadcastError leaves
                // EXTRA_FILENAME out only when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // and returns a playlist only on the FRESH path.
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Be responsive to cancellation
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Successfully loaded
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced only when a load succeeds; failed loads
                        // keep the previous one.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Playlist could not be loaded (stale, missing or unreadable)
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE from NOT_FOUND or ERROR_LOADING. If the
                    // loader reports failure without throwing, no new status is set, so this sends
                    // LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                final String filename;
                boolean saveAfterExpanding;
                final Resources resources;
                final String[] files;
                final String[] titles;
                final String[] descriptions;
                final String[] trackTypes;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String playlistId;
                final Playlist original;
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // which playlist is expanded.
                original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Note down current playlist ID here.
                // If any broadcast has to be sent before an expanded playlist is available, use this ID.
                playlistId = original.id;

                // Each resource id defaults to 0 when absent, so callers must supply all four
                // arrays.
                filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename          = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. With the save flag set, savePlaylist then
                // rejects it, setting ERROR_SAVING and sending an error broadcast.
                saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                }
                else {
                    resources = getResources();
                    if (resources != null) {
                        // Create the playlist expander; it can be cancelled from onStartCommand
                        playlistExpander = new Playlist.PlaylistExpander(original.id, original.folder);
                        if (playlistExpander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander is built from the id and folder alone, so the remaining
                            // metadata is copied over from the original.
                            playlistExpander.annotation = original.annotation;
                            playlistExpander.creator = original.creator;
                            playlistExpander.location = original.location;
                            playlistExpander.image = original.image;

                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Be responsive to cancellation
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist, before the shared field is
                    // switched to the expanded one below.
                    AudioService.onPlaylistExpanded(original);
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving runs only after the EXPANDED broadcast has gone out, moving the
                    // status through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file through a new loader kept in the field for cancellation, then compares the
     * file's timestamp against maxAgeMillis to decide between reading it (FRESH) and rejecting it
     * (STALE).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long millisecsNow;
        long millisecsPlFile;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Current time, used to work out the age of the playlist file
                millisecsNow = System.currentTimeMillis();

                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, now = 1,000,000,000 and timestamp = 999,000,000 gives an age of
                    // 1,000,000 ms, within the one-day default of 86,400,000 ms, so it is read. A
                    // timestamp later than now gives a negative age, which counts as stale unless
                    // maxAgeMillis is 0 or less.
                    millisecsPlFile = millisecsNow - playlistLoader.timestamp;
                    // Is it too old?
                    if (maxAgeMillis <= 0 || (millisecsPlFile >= 0 && millisecsPlFile <= maxAgeMillis)) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException ex)
            {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is its subclass.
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
     * Writes the playlist through a new loader and broadcasts SAVED. Any rejected input or
     * IOException falls through to the shared tail, which sets ERROR_SAVING and sends an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent broadcast;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy, while the status is SAVING, leaves this save
            // loader uncancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error tail below.
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status, so callers must call setStatus before this to report the right
     * outcome.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit() writes synchronously, so another component's readStatus sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored names only ever come from
     * setStatus, so valueOf maps them back to enum constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS))
                value = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return value;
    }

    /**
     * EXPANDING counts as busy for both this check and isBusyLoading.
     */
    static boolean isBusySaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads and writes of this static field are not synchronized.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys.
     */
    public static String getPrefix() { return "com.almevio.mamamookpop.Audio504121.PlaylistManager."; }
}
