/*
 * Runs a screen for one audio playlist. It builds the playlist from resource arrays, or has a
 * playlist-manager service load or expand it, and shows it in a RecyclerView through
 * PlaylistAdapter. Playback commands go to a bound AudioService as action intents, and the
 * service's local broadcasts keep the seek bar, title and buttons in step. A second binding to
 * AudioCacheService supplies download state; CacheSyncTask checks that state against the files on
 * disk after each bind. Both bindings and all four receivers are set up in onStart and torn down
 * in onStop. Shuffle and repeat modes are kept in SharedPreferences, and track-info dialog state
 * is saved in the instance Bundle so it survives recreation.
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
 * The activity fills three listener roles itself: button clicks, adapter row clicks and adapter
 * context-menu creation. That is why refreshAdapter passes `this` into all three PlaylistAdapter
 * listener arguments, and why every transport button shares the single onClick, which dispatches
 * on view id.
 */
public class Audio504108 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean controlsEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it
     * whether a parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * The trackInfo* strings are the text of the track-info dialog (id 2). showTrackInfoLater
     * fills them for live streams and the TrackInfoListener in onPrepareDialog fills them for
     * files and assets. onSaveInstanceState stores them and onCreate reads them back, so an open
     * dialog shows the same text after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView. It is captured from the live view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog. It is reset to 0
     * whenever fresh info arrives, so a new track always opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose metadata query ended with error code -1 or -3. hasNewHtml
     * compares against it so that stream is not queried a second time. It is saved under the key
     * "LastBad7Html", and the read in onCreate must use the same key. volatile makes a write made
     * on one thread visible to reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * The AsyncTask fetching info for pendingItem. It is kept so the progress dialog's cancel
     * listener and onDestroy can cancel it. Every path that finishes a lookup nulls it together
     * with pendingItem.
     */
    TrackInfoTask pendingTask;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable under "GettingTrackInfo",
     * so after recreation the restored progress dialog (id 3) is prepared again and
     * onPrepareDialog restarts the lookup for this item.
     */
    AudioItem pendingItem;
    /**
     * True while the track-info dialog should be showing. The dialog's OK and cancel listeners
     * clear it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * -1 means the color has not been resolved yet; onCreate replaces it with ThemeColors'
     * default. The share actions also pass it to ThemeColors.getLabel to build fallback text when
     * no track text is available.
     */
    int themeColor = -1;
    /**
     * Background color of the music controls bar, taken from the toolbar swatch when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTitleText, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether a title may be replaced or
     * cleared. It is saved in the instance Bundle as "StatusText".
     */
    private String statusText;
    /**
     * The playlist this screen shows. When the service already holds the same playlist, the
     * service connection swaps this field for the service's own instance, so changes made here and
     * by the service affect one shared object.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set before
     * bindService is called, so a second onStart while the connection is still pending does not
     * bind again. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True between the cache connection's onServiceConnected and onStop, or until the connection
     * drops. onStart uses it to avoid binding twice.
     */
    private boolean cacheBound;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Whether the refresh menu item stays in the menu. onCreate sets it for expandable playlists,
     * and it is carried through the saved Bundle as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand. It decides whether onCreate loads the playlist through the service or builds it in
     * place, and whether onRestart and onStop reload, re-expand or save it.
     */
    private boolean playlistExpandable;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once it finds the item. It is saved as
     * "StartProgressWhenActionReady" so the animation resumes after recreation.
     */
    private boolean refreshRunning;
    private boolean retainingConfig;
    /**
     * Set in onCreateOptionsMenu only when the refresh item is kept; otherwise null.
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast. Each call changes its text and shows it again, so quick
     * successive mode changes update one toast instead of creating a new one per message.
     */
    private Toast toast = null;
    /**
     * A one-shot autoplay request. autoPlayTrackIndex comes from the "AutoPlayTrack" extra on a
     * fresh start, with -1 meaning none. Whichever of onServiceConnected or refreshAdapter first
     * has both a playlist and a service consumes it, and both fields are reset so it never fires
     * twice.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * The sync task started after each cache-service bind. onStop cancels it, and its loops stop
     * at the next track once cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Tint colors for the controls. applyTheme replaces primaryColor with the swatch or the
     * toolbar theme's text color, and derives secondaryColor from it as the inactive shade for the
     * shuffle and repeat indicators. The initial literal stays in use only if no swatch arrives
     * and the toolbar theme attribute does not resolve.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Feature switches. The first four decide which context-menu entries onCreateItemContextMenu
     * adds and whether onContextItemSelected acts on them; shareMenuVisible keeps or removes the
     * toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Created by onCreateDialog(2). onPrepareDialog fills its child views and onSaveInstanceState
     * reads the ScrollView offset from it.
     */
    private View trackInfoView;
    /**
     * The ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission step. -1 in both means nothing is pending. Every exit of the permission chain
     * resets both, whether it ends in a grant, a denial, a cancel or an unknown code.
     */
    private int permissionRequestCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * The blinker flashes the current-time label while playback is paused. blinkVisible is the
     * phase the next tick will apply.
     */
    private AutoHideBlinker blinkTicker;
    private boolean blinkVisible = false;
    /**
     * Handler() binds to the Looper of the thread that constructs the activity, which is the main
     * thread. Runnables posted to it therefore touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connect, the screen takes the service, refreshes the controls and then reconciles
        // playlists. A service with no or an empty playlist is given ours. If the service already
        // holds the same playlist, our field adopts the service's instance and the adapter is
        // pointed at it, so the rows show the live current track. A different non-empty playlist
        // is left playing untouched. Any pending autoplay then starts.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The IBinder must be a ServiceBinder; its serviceReference is dereferenced to reach
            // the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // This runs before the playlist reconciliation below, so the seek bar and buttons
            // reflect whatever the service is already doing.
            refreshPlaybackUi();
            // After a rebind, for example after a rotation, playback that was already paused on
            // our playlist resumes the blinking time label; the paused-state broadcast that
            // normally starts it was sent earlier.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTicker != null)
                blinkTicker.start();
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every time this screen hands a playlist to the service it sets
                    // resumePosition to 0 and turns auto-resume off. The same pair precedes each
                    // play request in this class.
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Our playlist field and the adapter now refer to the service's object, so the
                    // current index and state the service updates are what the list draws.
                    playlist = currentPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // An explicit track index from the intent wins over the generic pending flag,
                // which plays track 0. Each is cleared after use.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are refreshed here because the getters can fall back to the service's
            // modes, and their colors depend on the tints applyTheme has set.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference remains until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the cache service first merges entries from "audio_cache.dat" and switches
        // to this screen's own cache file. Only then does CacheSyncTask start, so the task reads
        // the cache state these two calls leave behind.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio504108_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads the playlist and both services through this field, so it must
            // be set before execute().
            cacheSyncTask.activity = Audio504108.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheHandle is dropped along with the flag; audioCacheService itself is nulled in
            // onStop.
            cacheHandle = null;
        }
    };
    private Runnable progressRunnable = new Runnable() {
        // Polls the service once a second to move the seek bar and the elapsed-time label. It
        // reschedules itself only while the service reports playing, so pausing or stopping ends
        // the loop; refreshPlaybackUi restarts it when playback resumes. Positions share a unit
        // with the seek bar's max, which refreshPlaybackUi sets from getDuration.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    // -1 means the service has no position yet; the label shows 0:00 instead of
                    // formatting the -1.
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    public Audio504108() {
        // Toggles the current time label while playback is paused
        blinkTicker = new AutoHideBlinker(new Runnable() {
            @Override
            public void run() {
                // The label alternates with each tick. blinkVisible starts false, so the first
                // tick hides it, the second shows it, and so on. stopBlinking forces it visible
                // again whichever phase the last tick left.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the analytics event name: "Audio" lower-cased, plus "_", plus "event", gives
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504108_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of this screen's possible parents come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(tintColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504108_activity_title);
        boolean restoredState = false;
        // The controls layout is inflated into the ViewStub. NO_ID leaves the inflated root with
        // the id from its own layout file. If inflation returns null, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each transport control is optional in the layout; missing ones are skipped. All of them
        // send clicks to onClick.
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

        // The list view is required; setHasFixedSize tells RecyclerView that content changes do
        // not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeColors.getDefaultColor(this);
        }

        // Restores the dialog and refresh state saved by onSaveInstanceState. restoredState is
        // true when the info dialog was open or a lookup was pending. It later shortens the max
        // age given to the playlist load.
        if (savedInstanceState != null) {
            restoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as restored state even when no dialog text was showing.
            if (pendingItem != null) {
                restoredState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before the service connects, so the title area does
            // not flash empty during recreation.
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start, so a rotation does not play the autoplay
        // track again.
        Intent startIntent = this.getIntent();
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager service is not already loading or expanding, the playlist is either
        // requested from it (expandable case) or built directly from the resource arrays. When it
        // is busy, the result arrives later as a broadcast, so only the flags are set here and the
        // refresh animation is shown if an expansion is running.
        if (!Audio504108_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504108_track_types, R.array.Audio504108_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog state passes 86400000 ms, one day, as the
                // maximum age of the saved playlist. A recreation with the info dialog open or a
                // lookup pending passes 0.
                long expiryMillis = !showingTrackInfo && !restoredState ? 86400000L : 0L;
                startPlaylistLoad(expiryMillis);
            } else {
                // The non-expandable playlist is built from four parallel resource arrays under a
                // fixed asset folder. It takes the stored shuffle and repeat modes, and its id is
                // this activity's class name, the same id expandPlaylist gives its playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio504108/playlist_944053_495624_504108";
                expander = expander.addTracks(this, R.array.Audio504108_track_files, R.array.Audio504108_track_titles, R.array.Audio504108_track_descriptions, R.array.Audio504108_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = this.getShuffleModeSetting();
                expander.repeatMode = this.getRepeatModeSetting();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On recreation these flags already came from the Bundle; only a fresh start while the
            // manager is busy recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504108_track_types, R.array.Audio504108_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio504108_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdContainer);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyTheme to read colors from the toolbar theme; a swatch from
        // onToolbarSwatchReady may re-tint later.
        applyTheme(-1);
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when playing is true and the service
     * holds our playlist. Example: the service is playing another screen's playlist, isPlaying is
     * true, and this screen still shows play. Missing buttons are looked up again on each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean setPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (setPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (setPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds share text for an item. Album, artist and year that are non-empty go in parentheses
     * after the title, separated by commas, and a remote item's uri is appended after a space.
     * Example: title "Song", no album, artist "Band", year "1999", remote uri U gives "Song (Band,
     * 1999) U". With an empty title only the uri is used and all metadata is skipped. The result
     * is passed into the listening_to format string, and a null item formats an empty argument.
     */
    private String listeningToText(AudioItem item) {
        String r = "";
        if (item != null) {
            String titlePart = item.title;
            if (titlePart != null && titlePart.length() > 0) {
                String albumPart = item.album;
                String artistPart = item.artist;
                String yearPart = item.year;
                boolean hasAlbum = albumPart != null && albumPart.length() > 0;
                boolean hasArtist = artistPart != null && artistPart.length() > 0;
                boolean hasYear = yearPart != null && yearPart.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    titlePart = titlePart + " (";
                    if (hasAlbum) {
                        titlePart = titlePart + albumPart;
                        if (hasArtist) {
                            titlePart = titlePart + ", " + artistPart;
                        }

                        if (hasYear) {
                            titlePart = titlePart + ", " + yearPart;
                        }
                    } else if (hasArtist) {
                        titlePart = titlePart + artistPart;
                        if (hasYear) {
                            titlePart = titlePart + ", " + yearPart;
                        }
                    } else if (hasYear) {
                        titlePart = titlePart + yearPart;
                    }

                    titlePart = titlePart + ")";
                }

                if (item.isRemote()) {
                    if (titlePart.length() > 0) {
                        titlePart = titlePart + " ";
                    }

                    titlePart = titlePart + item.uri;
                }

                r = titlePart;
            } else {
                String fileNamePart = item.uri;
                if (fileNamePart != null && fileNamePart.length() > 0) {
                    r = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, r);
    }

    /**
     * The ringtone code doubles as the permission request code, so onRequestPermissionsResult can
     * recover the type. When the permission is already granted the ringtone is set at once and the
     * pending state cleared. Otherwise a rationale dialog may be shown first, or the system prompt
     * is raised directly. In both cases the pending fields stay set until a result arrives.
     */
    private void requestStoragePermission(final int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingPermissionTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                        // showConfirmDialog gives both buttons this one listener, so the switch
                        // tells them apart. Only OK goes on to the system prompt.
                        switch (which) {
                            case -2:
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio504108.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps the menu code to the ringtone type setRingtoneFor and getRingtoneLabel expect:
            // 1 stays 1, 2 stays 2, and 3 becomes 4. Any other code sets nothing but still clears
            // the pending state.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFor(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneFor(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneFor(trackIndex, 4);
            }

            permissionRequestCode = -1;
            pendingPermissionTrack = -1;
        }

    }

    /**
     * Asks the user to grant system-settings write access; this step runs before the storage step
     * whenever canWriteSettings is false. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes the chain from the fields stored
     * here. Cancel or back clears them.
     */
    private void requestSettingsPermission(final int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:com.almevio.mamamookpop");
                        permissionIntent.setData(packageUri);
                        startActivityForResult(permissionIntent, 50);
                        break;
                    // The negative case falls through to default, which clears the same two
                    // fields.
                    case -2:
                        permissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    default:
                        permissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Both buttons share okListener, which must switch on the `which` argument. Dismissing with
     * back or a touch outside calls cancelListener instead, so every listener pair must clear
     * pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog.Builder dialogBuilder = builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(permissionRequestCode, pendingPermissionTrack);
                }
            } else {
                permissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Write-settings access became a user-granted special permission in API 23 (M); on older
     * versions it is treated as already held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE. A null manager
     * counts as having telephony. Only the plain ringtone type (1) requires it.
     */
    private boolean hasTelephony() {
        boolean foundTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            foundTelephony = false;
        }

        return foundTelephony;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final int ringtoneType;
        final int trackIndex;
        switch (requestCode) {
            case 1:
                trackIndex = pendingPermissionTrack;
                ringtoneType = 1;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(trackIndex, ringtoneType);
                }
                break;
            case 2:
                trackIndex = pendingPermissionTrack;
                ringtoneType = 2;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(trackIndex, ringtoneType);
                }
                break;
            case 3:
                trackIndex = pendingPermissionTrack;
                ringtoneType = 4;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(trackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Chooses primaryColor from the given swatch, or, for -1, from the toolbar theme's text color;
     * if that theme attribute is missing, primaryColor keeps its previous value. secondaryColor is
     * the toolbar's inactive shade of primaryColor, or equals it when the theme cannot be
     * resolved. Play, pause, prev, next, title and times get the primary tint; the shuffle and
     * repeat indicators get the secondary one until their update methods recolor them.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                swatchColor = ThemeUtils.getTextColor(toolbarContext);
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getInactiveColor(toolbarContext, primaryColor);
        }

        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) this.findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView trackTimeView = (TextView) this.findViewById(R.id.time_current);
        if (trackTimeView != null) {
            trackTimeView.setTextColor(primaryColor);
        }

        playIcon = (ImageView) this.findViewById(R.id.prev);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) this.findViewById(R.id.next);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        trackTimeView = (TextView) this.findViewById(R.id.time_total);
        if (trackTimeView != null) {
            trackTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for the plain ringtone type only. The first failing check shows a long
     * toast and stops. If all pass, SetRingtoneService receives the item, the playlist folder and
     * the type, and it reports back by local broadcast. Example: type 2 on a device with no phone
     * still proceeds, while type 1 there gets the unable_to_set_ringtone_on_wifi toast.
     */
    private void setRingtoneFor(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state (removed,
        // shared, read-only and so on) is refused.
        if ("mounted".equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneLabel(ringtoneType)}), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneLabel(ringtoneType)}), Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * Accepts the mapped ringtone types 1, 2 and 4, not the menu codes; anything else throws
     * IllegalArgumentException. The toasts in setRingtoneFor call it with the already mapped type.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(("Invalid type: " + ringtoneType));
        }

        return getString(stringId);
    }

    @Override
    public final void onItemClick(int trackPosition) {
        if (trackPosition < 0) {
            return;
        }

        playTrack(trackPosition);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu m, int trackPosition) {
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem item = playlist.getItem(trackPosition);
            if (item != null) {
                m.setHeaderTitle(item.title);
                m.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                m.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && this.hasTelephony()) {
                m.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                m.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                m.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                m.add(4, trackPosition, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                int trackIndex;
                groups:
                switch (groupId) {
                    case 1:
                        // If settings write access is still missing, the settings step runs first
                        // and later continues into the storage step through onActivityResult;
                        // otherwise the storage step runs now.
                        trackIndex = id;
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, trackIndex);
                                return true;
                            }

                            this.requestSettingsPermission(1, trackIndex);
                            return true;
                        }
                        break;
                    case 2:
                        trackIndex = id;
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, trackIndex);
                                return true;
                            }

                            this.requestSettingsPermission(2, trackIndex);
                            return true;
                        }
                        break;
                    case 3:
                        trackIndex = id;
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, trackIndex);
                                return true;
                            }

                            this.requestSettingsPermission(3, trackIndex);
                            return true;
                        }
                        break;
                    case 4:
                        // Shares plain text through an ACTION_SEND chooser. If listeningToText
                        // yields an empty string, the ThemeColors label is used. A missing item or
                        // playlist shows a toast and no intent is sent.
                        if (this.shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String stringResToFormat = listeningToText(audioItem);
                                    if (stringResToFormat.length() == 0) {
                                        stringResToFormat = getString(R.string.listening_to, new Object[]{ThemeColors.getLabel(this, themeColor)});
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", stringResToFormat);
                                } else {
                                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                                toast.show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        AudioItem audioItem;
                        Intent notifyIntent;
                        switch (groupId) {
                            // Group 11 downloads a track and then plays it. A PLAY PendingIntent
                            // for AudioService carries the track index, playlist id, manager
                            // action prefix and optional title, plus a second PendingIntent that
                            // reloads the saved playlist JSON. A bound cache service receives the
                            // PLAY PendingIntent directly; otherwise the cache service is started
                            // with a DOWNLOAD intent holding the same PendingIntent. Live streams
                            // and items that cannot be downloaded are skipped.
                            case 11:
                                if (playlist != null) {
                                    audioItem = playlist.getItem(id);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // PendingIntents with equal intents and equal request
                                        // codes resolve to the same token, and with flags 0 an
                                        // existing one keeps its old extras. Fresh codes from
                                        // NotificationIds.next keep each track's play and load
                                        // intents distinct.
                                        int requestCode = NotificationIds.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.almevio.mamamookpop.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", id);
                                        playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX", Audio504108_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.almevio.mamamookpop.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio504108_PlaylistManager.buildLoadIntent(this, "Audio504108_playlist.json");
                                        PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                                        playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                                break;
                                            }

                                            Intent downloadIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }

                                        // Reached only if PendingIntent.getService returned null,
                                        // so the download never starts.
                                        Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                        toast.show();
                                        return true;
                                    }
                                }

                                break groups;
                            case 12:
                                // Group 12 downloads without autoplay, through the bound cache
                                // service when available and otherwise through a DOWNLOAD intent
                                // with AUTOPLAY false. Items that cannot be downloaded and live
                                // streams fall through without action.
                                if (playlist != null) {
                                    audioItem = playlist.getItem(id);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri);
                                            return true;
                                        }

                                        notifyIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        notifyIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri);
                                        notifyIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", false);
                                        this.startService(notifyIntent);
                                        return true;
                                    }
                                }

                                break groups;
                            case 13:
                                // Group 13 cancels a download only through a bound cache service;
                                // with no binding nothing happens.
                                if (playlist != null && audioCacheService != null) {
                                    audioItem = playlist.getItem(id);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }

                                break groups;
                            case 14:
                            // Groups 14 and 15 both play the track through playTrack.
                            case 15:
                                playTrack(id);
                                break;
                            case 16:
                                // Groups 16 (pause) and 17 (stop) act only when the service holds
                                // our playlist and this track is its current one, so a menu on
                                // another row cannot pause the playing track.
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }

                                break groups;
                            case 17:
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }

                                break groups;
                            case 18:
                                // Group 18 restarts a track's progress. For the current track the
                                // service seeks to 0; for any track the cache service records
                                // progress 0 when bound. The list is redrawn only if one of these
                                // happened. Example: a non-current track with no cache binding
                                // changes nothing.
                                boolean didPropagate = false;
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(id), 0);
                                        }

                                        didPropagate = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(id), 0);
                                        didPropagate = true;
                                    }

                                    if (didPropagate) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }

                                break groups;
                            case 19:
                                // Group 19 deletes the cached copy, through the bound service or a
                                // DELETE intent to the cache service.
                                if (playlist != null) {
                                    audioItem = playlist.getItem(id);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }

                                        notifyIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        notifyIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri);
                                        this.startService(notifyIntent);
                                        return true;
                                    }
                                }

                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Track info for group 6: the item is stored and the progress dialog (id 3) is
                // shown. onPrepareDialog then starts the right lookup for it.
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON if it is no older than
     * maxAgeMilliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the playlist from resources.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504108.PlaylistManager.action.LOAD", null, this, Audio504108_PlaylistManager.class);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504108_playlist.json");
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Finishes a live-stream lookup: the pending fields clear at once, and the dialog work is
     * posted through the handler so it runs on the UI thread whichever thread calls this. Metadata
     * that is null, or is the empty() value by reference, gives a title-only dialog with no stream
     * section.
     */
    void showTrackInfoLater(final AudioItem item, final ShoutcastMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song title "Tune" give "Radio
                            // One", a blank line, then "Tune", using the platform line separator.
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online. The
                        // listener counts, peak, maximum and bitrate follow on separate lines.
                        shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + separator + getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + separator + getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + separator + getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Streams carry no artist, album or year, so empty strings make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Forgets the running track info lookup and its item, so a rotation does not restart it.
     */
    void clearTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The next track info dialog opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null url that differs from the last failing one. Example: after onError with
     * code -3 for stream X, hasNewHtml(X) is false and onPrepareDialog shows X's info with empty
     * metadata instead of querying again. A different stream Y still returns true.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file under "PLAYLIST_MODE" and
     * "REPEAT_MODE". List position and playback state go to the activity's own getPreferences(0)
     * file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.almevio.mamamookpop.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary tint. SEQUENTIAL resets to the
     * shuffle drawable with the secondary tint. Any other mode gets the same drawable and
     * secondary tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sm) {
        ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (sm) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the mode in memory, in the stored preference and on the indicator. Our playlist is
     * reshuffled when shuffling is switched on. The service's playlist also receives the mode and
     * is shuffled only if hasSameOrder does not report it matching ours, or if we have no
     * playlist. This avoids shuffling a shared instance twice. commit() writes synchronously, so a
     * following read of the setting sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        Playlist playlistToUse = null;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            playlistToUse = audioService.getPlaylist();
        }

        if (playlistToUse != null) {
            playlistToUse.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playlistToUse.hasSameOrder(playlist) : true)) {
                playlistToUse.shuffle();
            }
        }

        this.updateShuffleIcon(newMode);
        SharedPreferences preferences = this.getPrefs();
        SharedPreferences.Editor editor;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * OFF shows the plain repeat drawable in the secondary tint. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both in the primary tint. Any other value uses
     * the plain drawable in the secondary tint. The tint at the end replaces any filter set inside
     * the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode rm) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (rm) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The service is updated first so the track playing now follows the new mode, then our
     * playlist, the icon and the stored preference. An empty or null toastText shows nothing, as
     * with the menu items.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        this.updateRepeatIcon(newMode);
        SharedPreferences preferences = this.getPrefs();
        SharedPreferences.Editor editor;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * The stored preference wins, with SEQUENTIAL as the default when the key is absent. The
     * playlist and service values are consulted only if the preferences object itself is null.
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Same order as the shuffle setting: stored preference, defaulting to OFF, then the playlist,
     * the service, and finally OFF. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }

                return;
            }

            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }

                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }

                return;
            }

            if (id == R.id.prev) {
                // The playing playlist is someone else's, so prev and next move only the
                // highlighted row here without touching playback.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

                return;
            }

            if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

                return;
            }

            if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes. Any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.getShuffleModeSetting();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

                return;
            }

            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatModeSetting();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming each new mode.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated with a null parent because an AlertDialog hosts it; the field lets
                // onPrepareDialog and onSaveInstanceState reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                return alertDialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Back on the progress dialog cancels the running task and drops the item,
                        // so a recreation does not restart the lookup. If no task is running the
                        // dialog just cancels.
                        if (Audio504108.this.pendingTask != null) {
                            Audio504108.this.pendingTask.cancel(true);
                            Audio504108.this.pendingTask = null;
                            Audio504108.this.pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text is laid
                        // out; scrolling an unmeasured view would stop short of the saved offset.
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
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three kinds of lookup: a live stream with a fresh url runs MetadataTask, while a
            // stream that failed before goes straight to showTrackInfoLater with empty metadata.
            // An asset runs AssetInfoTask on its file descriptor, and any other item runs
            // FileInfoTask on its uri. pendingTask is set before each task starts so a cancel can
            // reach it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        Audio504108.this.pendingItem = item;
                        MetadataTask.ResultListener onMetadata = new MetadataTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastMetadata metadata) {
                                showTrackInfoLater(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Recording the URL makes hasNewHtml return false for it, so the
                                // next request for the same stream skips the query. Only -1 and
                                // -3 (no usable status page) are recorded; onResult follows with
                                // empty metadata and opens the dialog.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = item.uri;
                                }
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(onMetadata);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfoLater(item, ShoutcastMetadata.empty());
                    return;
                }

                Audio504108.this.pendingItem = item;
                TrackInfoListener onComplete = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        // null: the tags could not be read (the track error); the progress dialog just closes.
                        if (trackInfo == null) {
                            return;
                        }
                        trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(onComplete);
                    pendingTask = assetInfoTask;

                    try {
                        String asset = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio504108/playlist_944053_495624_504108";
                        // Assets are opened relative to the playlist folder. Example: folder
                        // "Audio504108/playlist_944053_495624_504108" and uri "a.mp3" open
                        // "Audio504108/playlist_944053_495624_504108/a.mp3". An empty or null
                        // folder uses the uri alone.
                        String relativePath = folder != null && !"".equals(folder) ? folder + "/" + asset : asset;
                        AssetFileDescriptor afd = this.getAssets().openFd(relativePath);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException ex) {
                        // The asset could not be opened: the lookup is abandoned and the progress
                        // dialog is removed through the handler, after this prepare call has
                        // returned.
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask fileInfoTask = new FileInfoTask(onComplete);
                pendingTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }

            // No item to look up, for example after the dialog was restored without one, so the
            // progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode sm = this.getShuffleModeSetting();
                int id = sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rm = this.getRepeatModeSetting();
                int id = R.id.repeat_mode_off;
                switch (rm) {
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                this.startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message = null;
        boolean isHandled = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            this.savePlaybackState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            isHandled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(stopIntent);
            }

            isHandled = true;
        } else {
            if (id == R.id.goto_current_track) {
                isHandled = true;
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
            }

            Playlist.RepeatMode repeatMode;
            if (id == R.id.repeat_mode_off) {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, message);
                    isHandled = true;
                }

            } else if (id == R.id.repeat_mode_single) {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, message);
                    isHandled = true;
                }

            } else if (id == R.id.repeat_mode_all) {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, message);
                    isHandled = true;
                }

            } else {
                Playlist.ShuffleMode shuffleMode;
                if (id == R.id.shuffle_mode_off) {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode(shuffleMode, message);
                } else if (id == R.id.shuffle_mode_on) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.setShuffleMode(shuffleMode, message);
                } else {
                    if (id == R.id.share) {
                        // Share text priority: the service's now-playing text when a track is
                        // loaded, ignoring empty or no_track text and adding the uri for remote
                        // items; then our playlist's current item through listeningToText; finally
                        // the ThemeColors label inside listening_to.
                        String title = "";
                        if (audioService != null && audioService.isTrackLoaded()) {
                            String currentTitle = audioService.getNowPlayingText();
                            if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                                title = this.getString(R.string.listening_to, currentTitle);
                            }

                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null && currentItem.isRemote()) {
                                if (title.length() > 0) {
                                    title = title + " ";
                                }

                                title = title + currentItem.uri;
                            }
                        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            title = this.listeningToText(currentItem);
                        }

                        if (title.length() == 0) {
                            title = this.getString(R.string.listening_to, new Object[]{ThemeColors.getLabel(this, themeColor)});
                        }

                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", title);
                        this.startActivity(intent);
                        isHandled = true;
                    }

                }
            }
        }

        boolean superHandled = false;
        if (!isHandled) {
            superHandled = super.onOptionsItemSelected(item);
        }

        return superHandled || isHandled;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdContainer);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.almevio.mamamookpop.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            this.bindService(new Intent("com.almevio.mamamookpop.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.almevio.mamamookpop.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.almevio.mamamookpop.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            intentFilter = new IntentFilter("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.almevio.mamamookpop.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.almevio.mamamookpop.Audio504108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.almevio.mamamookpop.Audio504108.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Despite its name, this checks only that the service exists and holds our playlist, not that
     * anything is playing. Buttons, broadcasts and seeking all gate on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * With our playlist in the service, the seek bar is enabled and, for a loaded track, gets the
     * duration as max, the position, both time labels and the now-playing title; polling starts if
     * playing. A user drag seeks only while our playlist is in the service, but the time label
     * always follows the thumb. Otherwise every control resets to the no_track state and the list
     * is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached,
                    // nothing was shown yet, or no_track is shown, so an error message from a
                    // broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(audioService.getNowPlayingText());
                    }

                    int currentSeekPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        currentTimeText = TimeFormatter.format(currentSeekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    this.setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    String totalTimeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    this.setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio504108.this.audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                Audio504108.this.audioService.seekTo(progress);
                            }

                            Audio504108.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio504108_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio504108_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Stops the flashing and forces the label visible, because the last tick may have left it
     * hidden. Nothing happens before the time label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state name and current index, in the activity's private preferences (mode 0). The
     * current index is written only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Shows short toasts, reusing one Toast object and updating its text. Null or empty messages
     * are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    /**
     * Builds an empty shell playlist with the stored modes and the same id and folder as the
     * in-place build. It puts the shell in the manager's shared slot and passes the four resource
     * array ids, asking the manager to save after expanding. The result returns as a
     * PLAYLIST_EXPANDED broadcast. The local variable shadows the field, which changes only when
     * that broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504108.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio504108_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio504108/playlist_944053_495624_504108";
        playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleModeSetting();
        playlistExpander.repeatMode = this.getRepeatModeSetting();
        playlistExpander.id = this.getClass().getName();
        Playlist playlist = playlistExpander.build();
        Audio504108_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504108_track_files);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504108_track_titles);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504108_track_descriptions);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504108_track_types);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504108_playlist.json");
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The playlist is placed in the manager's shared slot before the SAVE intent starts, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.almevio.mamamookpop.Audio504108.PlaylistManager.action.SAVE", null, this, Audio504108_PlaylistManager.class);
        intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504108_playlist.json");
        Audio504108_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Handed over unchanged when the service has no playlist. When the service's playlist
        // differs from newPlaylist and is not the same playlist, nothing is handed over. Otherwise
        // the service's current index is kept, or, if that index no longer matches the item the
        // service is playing, the item is looked up in newPlaylist by identity and then by uri.
        // The playback state is copied across in every case where the service had a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                if (!currentServicePlaylist.isEqualTo(playlist)) {
                    if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = currentServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem recoveredNewTrack = audioService.getCurrentItem();
                        if (recoveredNewTrack != null) {
                            trackIndex = newPlaylist.indexOf(recoveredNewTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(recoveredNewTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is not found (-1) or out of range leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * If the menu is not built yet, the request is remembered in refreshRunning and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshRunning = false;
        } else {
            refreshRunning = true;
        }
    }

    /**
     * Clears refreshRunning even without a menu item, so a cancelled refresh does not start
     * animating when the menu is created.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshRunning = false;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. A pending autoplay starts only if the service is stopped, or
     * paused on another playlist, so a track already playing or paused here is not restarted. The
     * request is consumed either way.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504108);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                        this.playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                        this.playTrack(0);
                    }

                    autoPlayPending = false;
                }

            }
        }
    }

    /**
     * Marks the track current in our playlist, hands the playlist to the service and sends a PLAY
     * intent for the index. This needs a bound service reference and an adapter item at that
     * index. Clearing titleView makes the next setTitleText look the view up again. If the binding
     * has dropped while the reference remains, it binds again with the same intent; otherwise it
     * refreshes the controls now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }

        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no_track
     * comparisons match what the screen should show.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }

    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }

    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }

    }

    /**
     * Reconciles cache entries with disk and playback off the UI thread, reading the activity
     * through its field. An entry flagged downloaded whose file is missing, or any entry while
     * caching is disabled, loses the flag. An entry in state DOWNLOADED but not flagged is
     * flagged, or reset to NONE if its file is gone. It returns whether anything changed, and
     * onPostExecute redraws the list on the UI thread unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio504108 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] emptyParams) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            if (playlist != null && cacheService != null) {
                // When CacheSettings.isEnabled() is false, every file check below is skipped and
                // each cached entry is treated as having no file.
                boolean keepMobile = CacheSettings.isEnabled();
                boolean downloadAtStartup = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, items are compared against
                        // AudioItem.empty() rather than the service's current item.
                        currentItem = AudioItem.empty();
                    }

                    int numTracks = playlist.size();

                    for (int trackNumber = 0; trackNumber < numTracks && !this.isCancelled(); ++trackNumber) {
                        AudioItem item = playlist.getItem(trackNumber);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.contains(key)) {
                                CacheItem cacheInfo = cacheService.getItem(key);
                                if (cacheInfo.downloaded) {
                                    boolean keepFile;
                                    if (keepMobile && cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
                                        String path = cacheService.getCachedFilePath(cacheInfo.fileName);
                                        keepFile = (new File(path)).exists();
                                    } else {
                                        keepFile = false;
                                    }

                                    if (!keepFile) {
                                        cacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists;
                                    if (keepMobile && cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
                                        String path = cacheService.getCachedFilePath(cacheInfo.fileName);
                                        fileExists = (new File(path)).exists();
                                    } else {
                                        fileExists = false;
                                    }

                                    if (fileExists) {
                                        cacheService.setDownloaded(key, true);
                                    } else {
                                        cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState playerState = cacheInfo.state;
                                // With auto-download on, queued entries start downloading, except
                                // live streams and items that cannot be downloaded. Entries left
                                // in a PLAYING or STREAMING state for a track that is not the
                                // service's current one become STOPPED.
                                if (downloadAtStartup && playerState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((playerState == CacheItem.CacheState.PLAYING || playerState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // leaves the entry as the checks above left it.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                    }
                } else {
                    // Without a bound audio service only the downloaded-flag checks run; continue
                    // skips the changed flag for entries that needed no update.
                    int numTracks = playlist.size();

                    for (int trackNumber = 0; trackNumber < numTracks && !this.isCancelled(); ++trackNumber) {
                        AudioItem item = playlist.getItem(trackNumber);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.contains(key)) {
                                CacheItem cacheInfo = cacheService.getItem(key);
                                if (cacheInfo.downloaded) {
                                    boolean keepFile;
                                    if (keepMobile && cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
                                        String path = cacheService.getCachedFilePath(cacheInfo.fileName);
                                        keepFile = (new File(path)).exists();
                                    } else {
                                        keepFile = false;
                                    }

                                    if (!keepFile) {
                                        cacheService.setDownloaded(key, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists;
                                    if (keepMobile && cacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0) {
                                        String path = cacheService.getCachedFilePath(cacheInfo.fileName);
                                        fileExists = (new File(path)).exists();
                                    } else {
                                        fileExists = false;
                                    }

                                    if (fileExists) {
                                        cacheService.setDownloaded(key, true);
                                    } else {
                                        cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }

                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && (changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * Ignores every broadcast unless the service holds our playlist, so another screen's playback
     * does not move these controls. The STATE extra must name a PlaybackState constant, or valueOf
     * throws. After any state change the list is redrawn so rows can show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.almevio.mamamookpop.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.almevio.mamamookpop.extra.STATE");
                intent.getIntExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button at once, and resets
                    // position and time before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // The full refresh reads the new duration and restarts the once-a-second
                        // polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The pause button is hidden and the time label starts blinking; the polling
                    // loop ends by itself because the service is no longer playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A shown title is blanked on stop, but the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.almevio.mamamookpop.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar jumps to the broadcast position, with 0 when the extra is
                    // missing.
                    int crt_seek = intent.getIntExtra("com.almevio.mamamookpop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(crt_seek);
                    setCurrentTimeText(TimeFormatter.format(crt_seek));
                }

                return;
            }

            if ("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text blanks the
                // title instead, unless no_track is what is currently shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
                return;
            }

            if ("com.almevio.mamamookpop.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.almevio.mamamookpop.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A service error message replaces the title; a broadcast without a message
                    // changes nothing.
                    setTitleText(errorMessage);
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.almevio.mamamookpop.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            if ("com.almevio.mamamookpop.Audio504108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = true;
                // && binds tighter than ||, so the flag is false when the service is null, or when
                // it holds a playlist that is not ours. Example: a service with no playlist keeps
                // the flag true. It is computed before the playlist field is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio504108_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // The loaded playlist is saved again right away, with the modes just applied.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();
                    // After a reload while paused on our playlist, the time label blinks again,
                    // since the earlier paused broadcast was handled before this playlist existed.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTicker != null) {
                        blinkTicker.start();
                    }
                }

            } else if ("com.almevio.mamamookpop.Audio504108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.almevio.mamamookpop.Audio504108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio504108_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Expansion is finished, so the refresh spinner stops whether or not a playlist
                // came back.
                stopRefreshAnimation();
            } else if (!"com.almevio.mamamookpop.Audio504108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.almevio.mamamookpop.Audio504108.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws; a
                    // missing extra is skipped.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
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

}
