/*
 * Shows a fixed list of audio tracks in a RecyclerView and keeps a control bar (play, pause, skip,
 * seek bar, times, title, shuffle and repeat indicators) in step with a bound AudioService, while
 * a bound AudioCacheService tracks downloaded copies of the tracks. onStart binds both services
 * and registers four local broadcast receivers, and onStop saves an expandable playlist, unbinds
 * and unregisters them, so the service fields are only usable between those two calls. The
 * playlist is either built directly from resource arrays or loaded or expanded by
 * Audio504116_PlaylistManager, whose broadcasts replace the playlist field and pass the new list
 * to the player through mergePlaylist. Shuffle and repeat modes are kept in shared preferences and
 * read back on every query. Ringtone actions from the row context menu pass through a
 * write-settings check, then a storage-permission check, before SetRingtoneService is started.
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
import android.media.AudioManager;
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
 * PlaylistAdapter receives this activity three times in refreshList: as the click target for
 * controls, as the row-click listener and as the builder of each row's context menu.
 */
public class Audio504116 extends AndromoActivity
                        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable is its only
     * caller here, and it always passes "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the color has not been resolved yet; onCreate fills it in once from ThemeColors,
     * and the share actions pass it to ThemeColors.getLabel for their fallback text.
     */
    int defaultColor = -1;
    private static boolean enabled = true;
    /**
     * The menu group (1 ringtone, 2 notification, 3 alarm) whose permission flow is in progress;
     * -1 when nothing is pending. Every outcome of the flow resets it, whether granted, denied or
     * cancelled.
     */
    private int pendingRingtoneType = -1;
    /**
     * The row the pending ringtone action applies to, paired with pendingRingtoneType and reset
     * together with it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background color of the control bar, taken from the toolbar swatch when it has one.
     */
    private int toolbarColor;
    /**
     * Last text put in the title view, kept even when the view is missing so it can be saved and
     * restored. Several branches compare it with the no_track string to decide whether a real
     * title is already shown.
     */
    private String statusText;
    /**
     * One Toast is reused so each new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors in onCreate and again when the toolbar swatch arrives. It
     * tints the play, pause, skip, title and time views, and the shuffle or repeat icon while that
     * mode is on.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons while their mode is off. applyThemeColors sets it
     * equal to activeColor and then replaces it with the theme's inactive color when the toolbar
     * theme resolves.
     */
    private int inactiveColor = -536870913;

    /**
     * Set in onCreate; all four receivers go through it, so they only hear broadcasts sent inside
     * this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True between onServiceConnected and either onStop's unbind or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrack before the connection
     * arrives does not bind again. onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Together with the flags below, this decides which entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action in onCreateOptionsMenu, separate from the per-row share
     * entry.
     */
    private boolean shareActionEnabled = true;

    /**
     * Each receiver field is non-null exactly between its registration in onStart and its
     * unregistration in onStop; the null checks in onStart keep it from being registered twice.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Flipped on each blink, so successive runs alternate between showing and hiding the elapsed
     * time.
     */
    private boolean marqueeVisible = false;
    /**
     * Created on the thread that builds the activity, and used to post dialog changes from lookup
     * callbacks back onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is read only
     * on a fresh launch, and refreshList or onServiceConnected uses it once and then resets it.
     */
    private int autoPlayTrack = -1;

    /* The playlist */
    private Playlist playlist;


    /* Bound audio player service */
    private AudioService audioService;

    /* Audio cache service player--we talk to this directly */
    private AudioCacheService audioCacheService;
    /**
     * True while the cache service connection is up; onStart binds again only when it is false.
     */
    private boolean cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle cacheHandle;
    /**
     * Started on each cache-service connection and cancelled in onStop before the cache service is
     * unbound, because the task reads audioCacheService from this activity.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /* Blinks the elapsed time while paused */
    private AutoHideBlinker marqueeBlinker = new AutoHideBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView stays null until setCurrentTime has looked it up once, so an early
            // blink does nothing.
            if (currentTimeView != null)
            {
                // The view is set to the current flag and then the flag is inverted, so the next
                // run does the opposite.
                currentTimeView.setVisibility(marqueeVisible ? View.VISIBLE : View.INVISIBLE);
                marqueeVisible = !marqueeVisible;
            }
        }
    });

    /* Auto-updater for playback progress bar */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Both are cleared in onStop or onDestroy, so a run posted before that does nothing
            // afterward.
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getCurrentPosition();

                // -1 is the service's no-position value; the label shows 0:00 rather than a
                // formatted -1.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // Only a playing service reschedules; this is what ends the one-second loop.
                if (audioService.isPlaying())
                {
                    // postDelayed on the seek bar runs the update on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /* Track list */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaybackState to record the first fully visible row and by refreshList to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /* UI cache */
    private SeekBar seekBar;
    /**
     * These control views are looked up lazily and cached. trackTitleView and seekBar are cleared
     * in onStop (and trackTitleView in playTrack), so they are looked up again afterward.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Player control event handler **/
    @Override
    public void onClick(View view)
    {
        // A null view leaves the controls unchanged.
        if (view == null) return;

        int id = view.getId();

        Intent i;

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play gives the service this activity's playlist before starting it, so pressing
                // play always plays the list shown here, from its current index.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is requested.
                i.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                // Player type 0 matches the value used when binding in onStart.
                i.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                startService(i);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is already on this playlist, skipping goes through the service so
            // playback moves too. Otherwise only the local current index moves and the list is
            // redrawn to show the new selection.
            if (isPlayingPlaylist())
            {
                i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
            else
            {
                // Neither the service nor a local playlist can take the skip.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                // MANUAL marks this advance as user-driven, the same as the skip button on the
                // service path.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a press turns it off.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the mode and
            // toasting the new state.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /** Service connection for audio player **/
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // get() reads the binder's reference; the audioService null checks below cover a null
            // result.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it compares the service with the list
            // this activity held until now.
            refreshPlayerUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (marqueeBlinker != null)
                {
                    marqueeBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();

                // A non-empty list on the service means something was already queued there.
                if (p != null && p.size() != 0)
                {
                    // A different playlist on the service is left alone; this activity keeps its
                    // own list and the controls stay idle until the user plays a track here.
                    if (playlist.isSamePlaylist(p))
                    {
                        // Taking the service's instance means both sides share one object, so the
                        // current index and state the service has reached are what the list shows.
                        playlist = p;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is still null when the playlist is loading and refreshList
                        // has not yet run.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the launching intent takes priority over the generic
                // start-at-0 request; each is cleared after use so it runs once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators come from preferences, so they show the saved modes even when the service
            // holds a different playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /** Service connection for audio cache **/
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio504116_cache.dat");

            cacheSyncTask = new PlaylistCacheSyncTask();
            // The task has no constructor arguments; it reads playlist and both services through
            // this field.
            cacheSyncTask.activity = Audio504116.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The handle belongs to the old connection.
            cacheHandle = null;
        }
    };

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; RecyclerView reports -1 for a row that is no longer in
        // the adapter.
        if (position < 0) return;

        playTrack(position);

        // analytics
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title reported to analytics, the same string resource used for the toolbar title.
        return getString(R.string.Audio504116_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504116_activity_title);

        // The controls live in a ViewStub; with NO_ID the inflated root keeps the id from its own
        // layout.
        ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlViewStub != null)
        {
            controlViewStub.setLayoutResource(R.layout.music_controls);
            controlViewStub.setInflatedId(View.NO_ID);

            if (controlViewStub.inflate() == null)
            {
                controlViewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles them on
        // every state change.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // get recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip remeasuring itself
        // when items change.
        recyclerView.setHasFixedSize(true);        // improves performance
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share actions pass it to ThemeColors.getLabel for their
        // fallback text.
        if (defaultColor == -1)
        {
            defaultColor = ThemeColors.getDefaultColor(this);
        }

        boolean restoringTrackInfo;

        // Restores the track-info dialog fields, status text and refresh-action flags written by
        // onSaveInstanceState; the keys must match exactly.
        if (savedInstanceState != null)
        {
            restoringTrackInfo           = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo             = restoringTrackInfo;
            lastBadHtml                  = savedInstanceState.getString("LastBad7Html");
            trackInfoItem                = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved lookup item means the progress dialog was up, so this also counts as
            // restoring track info.
            if (trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle               = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum               = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist              = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear                = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast           = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription         = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY             = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText                   = savedInstanceState.getString("StatusText");

            // The title is shown at once, before the service connects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction            = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable           = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent i = getIntent();

        // Extras are read only on a fresh launch, so a rotation does not replay the auto-play
        // request.
        if (i != null && savedInstanceState == null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; nothing in this method sets it again.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list. On a fresh create expandability is still computed so the refresh
        // action appears.
        if (Audio504116_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504116_track_types, R.array.Audio504116_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh spinner only for an expansion, not for a plain load.
            if (Audio504116_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        else
        {
            // Expandable playlists come from the manager asynchronously; others are built here
            // from resources straight away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504116_track_types, R.array.Audio504116_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86,400,000 ms is one day. While track info is showing or being restored, 0 is
                // passed instead of that one-day age.
                long maxAge = (!showingTrackInfo &&
                                    !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // The folder is the asset directory prefix used later to open asset tracks; the id
                // is this class's name.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio504116/playlist_944053_495624_504116";

                Playlist.PlaylistExpander loaded = builder.addTracks(this,
                               R.array.Audio504116_track_files,
                               R.array.Audio504116_track_titles,
                               R.array.Audio504116_track_descriptions,
                               R.array.Audio504116_track_types);
                loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // Modes come from preferences rather than defaults, so the built list matches the
                // indicators.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // Attaches the adapter and may trigger a pending auto-play if the service is
                // already connected.
                refreshList();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Remember the screen rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Remembers the rotation at creation time.
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the toolbar theme's text color is used.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the same layout once the base class signals a delayed ad load.
        super.onDelayedAdLoad();

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
    {
        // -1 means the swatch has no background color, so the control bar keeps its current
        // background.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Tints are reapplied with the body text color; if that is -1 they fall back to the theme
        // color.
        applyThemeColors(bodyTextColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        // Checks with the shared ParentChecker whether the parent activity can be reached, passing
        // the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent activities, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Layout hook called by the base class; it supplies audio_main, which must contain the
        // stub, recycler and control views looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a lookup still in progress has an item to save.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the key is not written and onCreate's default of 0 applies.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, the manager's saved status decides what happens: EXPANDED expands
     * again and SAVED reloads with a one-day maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio504116_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Saves list position and player state on every pause, so they survive even if the process
        // is killed.
        super.onPause();
        savePlaybackState();
        // Cleared here so only a retain call made after this pause leaves it true.
        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info lookup so its callback does not show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // The service is held only while this activity lives; onStart binds again next time.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed each start so a changed preference takes effect without recreating the
        // activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding when already bound or when a bind is still waiting for its connection.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // Bind intent uses the START action and player type 0, the same type the play intents
            // carry.
            Intent i = new Intent("com.almevio.mamamookpop.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent("com.almevio.mamamookpop.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // restores, so a start without a stop cannot register it twice.
        if (stateReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.almevio.mamamookpop.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.ERROR");
            // Receivers only match intents that carry the default category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();

            if (stateReceiver != null)
            {
                localBroadcastManager.registerReceiver(stateReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.almevio.mamamookpop.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.almevio.mamamookpop.Audio504116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504116.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // If the service has not connected yet this shows the idle, no-track state;
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Not saved while the manager is already saving or expanding, so requests do not
            // overlap.
            if (!Audio504116_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // Cancelled before unbinding because the task reads audioCacheService from this
            // activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Both flags are cleared together so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (stateReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropped so the next refreshPlayerUi and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner; an expansion still running will not reopen it until the
        // menu is rebuilt.
        hideRefreshItem();
    }

    /**
     * Updates the controls from player-service broadcasts, but only while the service holds this
     * activity's playlist, so news about another playlist leaves the controls as they are.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.almevio.mamamookpop.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum constant's name and is turned back into
                // PlaybackState.
                String state = intent.getStringExtra("com.almevio.mamamookpop.extra.STATE");
                intent.getIntExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

                switch (ps)
                {
                    // Stopped resets the bar and time, shows the play button, ends blinking and
                    // blanks a real track title; a no_track title is left as it is.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopMarquee();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing already shows the pause button and the new title while the
                    // position is reset to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopMarquee();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // refreshPlayerUi sets the seek bar range and position and restarts the
                    // one-second progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopMarquee();
                        break;

                    // A paused track shows play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (marqueeBlinker != null)
                        {
                            marqueeBlinker.start();
                        }

                        break;
                }

                // Every state change redraws the rows so per-row state is shown.
                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.almevio.mamamookpop.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ignored until the seek bar has been looked up; the label follows the new
                // position.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.almevio.mamamookpop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nptext = intent.getStringExtra("com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. While the service is stopped and a real
                // title has already been blanked, later text is blanked too; for example, a stop
                // followed by a text update leaves the title empty rather than showing the old
                // track name.
                if (nptext == null || nptext.length() == 0)
                {
                    nptext = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    nptext = "";
                }

                setTrackTitle(nptext);
            }
            else if ("com.almevio.mamamookpop.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.almevio.mamamookpop.broadcast.ERROR".equals(action))
            {
                // A service error replaces the track title; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.almevio.mamamookpop.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the current one while
     * keeping the saved modes, a missing saved list triggers an expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.almevio.mamamookpop.Audio504116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be computed before the playlist field is replaced below, because
                // isSamePlaylist() compares against the old list. It is true when the service holds no
                // playlist at all or holds one matching the old list.
                boolean wasPlaying = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences so the replacement list keeps the user's shuffle
                // and repeat settings rather than whatever was saved with it.
                Playlist.RepeatMode rpt = getRepeatMode();
                Playlist.ShuffleMode spm = getShuffleMode();

                // The manager hands the list over through its static current-playlist slot, not in
                // the intent.
                Playlist p = Audio504116_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = rpt;
                    playlist.shuffleMode = spm;
                    // Merged before the list is redrawn, so the new list's current index already
                    // points at the playing track when rows are drawn.
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back at once.
                    savePlaylist();

                    // Only when the service had no list or one matching the old list is it pointed
                    // at the new instance with a reset resume position.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayerUi();

                    // Resumes the blink if the service is paused on this playlist after the swap.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (marqueeBlinker != null)
                        {
                            marqueeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.almevio.mamamookpop.Audio504116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports no saved playlist loaded, the list is rebuilt from
                // resources.
                expandPlaylist();
            }
            else if ("com.almevio.mamamookpop.Audio504116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except no save here, because expandPlaylist asked the
                // manager to save after expanding; the spinner is hidden whether or not a list
                // arrived.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode rpt = getRepeatMode();
                Playlist.ShuffleMode spm = getShuffleMode();

                Playlist p = Audio504116_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = rpt;
                    playlist.shuffleMode = spm;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.almevio.mamamookpop.Audio504116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.almevio.mamamookpop.Audio504116.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The failing operation arrives as a PlaylistStatus name; only ERROR_EXPANDING
                // changes the UI, by hiding the spinner.
                String status = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and aligns each playlist entry's cache record with the files on
     * disk and, when a player is bound, with the current playback state. It returns whether any
     * record changed, and onPostExecute redraws the list only then.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        Audio504116 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean cacheChanged = false;
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;

            if (playlist != null && audioCacheService != null)
            {
                // CacheSettings decides whether downloaded files count as kept and whether queued
                // items start downloading on their own.
                boolean keepCachedFiles = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a player bound, the pass also starts queued downloads and syncs playing
                // states; without one it only checks files.
                if (activity.audioService != null)
                {
                    boolean playingPlaylist =
                            playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another list, AudioItem.empty() is used as the
                    // playing item.
                    AudioItem playingItem = playingPlaylist ?
                                                activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String from = item.uri;
                        boolean matchesNowPlaying = item.isSameAs(playingItem);

                        if (audioCacheService.contains(from))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(from);

                            // A downloaded record stays downloaded only if caching is on, it names
                            // a file and that file exists; otherwise the flag is cleared. For
                            // example, with caching switched off every downloaded record loses its
                            // flag on this pass.
                            if (cacheItem.downloaded)
                            {
                                boolean pinnedFileExists = keepCachedFiles &&
                                                            audioCacheService != null &&
                                                            cacheItem.fileName != null &&
                                                            cacheItem.fileName.length() > 0 &&
                                                            new File(audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();

                                if (!pinnedFileExists)
                                {
                                    audioCacheService.setDownloaded(from, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cachedFileExists = keepCachedFiles &&
                                                            audioCacheService != null &&
                                                            cacheItem.fileName != null &&
                                                            cacheItem.fileName.length() > 0 &&
                                                            new File(audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();

                                if (cachedFileExists)
                                {
                                    audioCacheService.setDownloaded(from, true);
                                }
                                else
                                {
                                    audioCacheService.setState(from, CacheItem.CacheState.NONE);
                                }

                                cacheChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // QUEUED entries start downloading only with auto-download on, and
                            // never for live streams or items that are not downloadable.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    audioCacheService.download(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if (!playingPlaylist || !matchesNowPlaying)
                                {
                                    audioCacheService.setState(from, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }

                        // The current track's record follows the service: streaming or playing
                        // while playing, paused while paused. Any other service state skips the
                        // record.
                        if (playingPlaylist && matchesNowPlaying)
                        {
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying())
                            {
                                newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            audioCacheService.setState(from, newState);
                            cacheChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run; records in other states are
                    // skipped and not counted as changes.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        String from = item.uri;

                        if (audioCacheService.contains(from))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(from);

                            if (cacheItem.downloaded)
                            {
                                boolean pinnedFileExists = keepCachedFiles &&
                                                            audioCacheService != null &&
                                                            cacheItem.fileName != null &&
                                                            cacheItem.fileName.length() > 0 &&
                                                            new File(audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();

                                // File still present, so nothing changes for this record.
                                if (pinnedFileExists) continue;

                                audioCacheService.setDownloaded(from, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cachedFileExists = keepCachedFiles &&
                                                            audioCacheService != null &&
                                                            cacheItem.fileName != null &&
                                                            cacheItem.fileName.length() > 0 &&
                                                            new File(audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();

                                if (cachedFileExists)
                                {
                                    audioCacheService.setDownloaded(from, true);
                                }
                                else
                                {
                                    audioCacheService.setState(from, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }

                            cacheChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService acs = activity.audioCacheService;
            }

            // The change flag is boxed because the task's result type is Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected void onPostExecute(Object object)
        {
            // The redraw is skipped when cancelled or when nothing changed.
            Boolean result = (Boolean) object;

            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();

                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Builds the "listening to" line as the title plus an optional bracketed list of artist,
     * album and year. Empty parts are left out. For example, title "Song", artist "Band",
     * album "Live" and no year give "Song (Band, Live)". URL items also get their source appended. An
     * item with no title falls back to its source alone.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        boolean hasItem = (item != null);

        if (hasItem)
        {
            String title = item.title;
            boolean hasTitle = (title != null && title.length() > 0);
            boolean hasTrackNumber = false;
            boolean hasRunningTime = false;
            boolean hasFileSize = false;

            if (hasTitle)
            {
                text = title;

                // tn holds the artist, rt the album and fs the year.
                String tn = item.artist;
                String rt = item.album;
                String fs = item.year;

                hasTrackNumber = (tn != null && tn.length() > 0);
                hasRunningTime = (rt != null && rt.length() > 0);
                hasFileSize = (fs != null && fs.length() > 0);

                // Commas go only between parts that are present; for example artist "Band", no
                // album and year "1999" give "(Band, 1999)".
                if (hasTrackNumber || hasRunningTime || hasFileSize)
                {
                    text += " ";
                    text += "(";

                    if (hasTrackNumber)
                    {
                        text += tn;

                        if (hasRunningTime)
                        {
                            text += ", ";
                            text += rt;

                            if (hasFileSize)
                            {
                                text += ", ";
                                text += fs;
                            }
                        }
                        else if (hasFileSize)
                        {
                            text += ", ";
                            text += fs;
                        }
                    }
                    else if (hasRunningTime)
                    {
                        text += rt;

                        if (hasFileSize)
                        {
                            text += ", ";
                            text += fs;
                        }
                    }
                    else if (hasFileSize)
                    {
                        text += fs;
                    }

                    text += ")";
                }

                // Remote items get their URI after a space, so a shared line also carries the
                // stream address.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else
            {
                String source = item.uri;

                if (source != null && source.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // The assembled text is placed into the listening_to string resource.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the playlist get an empty menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when enabled and the device reports telephony.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position != -1)
        {
            int groupId = item.getGroupId();

            if (groupId != 6)
            {
                Intent i = null;

                switch (groupId)
                {
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15:
                        playTrack(position);

                        // analytics
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Setting a sound needs write-settings access first; with it the
                    // storage-permission step runs, without it the user is sent to grant it.
                    // Either way true is returned once the flow starts.
                    case 1:
                        if (ringtoneEnabled)
                        {
                            if (canWriteSettings())
                            {
                                checkRingtonePermission(1, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(1, position);
                            }
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                            {
                                checkRingtonePermission(2, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(2, position);
                            }
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                            {
                                checkRingtonePermission(3, position);
                            }
                            else
                            {
                                requestWriteSettingsPermission(3, position);
                            }
                            return true;
                        }
                        break;

                    case 4:
                        if (shareEnabled)
                        {
                            if (playlist != null)
                            {
                                AudioItem ai = playlist.getItem(position);

                                if (ai != null)
                                {
                                    // The shared text is built from the row's item.
                                    String npt = buildNowPlayingText(ai);

                                    if (npt.length() == 0)
                                    {
                                        npt = getString(R.string.listening_to,
                                                        ThemeColors.getLabel(this, defaultColor));
                                    }

                                    i = new Intent(android.content.Intent.ACTION_SEND);
                                    i.setType("text/plain");
                                    i.putExtra(android.content.Intent.EXTRA_TEXT, npt);
                                }
                                else
                                {
                                    Toast.makeText(this,
                                                   R.string.error_could_not_get_selected_item,
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_no_playlist,
                                               Toast.LENGTH_LONG).show();
                            }

                            if (i != null)
                            {
                                startActivity(i);
                                return true;
                            }
                        }
                        break;

                    // Download then play: a PLAY intent for this row, plus a PendingIntent that
                    // reloads the saved playlist file, is wrapped in a PendingIntent and given to
                    // the cache service to fire when the download completes. If the cache service
                    // is not bound, the request is sent as a DOWNLOAD intent instead.
                    case 11:
                        if (playlist != null)
                        {
                            AudioItem ai = playlist.getItem(position);

                            if (ai != null && ai.isDownloadable() && (ai.type.isLiveStream() == false))
                            {
                                // Each PendingIntent gets a new request code from NotificationIds,
                                // so the system does not merge it with an earlier one built from
                                // an equal intent.
                                int requestCode = NotificationIds.next();
                                Playlist p = playlist;
                                String title = ai.title;
                                i = new Intent("com.almevio.mamamookpop.audio.action.PLAY",
                                                  null,
                                                  this,
                                                  AudioService.class);
                                i.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", position);
                                i.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);

                                if (p != null)
                                {
                                    i.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_ID", p.id);
                                }

                                i.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX", Audio504116_PlaylistManager.getActionPrefix());

                                // The title extra is added only when the item has a non-empty
                                // title.
                                if (title != null && title.isEmpty() == false)
                                {
                                    i.putExtra("com.almevio.mamamookpop.extra.TITLE", title);
                                }

                                Intent reloadIntent = Audio504116_PlaylistManager.createLoadIntent(this, "Audio504116_playlist.json");
                                PendingIntent reloadPendingIntent = PendingIntent.getService(this,
                                                                                             NotificationIds.next(),
                                                                                             reloadIntent,
                                                                                             0);

                                i.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);

                                // The play PendingIntent uses the request code taken above; the
                                // reload one took its own code from NotificationIds.
                                PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);

                                if (pi != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(ai.uri, false, true, pi);
                                    }
                                    else
                                    {
                                        i = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD",
                                                          null,
                                                          getApplicationContext(),
                                                          AudioCacheService.class);
                                        i.putExtra("com.almevio.mamamookpop.extra.FROM_URI", ai.uri);
                                        i.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", true);
                                        i.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT", pi);
                                        startService(i);
                                    }
                                }
                                else
                                {
                                    // Without a PendingIntent nothing is downloaded, and the error
                                    // is reported as handled.
                                    Toast.makeText(this,
                                                   R.string.error_unable_to_start_audio_service,
                                                   Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                // analytics
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;

                    // Plain download without auto-play, refused for live streams and items that
                    // are not downloadable.
                    case 12:
                        if (playlist != null)
                        {
                            AudioItem ai = playlist.getItem(position);

                            if (ai != null && ai.isDownloadable() && (ai.type.isLiveStream() == false))
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(ai.uri);
                                }
                                else
                                {
                                    i = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD",
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class);
                                    i.putExtra("com.almevio.mamamookpop.extra.FROM_URI", ai.uri);
                                    i.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; there is no intent fallback.
                    case 13:
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem ai = playlist.getItem(position);

                            if (ai != null)
                            {
                                audioCacheService.cancelDownload(ai.uri);
                            }
                        }
                        break;

                    // Deleting a cached copy goes through the bound service when available,
                    // otherwise through a DELETE intent.
                    case 19:
                        if (playlist != null)
                        {
                            AudioItem ai = playlist.getItem(position);

                            if (ai != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteItem(ai.uri);
                                }
                                else
                                {
                                    i = new Intent("com.almevio.mamamookpop.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    i.putExtra("com.almevio.mamamookpop.extra.FROM_URI", ai.uri);
                                    startService(i);
                                }
                            }
                        }
                        break;

                    // Resets saved progress to zero. If the row is the current track of the
                    // service's playlist, playback also seeks to 0 and auto-resume is turned off.
                    // The list is redrawn only when some reset happened.
                    case 18:
                        if (audioService != null && playlist != null)
                        {
                            boolean refreshRequested = false;
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);

                            if (isCurrentTrack)
                            {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }

                                refreshRequested = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                refreshRequested = true;
                            }

                            if (refreshRequested)
                            {
                                RecyclerView.Adapter a = recyclerView.getAdapter();

                                if (a != null)
                                {
                                    a.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    // Pause applies only when the row is the current track of the playlist the
                    // service holds; other rows fall through to the final true.
                    case 16:
                        if (audioService != null && playlist != null)
                        {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);

                            if (isCurrentTrack)
                            {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);
                                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                                return true;
                            }
                        }
                        break;

                    // Stop follows the same current-track rule as pause.
                    case 17:
                        if (audioService != null && playlist != null)
                        {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position);

                            if (isCurrentTrack)
                            {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);
                                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null)
            {
                AudioItem ai = playlist.getItem(position);

                if (ai != null)
                {
                    ai.type.isLiveStream();
                    trackInfoItem = ai;
                    showDialog(3);
                }
            }

            // Every group handled above reports true, even when its conditions skipped the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Needs mounted external storage and a valid row. Live streams are refused, and a ringtone
     * (type 1) is refused on devices without telephony. Otherwise the item, the playlist folder
     * and the type go to SetRingtoneService.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                           Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have names; every caller in this class maps the alarm group 3 to type
     * 4 before calling setRingtone, so the throw is not reached from those paths.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int res;

        switch (ringtoneType)
        {
            case 1:
            {
                res = R.string.ringtone;
                break;
            }

            case 2:
            {
                res = R.string.notification_sound;
                break;
            }

            case 4:
            {
                res = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(res);
    }

    /**
     * statusText is always updated, even when the view is missing, so the text can still be saved
     * and compared later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem miShare = menu.findItem(R.id.share);

            if (miShare != null)
            {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (miShare != null)
                {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                            ? R.id.shuffle_mode_off
                                                            : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        Intent i;

        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position and state before expanding, because the expansion replaces
            // the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                // analytics
                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists, and only then count as handled.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            // Uses the service's now-playing text when a track is loaded, plus the URI for remote
            // items. Otherwise it uses the local current item, and finally the app label, so the
            // shared text is never empty.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem ai = audioService.getCurrentItem();

                    if (ai != null && ai.isRemote() == true)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ThemeColors.getLabel(this, defaultColor));
                }

                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(i);

                handled = true;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Dialog 2 fills the info view from the trackInfo fields, hiding sections with no text. Dialog
     * 3 is the progress dialog; preparing it starts the lookup that will fill those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Heading, divider and text of a section are shown or hidden together, and the
                // same rule is repeated for album, year, Shoutcast data and description.
                if ((trackInfoArtist != null && trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null && trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, restoring the offset saved
                            // before recreation.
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
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                // For live streams, Shoutcast metadata is fetched unless this URL was the last one
                // to fail. In that case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;
                        MetadataTask.ResultListener listener = new MetadataTask.ResultListener()
                        {
                            @Override
                            public void onResult(ShoutcastMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // On error codes -1 or -3 the URL is remembered, so the next
                                // request for it skips the fetch.
                                if (code == -1 || code == -3)
                                {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    // When file information arrives, the lookup state is cleared, the progress
                    // dialog closed and the info dialog opened with artist, album and year. A null
                    // result only closes the progress dialog.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);

                            if (trackInfo != null)
                            {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String from = item.uri;
                            // Asset tracks are opened under the playlist folder; for example
                            // folder "Audio504116/playlist_944053_495624_504116" and uri "x.mp3"
                            // give "Audio504116/playlist_944053_495624_504116/x.mp3".
                            String dir = playlist != null ? playlist.folder : "Audio504116/playlist_944053_495624_504116";

                            if (dir != null && !"".equals(dir))
                            {
                                from = dir + "/" + from;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(from);
                            task.execute(fd);
                        }
                        catch (IOException ex)
                        {
                            // On a missing asset the lookup is dropped and the dialog removed
                            // through a post, so removal happens after this prepare call returns.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No item, for example after the lookup was already finished, so the progress
                // dialog is removed through a post.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    checkRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Records the pending action, then checks storage permission. Missing permission leads either
     * to a confirm dialog then the system request, or straight to the request; granted permission
     * sets the sound now. The menu group is reused as the permission request code so
     * onRequestPermissionsResult knows which sound type to set.
     */
    private void checkRingtonePermission(final int requestCode, final int position)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                                    PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio504116.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);

                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // menu group 3 (alarm) maps to ringtone type 4
            switch (requestCode)
            {
                case 1:
                    setRingtone(position, 1);
                    break;

                case 2:
                    setRingtone(position, 2);
                    break;

                case 3:
                    setRingtone(position, 4);
                    break;
            }

            // Cleared once the sound is set, so a later settings return does not repeat it.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending action and asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, and any other answer or a cancel drops the
     * pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.almevio.mamamookpop"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves OK and Cancel; it tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(Audio504116.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Before API level 23 (M) there is no runtime write-settings check, so access counts as
     * granted.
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
     * A missing TelephonyManager counts as telephony present; only phone type NONE counts as
     * absent.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only when playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPlay = (!playing || !isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPlay)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPlay)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Does nothing until the time view has been looked up; after stopping, the view is forced
     * visible in case the last blink hid it.
     */
    private void stopMarquee()
    {
        if (marqueeBlinker != null && currentTimeView != null)
        {
            marqueeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty text shows nothing; the shared Toast is created on first use.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0) return;

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * True when the service holds this activity's playlist, whether or not it is currently
     * playing.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Moves the local index, then takes the row's item through the adapter; with no adapter, item
     * or service nothing is sent. Otherwise the service gets this playlist and a play request for
     * the row, and is bound if it is not already.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", position);
            startService(i);

            // Dropped so the next title update looks the view up again.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                // Binds with the same play intent when the service is not bound yet.
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling each when turning
     * shuffle on, then updates the icon, saves the mode name and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // don't shuffle the same playlist instance twice
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the icon, saves the mode name and
     * shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Puts a playlist built with this activity's folder, modes and id into the manager, then asks
     * it to expand from the four resource arrays and save to the playlist file. The spinner stays
     * until an expanded or error broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.almevio.mamamookpop.Audio504116.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio504116_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio504116/playlist_944053_495624_504116";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio504116_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504116_track_files);
        i.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504116_track_titles);
        i.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504116_track_descriptions);
        i.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504116_track_types);
        i.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504116_playlist.json");
        i.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        showRefreshItem();
    }

    private void savePlaylist()
    {
        // The manager saves its static current playlist, so the list is set there before the
        // service starts.
        Intent i = new Intent("com.almevio.mamamookpop.Audio504116.PlaylistManager.action.SAVE", null, this, Audio504116_PlaylistManager.class);
        i.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504116_playlist.json");
        Audio504116_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Passes a new playlist to the service while keeping playback in place. If the service's list
     * differs from ours, its playing track is located in the new list and made current; if it
     * belongs to another playlist, the service is left untouched. The service's playback state is
     * copied onto the new list.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                Playlist.prepare();

                // Callers assign the field before calling, so playlist and newPlaylist are the
                // same object here.
                if (!current.isEqualTo(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // carry the playing track over to the new playlist
                    int index = current.getCurrentIndex();

                    // The service's current index is kept when it still points at the playing
                    // item; otherwise the playing item is searched in the new list by item, then
                    // by URI. For example, if the playing item is found at position 5 of the new
                    // list, index becomes 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem playing = audioService.getCurrentItem();

                        if (playing != null)
                        {
                            index = newPlaylist.indexOf(playing);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, while list position goes in the
     * per-activity getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.almevio.mamamookpop.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved name wins, defaulting to SEQUENTIAL; the playlist, service and SEQUENTIAL
     * fallbacks apply only when no preferences are returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            String pm = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(pm);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same rule as getShuffleMode: the saved name defaults to OFF, and the other fallbacks apply
     * only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            String rm = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(rm);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age in milliseconds;
     * the answer arrives as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent i = new Intent("com.almevio.mamamookpop.Audio504116.PlaylistManager.action.LOAD", null,
                this, Audio504116_PlaylistManager.class);
        i.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504116_playlist.json");
        i.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's own preferences,
     * plus the playlist state name and current index. refreshList reads the row back to restore
     * scrolling.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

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
     * Attaches the adapter or gives it the new list, scrolls to the saved row, then runs a pending
     * auto-play. The play only happens when the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                    playlist, R.layout.audio_list_row_audio504116));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int mli = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(mli);
            }
        }

        if (playlist != null && audioService != null)
        {
            // The request is used up either way; for example autoPlayTrack 3 while the service is
            // paused on this playlist does not play, but is still reset to -1.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing is pending, so the method returns without touching the pending flags.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Resolves the active color from the swatch text color or the toolbar theme, and the inactive
     * color from the theme. The transport and text views get the active tint, the mode icons the
     * inactive one.
     */
    private void applyThemeColors(int bodyTextColor)
    {
        int themeId;

        if (bodyTextColor == -1)
        {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            activeColor = bodyTextColor;
        }

        // Without a resolvable toolbar theme the inactive color stays equal to the active one.
        inactiveColor = activeColor;

        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
     * other value show the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS share one icon and differ by tint; ONE_TRACK has its own icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When the menu is not built yet, the request is remembered, and onCreateOptionsMenu starts
     * the spinner once the refresh item exists.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a later menu build does not reopen the spinner.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenActionReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Looks the seek bar up again each time. Without the service, or while the service holds
     * another playlist, the controls are reset to the idle no-track state. Otherwise the range,
     * position, times and buttons follow the service, and the one-second updater is posted while
     * playing.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopMarquee();

                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null)
                {
                    a.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when nothing meaningful is shown, so an error message
                // or a blanked title after stopping stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getCurrentPosition();
                String posText;

                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    posText = TimeFormatter.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    posText = "0:00";
                }

                setCurrentTime(posText);

                int dur = audioService.getDuration();
                // -1 from the service means an unknown duration and shows as 0:00.
                String durText = (dur != -1 ? TimeFormatter.format(dur) : "0:00");
                setTotalTime(durText);

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Only user drags act; they seek only when the service holds this playlist, while the
            // elapsed label always follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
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
    }

    /**
     * True for any URL other than the one that last failed, so a failing stream is fetched only
     * once in a row.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap through the handler so it runs
     * on the handler's thread: the progress dialog closes and the info dialog opens scrolled to
     * the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished track info lookup and its pending item.
     */
    void clearTrackInfoRequest()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Shows the next track info dialog from its top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Empty metadata leaves only the item title. Otherwise the song title is added after two line
     * breaks and a five-line block of status, listeners and bitrate is built. Artist, album and
     * year are cleared so those sections hide.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
        // Empty metadata is recognised by identity with the shared ShoutcastMetadata.empty()
        // value.
        if (metadata == null || metadata == ShoutcastMetadata.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            StringBuilder desc = new StringBuilder();
            String localLine = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + localLine + localLine + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Any non-zero status is shown as online.
            desc.append(getString(metadata.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline));
            desc.append(localLine);
            desc.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
            desc.append(localLine);
            desc.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
            desc.append(localLine);
            desc.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
            desc.append(localLine);
            desc.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));

            trackInfoShoutcast = desc.toString();
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The track-info fields below hold the contents of dialog 2; onSaveInstanceState writes them
     * and onCreate reads them back so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is shown until OK or cancel closes it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info text, saved while the dialog is open and reapplied after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up; non-null only while the progress dialog is up.
     */
    AudioItem trackInfoItem;
    /**
     * Written by the metadata error callback and read by isNewBadHtml; volatile so a write from
     * another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Request to start at track 0 once the service and list are ready; onCreate clears it, and
     * refreshList and onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist is built by the manager; it decides saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The toolbar refresh item, or null when the menu has not been built or the action was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu starts
     * it and clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the menu keeps the refresh action; saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
}
