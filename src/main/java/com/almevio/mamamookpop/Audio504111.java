/*
 * Runs the player screen for one playlist. It builds the track list either straight from resource
 * arrays or through the Audio504111_PlaylistManager service (load, expand, save), shows it in a
 * RecyclerView, and drives playback through a bound AudioService. A bound AudioCacheService
 * handles downloads, and CacheSyncTask checks its records against the files on storage and against
 * the player state. Changes reach the screen as local broadcasts, handled by inner receivers that
 * are registered in onStart and removed in onStop. The playlist object is handed to the service
 * and to the manager's static current playlist, while the repeat and shuffle modes are kept in
 * shared preferences.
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
 * Serves as the click listener for the transport controls and, through the PlaylistAdapter
 * interfaces, receives row clicks and builds row context menus. refreshPlaylistView passes this
 * same instance to the adapter in three roles.
 */
public class Audio504111 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * One checker shared by every instance of this screen. isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background pass over every playlist item that checks each cache record against the file on
     * storage and against what the AudioService is doing. The activity field must be set before
     * execute, as cacheConnection does, because doInBackground reads all its inputs through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio504111 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // The three references are copied once at the start, so the pass keeps working on the
            // objects it began with even if onStop clears the activity's fields while it runs.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService service = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Both cache flags are read once per pass. Without storage, every record claiming
                // a download is treated as missing its file.
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (service != null) {
                    // A current item is known only when the service holds this same playlist.
                    // Otherwise the comparison below is against AudioItem.empty(), and no item is
                    // treated as the one now playing.
                    boolean activityPlaylistPlaying = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentAudioFile = activityPlaylistPlaying
                            ? service.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // isCancelled is checked on every item, so a cancel(true) from onStop ends the
                    // pass between items instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentFile = item.isSameAs(currentAudioFile);
                            // Only items with a cache record take part in the file checks below.
                            // For example, a record flagged downloaded whose file was deleted gets
                            // its flag cleared, and changed becomes true.
                            if (cacheService.contains(filename)) {
                                CacheItem cacheItem = cacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloaded(filename, true);
                                    } else {
                                        cacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued record only starts a download when auto download is on,
                                // the item is downloadable and it is not a live stream. None of
                                // these cases alone sets changed.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!activityPlaylistPlaying || !isCurrentFile)) {
                                    cacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This check sits outside the record lookup, so it runs whether or not
                            // the item had a cache record. The current item's state then mirrors
                            // the service: STREAMING or PLAYING while it plays, PAUSED while it is
                            // paused.
                            if (activityPlaylistPlaying && isCurrentFile) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (service.isPaused()) {
                                    cacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file checks run. No downloads start and no
                    // playing states are touched.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (cacheService.contains(filename)) {
                                CacheItem cacheItem = cacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        // A flagged record whose file is still present is already
                                        // consistent, so continue skips it without marking a
                                        // change.
                                        continue;
                                    }
                                    cacheService.setDownloaded(filename, false);
                                } else {
                                    // Records that are neither flagged nor in state DOWNLOADED
                                    // need no file check here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloaded(filename, true);
                                    } else {
                                        cacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is true when at least one record was changed, and onPostExecute reads it
            // back as a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the main thread. The list is redrawn only when the pass changed something
            // and was not cancelled, so an unchanged cache costs no redraw.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache's DOWNLOADED, ALREADY_IN_CACHE, DELETED, STATUS_CHANGE
     * and ERROR actions, and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds this screen's playlist.
     * Broadcasts about any other playlist leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.almevio.mamamookpop.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.almevio.mamamookpop.extra.STATE");
                    intent.getIntExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                    // The extra carries the enum constant's name. Enum.valueOf throws
                    // NullPointerException when the extra is missing and IllegalArgumentException
                    // for a name it does not know.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // While a track is being prepared, the title shows the service's
                        // now-playing text, the pause button is shown, and the position resets to
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;

                        case Stopped:
                            // On stop the title is blanked unless it already reads the no-track
                            // text. That way the placeholder text survives, and a stale track name
                            // does not.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(com.almevio.mamamookpop.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updatePlayerUi reloads duration and position and restarts the
                            // once-a-second progress polling.
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // While paused, the current-time text blinks through blinkTimer until
                            // another state stops it.
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the list so that each row's play indicator
                    // matches the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.almevio.mamamookpop.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is used both for the seek bar's progress and for the
                        // formatted time text, so it is in the same unit as the bar's maximum,
                        // which updatePlayerUi sets from getDuration.
                        int pos = intent.getIntExtra("com.almevio.mamamookpop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    }
                } else if ("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A non-empty text that arrives
                    // while the service is stopped and the title already shows something else is
                    // blanked instead. For example, "Song" after a stop with title "Old" gives "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(com.almevio.mamamookpop.R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.almevio.mamamookpop.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.almevio.mamamookpop.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.almevio.mamamookpop.broadcast.ERROR".equals(action)) {
                    // Service errors take the place of the track title, so the title line doubles
                    // as the error display.
                    String errorMsg = intent.getStringExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Receives the Audio504111_PlaylistManager results for the LOAD, EXPAND and SAVE requests this
     * screen sends, and swaps in the playlist the manager holds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // autoPlay here means "hand the new playlist to the service", not "start playback".
            boolean autoPlay = true;
            String action = intent.getAction();
            if ("com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is false without a service, or when the service holds a different
                // playlist. A service with no playlist at all keeps autoPlay true, so it receives
                // this one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }
                // The modes are read from preferences before the swap, so the loaded list takes
                // the user's saved repeat and shuffle choice, not whatever was stored with it.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The manager passes its result through a static field instead of the intent. A
                // null result leaves the current playlist and view as they are.
                Playlist loaded = Audio504111_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // playlist is assigned before this call because syncServicePlaylist compares
                    // the service's list with the playlist field.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The freshly loaded list is written straight back to the playlist file
                    // through the manager's SAVE action.
                    savePlaylistFile();
                    if (autoPlay) {
                        // audioService is non-null whenever autoPlay is still true, because a null
                        // service set it false above.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            } else if ("com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is nothing to load, the list is rebuilt from the resource arrays by
                // an expand request, whose result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    autoPlay = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // Handled like PLAYLIST_LOADED except that the result is not saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                Playlist expanded = Audio504111_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
                return;
            } else if ("com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else {
                if ("com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // The status extra holds a PlaylistStatus name, and valueOf throws for any
                        // other name. Only an expanding error changes the screen, by stopping the
                        // refresh spinner.
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_SAVING:
                                return;
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                "com.almevio.mamamookpop.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean interactive = true;
    /**
     * -1 means the accent color has not been chosen yet. onCreate then fills in ThemeColors'
     * default, which the share text uses for its label.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Mirrors the text last put in the title view. Other methods compare it with the no-track
     * string to decide whether to overwrite the title. It is also saved across recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache check. A new one starts each time the cache service connects, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, kept so the dialog reopens at the same place after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * The next six fields hold what the track info dialog (id 2) shows. They are filled by
     * setStreamTrackInfo or by the file-info callback, and are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Non-null means the progress dialog (id 3) should start
     * or continue a lookup, and onCreate uses that to load the playlist with no age limit.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it and clears this field.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose metadata query failed for good. It is written from the
     * MetadataTask error callback and read on the main thread, hence volatile.
     */
    volatile String lastHtml;
    /**
     * True when the track list comes from the playlist manager rather than straight from
     * resources. It decides whether a refresh item exists and whether onStop and onRestart touch
     * the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are ready.
     * onServiceConnected or refreshPlaylistView clears it once handled.
     */
    private boolean playFirstPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item exists, so onCreateOptionsMenu
     * can start the spinner later.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheMonitor;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The next two fields carry one ringtone request across the permission dialogs and the system
     * settings screen. -1 in both means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is reused, so rapid messages replace each other instead of queuing.
     */
    private Toast toast = null;
    /**
     * applyTheme overwrites both colors when it can resolve a theme color: tintColor for the
     * transport controls, tintColorAlt for inactive mode indicators.
     */
    private int tintColor = -536870913;
    private int tintColorAlt = -536870913;
    /**
     * serviceBound tracks a live connection. bindRequested stops onStart from calling bindService
     * twice before the first connection arrives. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu entries and the share action. All start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the time blink. Each timer tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted here run on the main thread. Lookup
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra of the launching intent, or -1. It is used once,
     * after both playlist and service are ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. If that reference is already cleared,
            // audioService stays null, and every use below checks for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // Reopening the screen while this playlist is paused restarts the time blink at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds this same playlist, the screen adopts the service's
                // object, so both share one instance and one current index. A service with no or
                // an empty playlist is given ours instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit autoplay index wins over playFirstPending. Both flags are cleared
                // afterwards, so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // The indicators are refreshed last, after the playlist object may have been swapped
            // above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // mergeCache runs before setCurrentCache, so this screen's own cache file is selected
            // after the shared records have been merged.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio504111_cache.dat");
            // The cache records are then checked against the files and the player's state.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio504111.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };
    /**
     * Each tick hides or shows the current time. blinkVisible starts false, so the first tick
     * hides it (4 is INVISIBLE) and the next shows it (0 is VISIBLE).
     */
    private AutoHideBlinker blinkTimer = new AutoHideBlinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? 0 : 4);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service about once a second. It reschedules itself on the seek bar only while the
     * service reports playing, so a pause or stop ends the loop until updatePlayerUi posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int trackPos = audioService.getCurrentPosition();
                // -1 means the service has no position. The text then falls back to 0:00.
                if (trackPos != -1) {
                    seekBar.setProgress(trackPos);
                    setTimeCurrent(TimeFormatter.format(trackPos));
                } else {
                    seekBar.setProgress(trackPos);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.almevio.mamamookpop.R.string.Audio504111_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label sent with the analytics title.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                com.almevio.mamamookpop.R.array.activity_000_classes
        );
    }

    /**
     * Builds the "listening to" text for one item. For example, title "Song" with artist "A" and
     * year "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)"; a remote item adds a
     * space and its uri. Without a title the uri is used, and a null item passes an empty string
     * to the format.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (!(title == null || title.length() <= 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackText = new StringBuilder().append(title).append(" (").toString();
                    if (haveArtist) {
                        trackText = new StringBuilder().append(trackText).append(artist).toString();
                        if (haveAlbum) {
                            trackText = new StringBuilder().append(trackText).append(", ").append(album).toString();
                        }
                        if (haveYear) {
                            trackText = new StringBuilder().append(trackText).append(", ").append(year).toString();
                        }
                    } else if (haveAlbum) {
                        trackText = new StringBuilder().append(trackText).append(album).toString();
                        if (haveYear) {
                            trackText = new StringBuilder().append(trackText).append(", ").append(year).toString();
                        }
                    } else if (haveYear) {
                        trackText = new StringBuilder().append(trackText).append(year).toString();
                    }
                    trackText = new StringBuilder().append(trackText).append(")").toString();
                } else {
                    trackText = title;
                }
                if (item.isRemote()) {
                    String str;
                    if (trackText.length() > 0) {
                        str = trackText + " ";
                    } else {
                        str = trackText;
                    }
                    trackText = new StringBuilder().append(str).append(item.uri).toString();
                }
            } else if (!(item.uri == null || item.uri.length() <= 0)) {
                trackText = item.uri;
            }
        }
        return getString(com.almevio.mamamookpop.R.string.listening_to, trackText);
    }

    /**
     * Stores the request, then checks the storage permission (0 is granted). The request code sent
     * to the permission prompt is the menu type 1 to 3, which onRequestPermissionsResult maps
     * back.
     */
    private void saveWithPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a reason should be shown, a confirm dialog asks first. Its OK
            // button makes the actual permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.almevio.mamamookpop.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            // -1 is the positive button and -2 the negative one. Any answer other
                            // than OK drops the pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio504111.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            case -2:
                                pendingRingtoneType = -1;
                                pendingIndex = -1;
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
                return;
            }
        }
        // Menu type 3 becomes ringtone type 4 (alarm). Types 1 and 2 pass through unchanged,
        // matching the ringtone, notification and alarm types that getRingtoneTypeName accepts.
        switch (ringtoneType) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        // The request has been handled here, so it no longer needs to stay pending.
        pendingRingtoneType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis is passed on as its
     * age limit, and 0 is the value onCreate uses when a track-info dialog must survive
     * recreation.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.almevio.mamamookpop.Audio504111.PlaylistManager.action.LOAD", null, this,
                Audio504111_PlaylistManager.class);
        loadIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504111_playlist.json");
        loadIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the info fields for a live stream. The title gets two line breaks and the current song
     * when one is known, and the stats block lists online status (status != 0), listeners, peak,
     * maximum and bitrate. Artist, album and year stay empty.
     */
    private void setStreamTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcast;
        // The check is against the ShoutcastMetadata.empty() instance itself, so an empty result
        // takes the plain-title branch.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String br = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + br + br + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? com.almevio.mamamookpop.R.string.metadata_status_online
                            : com.almevio.mamamookpop.R.string.metadata_status_offline)).append(br)
                    .append(getString(com.almevio.mamamookpop.R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(br)
                    .append(getString(com.almevio.mamamookpop.R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(br)
                    .append(getString(com.almevio.mamamookpop.R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(br)
                    .append(getString(com.almevio.mamamookpop.R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Can be called from a lookup callback off the main thread. It clears the lookup state at
     * once, then on the main thread swaps the progress dialog (id 3) for the info dialog (id 2),
     * starting at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the running track info lookup and its item.
     */
    void clearTrackInfoRequest() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    /**
     * Sends the info dialog back to its top on the next restore.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Shuffle gets the full tint color. Sequential and any other mode get the inactive color and
     * the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(com.almevio.mamamookpop.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int filterColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.almevio.mamamookpop.R.drawable.ic_shuffle_black_24dp));
                    filterColor = tintColorAlt;
                    break;
                case SHUFFLE:
                    filterColor = tintColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.almevio.mamamookpop.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mode 0 is private to the app. The same file holds REPEAT_MODE and PLAYLIST_MODE for this
     * screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.almevio.mamamookpop.AudioActivity", 0);
    }

    /**
     * Sets the mode on the local list and on the service's list, reshuffling each only for
     * SHUFFLE. The service's list is reshuffled only when hasSameOrder says its order differs from
     * ours. The mode is then stored in preferences, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean shouldShuffle;
            if (playlist != null) {
                shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
            } else {
                shouldShuffle = true;
            }
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && shouldShuffle) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call that follows reads the new
                // value.
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the repeat icon and its tint: OFF is dimmed with the inactive color, ONE_TRACK shows
     * the repeat-one icon, and ALL_TRACKS the plain icon, both in the full tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(com.almevio.mamamookpop.R.id.indicator_repeat);
        if (repeatImage != null) {
            int filterColor;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.almevio.mamamookpop.R.drawable.ic_repeat_black_24dp));
                    filterColor = tintColorAlt;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.almevio.mamamookpop.R.drawable.ic_repeat_one_black_24dp));
                    filterColor = tintColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.almevio.mamamookpop.R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, com.almevio.mamamookpop.R.attr.colorPrimary));
                    filterColor = tintColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.almevio.mamamookpop.R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColorAlt, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service and the local list get the mode first. The stored preference then drives later
     * getRepeatMode calls and the menu check marks.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The same listener receives both buttons and tells them apart by the button code. A cancel by
     * back press or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service holds this playlist. Otherwise play
     * shows, and 8 (GONE) removes the other button from layout. The button views are looked up
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.almevio.mamamookpop.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.almevio.mamamookpop.R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (showPause) {
            pauseButton.setVisibility(0);
        } else {
            pauseButton.setVisibility(8);
        }
    }

    /**
     * False for a missing service or an empty name, so a record without a file name is treated as
     * having no file.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    // A URL is worth querying again only if it is not the one that last failed.
    private boolean isDifferentFromLast(String newHtml) {
        if (newHtml == null || newHtml.equals(this.lastHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the request and asks the user to grant the system write-settings permission. OK opens
     * the platform screen for this package with request code 50, and onActivityResult resumes from
     * there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingIndex = index;
        showConfirmDialog(getString(com.almevio.mamamookpop.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.almevio.mamamookpop"));
                        startActivityForResult(intent, 50);
                        return;
                    case -2:
                        pendingRingtoneType = -1;
                        pendingIndex = -1;
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service holds a
     * different-looking copy of the same playlist, the service's current track is located in the
     * new list. For example, if the playing item sits at 5 in the new list, index 5 becomes
     * current. A service holding an unrelated playlist is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign playlist before calling, so this compares the service's list
                // with the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the playing
                    // item. Otherwise the item is searched for by identity and then by uri.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            position = newPlaylist.indexOf(current);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state whenever the service has a
                // playlist, including when the lists were already equal.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null text shows nothing. The Toast is created once and then only has its text
     * replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the restore and
     * comparison logic still sees the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.almevio.mamamookpop.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * -1 means "take the toolbar theme's text color". When that theme attribute is missing,
     * tintColor keeps its old value. tintColorAlt is the theme's inactive variant of the tint, or
     * the tint itself without a theme. Transport controls and times get the tint, and the mode
     * indicators get the inactive color.
     */
    private void applyTheme(int newTintColor) {
        if (newTintColor == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, com.almevio.mamamookpop.R.attr.toolbar_theme);
            if (attrId != 0) {
                newTintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
                this.tintColor = newTintColor;
            }
        } else {
            this.tintColor = newTintColor;
        }
        this.tintColorAlt = this.tintColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, com.almevio.mamamookpop.R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            this.tintColorAlt = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), this.tintColor);
        }
        ImageView imageView = (ImageView) findViewById(com.almevio.mamamookpop.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.almevio.mamamookpop.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.almevio.mamamookpop.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(com.almevio.mamamookpop.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        imageView = (ImageView) findViewById(com.almevio.mamamookpop.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.almevio.mamamookpop.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.almevio.mamamookpop.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColorAlt, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.almevio.mamamookpop.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColorAlt, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.almevio.mamamookpop.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    /**
     * Needs mounted external storage and a valid item. Live streams are refused. Type 1 (ringtone)
     * also needs telephony, while notification and alarm sounds do not. For example, on a device
     * without a phone radio, type 2 is sent to SetRingtoneService and type 1 shows the Wi-Fi
     * message.
     */
    private void setRingtone(int pos, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.almevio.mamamookpop.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != 1) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, com.almevio.mamamookpop.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, com.almevio.mamamookpop.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.almevio.mamamookpop.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.almevio.mamamookpop.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTimeTotal(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(com.almevio.mamamookpop.R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Moves the current index, takes the item from the adapter, hands the playlist to the service
     * and sends the play action with the index. When not yet bound, it binds with the same intent,
     * and onServiceConnected later refreshes the screen. recyclerView must be set up first, as
     * onCreate does.
     */
    private void playTrackAt(int pos) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // The action and class come from the service object itself, so the intent matches
            // whichever player the service is.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", pos);
            startService(startIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (serviceBound) {
                updatePlayerUi();
                return;
            }
            bindRequested = true;
            bindService(startIntent, audioConnection, 1);
        }
    }

    private void setTimeCurrent(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(com.almevio.mamamookpop.R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnData) {
        // Request 50 returns from the write-settings screen. If access is now granted, the pending
        // request goes through the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingIndex != -1) {
                    saveWithPermission(pendingRingtoneType, pendingIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnData);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return new StringBuilder().append("Audio").toString().toLowerCase().concat("_event");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Takes a platform ringtone type, 1, 2 or 4. Any other value, including the menu type 3,
     * throws, so callers must convert first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 1:
                id = com.almevio.mamamookpop.R.string.ringtone;
                break;
            case 2:
                id = com.almevio.mamamookpop.R.string.notification_sound;
                break;
            case 4:
                id = com.almevio.mamamookpop.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    @Override
    protected void setContentView() {
        setContentView(com.almevio.mamamookpop.R.layout.audio_main);
    }

    /**
     * Sets up the controls, the list and the theme, restores saved state, then gets a playlist. It
     * either joins a manager job already running, asks the manager to load the file, or builds the
     * list directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean needAutoExpandPlaylist;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.almevio.mamamookpop.R.string.Audio504111_activity_title);
        // The controls come from a ViewStub. setInflatedId(-1) keeps the inflated layout's own id,
        // and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(com.almevio.mamamookpop.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.almevio.mamamookpop.R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.almevio.mamamookpop.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.almevio.mamamookpop.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(com.almevio.mamamookpop.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.almevio.mamamookpop.R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.almevio.mamamookpop.R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.almevio.mamamookpop.R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The RecyclerView is required. Later methods call getAdapter on it without a null check.
        this.recyclerView = (RecyclerView) findViewById(com.almevio.mamamookpop.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.getDefaultColor(this);
        }
        if (savedInstanceState != null) {
            // needAutoExpandPlaylist starts as the saved "dialog showing" flag and is forced true
            // by a pending lookup. Either one makes the load below ignore the file's age.
            needAutoExpandPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = needAutoExpandPlaylist;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                needAutoExpandPlaylist = true;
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
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needAutoExpandPlaylist = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the screen does not
        // replay a track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // While the manager is already loading or expanding, no new request is sent. On a fresh
        // start the expandable flag is computed, and the spinner shows only during expanding.
        if (Audio504111_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.almevio.mamamookpop.R.array.Audio504111_track_types, com.almevio.mamamookpop.R.array.Audio504111_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio504111_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, com.almevio.mamamookpop.R.array.Audio504111_track_types, com.almevio.mamamookpop.R.array.Audio504111_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. For example, a fresh start with no dialog loads a file
                // younger than a day, while a saved dialog or lookup passes 0.
                loadPlaylist(!this.showingTrackInfo && !needAutoExpandPlaylist ? 86400000L : 0L);
            } else {
                // Without expandable tracks, the list is built synchronously from the resource
                // arrays with the stored modes, and gets this class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio504111/playlist_944053_495624_504111";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        com.almevio.mamamookpop.R.array.Audio504111_track_files,
                        com.almevio.mamamookpop.R.array.Audio504111_track_titles,
                        com.almevio.mamamookpop.R.array.Audio504111_track_descriptions,
                        com.almevio.mamamookpop.R.array.Audio504111_track_types);
                loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        // 3 is the music stream, so the volume keys change playback volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(com.almevio.mamamookpop.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            // The current display rotation is recorded for later.
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyTheme take the toolbar theme's text color. onToolbarSwatchReady later
        // reapplies with the swatch color.
        applyTheme(-1);
    }

    /**
     * Play hands the playlist to the service and starts at the current index, or 0 without a list.
     * Previous and next go to the service when it plays this playlist; otherwise they only move
     * the local index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.almevio.mamamookpop.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.almevio.mamamookpop.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.almevio.mamamookpop.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.almevio.mamamookpop.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.almevio.mamamookpop.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.almevio.mamamookpop.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.almevio.mamamookpop.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.almevio.mamamookpop.R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.almevio.mamamookpop.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.almevio.mamamookpop.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.almevio.mamamookpop.R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.almevio.mamamookpop.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.almevio.mamamookpop.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.almevio.mamamookpop.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The menu item id carries the row position and the group id carries the action.
     * onCreateItemContextMenu adds groups 1 to 4 and 6. Unknown groups and id -1 fall through to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Setting a sound needs the write-settings permission first.
                    // saveWithPermission then checks storage access before anything is set.
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            // The share text comes from describeTrack. If it is empty, the accent
                            // color's label fills the "listening to" format instead.
                            String addTrackMessage = describeTrack(item2);
                            if (addTrackMessage.length() == 0) {
                                addTrackMessage = getString(com.almevio.mamamookpop.R.string.listening_to, ThemeColors.getLabel(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", addTrackMessage);
                        } else {
                            Toast.makeText(this, com.almevio.mamamookpop.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.almevio.mamamookpop.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        // Opening the progress dialog (id 3) makes onPrepareDialog start the
                        // lookup for pendingItem.
                        item2.type.isLiveStream();
                        this.pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next. Otherwise matching intents could collapse into
                        // one PendingIntent and carry stale extras.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String audioTitle = item2.title;
                        // This intent, wrapped in a PendingIntent, lets the cache start playback
                        // of this track once the download ends. It names the playlist and the
                        // manager's prefix so the service can find this list.
                        Intent playIntent = new Intent("com.almevio.mamamookpop.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX", Audio504111_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.almevio.mamamookpop.extra.TITLE", audioTitle);
                        }
                        // A reload intent for the playlist file is attached as well, with its own
                        // fresh request code.
                        Intent loadIntent = Audio504111_PlaylistManager.createLoadIntent(this, "Audio504111_playlist.json");
                        playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, com.almevio.mamamookpop.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache bound, the download is asked for directly. Otherwise the
                        // same request goes to the cache service as an intent, which starts it if
                        // needed.
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, true, autoPlayIntent);
                        } else {
                            Intent audioCacheIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", item2.uri);
                            audioCacheIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", true);
                            audioCacheIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(audioCacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Same as group 11 but without autoplay.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item2.uri);
                        } else {
                            Intent streamIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            streamIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", item2.uri);
                            streamIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", false);
                            startService(streamIntent);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        this.audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when this row is the current track of the playlist the
                // service holds. Rows of other playlists are ignored.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the saved cache progress is
                    // cleared. For any other track only the cache progress is cleared, which needs
                    // the cache service. The list is redrawn if either happened.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        // Deletion goes directly to the bound cache, or through a DELETE intent
                        // when it is not bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item2.uri);
                        } else {
                            Intent audioCacheIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", item2.uri);
                            startService(audioCacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the info dialog, and its inflated view is kept for onPrepareDialog and
        // onSaveInstanceState. Closing it by OK or cancel clears showingTrackInfo. Id 3 is the
        // lookup progress dialog, and cancelling it aborts the running lookup.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.almevio.mamamookpop.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(com.almevio.mamamookpop.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog result = new ProgressDialog(this);
                result.setMessage(getString(com.almevio.mamamookpop.R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel does something only while a lookup runs. removeDialog makes the
                        // next showDialog(3) build a fresh dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return result;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // A running lookup would otherwise call back into a destroyed activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    private boolean canWriteSettings() {
        // Before API 23 the system write setting needs no runtime grant.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        // 0 is the "no phone" type. A missing TelephonyManager is treated as having telephony.
        if (tm == null || tm.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.almevio.mamamookpop.R.menu.audio_list_options_menu, menu);
        // 2 shows the share action always in the toolbar. Without share enabled, the item is
        // removed.
        if (this.shareMenuEnabled) {
            MenuItem sharePlaylist = menu.findItem(com.almevio.mamamookpop.R.id.share);
            if (sharePlaylist != null) {
                sharePlaylist.setShowAsAction(2);
                if (sharePlaylist != null) {
                    sharePlaylist.setShowAsAction(2);
                    sharePlaylist.setIcon(com.almevio.mamamookpop.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.almevio.mamamookpop.R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu was built starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.almevio.mamamookpop.R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.almevio.mamamookpop.R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all. A null item still gets the generic header and the
        // setting and share entries.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, com.almevio.mamamookpop.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.almevio.mamamookpop.R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, which matches the check in setRingtone.
                if (this.ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, com.almevio.mamamookpop.R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, 0, com.almevio.mamamookpop.R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, com.almevio.mamamookpop.R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, com.almevio.mamamookpop.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into the same container onCreate uses.
        AdManager.loadAd(this, (LinearLayout) findViewById(com.almevio.mamamookpop.R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the list position and re-expands the playlist. Share describes the
        // service's now-playing text, adding the uri for remote items, or else the local current
        // item, or else the accent label. The shuffle items report unhandled, so the base class
        // also sees them.
        int itemId = item.getItemId();
        boolean handled;
        switch (itemId) {
            case com.almevio.mamamookpop.R.id.goto_current_track:
                Toast.makeText(this, com.almevio.mamamookpop.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.almevio.mamamookpop.R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.almevio.mamamookpop.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.almevio.mamamookpop.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.almevio.mamamookpop.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.almevio.mamamookpop.R.id.share:
                String trackTitle = "";
                // Without a loaded track in the service, the local playlist's current item is
                // described, if it has one.
                if (this.audioService == null || !this.audioService.isTrackLoaded()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        trackTitle = describeTrack(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackName = this.audioService.getNowPlayingText();
                    // Empty text and the no-track placeholder are not shared as a track name.
                    if (!(trackName == null || trackName.length() <= 0 || trackName.equals(getString(com.almevio.mamamookpop.R.string.no_track)))) {
                        trackTitle = getString(com.almevio.mamamookpop.R.string.listening_to, trackName);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = new StringBuilder().append(trackTitle).append(" ").toString();
                        }
                        trackTitle = new StringBuilder().append(trackTitle).append(item2.uri).toString();
                    }
                }
                String description;
                if (trackTitle.length() == 0) {
                    description = getString(com.almevio.mamamookpop.R.string.listening_to, ThemeColors.getLabel(this, this.accentColor));
                } else {
                    description = trackTitle;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(shareIntent);
                handled = true;
                break;
            case com.almevio.mamamookpop.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.almevio.mamamookpop.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.almevio.mamamookpop.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The scroll position and player state are saved whenever the screen leaves the
        // foreground.
        super.onPause();
        savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 2, each section (artist, album, year, stream stats, description) is hidden
        // entirely when its text is empty. For id 3, the lookup that fills those fields is
        // started.
        super.onPrepareDialog(id, dialog);
        View view;
        TextView descriptionText;
        View heading;
        View line;
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView title = (TextView) this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.title_text);
                    if (title != null) {
                        // An empty title shows a fixed "no title" text instead of a blank heading.
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            title.setText(getString(com.almevio.mamamookpop.R.string.track_has_no_title));
                        } else {
                            title.setText(this.trackInfoTitle);
                        }
                    }
                    view = this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.artist_heading);
                    View line2 = this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.artist_line);
                    descriptionText = (TextView) this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (view != null) {
                            view.setVisibility(8);
                        }
                        if (line2 != null) {
                            line2.setVisibility(8);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(8);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(0);
                        }
                        if (line2 != null) {
                            line2.setVisibility(0);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoArtist);
                            descriptionText.setVisibility(0);
                        }
                    }
                    heading = this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.album_heading);
                    line = this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.album_line);
                    descriptionText = (TextView) this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoAlbum);
                            descriptionText.setVisibility(0);
                        }
                    }
                    heading = this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.year_heading);
                    line = this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.year_line);
                    descriptionText = (TextView) this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoYear);
                            descriptionText.setVisibility(0);
                        }
                    }
                    heading = this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.shoutcast_line);
                    descriptionText = (TextView) this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoShoutcast);
                            descriptionText.setVisibility(0);
                        }
                    }
                    heading = this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.description_heading);
                    line = this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.description_line);
                    descriptionText = (TextView) this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(0);
                            // The scroll restore is posted so it runs after the dialog has been
                            // laid out. It only happens when a description is shown.
                            final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                return;
            case 3:
                // A live stream is queried for metadata unless its uri is the last one that
                // failed, in which case empty info is shown at once. Assets are read through
                // AssetInfoTask and other files through FileInfoTask. With no pending item, the
                // progress dialog is removed.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLast(item.uri)) {
                            this.pendingItem = item;
                            MetadataTask metadataTask = new MetadataTask(new MetadataTask.ResultListener() {
                                @Override
                                public void onResult(ShoutcastMetadata metadata) {
                                    // The metadata result arrives through showTrackInfo, which
                                    // clears the lookup and switches dialogs on the main thread.
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A failed query records the uri so the next request for it
                                    // skips the network. Code -2 (a passing network error) does not.
                                    if (code == -1 || code == -3) {
                                        lastHtml = url;
                                    }
                                }
                            });
                            this.infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }
                    this.pendingItem = item;
                    TrackInfoListener fileInfoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            infoTask = null;
                            pendingItem = null;
                            final TrackInfo tags = trackInfo;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0
                                                ? tags.title : item.title;
                                        trackInfoArtist = tags != null ? tags.artist : "";
                                        trackInfoAlbum = tags != null ? tags.album : "";
                                        trackInfoYear = tags != null ? tags.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
                        this.infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Audio504111/playlist_944053_495624_504111";
                            // The asset path is the playlist folder plus the uri, or the uri alone
                            // when the folder is null or empty.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still opens, with the
                            // playlist's own title and description.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShoutcast = "";
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    FileInfoTask fileTask = new FileInfoTask(fileInfoListener);
                    this.infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks follow the stored modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS
        // marks the off item.
        MenuItem shuffle = menu.findItem(com.almevio.mamamookpop.R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleModeMenu = shuffle.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem modeItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.almevio.mamamookpop.R.id.shuffle_mode_off : com.almevio.mamamookpop.R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(com.almevio.mamamookpop.R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatModeMenu = repeat.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId = com.almevio.mamamookpop.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeItemId = com.almevio.mamamookpop.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = com.almevio.mamamookpop.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatModeMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type from saveWithPermission, and type 3 maps to alarm type
        // 4. The pending request is cleared whatever the answer.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An expanded status is expanded again, and a
        // saved one is loaded if the file is under 24 hours old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio504111_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set while a configuration change keeps this instance's retained object, and
        // onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            // These keys are read back in onCreate. The scroll offset is taken from the dialog's
            // live ScrollView only while the dialog is showing.
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(com.almevio.mamamookpop.R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services unless already bound or requested, then registers each receiver
        // once. The null checks stop duplicate registration, and onStop removes and clears each
        // one. The screen is then refreshed from whatever state is known.
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // Binding with the START action and flag 1 creates the service if needed.
            // onServiceConnected does the rest.
            Intent startIntent = new Intent("com.almevio.mamamookpop.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.audioConnection, 1);
        }
        if (!this.cacheBound) {
            bindService(new Intent("com.almevio.mamamookpop.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.broadcast.STATE_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.POSITION_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.TRACK_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.DELETED");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.mamamookpop.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.mamamookpop.Audio504111.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    void updatePlayerUi() {
        // The seek bar is looked up fresh on every call, because onStop clears it.
        this.seekBar = (SeekBar) findViewById(com.almevio.mamamookpop.R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service on this playlist, everything resets to zero and no-track, and the
            // list is redrawn.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(com.almevio.mamamookpop.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            int trackPos;
            this.seekBar.setEnabled(true);
            // With a track loaded, the bar's maximum is the duration. The title is replaced only
            // while it still shows no-track. Both times fall back to 0:00 when the service reports
            // -1, and polling starts while playing.
            if (this.audioService.isTrackLoaded()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(com.almevio.mamamookpop.R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                trackPos = this.audioService.getCurrentPosition();
                if (trackPos != -1) {
                    this.seekBar.setProgress(trackPos);
                    setTimeCurrent(TimeFormatter.format(trackPos));
                } else {
                    this.seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int trackDuration = this.audioService.getDuration();
                if (trackDuration != -1) {
                    setTimeTotal(TimeFormatter.format(trackDuration));
                } else {
                    setTimeTotal("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Dragging seeks the service only for this playlist, but the time text follows
                    // the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist file is saved unless the manager is busy saving or expanding.
        if (this.playlistExpandable && !Audio504111_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // The cache pass is cancelled before unbinding, because the service reference it copied is
        // about to be released.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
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
        // Cached views are dropped so the next start finds fresh ones.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchRgbLight) {
        // -1 means there is no swatch color, so the control strip keeps its background. The light
        // swatch is still passed to applyTheme.
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(com.almevio.mamamookpop.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(swatchRgbLight);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Seeds the manager's static playlist with an empty list that carries the folder, modes and
     * id. The manager then fills it from the four resource arrays and saves it afterwards, and
     * PLAYLIST_EXPANDED delivers the result.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.almevio.mamamookpop.Audio504111.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504111_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio504111/playlist_944053_495624_504111";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio504111_PlaylistManager.setCurrentPlaylist(expander.build());
        startIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", com.almevio.mamamookpop.R.array.Audio504111_track_files);
        startIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", com.almevio.mamamookpop.R.array.Audio504111_track_titles);
        startIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.almevio.mamamookpop.R.array.Audio504111_track_descriptions);
        startIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.almevio.mamamookpop.R.array.Audio504111_track_types);
        startIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504111_playlist.json");
        startIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. The scroll position saved
     * by savePlaylistState is then restored.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.almevio.mamamookpop.R.layout.audio_list_row_audio504111));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int scrIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean servicePlayingThisPlaylist;
                // A pending autoplay starts only when the service is stopped, or paused on another
                // playlist. For example, a service paused on this same list keeps its track. The
                // request is dropped either way.
                if (this.autoPlayTrack >= 0) {
                    servicePlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !servicePlayingThisPlaylist) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.playFirstPending = false;
                } else if (this.playFirstPending) {
                    servicePlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !servicePlayingThisPlaylist) {
                        playTrackAt(0);
                    }
                    this.playFirstPending = false;
                }
            }
        }
    }

    /**
     * The stored name wins. Enum.valueOf throws for a name it does not know. The playlist, the
     * service and OFF are the fallbacks used when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, so position 0 is stored.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        // The playback state and current index are stored along with the scroll
                        // position.
                        ed.putString("playerState", this.playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False for a missing service or playlist, so every caller can use it as a null guard for
        // audioService.
        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.almevio.mamamookpop.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void savePlaylistFile() {
        Intent startIntent = new Intent("com.almevio.mamamookpop.Audio504111.PlaylistManager.action.SAVE", null, this,
                Audio504111_PlaylistManager.class);
        // The playlist goes to the manager through its static field, and the intent only names the
        // file.
        startIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504111_playlist.json");
        Audio504111_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(startIntent);
    }

    /**
     * Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping requires the time view to be known, and it is then forced visible so a blink
        // never leaves it hidden.
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored. Any other click plays that row, just like context groups
        // 14 and 15.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
}
