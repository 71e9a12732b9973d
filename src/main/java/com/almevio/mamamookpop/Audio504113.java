/*
 * Runs one audio playlist screen: it builds or loads a track list, shows it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService keeps download
 * state. onCreate builds the list directly from resource arrays, or asks the playlist manager
 * service to load or expand it; onStart binds both services and registers local broadcast
 * receivers; onStop saves the list, unbinds and unregisters. Playlist manager broadcasts replace
 * the `playlist` field and pass it to the service through adoptPlaylist, while audio service
 * broadcasts move the seek bar, time labels, title and play/pause buttons. Shuffle and repeat
 * modes are stored in shared preferences and copied onto both the local and the service playlists.
 * Row context menu actions play, download, pause, stop or restart a track, share it, show its tags
 * or stream status, or set it as a system sound after permission prompts.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as its own click listener for the control bar buttons, and as the adapter's item click and
 * context menu source. A row tap therefore reaches playTrack, and a long press builds its menu in
 * onCreateItemContextMenu.
 */
public class Audio504113 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean ready = true;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" tag.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Each receiver field doubles as its registered flag: onStart creates and registers a receiver
     * only while the field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created each time the cache service connects, and cancelled and cleared in onStop, so a sync
     * does not outlive the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read by refreshTrackList and by the audio connection to start track 0 once both the list and
     * the service exist. Each of them clears it after use, and onCreate resets it to false.
     */
    private boolean playFirstPending;
    /**
     * Set to true when the activity retains state for a configuration change, and reset to false
     * in onPause.
     */
    private boolean configChanging;
    /**
     * Mirrors the text last put in the title view by setTrackTitleText. It is saved in the
     * instance state, and compared with the no_track string to decide whether a title may be
     * overwritten or cleared.
     */
    private String statusText;
    /**
     * Stops onStart from binding a second time while a bind is already pending. playTrack also
     * sets it when it rebinds, and onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows; it is null until it is built or loaded. It may be swapped for
     * the service's own instance when both hold the same playlist, or replaced by a playlist
     * manager broadcast.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected. It is null before the first connection and
     * after onDestroy, which is why nearly every caller checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each of these starts true and is not reassigned in this class. They decide which context
     * menu entries onCreateItemContextMenu adds, whether those entries act, and whether the share
     * action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private CacheHandle pendingCacheTask;
    /**
     * True when the track resources need expanding by the playlist manager. Such a list is loaded
     * through the manager, saved in onStop and re-synced in onRestart, instead of being built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The visibility that the blinker's next tick applies to the current time label; the tick
     * flips it after each use.
     */
    private boolean blinkVisible = false;
    /**
     * Text for the track info dialog. Stream results fill it through showTrackInfo and tag results
     * through the listener in onPrepareDialog; onPrepareDialog reads it for ALERT_DLG_INFO, and it
     * is kept across recreation in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog opens and cleared
     * when the fetch finishes, fails or is cancelled; while set, it is also saved in the instance
     * state.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should be visible. The dialog's OK and cancel listeners clear it,
     * and it decides whether onPrepareDialog fills the view and whether the scroll offset is
     * saved.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's text. It is saved from the live view in
     * onSaveInstanceState and reapplied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The menu item whose action view shows the refresh spinner. While it is null because the menu
     * is not built yet, showRefreshProgress records that a spinner was asked for, and
     * onCreateOptionsMenu starts it later.
     */
    private MenuItem refreshItem;
    private boolean showRefreshProgress;
    /**
     * Decides whether the refresh menu item is kept. onCreate sets it for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * once both the service and the list exist, and then reset to -1 so it runs only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Tints for active and inactive controls. applyToolbarTheme replaces both with colors taken
     * from the theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The toolbar swatch color, also used as the music control bar's background.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing a second toast.
     */
    private Toast toast = null;
    private boolean serviceBound = false;
    /**
     * Filled from ThemeColors.getDefaultColor in onCreate while it is still -1, then passed to
     * ThemeColors.getLabel to build the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Bound to the looper of the thread that creates the activity, so runnables posted from fetch
     * callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track a permission
     * flow is for. They carry that choice across the rationale dialog, the system settings screen
     * and the permission callback; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Url of the last stream whose status page could not be used. isNewStreamUrl compares against
     * it, so a repeated info request for that stream shows empty metadata without fetching again.
     * It is declared volatile, so a write from the metadata task's error callback becomes visible
     * to other threads.
     */
    volatile String lastStreamUrl;
    /**
     * Handles results from the playlist manager service. A loaded or expanded list replaces
     * `playlist`; a missing saved list starts an expansion; an expansion result or expansion error
     * hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;
            String errorStatus;
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.almevio.mamamookpop.Audio504113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before `playlist` is replaced below, because it compares
                // against the old list. It is true when the service exists and either has no
                // playlist or holds the same one as ours. A missing service gives false, which keeps
                // the null `audioService` from being dereferenced at the setPlaylist call.
                isPlaying = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences before the swap, so the user's current shuffle
                // and repeat choice overrides whatever the loaded list carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands the list over through a static slot, not through the intent.
                loadedPlaylist = Audio504113_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist runs before refreshTrackList, so by the time refreshTrackList
                    // decides on autoplay by comparing against the service's playlist, the service
                    // may already hold the new list.
                    adoptPlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylistFile();
                    // When the service was on this playlist or held none, it is given the new list
                    // again and its resume position is reset to 0.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackControls();
                    // A paused track on this list restarts the blinker, so the time label flashes
                    // while playback waits.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.almevio.mamamookpop.Audio504113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is built again from the track
                // resources.
                requestPlaylistExpand();
            } else if ("com.almevio.mamamookpop.Audio504113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, except nothing is saved here: the expand request
                // already asks the manager to save after expanding. The control bar is also left
                // as it is.
                isPlaying = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio504113_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.almevio.mamamookpop.Audio504113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.almevio.mamamookpop.Audio504113.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs UI work, namely stopping the spinner; load and
                // save errors change nothing. PlaylistStatus.valueOf throws for a name that is not
                // a PlaylistStatus constant.
                errorStatus = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    switch (PlaylistStatus.valueOf(errorStatus)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                    }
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
     * Mirrors the audio service's broadcasts onto the control bar and the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service holds the same playlist as this
            // screen's. Another playlist's playback never moves this screen's controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.almevio.mamamookpop.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is parsed with valueOf, so a missing extra or an unknown name
                // throws instead of being ignored.
                String stateName = intent.getStringExtra("com.almevio.mamamookpop.extra.STATE");
                intent.getIntExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing re-reads duration and position through refreshPlaybackControls,
                    // which also schedules the once-a-second progress updater. startTimeBlink then
                    // stops the blink so the time stays visible.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    // Preparing shows the new track's title and resets the seek bar and time to
                    // 0:00 before a duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused starts the blinker, which toggles the time label on each tick until
                    // another state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is looked up again here because onStop nulls it. The title is
                        // then cleared unless it already shows no_track, which is left in place.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.almevio.mamamookpop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position broadcast moves the seek bar and the time label together.
                    // Example: a position of 65000 would show the text TimeFormatter builds for
                    // 65000, such as 1:05 if it formats milliseconds as minutes and seconds.
                    int position = intent.getIntExtra("com.almevio.mamamookpop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. When the service is stopped and the
                // title shows something other than no_track, the title is cleared instead,
                // matching the Stopped case above.
                String newTitle = intent.getStringExtra("com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT");
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }
                setTrackTitleText(newTitle);
            } else if ("com.almevio.mamamookpop.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.almevio.mamamookpop.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and statusText with it.
                String errorMessage = intent.getStringExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.almevio.mamamookpop.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * On connect it takes the service, reconciles the two playlists, and runs any pending
     * autoplay. Disconnect only clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed as soon as the service is known, before the playlists are
            // reconciled below.
            refreshPlaybackControls();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty service takes this list with auto-resume off. If it already holds the same
            // playlist, the screen adopts the service's instance, so index and state are shared; a
            // different non-empty list is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track from the launch intent wins over playFirstPending, and both are cleared
                // once used so they run only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            updateModeIcons();
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * On connect it prepares the cache file and starts a CacheSyncTask; on disconnect it clears
     * the bound flag and the pending cache handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file name is merged first, and only then is this screen's own file
            // made current, before the sync task starts.
            cacheService.mergeCache(AUDIO_CACHE_FILENAME);
            cacheService.setCurrentCache("Audio504113_cache.dat");
            // The cache entries are then checked against the files and the service's playback.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio504113.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The pending cache handle is dropped along with the binding.
            pendingCacheTask = null;
        }
    };
    /**
     * Each tick flips the current time label between visible and invisible. startTimeBlink stops
     * the blinker and leaves the label visible.
     */
    private AutoHideBlinker blinker = new AutoHideBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reposts itself every second while the service reports playing, so it stops by itself once
     * playback halts; refreshPlaybackControls starts it. A position of -1 means none is known and
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    /**
     * Formats an item for the listening_to string. Example: title "Song", album "Live", artist
     * "Band" gives "Song (Live, Band)"; with only an artist it gives "Song (Band)". A remote item
     * also gets its uri after a space. An item with no title uses its uri alone, and a null item
     * gives an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                itemTitle = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // A field counts only when it is non-null and non-empty; the parenthesis is opened
                // only if at least one of the three counts.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // The uri is appended only on the titled path; on the untitled path below it is
                // already the whole text.
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }
    /**
     * Needs WRITE_EXTERNAL_STORAGE before calling setItemAsSound. With it granted, the sound is
     * set at once and the pending pair cleared. Without it, the pair is kept for
     * onRequestPermissionsResult, and a rationale dialog comes first when the platform asks for
     * one. Codes 1, 2 and 3 map to ringtone, notification and alarm.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio504113.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the rationale clears the pending pair,
                                // so a later permission callback has nothing to act on.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Any code other than 1, 2 or 3 sets nothing, but the pending pair is still cleared.
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to read the saved list file, passing maxAgeMillisecs along
     * as the age limit: 0 from onCreate while track info is involved, one day otherwise. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504113.PlaylistManager.action.LOAD", null,
                Audio504113.this, Audio504113_PlaylistManager.class);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    /**
     * Receives fetched stream metadata. It clears the fetch fields at once, then on the handler's
     * thread removes the progress dialog, fills the info fields and opens the info dialog. Empty
     * metadata shows only the item title and no stream section. Artist, album and year are blanked
     * for streams.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(ALERT_DLG_PROGRESS);
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title from the stream is shown two lines below the item
                        // title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    newline + newline + metadata.getSongTitle();
                        } else
                            trackInfoTitle = item.title;
                        // A nonzero status shows as online and zero as offline; below it come the
                        // listener counts, the peak, the maximum and the bitrate, one per line.
                        String status = getString((metadata.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newline
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ALERT_DLG_INFO);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }
    /**
     * Forgets the running track info fetch and its item.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        trackInfoItem = null;
    }
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL resets the drawable and
     * tints it inactive. Any other mode also resets it and tints it inactive, then returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int colorToUse = 0;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = inactiveColor;
                    break;
                case SHUFFLE:
                    colorToUse = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled only when
     * there is no local playlist or the service's list does not share its order, so the shuffle done
     * above is not repeated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is saved under PLAYLIST_MODE, where getShuffleMode reads it back. commit writes
        // synchronously, so a read that follows sees the new value.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one drawable, and the other modes restore the plain one.
     * For ALL_TRACKS the primary-color filter is replaced by the SRC_IN filter in activeColor
     * below, so only activeColor shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorToUse = 0;
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorToUse = activeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToUse = activeColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToUse = inactiveColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Repeat reaches the service through its setter, is copied onto the local playlist's field,
     * and is saved under REPEAT_MODE for getRepeatMode. An empty toast text shows nothing, which
     * is how the menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by its which argument; a dismissal
     * with back or by touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Pause replaces play only when `playing` is true and the service is on this playlist, so
     * playback from another screen leaves play showing here. Both buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True for a non-null url that differs from the last url recorded as having no usable status
     * page; null gives false.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastStreamUrl);
    }
    /**
     * False for a missing service or an empty name; otherwise it checks the file at the service's
     * path for that cache name.
     */
    private boolean cachedFileExists(AudioCacheService service, String cachePath) {
        return service != null && cachePath != null && cachePath.length() > 0
                && new File(service.getCachedFilePath(cachePath)).exists();
    }
    /**
     * Builds "audio_event" from the activity type.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Only the three RingtoneManager types have a label; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = -1;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }
    /**
     * Used when the app may not write system settings. After confirmation it opens this package's
     * manage-write-settings screen with request code 50, and onActivityResult continues with the
     * storage check if the permission was granted. Declining or cancelling clears the pending
     * pair.
     */
    private void requestSettingsPermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.almevio.mamamookpop"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Reconciles a freshly loaded playlist with the one the service holds. If the service holds a
     * list that is neither equal to the current field nor isSamePlaylist the new one, the method returns
     * and leaves the service alone, so another screen's playback is not replaced. Otherwise the
     * new list is handed to the service. When the service has no playlist at all, the new one is
     * handed over directly, with no index or state carried across.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index is kept while it still points at the service's current item.
                    // Otherwise the item is searched for in the new list, first by item and then
                    // by uri, giving -1 if absent. Example: service on item B at index 2, new list
                    // has B at index 4, so the index becomes 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not valid for the new list, such as -1, leaves the new list's own
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied from the service even when the lists differ,
                // because the service keeps playing across the swap.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }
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
     * A swatchColor of -1 means no swatch: activeColor then comes from the text color of the
     * toolbar theme, or keeps its old value if that attribute is unset. inactiveColor is derived
     * from activeColor through the same theme, and the pair is applied to the control views.
     */
    private void applyToolbarTheme(int swatchColor) {
        int resId;
        if (swatchColor == -1) {
            resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int overlayColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = overlayColor;
            }
        } else {
            activeColor = swatchColor;
        }
        // inactiveColor starts equal to activeColor, so a theme without a toolbar_theme attribute
        // leaves both tints the same.
        inactiveColor = activeColor;
        resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
        ImageView imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
    }
    /**
     * Hands the item and the playlist folder to SetRingtoneService, whose result arrives as a
     * broadcast. It refuses without mounted external storage, for live streams, and for ringtones
     * on a device without a phone radio, each time with a toast naming the sound type.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                // An index outside the list gives a null item and the "could not get selected
                // item" toast, not an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio504113.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The time and title views are looked up lazily and cached. onStop clears some of these
     * caches, so they are found again after a restart.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Sets the local index, then hands the whole list to the service and starts its PLAY action
     * for that index. Nothing happens when the adapter has no item at that index or the service
     * has not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        } else if (audioService == null) {
            return;
        } else {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio504113.this, audioService.getClass());
            intent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped, so the next title update looks it up again.
            trackTitleView = null;
            // After a lost connection it binds again with the play intent, and the connection
            // callback then refreshes the controls; while still bound, it refreshes them at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }
    /**
     * Also records the text in statusText, which other code compares with no_track and saves with
     * the instance state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Seeds the manager's static current playlist with one built from folder, origin, modes and
     * this class name as id, then asks the manager to expand it from the four track resource
     * arrays and save the result. The spinner starts now and stops on PLAYLIST_EXPANDED or an
     * expansion error.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504113.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio504113_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_NAME;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio504113_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504113_track_files);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504113_track_titles);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504113_track_descriptions);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504113_track_types);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }
    /**
     * Creates the adapter on the first call and later only swaps the list into it; then it
     * restores the scroll position saved by savePlaybackState. Without a list view it does
     * nothing.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504113);
            trackList.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position was saved.
            int scrollPosition = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or is paused on a different
            // playlist. autoPlayTrack is cleared even when the condition fails, so it is tried at
            // most once.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                // The same stopped-or-paused-elsewhere check as for autoPlayTrack, here starting
                // the first track.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstPending = false;
        }
    }
    /**
     * Named preferences that hold the shuffle and repeat modes; savePlaybackState writes to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
    /**
     * Reads REPEAT_MODE and defaults to OFF. The fallbacks to the playlist, the service and OFF
     * apply only when no preferences object is returned. valueOf throws for a stored name that is
     * not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Both icons follow the stored modes, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    /**
     * Saves the first fully visible row, or 0 when none is, for the scroll restore in
     * refreshTrackList, plus the list's playback state and current index. Runs in onPause and
     * before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                return;
            }
            editor.putInt(LIST_INDEX_KEY, listIndex);
            if (playlist != null) {
                editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }
    /**
     * True whenever the service holds the same playlist as this one, whatever its playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Below API 23 there is no runtime check, so it gives true.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE gives false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Before the options menu exists, the request is stored in showRefreshProgress and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            showRefreshProgress = false;
        } else {
            showRefreshProgress = true;
        }
    }
    private void hideRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }
    /**
     * Rebuilds the control bar from the service. On this playlist with a track loaded it sets the
     * max, position, total and title, starts the updater while playing, and installs a seek
     * listener. Otherwise the bar is disabled and reset to 0:00 and no_track.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or
                    // none is shown yet, so an error message or cleared title is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String positionText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    String totalText;
                    int total = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    if (total != -1) {
                        totalText = TimeFormatter.format(total);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; setProgress calls from
                        // the updater arrive with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The list travels through the manager's static slot, so the slot is set before the service
     * starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504113.PlaylistManager.action.SAVE",
                null, Audio504113.this, Audio504113_PlaylistManager.class);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio504113_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Stops the blink and leaves the time label visible; with no cached time view the blinker is
     * left running.
     */
    private void startTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Brings the cache entries in line with this playlist and the service's playback. Downloaded
     * entries are released unless caching is on and the file still exists. DOWNLOADED entries
     * become downloaded when caching is on and the file exists, and fall back to NONE otherwise.
     * The `activity` field must be set before execute, because doInBackground reads it off the
     * main thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist, services and list view the task reads and updates.
         */
        Audio504113 activity;
        @Override
        protected final Boolean doInBackground(Void... arg0) {
            boolean modified = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                // Downloaded entries are kept only while caching is enabled, and queued ones are
                // started only while auto-download is enabled.
                boolean autoDelete = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                CacheItem cacheItem;
                String url;
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // track, so no row of this list matches it.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            // For each row with a cache entry, a downloaded flag whose file is
                            // gone, or any downloaded flag while caching is off, is cleared.
                            if (cacheService.contains(url)) {
                                cacheItem = cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(autoDelete && activity.cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // Queued entries start downloading under auto-download, except
                                // non-downloadable items and live streams. A PLAYING or STREAMING
                                // mark on any row other than the service's current track becomes
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track then gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and no change when stopped.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    cacheService.setState(url, state);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags and DOWNLOADED states are
                    // checked; playback marks are left alone.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (cacheService.contains(url)) {
                                cacheItem = cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (autoDelete && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    } else {
                                        cacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Boolean result) {
            // The rows are redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && result && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * The group id encodes the action and the item id carries the row index, which
     * onContextItemSelected reads back. The track info entry needs a non-null item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504113_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker about the "material" tag for this activity.
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Sets up the controls and the list, restores dialog and title state, then obtains the
     * playlist. An expandable list is loaded through the manager, or awaited if a load or
     * expansion is already running; a plain list is built at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504113_activity_title);
        // The control bar is inflated into the stub with no id, and the stub is hidden if
        // inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = ThemeColors.getDefaultColor(this);
        }
        boolean hasSavedTrackInfo = false;
        if (savedInstanceState != null) {
            // State from a previous instance comes back before the playlist is requested, so the
            // info dialog and title can be rebuilt.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastStreamUrl = savedInstanceState.getString(STATE_STREAM_URL);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_MP3_TRACK_INFO);
            hasSavedTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean(STATE_SHOW_REFRESH_PROGRESS);
            needsRefresh = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so a rotation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        if (!Audio504113_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504113_track_types, R.array.Audio504113_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A shown or pending info dialog forces a load with age 0; otherwise the limit is
                // REFRESH_AGE_MILLISECONDS, one day.
                boolean isQueued = showingTrackInfo || hasSavedTrackInfo;
                loadPlaylist(isQueued ? 0 : REFRESH_AGE_MILLISECONDS);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays,
                // with the stored modes and this class name as its id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = PLAYLIST_NAME;
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Audio504113_track_files,
                        R.array.Audio504113_track_titles, R.array.Audio504113_track_descriptions,
                        R.array.Audio504113_track_types);
                loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            // A running load or expansion will broadcast its result. Only a fresh start recomputes
            // the flags, and the spinner shows if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504113_track_types, R.array.Audio504113_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio504113_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies theme colors at once with no swatch; onToolbarSwatchReady applies them again
        // when a swatch arrives.
        applyToolbarTheme(-1);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }
    @Override
    protected void onDestroy() {
        // A pending fetch is cancelled before the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Play restarts the service on this list at its current index, or 0 without a list. Previous
     * and next go through the service only when it is on this list; otherwise just the local index
     * moves and the rows redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio504113.this, audioService.getClass());
                    intent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio504113.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio504113.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio504113.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio504113.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio504113.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio504113.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no track, so such items go to the base class.
        boolean result = true;
        int index = menuItem.getItemId();
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            // Group ids match those added in onCreateItemContextMenu and by the playlist adapter.
            switch (groupId) {
                // Opening the progress dialog leads to onPrepareDialog, which starts the fetch for
                // trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(ALERT_DLG_PROGRESS);
                        }
                    }
                    break;
                // Write access to system settings is checked first; without it the settings screen
                // flow runs, and onActivityResult continues with the storage check.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionThenSet(1,
                                    index);
                        } else {
                            requestSettingsPermissionThenSet(1, index);
                        }
                        break;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionThenSet(2,
                                    index);
                        } else {
                            requestSettingsPermissionThenSet(2, index);
                        }
                        break;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionThenSet(3, index);
                        } else {
                            requestSettingsPermissionThenSet(3, index);
                        }
                        break;
                    }
                    break;
                // Shares the row's formatted text, falling back to listening_to with the app
                // label; a missing list or item only shows a toast.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        String nowPlayingText = "";
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                nowPlayingText = buildNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ThemeColors.getLabel(Audio504113.this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio504113.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio504113.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download-then-play. The PLAY intent is wrapped in a PendingIntent under a fresh
                // request code from NotificationIds.next(). PendingIntents that differ only in
                // extras would otherwise be shared, and an earlier track's index would be reused.
                // A second PendingIntent carries the playlist load intent along with the play
                // intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = NotificationIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.almevio.mamamookpop.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio504113_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.almevio.mamamookpop.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio504113_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound, the download goes through it
                                // directly. Otherwise a DOWNLOAD intent starts the service with
                                // the autoplay flag and the pending play intent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", true);
                                    intent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download with no autoplay; live streams and non-downloadable items are
                // skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable()) {
                            if (item.type.isLiveStream()) {
                                break;
                            }
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            } else {
                                Intent intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", item.uri);
                                intent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; otherwise nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 19:
                    // Deleting works through the bound service or, without one, through a DELETE
                    // intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the service's
                    // playlist, and they first zero the resume position and turn off auto-resume.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio504113.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio504113.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart. On the current playlist it seeks to 0 and resets the saved position.
                // Without it, only the position reset runs, and only when a cache service is bound. The
                // list is redrawn only if one of these actions ran.
                case 18:
                    boolean didSomething = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            didSomething = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            didSomething = true;
                        }
                        if (didSomething) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Both play entries start the row's track, like a row tap.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }
    /**
     * The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;
        switch (id) {
            case ALERT_DLG_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio504113.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int arg1) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case ALERT_DLG_PROGRESS:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch; removeDialog makes the next
                        // showDialog build a fresh progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(ALERT_DLG_PROGRESS);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction set, share is forced onto the toolbar with its icon; otherwise it
        // is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for lists that need refreshing, and a spinner requested
        // before the menu existed is started now.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                showRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.share:
                // Prefers the service's now-playing text and appends the uri of a remote current
                // item. Without a loaded track it formats the local current item, and with nothing
                // at all it falls back to listening_to with the app label.
                String nowPlayingText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ThemeColors.getLabel(this, appNameResId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                break;
            case R.id.stop: {
                Intent intent = null;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio504113.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // The shuffle items set the mode silently, then also pass the item to the base class.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only with a playlist; without one the base class gets the item.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Scroll and track state are saved first, because the expansion replaces the list.
                savePlaybackState();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll row and track current for the next
        // refreshTrackList.
        savePlaybackState();
        configChanging = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, artist, album, year, stream and description each show their
        // heading, rule and text only when the text is non-empty. For the progress dialog, this is
        // where the fetch starts.
        switch (id) {
            case ALERT_DLG_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows track_has_no_title.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case ALERT_DLG_PROGRESS:
                // Streams: a url not recorded as lacking a status page is fetched, and a recorded
                // one gets empty metadata at once. Files: tags are read from an asset descriptor
                // or from the item's uri.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewStreamUrl(item.uri)) {
                            trackInfoItem = item;
                            MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
                                @Override
                                public final void onResult(ShoutcastMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                                @Override
                                public final void onError(String url, int code) {
                                    // Recording a url without a usable status page (-1, -3) lets
                                    // the next request for the same stream skip the network fetch.
                                    if (code == -1 || code == -3) {
                                        lastStreamUrl = url;
                                    }
                                }
                            };
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // A read replaces every info field, so nothing left over from an earlier
                        // track shows in the dialog. Without tags the item's title is shown.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                trackInfoTitle = trackInfo != null ? trackInfo.title : item.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoDescription = item.description;
                                trackInfoShoutcast = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(ALERT_DLG_PROGRESS);
                                showDialog(ALERT_DLG_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            // Asset paths are resolved under the playlist folder, or PLAYLIST_NAME
                            // with no playlist. A failed open drops the fetch and removes the
                            // spinner on the handler.
                            try {
                                String streamUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : PLAYLIST_NAME;
                                if (folder != null && !"".equals(folder)) {
                                    streamUrl = folder + "/" + streamUrl;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(streamUrl)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(ALERT_DLG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, the spinner is removed by a post, so the dialog being
                    // prepared is not torn down during its own preparation.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(ALERT_DLG_PROGRESS);
                        }
                    });
                }
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode, and below the one for the
        // stored repeat mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to OFF for any mode the switch does not list.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 match requestStoragePermissionThenSet, and a grant sets the pending track
        // as that sound. The pending pair is cleared whatever the outcome, including for codes
        // passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-syncs an expandable list after a restart: EXPANDED status runs the expansion again,
        // and SAVED reloads the file with the one-day limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio504113_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_AGE_MILLISECONDS);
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
        // Marks a configuration change before handing back the base class's retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_MP3_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(STATE_STREAM_URL, lastStreamUrl);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_SHOW_REFRESH_PROGRESS, showRefreshProgress);
        savedInstanceState.putBoolean(STATE_NEEDS_REFRESH, needsRefresh);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound once per start; playTrack may also rebind after a lost
        // connection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.almevio.mamamookpop.audio.action.START",
                    null, Audio504113.this, AudioService.class);
            intent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound; its connection starts the cache
        // sync.
        if (!cacheBound) {
            bindService(new Intent("com.almevio.mamamookpop.AudioCache.action.START", null,
                    Audio504113.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // All four receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.broadcast.STATE_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.POSITION_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.TRACK_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.DELETED");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.mamamookpop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.Audio504113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.mamamookpop.Audio504113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.mamamookpop.Audio504113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.mamamookpop.Audio504113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.mamamookpop.Audio504113.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls are refreshed at once, with whatever service is already known, and again
        // when the connection arrives.
        refreshPlaybackControls();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding, so a save
        // does not overlap with the manager's own work.
        if (playlistExpandable && !Audio504113_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // The sync task is cancelled before the cache service is unbound, because it reads that
        // service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, so the refresh in onStart looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int complementaryColor) {
        // A real swatch colors the music control bar, and the complementary color becomes the
        // control tint.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(complementaryColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes back from the write-settings screen opened by
        // requestSettingsPermissionThenSet. With write access granted and a pending pair, the flow
        // continues with the storage check; otherwise the pair is cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Ids for the managed dialogs used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int ALERT_DLG_INFO = 2;
    private static final int ALERT_DLG_PROGRESS = 3;
    /**
     * Bundle keys, matched by value between onSaveInstanceState and onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_MP3_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_STREAM_URL = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_SHOW_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * The saved list file read and written through the playlist manager.
     */
    private static final String PLAYLIST_FILENAME = "Audio504113_playlist.json";
    /**
     * The playlist folder; asset paths for tag reading are resolved under it when no playlist is
     * loaded.
     */
    private static final String PLAYLIST_NAME = "Audio504113/playlist_944053_495624_504113";
    /**
     * Keys in the activity's own preferences written by savePlaybackState; LIST_INDEX_KEY is also
     * read by refreshTrackList.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Name of the preferences file holding the shuffle and repeat modes.
     */
    private static final String PREFS_NAME = "com.almevio.mamamookpop.AudioActivity";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the age limit for loading the saved
     * list.
     */
    private static final long REFRESH_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;
    /**
     * The shared cache file merged into the cache service on connect, before this screen's own
     * cache file is made current.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
}
