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
 * Activity that routes the control buttons through onClick and receives the playlist adapter's
 * item click and context menu callbacks; refreshPlaylistView hands this instance to the adapter
 * for those roles.
 */
public class Audio504118 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Text last passed to setTrackTitle, kept even when no title view exists; it is saved in the
     * instance state and compared with the no_track string to decide whether a title should be
     * replaced or blanked.
     */
    private String statusText;

    /**
     * Playlist shown in the list; it stays null while the manager service is still loading, and is
     * replaced by the service's own instance when both describe the same playlist, so index and
     * state are read from one object.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Looked up again by refreshPlaybackUi and set to null in onStop, so a null value means the
     * screen is stopped or the layout has no seek bar; position updates are skipped while it is
     * null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One toast reused by showToast, so quick taps on shuffle or repeat replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Active tint for the playback buttons, title and time texts, and for the shuffle and repeat
     * indicators when their mode is on; applyToolbarTheme recomputes it.
     */
    private int shuffleIconColor = 0xDFFFFFFF;
    /**
     * Inactive tint, derived from the active tint in applyToolbarTheme, used for the shuffle and
     * repeat indicators when their mode is off.
     */
    private int repeatIconColor = 0xDFFFFFFF;
    /**
     * A value of -1 means not yet resolved; onCreate fills it from ThemeColors.getDefaultColor,
     * and both share paths pass it to ThemeColors.getLabel when there is nothing else to describe.
     */
    int defaultIconId = -1;     // Launcher icon to use for sharing
    /**
     * True when the track arrays have to be expanded by the playlist manager; it decides whether
     * the playlist is loaded, saved on stop and refreshed through that service, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Read in onCreateOptionsMenu to decide whether the refresh item stays in the menu; saved and
     * restored with the instance state.
     */
    private boolean refreshActionNeeded;    // We have a refresh action

    /**
     * Set from the binder in the connection callback; onServiceDisconnected clears only
     * serviceBound and leaves this reference, and onDestroy sets it to null.
     */
    private AudioService audioService;
    private CacheHandle cacheCallback;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * serviceBindRequested stops onStart and playTrackAt from issuing another bindService while a
     * bind still waits for onServiceConnected; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private TextView trackTitleView;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, to be started once both
     * service and playlist are available; -1 means none, and it is set back to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true and no index is waiting, track 0 is started under the same conditions once the
     * service connects or the playlist view refreshes; it is cleared after use.
     */
    private boolean autoPlayPending;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index held while a permission
     * dialog or the settings screen is open; -1 in either field means nothing is waiting.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionValue = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title and type strings below identify this screen to the analytics code of the base
        // class.
        return getString(R.string.Audio504118_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is answered by the static ParentChecker shared by all instances, using the
        // key "material".
        return sharedListenerState.isReachable(this, "material");
    }

    private static String getEventName()
    {
        // Lower-cases the type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the base class sets the content view, the stub is inflated before
        // any control is looked up, and the playlist is created or requested only after the
        // recycler view has its layout manager.
        super.onCreate(savedInstanceState);

        // Obtained before onStart runs, which registers all four receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504118_activity_title);

        // The controls are inflated from a stub; leaving the inflated id as NO_ID keeps whatever
        // id the music_controls layout gives its root, which later lookups by id depend on.
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsViewStub != null)
        {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsViewStub.inflate();
            if (musicControls == null)
            {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the null checks let a reference found earlier be reused.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Each control present in the layout sends its clicks to onClick, which tells them apart
        // by view id; a control missing from the layout is simply skipped.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since it is used here and in many handlers
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; a value other than -1 is left as it is.
        if (defaultIconId == -1)
        {
            defaultIconId = ThemeColors.getDefaultColor(this);
        }

        // True when track info state came back from a saved state; it decides which age limit is
        // passed to the playlist load below.
        boolean restoredSavedInstanceState;
        if (savedInstanceState != null)
        {
            // ShowingTrackInfo records an open track info dialog; an unfinished lookup, shown by a
            // saved pending item, also counts as restoring.
            restoredSavedInstanceState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredSavedInstanceState;
            // The URL whose status page failed before survives recreation, so hasChangedHtml keeps
            // refusing to query it again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoredSavedInstanceState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Scroll offset of the description, applied by onPrepareDialog when the info dialog is
            // shown again; 0 when none was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // A true value means a refresh was running before the menu existed;
            // onCreateOptionsMenu then starts the progress display again.
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoredSavedInstanceState = false;
        }

        // Auto-play extras are only read on a fresh start, so recreating the activity after a
        // rotation does not start the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading, playlist stays null here and arrives later through
        // PlaylistManagerReceiver.
        if (!Audio504118_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504118_track_types, R.array.Audio504118_track_files);
            if (playlistExpandable)
            {
                // Only expandable playlists get the refresh action; the load request below answers
                // later with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                refreshActionNeeded = true;
                // Load playlist in background service; a saved playlist may be at most a day old
                // unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoredSavedInstanceState ?
                        86400000L : 0L);
            }
            else
            {
                // Tracks that need no expansion are built synchronously from the resource arrays
                // and shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Asset folder holding the tracks; expandPlaylist and the asset lookup in
                // onPrepareDialog use the same path.
                expander.folder = "Audio504118/playlist_944053_495624_504118";
                // addTracks returns the expander that is configured further; shuffle and repeat
                // modes come from the stored preferences so the list starts in the user's last
                // mode.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio504118_track_files,
                        R.array.Audio504118_track_titles,
                        R.array.Audio504118_track_descriptions, R.array.Audio504118_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, the same id expandPlaylist gives its
                // playlist.
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is recomputed; after
            // recreation the restored flags are kept instead.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504118_track_types, R.array.Audio504118_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // An expansion already under way shows the refresh progress, which waits for the menu
            // item if the menu is not created yet.
            if (Audio504118_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // The display rotation at creation is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take its colors from the toolbar theme attribute instead
        // of a swatch color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a player type changed elsewhere applies when the user comes back.
        streamType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE starts the service if needed; the binding completes later in
        // audioServiceConnection, which is where this screen's playlist is handed to the service.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.almevio.mamamookpop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection merges the shared cache file and
        // starts CacheSyncTask.
        if (!cacheServiceBound)
        {
            bindService(new Intent("com.almevio.mamamookpop.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets it to null, so every start and stop pair registers each receiver
        // once.
        if (audioServiceReceiver == null)
        {
            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.broadcast.STATE_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.POSITION_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.TRACK_CHANGED");
            filter.addAction("com.almevio.mamamookpop.broadcast.ERROR");
            // All of an intent's categories must appear in the filter, so broadcasts with no
            // category or only the default category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            // Cache broadcasts: downloaded, already cached, deleted, status change and error.
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.DELETED");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            // Results of SetRingtoneService: sound set, or error.
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.mamamookpop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.Audio504118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.mamamookpop.Audio504118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.mamamookpop.Audio504118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.mamamookpop.Audio504118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.mamamookpop.Audio504118.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs now with whatever service reference is held and again from onServiceConnected once
        // the binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Tells the base class to set up its toolbar for this screen.
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list's scroll row and the playlist state are stored on every pause, so
        // refreshPlaylistView can scroll back after recreation.
        savePlaylistPosition();

        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is recreated for a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are written to their file on stop, unless the manager reports a
        // save already running.
        if (playlistExpandable && !Audio504118_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The sync task reads playlist and service fields from a background thread, so it is
        // cancelled before the services are unbound and the fields change.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // audioCacheService is set to null, so cache actions taken afterwards fall back to intents
        // sent through startService.
        if (cacheServiceBound)
        {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so they are looked up again after a restart; a null title
        // view also makes refreshPlaybackUi fetch the title from the service.
        trackTitleView = null;

        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // An unfinished track info lookup is cancelled so it does not post its result to a
        // destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        // Coming back to an expandable playlist, the manager's recorded status picks the next
        // step: EXPANDED expands the tracks again, SAVED reloads the file with a one-day limit,
        // and other statuses leave the playlist as it is.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio504118_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                // Load playlist in background service
                startPlaylistLoad(86400000L);
            }
        }
    }

    /*
     * Setup theme-dependent icons
     */
    private void applyToolbarTheme(int toolbarColor)
    {
        // The parameter hides the toolbarColor field; -1 takes the text color of the toolbar
        // theme, and any other value becomes the active tint directly.
        if (toolbarColor == -1)
        {
            // No toolbar color given, so use our own toolbar theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A zero theme id is treated as missing and keeps the active tint from before.
            if (themeId != 0)
            {
                shuffleIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            shuffleIconColor = toolbarColor;
        }

        // The inactive tint starts equal to the active tint and is dimmed through
        // ThemeUtils.getInactiveColor only when the toolbar theme resolves.
        repeatIconColor = shuffleIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            repeatIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), shuffleIconColor);
        }

        // No menu items for music control buttons, so change their icon colors now

        ImageView playView = (ImageView)findViewById(R.id.play);
        // Playback buttons, title and time texts take the active tint; the shuffle and repeat
        // indicators get the inactive one until their update methods tint them by mode.
        if (playView != null)
        {
            playView.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(shuffleIconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(shuffleIconColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(shuffleIconColor, PorterDuff.Mode.SRC_IN);
        }

        // These two indicators may be tinted again by updateShuffleIndicator and
        // updateRepeatIndicator, which pick the tint from the current mode.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(repeatIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(shuffleIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 means no swatch, so the controls keep their background, while text tints
        // are still reapplied from textColor, which can itself be -1 and fall back to the theme.
        if (color != -1)
        {
            toolbarColor = color;
            // The cast expects the inflated controls root to be a LinearLayout carrying the
            // music_controls id.
            LinearLayout musicControls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Shows either play or pause; a playing service only shows pause when it plays this screen's
     * playlist, otherwise play is offered.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Exactly one of the two buttons is visible afterwards, when both exist in the layout.
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance is read from the binder's serviceReference; this and the
            // playback connection both cast the binder to ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            // The general audio_cache.dat entries are merged before this screen's own cache file
            // becomes current, and only then does CacheSyncTask compare the playlist against the
            // cache.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio504118_cache.dat");
            // A new task is created for each connection, since an AsyncTask instance can only
            // execute once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioCacheService keeps its last value here; onStop is where it is set to null.
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    /**
     * True for a non-null URL other than the one recorded as failing; with lastBadHtml holding URL
     * X, X gives false and any other URL gives true, so a failed status page is not queried again.
     */
    private boolean hasChangedHtml(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * A null service, null path or empty path counts as unavailable; otherwise the cache service
     * maps the path to a file and the file must exist on disk.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String path)
    {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getCachedFilePath(path)).exists();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The checks below allow the reference read from the binder to be null.
            audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first, against the service's current playlist, before
            // this screen's playlist is possibly handed over.
            refreshPlaybackUi();

            // A paused service playing this playlist starts the blinking time, matching what a
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            // Make sure service is playing our playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this playlist with resume position zero and
                // auto-resume turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // When the service already holds the same playlist, its instance replaces the
                    // local one and the adapter switches to it, so current index and playback
                    // state come from one object.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A waiting auto-play index takes priority over the auto-play flag; both are
                // cleared after use so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences once the service is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService still refers to the old instance.
            serviceBound = false;
        }
    };

    /**
     * True only when a service reference and a playlist exist and Playlist.isSamePlaylist matches
     * them; broadcast handling, seeking and the previous and next buttons depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks index as current locally, fetches the item through the adapter and, when a service is
     * known, gives it this playlist and starts the play action with that index, so the index is
     * read against the right playlist.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        // Without an adapter item or service reference nothing is sent, although the local current
        // index has already moved.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // The action string comes from the service, so the intent targets the service class
            // with that action and a TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes the next refresh take the now-playing text from the
            // service.
            trackTitleView = null;
            // Make sure we are bound to service, then refresh UI
            if (!serviceBound)
            {
                // When not bound, the same intent is used to bind; the connection callback then
                // refreshes the controls instead of this method.
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
        {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // The menu item id carries the playlist index and the group id picks the action (6 track
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            // A null item still gets the sound and share entries, but with a generic header and no
            // track info entry.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony-capable device, as reported by
            // hasTelephony.
            if (showRingtoneOption && hasTelephony())
            {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption)
            {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption)
            {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption)
            {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records type and index before checking permission so the permission callback or the
     * explanation dialog can find them; with storage permission already granted the sound is
     * applied at once and the record is cleared.
     */
    private void requestStorageAndSetAs(int type, int index)
    {
        pendingPermissionRequest = type;
        pendingPermissionValue = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the explanation dialog comes first and its OK
            // button issues the request with pendingPermissionRequest as request code; Cancel, any
            // other button or a dismissal clears the record.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why we need to save files
                String question = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                        .requestPermissions(Audio504118.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancel
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                    }
                };

                Dialog dlg = new AlertDialog.Builder(this)
                            .setMessage(question)
                            .setPositiveButton(android.R.string.ok, clicker)
                            .setNegativeButton(android.R.string.cancel, clicker)
                            .setOnCancelListener(cancel)
                            .create();

                dlg.show();
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // The type doubles as request code, so 1, 2 and 3 map to the same RingtoneManager
            // types here and in onRequestPermissionsResult; other values set nothing.
            switch (type)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the immediate path so a later permission result does not reuse them.
            pendingPermissionRequest = -1;
            pendingPermissionValue = -1;
        }
    }

    /**
     * Shows an explanation and, on OK, opens the system screen for the write-settings permission;
     * onActivityResult with request code 50 then continues into requestStorageAndSetAs with the
     * stored type and index.
     */
    private void requestWriteSettingsAndSetAs(int soundFileType, int index)
    {
        pendingPermissionRequest = soundFileType;
        pendingPermissionValue = index;

        // Explain to the user why we need to write settings
        String question = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS opens the settings page for the package
                        // given in the data URI.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.almevio.mamamookpop"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // Cancel
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        };

        showConfirmDialog(question, clicker, cancel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the settings screen result is handled here; canWriteSettings is checked again
        // instead of relying on resultCode, and a refusal clears the stored request.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both values must still be set, since a cancelled dialog clears them.
                if (pendingPermissionRequest != -1 && pendingPermissionValue != -1)
                {
                    requestStorageAndSetAs(pendingPermissionRequest, pendingPermissionValue);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // requestCode is the sound type given to requestPermissions; an empty grantResults array,
        // which is delivered when the request is interrupted, counts as denied.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed on to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check, so writing settings counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Checks storage, playlist, index and track type in turn, showing a toast for the first
     * failure, and otherwise passes the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService.
     */
    private void setAsSound(int index, int ringtone)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    // Live streams cannot be saved as a sound; the toast names the chosen sound
                    // type through getSoundTypeName.
                    if (!item.type.isLiveStream())
                    {
                        // Ringtones are refused on devices without telephony, while notification
                        // and alarm sounds still go through.
                        if (!hasTelephony() && ringtone == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Set as ringtone, notification sound, or alarm sound
                            Intent intent = new Intent(Audio504118.this, SetRingtoneService.class);
                            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE", ringtone);
                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtone)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // !MEDIA_MOUNTED
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtone)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException;
     * callers here pass only those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
     * the drawable, tint it inactive and return early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int iconTint;
            switch (playlistMode)
            {
                case SHUFFLE:
                    iconTint = shuffleIconColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(repeatIconColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(iconTint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local and service playlists, redraws the indicator, stores the mode
     * name in preferences and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reorders the local playlist at once.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is shuffled only when there is no local playlist or its
                // order differs from it, so a shared or already matching order is not shuffled a
                // second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously; getShuffleMode reads this key back, so preferences
                // are where the mode is kept.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int iconTint;
            switch (repeatMode)
            {
                default:
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconTint = repeatIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconTint = shuffleIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatView.setColorFilter(primaryColor);
                    iconTint = shuffleIconColor;
                    break;
            }
            repeatView.setColorFilter(iconTint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service through setRepeatMode, then to the local playlist, the
     * indicator and the preferences, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; one Toast is created on first use and later calls only
     * change its text and show it again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Inflated view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog and saved across recreation; showTrackInfo sets them
     * for stream and fallback lookups, and an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be on screen; showTrackInfo sets it and the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched; it is saved across recreation, where its presence tells
     * onCreate a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * Flipped on every blink tick to alternate the current time between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the thread that constructs the activity, the main thread, so posted runnables
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Volatile so a write from a task callback on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    private boolean retainingInstance;

    /**
     * Clears the pending lookup and posts the dialog work to the handler, so it can be called from
     * a task callback; the runnable removes the progress dialog, fills the info fields and shows
     * TRACKINFO_DIALOG.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);

                    String shoutcastInfo = "";
                    // A metadata object other than the one returned by empty(), compared by
                    // reference, adds the song and status lines; null or empty() leaves only the
                    // item title.
                    if (metadata != null &&
                            metadata != ShoutcastMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // The current song, when present, goes below the item title after a blank
                        // line made of two line separators.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Status, listeners, peak, maximum and bitrate each take one line, and the
                        // status line reads online when status is non-zero.
                        shoutcastInfo = getString(
                                metadata.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll resets so the new dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the running track info lookup and its item, so a rotation does not restart it.
     */
    void clearTrackInfoRequest()
    {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * The next track info dialog opens scrolled to the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACKINFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Switches for the context menu entries and the toolbar share button; all start enabled.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareButton = true;

    int lastRotation = -1;

    /**
     * Handles playback broadcasts; all of them are ignored unless the service plays this screen's
     * playlist, so playback started from another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.almevio.mamamookpop.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateString = intent.getStringExtra("com.almevio.mamamookpop.extra.STATE");
                intent.getIntExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing extra or a name that is not a PlaybackState.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateString);
                switch (playerState)
                {
                    // Preparing shows the pause button and resets the position display to zero
                    // before the duration is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                    {
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // here.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // Get rid of track title text when stopped
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            // The no_track placeholder is kept; any other title is blanked once
                            // playback stops.
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing triggers a full refresh, which also sets the duration and restarts
                    // the one-second position updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the per-track indicators follow the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.almevio.mamamookpop.broadcast.POSITION_CHANGED".equals(action))
            {
                // Updates are skipped while no seek bar is held; the same position drives the bar
                // and the time text.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.almevio.mamamookpop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else
            if ("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; non-empty text while the service is
                // stopped is blanked unless the current title is null or already the placeholder.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)  // Show blank if stopped
                {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else
            if ("com.almevio.mamamookpop.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes
            }
            else
            if ("com.almevio.mamamookpop.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * Static, so all instances share one parent reachability checker.
     */
    private static AndromoActivity.ParentChecker sharedListenerState = new AndromoActivity.ParentChecker();

    /**
     * Attaches or updates the adapter, scrolls to the saved first row, then performs any waiting
     * auto-play, since this is the point where a playlist becomes available.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as context and as the adapter's click and context menu
            // callbacks; a later call only swaps the playlist in the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio504118));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row stored by savePlaylistPosition; 0 when
            // nothing was stored.
            int lastKnownFirstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(lastKnownFirstItem);
            }
        }

        if (playlist != null && audioService != null)
        {
            // A waiting index starts playback only when the service is stopped, or paused on
            // another playlist, so running playback is left alone; the index is dropped either
            // way.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without the auto-play flag the method ends here and leaves the flag untouched.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    // Play gives this screen's playlist to the service and starts it at the
                    // current index, 0 without a playlist, so pressing play while another playlist
                    // is active switches to this one.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // With the service on this playlist, previous and next go to the service;
                    // otherwise only the local current item moves and the list redraws, or a toast
                    // reports that there is no playlist.
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else
                    if (playlist != null)
                    {
                        // Just re-position the current item
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else
                    if (playlist != null)
                    {
                        // Just re-position the current item
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    {
                        // Toggles between the two shuffle modes, reading the current one from
                        // preferences and announcing the new one in a toast.
                        Playlist.ShuffleMode mode = getShuffleMode();
                        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        {
                            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        }
                        else
                        {
                            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    }
                    break;
                case R.id.indicator_repeat:
                    {
                        String message;
                        Playlist.RepeatMode mode = getRepeatMode();
                        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                        // step announced in a toast.
                        switch (mode)
                        {
                            case OFF:
                                mode = Playlist.RepeatMode.ONE_TRACK;
                                message = getString(R.string.repeating_current_song);
                                setRepeatMode(mode, message);
                                break;
                            case ONE_TRACK:
                                mode = Playlist.RepeatMode.ALL_TRACKS;
                                message = getString(R.string.repeating_all_songs);
                                setRepeatMode(mode, message);
                                break;
                            case ALL_TRACKS:
                                mode = Playlist.RepeatMode.OFF;
                                message = getString(R.string.repeat_is_off);
                                setRepeatMode(mode, message);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Set when the cache connection completes and cleared in onStop; onStart only binds again
     * while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Alternates the current time between visible and invisible while playback is paused;
     * showCurrentTime stops it and leaves the time visible.
     */
    private AutoHideBlinker blinkTimer =
            new AutoHideBlinker(new Runnable()
            {
                @Override
                public void run()
                {
                    if (timeCurrentView != null)
                    {
                        if (blinkVisible)
                        {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service position and reposts itself through the seek bar every second while
     * playing, so the chain ends by itself once playback stops or the seek bar is dropped.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // -1 means no position; the bar receives -1, which a progress bar clamps to its
                // minimum, while the text shows zero.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looks the view up on first use and keeps it; nothing is shown when the layout lacks it.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stops blinking only after the time view has been looked up; while it is null the blinker
     * keeps running.
     */
    private void showCurrentTime()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * Rebuilds the controls from the service: with this playlist active it sets duration, title,
     * position, seek listener and poller, otherwise it shows a disabled seek bar, zero times and
     * the no_track title.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call; with no seek bar in the layout nothing else is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded())
            {
                // The duration becomes the seek bar maximum, so a dragged progress value can be
                // passed straight to seekTo.
                int seekMax = audioService.getDuration();
                seekBar.setMax(seekMax);
                // Get the track title from the service unless we already show one
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    // The service's title replaces the shown one only when no title view is cached
                    // or the title is null or the placeholder, so a title set by a broadcast is
                    // kept.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1)
                {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                }
                else
                {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Starts the one-second position poller while playback is running.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // A new listener on each refresh; only drags by the user seek, and only while the
            // service still plays this playlist, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // We are stopped, or not our playlist - dummy up the UI
            seekBar.setEnabled(false);
            // Clearing the progress and resetting the texts leaves a stopped-looking control bar
            // even when another playlist plays.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cache broadcasts are received but change nothing on this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * OK and Cancel share one click listener that tells them apart by the button argument; back
     * presses and outside touches reach the cancel listener.
     */
    private void showConfirmDialog(String question,
            DialogInterface.OnClickListener clicker,
            DialogInterface.OnCancelListener cancel)
    {
        Dialog dlg = new AlertDialog.Builder(this)
                            .setMessage(question)
                            .setPositiveButton(android.R.string.ok, clicker)
                            .setNegativeButton(android.R.string.cancel, clicker)
                            .setOnCancelListener(cancel)
                            .create();

        dlg.show();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both results are received without any visible reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to report
            }
            else
            if ("com.almevio.mamamookpop.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to report
            }
        }
    }

    /*
     * Hands the loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens without a service or playlist; when the service has no playlist, the
        // loaded one is set directly with resume position zero.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The comparison is with the playlist field, which both callers set to
                // loadedPlaylist just before, so the index matching below runs only when the
                // service's playlist is a different object from it.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        // A service busy with another playlist keeps it; this return also skips
                        // the setPlaylist call at the end.
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing; otherwise that item is searched in the loaded list by equality,
                    // then by URI, and -1 means not found.
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            servicePlaylistIndex = loadedPlaylist.indexOf(audioItem);
                            if (servicePlaylistIndex == -1)
                            {
                                servicePlaylistIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index not found or out of range leaves the loaded playlist's own current
                    // index.
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex))
                    {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The loaded playlist takes the service's playback state so rows show playing or
                // paused correctly.
                loadedPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Results of load, expand and save requests; the playlist itself is read from
     * Audio504118_PlaylistManager.getLastPlaylist(), so the broadcast only signals that it is
     * ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.almevio.mamamookpop.Audio504118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // See if the service knows about our playlist
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // isPlayingPlaylist, computed just above before the playlist is replaced, is true
                // when the service has no playlist or holds the one this screen showed, and then
                // the service receives the loaded one below; modes come from preferences so the
                // stored playlist cannot bring back older ones.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio504118_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again right away, with the modes just applied.
                    savePlaylist();
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else
            if ("com.almevio.mamamookpop.Audio504118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Without a usable saved playlist the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else
            if ("com.almevio.mamamookpop.Audio504118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See if the service knows about our playlist
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Unlike the load path no save is requested here, because expandPlaylist asks the
                // manager to save after expanding.
                Playlist loadedPlaylist = Audio504118_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stop refresh icon
                stopRefreshProgress();
            }
            else
            if ("com.almevio.mamamookpop.Audio504118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once saved
            }
            else
            if ("com.almevio.mamamookpop.Audio504118.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING gets a reaction,
                // ending the refresh progress started by expandPlaylist, and valueOf throws for a
                // name that is not a PlaylistStatus.
                String plugStatus = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS");
                if (plugStatus != null)
                {
                    // An error occurred.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(plugStatus);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String shareString = "";
                // With a loaded track the text is the now-playing line plus the URI of a remote
                // item; otherwise the playlist's current item is described through describeItem.
                if (audioService != null &&
                        audioService.isTrackLoaded())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareString = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (shareString.length() > 0)
                            {
                                shareString += " ";
                            }
                            shareString += currentItem.uri;
                        }
                    }
                }
                else
                if (playlist != null &&
                        playlist.getCurrentIndex() != -1)
                {
                    shareString = describeItem(playlist.getCurrentItem());
                }
                // With nothing to describe, the launcher label found through defaultIconId is
                // shared instead.
                if (shareString.length() == 0)
                {
                    // Use the launcher icon name as the app description
                    shareString = getString(R.string.listening_to,
                            ThemeColors.getLabel(Audio504118.this, defaultIconId));
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
            }
                result = true;
            break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The shuffle entries leave result false after acting, so the superclass also receives
            // the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries do nothing without a playlist and then fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.refresh:
                // Save playlist scroll position
                savePlaylistPosition();
                // The expanded playlist arrives later through PLAYLIST_EXPANDED, whose
                // refreshPlaylistView scrolls back to the row saved just before.
                expandPlaylist();
                result = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
            {
                // Stop current service
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            result = true;
            break;
        }

        // Items not handled here, or handled with a false result, go to the superclass.
        if (!result &&
            super.onOptionsItemSelected(item))
        {
            return true;
        }

        return result;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are playlist indexes; an id of -1 goes to the superclass untouched.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only opens the progress dialog; onPrepareDialog then starts the lookup for
        // pendingTrackItem.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }

        boolean logEvent = false;

        switch (groupId)
        {
            // For the three sound groups the write-settings permission is checked first, and
            // storage permission is handled afterwards in requestStorageAndSetAs.
            case 1:
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSetAs(1, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSetAs(1, index);
                    }
                }
                break;

            case 2:
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSetAs(2, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSetAs(2, index);
                    }
                }
                break;

            case 3:
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSetAs(3, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSetAs(3, index);
                    }
                }
                break;

            case 4:
                if (showShareOption)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String shareString = describeItem(audioItem);
                            if (shareString.length() == 0)
                            {
                                shareString = getString(R.string.listening_to,
                                        ThemeColors.getLabel(this, defaultIconId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            startActivity(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Builds a PendingIntent asking the audio service to play this index of this playlist
            // and has the cache service fire it once the download finishes; live streams and items
            // that cannot be downloaded are skipped.
            case 11:
                // Play in background once cached
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from NotificationIds.next,
                        // because pending intents that differ only in extras would otherwise be
                        // matched to the same one.
                        int requestCode = NotificationIds.next();
                        Playlist cachePlaylist = playlist;
                        String title = audioItem.title;

                        Intent playRequest = new Intent("com.almevio.mamamookpop.audio.action.PLAY", null, this, AudioService.class);
                        playRequest.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", index);
                        playRequest.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null)
                        {
                            playRequest.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        playRequest.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio504118_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playRequest.putExtra("com.almevio.mamamookpop.extra.TITLE", title);
                        }
                        // A service PendingIntent that loads the saved playlist file travels with
                        // the play request as an extra.
                        Intent loadIntent = Audio504118_PlaylistManager.createLoadIntent(this, "Audio504118_playlist.json");
                        playRequest.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                playRequest, 0);
                        // Without a PendingIntent the download is not started and a toast reports
                        // the failure.
                        if (playIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with autoplay set carries the same PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, playIntent);
                        }
                        else
                        {
                            // Command cache service to play when ready
                            Intent intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", true);
                            intent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        logEvent = true;
                    }
                }
                break;

            case 12:
                // Download only (queue it)
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloads are only queued for downloadable items that are not live streams,
                    // through the service when bound or an intent otherwise.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this does nothing.
            case 13:
                // Stop download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups start playback of the row.
            case 14:
            case 15:
                playTrackAt(index);
                logEvent = true;
                break;

            // Pause and stop apply only when the row is the current track of the playlist the
            // service plays; auto-resume is turned off first so the service does not resume on its
            // own.
            case 16:
                // Pause service
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop service
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewinding the current track seeks to zero and resets its cached progress; any other
            // row only has its cached progress reset, which needs the cache service, and the list
            // redraws when either happened.
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    }
                    else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // not bound.
            case 19:
                // Delete from cache
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Marks the entries matching the stored shuffle and repeat modes as checked each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenu = shuffleSubMenu.findItem(id);
                if (subMenu != null)
                {
                    subMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenu = repeatSubMenu.findItem(id);
                if (subMenu != null)
                {
                    subMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A preferences file with a fixed name, unlike getPreferences used for the scroll row, which
     * is tied to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.almevio.mamamookpop.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL; valueOf throws for a stored name that is
     * not a ShuffleMode, and the fallbacks below apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String resultString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(resultString);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same scheme for repeat, defaulting to OFF; the playlist and service are only asked when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String resultString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(resultString);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Places a playlist carrying folder, modes and id in the manager's shared slot, then asks the
     * manager to expand the resource arrays into it and save the result to the JSON file;
     * PLAYLIST_EXPANDED or an error status reports completion.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504118.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio504118_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Audio504118/playlist_944053_495624_504118";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The shared slot is filled before the service is started, so the expand request finds it
        // in place.
        Audio504118_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504118_track_files);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504118_track_titles);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504118_track_descriptions);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504118_track_types);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504118_playlist.json");
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshProgress();
    }

    /**
     * Puts the current playlist in the manager's shared slot, then starts the save to the JSON
     * file; PLAYLIST_SAVED follows.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504118.PlaylistManager.action.SAVE", null, this, Audio504118_PlaylistManager.class);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504118_playlist.json");
        Audio504118_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the oldest accepted age in
     * milliseconds; the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504118.PlaylistManager.action.LOAD", null, this, Audio504118_PlaylistManager.class);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504118_playlist.json");
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's state
     * name and current index, in this activity's private preferences; nothing is stored before the
     * layout manager exists.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the title followed by artist, album and year in parentheses, skipping empty parts,
     * and appends the URI for remote items; without a title the URI alone is used. For title
     * "Song", artist "A", year "1999" and no album the text is "Song (A, 1999)", wrapped in
     * listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String infoString = "";

        if (item != null)
        {
            infoString = item.title;
            boolean useTitle = (infoString != null && infoString.length() > 0);
            if (useTitle)
            {
                boolean useArtist = (item.artist != null &&
                        item.artist.length() > 0);
                boolean useAlbum = (item.album != null &&
                        item.album.length() > 0);
                boolean useYear = (item.year != null &&
                        item.year.length() > 0);

                if (useArtist || useAlbum || useYear)
                {
                    infoString += " (";
                    if (useArtist)
                    {
                        infoString += item.artist;
                        if (useAlbum)
                        {
                            infoString += ", " + item.album;
                            if (useYear)
                            {
                                infoString += ", " + item.year;
                            }
                        }
                        else
                        if (useYear)
                        {
                            infoString += ", " + item.year;
                        }
                    }
                    else
                    if (useAlbum)
                    {
                        infoString += item.album;
                        if (useYear)
                        {
                            infoString += ", " + item.year;
                        }
                    }
                    else
                    if (useYear)
                    {
                        infoString += item.year;
                    }
                    infoString += ")";
                }

                if (item.isRemote())
                {
                    if (infoString.length() > 0)
                    {
                        infoString += " ";
                    }
                    infoString += item.uri;
                }
            }
            else
            {
                infoString = "";
                // Track has no title
                if (item.uri != null &&
                        item.uri.length() > 0)
                {
                    // Use the URL
                    infoString = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, infoString);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case TRACKINFO_DIALOG:
                dialog = createTrackInfoDialog(R.string.track_info_dialog_title);
                break;

            case PROGRESS_DIALOG:
            {
                // Indeterminate progress while track info loads; cancelling it stops the task and
                // forgets the item, but only while a task is running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The view is kept in trackInfoView so onPrepareDialog can fill it; both ways of closing clear
     * showingTrackInfo so the saved state no longer reports the dialog open.
     */
    private Dialog createTrackInfoDialog(int titleId)
    {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case PROGRESS_DIALOG:
            {
                // Runs each time the progress dialog is prepared; the pending item decides which
                // lookup starts, and none waiting closes the dialog.
                if (pendingTrackItem != null)
                {
                    final AudioItem audioItem = pendingTrackItem;

                    // Live streams query stream metadata unless their URL is the recorded failing
                    // one, in which case the info dialog opens at once with empty metadata.
                    if (audioItem.type.isLiveStream())
                    {
                        if (hasChangedHtml(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;
                            MetadataTask.ResultListener listener = new MetadataTask.ResultListener()
                            {
                                @Override
                                public void onResult(ShoutcastMetadata metadata)
                                {
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // -1 and -3 mean the stream has no usable status page, so it
                                    // is not asked again. Other errors may pass and are not kept.
                                    if (code == -1 || code == -3)
                                    {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        // Files use a track info listener bound to this activity and item; assets
                        // are opened from the playlist folder, other URIs are read through
                        // FileInfoTask.
                        pendingTrackItem = audioItem;

                        TrackInfoListener listener = new Audio504118TrackInfoLoadedListener(Audio504118.this, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;

                            try
                            {
                                String uri = audioItem.uri;
                                // Asset paths are relative to the playlist folder, falling back to
                                // the fixed folder when no playlist is loaded; an empty folder
                                // leaves the URI as it is.
                                String folder = playlist != null ? playlist.folder :
                                        "Audio504118/playlist_944053_495624_504118";
                                if (folder != null &&
                                        !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(getAssets().openFd(uri));
                            }
                            catch (IOException ex)
                            {
                                // A missing asset still opens the info dialog, showing only the
                                // item's own title and description.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            pendingTask = fileTask;
                            fileTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // No pending item closes the progress dialog; posting the removal lets this
                    // preparation return first.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
            }
            break;

            case TRACKINFO_DIALOG:
                // Each section below shows its heading, separator and text only when its text is
                // non-empty; otherwise all three are hidden.
                if (showingTrackInfo &&
                        trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        String title = trackInfoTitle;
                        // An empty or null title shows the track_has_no_title string.
                        if (title == null ||
                                title.length() == 0)
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    // Artist section, filled by info lookups; showTrackInfo leaves it empty.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparatorView != null)
                        {
                            artistSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistSeparatorView != null)
                        {
                            artistSeparatorView.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album section, following the same show-or-hide rule.
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparatorView != null)
                        {
                            albumSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumSeparatorView != null)
                        {
                            albumSeparatorView.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year section, following the same show-or-hide rule.
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparatorView != null)
                        {
                            yearSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearSeparatorView != null)
                        {
                            yearSeparatorView.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Stream status section, filled only from stream metadata in showTrackInfo.
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparatorView != null)
                        {
                            shoutcastSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparatorView != null)
                        {
                            shoutcastSeparatorView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description section; it alone restores the saved scroll offset.
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSeparatorView != null)
                        {
                            descriptionSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionSeparatorView != null)
                        {
                            descriptionSeparatorView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareButton)
        {
            // Enable and use share button
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove share button
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept for the progress calls; a refresh started before the menu existed is
        // shown now.
        if (refreshActionNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive)
            {
                startRefreshProgress();
            }
        }
        else
        {
            // No refresh icon on action bar
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is only saved while a lookup runs; onCreate treats its presence as
        // restoring.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog is shown; otherwise no offset is
        // saved and onCreate reads 0.
        if (showingTrackInfo &&
                trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * True while a progress request waits for the refresh menu item to exist.
     */
    private boolean refreshProgressActive;
    private MenuItem refreshItem;

    /**
     * Collapses the refresh item's action view when it exists and clears any waiting request.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressActive = false;
    }

    // Starts the refresh progress now, or once the refresh action exists
    private void startRefreshProgress()
    {
        // With the item available the action view expands at once and nothing waits; otherwise the
        // flag makes onCreateOptionsMenu start it later.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgressActive = false;
        }
        else
        {
            refreshProgressActive = true;
        }
    }

    /**
     * Records the title in statusText even when no title view exists, so it still reaches the
     * saved state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /*
     * Checks cached files of the playlist against the cache service and the player state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs off the main thread, copying playlist and cache service into locals once so a
         * reassignment during the loop does not switch objects; returns whether any cache entry
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = playlist;
            AudioCacheService cacheService = audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null)
            {
                // Cache storage and auto-download settings gate the file check and the restart of
                // queued downloads.
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    // The current item comes from the service only when it plays this playlist;
                    // otherwise each row is compared with AudioItem.empty().
                    boolean isServicePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry marked downloaded loses the mark when storage is
                                // disabled or its file is gone.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheService, cacheItem.fileName)))
                                    {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag is settled either way:
                                    // the flag is set when the file exists, otherwise the state
                                    // drops to NONE.
                                    if (storageAvailable && isCachedFileAvailable(cacheService, cacheItem.fileName))
                                    {
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart when auto-download is on; a PLAYING or
                                // STREAMING entry that is not the service's current track becomes
                                // STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        cacheService.download(audioItem.uri);
                                    }
                                }
                                else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isServicePlaylist || !isCurrent))
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is then set to STREAMING, PLAYING or
                            // PAUSED from the live service state, whether or not the cache already
                            // listed it.
                            if (isServicePlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    cacheService.setState(uri, audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else
                                if (audioService.isPaused())
                                {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flag and file presence are reconciled;
                    // the continue statements skip entries needing no change, so changed stays
                    // false for them.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && isCachedFileAvailable(cacheService, cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheService, cacheItem.fileName))
                                    {
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The adapter redraws only for a run that was not cancelled and changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
