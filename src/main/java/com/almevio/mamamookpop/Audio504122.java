/*
 * Shows one playlist of audio tracks as a scrolling list with player controls, and drives a
 * separately bound player service and cache service. onStart binds both services and registers
 * local broadcast receivers. Service callbacks and broadcasts then update the seek bar, title,
 * buttons and list rows, and onStop unbinds and unregisters them again. The playlist is either
 * built directly from resource arrays or, when expandable, loaded, expanded and saved by a
 * playlist manager service that answers with broadcasts. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local and the service playlist. Context menu choices lead
 * to setting sounds behind permission checks, sharing, cache downloads and a track info dialog
 * filled by background tasks.
 */
package com.almevio.mamamookpop;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control buttons, and the list adapter's item
 * click listener and context menu builder, so user input arrives through onClick, onItemClick and
 * onContextItemSelected. Most state lives in fields shared by lifecycle methods, service callbacks
 * and broadcast receivers, which may arrive in any order after onStart.
 */
public class Audio504122 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * from here.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Taken from the toolbar swatch in onToolbarSwatchReady and used as the background of the
     * music controls bar. It keeps its default until a swatch color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether an incoming title may replace
     * it, and it survives recreation under the "StatusText" key.
     */
    private String statusText;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo or the track info listener fill
     * these fields before the dialog opens, onPrepareDialog copies them into the views, and
     * onSaveInstanceState stores them so a recreated activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not set yet, and onCreate then fills it from ThemeColors.getDefaultColor. Both
     * share paths hand it to ThemeColors.getLabel when no track text is available.
     */
    int appNameRes = -1;
    /**
     * Context menu choice (1 ringtone, 2 notification sound, 3 alarm) and the playlist row it
     * applies to, held while a confirm dialog, the system settings screen or a permission prompt
     * is open. -1 in either field means nothing is pending, and each outcome path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick taps on shuffle or repeat replace the visible
     * text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors overwrites both in onCreate before any icon is
     * tinted. accentColor is the active tint and iconColor the inactive one.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time while the first bind is still connecting.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu: an entry is added only when its flag is true, and
     * onContextItemSelected checks the same flag again before acting. shareVisible decides whether
     * the share action stays in the toolbar menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the paused-time blink. The blinker runnable shows the time when this is true and
     * hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread during construction, so Runnables posted from background task
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to start playing once both the list and the service are ready, read from the launch
     * intent's "AutoPlayTrack" extra on a fresh create; -1 means none. Whichever of
     * onServiceConnected and refreshList first sees it together with a list and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service: takes the bound instance, reconciles the playlist held by
     * the service with this activity's list, then repaints the controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName comp, IBinder service) {
            // The binder exposes the service through serviceReference; every use further down
            // checks audioService for null first.
            Audio504122.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio504122.this.serviceBound = true;
            // Repainting first lets the seek bar, title and buttons show the state the service
            // already had before this activity bound, such as a track that kept playing while the
            // screen was away.
            Audio504122.this.refreshPlaybackUi();
            if (Audio504122.this.audioService != null && Audio504122.this.isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = Audio504122.this.audioService.getPlaybackState();
                // A service paused on this playlist starts the elapsed-time blink, the same cue
                // the Paused broadcast gives.
                if (state == AudioService.PlaybackState.Paused && Audio504122.this.blinker != null) {
                    Audio504122.this.blinker.start();
                }
            }
            // There are three cases. The service holds a non-empty copy of this same playlist, and
            // the activity adopts the service's instance so the current index and state come from
            // playback. The service holds nothing or an empty list, and it is given the activity's
            // list. Or it holds a different playlist, which is left untouched.
            if (Audio504122.this.playlist != null && Audio504122.this.audioService != null) {
                Playlist playlist = Audio504122.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio504122.this.playlist.isSamePlaylist(playlist)) {
                        Audio504122.this.playlist = playlist;
                        Audio504122.this.audioService.resumePosition = 0;
                        Audio504122.this.audioService.setAutoResume(false);
                        // The adapter gets the adopted instance too; otherwise the rows would
                        // still mark the current track from the activity's old copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio504122.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio504122.this.audioService.setPlaylist(Audio504122.this.playlist);
                    Audio504122.this.audioService.resumePosition = 0;
                    Audio504122.this.audioService.setAutoResume(false);
                }
                // An auto-play request wins over refreshPending, and both flags are cleared so
                // neither fires again when refreshList runs later. Unlike refreshList, this path
                // starts the track without checking whether the service is stopped or paused.
                if (Audio504122.this.autoPlayTrack >= 0) {
                    Audio504122.this.playTrack(Audio504122.this.autoPlayTrack);
                    Audio504122.this.autoPlayTrack = -1;
                    Audio504122.this.refreshPending = false;
                } else if (Audio504122.this.refreshPending) {
                    Audio504122.this.playTrack(0);
                    Audio504122.this.refreshPending = false;
                }
            }
            // The icons are drawn from the stored preference values, not from the service
            // playlist, so they match the checked menu entries.
            Audio504122.this.updateShuffleIcon(Audio504122.this.getShuffleMode());
            Audio504122.this.updateRepeatIcon(Audio504122.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy sets
            // it to null.
            Audio504122.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Each connect prepares the service's cache data for this
     * screen and then starts a CacheSyncTask that aligns the entries with the files on disk and
     * the player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            Audio504122.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio504122.this.cacheBound = true;
            // The merge with the shared cache file runs before this activity's own file becomes
            // current, and the sync task starts only after both calls return.
            Audio504122.this.cacheService.mergeCache("audio_cache.dat");
            Audio504122.this.cacheService.setCurrentCache("Audio504122_cache.dat");
            // A new task is created per connect. onStop cancels and drops the stored task before
            // unbinding, and the next connect replaces it.
            Audio504122.this.cacheTask = new CacheSyncTask();
            Audio504122.this.cacheTask.activity = Audio504122.this;
            Audio504122.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself is not cleared here; onStop sets it to null after unbinding.
            Audio504122.this.cacheBound = false;
            Audio504122.this.cacheWatcher = null;
        }
    };
    /**
     * Runnable that the AutoHideBlinker calls repeatedly while the time is blinking.
     * blinker.start() is called when playback pauses, and hideTimeLabel stops it and leaves the
     * time visible.
     */
    private AutoHideBlinker blinker = new AutoHideBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first call hides the time and the next shows
                // it again; the text alternates from run to run.
                if (Audio504122.this.blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio504122.this.blinkVisible = !Audio504122.this.blinkVisible;
            }
        }
    });
    /**
     * Once-a-second updater for the seek bar and elapsed time, posted on the seek bar view. It
     * reposts itself only while the service reports playing, so it ends on its own after a pause
     * or stop. A missing service or seek bar ends it at once.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();
            // The service reports -1 when it has no position, and the label then reads 0:00
            // instead of a formatted time.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000L);
            }
        }
    };

    // Brings the cache entries of the list in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Read from doInBackground off the main thread. The task reads the activity's player
         * service directly, and keeps its own references to the playlist and the cache service.
         */
        Audio504122 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and returns whether any cache entry changed. Tracks with a
         * cache entry get the downloaded and queued rules. The track the service is currently on
         * gets its play state written whatever its entry holds. Example: with the service
         * streaming item 2 of this list, item 2 becomes STREAMING and an item 0 still marked
         * PLAYING becomes STOPPED.
         */
        @Override
        protected final Boolean doInBackground(Object... data) {
            // Read once at the start, so later changes to the activity's playlist field do not
            // affect the running pass.
            Playlist playlist = this.activity.playlist;
            // Read once, because onStop may clear the activity's field while this runs.
            AudioCacheService cacheService = this.activity.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Both settings are read once per pass; toggling them mid-pass takes effect on the
                // next sync.
                boolean keepLocal = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // current is the service's item only when the service plays this playlist.
                    // Otherwise it is the empty item, and same then compares against that instead
                    // of a track from another list.
                    boolean playingSamePlaylist = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem current = playingSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // Checking isCancelled on every step lets onStop's cancel end the loop between
                    // items instead of after the whole list.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean same = audioItem.isSameAs(current);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Downloaded rule: an entry stays downloaded only while keepLocal
                                // is on and its cached file exists. A DOWNLOADED entry without the
                                // flag gets it under the same condition, and otherwise is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(keepLocal && this.activity.hasCachedFile(cacheService, cacheItem.fileName))) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepLocal && this.activity.hasCachedFile(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // cacheState comes from the entry fetched at the top of the step.
                                // With auto-download on, a QUEUED item is downloaded unless it is
                                // not downloadable or is a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingSamePlaylist || !same)) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The play state comes from the service: playing while streaming gives
                            // STREAMING, playing from a file gives PLAYING, and paused gives
                            // PAUSED. In any other state, for example stopped or preparing,
                            // continue skips the write and changed keeps its value.
                            if (playingSamePlaylist && same) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded rules apply. Play states are left as
                    // they are.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepLocal && this.activity.hasCachedFile(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepLocal && this.activity.hasCachedFile(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            // true asks onPostExecute to redraw the list; false leaves it as it is.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread after the pass. A cancelled task or a missing list view makes it
         * do nothing.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives player broadcasts. Every action is ignored unless the service is playing this
     * activity's playlist, so playback started from another screen leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                RecyclerView.Adapter adapter;
                if ("com.almevio.mamamookpop.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.almevio.mamamookpop.extra.STATE");
                    intent.getIntExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                    // The extra holds an enum constant name. valueOf maps it back and throws if
                    // the string is not one of the PlaybackState names.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing counts as playing for the buttons, so the pause button appears
                        // before sound starts, and progress resets to zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            hideTimeLabel();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so a broadcast that arrives after a
                            // restart but before refreshPlaybackUi finds the view again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            hideTimeLabel();
                            // A stop wipes any real track title to an empty string but keeps the
                            // no_track text if that is what is shown.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            hideTimeLabel();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The adapter is redrawn after every state change, so the row marks for
                    // playing, paused and stopped follow the service. recyclerView is set in
                    // onCreate and is used here without a null check.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.almevio.mamamookpop.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.almevio.mamamookpop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text is replaced by an empty
                    // string when the service is stopped and the title currently shows something
                    // other than no_track. Example: stopped with "Song A" shown, an incoming "Song
                    // B" leaves the title blank.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if (!"com.almevio.mamamookpop.broadcast.TRACK_CHANGED".equals(action) && "com.almevio.mamamookpop.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's answers. LOADED and EXPANDED both adopt the manager's
     * current playlist, carry over the stored shuffle and repeat modes and hand the list to the
     * service. NOT_LOADED triggers an expand from the resource arrays, and among errors only a
     * failed expand changes the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts true and turns false when there is no service, or when the service holds a
            // different non-null playlist. A service with no playlist counts as playing this one,
            // so it is given the new list below. Whenever the flag stays true, audioService is
            // non-null.
            boolean isServicePlayingPlaylist = true;
            if ("com.almevio.mamamookpop.Audio504122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null) {
                    isServicePlayingPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        isServicePlayingPlaylist = false;
                    }
                }
                // The stored modes are read before playlist is replaced and then applied to the
                // loaded copy, overriding whatever modes it came with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager shares playlists with this activity through a static slot:
                // expandPlaylist and savePlaylist put a list there, and this handler reads the
                // result from it. null means there is nothing to adopt, and the broadcast then has
                // no effect.
                Playlist current = Audio504122_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the current index onto the loaded copy before
                    // refreshList builds rows from it, so the playing row is marked right away.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is handed back to the manager to be saved.
                    savePlaylist();
                    if (isServicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused && blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.almevio.mamamookpop.Audio504122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was used, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.almevio.mamamookpop.Audio504122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This repeats the adoption done for PLAYLIST_LOADED, but without savePlaylist or
                // the paused blink; expandPlaylist already asked the manager to save after
                // expanding. The refresh spinner is hidden even when the manager has no playlist
                // to give.
                if (audioService == null) {
                    isServicePlayingPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        isServicePlayingPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio504122_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isServicePlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if (!"com.almevio.mamamookpop.Audio504122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.almevio.mamamookpop.Audio504122.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET".equals(action) || "com.almevio.mamamookpop.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True when Playlist.isExpandable says the resource arrays describe a list that is loaded,
     * expanded and saved through Audio504122_PlaylistManager instead of being built in onCreate.
     * It survives recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play row is pending, the first track is started once the list and the
     * service are both available. Every consumer resets it to false.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedForConfig;
    /**
     * Whether the refresh menu item is kept; it is set true only for expandable playlists.
     */
    private boolean needRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu. It is null until the menu is built, or when
     * refreshing is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * expands the spinner when it sees the flag. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first connect, so
     * nearly every use checks it.
     */
    private AudioService audioService;
    /**
     * View references looked up lazily. onStop drops the seek bar and title view, so their next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The list this screen shows. onServiceConnected may replace it with the service's instance,
     * and load or expand broadcasts with the manager's copy, so other code must not keep an older
     * reference.
     */
    private Playlist playlist;
    private CacheHandle cacheWatcher;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;

    /**
     * URL of the last stream whose metadata lookup failed with code -1 or -3, written by the
     * MetadataTask listener. While it matches, onPrepareDialog skips the lookup and shows the
     * dialog without station data. Only one URL is remembered.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched. It is saved as a Parcelable under
     * "GettingTrackInfo", so a recreated activity counts the lookup as in progress.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask pendingTask;
    private boolean cacheBound;
    /**
     * Inflated anew each time onCreateDialog builds dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from the moment the dialog's data is ready until the user closes it with OK or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Builds the controls and list, restores saved state, and starts the playlist one of three
     * ways. It waits on a manager that is already busy, asks the manager to load the saved file,
     * or builds the list directly from resource arrays. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504122_activity_title);
        // The controls bar is a ViewStub; setInflatedId(-1) keeps the id declared on the inflated
        // layout's root. Visibility 8 is View.GONE.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                vs.setVisibility(8);
            }
        }
        // Each button is looked up only if not already cached, and wired to onClick only if
        // present, so a layout without some controls still loads.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter's content
        // changes, which happens on every notifyDataSetChanged in this class.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = ThemeColors.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        // The keys must match those written by onSaveInstanceState. A saved pendingItem means a
        // track info lookup was running at recreation, which counts as restoring the dialog for
        // the load decision further down.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is pushed to the view straight away, so it shows before any
                // service callback arrives.
                setTrackTitle(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh create. After recreation the extra is still in the intent but is
        // ignored, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // A manager that is already loading or expanding will broadcast its result, so no new
        // request is sent. Only a fresh create computes expandability here; a recreated activity
        // keeps its restored flags. The spinner appears only for an expand.
        if (Audio504122_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio504122_track_types, R.array.Audio504122_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio504122_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio504122_track_types, R.array.Audio504122_track_files);
            if (this.playlistExpandable) {
                long maxAgeMillis;
                this.needRefresh = true;
                // Cache age passed to the manager: 86,400,000 ms (24 × 60 × 60 × 1000, one day)
                // normally, and 0 while the track info dialog is open or being restored.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Not expandable: the playlist is built here from the track file, title,
                // description and type arrays under a fixed asset folder, with the stored modes,
                // and shown without going through the manager. Its id is the class name, the same
                // id expandPlaylist gives.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio504122/playlist_944053_495624_504122";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio504122_track_files, R.array.Audio504122_track_titles, R.array.Audio504122_track_descriptions, R.array.Audio504122_track_types);
                withTracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                this.playlist = withTracks.build();
                refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme until a palette
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Cancels a running lookup, clears its item and drops the service reference. The binding
     * itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the toolbar menu. Share is forced into the bar (2 is SHOW_AS_ACTION_ALWAYS) or
     * removed. Refresh exists only when needRefresh is set, and a spinner requested earlier
     * through showRefreshMenu starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar menu. A handled item returns true at once; anything else goes to the
     * superclass, which covers the two shuffle items, unmatched ids, and the repeat items when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            // Saves scroll position and playback state first, then asks the manager to rebuild the
            // list from the resource arrays.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            // Share text: with a track loaded in the service, "listening to" the now-playing text
            // plus the URI of a remote item. Without a loaded track, describeTrack of the
            // playlist's current row is used. If both give nothing, the app label fills in.
            case R.id.share:
                handled = true;
                String msg = "";
                if (this.audioService == null || !this.audioService.isTrackLoaded()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        msg = describeTrack(this.playlist.getCurrentItem());
                    }
                } else {
                    String track = this.audioService.getNowPlayingText();
                    if (!(track == null || track.length() <= 0 || track.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeColors.getLabel(this, this.appNameRes));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * -1 means there is no swatch color, and the controls bar keeps its background. The accent is
     * applied in both cases, and an accent of -1 falls back to the toolbar theme in
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchAccentColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchAccentColor);
    }

    /**
     * Last step for live streams and for assets that could not be opened. The request fields are
     * cleared at once, so a later onSaveInstanceState no longer records a lookup. The dialog work
     * is posted to the main-thread handler because this can be called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) opens.
                    Audio504122.this.removeDialog(3);
                    // empty() is compared by identity. Both null and that value mean there is no
                    // station data, and the shoutcast section stays empty.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        Audio504122.this.trackInfoTitle = item.title;
                        Audio504122.this.trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        Audio504122.this.trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            Audio504122.this.trackInfoTitle = Audio504122.this.trackInfoTitle + nl + nl + metadata.getSongTitle();
                        }
                        // With "\n" as separator, the result has five lines: online or offline
                        // status, current and unique listeners, peak, maximum, then bitrate, each
                        // formatted by its string resource. Earlier, a song title turns the
                        // title into "Title\n\nSong".
                        Audio504122.this.trackInfoShoutcast = (((((((Audio504122.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl) + Audio504122.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)})) + nl) + Audio504122.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)})) + nl) + Audio504122.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)})) + nl) + Audio504122.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    }
                    // Streams carry no album, artist or year here, so those sections stay hidden;
                    // the description comes from the playlist item.
                    Audio504122.this.trackInfoAlbum = "";
                    Audio504122.this.trackInfoArtist = "";
                    Audio504122.this.trackInfoYear = "";
                    Audio504122.this.trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top; only a restored dialog uses a saved
                    // scroll position.
                    Audio504122.this.trackInfoScrollY = 0;
                    Audio504122.this.showingTrackInfo = true;
                    Audio504122.this.showDialog(2);
                    Audio504122.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the running track info lookup and its item, so a rotation does not restart it.
     */
    void clearTrackInfoRequest() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * The next track info dialog opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True only for a non-null URL that differs from the last one whose lookup failed. Only one
     * URL is remembered, so with two failing streams each is queried again once the other has been
     * tried.
     */
    private boolean isNewBadHtml(String path) {
        if (path == null || path.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Return from the system write-settings screen (request 50, from requestWriteSettings).
     * Without the grant the pending choice is dropped. With it, the stored choice goes on to the
     * storage permission step in requestSetAsSound.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            } else if (!(this.pendingRequestCode == -1 || this.pendingRequestArg == -1)) {
                requestSetAsSound(this.pendingRequestCode, this.pendingRequestArg);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission answers for requests made with menu codes 1, 2 and 3, which become ringtone types
     * 1, 2 and 4 as in requestSetAsSound. grantResults[0] equal to 0 is PERMISSION_GRANTED, and an
     * empty array means the prompt was interrupted, so nothing runs. The pending values are
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startRingtoneService(this.pendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startRingtoneService(this.pendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startRingtoneService(this.pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504122_activity_title);
    }

    /**
     * Every control button routes here. Player actions are sent as intents through startService to
     * the bound service's class, so without a service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the current playlist to the service first and passes its current index,
            // or 0 when there is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist.
            // Otherwise only the local current index moves and the list is redrawn; no playback
            // starts.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes. The repeat button below cycles
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the accent and keeps the drawable already set. Every other
     * mode sets the shuffle drawable with the inactive iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
     * drawable, tinted with the accent and the inactive color respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the local list, then to the service's list, redraws the icon and stores
     * the mode. A service list whose order already matches the local list is not shuffled again;
     * with no local list it is reshuffled whenever the mode is SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key that getShuffleMode reads. commit writes
                // before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field.
     * "REPEAT_MODE" is the key that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Null or empty text shows nothing. Duration 0 is Toast.LENGTH_SHORT.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached; if it is missing, the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and still
     * compared by other handlers.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    // -1 takes the accent color from the toolbar theme.
    private void applyThemeColors(int color) {
        // When the theme defines no toolbar style (resource id 0), a -1 request leaves accentColor
        // at its previous value.
        if (color == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // iconColor starts equal to the accent and becomes the theme's inactive variant of it when
        // a toolbar style exists. Shuffle and repeat use it, and the other controls use the
        // accent.
        this.iconColor = this.accentColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyle), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    private SharedPreferences getPrefs() {
        // One private preferences file (mode 0 is MODE_PRIVATE) holds the shuffle and repeat
        // modes. Scroll and track state go to the activity's own getPreferences file instead.
        return getSharedPreferences("com.almevio.mamamookpop.AudioActivity", 0);
    }

    /**
     * The stored name defaults to OFF when the key is absent, and valueOf throws if the stored
     * string is not a RepeatMode name. The fallbacks (playlist, then service, then OFF) apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with key "PLAYLIST_MODE" and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * From API 23, writing system settings needs the special grant checked by
     * Settings.System.canWrite. Earlier releases grant it through the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second permission step, after the write-settings grant. The choice is stored first so the
     * permission callback can finish it. With storage permission already granted the type starts
     * at once: codes 1, 2 and 3 become types 1, 2 and 4. For example, choosing alarm on row 5
     * gives startRingtoneService(5, 4).
     */
    private void requestSetAsSound(final int requestCode, final int playlistIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = playlistIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the request waits behind a confirm
            // dialog. OK asks for the permission with the stored code; Cancel or dismissing clears
            // the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio504122.this.pendingRequestCode = -1;
                                Audio504122.this.pendingRequestArg = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio504122.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio504122.this.pendingRequestCode);
                                return;
                            default:
                                Audio504122.this.pendingRequestCode = -1;
                                Audio504122.this.pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio504122.this.pendingRequestCode = -1;
                        Audio504122.this.pendingRequestArg = -1;
                    }
                });
                return;
            }
            // Both returns leave the pending fields set; onRequestPermissionsResult reads and
            // clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                startRingtoneService(playlistIndex, 1);
                break;
            case 2:
                startRingtoneService(playlistIndex, 2);
                break;
            case 3:
                startRingtoneService(playlistIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid row, not a
     * live stream, and, for a ringtone (type 1), a phone radio. The first check that fails shows
     * its toast. Notification and alarm sounds skip the phone check. The item, the playlist folder
     * and the type go to SetRingtoneService.
     */
    private void startRingtoneService(int playlistIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!"mounted".equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeLabel(type)}), 1).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else {
            AudioItem item;
            if (this.playlist.isValidIndex(playlistIndex)) {
                item = this.playlist.getItem(playlistIndex);
            } else {
                item = null;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeLabel(type)}), 1).show();
            } else if (hasPhoneService() || type != 1) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            }
        }
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyMgr = (TelephonyManager) getSystemService("phone");
        return telephonyMgr == null || telephonyMgr.getPhoneType() != 0;
    }

    /**
     * Only 1, 2 and 4 have labels, and any other type throws IllegalArgumentException.
     * startRingtoneService, the only caller, receives only those three values.
     */
    private String getRingtoneTypeLabel(int type) {
        int stringResId;
        switch (type) {
            case 1:
                stringResId = R.string.ringtone;
                break;
            case 2:
                stringResId = R.string.notification_sound;
                break;
            case 4:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    /**
     * The menu group id names the action and the item id carries the row position;
     * onContextItemSelected decodes both. A row without an item still gets a generic header and
     * the sound and share entries, but no track info entry. The ringtone entry also needs a phone
     * radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the playlist row.
     * Recognised groups end with true even when their action was skipped. Unknown groups and item
     * id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    // Setting a sound needs two grants in turn. The write-settings grant comes
                    // first, asked for through the system screen when missing, and then the
                    // storage permission in requestSetAsSound.
                    if (canWriteSettings()) {
                        requestSetAsSound(1, menuItemId);
                    } else {
                        requestWriteSettings(1, menuItemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, menuItemId);
                    } else {
                        requestWriteSettings(2, menuItemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, menuItemId);
                    } else {
                        requestWriteSettings(3, menuItemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            String msg = describeTrack(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ThemeColors.getLabel(this, this.appNameRes));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Dialog 3 is the progress dialog; onPrepareDialog for it starts the
                        // lookup for pendingItem.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download followed by playback. A play intent carrying this row, the playlist id,
                // the manager prefix, the title and a PendingIntent that reloads the saved
                // playlist is wrapped in a PendingIntent and given to the cache service, which
                // fires it after the download. Separate NotificationIds.next() request codes keep
                // the two PendingIntents from matching each other.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        int notificationId = NotificationIds.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.almevio.mamamookpop.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", menuItemId);
                        intent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX", Audio504122_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.almevio.mamamookpop.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio504122_PlaylistManager.createLoadIntent(this, "Audio504122_playlist.json");
                        intent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent, which starts the service if needed.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", true);
                                intent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                // Plain download without playback, under the same downloadable and non-live
                // checks.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; this group has no intent path.
                if (!(this.playlist == null || this.cacheService == null)) {
                    AudioItem audioItem = this.playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups start the chosen row.
            case 14:
            case 15:
                playTrack(menuItemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only when the row is the service's current item in
                // this same playlist. The saved resume position and auto-resume are reset first.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Restart from the beginning. For the service's current row it seeks to 0 and
                // clears the stored progress. For any other row it only clears the stored
                // progress, which needs the cache service.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(menuItemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(menuItemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, either directly or through a DELETE intent when the
                // cache service is not bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        Intent intent;
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the choice and asks the user before opening the system write-settings screen for this
     * package. The result comes back to onActivityResult with request code 50.
     */
    private void requestWriteSettings(final int requestCode, final int playlistIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = playlistIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // which is -1 for OK (BUTTON_POSITIVE) and -2 for Cancel (BUTTON_NEGATIVE).
                switch (which) {
                    case -2:
                        Audio504122.this.pendingRequestCode = -1;
                        Audio504122.this.pendingRequestArg = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.almevio.mamamookpop"));
                        Audio504122.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio504122.this.pendingRequestCode = -1;
                        Audio504122.this.pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio504122.this.pendingRequestCode = -1;
                Audio504122.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * Both buttons go to confirmListener, which tells them apart by which. Back or an outside
     * touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds "Title (Album, Artist, Year)" from the non-empty parts. For example, title "Song", no
     * album, artist "Band" and year "1999" give "Song (Band, 1999)". A remote item adds its URI
     * after a space. Without a title the URI alone is used, and the result is wrapped in the
     * listening_to string even for a null item.
     */
    private String describeTrack(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (title != null && title.length() > 0) {
                msg = title;
                if (hasAlbum || hasArtist || hasYear) {
                    msg = msg + " (";
                    if (hasAlbum) {
                        msg = msg + album;
                        if (hasArtist) {
                            msg = msg + ", " + artist;
                        }
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasArtist) {
                        msg = msg + artist;
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasYear) {
                        msg = msg + year;
                    }
                    msg = msg + ")";
                }
                if (audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }
                    msg = msg + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                msg = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Remembers the first fully visible row, which refreshList scrolls back to, plus the
     * playlist's state name and current index. -1 means no row is fully visible and is stored as
     * 0.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.state.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scroll and track state are written on every pause, the last point before the activity may be
     * stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainedForConfig = false;
    }

    /**
     * Tears down what onStart set up. An expandable list is saved unless the manager is already
     * saving or expanding. The cache task is cancelled before the cache service is unbound, so it
     * stops between items. Receivers are unregistered and set to null so onStart registers fresh
     * ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio504122_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the view references makes their next use look them up again, and the spinner is
        // collapsed so a restart begins with it closed.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshMenu();
    }

    /**
     * Called when the activity is recreated for a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis with the file name.
     * The answer arrives as one of the manager broadcasts registered in onStart.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504122.PlaylistManager.action.LOAD", null, this, Audio504122_PlaylistManager.class);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504122_playlist.json");
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts a list with folder, modes and id but no tracks into the manager's shared slot. It then
     * sends the resource array ids so the manager adds the tracks, and asks for a save after
     * expanding. The spinner runs until an EXPANDED broadcast or an expanding error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504122.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504122_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio504122/playlist_944053_495624_504122";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio504122_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504122_track_files);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504122_track_titles);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504122_track_descriptions);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504122_track_types);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504122_playlist.json");
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaylistState.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio504122));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Auto-play only takes over a service that is stopped, or one paused on a
                    // different playlist. A service that is playing, preparing, or paused on this
                    // playlist is not interrupted. The request is cleared either way, so it fires
                    // at most once.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.refreshPending = false;
                } else if (this.refreshPending) {
                    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    this.refreshPending = false;
                }
            }
        }
    }

    // Keeps the service's playlist position in step with a freshly loaded copy of the list.
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded list. When the service has no playlist
        // yet, the loaded list is handed over as it is.
        if (this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // An equal service list leaves the loaded index as it is. A service list for
                // another playlist returns without giving the service the loaded list.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the playing item is searched in the loaded list, first
                    // as the same item and then by URI. Example: service index 4 no longer
                    // matches, and the item is found by URI at 2, so the loaded list's current
                    // index becomes 2. An index of -1 or out of range leaves the loaded index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = this.audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            index = loaded.indexOf(serviceCurrent);
                            if (index == -1) {
                                index = loaded.indexOfUri(serviceCurrent.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the loaded list reports the service's playing or
                // paused state.
                loaded.state = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * The intent carries only the file name; the list itself travels through the manager's shared
     * slot, so it is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504122.PlaylistManager.action.SAVE", null, this, Audio504122_PlaylistManager.class);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504122_playlist.json");
        Audio504122_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item as a spinner when the item exists. Otherwise progressRunning
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.progressRunning = pending;
    }

    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * Repaints all controls from the service. With the service on this playlist, the seek bar is
     * enabled, sized to the track duration, positioned and, while playing, updated each second by
     * progressTicker. Otherwise everything returns to the empty no_track state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the shown text only when nothing or no_track is
                    // shown, so an error message or a cleared title set by a broadcast stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String formatted = "0:00";
                    int pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        formatted = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTime(formatted);
                    int total = this.audioService.getDuration();
                    formatted = "0:00";
                    if (total != -1) {
                        formatted = TimeFormatter.format(total);
                    }
                    setTotalTime(formatted);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags seek, and only while
                // this playlist plays, but the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio504122.this.audioService != null) {
                            if (Audio504122.this.isPlayingThisPlaylist()) {
                                Audio504122.this.audioService.seekTo(progress);
                            }
                            Audio504122.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTimeLabel();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pause is visible only when requested and the service plays this playlist; play is visible
     * otherwise, so exactly one of the two shows. 8 is View.GONE and 0 is View.VISIBLE.
     */
    private void updatePlayPauseButtons(boolean preparingOrPlaying) {
        boolean show = preparingOrPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Stops the pause blink and leaves the elapsed time visible. It does nothing until
     * currentTimeView has been looked up.
     */
    private void hideTimeLabel() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Playlist.isSamePlaylist against the service's list decides; no service or no local list
     * gives false.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * A null or empty name gives false without touching the disk. Otherwise the service maps the
     * name to a path, and the file's existence decides.
     */
    private boolean hasCachedFile(AudioCacheService service, String path) {
        return service != null && path != null && path.length() > 0 && new File(service.getCachedFilePath(path)).exists();
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable lists are refreshed on return, and the last manager status decides how.
     * EXPANDED runs the expand again, SAVED loads the file with the one-day age, and other
     * statuses send nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio504122_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player and cache services with flag 1 (BIND_AUTO_CREATE), so they are created when
     * not running. Each receiver is registered only when onStop has cleared it. The final
     * refreshPlaybackUi paints the controls from whatever service reference the activity holds
     * before the new connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action carries player type 0, the same type the play intents carry.
            Intent startIntent = new Intent("com.almevio.mamamookpop.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.almevio.mamamookpop.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.almevio.mamamookpop.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.almevio.mamamookpop.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.almevio.mamamookpop.Audio504122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504122.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * For dialog 2, fills the views from the trackInfo fields; for dialog 3, starts the lookup for
     * pendingItem. In dialog 2, each section with an empty value hides its heading, divider line
     * and text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                View view = this.trackInfoView;
                if (view != null) {
                    TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title shows track_has_no_title instead.
                        titleTextView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                    }
                    View heading = view.findViewById(R.id.artist_heading);
                    View line = view.findViewById(R.id.artist_line);
                    TextView textView = (TextView) view.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(0);
                        }
                    }
                    heading = view.findViewById(R.id.album_heading);
                    line = view.findViewById(R.id.album_line);
                    textView = (TextView) view.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(0);
                        }
                    }
                    heading = view.findViewById(R.id.year_heading);
                    line = view.findViewById(R.id.year_line);
                    textView = (TextView) view.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(0);
                        }
                    }
                    heading = view.findViewById(R.id.shoutcast_heading);
                    line = view.findViewById(R.id.shoutcast_line);
                    textView = (TextView) view.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(0);
                        }
                    }
                    heading = view.findViewById(R.id.description_heading);
                    line = view.findViewById(R.id.description_line);
                    textView = (TextView) view.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (textView != null) {
                            textView.setVisibility(8);
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        // The saved scroll position is applied after layout by posting to the
                        // scroll view, and only when there is a description.
                        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio504122.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // A live stream is asked for station data unless its URL failed before, in which
                // case the dialog opens at once with the empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataTask.ResultListener metadataListener = new MetadataTask.ResultListener() {
                            @Override
                            public final void onError(String url, int code) {
                                // -1 and -3 mean the stream has no usable status page, so the URL
                                // is recorded and not asked again. onResult follows with empty().
                                if (code == -1 || code == -3) {
                                    Audio504122.this.lastBadHtml = url;
                                }
                            }

                            @Override
                            public final void onResult(ShoutcastMetadata result) {
                                Audio504122.this.showTrackInfo(audioItem, result);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // The listener fills the fields on whatever thread the task reports from, and
                // posts both the progress dialog removal and showDialog(2) to the handler, in that
                // order.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        // Progress dialog 3 is removed first; the posts run in order, so before
                        // dialog 2 opens. null means the file's tags could not be read.
                        if (Audio504122.this.handler != null) {
                            Audio504122.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio504122.this.removeDialog(3);
                                }
                            });
                        }
                        if (trackInfo == null) {
                            Audio504122.this.trackInfoTitle = audioItem.title;
                            Audio504122.this.trackInfoArtist = "";
                            Audio504122.this.trackInfoYear = "";
                            Audio504122.this.trackInfoAlbum = "";
                            Audio504122.this.trackInfoShoutcast = "";
                            Audio504122.this.trackInfoDescription = audioItem.description;
                            Audio504122.this.showingTrackInfo = true;
                            if (Audio504122.this.handler != null) {
                                Audio504122.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio504122.this.showDialog(2);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                        Audio504122.this.trackInfoTitle = audioItem.title;
                        Audio504122.this.trackInfoAlbum = trackInfo.album;
                        Audio504122.this.trackInfoArtist = trackInfo.artist;
                        Audio504122.this.trackInfoYear = trackInfo.year;
                        Audio504122.this.trackInfoShoutcast = "";
                        Audio504122.this.trackInfoDescription = audioItem.description;
                        Audio504122.this.showingTrackInfo = true;
                        if (Audio504122.this.handler != null) {
                            Audio504122.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio504122.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened from the playlist folder, or from the fixed folder used in
                // onCreate when there is no playlist; an empty folder leaves the uri as the path.
                // If openFd fails, the dialog opens with only the title and description.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        String path = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Audio504122/playlist_944053_495624_504122";
                        if (!(folder == null || "".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio504122.this.showTrackInfo(audioItem, null);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // Any other item is read through FileInfoTask from its uri.
                FileInfoTask fileTask = new FileInfoTask(listener);
                this.pendingTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // again.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio504122.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll position is taken from the live dialog
     * view only while the dialog is shown; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (this.pendingItem != null) {
            out.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        out.putString("LastBad7Html", this.lastBadHtml);
        out.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", this.trackInfoTitle);
        out.putString("TrackInfoAlbum", this.trackInfoAlbum);
        out.putString("TrackInfoArtist", this.trackInfoArtist);
        out.putString("TrackInfoYear", this.trackInfoYear);
        out.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        out.putString("TrackInfoDescription", this.trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        out.putBoolean("NeedRefreshAction", this.needRefresh);
        out.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        out.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index. Then, when the adapter has a row there and a service
     * reference exists, it hands the playlist to the service and sends the play intent for that
     * index. Without a service only the index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // serviceBound can be false while audioService still holds an old reference after a
            // disconnect. The play intent is then also used to bind, and the UI refresh waits for
            // onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 is the track info dialog, rebuilt with a fresh view each time it is created; OK and
     * cancel both end showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio504122.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio504122.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (Audio504122.this.pendingTask != null) {
                            Audio504122.this.pendingTask.cancel(true);
                            Audio504122.this.pendingTask = null;
                            Audio504122.this.pendingItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a new one through onCreateDialog.
                            Audio504122.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat sub-menu entries that match the
     * stored modes. OFF is checked for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
