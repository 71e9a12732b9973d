/*
 * Drives a screen that lists audio tracks in a RecyclerView and controls their playback through a
 * bound AudioService, while a playlist manager service builds, loads and saves the list and an
 * AudioCacheService tracks downloads. onCreate either asks the manager to load a saved expanded
 * playlist, or builds the list directly from resource arrays. When the manager answers
 * PLAYLIST_NOT_LOADED, an expansion from those arrays follows; PlaylistManagerReceiver then adopts
 * the result, syncs it into the service and refreshes the adapter. onStart binds both services and
 * registers the local broadcast receivers, and onStop undoes all of that, so broadcasts only reach
 * this screen between those two calls. Shuffle and repeat modes live in a named preferences file,
 * the scroll position in the activity's own preferences, and dialog state in the saved-instance
 * Bundle; context menu choices arrive as a group id naming the action and an item id carrying the
 * playlist index.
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

public class Audio504120 extends AndromoActivity implements View.OnClickListener,  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
  /**
   * Keys for state kept across recreation. UI_SCROLL_POSITION, PLAYER_STATE and CURRENT_TRACK are
   * written by saveListState into getPreferences, so they outlive the activity. The others go into
   * the Bundle in onSaveInstanceState and are read back in onCreate.
   */
  private static final String UI_SCROLL_POSITION = "listIndex";
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String LAST_BAD_7HTML = "LastBad7Html";
  private static final String TRACK_INFO_SCROLL = "TrackInfoScrollY";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String START_PROGRESS_WHEN_ACTION_BAR_IS_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATUS_TEXT = "StatusText";

  /**
   * Name of the preferences file read by getPlayerPreferences. Shuffle and repeat modes are stored
   * there as enum constant names under the two keys below and read back with valueOf, so renaming
   * an enum constant would make an old stored value throw.
   */
  private static final String P_SETTINGS_NAME = "com.almevio.mamamookpop.AudioActivity";
  private static final String P_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String P_REPEAT_MODE = "REPEAT_MODE";

  private static final String I_AUTO_PLAY_TRACK = "AutoPlayTrack";

  /**
   * The playlist manager loads the expanded playlist from this file name and saves it there. The
   * storage key becomes the folder of built playlists and, for asset tracks, the asset subfolder
   * put in front of the track URI when the file is opened for track info.
   */
  private static final String EXPANDED_PLAYLIST_FILENAME = "Audio504120_playlist.json";
  private static final String PLAYLIST_STORAGE_KEY = "Audio504120/playlist_944053_495624_504120";

  /**
   * Every manager action and broadcast shares this prefix. The activity sends LOAD, SAVE and
   * EXPAND, and PlaylistManagerReceiver is registered in onStart for all five broadcast actions.
   */
  private static final String PLAYLIST_MANAGER_PACKAGE = "com.almevio.mamamookpop.Audio504120.PlaylistManager";
  private static final String PLAYLIST_LOAD = PLAYLIST_MANAGER_PACKAGE + ".action.LOAD";
  private static final String PLAYLIST_SAVE = PLAYLIST_MANAGER_PACKAGE + ".action.SAVE";
  private static final String PLAYLIST_EXPAND = PLAYLIST_MANAGER_PACKAGE + ".action.EXPAND";
  private static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR_BROADCAST = PLAYLIST_MANAGER_PACKAGE + ".broadcast.ERROR";

  /**
   * Extra keys read by the playlist manager. The RES params carry resource array ids rather than
   * the arrays themselves, so the service reads the track data on its own side.
   */
  private static final String PLAYLIST_FILE_NAME_PARAM = "com.almevio.mamamookpop.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_FILES_RES_PARAM = "com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID";
  private static final String PLAYLIST_TITLES_RES_PARAM = "com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID";
  private static final String PLAYLIST_DESCRIPTIONS_RES_ID_PARAM = "com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PLAYLIST_TRACK_TYPES_RES_ID_PARAM = "com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PLAYLIST_MAX_AGE = "com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String SAVE_AFTER_EXPANDING = "com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String PLAYLIST_STATUS_PARAM = "com.almevio.mamamookpop.PlaylistManager.extra.STATUS";

  /**
   * Extras attached to intents for AudioService and AudioCacheService. TRACK_INDEX_EXTRA is a
   * position in this screen's playlist, and FROM_URI_EXTRA is the track URI the cache service
   * should act on when it is started rather than called directly.
   */
  private static final String TRACK_INDEX_EXTRA = "com.almevio.mamamookpop.extra.TRACK_INDEX";
  private static final String PLAYER_TYPE_EXTRA = "com.almevio.mamamookpop.extra.PLAYER_TYPE";
  private static final String FROM_URI_EXTRA = "com.almevio.mamamookpop.extra.FROM_URI";
  private static final String AUTOPLAY_EXTRA = "com.almevio.mamamookpop.extra.AUTOPLAY";

  /**
   * Actions used to start the cache service by intent when it is not bound; with a binding the
   * same work is done by direct method calls.
   */
  private static final String AUDIO_CACHE_DOWNLOAD = "com.almevio.mamamookpop.AudioCache.action.DOWNLOAD";
  private static final String AUDIO_CACHE_DELETE = "com.almevio.mamamookpop.AudioCache.action.DELETE";

  /**
   * Broadcasts sent by the audio service. AudioServiceReceiver ignores all of them unless
   * isPlayingPlaylist reports that this screen's playlist is the one loaded in the service.
   */
  private static final String STATE_CHANGED_BROADCAST = "com.almevio.mamamookpop.broadcast.STATE_CHANGED";
  private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String POSITION_CHANGED_BROADCAST = "com.almevio.mamamookpop.broadcast.POSITION_CHANGED";
  private static final String TRACK_CHANGED_BROADCAST = "com.almevio.mamamookpop.broadcast.TRACK_CHANGED";
  private static final String ERROR_BROADCAST = "com.almevio.mamamookpop.broadcast.ERROR";

  private static final String RINGTONE_SET_BROADCAST = "com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET";
  private static final String RINGTONE_ERROR_BROADCAST = "com.almevio.mamamookpop.SetRingtoneService.ERROR";

  /**
   * 86400000 ms is 24 × 60 × 60 × 1000, one day. It is sent as the maximum playlist age when
   * loading, except that onCreate sends 0 while track info is being shown or fetched.
   */
  private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

  /**
   * Dialog ids for the managed showDialog calls. 50 is the request code matched in
   * onActivityResult after the system write-settings screen. The values 1 to 3 serve both as
   * runtime permission request codes and as the pending request that picks the ringtone type.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static final int ACTION_REQUEST_WRITE_SETTINGS_PERMISSION = 50;
  private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

  private static       boolean honeycombOrLater = true;
  /**
   * Shared parent-navigation checker consulted by isParentReachable.
   */
  private static AndromoActivity.ParentChecker navigation = new AndromoActivity.ParentChecker();

  /**
   * Last text passed to setTrackTitleText, kept even when the view is missing. It is saved in the
   * Bundle and compared with the no_track string to decide whether later updates may overwrite the
   * title.
   */
  private String statusText;

  private LocalBroadcastManager localBroadcastManager;

  private AudioService      audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver  setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask        cacheSyncTask;

  private View            trackInfoView;
  /**
   * Contents of the track info dialog, filled by showTrackInfoDialog or the file tag listener and
   * read by onPrepareDialog. They are saved in the Bundle so a recreated activity can rebuild the
   * open dialog with the same text and scroll offset.
   */
  int   trackInfoScrollY;
  String
          trackInfoTitle,
          trackInfoAlbum,
          trackInfoArtist,
          trackInfoYear,
          trackInfoShoutcast,
          trackInfoDescription;

  /**
   * Item whose info is being fetched. Non-null means the progress dialog is in flight, and it is
   * saved as a Parcelable so onCreate can tell that a lookup was interrupted. trackInfoTask holds
   * the running task so a cancel or onDestroy can stop it.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last stream whose metadata lookup reported code -1 or -3. isNewTrackInfo returns
   * false for it, so a later request for the same stream skips the network lookup.
   */
  volatile String lastBadHtml;

  /**
   * True when the track resource arrays must be expanded through the playlist manager. It selects
   * the load path in onCreate, keeps the refresh action, and triggers the save in onStop and the
   * reload in onRestart.
   */
  private boolean
          playlistExpandable;

  /**
   * Set when the framework asks for a retained instance and cleared again in onPause.
   */
  private boolean retainingInstance;

  /** Main list scroll view container */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;

  /**
   * progressRunning records that refresh progress was requested before the refresh menu item
   * existed, so onCreateOptionsMenu can show it later. needRefreshAction decides whether that menu
   * item is kept at all; both are saved in the Bundle.
   */
  private boolean
          progressRunning,
          needRefreshAction;

  /** Current (downloaded or generated as needed) playlist */
  private Playlist playlist;

  private CacheHandle trackInfoReceiverHolder;

   private SeekBar seekBar;
   private TextView currentTimeView,totalTimeView,trackTitleView;
  private ImageButton playButton,pauseButton;

  /**
   * -1 means not yet resolved. onCreate fills it from ThemeColors, and the share actions use it to
   * pick the fallback label.
   */
  int defaultColor = -1;
  /**
   * The ringtone request (1 to 3) and the playlist index waiting on a permission step; -1 means
   * nothing is pending. They survive the dialog, the settings screen and the permission callback,
   * and every exit path resets both to -1.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionTarget = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;

  private Toast toast = null;

  /** Colors sampled from the image in the toolbar */
  private int primaryIconColor    = -536870913;
  private int secondaryIconColor  = -536870913;
  private int accentColor;
  /** True when we have bound to the audio service */
  private boolean  audioServiceBound = false;
  private boolean     audioCacheBound;
  private boolean  bindRequested  = false;


  /**
   * Gates for the context menu. An entry is only added, and its selection only acted on, when its
   * flag is true.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareActionVisible = true;

  /**
   * Visibility the blinker applies next to the current-time label; it flips on every blinker tick.
   */
  private boolean timeVisible = false;

  /**
   * Created with the activity, so runnables posted from task callbacks run on the activity's main
   * looper, where dialogs and views may be touched.
   */
  private final Handler handler = new Handler();

  private AudioCacheService audioCacheService;

  /**
   * Display rotation at creation time.
   */
  private int lastRotation = -1;

  /**
   * Track index from the launch intent, -1 for none. It is used once, by refreshAdapter or by the
   * service connection, whichever sees both the playlist and the service first.
   */
  private int autoPlayTrack = -1;

  /**
   * True while the track info dialog is open. OK and cancel clear it, and it is saved so the
   * dialog is rebuilt after recreation.
   */
  boolean showingTrackInfo;
  /**
   * Request to start playback from the first track once both the playlist and the service exist;
   * onCreate clears it.
   */
  private boolean autoPlayPending;


  /**
   * Maps a RingtoneManager type to its localized name for toast messages. Any value other than the
   * three ringtone types throws IllegalArgumentException, so callers pass only those.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int   resId;

    switch (ringtoneType)
    {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(resId);
  }

  /**
   * statusText is updated before the view check, so saved state and later comparisons see the text
   * even while the layout has no title view. The view is looked up lazily because onStop and
   * playTrackAt drop the cached reference.
   */
  private void setTrackTitleText(String text)
  {
    statusText = text;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView )findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Looks the label up once and reuses it; a layout without the view makes the call a no-op.
   * setTotalTimeText follows the same pattern.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView ) findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * Moves the playlist cursor to the index, then reads the item from the adapter rather than from
   * the playlist. Without an adapter item, or before the service has connected, nothing else
   * happens. Otherwise the service gets this playlist with no resume position and no auto-resume,
   * and is started with its play action and the index, so playback begins at the start of the
   * chosen track.
   */
  private void playTrackAt(int itemIndex)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(itemIndex);
    }

    AudioItem   item = null;

    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (playlistAdapter != null)
    {
      item = playlistAdapter.getItem(itemIndex);
    }

    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);

        // Start the service with an explicit intent in case it's not running
        Intent   intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra(TRACK_INDEX_EXTRA, itemIndex);

        startService(intent);
        // Dropping the cached title view also makes the next refreshPlayerUi overwrite the title
        // with the service's now-playing text, because that method treats a null trackTitleView as
        // a reason to refresh the title.
        trackTitleView = null;

        // A dropped connection leaves audioService set but the flag false, so the bind is
        // requested again. When already bound, the UI is refreshed at once instead of waiting for
        // onServiceConnected.
        if (!audioServiceBound)
        {
          bindRequested = true;
          bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlayerUi();
        }
      }
    }
  }

  /**
   * Builds share text for an item: the title, then whichever of album, artist and year are
   * non-empty in parentheses, then the URI for remote items. For title "Song", album "Hits", no
   * artist and year "1999" the inner text is "Song (Hits, 1999)". With no title the URI alone is
   * used, and with neither the inner text is empty; the result is always wrapped by the
   * listening_to format string.
   */
  private String buildListeningToText(AudioItem item)
  {
    String   text = "";

    if (item != null)
    {
      String    title = item.title;

      if (title != null && title.length() > 0)
      {
        String    album = item.album;
        String    artist = item.artist;
        String    year = item.year;
        boolean   haveAlbum = (album != null && album.length() > 0);
        boolean   haveArtist = (artist != null && artist.length() > 0);
        boolean   haveYear = (year != null && year.length() > 0);

        // Parts are joined with ", " in the fixed order album, artist, year. The parentheses
        // appear only when at least one part exists, so a bare title stays bare.
        if (haveAlbum || haveArtist || haveYear)
        {
          title += " (";

          if (haveAlbum)
          {
            title += album;

            if (haveArtist)
            {
              title += ", " + artist;
            }

            if (haveYear)
            {
              title += ", " + year;
            }
          }
          else if (haveArtist)
          {
            title += artist;

            if (haveYear)
            {
              title += ", " + year;
            }
          }
          else if (haveYear)
          {
            title += year;
          }

          title += ")";
        }

        // Remote items get a space and their URI appended after the details.
        if (item.isRemote())
        {
          if (title.length() > 0)
          {
            title += " ";
          }

          title += item.uri;
        }

        text = title;
      }
      else
      {
        String    uri = item.uri;

        if (uri != null && uri.length() > 0)
        {
          text = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Before Android 6.0 (API 23) there is no separate write-settings grant, so true is returned;
   * from then on Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    boolean   allowed = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      allowed = Settings.System.canWrite(this);
    }

    return allowed;
  }

  /**
   * Treats a device as phone-capable unless a TelephonyManager reports PHONE_TYPE_NONE; a missing
   * TelephonyManager counts as capable. The result hides the ringtone menu entry and blocks the
   * ringtone type in setRingtone.
   */
  private boolean isPhoneCapable()
  {
    boolean     phoneCapable = true;

    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    if (telephonyManager != null)
    {
      phoneCapable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    return phoneCapable;
  }

  /**
   * Both buttons share one click listener, which tells them apart by the button constant it
   * receives. The cancel listener covers dismissal by back press or an outside touch.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * First permission step, used when the app may not write system settings. The request and index
   * are stored, and OK opens the system screen for this package. The answer arrives in
   * onActivityResult, which continues with requestRingtonePermission; cancel or the negative
   * button clears the pending state.
   */
  private void requestWriteSettingsPermission(final int request, final int itemIndex)
  {
    pendingPermissionRequest = request;
    pendingPermissionTarget = itemIndex;

      DialogInterface.OnClickListener dialogListener = (DialogInterface.OnClickListener) (dialogInterface, i) ->
      {
          switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent    intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

              intent.setData(Uri.parse("package:com.almevio.mamamookpop"));
              startActivityForResult(intent, ACTION_REQUEST_WRITE_SETTINGS_PERMISSION);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingPermissionTarget = -1;
              break;
          }
      };

      DialogInterface.OnCancelListener cancelListener = (DialogInterface.OnCancelListener) (dialog) ->
      {
          pendingPermissionRequest = -1;
          pendingPermissionTarget = -1;
      };

    showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
  }

  /**
   * Second permission step, which needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or
   * a direct system request follows, and the grant lands in onRequestPermissionsResult with the
   * request as its code. With it, the ringtone is set at once. pendingPermissionTarget must hold
   * the index because the permission callback reads it from there.
   */
  private void requestRingtonePermission(final int request, final int itemIndex)
  {
    pendingPermissionRequest = request;
    pendingPermissionTarget = itemIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
          DialogInterface.OnClickListener dialogListener = (DialogInterface.OnClickListener) (dialog, i) ->
          {
              switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses the field rather than the parameter, so the request code is whatever is
                  // pending when OK is tapped; both hold the same value unless another request has
                  // replaced it meanwhile.
                  ActivityCompat.requestPermissions(Audio504120.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionRequest = -1;
                  pendingPermissionTarget = -1;
                  break;
              }
          };

          DialogInterface.OnCancelListener cancelListener = (DialogInterface.OnCancelListener) (dialog) ->
          {
              pendingPermissionRequest = -1;
              pendingPermissionTarget = -1;
          };

        showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
      }
    }
    else
    {
      // Permission already granted: request 1, 2 or 3 maps to the ringtone, notification or alarm
      // type, and pending state is cleared whatever the request was.
      switch (request)
      {
        case PERMISSION_REQUEST_SET_RINGTONE:
          setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
          setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case PERMISSION_REQUEST_SET_ALARM_SOUND:
          setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionTarget = -1;
    }
  }

  /**
   * Checks, in order, that external storage is mounted, the playlist exists, the index is valid
   * and holds an item, and the item is not a live stream. The ringtone type is also refused on a
   * device without telephony. Each failed check shows its own toast. On success SetRingtoneService
   * receives the item, the playlist folder and the type, and answers with broadcasts to
   * SetRingtoneReceiver.
   */
  private void setRingtone(int itemIndex, int ringtoneType)
  {
    String              state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      AudioItem item = null;

      if (playlist != null)
      {
        if (playlist.isValidIndex(itemIndex))
        {
          item = playlist.getItem(itemIndex);
        }

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (isPhoneCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
          {
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the playlist manager to load the saved expanded playlist. It replies with PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into adopting the list or
   * expanding a new one.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent(PLAYLIST_LOAD, null, Audio504120.this, Audio504120_PlaylistManager.class);

    intent.putExtra(PLAYLIST_FILE_NAME_PARAM, EXPANDED_PLAYLIST_FILENAME);
    intent.putExtra(PLAYLIST_MAX_AGE, maxAge);
    startService(intent);
  }

  /**
   * Rebuilds the playlist through the manager. A playlist shell carrying the storage folder,
   * origin, saved modes and id is handed over through setCurrentPlaylist. The intent passes the
   * four resource array ids so the service expands the tracks and, with SAVE_AFTER_EXPANDING,
   * saves the result. Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
   * hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent(PLAYLIST_EXPAND, null, getApplicationContext(), Audio504120_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.folder = PLAYLIST_STORAGE_KEY;
    expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    expander.shuffleMode = getShuffleModeSetting();
    expander.repeatMode = getRepeatModeSetting();
    // Same id as the list built directly in onCreate, so both paths produce playlists with
    // matching ids.
    expander.id = getClass().getName();

    Playlist  builtPlaylist = expander.build();
    Audio504120_PlaylistManager.setCurrentPlaylist(builtPlaylist);

    intent.putExtra(PLAYLIST_FILES_RES_PARAM, R.array.Audio504120_track_files);
    intent.putExtra(PLAYLIST_TITLES_RES_PARAM, R.array.Audio504120_track_titles);
    intent.putExtra(PLAYLIST_DESCRIPTIONS_RES_ID_PARAM, R.array.Audio504120_track_descriptions);
    intent.putExtra(PLAYLIST_TRACK_TYPES_RES_ID_PARAM, R.array.Audio504120_track_types);
    intent.putExtra(PLAYLIST_FILE_NAME_PARAM, EXPANDED_PLAYLIST_FILENAME);
    intent.putExtra(SAVE_AFTER_EXPANDING, true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Installs or updates the adapter, restores the saved scroll position, then handles pending
   * auto-play. The first call creates a PlaylistAdapter with this activity as click listener and
   * context menu creator. Later calls only swap in the current playlist, so a null playlist
   * reaches the adapter as well.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504120));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll to the last index we were at
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      int listIndex = settings.getInt(UI_SCROLL_POSITION, 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play needs both a playlist and a connected service. It starts a track only when the
    // service is stopped, or paused on a different playlist, so a paused track of this same list
    // is left alone. autoPlayTrack is cleared after one attempt even when nothing was started.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean   isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
        {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean         isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
        {
          playTrackAt(0);
        }
      }
      else
      {
        return;
      }
      // Reached only after one of the two auto-play branches, so a request is used at most once.
      autoPlayPending = false;
    }
  }

  /**
   * Stores the first fully visible row as the scroll position, plus the playlist state name and
   * current index when a playlist exists. NO_POSITION, returned for example when no row is fully
   * visible, is stored as 0. commit writes synchronously, so the values are on disk before onPause
   * returns.
   */
  void saveListState()
  {
    if (layoutManager != null)
    {
      int   scrollPosition;

      scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (scrollPosition == RecyclerView.NO_POSITION)
      {
        scrollPosition = 0;
      }

      // Save the scroll position for persisting across instances
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null)
        {
          editor.putInt(UI_SCROLL_POSITION, scrollPosition);
          if (playlist != null)
          {
            editor.putString(PLAYER_STATE, playlist.state.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getPlayerPreferences()
  {
    SharedPreferences   settings = getSharedPreferences(P_SETTINGS_NAME, MODE_PRIVATE);

    return settings;
  }

  /**
   * Reads the stored repeat mode name, defaulting to OFF; valueOf throws IllegalArgumentException
   * for a name that is not a RepeatMode constant. Because valueOf never returns null, the fallback
   * chain below runs only when the preferences object itself is null. It then prefers the
   * playlist's mode, then the service's, then OFF.
   */
  private Playlist.RepeatMode getRepeatModeSetting()
  {
    Playlist.RepeatMode r = null;

    SharedPreferences settings = getPlayerPreferences();
    if (settings != null)
    {
      r = Playlist.RepeatMode.valueOf(settings.getString(P_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    if (r == null)
    {
      if (playlist != null)
      {
        r = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        r = audioService.getRepeatMode();
      }
      else
      {
        r = Playlist.RepeatMode.OFF;
      }
    }

    return r;
  }

  /**
   * Same scheme as getRepeatModeSetting, for shuffle, with SEQUENTIAL as the stored default and
   * the final fallback.
   */
  private Playlist.ShuffleMode getShuffleModeSetting()
  {
    Playlist.ShuffleMode r = null;

    SharedPreferences settings = getPlayerPreferences();
    if (settings != null)
    {
      r = Playlist.ShuffleMode.valueOf(settings.getString(P_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (r == null)
    {
      if (playlist != null)
      {
        r = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        r = audioService.getShuffleMode();
      }
      else
      {
        r = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return r;
  }

  /**
   * Applies the mode to the activity's playlist, reshuffling it on SHUFFLE, then to the playlist
   * loaded in the service. The service's list is reshuffled only when there is no activity
   * playlist or hasSameOrder reports a different order. The indicator is redrawn, the mode
   * persisted, and a non-empty message shown; menu selections pass null and so show no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist audioServiceCurrentlyLoadedPlaylist = null;

    if (audioService != null)
    {
      audioServiceCurrentlyLoadedPlaylist = audioService.getPlaylist();
    }

    if (audioServiceCurrentlyLoadedPlaylist != null)
    {
      audioServiceCurrentlyLoadedPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        if (playlist == null ? true : !audioServiceCurrentlyLoadedPlaylist.hasSameOrder(playlist))
        {
          audioServiceCurrentlyLoadedPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    // Remember the setting in case we restart
    SharedPreferences settings = getPlayerPreferences();
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(P_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Pushes the repeat mode to the service and the playlist, redraws the indicator and persists the
   * mode. As with shuffle, a null or empty message suppresses the toast.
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

    // Remember the setting in case we restart
    SharedPreferences settings = getPlayerPreferences();
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(P_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * True only when the service is connected, a playlist exists and isSamePlaylist matches it with
   * the service's list. The play/pause buttons, seeking and the broadcast receiver all depend on
   * it.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * False for a missing service or a null or empty name. Otherwise the cache service maps the name
   * to a path, and the file's presence on disk decides.
   */
  private boolean cacheFileExists(AudioCacheService cacheService, String fileName)
  {
    return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachedFilePath(fileName)).exists();
  }

  /** Makes the service use the given playlist, keeping its current track where the lists match */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // With no service or no new list nothing happens. When the service holds no playlist, the new
    // one is set directly.
    if (audioService != null && newPlaylist != null)
    {
      Playlist  audioServicePlaylist = audioService.getPlaylist();

      if (audioServicePlaylist != null)
      {
        Playlist.prepare();
        // Compares against the playlist field, which both callers have just set to newPlaylist.
        // When the service's list is a different playlist altogether, the method returns without
        // touching the service, which keeps its own list.
        if (!audioServicePlaylist.isEqualTo(playlist))
        {
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }

          // Works out which entry of the new list is playing. The service list's cursor is trusted
          // when it points at the service's current item; otherwise the current item is searched
          // in the new list, first with indexOf and then by URI. For example, with the service
          // cursor at -1 and the playing item at position 5 of the new list, index 5 is applied.
          // An index the new list cannot hold is ignored.
          int audioServicePlaylistIndex = audioServicePlaylist.getCurrentIndex();

          if (audioServicePlaylistIndex == -1 ||
                  !AudioItem.areSame(audioServicePlaylist.getItem(audioServicePlaylistIndex),
                          audioService.getCurrentItem()))
          {
            AudioItem   currentItem = audioService.getCurrentItem();

            if (currentItem != null)
            {
              audioServicePlaylistIndex = newPlaylist.indexOf(currentItem);
              if (audioServicePlaylistIndex == -1)
              {
                audioServicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              audioServicePlaylistIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(audioServicePlaylistIndex))
          {
            newPlaylist.setCurrentIndex(audioServicePlaylistIndex);
          }
        }

        // The playback state is copied whenever the service had a playlist, even when the two
        // lists were found equal.
        newPlaylist.state = audioService.getPlaybackState();
      }

      // resumePosition is reset to 0 each time the service's list is replaced.
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * primaryColor -1 means no sampled color, so the toolbar theme's text color is used when the
   * theme attribute resolves; otherwise the given color becomes the primary icon color. The
   * secondary color is derived from it as the theme's inactive shade. Primary then goes to the
   * buttons and the time and title text, and secondary to the shuffle and repeat indicators.
   */
  private void applyToolbarColors(int primaryColor)
  {
    if (primaryColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0)
      {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        primaryIconColor = primaryColor;
      }
    }
    else
    {
      primaryIconColor = primaryColor;
    }

    // Without a toolbar theme the secondary color stays equal to the primary one.
    secondaryIconColor = primaryIconColor;

    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0)
    {
      secondaryIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryIconColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView   textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(primaryIconColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(primaryIconColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(primaryIconColor);
    }
  }

  /**
   * OFF shows the plain repeat icon in the inactive color, and ONE_TRACK shows the repeat-one icon
   * in the active color. ALL_TRACKS shows the plain icon and finishes with the active color
   * applied by the shared call below.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    int color;

    if (repeatIndicator != null)
    {
      switch (repeatMode)
      {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryIconColor;
          break;

        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryIconColor;
          break;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeatIndicator.setColorFilter(color);
          color = primaryIconColor;
          break;

        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SEQUENTIAL resets the icon and uses the inactive color. SHUFFLE keeps whatever drawable is
   * present and only switches to the active color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null)
    {
        int color;

      switch (shuffleMode)
      {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryIconColor;
          break;

        case SHUFFLE:
          color = primaryIconColor;
          break;

        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Collapses the refresh action view and clears progressRunning, so a later menu rebuild does not
   * bring the progress back.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressRunning = false;
  }

  /**
   * When the refresh item exists, its action view is expanded now. Otherwise progressRunning is
   * set so onCreateOptionsMenu expands it once the menu exists; the flag also survives recreation
   * through the Bundle.
   */
  void showRefreshProgress()
  {
    boolean   startRunning = true;

    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startRunning = false;
    }

    progressRunning = startRunning;
  }

  /**
   * One Toast is created lazily and reused, so a new message replaces the text of one still on
   * screen instead of queuing another. Null or empty messages are dropped.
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
   * Re-finds the seek bar on each call because onStop drops it. When this playlist is loaded in
   * the service, the bar is enabled, sized to the track duration and set to the current position;
   * a position of -1 from the service becomes 0 and "0:00". Otherwise everything is reset to the
   * idle state and the list is redrawn. Called from onStart, after connection, after loading and
   * on Playing broadcasts.
   */
  private void refreshPlayerUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      if (audioService != null && isPlayingPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is overwritten with the service's text only when the title view is not
          // cached, nothing was shown yet, or it shows no_track; otherwise the current title is
          // kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitleText(audioService.getNowPlayingText());
          }

          int     position = audioService.getCurrentPosition();
          String  info;

          if (position != -1)
          {
            seekBar.setProgress(position);
            info = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            info = "0:00";
          }
          setCurrentTimeText(info);

          int duration = audioService.getDuration();
          info = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
          setTotalTimeText(info);

          // Position polling starts only while playing; progressUpdater then reposts itself every
          // 1000 ms until playback stops.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A fresh listener is installed on every refresh, and only user drags are acted on. The
        // service seeks only while this playlist is loaded, but the time label follows the drag
        // either way.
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
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        showTimeLabel();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The flag is ANDed with isPlayingPlaylist, so while the service plays another list this screen
   * shows the play button. Afterwards exactly one of the two buttons is visible, whichever of them
   * exists.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    isPlaying = isPlaying && isPlayingPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (isPlaying)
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
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Hands the current playlist to the manager through its static slot before sending SAVE, since
   * the intent itself carries only the file name. Completion arrives as PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent(PLAYLIST_SAVE, null, Audio504120.this, Audio504120_PlaylistManager.class);

    intent.putExtra(PLAYLIST_FILE_NAME_PARAM, EXPANDED_PLAYLIST_FILENAME);
    Audio504120_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

   /**
    * Posted on the seek bar's message queue. Each run copies the service position into the bar and
    * label and reposts itself after 1000 ms while the service is playing. A null service or seek
    * bar, as after onStop, ends the chain.
    */
   private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      int               position;

      if (audioService != null)
      {
        if (seekBar != null)
        {
          position = audioService.getCurrentPosition();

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
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Each tick of the blinker applies timeVisible to the current-time label and then flips it, so
   * the label alternates between shown and hidden while paused. showTimeLabel stops it and leaves
   * the label visible.
   */
  private AutoHideBlinker seekBarFlasher = new AutoHideBlinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView == null)
      {
        return;
      }

      if (timeVisible)
      {
        currentTimeView.setVisibility(View.VISIBLE);
      }
      else
      {
        currentTimeView.setVisibility(View.INVISIBLE);
      }

      timeVisible = !timeVisible;
    }
  });

  /**
   * Does nothing until the time label has been looked up, so in that case the blinker keeps
   * running.
   */
  void showTimeLabel()
  {
    if (seekBarFlasher != null)
    {
      if (currentTimeView != null)
      {
        seekBarFlasher.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

     /**
      * False for a null URI or for the one stored as lastBadHtml, true otherwise. Dialog
      * preparation uses it to decide whether a stream's metadata is worth fetching.
      */
     private boolean isNewTrackInfo(String description)
  {
    boolean   newTrackInfo = false;

    if (description != null)
    {
      if (!description.equals(lastBadHtml))
      {
        newTrackInfo = true;
      }
    }
    return newTrackInfo;
  }

   /**
    * Called with a lookup result or with empty metadata. Pending state is cleared at once, and the
    * rest is posted to the handler so the dialogs change on the main thread. The title gains the
    * stream's current song after a blank line, and the stream section lists status, listener
    * counts and bitrate. Artist, album and year are cleared, the description comes from the item,
    * and the scroll offset is reset.
    */
   void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          trackInfoTitle = item.title;
          // Plain reference comparison: only null, or the very object returned by
          // ShoutcastMetadata.empty() here, counts as no metadata.
          if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
          {
            String    delimiter = System.getProperty("line.separator");

            String    streamName = metadata.getSongTitle();
            if (streamName.length() > 0)
            {
              trackInfoTitle += delimiter + delimiter + streamName;
            }

            trackInfoShoutcast = "";
            // A non-zero status reads as online and zero as offline; each following line is joined
            // with the platform line separator.
            trackInfoShoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += delimiter + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            trackInfoShoutcast += delimiter + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            trackInfoShoutcast += delimiter + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            trackInfoShoutcast += delimiter + getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          else
          {
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewTrackInfo(item.uri);
        }
      });
    }
  }

  /**
   * Background pass that reconciles the cache service's records with the playlist, the files on
   * disk and the track now playing. It starts once the cache service connects and is cancelled in
   * onStop; the loops check isCancelled between tracks. It returns a Boolean telling onPostExecute
   * whether any record changed and the list must be redrawn. activity must be set before execute,
   * since the task reads its fields from the worker thread.
   */
  final class CacheSyncTask
          extends AsyncTask
  {
    Audio504120 activity;

    @Override
    protected final Object doInBackground(Object... params)
    {
      boolean   changed = false;

      final Playlist  playlist = activity.playlist;
      final AudioCacheService cacheService = activity.audioCacheService;

      if (playlist != null && cacheService != null)
      {
        final boolean   keepCached = CacheSettings.isEnabled();
        final boolean   queueEnabled = CacheSettings.isAutoDownloadEnabled();
        AudioItem       nowPlayingItem;
        boolean         nowPlayingPlaylist;

        if (activity.audioService != null)
        {
          // When the service plays another list, nowPlayingItem is AudioItem.empty() and
          // nowPlayingPlaylist is false, so the playing-track branch below is skipped.
          nowPlayingPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
          nowPlayingItem = nowPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          final int numberOfTracks = playlist.size();

          for (int i = 0; i < numberOfTracks && !isCancelled(); i++)
          {
            final AudioItem   item = playlist.getItem(i);

            if (item != null)
            {
              final String    uri = item.uri;
              final boolean   nowPlayingTrack = item.isSameAs(nowPlayingItem);
              final CacheItem cacheItem;
              CacheItem.CacheState
                      state;

              if (cacheService.contains(uri))
              {
                cacheItem = cacheService.getItem(uri);

                // A record flagged downloaded loses the flag when caching is off or its file is
                // gone. A record left in the DOWNLOADED state without the flag is repaired: it is
                // flagged when caching is on and the file exists, and reset to NONE otherwise.
                if (cacheItem.downloaded)
                {
                  // this covers the case of the entry being kept but the file being deleted by the user
                  if (!keepCached || !activity.cacheFileExists(cacheService, cacheItem.fileName))
                  {
                    cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (keepCached && activity.cacheFileExists(cacheService, cacheItem.fileName))
                  {
                    cacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                state = cacheItem.state;

                // Queued entries start downloading only when auto-download is enabled and the item
                // is downloadable and not a live stream.
                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    cacheService.download(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                {
                  if (!nowPlayingPlaylist || !nowPlayingTrack)
                  {
                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // Special handling for catching up with an item that is playing now
              if (nowPlayingPlaylist && nowPlayingTrack)
              {
                // The current track is set to STREAMING, PLAYING or PAUSED from the service state;
                // any other state skips the track without marking a change.
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                }
                else
                {
                  continue;
                }

                changed = true;
              }
            }
          }
        }
        else // audio not active
        {
          final int numberOfTracks = playlist.size();

          for (int i = 0; i < numberOfTracks && !isCancelled(); i++)
          {
            final AudioItem   item = playlist.getItem(i);

            if (item != null)
            {
              final String    uri = item.uri;
              final CacheItem cacheItem;

              if (cacheService.contains(uri))
              {
                cacheItem = cacheService.getItem(uri);

                if (cacheItem.downloaded)
                {
                  // this covers the case of the entry being kept but the file being deleted by the user
                  if (!keepCached || !activity.cacheFileExists(cacheService, cacheItem.fileName))
                  {
                    cacheService.setDownloaded(uri, false);
                  }
                  else
                  {
                    continue;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (keepCached && activity.cacheFileExists(cacheService, cacheItem.fileName))
                  {
                    cacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                else
                {
                  continue;
                }

                changed = true;
              }
            }
          }
        }
      }

      // Boxed because the raw AsyncTask signature returns Object.
      return new Boolean(changed);
    }

    /**
     * Runs on the main thread. A change redraws the whole list, and a cancelled task touches
     * nothing.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean ) result;

      if (!isCancelled() && changed)
      {
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * Turns audio service broadcasts into UI updates, but only while this screen's playlist is the
   * one in the service. STATE_CHANGED names a PlaybackState constant, and valueOf throws if the
   * extra is missing or unknown, so the service must always send it.
   */
  public class AudioServiceReceiver
          extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String    action = intent.getAction();

      if (!isPlayingPlaylist())
      {
        return;
      }

      if (STATE_CHANGED_BROADCAST.equals(action))
      {
        String        state = intent.getStringExtra("com.almevio.mamamookpop.extra.STATE");
        RecyclerView.Adapter adapter;

        intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);

        switch (AudioService.PlaybackState.valueOf(state))
        {
          // Playing: the refresh sets the bar from the service and starts polling, and
          // showTimeLabel stops any pause blinking.
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            showTimeLabel();
            break;

          // Paused: the play button returns and the time label blinks until playback resumes.
          case Paused:
            updatePlayPauseButtons(false);
            if (seekBarFlasher != null)
            {
              seekBarFlasher.start();
            }
            break;

          // Stopped: the bar and time reset, and the title is blanked unless it already shows
          // no_track.
          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            showTimeLabel();

            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitleText("");
            }
            break;

          // Preparing shows the pause button, as Playing does, puts the service's now-playing text
          // in the title and resets the time to 0:00.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            showTimeLabel();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
        }

        // The list is redrawn after every state broadcast, whatever the state.
        adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if (POSITION_CHANGED_BROADCAST.equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.almevio.mamamookpop.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if (NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action))
      {
        // Empty text becomes no_track. While the service is stopped, real text is replaced by ""
        // unless the title already shows no_track, matching the blanking in the Stopped case; for
        // example, stopped with the title "Song" gives "".
        String nowPlayingText = intent.getStringExtra("com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT");

        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else
        {
          if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
          {
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              nowPlayingText = "";
            }
          }
        }

        setTrackTitleText(nowPlayingText);
      }
      else if (TRACK_CHANGED_BROADCAST.equals(action))
      {
      }
      else if (ERROR_BROADCAST.equals(action))
      {
        // A null message leaves the title as it is; otherwise the error text replaces it.
        String errorMessage = intent.getStringExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE");

        if (errorMessage != null)
        {
          setTrackTitleText(errorMessage);
        }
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

  public class SetRingtoneReceiver
          extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String    action = intent.getAction();

      if (RINGTONE_SET_BROADCAST.equals(action))
      {
      }
      else if (RINGTONE_ERROR_BROADCAST.equals(action))
      {
      }
    }
  }

  /**
   * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
   * apply the saved modes, sync it into the service and refresh the adapter and indicators. LOADED
   * also saves the list back and refreshes the player UI. NOT_LOADED starts an expansion, and
   * among errors only an expansion failure ends the refresh progress.
   */
  public class PlaylistManagerReceiver
          extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String    action = intent.getAction();

      if (PLAYLIST_LOADED_BROADCAST.equals(action))
      {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode  repeatMode;
        boolean   startWhenReady;

        if (audioService != null)
        {
          // Computed before playlist is replaced, so it compares the service's list with the
          // previous activity list; a service with no list counts as ready.
          startWhenReady = audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
        }
        else
        {
          startWhenReady = false;
        }

        repeatMode = getRepeatModeSetting();
        shuffleMode = getShuffleModeSetting();

        Playlist  builtPlaylist = Audio504120_PlaylistManager.getCurrentPlaylist();
        // A null current playlist leaves the old list and the UI untouched.
        if (builtPlaylist != null)
        {
          playlist = builtPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();
          updateShuffleIndicator(getShuffleModeSetting());
          updateRepeatIndicator(getRepeatModeSetting());
          // Saves the adopted list, with the current modes applied, back through the manager.
          savePlaylist();

          // audioService is non-null here, since startWhenReady can only be true when a service
          // exists.
          if (startWhenReady)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          refreshPlayerUi();
          if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            if (seekBarFlasher != null)
            {
              seekBarFlasher.start();
            }
          }
        }
      }
      else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action))
      {
        // Create the generated playlist
        expandPlaylist();
      }
      else if (PLAYLIST_EXPANDED_BROADCAST.equals(action))
      {
        // EXPANDED mirrors LOADED without the save, since the expansion was requested with
        // SAVE_AFTER_EXPANDING, and without the player UI refresh.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode  repeatMode;
        boolean   startWhenReady;

        if (audioService != null)
        {
          startWhenReady = audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSamePlaylist(playlist);
        }
        else
        {
          startWhenReady = false;
        }

        repeatMode = getRepeatModeSetting();
        shuffleMode = getShuffleModeSetting();

        Playlist  builtPlaylist = Audio504120_PlaylistManager.getCurrentPlaylist();
        if (builtPlaylist != null)
        {
          playlist = builtPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();
          updateShuffleIndicator(getShuffleModeSetting());
          updateRepeatIndicator(getRepeatModeSetting());
          if (startWhenReady)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }

        // Progress is hidden even when no playlist came back.
        hideRefreshProgress();
      }
      else if (PLAYLIST_SAVED_BROADCAST.equals(action))
      {
      }
      else if (PLAYLIST_ERROR_BROADCAST.equals(action))
      {
        PlaylistStatus status;
        // Status name of the failure. valueOf throws on an unknown name, and only ERROR_EXPANDING
        // ends the refresh progress.
        String    string = intent.getStringExtra(PLAYLIST_STATUS_PARAM);

        if (string != null)
        {
          status = PlaylistStatus.valueOf(string);

          switch (status)
          {
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;

            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio504120_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Yields "audio_event": "Audio" lower-cased, followed by "_event".
   */
  private static String getActivityTypeEvent()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Delegates to the shared checker with the "material" style name.
   */
  @Override
  protected boolean isParentReachable()
  {
    boolean   reachable;

    reachable = navigation.isReachable(this, "material");

    return reachable;
  }

  /**
   * Parent activity class names come from a resource array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    String parents[] = getResources().getStringArray(R.array.activity_000_classes);

    return parents;
  }

  /**
   * Inflates the music_controls layout into its stub and hides the stub if inflation returns null;
   * with NO_ID the inflated root keeps the id from its own layout. Each control found is wired to
   * this activity's onClick, and play and pause are cached for updatePlayPauseButtons.
   */
  private void initializeMusicControls(final Context context)
  {
    ViewStub   controlStub;

    controlStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlStub != null)
    {
      controlStub.setLayoutResource(R.layout.music_controls);
      controlStub.setInflatedId(ViewStub.NO_ID);
      if (controlStub.inflate() == null)
      {
        controlStub.setVisibility(View.GONE);
      }
    }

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

      ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button  = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
  }

  /**
   * Order matters here. The controls and RecyclerView are set up before saved state is restored,
   * since restoring statusText writes to the title view when it exists, and before the playlist
   * step, since building the list directly calls refreshAdapter. Services are bound only in
   * onStart, so audioService is still null throughout and auto-play waits for the connection.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio504120_activity_title);

    initializeMusicControls(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean   gettingTrackInfo = false;

    if (defaultColor == -1)
    {
      defaultColor = ThemeColors.getDefaultColor(this);
    }

    if (savedInstanceState != null)
    {
      // Restores the dialog and refresh state written by onSaveInstanceState.
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);

      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

      // A saved pending item means a lookup was interrupted; gettingTrackInfo then forces the
      // playlist load below to use age 0.
      if (pendingTrackInfoItem != null)
      {
        gettingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null)
      {
        setTrackTitleText(statusText);
      }

      progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_BAR_IS_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    Intent    intent = getIntent();
    // Launch extras are read only on a fresh start, so recreation does not repeat auto-play.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra(I_AUTO_PLAY_TRACK, -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;


    // Three cases. With the manager idle and the list expandable, a load is requested. With the
    // manager idle and the list fixed, the list is built here from the four resource arrays and
    // shown at once. With the manager still busy, its result is awaited through the receiver.
    if (!Audio504120_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio504120_track_types, R.array.Audio504120_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Age 0 while track info is shown or being fetched, otherwise one day.
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0);
      }
      else
      {
        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_STORAGE_KEY;

        expander = expander.addTracks(this, R.array.Audio504120_track_files, R.array.Audio504120_track_titles,
                R.array.Audio504120_track_descriptions, R.array.Audio504120_track_types);
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    }
    else
    {
      // On recreation the flags come from the Bundle; only a fresh start recomputes them.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio504120_track_types, R.array.Audio504120_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio504120_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }

    // Hardware volume keys then control the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display   display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    applyToolbarColors(-1);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * A swatch of -1 means none was sampled, so the controls' background is left as it is.
   * textSwatch goes to applyToolbarColors, where -1 falls back to the theme text color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int textSwatch)
  {
    if (swatch != -1)
    {
      accentColor = swatch;

      LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (playerLayout != null)
      {
        playerLayout.setBackgroundColor(accentColor);
      }
    }

    applyToolbarColors(textSwatch);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves everything onCreate restores. The dialog scroll offset is captured only while the info
   * dialog is open and its view exists; otherwise the key is absent and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
    }

    outState.putString(LAST_BAD_7HTML, lastBadHtml);

    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null)
    {
      View view = trackInfoView.findViewById(R.id.scrollview);

      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL, trackInfoScrollY);
      }
    }

    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_BAR_IS_READY, progressRunning);

    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Managed dialogs. The info dialog inflates a view kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. Cancelling the progress
   * dialog stops the running lookup and drops the pending item; with no task running the cancel
   * only closes it.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog   dialog = null;
    ProgressDialog progressDlg = null;

    switch (id)
    {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    showingTrackInfo = false;
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
          progressDlg = new ProgressDialog(this);
        progressDlg.setMessage(getString(R.string.getting_track_info));
        progressDlg.setIndeterminate(true);
        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progressDlg;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Runs each time a managed dialog is shown. For the info dialog, each section (artist, album,
   * year, stream, description) is shown with its heading and divider only when its text is
   * non-empty, and an empty title falls back to track_has_no_title. For the progress dialog this
   * is where the lookup actually starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView    textView;
          View     view;

          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
          }

          view = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.description_heading);

          lineView = trackInfoView.findViewById(R.id.description_line);

          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (view != null)
            {
              view.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Posted so the scroll happens after the new text has been laid out; before layout
                // the view has no content height to scroll.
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
            if (view != null)
            {
              view.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = pendingTrackInfoItem;

        if (item != null)
        {
          // Live streams: metadata is fetched unless isNewTrackInfo rejects the URI, in which case
          // the dialog opens at once with empty metadata.
          if (item.type.isLiveStream())
          {
            boolean isNew = isNewTrackInfo(item.uri);

            if (isNew)
            {
              pendingTrackInfoItem = item;

              MetadataTask.ResultListener listener = new  MetadataTask.ResultListener()
              {
                @Override
                public void onResult(ShoutcastMetadata metadata)
                {
                  showTrackInfoDialog(item, metadata);
                }

                @Override
                public void onError(String url, int code)
                {
                  // -1 and -3 mean the stream has no usable status page, so isNewTrackInfo skips it
                  // next time; onResult follows with empty metadata.
                  if (code == -1 || code == -3)
                  {
                    lastBadHtml = url;
                  }
                }
              };

              MetadataTask metadataTask = new MetadataTask(listener);

              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]
                      { item.uri });
            }
            else
            {
              ShoutcastMetadata     metadata = ShoutcastMetadata.empty();

              showTrackInfoDialog(item, metadata);
            }
          }
          else
          {
            // Files: tags are read either from the packaged asset or from the URI, and one
            // listener serves both, posting its work to the main thread.
            pendingTrackInfoItem = item;

            TrackInfoListener listener = new TrackInfoListener()
            {
              @Override
              public void onTrackInfo(final TrackInfo trackInfo)
              {
                trackInfoTask = null;
                pendingTrackInfoItem = null;

                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      // A null result means no tags were found, and it produces a toast instead of
                      // the dialog.
                      if (trackInfo == null)
                      {
                        String    message = getString(R.string.track_info_not_found);
                        showToast(message);
                      }
                      else
                      {
                        // The file's tags fill the info dialog; the title and description come
                        // from the list item.
                        trackInfoTitle = item.title;
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                      }
                    }
                  });
                }
              }
            };

            if (item.isAsset())
            {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

              trackInfoTask = assetInfoTask;

              try
              {
                String assetPath = item.uri;
                // The asset path is folder + "/" + URI unless the folder is null or empty; for URI
                // "song.mp3" under folder "f" the opened asset is "f/song.mp3". The folder falls
                // back to the storage key before a playlist exists.
                String folder = playlist != null ? playlist.folder : PLAYLIST_STORAGE_KEY;

                if (folder != null && !"".equals(folder))
                {
                  assetPath = folder + "/" + assetPath;
                }

                AssetFileDescriptor assetFile = getAssets().openFd(assetPath);

                assetInfoTask.execute(new AssetFileDescriptor[] { assetFile });
              }
              catch (IOException e)
              {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      showToast(getString(R.string.track_info_not_found));
                    }
                  });
                }
              }
            }
            else
            {
              FileInfoTask fileInfoTask = new FileInfoTask(listener);

              trackInfoTask = fileInfoTask;
              fileInfoTask.execute(new String[] { item.uri });
            }
          }
        }
        else
        {
          // No item, as after recreation without a saved lookup, only closes the progress dialog.
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * The share action is forced into the toolbar with its icon, or removed entirely. The refresh
   * item is kept only when needRefreshAction is set, and a progress request made before the menu
   * existed is replayed here. refreshMenuItem is reset to null when the item is removed, so later
   * progress calls only record the request.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater     inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);


    if (shareActionVisible)
    {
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
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressRunning)
      {
        showRefreshProgress();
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
    // Checks the submenu entries that match the stored modes before the menu opens; any repeat
    // mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
    MenuItem item = menu.findItem(R.id.shuffle_mode);

    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();

      if (submenu != null)
      {
        Playlist.ShuffleMode  shuffleMode = getShuffleModeSetting();

        item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);

    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();

      if (submenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();

        int id = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }

        item = submenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handled items return true. Shuffle items, and repeat items without a playlist, leave handled
    // false, so the base class sees them too.
    boolean   handled = false;

    switch (item.getItemId())
    {
      // goto_current_track only shows a no-current-track toast.
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(Audio504120.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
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

      // Saves the scroll position first, since the expanded list replaces the adapter contents,
      // then starts a new expansion with progress.
      case R.id.refresh:
        saveListState();

        expandPlaylist();

        getActivityTypeEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio504120.this, audioService.getClass());

          startService(intent);
        }
        handled = true;
        break;

      // Share text prefers the service's now-playing text, unless it is no_track, followed by the
      // URI of a remote current item. Without a loaded track it describes the playlist's current
      // item, and with nothing at all it names the label chosen from defaultColor.
      case R.id.share:
        handled = true;
        String text = "";

        if (audioService != null && audioService.isTrackLoaded())
        {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0)
          {
            if (!title.equals(getString(R.string.no_track)))
            {
              text = getString(R.string.listening_to, title);
            }
          }

          AudioItem item2 = audioService.getCurrentItem();

          if (item2 != null && item2.isRemote())
          {
            if (text.length() > 0)
            {
              text += " ";
            }

            text += item2.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem   playItem = null;

          playItem = playlist.getCurrentItem();

          text = buildListeningToText(playItem);
        }

        if (text.length() == 0)
        {
          text = getString(R.string.listening_to, ThemeColors.getLabel(this, defaultColor));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        break;
    }

    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
      {
        handled = true;
      }
    }

    return handled;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean   handled = false;
    // The menu item id is the playlist index and the group id is the action, as built by
    // onCreateItemContextMenu; an id of -1 goes to the base class.
    int     itemIndex = item.getItemId();

    if (itemIndex != -1)
    {
      handled = true;

      switch (item.getGroupId())
      {
        // Ringtone, notification and alarm follow the same path: the write-settings permission
        // first when it is missing, then the storage permission, then setRingtone.
        case 1:
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              requestRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
            }
            else
            {
              requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
            }
          }
          break;

        case 2:     // notification
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              requestRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
            }
            else
            {
              requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
            }
          }
          break;

        case 3:     // alarm
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              requestRingtonePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemIndex);
            }
            else
            {
              requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemIndex);
            }
          }
          break;

        case 4:     // share
          if (shareAllowed)
          {
            Intent shareIntent = null;

            AudioItem   audioItem = null;

            if (playlist != null)
            {
              audioItem = playlist.getItem(itemIndex);
            }

            if (audioItem != null)
            {
              String text = buildListeningToText(audioItem);

              if (text.length() == 0)
              {
                text = getString(R.string.listening_to, ThemeColors.getLabel(this, defaultColor));
              }

              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }
            else
            {
              // Without an item, the toast tells a missing playlist apart from an index that gave
              // no item.
              int testId;

              if (playlist != null)
              {
                testId = R.string.error_could_not_get_selected_item;
              }
              else
              {
                testId = R.string.error_no_playlist;
              }

              Toast.makeText(this, testId, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;

        // Only stores the item and opens the progress dialog; onPrepareDialog starts the lookup.
        case 6:     // track info
          if (playlist != null)
          {
            AudioItem currentAudioItem = playlist.getItem(itemIndex);

            if (currentAudioItem != null)
            {
              currentAudioItem.type.isLiveStream();

              pendingTrackInfoItem = currentAudioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        // Play through the cache. A PendingIntent for AudioService's PLAY action is built with the
        // index, playlist id, manager prefix, title and a nested PendingIntent that reloads the
        // saved playlist. It is then handed to the cache service to fire after downloading. Each
        // PendingIntent uses its own NotificationIds.next() request code, so neither replaces the
        // other. Live streams and non-downloadable items do nothing here.
        case 11:    // play
          if (playlist != null)
          {
            AudioItem currentAudioItem = playlist.getItem(itemIndex);

            if (currentAudioItem != null)
            {
              if (currentAudioItem.isDownloadable() && !currentAudioItem.type.isLiveStream())
              {
                final int   notificationId = NotificationIds.next();
                final Playlist playlist = this.playlist;
                final String title = currentAudioItem.title;
                final Intent playInIntent = new Intent("com.almevio.mamamookpop.audio.action.PLAY", null, this, AudioService.class);

                playInIntent.putExtra(TRACK_INDEX_EXTRA, itemIndex);
                playInIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                if (playlist != null)
                {
                  playInIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_ID", playlist.id);
                }
                playInIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX", Audio504120_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                {
                  playInIntent.putExtra("com.almevio.mamamookpop.extra.TITLE", title);
                }

                final Intent loadIntent = Audio504120_PlaylistManager.createLoadIntent(this,
                        EXPANDED_PLAYLIST_FILENAME);
                final PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                        NotificationIds.next(), loadIntent, 0);

                playInIntent.putExtra("com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                final PendingIntent intent = PendingIntent.getService(this,
                        notificationId, playInIntent, 0);

                if (intent != null)
                {
                  // A bound cache service gets a direct call; otherwise the same request travels
                  // in a start intent with autoplay on.
                  if (audioCacheService != null)
                  {
                    audioCacheService.download(currentAudioItem.uri, false, true, intent);
                  }
                  else
                  {
                    Intent serviceIntent = new Intent(AUDIO_CACHE_DOWNLOAD, null,
                            getApplicationContext(), AudioCacheService.class);

                    serviceIntent.putExtra(FROM_URI_EXTRA, currentAudioItem.uri);
                    serviceIntent.putExtra(AUTOPLAY_EXTRA, true);
                    serviceIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT", intent);
                    startService(serviceIntent);
                  }

                  getActivityTypeEvent();
                  getActivityTitleForAnalytics();
                }
                else
                {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                }
              }
            }
          }
          break;

        // Downloads without autoplay, by direct call when the cache service is bound or by intent
        // otherwise; live streams and non-downloadable items are ignored.
        case 12:    // download
          if (playlist != null)
          {
            AudioItem     currentAudioItem = playlist.getItem(itemIndex);

            if (currentAudioItem != null)
            {
              if (currentAudioItem.isDownloadable() && !currentAudioItem.type.isLiveStream())
              {
                if (audioCacheService != null)
                {
                  audioCacheService.download(currentAudioItem.uri);
                }
                else
                {
                  Intent intent = new Intent(AUDIO_CACHE_DOWNLOAD, null,
                          getApplicationContext(), AudioCacheService.class);

                  intent.putExtra(FROM_URI_EXTRA, currentAudioItem.uri);
                  intent.putExtra(AUTOPLAY_EXTRA, false);
                  startService(intent);
                }

                return true;
              }
            }
          }
          break;

        // Cancelling needs a bound cache service; without one the selection still counts as
        // handled.
        case 13:    // cancel
          if (playlist != null && audioCacheService != null)
          {
            AudioItem   currentAudioItem = playlist.getItem(itemIndex);

            if (currentAudioItem != null)
            {
              audioCacheService.cancelDownload(currentAudioItem.uri);

              return true;
            }
          }
          break;

        // Both icons start playback of the row directly.
        case 14:    // download icon
        case 15:    // play icon
          playTrackAt(itemIndex);
          getActivityTypeEvent();
          getActivityTitleForAnalytics();
          break;

        // Pause and stop act only when the row is the current track of the list loaded in the
        // service. Auto-resume and the resume position are cleared before the action is sent.
        case 16:    // pause
          if (audioService != null && playlist != null)
          {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

            if (isPlaying)
            {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);

              Intent intent = new Intent(audioService.getPauseAction(), null, Audio504120.this, audioService.getClass());

              startService(intent);

              return true;
            }
          }
          break;

        case 17:    // stop
          if (audioService != null && playlist != null)
          {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

            if (isPlaying)
            {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);

              Intent intent = new Intent(audioService.getStopAction(), null, Audio504120.this, audioService.getClass());

              startService(intent);

              return true;
            }
          }
          break;

        // Restart seeks the current track to 0 and resets its cached progress. For any other row
        // only the cached progress is reset, which needs a bound cache service. The list is
        // redrawn when something changed.
        case 18:    // restart
          if (audioService != null && playlist != null)
          {
            boolean refresh = false;

            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

            if (isPlaying)
            {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
              }

              refresh = true;
            }
            else
            {
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                refresh = true;
              }
            }

            if (refresh)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }

              return true;
            }
          }
          break;

        // Removes the row's file from the cache, by direct call when bound or by intent otherwise.
        case 19:    // delete from cache
          if (playlist != null)
          {
            AudioItem   currentAudioItem = playlist.getItem(itemIndex);

            if (currentAudioItem != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.deleteItem(currentAudioItem.uri);
              }
              else
              {
                Intent intent = new Intent(AUDIO_CACHE_DELETE, null,
                        getApplicationContext(), AudioCacheService.class);

                intent.putExtra(FROM_URI_EXTRA, currentAudioItem.uri);
                startService(intent);
              }

              return true;
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * The group id names the action and the item id carries the index, which onContextItemSelected
   * relies on. Track info is offered only for a real item, and the ringtone entry only on
   * phone-capable devices.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
  {
    if (playlist != null && playlist.isValidIndex(itemIndex))
    {
      AudioItem item = playlist.getItem(itemIndex);

      if (item != null)
      {
        menu.setHeaderTitle(item.title);

        menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed)
      {
        if (isPhoneCapable())
        {
          menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
      }

      if (notificationAllowed)
      {
        menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed)
      {
        menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed)
      {
        menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Player controls. Play hands this playlist to the service and starts it at the playlist's
   * current index, or 0 without a playlist. Previous and next go to the service while this list is
   * loaded; otherwise they only move the playlist cursor and redraw the list. Shuffle toggles, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
    {
      return;
    }

    final int   id = v.getId();

    // Play does nothing until the service has connected.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, Audio504120.this, audioService.getClass());

        intent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra(PLAYER_TYPE_EXTRA, 0);

        startService(intent);
        getActivityTypeEvent();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent    intent = new Intent(audioService.getPauseAction(), null, Audio504120.this, audioService.getClass());

        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, Audio504120.this, audioService.getClass());

        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingPlaylist())
      {
        final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio504120.this, audioService.getClass());

        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(Audio504120.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        final Intent intent = new Intent(audioService.getNextAction(), null, Audio504120.this, audioService.getClass());

        startService(intent);
      }
      else if (playlist != null)
      {

        playlist.next(Playlist.AdvanceReason.MANUAL);
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(Audio504120.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      Playlist.ShuffleMode    shuffleMode = getShuffleModeSetting();
      String message;

      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        message = getString(R.string.audio_shuffle_is_on);
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        message = getString(R.string.audio_shuffle_is_off);
      }

      setShuffleMode(shuffleMode, message);
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = getRepeatModeSetting();

      switch (repeatMode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  /**
   * Negative indexes are ignored.
   */
  @Override
  public void onItemClick(int itemIndex)
  {
    if (itemIndex >= 0)
    {
      playTrackAt(itemIndex);

      getActivityTypeEvent();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Binds the audio service with its START action unless it is already bound or a bind is pending,
   * and binds the cache service unless it is connected. Each receiver is registered only while its
   * field is null, and onStop nulls each one after unregistering. The UI is refreshed last.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    // Connect to the player service
    if(!audioServiceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.almevio.mamamookpop.audio.action.START", null, Audio504120.this, AudioService.class);

      intent.putExtra(PLAYER_TYPE_EXTRA, 0);
      bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Connect to the cache service
    if (!audioCacheBound)
    {
      bindService(new Intent("com.almevio.mamamookpop.AudioCache.action.START", null, Audio504120.this, AudioCacheService.class),
              cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter  intentFilter = new IntentFilter(STATE_CHANGED_BROADCAST);
      intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
      intentFilter.addAction(POSITION_CHANGED_BROADCAST);
      intentFilter.addAction(TRACK_CHANGED_BROADCAST);
      intentFilter.addAction(ERROR_BROADCAST);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (audioCacheServiceReceiver == null)
    {
      IntentFilter  intentFilter = new IntentFilter("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter  intentFilter = new IntentFilter(RINGTONE_SET_BROADCAST);
      intentFilter.addAction(RINGTONE_ERROR_BROADCAST);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter  intentFilter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);
      intentFilter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
      intentFilter.addAction(PLAYLIST_SAVED_BROADCAST);
      intentFilter.addAction(PLAYLIST_EXPANDED_BROADCAST);
      intentFilter.addAction(PLAYLIST_ERROR_BROADCAST);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Update the player UI and adapter
    refreshPlayerUi();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * The scroll position and player state are saved on every pause.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    saveListState();

    retainingInstance = false;
  }

  @Override
  public Object  onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves an expandable list unless a save is already running, cancels the cache pass, unbinds
   * both services and unregisters all receivers. It drops the cached views so the next start looks
   * them up again. Unbinding leaves audioService set, with audioServiceBound false.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable)
    {
      if (!Audio504120_PlaylistManager.isSaving(this))
      {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioServiceBound)
    {
      unbindService(playerServiceConnection);

      audioServiceBound = false;
      // Clearing bindRequested lets the next onStart bind again.
      bindRequested = false;
    }

    if (audioCacheBound)
    {
      unbindService(cacheServiceConnection);

      audioCacheBound = false;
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

    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
   * Cancels an unfinished track info lookup and drops the service reference before the activity
   * goes away.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * After a stop, an expandable list is refreshed according to the manager's stored status.
   * EXPANDED triggers a new expansion and SAVED a load with the one-day age; other statuses change
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus playlistStatus = Audio504120_PlaylistManager.readStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
      }
    }
  }

  /**
   * A grant sets the sound type named by the request code for pendingPermissionTarget, and a
   * denial does nothing. Pending state is cleared in every case, including requests passed to the
   * base class.
   */
  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults)
  {
    switch (request)
    {
      case PERMISSION_REQUEST_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_REQUEST_SET_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(request, permissions, grantResults);
        break;
    }

    pendingPermissionRequest = -1;
    pendingPermissionTarget = -1;
  }

  /**
   * The result code is not consulted; canWriteSettings is checked again. When the grant now
   * exists, the pending request continues with the storage permission step.
   */
  @Override
  protected void onActivityResult(int request, int result, Intent data)
  {
    switch (request)
    {
      case ACTION_REQUEST_WRITE_SETTINGS_PERMISSION:
        if (canWriteSettings())
        {
          if (pendingPermissionRequest != -1 && pendingPermissionTarget != -1)
          {
            requestRingtonePermission(pendingPermissionRequest, pendingPermissionTarget);
          }
        }
        else
        {
          pendingPermissionRequest = -1;
          pendingPermissionTarget = -1;
        }

        break;
    }

    super.onActivityResult(request, result, data);
  }

    /**
     * The service object comes out of the ServiceBinder's reference. After the UI refresh, the
     * playlists are reconciled: a service with no list or an empty one receives this one, and when
     * the service holds the same playlist, its list is adopted here and in the adapter. Pending
     * auto-play then starts directly, without the stopped or paused check that refreshAdapter
     * makes.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {

            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            audioServiceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (seekBarFlasher != null)
                    {
                        seekBarFlasher.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist playlistCurrentlyLoadedInAudioService = audioService.getPlaylist();

                if (playlistCurrentlyLoadedInAudioService == null || playlistCurrentlyLoadedInAudioService.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(playlistCurrentlyLoadedInAudioService))
                {
                    playlist = playlistCurrentlyLoadedInAudioService;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlistCurrentlyLoadedInAudioService);
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        // Only the flag is cleared; the audioService reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            audioServiceBound = false;
        }
    };

    /**
     * Calls mergeCache with the shared cache file name, then selects this screen's own cache file
     * before starting the sync pass, so the pass runs against the selected cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio504120_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio504120.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            audioCacheBound = false;
            trackInfoReceiverHolder = null;
        }
    };

}
