/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView and mirrors a
 * bound AudioService in a control bar with play, pause, seek, shuffle and repeat controls. Each
 * track also has context actions: set as a sound, share, show track info, and download, cancel,
 * restart or delete a cached copy. The playlist is either built at once from resource arrays or
 * loaded and expanded by Audio504117_PlaylistManager, which reports back through local broadcasts
 * that PlaylistManagerReceiver applies. onStart binds the audio and cache services and registers
 * four local receivers, and onStop saves, unbinds and unregisters. Track info is a two-step
 * managed dialog: showing dialog 3 starts a background lookup in onPrepareDialog, and its result
 * fills the trackInfo fields and opens dialog 2.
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

public class Audio504117 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
  private static boolean enabledByDefault = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
   * for the "material" style.
   */
  private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing. It is compared with
   * R.string.no_track to tell whether a real title is showing, and is saved in the bundle across
   * recreation.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared only in onDestroy, so it can still hold the last service
   * after onStop unbinds. Most code below tests it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
   * dialog is open, and onPrepareDialog scrolls back to it.
   */
  int trackInfoScrollY;
  /**
   * Texts of the track info dialog (dialog 2). They are filled before showDialog(2), read by
   * onPrepareDialog, and saved in the bundle so a recreated dialog shows the same content. A null
   * or empty field hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being looked up. It must be set before showDialog(3), is cleared when the
   * lookup ends or is cancelled, and is saved so onCreate knows a lookup was running.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task, kept so that cancelling the progress dialog, or onDestroy, can cancel
   * it.
   */
  TrackInfoTask currentLoadTask;
  /**
   * URI that hasNewHtml compares against, and which is saved in the bundle. Being volatile, a
   * write made on any thread is seen by later reads.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need the playlist manager to expand them instead of being built
   * directly. It decides whether onRestart reloads the playlist and onStop saves it.
   */
  private boolean playlistIsExpandable;
  /**
   * Request to start track 0 once both a playlist and the service exist. It is consumed by
   * onServiceConnected or refreshAdapter, whichever runs first with both present.
   */
  private boolean playFirstTrack;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose action view doubles as a progress indicator. It is null before the
   * menu exists and when the refresh entry is removed.
   */
  private MenuItem refreshItem;
  /**
   * Set when a refresh starts before the menu exists, so that onCreateOptionsMenu expands the
   * action view once the item is there.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the options menu keeps the refresh entry. It is true for expandable playlists and is
   * saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is meant to be open. onCreate reads it to know the dialog will be
   * restored, and its OK button or cancel clears it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheHandle cacheHandle;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means unset; onCreate fills it from ThemeColors. Its label becomes the fallback share text.
   */
  int accentColor = -1;
  /**
   * A sound request waiting on a permission. The code is the menu kind (1 ringtone, 2
   * notification, 3 alarm) and is also the permission request code. -1 in either field means
   * nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * normalColor colours active controls and tintColor colours inactive indicators;
   * applyToolbarTheme replaces both.
   */
  private int normalColor = -536870913;
  private int tintColor = -536870913;
  /**
   * serviceBound becomes true on connection. serviceBinding marks a bind already requested, so
   * onStart does not bind twice while a connection is pending. onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean blinkVisible = false;
  /**
   * Created along with the activity on the main thread, so the Runnables posted to it run on the
   * UI thread even when a lookup listener calls from elsewhere.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played at
   * most once, then reset to -1.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // Runs when the bind succeeds. It refreshes the control bar, starts blinking if this playlist
    // is paused, reconciles the screen's playlist with the service's, then handles any pending
    // auto-play.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds a reference to the service object in this process. Its get() can return
      // null, which the null checks below allow for.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // The service already plays this playlist, so the screen adopts the service's own
          // instance. Index, state and mode changes made here then act on what is playing, and the
          // adapter switches to the same object.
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
        // A track from the intent takes priority over playFirstTrack. Both requests are cleared so
        // that refreshAdapter does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstTrack = false;
        } else if (playFirstTrack) {
          playTrack(0);
          playFirstTrack = false;
        }
      }
      updateModeIndicators();
    }

    // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    // The service first runs mergeCache on audio_cache.dat and makes this screen's cache file
    // current. CacheSyncTask then reconciles cache states with the playlist in the background.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.mergeCache("audio_cache.dat");
      audioCacheService.setCurrentCache("Audio504117_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio504117.this;
      cacheSyncTask.execute();
    }

    // Dropping the bound flag lets onStart bind again on the next start.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheHandle = null;
    }
  };
  // Toggles the current time label on and off while playback is paused.
  private AutoHideBlinker blinkController = new AutoHideBlinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        // Each tick flips the flag, so the label alternates between visible and invisible.
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Updates seek bar and time label, then reposts itself after 1000 ms for as long as the service
   * reports playing. It stops rescheduling once playback stops, and does nothing after onStop
   * clears seekBar.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        // -1 means the service has no position. The bar is still given -1, which ProgressBar
        // clamps to 0, and the label shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text. It takes the title plus, in brackets and separated by commas, whichever of
   * artist, album and year are non-empty, then a space and the URI for remote items, all wrapped
   * in R.string.listening_to. For title Intro, artist Band and album Live it gives Intro (Band,
   * Live). With no title the URI alone is used; with neither, or a null item, the format gets an
   * empty string.
   */
  private String describeItem(AudioItem audioItem) {
    String trackDescription = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        final boolean containsArtist = artist != null && artist.length() > 0;
        final boolean containsAlbum = album != null && album.length() > 0;
        final boolean containsYear = year != null && year.length() > 0;
        if (containsArtist || containsAlbum || containsYear) {
          title += " (";
          if (containsArtist) {
            title += artist;
            if (containsAlbum) {
              title += ", " + album;
            }
            if (containsYear) {
              title += ", " + year;
            }
          } else if (containsAlbum) {
            title += album;
            if (containsYear) {
              title += ", " + year;
            }
          } else if (containsYear) {
            title += year;
          }
          title += ")";
        }
        if (audioItem.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += audioItem.uri;
        }
        trackDescription = title;
      } else {
        final String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          trackDescription = audioItem.uri;
        }
      }
    }
    return this.getString(R.string.listening_to, trackDescription);
  }

  /**
   * Second step of setting a sound: writing to external storage must be granted. The request is
   * parked in the fields first, because the rationale dialog and onRequestPermissionsResult read
   * it from there rather than from the arguments.
   */
  private void setAsSoundWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
    this.pendingRequestCode = pendingRequestCode;
    this.pendingTrackIndex = pendingTrackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED; any other result means the permission must be asked
    // for first.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // When Android advises explaining the request, a confirm dialog appears first. OK (-1)
      // requests the permission with the parked code; Cancel (-2), any other button or dismissal
      // drops the parked request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialogInterface, final int which) {
            switch (which) {
              case -2: {
                Audio504117.this.pendingRequestCode = -1;
                Audio504117.this.pendingTrackIndex = -1;
                break;
              }
              case -1: {
                ActivityCompat.requestPermissions(Audio504117.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio504117.this.pendingRequestCode);
                break;
              }
              default: {
                Audio504117.this.pendingRequestCode = -1;
                Audio504117.this.pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialogInterface) {
            Audio504117.this.pendingRequestCode = -1;
            Audio504117.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The answer arrives in onRequestPermissionsResult under this same code, which then uses the
      // parked track index.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
      return;
    }
    // Permission already held: the menu kind maps to the sound type used by setAsSound and
    // getTypeLabel, 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4 (alarm).
    switch (pendingRequestCode) {
      case 1: {
        this.setAsSound(pendingTrackIndex, 1);
        break;
      }
      case 2: {
        this.setAsSound(pendingTrackIndex, 2);
        break;
      }
      case 3: {
        this.setAsSound(pendingTrackIndex, 4);
        break;
      }
      default:
        break;
    }
    // Cleared only on this path; the permission paths keep the values until the dialog or
    // onRequestPermissionsResult clears them.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to read Audio504117_playlist.json. The argument is how old
   * the saved file may be in milliseconds: onCreate and onRestart pass 86400000 (one day), and
   * onCreate passes 0 while a track info dialog is being restored. PlaylistManagerReceiver reacts
   * to the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts under the same prefix.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("com.almevio.mamamookpop.Audio504117.PlaylistManager.action.LOAD", null, this, Audio504117_PlaylistManager.class);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504117_playlist.json");
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Fills the dialog texts for a stream. With metadata, the title becomes the item title, a blank
   * line, then the current song: item Radio and song Tune give Radio, an empty line, Tune. The
   * Shoutcast section lists status, listeners, peak, maximum and bitrate, one per line. Without
   * metadata only the item title and description remain, and artist, album and year are always
   * blanked, so their sections hide.
   */
  private void fillTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    final String lineSeparator;
    // Metadata identical to the object ShoutcastMetadata.empty() returns is handled like null.
    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
      lineSeparator = System.getProperty("line.separator");
      this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      // A status of 0 reads as offline; any other value reads as online.
      this.trackInfoShoutcast = new StringBuilder()
          .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    } else {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Receives a stream lookup's result, or empty metadata when the fetch is skipped. It clears the
   * lookup state, then on the UI thread removes progress dialog 3 and opens info dialog 2,
   * scrolled to the top. removeDialog discards the managed dialog, so the next lookup creates a
   * new one.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    this.currentLoadTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, metadata);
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
    this.currentLoadTask = null;
    this.pendingItem = null;
  }

  /**
   * The next track info dialog opens scrolled to the top.
   */
  void resetTrackInfoScroll() {
    this.trackInfoScrollY = 0;
  }

  /**
   * Shows the mode by colour. SEQUENTIAL gets the shuffle icon tinted with tintColor, the inactive
   * shade, and SHUFFLE gets normalColor. Any other value also takes the inactive look.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
    final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL: {
          imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.tintColor;
          break;
        }
        case SHUFFLE: {
          color = this.normalColor;
          break;
        }
        default: {
          imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this playlist, shuffling it for SHUFFLE, and to the service's playlist. It
   * then redraws the indicator, saves the mode, and toasts s when one is given.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    // When the service holds the same instance as this.playlist, the shuffle above has already
    // reordered it, so hasSameOrder holds and no second shuffle runs. A separate copy in another
    // order is shuffled on its own.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
        servicePlaylist.shuffle();
      }
    }
    this.updateShuffleIndicator(shuffleMode);
    // Stored under PLAYLIST_MODE in the named file that getShuffleMode reads. commit writes
    // synchronously, so the next read sees the new mode.
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    // Menu selections pass null and stay silent; the toolbar toggle passes a message to toast.
    if (s != null && s.length() > 0) {
      this.showToast(s);
    }
  }

  /**
   * OFF shows the repeat icon tinted inactive, and ONE_TRACK switches to the repeat-one icon. Both
   * ONE_TRACK and ALL_TRACKS end with normalColor, applied after the switch.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
    final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int color;
      switch (repeatMode) {
        case OFF: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.tintColor;
          break;
        }
        case ONE_TRACK: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.normalColor;
          break;
        }
        case ALL_TRACKS: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = this.normalColor;
          break;
        }
        default: {
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and to this playlist, redraws the indicator, and stores it
   * under REPEAT_MODE, which getRepeatMode reads first.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    this.updateRepeatIndicator(repeatMode);
    final SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (s != null && s.length() > 0) {
      this.showToast(s);
    }
  }

  /**
   * One listener serves both buttons, so it has to switch on which: -1 is BUTTON_POSITIVE and -2
   * is BUTTON_NEGATIVE. Back or a touch outside the dialog goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is made visible. Pause shows only when playing is true and the
   * service plays this screen's playlist, so playback of another playlist shows play here. Both
   * buttons are found lazily and skipped when absent.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    boolean showPause = playing && this.isPlayingPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only when a service is given, the file name is non-empty, and the path the service gives
   * for that name exists on disk.
   */
  private boolean isCachedFileAvailable(AudioCacheService service, String fileName) {
    return service != null && fileName != null && fileName.length() > 0
        && new File(service.getCachedFilePath(fileName)).exists();
  }

  /**
   * False for null and for the URI stored in lastBadHtml, so a stream whose status page failed
   * before is not fetched again.
   */
  private boolean hasNewHtml(final String s) {
    return s != null && !s.equals(this.lastBadHtml);
  }

  /**
   * First step of setting a sound when the write settings grant is missing. It parks the request,
   * then, after the user confirms, opens the system screen for modifying settings for this package
   * with request code 50. onActivityResult checks the outcome. Cancel, dismissal or any other
   * button drops the parked request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialogInterface, final int which) {
        switch (which) {
          case -2: {
            Audio504117.this.pendingRequestCode = -1;
            Audio504117.this.pendingTrackIndex = -1;
            break;
          }
          case -1: {
            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.almevio.mamamookpop"));
            Audio504117.this.startActivityForResult(intent, 50);
            break;
          }
          default: {
            Audio504117.this.pendingRequestCode = -1;
            Audio504117.this.pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialogInterface) {
        Audio504117.this.pendingRequestCode = -1;
        Audio504117.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the current track when the service plays the same playlist.
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    if (this.audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      // Both callers have already set this.playlist to loadedPlaylist, so this compares the
      // service's playlist with the newly loaded one.
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
          // A different playlist is playing, so the service is left untouched.
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          // The service's current index is kept when its item still matches the playing item.
          // Otherwise the playing item is located in the loaded list, first as an object and then
          // by URI, giving -1 when nothing plays. An invalid index leaves the loaded playlist's
          // index as it was.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = loadedPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = loadedPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        // The loaded copy takes over the service's playback state before it replaces the service's
        // playlist.
        loadedPlaylist.state = this.audioService.getPlaybackState();
      }
      // Also reached when the service held no playlist; the service then receives the loaded one
      // with resumePosition reset to 0.
      this.audioService.setPlaylist(loadedPlaylist);
      this.audioService.resumePosition = 0;
    }
  }

  /**
   * A single Toast is reused, so quick successive messages replace its text instead of queueing.
   * Null or empty text shows nothing.
   */
  private void showToast(final String text) {
    if (text != null && text.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * color -1 means the text colour of the toolbar theme is used instead. If that theme attribute
   * also resolves to 0, normalColor keeps its previous value. tintColor is derived from
   * normalColor by ThemeUtils.getInactiveColor, or equals it without a toolbar theme. Buttons and
   * time labels get normalColor and both mode indicators get tintColor; updateShuffleIndicator and
   * updateRepeatIndicator later give active modes normalColor.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        this.normalColor = color;
      }
    } else {
      this.normalColor = color;
    }
    this.tintColor = this.normalColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.normalColor);
    }
    final ImageView imageView = (ImageView) this.findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
    if (imageView2 != null) {
      imageView2.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView textView = (TextView) this.findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.normalColor);
    }
    final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
    if (textView2 != null) {
      textView2.setTextColor(this.normalColor);
    }
    final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
    if (imageView3 != null) {
      imageView3.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
    if (imageView4 != null) {
      imageView4.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
    if (imageView5 != null) {
      imageView5.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (imageView6 != null) {
      imageView6.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
    if (textView3 != null) {
      textView3.setTextColor(this.normalColor);
    }
  }

  /**
   * Final step, run once the permissions are in place. It checks in order that external storage is
   * mounted, a playlist exists, the index is valid, the item is not a live stream and, for a
   * ringtone, that the device has a phone. The first failed check shows a long toast and returns;
   * otherwise SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setAsSound(final int trackIndex, final int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!this.hasPhone() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          final Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE", type);
          this.startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * The view is found lazily and cached; onStop does not clear this cache.
   */
  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * Starts track i. It moves the playlist index, hands the playlist to the service without
   * auto-resume, and sends the play action with TRACK_INDEX. The item is read from the adapter, so
   * nothing is sent when the adapter or the service is missing or i has no row.
   */
  private void playTrack(int i) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(i);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(i) : null;
    if (audioItem != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.resumePosition = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", i);
      startService(intent);
      // Clearing the cached title view makes updatePlaybackUi take its trackTitleView == null
      // branch and show the new now-playing text.
      this.trackTitleView = null;
      // When not yet bound, a bind is started; onServiceConnected then calls updatePlaybackUi
      // instead.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  // Analytics event name
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps sound type 1 to the ringtone label, 2 to notification sound and 4 to alarm sound. Any
   * other type throws IllegalArgumentException.
   */
  private String getTypeLabel(final int type) {
    int labelId;
    if (type != 4) {
      switch (type) {
        case 1: {
          labelId = R.string.ringtone;
          break;
        }
        case 2: {
          labelId = R.string.notification_sound;
          break;
        }
        default: {
          throw new IllegalArgumentException("Invalid type: " + type);
        }
      }
    } else {
      labelId = R.string.alarm_sound;
    }
    return this.getString(labelId);
  }

  /**
   * statusText is updated even when the view is missing, so the text survives recreation through
   * the bundle.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Registers an empty playlist with this screen's folder, modes and class name as the manager's
   * current playlist. It then asks the manager to expand it from the four resource arrays and to
   * save the result to the JSON file. The refresh indicator starts now and stops on
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.almevio.mamamookpop.Audio504117.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio504117_PlaylistManager.class);
    final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.folder = "Audio504117/playlist_944053_495624_504117";
    playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    playlistExpander.shuffleMode = this.getShuffleMode();
    playlistExpander.repeatMode = this.getRepeatMode();
    playlistExpander.id = this.getClass().getName();
    Audio504117_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504117_track_files);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504117_track_titles);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504117_track_descriptions);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504117_track_types);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504117_playlist.json");
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.updateRefreshAction();
  }

  /**
   * Puts this.playlist into the list: the first call builds the adapter and later calls swap its
   * playlist. The list then scrolls to the row that savePosition stored, or 0 when none was
   * stored.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504117));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto-play needs both a playlist and the service. It starts only when the service is stopped,
    // or paused on another playlist (&& binds tighter than ||), so it never interrupts playing
    // audio or a paused track of this playlist. Each request is consumed here even when nothing
    // starts.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!playFirstTrack) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      playFirstTrack = false;
    }
  }

  /**
   * A named preferences file holding the repeat and shuffle modes. It is separate from
   * getPreferences(0), which is tied to this activity class and holds list position and player
   * state.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.almevio.mamamookpop.AudioActivity", 0);
  }

  /**
   * Reads REPEAT_MODE, defaulting to OFF. The stored text must be a RepeatMode name, since valueOf
   * throws otherwise. valueOf never returns null, so the fallbacks to the playlist, then the
   * service, then OFF run only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    final SharedPreferences prefs = this.getPrefs();
    Playlist.RepeatMode repeatMode;
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null) {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
   * name makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    final SharedPreferences prefs = this.getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null) {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row to this activity's own preferences, using 0 when the layout
   * manager reports -1 because no row is fully visible. The playlist's state and current index are
   * saved too. Nothing is saved before the layout manager exists.
   */
  private void savePosition() {
    if (this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      final SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
        final SharedPreferences.Editor edit = preferences.edit();
        if (edit != null) {
          edit.putInt("listIndex", position);
          if (this.playlist != null) {
            edit.putString("playerState", this.playlist.state.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * The test that the service is playing this screen's playlist. Broadcasts, prev/next, the seek
   * bar and the pause button ignore the service unless it passes.
   */
  private boolean isPlayingPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * From API 23, writing system settings needs a grant the user gives on a system screen; earlier
   * versions have no such runtime check here.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * 0 is PHONE_TYPE_NONE, a device without telephony. A missing TelephonyManager counts as having
   * a phone.
   */
  private boolean hasPhone() {
    final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Expanding the refresh item's action view shows progress. Before the menu exists, the request
   * is parked in startProgressWhenActionReady for onCreateOptionsMenu.
   */
  private void updateRefreshAction() {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      this.startProgressWhenActionReady = false;
    } else {
      this.startProgressWhenActionReady = true;
    }
  }

  private void resetProgress() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    this.setCurrentTime("0:00");
  }

  /**
   * Also drops a parked request, so a menu built later does not start the indicator.
   */
  private void stopRefreshAnimation() {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.startProgressWhenActionReady = false;
  }

  /**
   * Syncs the control bar with the service. When the service plays this playlist, the bar is
   * enabled with its max set to the duration, the title is refreshed if none is shown, position
   * and total time are written, and progressRunnable is scheduled while playing. Otherwise
   * everything resets to 0:00 and the no-track title, blinking stops and the list redraws.
   */
  private void updatePlaybackUi() {
    // Looked up on every call because onStop clears seekBar.
    this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService != null && this.isPlayingPlaylist()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.isTrackLoaded()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when none is shown or it is the no-track text, so text
          // already set by a broadcast stays.
          if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }
          final int position = this.audioService.getCurrentPosition();
          String currentTime;
          if (position != -1) {
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          this.setCurrentTime(currentTime);
          final int duration = this.audioService.getDuration();
          this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        // A user drag seeks the service only when it plays this playlist; the time label follows
        // the thumb either way. Progress set from code arrives with fromUser false and is ignored.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (fromUser && Audio504117.this.audioService != null) {
              if (Audio504117.this.isPlayingPlaylist()) {
                Audio504117.this.audioService.seekTo(progress);
              }
              Audio504117.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(final SeekBar seekBar) {
          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      this.updatePlayPauseButtons(false);
      this.setCurrentTime("0:00");
      this.setTotalTime("0:00");
      this.setTrackTitle(this.getString(R.string.no_track));
      this.stopBlinking();
      final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The manager is given this.playlist as its current playlist before SAVE is sent for the JSON
   * file.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.almevio.mamamookpop.Audio504117.PlaylistManager.action.SAVE", null, this, Audio504117_PlaylistManager.class);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504117_playlist.json");
    Audio504117_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  /**
   * Visibility is restored because a blink may have stopped with the label hidden.
   */
  private void stopBlinking() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
   * playing through playTrack.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    this.playTrack(position);
    getEventName();
    this.getActivityTitleForAnalytics();
  }

  /**
   * The group id of each entry names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
   * share) and its item id carries the track position; onContextItemSelected reads both back. The
   * info entry needs a non-null item, and the ringtone entry also needs a phone.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      final AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && this.hasPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio504117_activity_title);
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentNavigation.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 returns from the system write settings screen. If the grant was given, the parked
   * request moves on to the storage permission step; otherwise it is dropped. Every result is also
   * passed to the base class.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        // Play hands the service this playlist and sends the current index, or 0 without a
        // playlist. Without a service the click does nothing.
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.resumePosition = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      } else if (id == R.id.prev) {
        // Prev and next go through the service when it plays this playlist. Otherwise only the
        // index in this playlist moves and the list redraws, with no audio started.
        if (isPlayingPlaylist()) {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      } else if (id == R.id.indicator_shuffle) {
        if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        return;
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            return;
          default:
            return;
        }
      }
    }
  }

  /**
   * Dispatches on the group id set when the menu was built, with the item id as the track
   * position. A plain break inside the inner switch lands on the analytics lines; break menuGroups
   * jumps past both switches to the final return true. Only item id -1 and unknown groups reach
   * the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    if (itemId != -1) {
      final int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        int handled = 0;
        menuGroups:
        switch (groupId) {
          // Ringtone, notification and alarm first need the write settings grant, then the storage
          // permission. Both paths park the track index for the later steps.
          case 1:
            if (this.ringtoneEnabled) {
              if (this.canWriteSettings()) {
                this.setAsSoundWithPermission(1, itemId);
                return true;
              }
              this.requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (this.notificationEnabled) {
              if (this.canWriteSettings()) {
                this.setAsSoundWithPermission(2, itemId);
                return true;
              }
              this.requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (this.alarmEnabled) {
              if (this.canWriteSettings()) {
                this.setAsSoundWithPermission(3, itemId);
                return true;
              }
              this.requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (this.shareEnabled) {
              int messageId;
              if (this.playlist != null) {
                final AudioItem shareItem = this.playlist.getItem(itemId);
                if (shareItem != null) {
                  String description = this.describeItem(shareItem);
                  // An empty description falls back to the listening-to text built from the accent
                  // colour's label.
                  String text = description.length() == 0
                      ? this.getString(R.string.listening_to, ThemeColors.getLabel(this, this.accentColor)) : description;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", text);
                } else {
                  messageId = R.string.error_could_not_get_selected_item;
                  Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
              } else {
                messageId = R.string.error_no_playlist;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                this.startActivity(intent);
                return true;
              }
            }
            break;
          default: {
            Intent cacheIntent;
            Intent serviceIntent;
            switch (groupId) {
              // Download and play. A play intent for this track, wrapped as a PendingIntent, goes
              // to the cache service: directly when it is bound, otherwise inside a DOWNLOAD
              // intent with AUTOPLAY set. Live streams and items that cannot be downloaded are
              // skipped.
              case 11:
                if (this.playlist != null) {
                  final AudioItem downloadItem = this.playlist.getItem(itemId);
                  if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from NotificationIds.next(), so
                    // it does not match an earlier one and reuse that one's extras.
                    final int requestCode = NotificationIds.next();
                    final Playlist currentPlaylist = this.playlist;
                    final String title = downloadItem.title;
                    final Intent playIntent = new Intent("com.almevio.mamamookpop.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                      playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX", Audio504117_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.almevio.mamamookpop.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio504117_PlaylistManager.createLoadIntent(this, "Audio504117_playlist.json");
                    // The play intent also carries a PendingIntent that asks the playlist manager
                    // to load this screen's JSON file.
                    playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                    final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (service != null) {
                      if (this.audioCacheService != null) {
                        this.audioCacheService.download(downloadItem.uri, false, true, service);
                        break;
                      }
                      final Intent downloadIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", downloadItem.uri);
                      downloadIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT", service);
                      this.startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break menuGroups;
              // Queues a download without auto-play, through the bound service or a DOWNLOAD
              // intent.
              case 12:
                if (this.playlist != null) {
                  final AudioItem queueItem = this.playlist.getItem(itemId);
                  if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                    if (this.audioCacheService != null) {
                      this.audioCacheService.download(queueItem.uri);
                      return true;
                    }
                    cacheIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", queueItem.uri);
                    cacheIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", false);
                    this.startService(cacheIntent);
                    return true;
                  }
                }
                break menuGroups;
              // Cancelling a download needs the bound cache service; without it the tap is
              // consumed with no effect.
              case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                  final AudioItem cancelItem = this.playlist.getItem(itemId);
                  if (cancelItem != null) {
                    this.audioCacheService.cancelDownload(cancelItem.uri);
                    return true;
                  }
                }
                break menuGroups;
              // Both groups simply start the track.
              case 14:
              case 15:
                this.playTrack(itemId);
                break;
              // Pause and stop act only on the service's current track of this playlist, and clear
              // resume data first.
              case 16:
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.resumePosition = 0;
                  this.audioService.setAutoResume(false);
                  serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  startService(serviceIntent);
                  return true;
                }
                break menuGroups;
              case 17:
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.resumePosition = 0;
                  this.audioService.setAutoResume(false);
                  serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  startService(serviceIntent);
                  return true;
                }
                break menuGroups;
              // Restart: the current track seeks to 0 and its cached progress is zeroed, while
              // another track only has its cached progress zeroed. The list then redraws to show
              // the change.
              case 18:
                if (this.audioService != null && this.playlist != null) {
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                      this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    handled = 1;
                  } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    handled = 1;
                  }
                  if (handled != 0) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break menuGroups;
              // Deletes the cached copy, through the bound service or a DELETE intent.
              case 19:
                if (this.playlist != null) {
                  final AudioItem deleteItem = this.playlist.getItem(itemId);
                  if (deleteItem != null) {
                    if (this.audioCacheService != null) {
                      this.audioCacheService.deleteItem(deleteItem.uri);
                      return true;
                    }
                    cacheIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", deleteItem.uri);
                    this.startService(cacheIntent);
                    return true;
                  }
                }
                break menuGroups;
              default:
                return super.onContextItemSelected(item);
            }
            getEventName();
            this.getActivityTitleForAnalytics();
            return true;
          }
        }
      } else if (this.playlist != null) {
        // pendingItem must be set before showDialog(3), because onPrepareDialog for dialog 3
        // starts the lookup for that item.
        final AudioItem infoItem = this.playlist.getItem(itemId);
        if (infoItem != null) {
          infoItem.type.isLiveStream();
          this.pendingItem = infoItem;
          this.showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Inflates the control bar and wires its buttons, sets up the list, restores the dialog and
   * title state, then decides how the playlist is obtained.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio504117_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // The accent colour is resolved once, from the theme's default.
    if (this.accentColor == -1) {
      this.accentColor = ThemeColors.getDefaultColor(this);
    }
    boolean restoringTrackInfo;
    // restoringTrackInfo becomes true when the info dialog was open or a lookup was running. The
    // saved playlist is then loaded with max age 0 instead of one day.
    if (bundle != null) {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = this.getIntent();
    // The intent's auto-play track is read only on a fresh start, so recreation after rotation
    // does not start it again.
    if (intent != null && bundle == null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.playFirstTrack = false;
    // While the manager is already loading or expanding, no new request is sent, and
    // PlaylistManagerReceiver picks up the running one's broadcast. On a fresh start the
    // expandable flag is still computed, so the refresh entry is shown.
    if (!Audio504117_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio504117_track_types, R.array.Audio504117_track_files);
      if (this.playlistIsExpandable) {
        this.needRefreshAction = true;
        this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        // Non-expandable lists are built synchronously from the four resource arrays and shown at
        // once.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio504117/playlist_944053_495624_504117";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio504117_track_files,
            R.array.Audio504117_track_titles, R.array.Audio504117_track_descriptions, R.array.Audio504117_track_types);
        resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        resourceExpander.shuffleMode = this.getShuffleMode();
        resourceExpander.repeatMode = this.getRepeatMode();
        resourceExpander.id = this.getClass().getName();
        this.playlist = resourceExpander.build();
        this.refreshAdapter();
      }
    } else {
      if (bundle == null) {
        this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio504117_track_types, R.array.Audio504117_track_files);
      }
      // An expansion is already running, so the refresh indicator resumes.
      if (Audio504117_PlaylistManager.isExpanding(this)) {
        this.updateRefreshAction();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    this.setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.rotation = defaultDisplay.getRotation();
    }
    applyToolbarTheme(-1);
  }

  /**
   * Managed dialogs: 2 is the track info dialog and 3 the progress dialog of a lookup. OK or
   * cancel on dialog 2 clears showingTrackInfo, so it is not reopened after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialogInterface, final int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            }).create();
      }
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running task and removes the dialog, so the
        // next lookup creates a new one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialogInterface) {
            if (currentLoadTask != null) {
              currentLoadTask.cancel(true);
              currentLoadTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default: {
        return super.onCreateDialog(id);
      }
    }
  }

  /**
   * The share entry is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) with a share icon, or
   * removed when shareActionEnabled is off.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareActionEnabled) {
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
    // The refresh entry stays only when needRefreshAction is set. A parked progress request starts
    // here, now that the item exists.
    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenActionReady) {
        this.updateRefreshAction();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running lookup so it does not post into a destroyed activity, and drops the service
   * reference.
   */
  @Override
  protected void onDestroy() {
    if (currentLoadTask != null) {
      currentLoadTask.cancel(true);
      currentLoadTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * handled 0 passes the item to the base class, whose answer becomes the return value. Shuffle
   * choices are applied here and still passed on.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    int handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = 1;
        break;
      // The list position is saved first, because the expansion swaps the adapter's playlist and
      // refreshAdapter scrolls back to the saved row.
      case R.id.refresh: {
        this.savePosition();
        this.expandPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        handled = 1;
        break;
      }
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          this.setRepeatMode(repeatMode, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          this.setRepeatMode(repeatMode, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          this.setRepeatMode(repeatMode, null);
          handled = 1;
          break;
        }
        handled = 0;
        break;
      case R.id.share: {
        String content = "";
        // Share text: the service's now-playing text when a track is loaded, plus the URI of a
        // remote current item. Otherwise it describes this playlist's current item; if that is
        // still empty, it falls back to the listening-to text with the accent colour's label.
        if (this.audioService != null && this.audioService.isTrackLoaded()) {
          final String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            content = this.getString(R.string.listening_to, nowPlaying);
          }
          final AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (content.length() > 0) {
              content = content + " ";
            }
            content = content + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          content = this.describeItem(this.playlist.getCurrentItem());
        }
        String text = content.length() == 0
            ? this.getString(R.string.listening_to, ThemeColors.getLabel(this, this.accentColor)) : content;
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        this.startActivity(intent);
        handled = 1;
        break;
      }
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        this.setShuffleMode(shuffleMode, null);
        handled = 0;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        this.setShuffleMode(shuffleMode, null);
        handled = 0;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = 1;
        break;
      default:
        handled = 0;
        break;
    }
    if (handled == 0) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * The list position is saved each time the screen is paused, for refreshAdapter to restore.
   */
  @Override
  protected void onPause() {
    super.onPause();
    this.savePosition();
    this.retainingInstance = false;
  }

  /**
   * Runs on each showDialog. For dialog 2 it copies the trackInfo fields into the view; for dialog
   * 3 it starts the lookup for pendingItem.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty or null title shows the track-has-no-title text.
          textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
              ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        // Each optional section is a heading, a divider line and a text. All three show together
        // when the text is non-empty and hide together otherwise.
        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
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
        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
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
        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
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
        final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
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
        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog's views are laid out; a scrollTo
            // before layout has no content to move.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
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
        return;
      }
    } else if (id == 3) {
      // The lookup depends on the item kind. A stream fetches its status page unless hasNewHtml
      // rejects the URI, in which case the info opens at once with empty metadata.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (this.hasNewHtml(item.uri)) {
            this.pendingItem = item;
            MetadataTask.ResultListener metadataListener = new MetadataTask.ResultListener() {
              @Override
              public void onResult(final ShoutcastMetadata metadata) {
                showTrackInfo(item, metadata);
              }

              @Override
              public void onError(final String url, final int code) {
                // Codes -1 and -3 (no usable status page) mark this URI as bad, so later requests
                // skip the fetch. Other errors may pass, so they are not recorded.
                if (code == -1 || code == -3) {
                  lastBadHtml = url;
                }
              }
            };
            // Kept in currentLoadTask so that cancelling the progress dialog, or destroying the
            // activity, can stop it.
            MetadataTask metadataTask = new MetadataTask(metadataListener);
            this.currentLoadTask = metadataTask;
            metadataTask.execute(new String[] { item.uri });
            return;
          }
          this.showTrackInfo(item, ShoutcastMetadata.empty());
          return;
        }
        // Files and assets have their tags read in the background. The listener posts to the UI
        // thread, closes the progress dialog and opens the info dialog.
        this.pendingItem = item;
        TrackInfoListener fileInfoListener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(final TrackInfo trackInfo) {
            currentLoadTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  // A null result (unreadable file) still opens the dialog, with the item's own
                  // title and no tags.
                  trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                  trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                  trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                  trackInfoYear = trackInfo != null ? trackInfo.year : "";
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
        // Assets are opened inside the playlist folder: folder F and uri a.mp3 give F/a.mp3, and a
        // null or empty folder uses the uri alone. Without a playlist, this screen's fixed folder
        // is used.
        if (item.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
          this.currentLoadTask = assetInfoTask;
          try {
            final String uri = item.uri;
            final String folder = this.playlist != null ? this.playlist.folder : "Audio504117/playlist_944053_495624_504117";
            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
            return;
          } catch (IOException ex) {
            // An asset that cannot be opened still gets the dialog, showing only the item's title
            // and description.
            ex.printStackTrace();
            this.currentLoadTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  fillTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Any other item is looked up by its URI.
        FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
        this.currentLoadTask = fileInfoTask;
        fileInfoTask.execute(new String[] { item.uri });
        return;
      }
      // No pending item, so the progress dialog is closed and nothing is looked up.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu is
   * prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1, 2 and 3 are the menu kinds requested by setAsSoundWithPermission. A first result of 0
   * (PERMISSION_GRANTED) sets the parked track as ringtone (1), notification (2) or alarm (4). The
   * parked request is cleared in every case, unrelated codes included.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(this.pendingTrackIndex, 1);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(this.pendingTrackIndex, 2);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setAsSound(this.pendingTrackIndex, 4);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * On return to the screen, an EXPANDED playlist is expanded again and a SAVED one is reloaded
   * with a one-day max age. Other statuses and non-expandable lists keep the current playlist.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistIsExpandable) {
      AdManager.refresh();
      final PlaylistStatus status = Audio504117_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the running lookup item, the info dialog's flag, scroll and texts, the refresh flags and
   * the title text, under the keys onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(final Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (this.pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      // The scroll offset is saved only while the dialog is open; otherwise onCreate falls back to
      // 0.
      final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  /**
   * Reads the player type, binds the audio and cache services, registers the four local receivers
   * and refreshes the control bar.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding stops a second bind while the first connection is still pending.
    if (!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      final Intent intent = new Intent("com.almevio.mamamookpop.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound) {
      this.bindService(new Intent("com.almevio.mamamookpop.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered once per start. onStop unregisters it and nulls the
    // field, which lets the next onStart register it again.
    if (this.audioServiceReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.almevio.mamamookpop.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.almevio.mamamookpop.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.almevio.mamamookpop.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.almevio.mamamookpop.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.audioCacheServiceReceiver == null) {
      final IntentFilter cacheFilter = new IntentFilter("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
    }
    if (this.setRingtoneReceiver == null) {
      final IntentFilter intentFilter2 = new IntentFilter("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET");
      intentFilter2.addAction("com.almevio.mamamookpop.SetRingtoneService.ERROR");
      intentFilter2.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
      }
    }
    if (this.playlistManagerReceiver == null) {
      final IntentFilter intentFilter3 = new IntentFilter("com.almevio.mamamookpop.Audio504117.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter3.addAction("com.almevio.mamamookpop.Audio504117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter3.addAction("com.almevio.mamamookpop.Audio504117.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter3.addAction("com.almevio.mamamookpop.Audio504117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter3.addAction("com.almevio.mamamookpop.Audio504117.PlaylistManager.broadcast.ERROR");
      intentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
      }
    }
    this.updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist, stops background work, unbinds both services, unregisters all
   * receivers and drops cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Saving is skipped while the manager is already saving or expanding.
    if (this.playlistIsExpandable && !Audio504117_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }
    // The sync task reads audioCacheService, so it is cancelled before that field is cleared
    // below.
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound) {
      this.unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheServiceBound) {
      this.unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
      this.audioCacheService = null;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.audioCacheServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  /**
   * toolbarColor -1 means no swatch colour: the control bar keeps its background and only the text
   * colour is applied.
   */
  @Override
  protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    this.applyToolbarTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.almevio.mamamookpop.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
   * with the saved repeat and shuffle modes, sync it with the service and redraw. LOADED also
   * saves it and refreshes the control bar, while EXPANDED stops the refresh indicator. NOT_LOADED
   * starts an expansion instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final boolean loaded = "com.almevio.mamamookpop.Audio504117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      int assignToService = 1;
      // assignToService is decided against the old playlist, before it is replaced. The new one
      // goes to the service only when the service exists and holds no playlist or one that
      // isSamePlaylist with this screen's. A null service leaves the flag 0, so the later
      // setPlaylist call never runs on null.
      if (loaded) {
        if (Audio504117.this.audioService == null
            || Audio504117.this.audioService.getPlaylist() != null && !Audio504117.this.audioService.getPlaylist().isSamePlaylist(Audio504117.this.playlist)) {
          assignToService = 0;
        }
        final Playlist.RepeatMode repeatMode = Audio504117.this.getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = Audio504117.this.getShuffleMode();
        final Playlist currentPlaylist = Audio504117_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          Audio504117.this.playlist = currentPlaylist;
          Audio504117.this.playlist.repeatMode = repeatMode;
          Audio504117.this.playlist.shuffleMode = shuffleMode;
          Audio504117.this.syncServicePlaylist(Audio504117.this.playlist);
          Audio504117.this.refreshAdapter();
          Audio504117.this.updateModeIndicators();
          Audio504117.this.savePlaylist();
          if (assignToService != 0) {
            Audio504117.this.audioService.setPlaylist(Audio504117.this.playlist);
            Audio504117.this.audioService.resumePosition = 0;
          }
          Audio504117.this.updatePlaybackUi();
          if (Audio504117.this.audioService != null && Audio504117.this.isPlayingPlaylist()
              && Audio504117.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Audio504117.this.startBlinking();
          }
        }
        return;
      }
      if ("com.almevio.mamamookpop.Audio504117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio504117.this.expandPlaylist();
        return;
      }
      if ("com.almevio.mamamookpop.Audio504117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Audio504117.this.audioService == null
            || Audio504117.this.audioService.getPlaylist() != null && !Audio504117.this.audioService.getPlaylist().isSamePlaylist(Audio504117.this.playlist)) {
          assignToService = 0;
        }
        final Playlist.RepeatMode repeatMode = Audio504117.this.getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = Audio504117.this.getShuffleMode();
        final Playlist currentPlaylist = Audio504117_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          Audio504117.this.playlist = currentPlaylist;
          Audio504117.this.playlist.repeatMode = repeatMode;
          Audio504117.this.playlist.shuffleMode = shuffleMode;
          Audio504117.this.syncServicePlaylist(Audio504117.this.playlist);
          Audio504117.this.refreshAdapter();
          Audio504117.this.updateModeIndicators();
          if (assignToService != 0) {
            Audio504117.this.audioService.setPlaylist(Audio504117.this.playlist);
            Audio504117.this.audioService.resumePosition = 0;
          }
        }
        Audio504117.this.stopRefreshAnimation();
        return;
      }
      // Only ERROR broadcasts are inspected, and of those ERROR_EXPANDING stops the refresh
      // indicator. The status text must name a PlaylistStatus, as valueOf throws otherwise.
      if (!"com.almevio.mamamookpop.Audio504117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.almevio.mamamookpop.Audio504117.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String stringExtra = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS");
        if (stringExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Audio504117.this.stopRefreshAnimation();
              return;
            default:
              return;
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
   * Reflects service broadcasts in the control bar, ignoring all of them while the service is not
   * playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.almevio.mamamookpop.broadcast.STATE_CHANGED".equals(action)) {
        final String stringExtra = intent.getStringExtra("com.almevio.mamamookpop.extra.STATE");
        intent.getIntExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stringExtra)) {
          // Preparing shows the pause button and a zeroed bar ahead of playback.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped clears the title unless the no-track text is shown.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          // Paused shows play and blinks the time label.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // The list redraws after each state change.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.almevio.mamamookpop.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio504117.this.seekBar != null) {
          final int position = intent.getIntExtra("com.almevio.mamamookpop.extra.SEEK_POSITION", 0);
          Audio504117.this.seekBar.setProgress(position);
          Audio504117.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      // Empty or null text shows the no-track title. While stopped, new text is blanked when a
      // real title was showing.
      if ("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT");
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (Audio504117.this.audioService != null && Audio504117.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && Audio504117.this.statusText != null && !Audio504117.this.statusText.equals(Audio504117.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = Audio504117.this.getString(R.string.no_track);
        }
        Audio504117.this.setTrackTitle(nowPlaying);
        return;
      }
      if (!"com.almevio.mamamookpop.broadcast.TRACK_CHANGED".equals(action)
          && "com.almevio.mamamookpop.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio504117.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files on storage and the playback state.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by its creator before execute(). The task reads the activity's playlist and services
     * from its background thread.
     */
    Audio504117 activity;

    /**
     * Returns whether any cache entry changed. With the audio service known, it reconciles
     * downloaded flags, starts queued auto downloads, stops stale playing states and writes the
     * current item's state. Without the service it only reconciles downloaded flags.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      AudioCacheService cacheService = activity.audioCacheService;
      boolean changed = false;
      if (currentPlaylist != null && cacheService != null) {
        boolean storageAvailable = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When another playlist is playing, AudioItem.empty() is used as the item to compare
          // against.
          boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (cacheService.contains(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                // A downloaded flag is cleared when caching is disabled or the file is gone. A
                // DOWNLOADED state without the flag is resolved from the file: the flag is set if
                // the file exists, and the state becomes NONE if not.
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                    cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                    cacheService.setDownloaded(uri, true);
                  } else {
                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto download on, a queued item that can be downloaded and is not a stream
                // starts downloading. PLAYING or STREAMING entries that are not the service's
                // current item of this playlist become STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                  cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's state mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED when paused. Any other service state leaves it alone and does not set
              // changed.
              if (playingThisPlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setState(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // No audio service: only downloaded flags and file presence are reconciled.
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cacheService.contains(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                    continue;
                  }
                  cacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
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
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only when something changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
