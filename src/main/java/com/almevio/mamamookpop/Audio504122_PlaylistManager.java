/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports
 * progress as a status name, kept both in memory and in private SharedPreferences, and it sends
 * results as local broadcasts. LOAD reads a file through Playlist.PlaylistLoader, checks its age,
 * tells AudioService and makes the result the static current playlist. EXPAND takes the current
 * playlist as a skeleton, fills its tracks from four string-array resources through
 * Playlist.PlaylistExpander, replaces the current playlist and can then save it. SAVE writes the
 * current playlist. CANCEL is caught in onStartCommand on the main thread and sets flags that the
 * worker checks. Other components can read the status through the static helpers without binding
 * to the service.
 */
package com.almevio.mamamookpop;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504122_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread; the static getters read the SharedPreferences copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance, which IntentService stops once its queue is
     * empty; it is set by LOAD and EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches read it on the
     * worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio504122_PlaylistManager() {
        super("Audio504122_PlaylistManager");
    }

    /**
     * Common prefix for both the action names this service accepts and the broadcast actions it
     * sends.
     */
    public static String getActionPrefix() {
        return "com.almevio.mamamookpop.Audio504122.PlaylistManager.";
    }

    /**
     * The max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
     * the limit is above zero. The one-day default in onHandleIntent applies only when the extra
     * is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio504122_PlaylistManager.class);
        i.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return i;
    }

    /**
     * Carries the current status name so a receiver can tell which failure happened; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null on STALE, NOT_FOUND or ERROR_LOADING. It also returns null when the loader
     * reports cancelled or failed after open; status is then not changed here and stays LOADING as
     * the caller set it. Example: with a timestamp of 10:00, now at 10:30 and a limit of one day,
     * the age is 30 minutes, so the file is read and marked FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before open, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long ageMillisecs = now - this.loader.timestamp;
                    // A negative age, meaning a timestamp in the future, is also treated as stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation and
                        // assigns currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so once this returns, getStatus in any component sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.almevio.mamamookpop.Audio504122.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has been stored yet. valueOf needs the stored string to be an
     * exact constant name, which setStatus always writes.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.almevio.mamamookpop.Audio504122.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running a save is left alone, so a file write is not interrupted; the expander
        // is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * CANCEL is handled here because onHandleIntent takes queued intents one at a time and would
     * not see it until the current job ends. The intent is still passed to super and queued, where
     * the worker ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise status becomes ERROR_SAVING
     * and an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces this.loader with a saving loader; the SAVING status set just before it is
            // what keeps onDestroy from cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the single worker thread; each branch sets a starting status first, so queries from
     * other components report progress.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {

        if (workIntent != null) {
            final String action = workIntent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // set the status of attempting to load a playlist
                setStatus(PlaylistStatus.LOADING);

                // retrieve extended data from the intent
                final String filename = workIntent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME");
                // Missing extra means one day; intents from createLoadIntent pass 0, which
                // disables the age check.
                final long maxAgeMillisecs = workIntent.getLongExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a loaded result: the playlist does not become
                    // current, even though AudioService was already told inside loadPlaylist.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // announce that the playlist has been loaded and is now the current one
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so a receiver that calls getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                        // the loader failed without throwing.
                        broadcastIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist skeletonPlaylist = null;
                String skeletonPlaylistId = null;
                String filename = "";
                boolean saveAfterExpanding = false;
                if (currentPlaylist != null) {
                    skeletonPlaylist = currentPlaylist;
                    skeletonPlaylistId = skeletonPlaylist.id;
                    // All four ids must name string-array resources, because each is passed to
                    // getStringArray with no check; 0 is only the missing-extra default.
                    final int filesResId = workIntent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = workIntent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = workIntent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = workIntent.getIntExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = workIntent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test and is then rejected in savePlaylist with ERROR_SAVING.
                    saveAfterExpanding =  ! "".equals(filename) && workIntent.getBooleanExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylist.id);
                        skeletonPlaylist = null;
                    } else {
                        if (skeletonPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                this.expander = null;
                                // The new playlist keeps the skeleton's id, folder, image,
                                // creator, annotation and location; only the tracks come from the
                                // four parallel arrays.
                                this.expander = new Playlist.PlaylistExpander(skeletonPlaylist.id, skeletonPlaylist.folder);
                                if (this.expander != null) {
                                    final String[] fileNames = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    this.expander.image = skeletonPlaylist.image;
                                    this.expander.creator = skeletonPlaylist.creator;
                                    this.expander.annotation = skeletonPlaylist.annotation;
                                    this.expander.location = skeletonPlaylist.location;
                                    playlist = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Cancellation is checked before success, so a result built by a cancelled
                // expander is thrown away.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, skeletonPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the skeleton playlist, and currentPlaylist is switched
                    // to the expanded one afterwards.
                    AudioService.onPlaylistExpanded(skeletonPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the expanded broadcast, so the status goes from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, skeletonPlaylistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current when this intent is handled, which may be the result
                // of an earlier EXPAND.
                final Playlist playlist = currentPlaylist;
                String filename = workIntent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do here; onStartCommand already set the flags and stopped the
                // service.
                ;
            }
        }
    }
}
