/*
 * An Android activity screen that plays one playlist through a bound AudioService and shows it in
 * a RecyclerView with play, pause, previous, next, shuffle, repeat and seek controls. On start it
 * binds AudioService and AudioCacheService and registers local broadcast receivers. When the
 * services connect, it reconciles its own playlist with the one the service holds, then runs a
 * background pass that matches the cache entries to the tracks. The playlist is built from
 * resource arrays, or is loaded, expanded and saved as JSON by Audio504119_PlaylistManager, which
 * replies by broadcast. Long-pressing a row can set the track as a ringtone, notification or alarm
 * sound, share it, or show its track info.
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
 * Acts as the click listener for the control buttons, the row click listener and the context menu
 * builder of PlaylistAdapter, so every user action on this screen enters through a method of this
 * class.
 */
public class Audio504119 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

  private static boolean playlistAutoSave = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it about
   * the "material" parent.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
  /**
   * Set only by onToolbarSwatchReady when the swatch background is not -1, and then painted onto
   * the music controls bar.
   */
  private int toolbarColor;
  /**
   * Records the last text passed to setTrackTitle, even when no title view exists yet. It is saved
   * in the instance bundle, and refreshPlaybackUi and the receivers compare it with the no_track
   * string to decide whether to overwrite the title.
   */
  private String statusText;
  /**
   * Assigned in onServiceConnected from the binder and cleared in onDestroy. Nearly every control
   * path checks it for null first, because clicks and broadcasts can arrive before the bind
   * completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * True between the cache service connecting and onStop unbinding it; onStart binds again only
   * while it is false.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started from the cache connection callback and cancelled in onStop so the sync loop exits
   * early.
   */
  private Audio504119.CacheSyncTask cacheSyncTask;
  /**
   * Inflated once in onCreateDialog for dialog 2 and filled each time in onPrepareDialog.
   * onSaveInstanceState also reads its scroll position.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold the content of the info dialog. They are written by the metadata
   * callbacks, saved in the bundle and restored in onCreate, so a rebuilt dialog shows the same
   * data and scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched while progress dialog 3 is up. It is saved in the
   * bundle, and onPrepareDialog(3) uses it to start the fetch.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it; the
   * result callbacks set it back to null.
   */
  TrackInfoTask metadataTask;
  /**
   * URL of the last live stream whose status request failed with code -1 or -3. isNewHtml returns
   * false for it, so the next info request for that stream shows the dialog with empty metadata
   * and makes no new request.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable accepts the track resource arrays. It selects the load, expand
   * and save path through Audio504119_PlaylistManager in onCreate, onRestart and onStop.
   */
  private boolean playlistExpandable;
  /**
   * onCreate always sets this to false. While it is true, the first connection or adapter refresh
   * plays track 0 once and then clears it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Doubles as a deferred start flag, saved under "StartProgressWhenActionReady".
   * startRefreshAnimation sets it when no menu item exists yet, and onCreateOptionsMenu starts the
   * animation once the item is found.
   */
  private boolean refreshAnimating;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * The list this screen shows. It may be replaced by the service's own instance on connect, or by
   * the manager's loaded or expanded playlist.
   */
  private Playlist playlist;
  private CacheHandle cacheSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Filled in onCreate from ThemeColors.getDefaultColor when still -1, and later passed to
   * ThemeColors.getLabel to build share text when no track text is available.
   */
  int shareFallbackId = -1;
  /**
   * A value of -1 means no ringtone request is pending. Otherwise it is 1, 2 or 3 for ringtone,
   * notification or alarm, carried across the permission dialogs together with
   * permissionTrackIndex.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast that showToast reuses, so quick repeated messages replace its text instead of
   * queueing new toasts.
   */
  private Toast toast = null;
  /**
   * Both colours are replaced by applyThemeColors during onCreate and again when the toolbar
   * swatch arrives.
   */
  private int primaryColor = -536870913;
  private int inactiveColor = -536870913;
  private boolean serviceBound = false;
  /**
   * Set when a bind is requested and cleared in onStop, so onStart does not issue a second bind
   * while the first is still pending.
   */
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on every blinker tick; each tick applies the current value and then inverts it, so the
   * time view alternates between visible and invisible.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity and used to post dialog work onto its queue, so dialogs are changed
   * outside the callback that triggered them.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, read only when there is no saved
   * state, so recreating the activity does not start playback again. A value of -1 means none, and
   * it is reset to -1 after one use.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection audioServiceConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
          // AudioService hands itself out through ServiceBinder.serviceReference, so the activity
          // then calls it directly instead of only sending intents.
          audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
          serviceBound = true;
          // The UI is refreshed before the paused check, so the blink starts on a seek bar and
          // title that already match the service.
          refreshPlaybackUi();
          if (audioService != null && Audio504119.this.isPlaylistPlaying()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }

          // Reconciles the two playlists. If the service holds a non-empty playlist with the same
          // identity, the activity adopts that instance and shares its current index and state. If
          // the service holds nothing or an empty list, the activity hands over its own. If the
          // service holds a different playlist, neither side changes.
          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
              if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;
                // Whenever the playlist is handed over, resumePosition is cleared and auto-resume
                // is turned off.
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

            // An explicit autoPlayTrack takes priority over autoPlayPending. Both are cleared so
            // playback starts only once. For example, autoPlayTrack 2 plays row 2, and the pending
            // flag is dropped without playing row 0.
            if (autoPlayTrack >= 0) {
              playTrackAt(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayPending = false;
            } else if (autoPlayPending) {
              Audio504119.this.playTrackAt(0);
              autoPlayPending = false;
            }
          }

          updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          // Only the flag is cleared; audioService keeps its reference until onDestroy.
          serviceBound = false;
        }
      };
  private ServiceConnection cacheServiceConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
          // Order matters: the shared "audio_cache.dat" is merged before the screen's own cache
          // file becomes current, and only then does CacheSyncTask read the entries.
          audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
          cacheServiceBound = true;
          audioCacheService.mergeCache("audio_cache.dat");
          audioCacheService.setCurrentCache("Audio504119_cache.dat");
          // A new task is created on every connection because an AsyncTask can run only once.
          cacheSyncTask = new CacheSyncTask();
          cacheSyncTask.activity = Audio504119.this;
          cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          cacheServiceBound = false;
          // cacheSession is tied to the cache service connection, so it is dropped along with it.
          cacheSession = null;
        }
      };
  // Blinks the elapsed time while playback is paused.
  private AutoHideBlinker titleBlinker =
      new AutoHideBlinker(
          new Runnable() {
            @Override
            public final void run() {
              if (currentTimeView != null) {
                if (titleBlinkVisible) {
                  currentTimeView.setVisibility(View.VISIBLE);
                } else {
                  currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
              }
            }
          }
      );
  /**
   * Polls the service once a second and re-posts itself only while the service reports playing, so
   * it stops after a pause or stop; refreshPlaybackUi posts it again. A position of -1 shows
   * "0:00".
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService != null && seekBar != null) {
            int position = audioService.getCurrentPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
              seekBar.postDelayed(this, 1000L);
            }

          }
        }
      };

  /**
   * Builds the share sentence for one item. Title "Song", artist "A", year "1999" gives "Song (A,
   * 1999)". Title "Song" with only album "B" gives "Song (B)". For a remote item, a space and the
   * uri are appended. With no title the uri is used alone, and with neither the empty text is
   * used. The result is always formatted into the listening_to string.
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }

          title = details + ")";
        }

        if (item.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        text = item.uri;
      }
    }

    return this.getString(R.string.listening_to, new Object[]{text});
  }

  /**
   * Second step of the set-sound flow, after WRITE_SETTINGS is known to be granted. The request
   * code and track are stored first, because the permission result and the rationale dialog arrive
   * later and read them back.
   */
  private void requestStoragePermissionForTrack(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    int perm = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while the storage permission is
    // missing.
    if (perm != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // When Android advises showing a rationale, the request goes through a confirm dialog
        // first. OK (-1) requests the permission with the stored code, while Cancel (-2), any
        // other button or back-cancel clears the pending request.
        this.showConfirmDialog(
            this.getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case -2:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                  case -1:
                    ActivityCompat.requestPermissions(
                        Audio504119.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        Audio504119.this.permissionRequestCode);
                    break;
                  default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      // Permission is already granted, so the work is done at once. Request codes 1, 2 and 3 map
      // to sound types 1, 2 and 4, the values getSoundTypeName accepts.
      switch (requestCode) {
        case 1:
          this.setTrackAsSound(trackIndex, 1);
          break;
        case 2:
          this.setTrackAsSound(trackIndex, 2);
          break;
        case 3:
          this.setTrackAsSound(trackIndex, 4);
          break;
        default:
          break;
      }

      this.permissionRequestCode = -1;
      this.permissionTrackIndex = -1;
    }
  }

  /**
   * Always returns "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_" + "event";
  }

  /**
   * Accepts only sound types 1, 2 and 4, which match ringtone, notification and alarm. Any other
   * value throws IllegalArgumentException, so callers must pass only these.
   */
  private String getSoundTypeName(int soundType) {
    int nameId;
    switch (soundType) {
      case 1:
        nameId = R.string.ringtone;
        break;
      case 2:
        nameId = R.string.notification_sound;
        break;
      case 4:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return this.getString(nameId);
  }

  /**
   * For rows built by onCreateItemContextMenu, the menu item id carries the row index and the
   * group id selects the action. Ringtone, notification and alarm (groups 1 to 3) first need
   * WRITE_SETTINGS, and then storage permission. A case that is disabled, or finds no playlist or
   * track, breaks out and still returns true at the end.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    // An id of -1 carries no row index, so the item is left to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }

    Intent intent;
    switch (menuItem.getGroupId()) {
      case 1:
        if (ringtoneEnabled) {
          if (this.canWriteSettings()) {
            this.requestStoragePermissionForTrack(1, itemId);
          } else {
            this.requestWriteSettingsPermission(1, itemId);
          }

          return true;
        }
        break;
      case 2:
        if (notificationSoundEnabled) {
          if (this.canWriteSettings()) {
            this.requestStoragePermissionForTrack(2, itemId);
          } else {
            this.requestWriteSettingsPermission(2, itemId);
          }

          return true;
        }
        break;
      case 3:
        if (alarmSoundEnabled) {
          if (this.canWriteSettings()) {
            this.requestStoragePermissionForTrack(3, itemId);
          } else {
            this.requestWriteSettingsPermission(3, itemId);
          }

          return true;
        }
        break;
      case 4:
        if (shareEnabled) {
          intent = null;
          int messageId;
          // The share intent is built only when the indexed track exists; otherwise a toast
          // explains why, and the case falls through to return true.
          if (this.playlist != null) {
            AudioItem track = this.playlist.getItem(itemId);
            if (track != null) {
              String text = this.buildListeningText(track);
              String shareText = text;
              if (text.length() == 0) {
                shareText = this.getString(R.string.listening_to, new Object[]{ThemeColors.getLabel(this, this.shareFallbackId)});
              }

              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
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
      case 6:
        // Only stores the track and opens progress dialog 3. The fetch itself starts in
        // onPrepareDialog(3).
        if (playlist != null) {
          AudioItem track = this.playlist.getItem(itemId);
          if (track != null) {
            track.type.isLiveStream();
            this.pendingTrackItem = track;
            this.showDialog(3);
          }
        }
        break;
      case 11:
        if (this.playlist != null) {
          AudioItem track = this.playlist.getItem(itemId);
          // Download and play afterwards, allowed only for downloadable tracks that are not live
          // streams. A PLAY intent for AudioService is wrapped in a PendingIntent and handed to
          // the cache service, which can fire it when the file is ready.
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code from NotificationIds.next(), so two
            // pending downloads don't resolve to the same PendingIntent and overwrite each other's
            // extras.
            int requestCode = NotificationIds.next();
            Playlist currentPlaylist = this.playlist;
            String title = track.title;
            Intent playIntent = new Intent("com.almevio.mamamookpop.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX",
                Audio504119_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.almevio.mamamookpop.extra.TITLE", title);
            }
            // A nested PendingIntent that tells the playlist manager to load the saved JSON, so
            // the player can rebuild this playlist when it is started from the download.
            Intent loadIntent = Audio504119_PlaylistManager.createLoadIntent(this, "Audio504119_playlist.json");
            playIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // With the cache service bound, it is called directly. Otherwise the same request is
            // sent as a DOWNLOAD intent, which starts the service if needed.
            if (audioCacheService != null) {
              this.audioCacheService.download(track.uri, false, true, autoplayIntent);
            } else {
              Intent downloadIntent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", track.uri);
              downloadIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT", autoplayIntent);
              this.startService(downloadIntent);
            }
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem track = this.playlist.getItem(itemId);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Plain download without autoplay, following the same bound-service-or-intent rule as
            // the case above.
            if (audioCacheService != null) {
              this.audioCacheService.download(track.uri);
              return true;
            }

            intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", track.uri);
            intent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY", false);
            this.startService(intent);
            return true;
          }
        }
        break;
      case 13:
        // Cancel needs the bound service; there is no intent route for it, so nothing happens
        // while the service is unbound.
        if (this.playlist != null && audioCacheService != null) {
          AudioItem track = this.playlist.getItem(itemId);
          if (track != null) {
            this.audioCacheService.cancelDownload(track.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        this.playTrackAt(itemId);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop act only when the service holds this playlist and the pressed row is its
        // current track, so a long-press on another row never stops unrelated playback.
        if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.resumePosition = 0;
          this.audioService.setAutoResume(false);
          intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(intent);
          return true;
        }
        break;
      case 17:
        if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.resumePosition = 0;
          this.audioService.setAutoResume(false);
          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
          return true;
        }
        break;
      case 18:
        // Restart from the beginning. For the playing track it seeks to 0 and also clears the
        // cached progress. For any other row it only clears the cached progress, and only when the
        // cache service is bound. The rows are redrawn only when something was reset.
        if (audioService != null && this.playlist != null) {
          boolean restarted = false;
          if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            }
            restarted = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            restarted = true;
          }

          if (restarted) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        // Delete takes the bound-service or DELETE-intent route, in the same way as the downloads.
        if (this.playlist != null) {
          AudioItem track = this.playlist.getItem(itemId);
          if (track != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteItem(track.uri);
              return true;
            }

            intent = new Intent("com.almevio.mamamookpop.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", track.uri);
            this.startService(intent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle bundle) {
    // broadcastManager must exist before onStart registers receivers, so it is set first.
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio504119_activity_title);
    ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

    // The controls bar is inflated from a ViewStub. If inflation returns null, the stub is hidden
    // instead. The button lookups below tolerate missing views.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);

      //Inflate the stub
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = this.findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = this.findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = this.findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = this.findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);

    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    this.recyclerView = this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // The fallback is resolved only while the field still holds -1, so it is computed at most once
    // per instance.
    if (shareFallbackId == -1) {
      shareFallbackId = ThemeColors.getDefaultColor(this);
    }

    boolean hadPending = false;

    // Restores the dialog and refresh state. hadPending records whether an info fetch was in
    // progress when the activity was destroyed.
    if (bundle != null) {
      this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      hadPending = this.pendingTrackItem != null;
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

      this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    // Launch extras are read only on a fresh start; with a saved bundle the autoplay request is
    // not repeated.
    if (intent != null && bundle == null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;
    // Decides where the playlist comes from. If the manager is not already expanding, an
    // expandable list is loaded from the saved JSON, and a fixed one is built straight from the
    // resource arrays. If the manager is expanding, the PLAYLIST_EXPANDED broadcast delivers the
    // list later.
    if (!Audio504119_PlaylistManager.isExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio504119_track_types, R.array.Audio504119_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long expiryMillis = 0L;
        // The load is asked for with a max age of 86400000 ms (one day). When an info dialog or a
        // pending fetch was restored, it passes 0 instead.
        if (!this.showingTrackInfo && !hadPending) {
          expiryMillis = 86400000L;
        }

        this.startPlaylistLoad(expiryMillis);
      } else {
        // A fixed playlist is built in place with the stored shuffle and repeat modes and the
        // class name as its id. The id is what makes isSamePlaylist match the service's copy
        // later.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio504119/playlist_944053_495624_504119";
        Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio504119_track_files, R.array.Audio504119_track_titles,
            R.array.Audio504119_track_descriptions, R.array.Audio504119_track_types);
        tracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        tracks.shuffleMode = this.getShuffleMode();
        tracks.repeatMode = this.getRepeatMode();
        tracks.id = this.getClass().getName();
        this.playlist = tracks.build();
        this.refreshPlaylistAdapter();
      }
    } else {
      // On recreation the flags come from the bundle, so they are recomputed only on a fresh
      // start.
      if (bundle == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio504119_track_types,
            R.array.Audio504119_track_files);
      }

      // A load that is still running shows the spinner now, or as soon as the refresh menu item
      // exists.
      if (Audio504119_PlaylistManager.isLoading(this)) {
        this.startRefreshAnimation();
      }
    }

    // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
    // this screen is in front.
    this.setVolumeControlStream(3);
    LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
    WindowManager manager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();

    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to take the icon colour from the toolbar theme, because the
    // toolbar swatch has not arrived yet.
    this.applyThemeColors(-1);
  }

  /**
   * Two managed dialogs are used: 2 shows track info, and 3 is the indeterminate progress dialog
   * shown while info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog pDialog;

    switch (id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(this.trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // Both the OK button and cancel clear showingTrackInfo, so a later save does not
                // reopen the dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      case 3:
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(this.getString(R.string.getting_track_info));
        pDialog.setIndeterminate(true);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
            // request creates it again and onPrepareDialog starts a new fetch.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;
              Audio504119.this.removeDialog(3);
            }

          }
        });
        return pDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is shown as an always-visible action; when sharing is disabled, it is removed
    // from the menu.
    if (this.shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. If an animation was requested before
    // the menu existed, it starts here.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimating) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  @Override
  protected void onDestroy() {
    // Cancels the info fetch so its callback does not show dialogs for a finished activity.
    if (this.metadataTask != null) {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }

    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;

    switch (menuItem.getItemId()) {
      // Always answers with the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before expanding, so refreshPlaylistAdapter can scroll back
        // to it when the new list arrives.
        this.savePlaylistPosition();
        this.expandPlaylist();
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share:
        // Share text, in order of preference. First the service's now-playing text, skipping the
        // no_track placeholder, with a remote item's uri appended. Otherwise the playlist's
        // current item. Otherwise the label from shareFallbackId.
        String shareText = "";
        if (audioService != null && this.audioService.isTrackLoaded()) {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
          }

          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }

            shareText += item.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          shareText = this.buildListeningText(this.playlist.getCurrentItem());
        }

        String text = shareText;
        if (shareText.length() == 0) {
          text = this.getString(R.string.listening_to, new Object[]{ThemeColors.getLabel(this, this.shareFallbackId)});
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", text);
        this.startActivity(shareIntent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        // Stop is sent as an intent to the service, and only while it is bound.
        if (audioService != null) {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    if (!handled) {
      return super.onOptionsItemSelected(menuItem);
    }

    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position, playback state and current index are written on every pause, so a later
    // refreshPlaylistAdapter can restore them.
    this.savePlaylistPosition();
    this.retainingInstance = false;
  }

  /**
   * Fills the info dialog each time it is shown. Artist, album, year, stream status and
   * description each have a heading, a divider line and a text view, shown only when the value is
   * non-empty and hidden with GONE otherwise. A missing title shows track_has_no_title.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
          textView.setText(this.trackInfoTitle != null
              && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }

        View end1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View end2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (end1 != null) {
            end1.setVisibility(View.VISIBLE);
          }

          if (end2 != null) {
            end2.setVisibility(View.VISIBLE);
          }

          if (valueView != null) {
            valueView.setText(this.trackInfoArtist);
            valueView.setVisibility(View.VISIBLE);
          }
        } else {
          if (end1 != null) {
            end1.setVisibility(View.GONE);
          }

          if (end2 != null) {
            end2.setVisibility(View.GONE);
          }

          if (valueView != null) {
            valueView.setVisibility(View.GONE);
          }
        }

        end1 = this.trackInfoView.findViewById(R.id.album_heading);
        end2 = this.trackInfoView.findViewById(R.id.album_line);
        valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (end1 != null) {
            end1.setVisibility(View.VISIBLE);
          }

          if (end2 != null) {
            end2.setVisibility(View.VISIBLE);
          }

          if (valueView != null) {
            valueView.setText(this.trackInfoAlbum);
            valueView.setVisibility(View.VISIBLE);
          }
        } else {
          if (end1 != null) {
            end1.setVisibility(View.GONE);
          }

          if (end2 != null) {
            end2.setVisibility(View.GONE);
          }

          if (valueView != null) {
            valueView.setVisibility(View.GONE);
          }
        }

        end1 = this.trackInfoView.findViewById(R.id.year_heading);
        end2 = this.trackInfoView.findViewById(R.id.year_line);
        valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (end1 != null) {
            end1.setVisibility(View.VISIBLE);
          }

          if (end2 != null) {
            end2.setVisibility(View.VISIBLE);
          }

          if (valueView != null) {
            valueView.setText(this.trackInfoYear);
            valueView.setVisibility(View.VISIBLE);
          }
        } else {
          if (end1 != null) {
            end1.setVisibility(View.GONE);
          }

          if (end2 != null) {
            end2.setVisibility(View.GONE);
          }

          if (valueView != null) {
            valueView.setVisibility(View.GONE);
          }
        }

        end1 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        end2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (end1 != null) {
            end1.setVisibility(View.VISIBLE);
          }

          if (end2 != null) {
            end2.setVisibility(View.VISIBLE);
          }

          if (valueView != null) {
            valueView.setText(this.trackInfoShoutcast);
            valueView.setVisibility(View.VISIBLE);
          }
        } else {
          if (end1 != null) {
            end1.setVisibility(View.GONE);
          }

          if (end2 != null) {
            end2.setVisibility(View.GONE);
          }

          if (valueView != null) {
            valueView.setVisibility(View.GONE);
          }
        }

        end1 = this.trackInfoView.findViewById(R.id.description_heading);
        end2 = this.trackInfoView.findViewById(R.id.description_line);
        valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (end1 != null) {
            end1.setVisibility(View.VISIBLE);
          }

          if (end2 != null) {
            end2.setVisibility(View.VISIBLE);
          }

          if (valueView != null) {
            valueView.setText(this.trackInfoDescription);
            valueView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted instead of run directly, so it happens after the pending
              // layout and the saved offset can take effect.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio504119.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (end1 != null) {
            end1.setVisibility(View.GONE);
          }

          if (end2 != null) {
            end2.setVisibility(View.GONE);
          }

          if (valueView != null) {
            valueView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Info for dialog 3 comes from one of three sources. A live stream queries its status page,
      // unless it is the remembered bad URL. A bundled asset is read through an
      // AssetFileDescriptor. Anything else is read from its uri. Every path ends in dialog 2 or
      // removes dialog 3.
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (this.isNewHtml(item.uri)) {
            this.pendingTrackItem = item;
            MetadataTask shoutcastTask = new MetadataTask(new MetadataTask.ResultListener() {
              @Override
              public void onResult(ShoutcastMetadata metadata) {
                Audio504119.this.showTrackInfoDialog(item, metadata);
              }

              // -1 and -3: the stream has no usable status page, so isNewHtml skips it next time.
              @Override
              public void onError(String url, int code) {
                if (code == -1 || code == -3) {
                  lastBadHtml = url;
                }
              }
            });
            this.metadataTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }

          // A stream whose URL failed before shows the dialog with empty metadata and makes no new
          // request.
          this.showTrackInfoDialog(item, ShoutcastMetadata.empty());
          return;
        }

        this.pendingTrackItem = item;
        TrackInfoListener listener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(TrackInfo trackInfo) {
            metadataTask = null;
            pendingTrackItem = null;
            Audio504119.this.removeDialog(3);
            // A null result (unreadable file) still opens the dialog, with the item's title and no tags.
            trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
            trackInfoYear = trackInfo != null ? trackInfo.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            Audio504119.this.showDialog(2);
          }
        };
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.metadataTask = assetTask;
          try {
            String fileName = item.uri;
            // Asset paths are resolved against the playlist folder, or the built-in folder when
            // there is no playlist. An empty folder means the file name alone.
            String folder = this.playlist != null ? this.playlist.folder : "Audio504119/playlist_944053_495624_504119";
            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.metadataTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Audio504119.this.showTrackInfoDialog(item, ShoutcastMetadata.empty());
                }
              });
            }
            return;
          }
        }

        FileInfoTask urlTask = new FileInfoTask(listener);
        this.metadataTask = urlTask;
        urlTask.execute(new String[]{item.uri});
        return;
      }

      // No pending item, for example after a cancel: the progress dialog is removed on a later
      // turn of the queue rather than during preparation.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio504119.this.removeDialog(3);
          }
        });
      }
    }

  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu opens. Any repeat
   * mode other than ONE_TRACK or ALL_TRACKS checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    SubMenu subMenu;

    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        int shuffleId;

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleId = R.id.shuffle_mode_off;
        } else {
          shuffleId = R.id.shuffle_mode_on;
        }

        item = subMenu.findItem(shuffleId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = this.getRepeatMode();
        int repeatOptionId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            repeatOptionId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatOptionId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        item = subMenu.findItem(repeatOptionId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // 0 is PERMISSION_GRANTED. The track comes from permissionTrackIndex, which was stored
        // before the request because the result does not carry it.
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setTrackAsSound(this.permissionTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setTrackAsSound(this.permissionTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setTrackAsSound(this.permissionTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending request is cleared whether or not the permission was granted.
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return to an expandable playlist, the manager's status decides the next step. EXPANDED
    // expands again. SAVED reloads the JSON with a one-day max age. Any other status does nothing.
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio504119_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        this.startPlaylistLoad(86400000L);
      }
    }

  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when Android keeps the instance across a configuration change, and cleared in onPause.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (this.pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog view, and only while the dialog is showing;
    // otherwise the last stored offset is not written.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View trackInfoScroll = this.trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScroll != null) {
        this.trackInfoScrollY = trackInfoScroll.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      // Binds with a START intent and BIND_AUTO_CREATE, so the service is created if it is not
      // running. onServiceConnected finishes the setup.
      Intent intent = new Intent("com.almevio.mamamookpop.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!this.cacheServiceBound) {
      this.bindService(new Intent("com.almevio.mamamookpop.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    IntentFilter filter;
    // Each receiver is registered only when its field is null, and onStop unregisters it and nulls
    // the field, so each registration is paired with exactly one unregistration.
    if (this.audioServiceReceiver == null) {
      filter = new IntentFilter("com.almevio.mamamookpop.broadcast.STATE_CHANGED");
      filter.addAction("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.almevio.mamamookpop.broadcast.POSITION_CHANGED");
      filter.addAction("com.almevio.mamamookpop.broadcast.TRACK_CHANGED");
      filter.addAction("com.almevio.mamamookpop.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.audioCacheServiceReceiver == null) {
      filter = new IntentFilter("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.DELETED");
      filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
    }

    if (this.setRingtoneReceiver == null) {
      filter = new IntentFilter("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.almevio.mamamookpop.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null) {
      filter = new IntentFilter("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // Refreshed at once with whatever service state is known. The connection callback refreshes
    // again once the service is bound.
    this.refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is written back on stop, unless the manager is already saving.
    if (this.playlistExpandable && !Audio504119_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }

    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbinding also resets serviceBinding, so the next onStart binds again.
    if (this.serviceBound) {
      this.unbindService(audioServiceConnection);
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

    // The cached views are dropped, so the next refreshPlaybackUi or setTrackTitle looks them up
    // again. Without a title view, refreshPlaybackUi also rewrites the title from the service.
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {

  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio504119_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The swatch's background colours the controls bar, and its foreground becomes the icon colour.
   * A background of -1 leaves the bar unchanged.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout musicControls = this.findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyThemeColors(foregroundColor);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      Intent intent;
      int viewId = view.getId();

      if (viewId == R.id.play) {
        // Play always hands the activity's playlist to the service, even one it was not playing,
        // and starts at the playlist's current index, or 0 when there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          getAnalyticsEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          this.startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          this.startService(intent);
        }
      } else {
        // When the service holds this playlist, previous and next go to the service. Otherwise
        // only the local cursor moves and the rows are redrawn, so the highlighted track changes
        // without starting audio.
        if (viewId == R.id.prev) {
          if (isPlaylistPlaying()) {
            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            this.startService(intent);
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (viewId == R.id.next) {
          if (this.isPlaylistPlaying()) {
            intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            this.startService(intent);
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (viewId == R.id.indicator_shuffle) {
          // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
          // ALL_TRACKS and back to OFF, with a toast naming the new mode each time.
          if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          } else {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
          }
        } else if (viewId == R.id.indicator_repeat) {
          Playlist.RepeatMode repeatMode = this.getRepeatMode();
          switch (repeatMode) {
            case OFF:
              this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Every entry passes the row index as its item id, and onContextItemSelected reads the action
   * from the group id: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry
   * appears only on devices with a phone radio.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
      AudioItem item = this.playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.ringtoneEnabled && this.isPhoneAvailable()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.notificationSoundEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.alarmSoundEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }

  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes are ignored.
    if (index < 0) {
      return;
    }

    this.playTrackAt(index);
    getAnalyticsEventName();
    this.getActivityTitleForAnalytics();
  }

  /**
   * Builds the dialog fields for a live stream. With metadata, the title becomes the item title, a
   * blank line and the current song, and a summary lists status, listeners, peak, maximum and
   * bitrate, one per line. When info is null or the instance returned by
   * ShoutcastMetadata.empty(), compared with !=, only the item title is shown. Artist, album and
   * year are always blanked.
   */
  private void setTrackInfo(AudioItem item, ShoutcastMetadata info) {
    String shoutcastSummary;

    if (info != null && info != ShoutcastMetadata.empty()) {
      String lineSep = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
      shoutcastSummary = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
          + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSep
          + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSep
          + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSep
          + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
    } else {
      trackInfoTitle = item.title;
      shoutcastSummary = "";
    }

    trackInfoShoutcast = shoutcastSummary;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata info) {
    // The task and pending item are cleared at once. The dialog swap is posted, so it runs after
    // the callback that delivered the result.
    this.metadataTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }

  }

  // The next track info dialog opens scrolled to the top.
  void resetTrackInfoScroll() {
    this.trackInfoScrollY = 0;
  }

  /**
   * The playlist index is moved first, then the item is fetched through the adapter. Without an
   * adapter item or a bound service nothing plays, though the index has already moved.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item;

    if (adapter != null) {
      item = adapter.getItem(index);
    } else {
      item = null;
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(this.playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.almevio.mamamookpop.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
      // service's now-playing text.
      this.trackTitleView = null;

      // If the service is not bound yet, the same PLAY intent is also used to bind it; otherwise
      // the UI is refreshed directly.
      if (!this.serviceBound) {
        this.serviceBinding = true;
        this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.refreshPlaybackUi();
      }
    }

  }

  /**
   * Final step of the set-sound flow, reached only after both permissions are granted. External
   * storage must be "mounted". Live streams cannot become a sound, and a ringtone needs a phone
   * radio. Otherwise SetRingtoneService receives the item, folder and type, and reports back by
   * broadcast.
   */
  private void setTrackAsSound(int trackIndex, int soundType) {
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
            Toast.makeText(this,
                this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}),
                Toast.LENGTH_LONG).show();
          } else if (!this.isPhoneAvailable() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE", soundType);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

  }

  /**
   * True only when the service is present, the cached file name is non-empty and that file exists
   * on disk.
   */
  private boolean isCachedFilePresent(AudioCacheService service, String fileName) {
    return service != null && fileName != null && fileName.length() > 0
        && new File(service.getCachedFilePath(fileName)).exists();
  }

  /**
   * False for null and for the URL that last failed, so those streams skip the status request.
   */
  private boolean isNewHtml(String url) {
    return url != null && !url.equals(this.lastBadHtml);
  }

  /**
   * First step of the set-sound flow on devices that need WRITE_SETTINGS. OK opens the system
   * screen for this package with request code 50, and onActivityResult continues the flow from
   * there. Cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    this.showConfirmDialog(
        this.getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Intent intent;
            switch (which) {
              case -2:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
              case -1:
                intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.almevio.mamamookpop"));
                Audio504119.this.startActivityForResult(intent, 50);
                break;
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }

          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        }
    );
  }

  /**
   * WRITE_SETTINGS became a user-granted setting in API 23, so earlier versions report true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    // Back from the system settings screen. If the grant went through, the stored request
    // continues to the storage permission step; otherwise it is dropped.
    if (requestCode == 50) {
      if (this.canWriteSettings()) {
        if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
          this.requestStoragePermissionForTrack(this.permissionRequestCode, this.permissionTrackIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, resultData);
  }

  /**
   * 0 is TelephonyManager.PHONE_TYPE_NONE. Without a TelephonyManager the method assumes a phone
   * is present.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      return telephonyManager.getPhoneType() != 0;
    } else {
      return true;
    }
  }

  // Without a menu item yet, the animation is remembered and started once the menu exists.
  private void startRefreshAnimation() {
    boolean pending = true;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }

    this.refreshAnimating = pending;
  }

  private void stopRefreshAnimation() {
    // Always clears the deferred flag, so a stop before the menu exists also cancels a pending
    // start.
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.refreshAnimating = false;
  }

  /**
   * Expansion is asynchronous. A seed playlist carrying only the folder, modes and id is handed to
   * the manager, and an EXPAND intent names the four track resource arrays and the output file.
   * The result comes back as PLAYLIST_EXPANDED, and the manager saves it because
   * SAVE_AFTER_EXPANDING is true.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.almevio.mamamookpop.Audio504119.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio504119_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Audio504119/playlist_944053_495624_504119";
    builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    builder.shuffleMode = this.getShuffleMode();
    builder.repeatMode = this.getRepeatMode();
    builder.id = this.getClass().getName();
    Audio504119_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504119_track_files);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504119_track_titles);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504119_track_descriptions);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504119_track_types);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504119_playlist.json");
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshAnimation();
  }

  /**
   * The playlist is passed to the manager through setCurrentPlaylist before the SAVE intent is
   * sent, so the save has it to write.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.almevio.mamamookpop.Audio504119.PlaylistManager.action.SAVE", null, this, Audio504119_PlaylistManager.class);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504119_playlist.json");
    Audio504119_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
   * scroll row and runs any pending autoplay.
   */
  private void refreshPlaylistAdapter() {
    if (this.recyclerView == null) {
      return;
    } else {
      if (this.recyclerView.getAdapter() == null) {
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio504119);
        this.recyclerView.setAdapter(playlistAdapter);
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(this.playlist);
        }
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      int listIndex;
      if (prefs != null) {
        listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }

      if (this.playlist != null && this.audioService != null) {
        boolean samePlaylist;
        if (this.autoPlayTrack >= 0) {
          samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          // Autoplay starts only when the service is stopped, or paused on a different playlist,
          // because && binds tighter than ||. A paused session of this same playlist is left
          // alone. Example: paused and same playlist gives false || (true && false), so nothing
          // plays.
          if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
            this.playTrackAt(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
        } else {
          // With no explicit track and no pending flag there is nothing to play, so the method
          // returns early.
          if (!this.autoPlayPending) {
            return;
          }

          samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
            this.playTrackAt(0);
          }
        }

        this.autoPlayPending = false;
      }

    }
  }

  private void savePlaylistPosition() {
    if (this.layoutManager != null) {
      // Saves the first fully visible row, or 0 when none is fully visible, together with the
      // playlist state and current index. commit writes synchronously, so the values are on disk
      // before the activity stops.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", position);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.state.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
   * expansion.
   */
  private void startPlaylistLoad(long millis) {
    Intent intent = new Intent("com.almevio.mamamookpop.Audio504119.PlaylistManager.action.LOAD", null, this, Audio504119_PlaylistManager.class);
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", "Audio504119_playlist.json");
    intent.putExtra("com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
    this.startService(intent);
  }

  /**
   * True when the service holds this playlist, whether audio is playing, paused or stopped. It is
   * not a test of audio output.
   */
  private boolean isPlaylistPlaying() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * One listener handles both buttons, so callers switch on which: -1 for OK and -2 for Cancel.
   * Back-cancel goes to cancelHandler instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, okHandler)
        .setNegativeButton(android.R.string.cancel, okHandler)
        .setOnCancelListener(cancelHandler)
        .create()
        .show();
  }

  /**
   * Brings the controls in line with the service. They are live only when the service holds this
   * playlist. The title is taken from the service when no title view is cached, no status is
   * recorded or the placeholder is showing. Otherwise everything is reset to the idle no_track
   * state.
   */
  private void refreshPlaybackUi() {
    this.seekBar = this.findViewById(R.id.seekbar);

    if (this.seekBar != null) {
      if (audioService != null && this.isPlaylistPlaying()) {
        this.seekBar.setEnabled(true);

        if (this.audioService.isTrackLoaded()) {
          this.seekBar.setMax(this.audioService.getDuration());

          if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }

          int position = this.audioService.getCurrentPosition();
          String currentTime;
          if (position != -1) {
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }

          this.setCurrentTime(currentTime);
          int totalDuration = this.audioService.getDuration();
          this.setTotalTime(totalDuration != -1
              ? TimeFormatter.format(totalDuration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        // Only drags by the user seek. Progress set by the code leaves the player alone, so
        // polling does not seek back onto itself.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (Audio504119.this.isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }

              Audio504119.this.setCurrentTime(TimeFormatter.format(progress));
            }

          }
        });
        this.updatePlayPauseButtons(audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopTitleBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Looks up the seek bar if it was dropped in onStop and resets the displayed time to "0:00".
   */
  private void resetSeekBar() {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    }

    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    this.setCurrentTime("0:00");
  }

  private void startTitleBlink() {
    if (this.titleBlinker != null) {
      this.titleBlinker.start();
    }
  }

  /**
   * The time view is made visible again, so a blink that stops during its off phase does not leave
   * it hidden.
   */
  void stopTitleBlink() {
    if (this.titleBlinker != null && this.currentTimeView != null) {
      this.titleBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }

  }

  private void updateModeIndicators() {
    this.updateShuffleIndicator(this.getShuffleMode());
    this.updateRepeatIndicator(this.getRepeatMode());
  }

  /**
   * The view is looked up lazily and cached, because onStop and playTrackAt drop the cached views.
   */
  private void setCurrentTime(String time) {
    if (this.currentTimeView == null) {
      this.currentTimeView = this.findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }

  }

  private void setTotalTime(String totalTime) {
    if (this.totalTimeView == null) {
      this.totalTimeView = this.findViewById(R.id.time_total);
    }

    if (this.totalTimeView != null) {
      this.totalTimeView.setText(totalTime);
    }

  }

  private void setTrackTitle(String trackTitle) {
    this.statusText = trackTitle;
    if (this.trackTitleView == null) {
      this.trackTitleView = this.findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null) {
      this.trackTitleView.setText(trackTitle);
    }

  }

  /**
   * The stored preference wins, and SEQUENTIAL is the default when nothing is stored. Enum valueOf
   * throws IllegalArgumentException for a stored name that is not a constant. The playlist and
   * service fallbacks are reached only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = this.getPrefs();
    Playlist.ShuffleMode mode = null;
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Same lookup as getShuffleMode, with OFF as the default and REPEAT_MODE as the key.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = this.getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  // Aligns the service's playlist and its current track with the newly loaded playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service's playlist equals the old one, only the playback state is copied. If it is a
    // different playlist from the new one, the method returns and the service keeps its own.
    // Otherwise the current index is carried over. With no service playlist the new one is
    // installed directly.
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept when its item still matches the service's current item.
          // Otherwise the current item is searched in the new list by item, then by uri. Example:
          // index -1 with the item at position 4 in the new list gives 4.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new playlist takes on the service's playback state, so the rows show the right
        // playing or paused marker.
        newPlaylist.state = this.audioService.getPlaybackState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.resumePosition = 0;
    }
  }

  /**
   * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK shows the repeat-one icon
   * and ALL_TRACKS the plain icon, both in the primary colour. Any other value draws the plain
   * icon inactive and returns early.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      switch (mode) {
        case OFF:
          indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.inactiveColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.primaryColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = this.primaryColor;
          break;
        default:
          indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Applies the mode to the service, the playlist, the indicator and the shared preference, in
   * that order. The menu path passes null so no toast appears; button taps pass a message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    this.updateRepeatIndicator(mode);
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  /**
   * Shuffle and repeat modes live in a named shared file. The list position uses getPreferences,
   * which is private to this activity.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.almevio.mamamookpop.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The pause button shows only when playing is true and the service holds this playlist; in every
   * other case the play button shows instead.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause;
    if (playing && this.isPlaylistPlaying()) {
      showPause = true;
    } else {
      showPause = false;
    }

    if (this.playButton == null) {
      this.playButton = this.findViewById(R.id.play);
    }

    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = this.findViewById(R.id.pause);
    }

    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * The local playlist is shuffled first. The service's playlist is reshuffled only when there is
   * no local list or its order differs from the local one, so an order that already matches is
   * left alone.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
        servicePlaylist.shuffle();
      }
    }

    this.updateShuffleIndicator(mode);
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      this.showToast(message);
    }

  }

  /**
   * With -1, the primary colour is the text colour of the toolbar theme, if one is resolved;
   * otherwise the given colour is used. The inactive colour is derived from the primary and falls
   * back to it when there is no toolbar theme. The shuffle and repeat icons start inactive until
   * their update methods recolour them.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (color != 0) {
        this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color));
      }
    } else {
      this.primaryColor = color;
    }

    this.inactiveColor = this.primaryColor;
    color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (color != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, color), this.primaryColor);
    }

    ImageView play = this.findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = this.findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = this.findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.primaryColor);
    }

    TextView current = this.findViewById(R.id.time_current);
    if (current != null) {
      current.setTextColor(this.primaryColor);
    }

    ImageView prev = this.findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = this.findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = this.findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView total = this.findViewById(R.id.time_total);
    if (total != null) {
      total.setTextColor(this.primaryColor);
    }

  }

  /**
   * SEQUENTIAL resets the icon and uses the inactive colour. SHUFFLE keeps the current icon and
   * only recolours it with the primary colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.inactiveColor;
          break;
        case SHUFFLE:
          color = this.primaryColor;
          break;
        default:
          indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

  }

  // Reconciles the cache service's per-track states with the playlist and the player.
  final class CacheSyncTask extends AsyncTask {

    /**
     * Set by the cache connection callback before execute, so doInBackground can reach the
     * playlist and both services.
     */
    Audio504119 activity;

    /**
     * Runs once per cache connection and returns whether any entry changed. The loop checks
     * isCancelled on each pass, so the cancel in onStop ends it early.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      AudioCacheService cacheService = activity.audioCacheService;
      boolean changed = false;
      if (currentPlaylist != null && cacheService != null) {
        boolean cachingEnabled = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is the comparison target
          // for isSameAs instead of the service's item.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (cacheService.contains(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                // A downloaded flag survives only while caching is enabled and the file exists. An
                // entry in state DOWNLOADED but not flagged is either flagged or reset to NONE, by
                // the same test.
                if (cacheItem.downloaded) {
                  if (!(cachingEnabled && activity.isCachedFilePresent(cacheService, cacheItem.fileName))) {
                    cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && activity.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                    cacheService.setDownloaded(uri, true);
                  } else {
                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are downloaded when auto-download is on, except live streams and
                // items that are not downloadable. A PLAYING or STREAMING mark on a row that is
                // not the current track of this playlist becomes STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current row gets STREAMING or PLAYING while the service plays, or PAUSED while
              // it is paused. A stopped service leaves the row's state unchanged.
              if (samePlaylist && isCurrent) {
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
          // Without a bound player only the downloaded flags are checked, by the same
          // file-presence rule; play states are left unchanged.
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !this.isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (cacheService.contains(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (cachingEnabled && activity.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                    continue;
                  }

                  cacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if (cachingEnabled && activity.isCachedFilePresent(cacheService, cacheItem.fileName)) {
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

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Rows are redrawn only when something changed and the task was not cancelled.
      if (!this.isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this playlist, so another screen's
      // playback does not change these controls.
      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.almevio.mamamookpop.broadcast.STATE_CHANGED".equals(action)) {
        String playbackState = intent.getStringExtra("com.almevio.mamamookpop.extra.STATE");
        intent.getIntExtra("com.almevio.mamamookpop.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(playbackState)) {
          // Preparing shows the new title, the pause button and a zeroed time. Stopped resets the
          // seek bar and blanks a real title. Playing runs a full refresh, which restarts the
          // progress poll. Paused starts the time blink. Every state change then redraws the rows.
          case Preparing:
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
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTitleBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.almevio.mamamookpop.broadcast.POSITION_CHANGED".equals(action)) {
        // Seeks reported by the service move the bar and the time label together.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.almevio.mamamookpop.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT");

        // Empty text shows the no_track placeholder. A non-empty text that arrives after playback
        // has stopped blanks a real title instead.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }

        setTrackTitle(text);
      } else if (!"com.almevio.mamamookpop.broadcast.TRACK_CHANGED".equals(action)) {
        // TRACK_CHANGED takes no action here. ERROR writes the service's message into the title
        // line.
        if ("com.almevio.mamamookpop.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service held the old playlist is worked out before the playlist is replaced,
        // because isSamePlaylist is tested against the old instance.
        boolean playerMatches = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio504119.this.playlist)) {
          playerMatches = false;
        }
        // The stored modes are reapplied over whatever the loaded file carried, so the user's
        // choice survives a reload.
        Playlist.RepeatMode repeatMode = Audio504119.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio504119.this.getShuffleMode();
        Playlist loaded = Audio504119_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          Audio504119.this.playlist = loaded;
          Audio504119.this.playlist.repeatMode = repeatMode;
          Audio504119.this.playlist.shuffleMode = shuffleMode;
          Audio504119.this.syncServicePlaylist(Audio504119.this.playlist);
          Audio504119.this.refreshPlaylistAdapter();
          Audio504119.this.updateModeIndicators();
          // The loaded list is written back once it has been merged with the service's state.
          Audio504119.this.savePlaylist();
          if (playerMatches) {
            Audio504119.this.audioService.setPlaylist(Audio504119.this.playlist);
            Audio504119.this.audioService.resumePosition = 0;
          }

          Audio504119.this.refreshPlaybackUi();
          if (Audio504119.this.audioService != null && Audio504119.this.isPlaylistPlaying()
              && Audio504119.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            Audio504119.this.startTitleBlink();
          }
        }
      } else if ("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the manager could not load a saved list, the playlist is rebuilt from the resource
        // arrays.
        Audio504119.this.expandPlaylist();
      } else if ("com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isSamePlaylistInstance = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Audio504119.this.playlist)) {
          isSamePlaylistInstance = false;
        }
        Playlist.RepeatMode repeatMode = Audio504119.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio504119.this.getShuffleMode();
        Playlist expanded = Audio504119_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          Audio504119.this.playlist = expanded;
          Audio504119.this.playlist.repeatMode = repeatMode;
          Audio504119.this.playlist.shuffleMode = shuffleMode;
          Audio504119.this.syncServicePlaylist(Audio504119.this.playlist);
          Audio504119.this.refreshPlaylistAdapter();
          Audio504119.this.updateModeIndicators();
          if (isSamePlaylistInstance) {
            Audio504119.this.audioService.setPlaylist(Audio504119.this.playlist);
            Audio504119.this.audioService.resumePosition = 0;
          }
        }

        // The spinner stops even when no expanded playlist was delivered.
        Audio504119.this.stopRefreshAnimation();
      } else if (!"com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.almevio.mamamookpop.Audio504119.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.almevio.mamamookpop.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          // Only ERROR_EXPANDING stops the spinner; saving and loading errors leave the screen
          // unchanged.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Audio504119.this.stopRefreshAnimation();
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.almevio.mamamookpop.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

}
