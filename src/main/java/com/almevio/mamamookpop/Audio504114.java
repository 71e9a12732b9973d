/*
 * Runs a screen that lists one playlist of audio tracks, plays them through a bound AudioService
 * and tracks their download state through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio504114_PlaylistManager in a background service and delivered back as a local broadcast;
 * each new playlist is offered to the AudioService, shown in the RecyclerView and saved. The
 * services are bound and all four receivers registered in onStart, then unbound and unregistered
 * in onStop, so service broadcasts reach the UI only while the activity is started. Playback
 * broadcasts are acted on only while the service plays a playlist that isSamePlaylist with this
 * one. Shuffle and repeat modes live in a named preferences file and are pushed into both the
 * local and the service playlist, while context menu actions use the menu group id as the action
 * and the item id as the row index.
 */
package com.almevio.mamamookpop;

import android.Manifest;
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
import android.graphics.drawable.Drawable;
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
 * The activity itself is the adapter's click listener and context menu creator and the click
 * listener of every player control, so rows and buttons call straight back into methods of this
 * class.
 */
public class Audio504114 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator, View.OnClickListener {
    private static boolean initialFlag;
    /**
     * Looked up in onCreate without a null check, and most methods call getAdapter() on it
     * directly, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is built in onCreate, replaced by PlaylistManagerReceiver
     * when a load or expansion finishes, or swapped for the service's own instance when both
     * describe the same playlist; after that swap the activity and the service share one object
     * and its current index.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so between onStop
     * and the next connection it may still point at the previously bound service; every use checks
     * it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Looked up again on each refreshPlayerUi and nulled in onStop; writers check it for null, and
     * the Stopped branch of AudioServiceReceiver looks it up itself.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The cache sync started on each cache connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private CacheHandle cacheServiceHandle;
    /**
     * One Toast reused by showToast, created on its first use.
     */
    private Toast toast = null;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Refresh menu item saved by onCreateOptionsMenu, or null when the refresh action was removed;
     * showRefreshSpinner and hideRefreshSpinner expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True when a refresh spinner was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu then starts it. It is saved in the instance state, so a spinner
     * requested before recreation appears again.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set together with
     * playlistExpandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the tracks come from the playlist manager rather than from a list built in
     * onCreate; it gates saving in onStop and the reload or re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, row 0 is played once both a playlist and a service are present;
     * onServiceConnected and refreshList consume it, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfigChange;
    private int toolbarColor;
    /**
     * Color for the play, pause, skip, title and time views; replaced in applyToolbarColors, which
     * also derives secondaryColor from it.
     */
    private int primaryColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators while their modes are inactive.
     */
    private int secondaryColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when no title view was found. It is saved in
     * the instance state and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. serviceBinding
     * stays true from bindService until onStop, so onStart never issues a second bind while the
     * first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These five flags start true; the first four decide which context menu entries are added and
     * whether their selections are acted on, the last whether Share sits on the toolbar or is
     * removed from the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsActionEnabled = true;
    /**
     * True while the AudioCacheService is connected; onStop clears it together with
     * audioCacheService.
     */
    private boolean cacheBound;
    /**
     * Texts shown by the track info dialog. They are filled just before the dialog is shown, read
     * by onPrepareDialog, and saved and restored with the instance state so a recreated dialog
     * shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it. When restored
     * as true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info lookup is running or about to start. It must be set before showDialog for
     * the progress dialog, because onPrepareDialog reads it to start the lookup; it is saved as a
     * parcelable so a lookup interrupted by recreation starts again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or in onDestroy,
     * and cleared when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Address of the last stream whose status lookup failed with code -1 or -3; isHtmlChanged
     * compares against it so that stream is not queried again. Volatile, so a write from the
     * lookup callback is seen by later reads on other threads.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; reset to 0 for every freshly fetched dialog.
     */
    int trackInfoScrollY;
    private boolean titleVisible = false; // toggles the current-time view while paused
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * there and may touch dialogs and the fields the UI reads.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Parked set-as request: the type is 1, 2 or 3 (ringtone, notification, alarm) and also serves
     * as the permission request code; -1 in either field means nothing is parked.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private int rotation = -1;
    /**
     * Track to play once a service is available, read from the AutoPlayTrack extra only on a fresh
     * create so recreation does not replay it; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the AudioService; onServiceConnected reconciles the service's playlist with
     * ours and then starts any requested auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder ibinder) {
            // The binder carries a reference to the service object; the service read from it is
            // checked for null below before every use that depends on it.
            ServiceBinder binder = (ServiceBinder) ibinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refresh the UI now that we're bound to the AudioService
            refreshPlayerUi();

            // Only a paused session of this playlist restarts the blink here; any other state
            // leaves the time steady.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // It has been paused, so we need to blink the time
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Check if the service's playlist is the same as ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced outright. A non-empty one is kept unless
                // isSamePlaylist matches, in which case the activity adopts the service's instance
                // so both share current index and order; otherwise the service keeps playing its
                // own list and ours stays separate.
                if (servicePlaylist == null  || servicePlaylist.size() == 0) {
                    // The service doesn't have a valid playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    // Resetting the resume position to 0 and turning auto resume off goes with
                    // every playlist handover in this class.
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service playlist
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter must show the adopted instance too, or its rows would follow
                        // a list the service no longer advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over the pending first-track
                // request, and each is cleared after use so it plays once. Example: AutoPlayTrack
                // 3 plays row 3 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Set the shuffle and repeat mode
            updateShuffleIndicator(getShuffleMode());
            // Both indicators read the stored modes, falling back to the playlist or the service
            // only when no preferences object is available.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };
    /**
     * Connection for the AudioCacheService; connecting selects this screen's cache file and starts
     * a sync of the list's cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder ibinder) {
            ServiceBinder binder = (ServiceBinder) ibinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Set this activity's cache filename
            audioCacheService.mergeCache("audio_cache.dat");
            // The shared cache file is merged before this activity's own cache file is made
            // current, and the sync started next runs against that current cache.
            audioCacheService.setCurrentCache("Audio504114_cache.dat");

            // Bring the cache states of the list in line with the cached files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task copies audioCacheService when it starts, so it must be created after the
            // field is assigned above.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The service reference itself is left in place here; onStop clears it when unbinding.
            cacheBound = false;
            cacheServiceHandle = null;
        }

    };
    /**
     * Each run flips the current-time view: with titleVisible false it hides the view and sets the
     * flag, the next run shows it and clears the flag, so paused playback shows a blinking time.
     */
    private AutoHideBlinker titleBlinker = new AutoHideBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service once per second while it plays. Each run writes the position into the seek
     * bar and the time text, and a position of -1 writes 0:00. It reposts itself only while
     * isPlaying() is true, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Repeat this after 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    static {
        // The helper is created once for the class and used by isParentReachable.
        dialogHelper = new AndromoActivity.ParentChecker();
        initialFlag = true;
    }

    /**
     * Resource value from ThemeColors.getDefaultColor, fetched in onCreate while still -1 and
     * passed to ThemeColors.getLabel to build the fallback share text.
     */
    int appNameRes = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // We pass back our parent ActivityNames from this method so they can be found from this leaf ActivityName.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This is the Dialog ID for the Dialog we display with the track info.
     */
    private static final int DIALOG_SHOUTCAST_TRACK_INFO = 2;
    /**
     * This is the Dialog ID for the progress Dialog displayed while the track info is
     * being fetched.
     */
    private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 double as context menu group ids and as pendingPermissionType, so a set-as type
     * passes unchanged into requestPermissions and comes back in onRequestPermissionsResult; 50
     * marks the return from the write settings screen.
     */
    private static final int REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE_CODE = 1;
    private static final int REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE_CODE = 2;
    private static final int REQUEST_ALARM_WRITE_EXTERNAL_STORAGE_CODE = 3;
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    /**
     * This receiver gets the result of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * This method is called when we get a Local Broadcast from SetRingtoneService.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.almevio.mamamookpop.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * This method applies the toolbar text color to the player controls.
     *
     * @param sscs The text color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int sscs) {
        // A value of -1 means take the text color from the toolbar theme; if the theme attribute
        // does not resolve, primaryColor keeps its previous value.
        int topBarTextColor = sscs;
        if (topBarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                topBarTextColor = ThemeUtils.getTextColor(toolbarThemeContext);
                primaryColor = topBarTextColor;
            }
        } else {
            primaryColor = topBarTextColor;
        }

        // The secondary color starts equal to the primary and, when a toolbar theme exists,
        // becomes the theme's inactive shade of it.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getInactiveColor(toolbarThemeContext, primaryColor);
        }

        // Set the play button and total time to the top bar text color
        ImageView playImageButton = (ImageView) findViewById(R.id.play);
        // Every control lookup is null-checked because the music controls come from a ViewStub
        // that may not have inflated.
        if (playImageButton != null) {
            playImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageButton = (ImageView) findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        // This local shadows the field and holds the current-time view; the total-time view is
        // colored at the end of the method.
        TextView totalTimeView = (TextView) findViewById(R.id.time_current);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }

        ImageView prevImageButton = (ImageView) findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageButton = (ImageView) findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the shuffle and repeat indicators to the secondary color
        ImageView shuffleImageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        // Indicators get the secondary color here; updateRepeatIndicator and
        // updateShuffleIndicator later switch active modes to primaryColor.
        if (shuffleImageButton != null) {
            shuffleImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null) {
            repeatImageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }

    }

    /**
     * Shared by every instance and created in the static initializer above.
     */
    private static AndromoActivity.ParentChecker dialogHelper;

    /**
     * This receiver handles the Local Broadcasts from the AudioService.
     * We use this broadcast to handle each playback status change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when we get a Local Broadcast from the AudioService.
         * We use this broadcast to handle each playback status change.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // This check runs first, so broadcasts while the service plays another playlist, or
            // before the service or playlist exists, leave this screen untouched.
            final String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                // This broadcast is for some other playlist, so ignore it.
                return;
            }

            // The state extra holds an enum name; AudioService.PlaybackState.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            if ("com.almevio.mamamookpop.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new media state from the AudioService.
                // We want to enable or disable the play and stop buttons accordingly.
                final String stateName = intent.getStringExtra("com.almevio.mamamookpop.extra.STATE");
                intent.getIntExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops the blink and zeroes the progress
                    // before the new track starts.
                    case Preparing:
                        // Set title text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // onStop nulls seekBar, so it may need looking up again here.
                    case Stopped:
                        // We have stopped everything (seek bar at 0)
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clear header text unless it is "No Track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared unless it already shows no_track; for example
                            // an error message left in the title is removed, while no_track stays.
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlayerUi sets the seek bar maximum and total time from the new track
                    // and starts the one-second progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused leaves the progress where it is and blinks the current time until a
                    // later state stops the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        // Do nothing
                        break;
                }

                // Let the adapter know the play state need to show the correct icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so each row's play-state icon matches
                // the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.almevio.mamamookpop.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the new media position from the AudioService and advance the progress bar
                if (seekBar != null) {
                    // The extra defaults to 0 when absent; the same value drives both the seek bar
                    // and the time text.
                    int seekPosition = intent.getIntExtra("com.almevio.mamamookpop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                // Get the current track string from the service and show it
                String currentTrackStr = intent.getStringExtra("com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text arriving while the
                // service is stopped is blanked unless the title already shows no_track. Example:
                // stopped, title no_track, text Song A arrives, and Song A is shown.
                if (currentTrackStr != null && currentTrackStr.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the status
                        currentTrackStr = "";
                    }
                } else {
                    currentTrackStr = getString(R.string.no_track);
                }
                setTrackTitle(currentTrackStr);

            } else if ("com.almevio.mamamookpop.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing for now
            } else if ("com.almevio.mamamookpop.broadcast.ERROR".equals(action)) {
                // If there was an error, we display it here
                final String errorStr = intent.getStringExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (errorStr != null) {
                    setTrackTitle(errorStr);
                }
            }
        }
    }

    /**
     * This receiver is meant for the Local Broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * This receiver gets the result of the PlaylistManager.
     * We look for the "Status" extra to indicate the final status of the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * This method is called when we get a Local Broadcast from the PlaylistManager.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.almevio.mamamookpop.Audio504114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Use the new or updated Playlist from disk
                boolean serviceMatchesOld = audioService != null
                                       && (audioService.getPlaylist() == null
                                           || audioService.getPlaylist().isSamePlaylist(playlist)); // Might be this playlist
                // serviceMatchesOld is computed before playlist is replaced, so it tests the old
                // list: true when the service has no playlist or plays the one this screen showed.
                // The stored modes are read here and copied onto the loaded list, overriding
                // whatever modes it was saved with.
                Playlist.RepeatMode newMode = getRepeatMode();
                Playlist.ShuffleMode newPlayOrder = getShuffleMode();
                Playlist newPlaylist = Audio504114_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the current list and UI untouched.
                if (newPlaylist != null) {
                    // Use the new playlist and reestablish the repeat and shuffle mode
                    playlist = newPlaylist;
                    playlist.repeatMode = newMode;
                    playlist.shuffleMode = newPlayOrder;

                    // Service setup
                    syncServicePlaylist(playlist);

                    // Refresh the recyclerview
                    refreshList();

                    // Set the shuffle and repeat mode
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save it
                    savePlaylist();

                    // syncServicePlaylist returns early when the service plays a different list;
                    // when the service was empty or held the old version of this list, the new
                    // instance is handed over here regardless.
                    if (serviceMatchesOld) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Initialize certain indicators
                    refreshPlayerUi();

                    // This runs after refreshPlayerUi, so a paused session of the new list still
                    // blinks.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // It has been paused, so we need to blink the time
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.almevio.mamamookpop.Audio504114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The PlaylistManager didn't find our Playlist in the backing store
                // so we launch the PlaylistManager again to make a new one.
                expandPlaylist();
            } else if ("com.almevio.mamamookpop.Audio504114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Use the EXPANDED Playlist from memory
                boolean serviceMatchesOld = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)); // Might be this playlist
                // Same sequence as for a loaded list but without saving here, because the expand
                // request already carries SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode newMode = getRepeatMode();
                Playlist.ShuffleMode newPlayOrder = getShuffleMode();
                Playlist newPlaylist = Audio504114_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Use the Playlist with the new repeat and shuffle mode
                    playlist = newPlaylist;
                    playlist.repeatMode = newMode;
                    playlist.shuffleMode = newPlayOrder;

                    // Service setup
                    syncServicePlaylist(playlist);

                    // Refresh the recyclerview
                    refreshList();

                    // Set the shuffle and repeat mode
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceMatchesOld) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner is hidden even when the expanded list is null, so a finished
                // expansion never leaves it running.
                hideRefreshSpinner();
            } else if ("com.almevio.mamamookpop.Audio504114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.almevio.mamamookpop.Audio504114.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status
                String statusString = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS");
                // Without a status extra the error is ignored; PlaylistStatus.valueOf throws
                // IllegalArgumentException for an unknown name.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error hides the spinner; load and save errors change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This method is called when we need to show the ContextMenu.
     *
     * @param menu     A ContextMenu object to which to add items.
     * @param position The position of the item in the AdapterView.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem selectedItem;

        // No items are added for a missing playlist or an out-of-range position, so the menu stays
        // empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            // The group id names the action and the item id carries the row position, which
            // onContextItemSelected reads back. Example: a long press on row 3 adds Share as group
            // 4, item 3. Track info is offered only when the row's item exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when hasTelephony reports a phone radio.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * This method is the OnContextItemSelected Listener called when the user
     * has selected an item from the ContextMenu.
     *
     * @param item The selected MenuItem.
     * @return true if successful.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id is the row position stored by onCreateItemContextMenu; -1 means no position
        // was attached.
        int index = item.getItemId();

        if (index == -1) {
            // For some reason, we didn't get given some useful item data.
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Groups 1 to 3 first make sure system settings may be written; without that, the request
        // is parked in the pending fields and resumed from onActivityResult.
        switch (groupId) {
            case 1: { // Set As Ringtone
                if (!ringtoneEnabled) {
                    // A disabled action breaks out of the switch and still returns true at the
                    // end, consuming the selection.
                    break;
                }

                if (canWriteSettings()) {
                    requestStorageAndApply(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
                return true;
            }

            case 2: { // Set As Notification Sound
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStorageAndApply(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
                return true;
            }

            case 3: { // Set As Alarm Sound
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStorageAndApply(3, index);
                } else {
                    requestWriteSettings(3, index);
                }

                return true;
            }

            case 4: { // Share
                if (!shareEnabled) {
                    break;
                }

                // The text comes from buildNowPlayingText; a missing item or playlist shows an
                // error toast and opens no share sheet.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        String message = buildNowPlayingText(selectedItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    ThemeColors.getLabel(this, appNameRes));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }

            case 6: { // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog for the
                        // progress dialog reads it to start the lookup.
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                }
                return true;
            }

            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    // Only downloadable, non-stream items are handled; other items break out and
                    // the selection still returns true.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from NotificationIds; with
                        // flags 0 an existing matching PendingIntent would be returned with its
                        // old extras, so distinct codes keep this track index and title in place.
                        int requestCode = NotificationIds.next();

                        // Create an Intent to start playing this track once it is downloaded
                        Playlist trackPlaylist = playlist;
                        String label = selectedItem.title;
                        // The play intent carries the track index, player type, playlist id,
                        // playlist manager prefix and title, plus a nested PendingIntent that
                        // loads this screen's playlist file, so the whole playback request travels
                        // inside one PendingIntent.
                        Intent playIntent = new Intent("com.almevio.mamamookpop.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                        if (trackPlaylist != null) {
                            playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_ID",
                                    trackPlaylist.id);
                        }
                        playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio504114_PlaylistManager.getPrefix());
                        if (label != null && !label.isEmpty()) {
                            playIntent.putExtra("com.almevio.mamamookpop.extra.TITLE", label);
                        }
                        Intent playlistLoadIntent = Audio504114_PlaylistManager.createLoadIntent(this,
                                "Audio504114_playlist.json");
                        playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.next(),
                                playlistLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download with auto play is requested by starting the service with
                            // the DOWNLOAD action and its extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri,
                                        false, true, autoPlayIntent);
                            } else {
                                // Tell the AudioCacheService to download and then start playing
                                Intent startIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                // Add the extra for the download URI
                                startIntent.putExtra(
                                        "com.almevio.mamamookpop.extra.FROM_URI",
                                        selectedItem.uri);

                                // Play once downloaded
                                startIntent.putExtra(
                                        "com.almevio.mamamookpop.extra.AUTOPLAY",
                                        true);

                                // The Intent used to start playing
                                startIntent.putExtra(
                                        "com.almevio.mamamookpop.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);

                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when no PendingIntent could be built; the user sees a toast
                        // and the selection is consumed.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            case 12: { // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A bound cache service downloads directly; otherwise the service is
                        // started with AUTOPLAY false, so no playback is requested after the
                        // download.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                            return true;
                        }

                        // Tell the AudioCacheService to download the track
                        Intent downloadIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        // Add the extra for the download URI
                        downloadIntent.putExtra(
                                "com.almevio.mamamookpop.extra.FROM_URI",
                                selectedItem.uri);

                        downloadIntent.putExtra(
                                "com.almevio.mamamookpop.extra.AUTOPLAY",
                                false);

                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs a bound cache service; without one the selection is consumed
                // and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 14: // continue
            case 15: { // replay
                // Continue and replay share one path through playTrackAt with the row index, which
                // resets the service's resume position to 0.
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: { // pause
                // Only works if the service is playing this track of this playlist.
                boolean queued = audioService != null && playlist != null;
                // Pause applies only when the service holds this playlist and the row is its
                // current index. Example: the service plays row 2 of this list and pause is chosen
                // on row 5, so nothing is sent.
                if (queued) {
                    queued = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (queued) {
                        queued = playlist.isCurrentIndex(index);
                    }
                }
                if (!queued) {
                    break;
                }

                // Auto resume is turned off before the pause request reaches the service.
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }

            case 17: { // stop
                // Only works if the service is playing this track of this playlist.
                boolean queued1 = audioService != null && playlist != null;
                // Same guard as pause: stop is sent only for the row the service is on within this
                // playlist.
                if (queued1) {
                    queued1 = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (queued1) {
                        queued1 = playlist.isCurrentIndex(index);
                    }
                }
                if (!queued1) {
                    break;
                }

                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
                return true;
            }

            case 18: // erase progress
            {
                if (audioService != null && playlist != null) {
                    boolean erased = false;
                    // For the track the service is on, playback seeks to 0 and the cached progress
                    // is zeroed; for any other row only the cached progress is zeroed, which needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        erased = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        erased = true;
                    }

                    // Rows are redrawn so progress indicators update; without an adapter the
                    // selection breaks out and still returns true.
                    if (erased) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19: { // delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE request with
                        // the item's URI starts the service.
                        if (audioCacheService != null) {
                            // Delete the item
                            audioCacheService.deleteItem(selectedItem.uri);
                            return true;
                        }

                        // Let the AudioCacheService delete it
                        intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                        // Add the extra for the download URI
                        intent.putExtra(
                                "com.almevio.mamamookpop.extra.FROM_URI",
                                selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Unknown groups go to the parent; every break above reaches the return true below.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * This method is called when the options menu is created.
     * We use it to save a reference to the refresh item so we can control the spinner later.
     *
     * @param menu The newly prepared options menu.
     * @return true if we successfully handled the action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share action?
        if (shareAsActionEnabled) {
            // Share is pinned to the toolbar with its icon, or removed from the menu entirely.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item if we need a refresh action
        if (needRefreshAction) {
            // Get the menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the refresh item is
            // available.
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            // Dropping the reference turns the spinner helpers into no-ops for screens without a
            // refresh action.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the inherited method so it can add its custom menu items.
        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * This method sets up the player controls, the list and the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a reference to the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504114_activity_title);

        // This stuff is for audio
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // NO_ID as the inflated id keeps whatever id the inflated layout already declares; if
            // inflation returns nothing the stub is hidden.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, and every control sends its clicks to
        // onClick in this class.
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

        // Setup the recyclerview
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve performance.
        recyclerView.setHasFixedSize(true);

        // The layout manager also supplies the first fully visible row saved by savePlaybackState
        // and the scroll target used in refreshList.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = ThemeColors.getDefaultColor(this);
        }

        // savedShowingInfo also becomes true when a lookup was pending at save time, since
        // onPrepareDialog will restart it.
        boolean savedShowingInfo = false;
        if (savedInstanceState != null) {
            savedShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingInfo;
            // The key spelling LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                savedShowingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown immediately, before any service connection exists.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner and refresh flags are restored so onCreateOptionsMenu keeps the refresh item
            // and restarts the spinner.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent data = getIntent();
        // Intent extras are read only on a fresh start; after recreation autoPlayTrack stays -1
        // and the track is not replayed.
        if (data != null && savedInstanceState == null) {
            // Check if we are supposed to autoplay a track
            autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = data.getBooleanExtra("fromNotification", false);
        }

        // Default this to false for when we resume
        autoPlayPending = false;

        // Check whether the PlaylistManager is already working on our playlist
        if (!Audio504114_PlaylistManager.isLoading(this)) {
            // Check if this will be a playlist that expands from resources and is refreshable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio504114_track_types,
                    R.array.Audio504114_track_files);

            // A pending or open track info dialog requests the playlist with a maximum age of 0;
            // otherwise the age passed is 86400000 ms, one day.
            if (playlistExpandable) {
                // Load the playlist in a background service.
                // The PlaylistManagerReceiver will load the list in the UI.
                needRefreshAction = true;

                loadPlaylist(savedShowingInfo || showingTrackInfo ? 0 : 86400000);

            } else {
                // Setup the PlaylistExpander with all the discrete elements we need for the Playlist.
                Playlist.PlaylistExpander expander
                        = new Playlist.PlaylistExpander(this);

                // A fixed list is built synchronously from the four resource arrays, with the
                // stored shuffle and repeat modes and the class name as id, the same id
                // expandPlaylist uses.
                expander.folder = "Audio504114/playlist_944053_495624_504114";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio504114_track_files,
                        R.array.Audio504114_track_titles,
                        R.array.Audio504114_track_descriptions,
                        R.array.Audio504114_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                // refreshList installs the adapter and may start an auto play if the service is
                // already bound.
                refreshList();
            }
        } else {
            // With the manager already busy, a fresh start recomputes the expandable flags while a
            // recreation keeps the restored ones.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio504114_track_types,
                        R.array.Audio504114_track_files);
            }

            // An expansion in progress shows the spinner; it is hidden when the expanded broadcast
            // or an expansion error arrives.
            if (Audio504114_PlaylistManager.isExpanding(this)) {
                // Show the spinner while the playlist expands.
                showRefreshSpinner();
            }
        }

        // Make the volume buttons control the stream used by Audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the content ad container; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the rotation variable.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colors start from the toolbar theme; onToolbarSwatchReady may apply a computed color
        // later.
        applyToolbarColors(-1);
    }

    /**
     * This method is called when we need to create a Dialog.
     *
     * @param id An int giving the Dialog ID.
     * @return The newly constructed Dialog of the correct concrete subclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            // The info view is kept in trackInfoView so onPrepareDialog can fill it on every show
            // and onSaveInstanceState can read its scroll position. Both OK and cancel clear
            // showingTrackInfo so recreation does not reopen it.
            case DIALOG_SHOUTCAST_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_PROGRESS_TRACK_INFO: {
                // An indeterminate progress dialog; the lookup itself starts in onPrepareDialog.
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog so the next
                        // request builds a fresh one; without a running task the cancel only
                        // dismisses it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * This method clears our references to help the Garbage Collector.
     */
    @Override
    protected void onDestroy() {
        // Any running lookup is cancelled and the pending item dropped before the parent tears the
        // activity down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * This method is the OnOptionsItemSelected Listener called when the user
     * has selected an item from the menu.
     *
     * @param item The selected MenuItem.
     * @return true if successful.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        // changed marks items handled here; unhandled items fall through to the parent's handler.
        // The shuffle cases leave it false, so their items also reach the parent after the mode is
        // set.
        boolean changed = false;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Show a simple toast for a moment.
                changed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes on to the parent.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;

            case R.id.stop:
                // The stop request goes to the service whatever playlist it holds, and the item
                // counts as handled even without a service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                changed = true;
                break;

            case R.id.refresh:
                // Tell the PlaylistManager to expand the list.
                savePlaybackState();
                // The scroll position is saved first, so refreshList can return to it when the
                // expanded list arrives.
                expandPlaylist();

                // Track the event.
                getEventName();
                getActivityTitleForAnalytics();

                changed = true;
                break;

            // With a loaded track, the text is the listening_to phrase around the service's
            // now-playing text, followed by a space and the item's URI when remote. Otherwise the
            // playlist's current item is formatted by buildNowPlayingText, and when still empty
            // the app label is used.
            case R.id.share:
                String label = "";

                // Add the currently playing track
                if (audioService != null
                        && audioService.isTrackLoaded()) {
                    // Get the current track
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            label = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        label = buildNowPlayingText(currentItem);
                    }
                }

                if (label.length() == 0) {
                    label = getString(R.string.listening_to,
                            ThemeColors.getLabel(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(intent);

                changed = true;
                break;

        }

        if (!changed) {
            // The parent's result is passed back unchanged.
            boolean parentResult = super.onOptionsItemSelected(item);

            if (parentResult) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * This method is called just before the options menu is displayed.
     * We use it to update the state of the shuffle and repeat modes.
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     * @return true if successful.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update the state of the Shuffle and repeat menu items.
        MenuItem menuItem;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Exactly one shuffle submenu item is checked: off for SEQUENTIAL, on for any other mode.
        int resourceId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        SubMenu subMenu;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(resourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
            case ALL_TRACKS:
                resourceId = R.id.repeat_mode_all;
                break;

            case ONE_TRACK:
                resourceId = R.id.repeat_mode_single;
                break;

            // Any mode other than ALL_TRACKS and ONE_TRACK checks the off item.
            default:
            case OFF:
                resourceId = R.id.repeat_mode_off;
                break;
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(resourceId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This method is called when we are “paused” on entering something else.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, playback state and current index are saved every time the screen leaves
        // the foreground.
        savePlaybackState();

        retainedForConfigChange = false;
    }

    /**
     * This method is called when we need to prepare a Dialog.
     *
     * @param id     An int giving the Dialog ID.
     * @param dialog The Dialog we have to include.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOUTCAST_TRACK_INFO:
                // Each section below follows one rule: an empty or null value hides its heading,
                // divider and text, a non-empty one shows all three with the value. Only the title
                // always shows, falling back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            text.setText(getString(R.string.track_has_no_title));
                        } else {
                            text.setText(trackInfoTitle);
                        }
                    }

                    View heading;
                    View line;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // Add the Shoutcast status and number of listeners if available
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted to run after this prepare call, restoring
                            // trackInfoScrollY once the description text is in place.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS_TRACK_INFO:
                // This prepare step starts the lookup; the dialog closes when a result arrives or
                // the lookup cannot start.
                if (pendingTrackItem != null) {
                    final AudioItem episode = pendingTrackItem;

                    // Streams get a status lookup unless their address equals lastBadHtml.
                    // Example: an earlier lookup for this stream failed with -3, so isHtmlChanged
                    // is false and the dialog shows only the title and description.
                    if (episode.type.isLiveStream()) {
                        if (isHtmlChanged(episode.uri)) {
                            pendingTrackItem = episode;
                            MetadataTask.ResultListener shoutcastListener = new MetadataTask.ResultListener() {
                                @Override
                                public final void onResult(ShoutcastMetadata metadata) {
                                    showTrackInfo(episode, metadata);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // -1 and -3 mean the stream has no usable status page, so it is
                                    // not queried again; -2 is transient.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            // The task is kept in metadataTask so cancelling the progress dialog
                            // can stop it.
                            MetadataTask shoutcastTask = new MetadataTask(shoutcastListener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(episode.uri);
                        } else {
                            showTrackInfo(episode, ShoutcastMetadata.empty());
                        }
                        break;
                    }

                    // Non-stream tracks read tags from the asset or file; the listener clears the
                    // request and posts the dialog switch to the main thread.
                    pendingTrackItem = episode;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Close our progress dialog
                                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);

                                        // Missing info falls back to the playlist's title and
                                        // empty tags; the description always comes from the
                                        // playlist item and the stream section stays empty.
                                        trackInfoTitle = trackInfo != null && trackInfo.title.length() > 0 ? trackInfo.title : episode.title;
                                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = episode.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        // Now display the dialog
                                        showDialog(DIALOG_SHOUTCAST_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // An asset path is prefixed with the playlist folder, or the fixed folder when
                    // there is no playlist. Example: folder F and uri a.mp3 open F/a.mp3, while an
                    // empty folder leaves a.mp3.
                    if (episode.isAsset()) {
                        // It's a local asset
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        metadataTask = assetTask;
                        try {
                            // Get the asset file descriptor
                            String filePath = episode.uri;

                            String assetFolder = playlist != null ? playlist.folder : "Audio504114/playlist_944053_495624_504114";
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filePath = assetFolder + "/" + filePath;
                            }

                            // openFd throws IOException when the asset cannot be opened; the
                            // request is then dropped and the progress dialog removed.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);

                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Close our progress dialog
                                        removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // It's a file (on a disk or in the download cache)
                        FileInfoTask fileTask = new FileInfoTask(trackInfoListener);
                        // Files on disk or in the download cache are read by path through
                        // FileInfoTask.
                        metadataTask = fileTask;
                        fileTask.execute(episode.uri);
                    }
                } else {
                    // With nothing to look up, removing the progress dialog is posted to run after
                    // this prepare call.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Close our progress dialog
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * This method is called when the write settings screen returns.
     *
     * @param requestCode An int giving the request code originally supplied.
     * @param resultCode  An int giving the result code.
     * @param data        The Intent with which the activity replied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS_CODE:
                // Returning from the settings screen resumes a parked set-as request only if
                // writing is now allowed; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStorageAndApply(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE_CODE:
                // The request code is the set-as type, so each case applies the matching sound
                // type to the parked row.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_WRITE_EXTERNAL_STORAGE_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // The parked request is cleared after every result, granted or not, including codes
        // handled by the parent.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * This method is called when the user comes back to us from some other Activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed lists react: an EXPANDED status triggers another expansion, SAVED
        // reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // Check if the PlaylistManager needs to expand or load the playlist
            PlaylistStatus status = Audio504114_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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

    /**
     * This method is called when the activity is recreated for a configuration change.
     *
     * @return The instance kept by the parent class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * This method is called when
     * we are about to be killed or go away.
     *
     * @param outState A Bundle in which to place our saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys here must match those read in onCreate; a null pending item writes no key, so none
        // is restored.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise no key is written
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * This method binds the AudioService and registers the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the type of player to use from the preferences.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first is pending; the START intent carries
        // player type 0.
        if (!serviceBound && !serviceBinding) {
            // Bind the service
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.almevio.mamamookpop.audio.action.START",
                    null, this, AudioService.class);

            serviceIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);

            this.bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service
        if (!cacheBound) {
            // The cache service is bound whenever it is not yet connected.
            this.bindService(new Intent("com.almevio.mamamookpop.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register an AudioServiceReceiver
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters and nulls them, so every start registers one fresh set.
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.broadcast.STATE_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.POSITION_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.TRACK_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create and register a SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.mamamookpop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create and register a PlaylistManagerReceiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.Audio504114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.mamamookpop.Audio504114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.mamamookpop.Audio504114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.mamamookpop.Audio504114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.mamamookpop.Audio504114.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Create and register an AudioCacheServiceReceiver
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.DELETED");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Set the play and stop buttons.
        refreshPlayerUi();

    }

    /**
     * This method saves the playlist, unbinds the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only for manager-backed lists and only while the manager is
        // neither saving nor expanding.
        if (playlistExpandable && !Audio504114_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Abort any running cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker; doInBackground also checks isCancelled before
            // each track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both binding flags so the next onStart binds again; audioService itself
        // is kept, unlike audioCacheService.
        if (serviceBound) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and progressWhenReady cleared, so a stopped screen does not
        // restart it from onCreateOptionsMenu.
        hideRefreshSpinner();
    }

    /**
     * This callback lets us know the color scheme for this Activity is ready.
     *
     * @param toolbarColor The toolbar color, or -1.
     * @param textColor    The text color to use for the toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar color of -1 keeps the control bar's background; the text color still goes
        // through applyToolbarColors, where -1 means use the theme.
        if(toolbarColor != -1){
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * This method sets the content view of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * This method is called when we need to play the track at the specified index.
     *
     * @param index An int giving the current index into the playlist.
     */
    private void playTrackAt(int index) {
        // The current index is set before the service is involved, so the playlist marks the row
        // even without a service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; without an adapter, an item or a service, nothing is
        // sent to the service.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Give the service our playlist before asking it to play
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX",
                    index);

            // trackTitleView is cleared so the next refreshPlayerUi with a loaded track replaces
            // the title with the service's now-playing text.
            startService(playIntent);
            trackTitleView = null;

            // When not yet bound, the play intent itself is used to bind, and onServiceConnected
            // refreshes the UI later.
            if (!serviceBound) {
                // Bind the service
                serviceBinding = true;
                this.bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            // Update the appearance of the play and pause buttons
            refreshPlayerUi();
        }
    }

    /**
     * setup the audio player UI
     */
    private void refreshPlayerUi() {

        // The seek bar is looked up on every call because onStop discards the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only while the service plays this playlist; otherwise everything
            // resets to 0:00 and no_track.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    // Set the seek bar max
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no title was set,
                    // or it shows no_track, so an error message set earlier stays visible.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // Set the title only if we don't have one already
                        String currentTrackStr = audioService.getNowPlayingText();
                        setTrackTitle(currentTrackStr);
                    }

                    // Set the seek position and times
                    String positionStr;
                    // A position or duration of -1 is shown as 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }
                    setCurrentTime(positionStr);

                    String totalTimeStr;
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalTimeStr = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeStr = "0:00";
                    }
                    setTotalTime(totalTimeStr);

                    // Starts the progress updater
                    if (audioService.isPlaying()) {
                        // Starting the updater here hands progress to the one-second loop, which
                        // stops itself when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh. User drags seek the
                // service only while it plays this playlist, but the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // We don't do anything
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                // Set the progress
                                audioService.seekTo(progress);
                            }
                            // Set the text
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // We don't do anything
                    }
                });

                // Play and pause visibility follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Turn off controls
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Clear the track title and stop blinking.
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Also make sure we are highlighting no items in our recyclerview.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn so no row stays highlighted as playing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * This method shows the progress indicator on the refresh item,
     * or remembers to do so once the item is ready.
     */
    private void showRefreshSpinner() {
        boolean startProgressWhenReady = true;

        // With the item present the action view is expanded now and nothing is remembered;
        // otherwise the request is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            // Start the progress indicator because it is ready.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }

        progressWhenReady = startProgressWhenReady;
    }

    /**
     * This method removes the progress indicator from the refresh item.
     */
    private void hideRefreshSpinner() {
        // Clearing progressWhenReady also cancels a spinner that was still waiting for the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void savePlaybackState() {

        if (layoutManager != null) {
            // The first fully visible row is saved; -1, returned when no row is fully visible yet,
            // becomes row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                // A crude heuristic for when list position isn't quite ready
                listIndex = 0;
            }
            // These values go to the activity's own preferences file, and refreshList reads
            // listIndex back; commit writes synchronously.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * This method saves the playlist to disk.
     */
    private void savePlaylist() {
        // Save the playlist in a background service
        Intent saveIntent = new Intent(
                "com.almevio.mamamookpop.Audio504114.PlaylistManager.action.SAVE",
                null, this, Audio504114_PlaylistManager.class);
        saveIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504114_playlist.json");

        // The playlist travels through the manager's static setter rather than the intent, so it
        // must be set before startService.
        Audio504114_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * This method asks the PlaylistManager to expand the playlist from the resources.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.almevio.mamamookpop.Audio504114.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio504114_PlaylistManager.class);

        // A seed list with folder, modes and id is set on the manager; the track arrays travel as
        // resource ids in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio504114/playlist_944053_495624_504114";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio504114_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio504114_track_files);
        expandIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio504114_track_titles);
        expandIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504114_track_descriptions);
        expandIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio504114_track_types);
        expandIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504114_playlist.json");
        // The manager is asked to save after expanding, which is why the expanded branch of
        // PlaylistManagerReceiver does not save.
        expandIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until an EXPANDED or ERROR_EXPANDING broadcast arrives or onStop runs.
        showRefreshSpinner();
    }

    /**
     * This method refreshes the RecyclerView from the Playlist.
     */
    private void refreshList() {
        // If there is no RecyclerView, we bail.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use with this activity as click listener and context
        // menu creator; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504114));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        // Scroll to the last saved position
        int listIndex = 0;

        // The list returns to the row saved by savePlaybackState, or row 0 when none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An auto play starts only if the service is stopped, or paused on another playlist; a
            // playing service or a paused session of this list is left alone, and autoPlayTrack is
            // cleared either way. Example: service paused on this list, AutoPlayTrack 2, nothing
            // plays.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() == true
                        || (audioService.isPaused() && !isPlaylistPlaying)) {
                    // We only start the stopped service, or the paused one if it's playing a different list.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method ends here; a pending one follows the same
                // rule with row 0.
                if (autoPlayPending == false) {
                    return;
                }

                boolean isPlaylistPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() == true
                        || (audioService.isPaused() && !isPlaylistPlaying)) {
                    // We only start the stopped service, or the paused one if it's playing a different list.
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;

        }
    }

    /**
     * This method is called when the user clicks a track in the list.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        // Track this Event
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * This method returns the Activity Title string to use for analytics.
     *
     * @return The title of this activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504114_activity_title);
    }

    /**
     * This method returns the Activity type string to use for analytics.
     *
     * @return "Audio" for this class.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return dialogHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * This method indicates if we use the Toolbar.
     *
     * @return true because we use the Toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Yields audio_event: the lower-cased type followed by the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    private void stopTitleBlink() {
        // Only a known current-time view is reset, and it is left visible once the blink stops.
        if (titleBlinker != null && currentTimeView != null) {
            // Stop blinking
            titleBlinker.stop();

            // Leave the time visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even without a view, because saved state and the stop handling
        // compare against it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTimeStr) {
        // The view is looked up once and cached; without it the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeStr);
        }
    }

    private void setTotalTime(String totalTimeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity file used by getPreferences; it
        // holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences(
                "com.almevio.mamamookpop.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Try the backing store
        SharedPreferences preferences = getPrefs();
        // With preferences present, the stored name (default OFF) decides; valueOf returns a
        // constant or throws for an unknown name, so the playlist and service fallbacks run only
        // when no preferences object exists.
        if (preferences != null) {
            String repeatModeStr = preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null) {
            // Try this activity's playlist first
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Try the backing store
        SharedPreferences preferences = getPrefs();
        // Same lookup as getRepeatMode with PLAYLIST_MODE, defaulting to SEQUENTIAL.
        if (preferences != null) {
            String shuffleModeStr = preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        if (shuffleMode == null) {
            // Try this activity's playlist first
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int iconColor;
            Drawable repeatDrawable;

            // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon, ALL_TRACKS
            // the plain icon; the final filter call gives the two active modes primaryColor.
            switch (repeatMode) {
                case OFF:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    iconColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    iconColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = primaryColor;
                    break;

                default:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatDrawable);
                    iconColor = secondaryColor;
                    break;
            }

            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int iconColor;
            Drawable shuffleDrawable;

            // SHUFFLE keeps whatever icon is already set and only changes its color to
            // primaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleDrawable);
                    iconColor = secondaryColor;
                    break;

                case SHUFFLE:
                    iconColor = primaryColor;
                    break;

                default:
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleDrawable);
                    iconColor = secondaryColor;
                    break;
            }

            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode is applied to the service, the local playlist and the indicator, then stored; a
        // null or empty toastText, as passed from the options menu, shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the mode to backing store
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit stores synchronously, so an immediate getRepeatMode reads the new value.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Switching to SHUFFLE reorders the local list; SEQUENTIAL only sets the mode here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's list gets the same mode and is reshuffled unless hasSameOrder reports that
        // it already follows the local list's order, so both keep one play order.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist unless it already has our playlist's order
                if (playlist != null
                        && servicePlaylist.hasSameOrder(playlist)) {
                    // Maintain the existing playing order
                } else {
                    // Re-order the service playlist
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the mode to backing store
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // PLAYLIST_MODE holds the shuffle mode name that getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void loadPlaylist(long maxPlaylistAge) {
        // The PlaylistManager loads the playlist and calls us back with it.
        Intent loadIntent = new Intent(
                "com.almevio.mamamookpop.Audio504114.PlaylistManager.action.LOAD",
                null, this, Audio504114_PlaylistManager.class);

        // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; maxPlaylistAge
        // is in milliseconds, 0 or 86400000 from the callers here.
        loadIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504114_playlist.json");
        loadIntent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxPlaylistAge);

        startService(loadIntent);
    }

    /**
     * This method fills in the track info from the Shoutcast metadata and shows the track info dialog.
     *
     * @param item     The AudioItem the info is for.
     * @param metadata The Shoutcast metadata, or the empty metadata.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Discard the parse task
        metadataTask = null;
        // The request fields are cleared on the calling thread; everything touching dialogs is
        // posted to uiHandler.
        pendingTrackItem = null;

        if (uiHandler == null) {
            return;
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Close our progress dialog
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);

                    // Check there is some metadata
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        // No metadata, or the empty value compared by reference with
                        // ShoutcastMetadata.empty(), leaves the plain title and an empty stream
                        // section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Lines are joined with the system line separator. Example: item title
                        // Radio and song Tune give Radio, a blank line, then Tune.
                        String lineSep = System.getProperty("line.separator");

                        // Build the strings for the dialog
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSep
                                    + lineSep
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int statusStrId;
                        // Any non-zero status counts as online.
                        if (metadata.status != 0) {
                            statusStrId = R.string.metadata_status_online;
                        } else {
                            statusStrId = R.string.metadata_status_offline;
                        }
                        String statusStr = getString(statusStrId);

                        // The listener, peak, maximum and bitrate values fill format strings, and
                        // the status plus these four are joined one per line.
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);

                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);

                        String maxListeners = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);

                        String bitRateStr = getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                        trackInfoShoutcast = statusStr + lineSep
                                + currentListeners + lineSep
                                + peakListeners + lineSep
                                + maxListeners + lineSep
                                + bitRateStr;
                    }

                    // Tag fields are cleared so values from an earlier file lookup do not appear
                    // in a stream's dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(DIALOG_SHOUTCAST_TRACK_INFO);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished track info lookup and its pending item.
     */
    void clearTrackInfoRequest() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /**
     * Shows the next track info dialog from its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * This method checks whether the given address differs from the last bad one.
     */
    private boolean isHtmlChanged(String html) {
        // Example: with lastBadHtml set to address A, isHtmlChanged(A) is false and
        // isHtmlChanged(B) is true; a null address is always false.
        return html != null
                && !html.equals(lastBadHtml);
    }

    /**
     * This method checks if the AudioService is currently playing this playlist.
     * We use it to determine if we should show all the buttons.
     *
     * @return true if we are playing this playlist.
     */
    private boolean isServicePlayingPlaylist() {
        // False when either side is missing; otherwise isSamePlaylist between the local list and
        // the service's list decides.
        boolean result = audioService != null && playlist != null;
        if (result) {
            Playlist audioPlaylist = audioService.getPlaylist();

            result = playlist.isSamePlaylist(audioPlaylist);
        }

        return result;
    }

    /**
     * This method hands a new playlist to the AudioService, keeping the service's current track.
     *
     * @param newServicePlaylist The new playlist.
     */
    private void syncServicePlaylist(Playlist newServicePlaylist) {
        // With no service playlist the new list is handed over directly. With one, the service
        // keeps its own list unless it isEqualTo the local list or isSamePlaylist matches the new
        // one.
        if (audioService != null && newServicePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Is the service playlist this playlist?
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newServicePlaylist)) {
                        return;
                    }

                    // Lists are equivalent, but may have changed order,
                    // so map the service's current track into the new order.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is searched in the new list by item, then by URI.
                    // Example: index -1 and the item sits at row 2 of the new list, so row 2
                    // becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // First try the item itself
                            index = newServicePlaylist.indexOf(audioItem);
                            if (index == -1) {
                                // Try the URI
                                index = newServicePlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index outside the new list, including -1, leaves the new list's current
                    // index unchanged.
                    if (newServicePlaylist.isValidIndex(index)) {
                        newServicePlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state before it is handed over.
                newServicePlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newServicePlaylist);
            audioService.resumePosition = 0;
        }
    }

    private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
        // True only for a non-empty name whose cached path exists as a file.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    private String buildNowPlayingText(AudioItem aiI) {
        // Builds Title (Album, Artist, Year) with missing parts skipped, then a space and the URI
        // for remote items; without a title only the URI is used. Example: Song with artist Band
        // and year 1999 gives Song (Band, 1999). The phrase is always wrapped in listening_to,
        // even when empty.
        String phraseToShare = "";
        if (aiI != null) {
            String itemTitle = aiI.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String infoStr = itemTitle;
                String itemAlbum = aiI.album;
                String itemArtist = aiI.artist;
                String itemDate = aiI.year;
                boolean validAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean validArtist = itemArtist != null && itemArtist.length() > 0;
                boolean validDate = itemDate != null && itemDate.length() > 0;
                if (validAlbum || validArtist || validDate) {
                    infoStr = infoStr + " (";
                    if (validAlbum) {
                        infoStr = infoStr + itemAlbum;
                        if (validArtist) {
                            infoStr = infoStr + ", " + itemArtist;
                        }
                        if (validDate) {
                            infoStr = infoStr + ", " + itemDate;
                        }
                    } else if (validArtist) {
                        // Artist and perhaps date
                        infoStr = infoStr + itemArtist;
                        if (validDate) {
                            infoStr = infoStr + ", " + itemDate;
                        }
                    } else if (validDate) {
                        // Date ONLY
                        infoStr = infoStr + itemDate;
                    }
                    infoStr = infoStr + ")";
                }

                // Add the link
                if (aiI.isRemote()) {
                    if (infoStr.length() > 0) {
                        infoStr = infoStr + " ";
                    }
                    infoStr = infoStr + aiI.uri;
                }

                phraseToShare = infoStr;
            } else {
                // Check if we at least have a link
                if (aiI.uri != null && aiI.uri.length() > 0) {
                    phraseToShare = aiI.uri;
                }
            }
        }

        return getString(R.string.listening_to, phraseToShare);
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android 6.0 there is no separate write settings grant, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void requestWriteSettings(int type, int trackIndex) {
        // Save the settings required if permission granted
        pendingPermissionType = type;
        // The request is parked before asking, because the answer arrives later in
        // onActivityResult.
        pendingTrackIndex = trackIndex;

        // Question the user
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the screen that allows changes to system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen for this package opens with code 50, handled in
                        // onActivityResult.
                        intent.setData(Uri.parse("package:com.almevio.mamamookpop"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // No button clicked (or cancelled)
                        pendingPermissionType = -1;
                        // Declining or dismissing drops the parked request.
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // No button clicked
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private void requestStorageAndApply(int type, int trackIndex) {
        // Save the settings required if permission granted
        pendingPermissionType = type;
        // The request is parked first because a permission prompt answers later in
        // onRequestPermissionsResult.
        pendingTrackIndex = trackIndex;

        int permissionCheck = PackageManager.PERMISSION_GRANTED;

        // Check WRITE_EXTERNAL_STORAGE permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionCheck = PackageManager.PERMISSION_DENIED;
        }

        // Without storage permission the request stays parked: a rationale dialog asks before
        // prompting, or the prompt appears at once, in both cases using the type as request code.
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {

            // Check for permission rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show permission rationale
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio504114.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // No button clicked (or cancelled)
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // No button clicked
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);

            } else {
                // Request permission from user
                String[] requestedPermissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, requestedPermissions,
                        pendingPermissionType);
            }

            return;
        }

        // With permission already granted the sound is applied now and the parked request cleared;
        // a type outside 1 to 3 applies nothing.
        switch (type) {
            case REQUEST_RINGTONE_WRITE_EXTERNAL_STORAGE_CODE:
                applyRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_WRITE_EXTERNAL_STORAGE_CODE:
                applyRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_WRITE_EXTERNAL_STORAGE_CODE:
                applyRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clear the pending request
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // cancelling goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this playlist, and play shows in every other
        // case; exactly one of the two is visible when both exist.
        boolean isCurrent = isPlaying && isServicePlayingPlaylist();
        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrent) {
                // Hide it
                playButton.setVisibility(View.GONE);
            } else {
                // Show it
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrent) {
                // Show it
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide it
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the previous one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyRingtone(int trackIndex, int ringToneType) {
        // Each failed precondition ends in a toast: no mounted external storage, no playlist, an
        // invalid row, a live stream, or a ringtone request on a device without telephony.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Check if we are trying to set a stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringToneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // check if we can actually set the item as a ringtone
                    if ((hasTelephony() || ringToneType != RingtoneManager.TYPE_RINGTONE)) {
                        // Start the service to set it in the background
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE", ringToneType);

                        startService(intent);

                    } else {
                        // The user can't set Ringtones on this device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            // We can't actually write a sound file when there is no external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringToneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        boolean has = true;
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        TelephonyManager TM = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (TM != null) {
            if (TM.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // this is a pure wifi device
                has = false;
            }
        }

        return has;
    }

    private String getTypeLabel(int toneType) {
        int typeStrId = 0;

        // Only the three RingtoneManager types map to labels; any other value throws
        // IllegalArgumentException.
        switch (toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStrId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStrId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStrId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }

        return getString(typeStrId);
    }

    /**
     * This method handles the click event for our indicators and player buttons.
     *
     * @param view The View on which the click occurred.
     */
    @Override
    public void onClick(View view) {
        // Every control sends its clicks here and is told apart by view id.
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            // Play hands the local playlist to the service and starts at its current index, sent
            // as is even when it is -1; a null playlist sends 0.
            if (audioService != null) {
                // Tell the AudioService to play this playlist
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", index);

                playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);

                this.startService(playIntent);

                // Track this Event
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                this.startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // Short-circuit if we are playing this playlist
            if (isServicePlayingPlaylist()) {
                // When the service plays this list it steps back itself; otherwise only the local
                // list's cursor moves and the rows redraw, with no playback started.
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                this.startService(intent);
                return;

            }

            if (playlist != null) {
                playlist.previous();

                // Let the adapter know the play state need to show the correct icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Short-circuit if we are playing this playlist
            if (isServicePlayingPlaylist()) {
                // Advance to the next track
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                this.startService(intent);

                return;
            }

            if (playlist != null) {
                // Same rule as previous: without the service on this list only the cursor moves,
                // with a manual advance reason.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Let the adapter know the play state need to show the correct icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * This task brings the cache states of the playlist's tracks in line with the
     * cached files and the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread on the activity's playlist and services as read at its start. For
         * each track known to the cache, it corrects the stored flag against the file on disk,
         * starts queued downloads when allowed, and marks stale PLAYING or STREAMING entries
         * STOPPED. The current track of a list being played gets PLAYING, STREAMING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are copied once, so a service unbound or a playlist replaced during the
            // run does not switch objects mid-loop; the loop still checks isCancelled before each
            // track.
            Playlist currentPlaylist = playlist;
            AudioCacheService cacheService = audioCacheService;
            AudioService service = audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // storageReady decides whether a cached file may count as present; downloadAllowed
                // decides whether queued downloads start.
                boolean storageReady = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (service != null) {
                    // Play states are set only when the service plays this playlist; for another
                    // list every PLAYING or STREAMING entry is reset and no track gets a play
                    // state.
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A track flagged downloaded whose file is gone, or with storage
                                // disabled, loses the flag. A track in state DOWNLOADED without
                                // the flag gains it when the file exists; otherwise its state
                                // returns to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloadable non-stream tracks start downloading when
                                // auto download is on.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this playlist is marked STOPPED.
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped service leaves its entry as it
                                // is.
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flag is reconciled; continue skips
                    // marking a change when nothing needed correcting.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFilePresent(cacheService, cacheItem.fileName)) {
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
            }
            // The Boolean result tells onPostExecute whether rows need redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only after a run that was not cancelled and changed something.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
