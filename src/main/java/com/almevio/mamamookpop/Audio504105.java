/*
 * Shows one fixed list of audio tracks, controls playback through a bound AudioService and keeps a
 * bound AudioCacheService's per-track download and play states in step with the files and the
 * player. onCreate builds the playlist directly from resource arrays. For an expandable list it
 * instead asks the playlist manager service to load or rebuild it and waits for the reply
 * broadcast in PlaylistManagerReceiver. onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters, so the bindings and receivers exist only
 * between those calls. The activity's list and the service's list are reconciled on connect and on
 * each load or expansion, with isSamePlaylist deciding whether the service's list may be touched;
 * shuffle and repeat modes live in a shared preferences file, and context menu items start track
 * info lookups, ringtone permission chains, sharing and cache actions.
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

/**
 * Registers itself as the click listener for the playback buttons and hands itself to
 * PlaylistAdapter three times, as context, row click listener and context menu creator, so row
 * taps land in onItemClick and long presses build their menus in onCreateItemContextMenu.
 */
public class Audio504105 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuCreator {
	private static boolean debugLogging = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Used as the folder of every playlist this screen builds, and as the asset subfolder for
	 * track info lookups when no playlist exists yet.
	 */
	private static final String PLAYLIST_ID = "Audio504105/playlist_944053_495624_504105";
	/**
	 * Playlist file name passed to the playlist manager for load, expand-and-save and save
	 * requests, and to createLoadIntent so the download-and-play path can reload the same file.
	 */
	private static final String FILENAME_PLAYLIST = "Audio504105_playlist.json";
	/**
	 * On cache connection this file is merged into the cache service first, and only then is
	 * TITLE_CACHE made the current cache, so the shared entries are present before the per-screen
	 * cache is selected.
	 */
	private static final String FILENAME_CACHE = "audio_cache.dat";
	private static final String TITLE_CACHE = "Audio504105_cache.dat";
	/**
	 * Key of the saved list scroll position, kept in this activity's own getPreferences file
	 * rather than in the shared file named below.
	 */
	private static final String LISTINDEX_KEY = "listIndex";
	private static final String INTENT_NAME_PREFIX = "com.almevio.mamamookpop.";
	/**
	 * Resolves to "com.almevio.mamamookpop.AudioActivity"; holds the PLAYLIST_MODE and REPEAT_MODE
	 * entries written by setShuffleMode and setRepeatMode and read back by getShuffleMode and
	 * getRepeatMode.
	 */
	private static final String AUDIO_ACTIVITY_PREFS_NAME = INTENT_NAME_PREFIX + "AudioActivity";

	// Request codes for the permissions needed to set a ringtone
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_ALARM_SOUND = 3;
	/**
	 * Activity result code for the system write-settings screen; kept apart from the permission
	 * codes 1 to 3 so onActivityResult reacts only to its own return.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Ids for the managed dialogs: showDialog creates each once through onCreateDialog and fills
	 * it every time through onPrepareDialog.
	 */
	private static final int INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * -1 marks the colour as not yet resolved; onCreate fills it from ThemeColors, and both share
	 * actions pass it to ThemeColors.getLabel when no track text is available.
	 */
	int defaultLabelColor = -1;

	/**
	 * Background colour of the music controls, set only when onToolbarSwatchReady receives an
	 * extracted colour other than -1.
	 */
	private int toolbarSwatchColor;

	// Saved information for choosing a ringtone
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, pendingPermissionType carries the playlist row chosen in the context menu;
	 * both fields are -1 while no ringtone request is in flight and are reset on every way out of
	 * the permission chain.
	 */
	private int pendingPermissionType = -1;

	// Audio playback service
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// Cache handling
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cleared together with cacheBound when the cache service disconnects.
	 */
	private CacheHandle activeCacheBinding;

	// Broadcasts to the UI
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Created in onCreate; onStart registers the four receivers with it and onStop unregisters
	 * them, so it must exist before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;

	// Music controls
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Mirrors the last text given to setTrackTitle, even when the title view is missing; compared
	 * with the no_track string to decide whether service text may replace it, and saved across
	 * recreation.
	 */
	private String statusText;
	private SeekBar seekBar;

	// Short-duration toasts
	private Toast toast = null;
	/**
	 * One sync pass per cache connection; onStop cancels it so it does not keep running after the
	 * services it reads are unbound.
	 */
	private Audio504105.CacheSyncTask cacheSyncTask;

	/**
	 * Tints for the control icons, replaced by applyToolbarTheme before use. defaultTint colours
	 * buttons, labels and the enabled indicator states, activeTint the shuffle and repeat
	 * indicators in their off state.
	 */
	private int defaultTint = -536870913;
	private int activeTint = -536870913;

	/**
	 * onStart binds only when neither flag is set, so a bind already pending is not repeated;
	 * playTrackAt sets the request flag when it binds, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Saved across recreation; decides whether onStop saves the playlist and whether onRestart
	 * resyncs it with the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Consumed by onServiceConnected or refreshPlaylistAdapter, whichever first sees both a
	 * playlist and the service; onCreate starts it false.
	 */
	private boolean autoPlayOnResume;
	/**
	 * Set when state is carried through a configuration change, cleared in onPause.
	 */
	private boolean retainingConfig;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * refreshNeeded decides whether the refresh menu item survives onCreateOptionsMenu;
	 * progressRunning records a spinner request made before that item existed, so the menu can
	 * start it once built.
	 */
	private boolean refreshNeeded;
	private boolean progressRunning;
	/**
	 * Next visibility of the time label, flipped by each blink tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	// List and adapter for the tracks
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	private Playlist playlist;

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; reset to -1
	 * once consumed so a later connection or refresh does not play it again.
	 */
	private int autoPlayTrack = -1;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Track info dialog state kept in fields so onPrepareDialog can fill the dialog and
	 * onSaveInstanceState can carry it across rotation; pendingTrackItem and trackInfoTask are set
	 * only while a lookup runs.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose status page failed with code -1 or -3, which is then not
	 * queried again; volatile so a write from the metadata task's callback is visible to later
	 * reads on other threads.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Once bound, reconciles the two lists: when the service holds a non-empty list that
	 * isSamePlaylist matches, the activity adopts the service's instance so both share one current
	 * index and state; when the service holds none or an empty one, it gets this screen's list; a
	 * different list is left untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName className, IBinder service ) {
			// serviceBound is set even if the reference yields null; the code below checks
			// audioService itself before each use.
			audioService = ( AudioService )( ( ServiceBinder )service ).serviceReference.get();
			serviceBound = true;
			// Redraws the controls now that the service can be queried; a paused track from this
			// playlist starts the time label blinking.
			refreshPlaybackUi();
			if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				startBlink();
			}
			// Make sure the service and this activity share the same playlist
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					if ( playlist.isSamePlaylist( servicePlaylist ) ) {
						playlist = servicePlaylist;
						// Resets the service's resume position and turns auto-resume off, the same
						// pair of steps used before each start request from this screen.
						audioService.resumePosition = 0;
						audioService.setAutoResume( false );
						PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else {
					audioService.setPlaylist( playlist );
					audioService.resumePosition = 0;
					audioService.setAutoResume( false );
				}

				// Automatic play from intent
				if ( autoPlayTrack >= 0 ) {
					playTrackAt( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayOnResume = false;
				}
				// Automatic play from shortcut
				else if ( autoPlayOnResume ) {
					playTrackAt( 0 );
					autoPlayOnResume = false;
				}
			}
			// Drawn last so the indicators show the stored modes after any playlist swap above.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className ) {
			serviceBound = false;
		}
	};

	/**
	 * The cache files are merged and selected before the sync task starts, because the task reads
	 * activity.audioCacheService and the cache contents on a worker thread; the field must be
	 * assigned before execute.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			audioCacheService = ( AudioCacheService )( ( ServiceBinder )service ).serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeCache( FILENAME_CACHE );
			audioCacheService.setCurrentCache( TITLE_CACHE );
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio504105.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected( ComponentName name ) {
			cacheBound = false;
			activeCacheBinding = null;
		}
	};

	// Blinks the current time while playback is paused
	private AutoHideBlinker blinkTimer = new AutoHideBlinker(
			new Runnable() {
				@Override
				public final void run() {
					if ( currentTimeView != null ) {
						currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	/**
	 * Self-rescheduling tick: each run copies the service position into the seek bar and time
	 * label and posts itself again after 1000 ms only while the service reports playing, so pause
	 * or stop ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int currentPosition = audioService.getCurrentPosition();
					if ( currentPosition != -1 ) {
						seekBar.setProgress( currentPosition );
						setCurrentTimeText( TimeFormatter.format( currentPosition ) );
					}
					else {
						seekBar.setProgress( currentPosition );
						setCurrentTimeText( "0:00" );
					}
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Example: title Song, artist A, no album, year 1999 gives
	 * Song (A, 1999), and for a remote item the uri follows after a space. Without a title the uri
	 * alone is used; a null item or one with neither yields empty text. Every result goes through
	 * the listening_to format.
	 */
	private String buildListeningText( AudioItem item ) {
		String text = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear ) {
					// Append the available details in parentheses, separated by commas
					StringBuilder details = new StringBuilder();
					if ( hasArtist ) {
						details.append( artist );
					}
					if ( hasAlbum ) {
						if ( details.length() > 0 ) {
							details.append( ", " );
						}
						details.append( album );
					}
					if ( hasYear ) {
						if ( details.length() > 0 ) {
							details.append( ", " );
						}
						details.append( year );
					}
					title = title + " (" + details.toString() + ")";
				}
				text = item.isRemote() ? ( title.length() > 0 ? title + " " : title ) + item.uri : title;
			}
			else if ( item.uri != null && item.uri.length() > 0 ) {
				text = item.uri;
			}
		}
		return getString( R.string.listening_to, text );
	}

	/**
	 * Runs once write-settings access exists. With storage permission missing it shows the
	 * rationale or asks directly, and the answer reaches onRequestPermissionsResult, which reads
	 * the row from pendingPermissionType; with permission present the sound is applied at once.
	 * The pending pair is cleared here only on that direct path, since the asking paths still need
	 * it.
	 */
	private void requestStoragePermissionFor( final int requestCode, final int itemIndex ) {
		pendingRequestCode = requestCode;
		pendingPermissionType = itemIndex;
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showPermissionRationale(
						getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick( DialogInterface dialog, int which ) {
								switch ( which ) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored code rather than the parameter; both
										// hold the same value while the dialog is open.
										ActivityCompat.requestPermissions( Audio504105.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel( DialogInterface dialog ) {
								pendingRequestCode = -1;
								pendingPermissionType = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			return;
		}
		// Maps each request code to its RingtoneManager type; any other code applies nothing.
		switch ( requestCode ) {
			case PERMISSION_RINGTONE:
				setRingtoneFromItem( itemIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case PERMISSION_NOTIFICATION_SOUND:
				setRingtoneFromItem( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case PERMISSION_ALARM_SOUND:
				setRingtoneFromItem( itemIndex, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, limited by the given age; the
	 * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the
	 * second starts a rebuild from resources.
	 */
	private void loadPlaylist( final long maxAgeMillis ) {
		Intent loadIntent = new Intent( "com.almevio.mamamookpop.Audio504105.PlaylistManager.action.LOAD", null, this, Audio504105_PlaylistManager.class );
		loadIntent.putExtra( "com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST );
		loadIntent.putExtra( "com.almevio.mamamookpop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( loadIntent );
	}

	/**
	 * Fills the dialog fields for a stream. Metadata other than the shared empty instance,
	 * compared by identity, adds the current song under the title after two line breaks plus a
	 * five-line block of status, listeners, peak, maximum and bitrate; otherwise only the item
	 * title shows. Artist, album and year are blanked on this path.
	 */
	private void setTrackInfo( AudioItem item, ShoutcastMetadata metadata ) {
		String shoutcastText;
		if ( metadata != null && metadata != ShoutcastMetadata.empty() ) {
			String lineSeparator = System.getProperty( "line.separator" );
			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
					item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
					item.title;
			shoutcastText = getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSeparator
					+ getString( R.string.metadata_current_listeners, Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) + lineSeparator
					+ getString( R.string.metadata_peak_listeners, Integer.valueOf( metadata.peakListeners ) ) + lineSeparator
					+ getString( R.string.metadata_max_listeners, Integer.valueOf( metadata.maxListeners ) ) + lineSeparator
					+ getString( R.string.metadata_bitrate, Integer.valueOf( metadata.bitrate ) );
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the stream metadata listener and the asset failure path. The request fields are
	 * cleared at once, and the dialog swap is posted to the handler so it runs on the main thread:
	 * progress dialog removed, fields filled, scroll reset, info dialog shown.
	 */
	void showTrackInfo( final AudioItem audioItem, final ShoutcastMetadata metadata ) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if ( handler != null ) {
			handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog( PROGRESS_DIALOG );
							setTrackInfo( audioItem, metadata );
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog( INFO_DIALOG );
							isNewHtml( audioItem.uri );
						}
					}
			);
		}
	}

	/**
	 * Forgets the running track info lookup and its item, so a rotation does not restart it.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The next track info dialog opens scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and tints it activeTint, SHUFFLE keeps the current icon
	 * with defaultTint, and any other value falls back to the icon with activeTint.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode ) {
		ImageButton shuffleIndicator = ( ImageButton )findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null ) {
			int tintColor;
			switch ( shuffleMode ) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					tintColor = activeTint;
					break;
				case SHUFFLE:
					tintColor = defaultTint;
					break;
				default:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
					return;
			}
			shuffleIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
	}

	// Stored in a shared preferences file so it persists across activities
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMessage ) {
		// The activity list is reshuffled when shuffle turns on. The service list takes the mode
		// too but is reshuffled only when hasSameOrder finds it out of step with the activity
		// list, so one instance shared by both fields is not shuffled twice.
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				if ( playlist == null || ! servicePlaylist.hasSameOrder( playlist ) ) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator( shuffleMode );
		// Stored by enum name and parsed back with valueOf, so renaming a ShuffleMode constant
		// would make saved values unreadable.
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		if ( toastMessage != null && toastMessage.length() > 0 ) showToast( toastMessage );
	}

	/**
	 * OFF shows the repeat icon in activeTint, ONE_TRACK the repeat-one icon in defaultTint,
	 * ALL_TRACKS ends with the repeat icon in defaultTint; unknown values fall back to the repeat
	 * icon in activeTint.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
		ImageView repeatIndicator = ( ImageView )findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null ) {
			int tintColor;
			switch ( repeatMode ) {
				case OFF:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					tintColor = activeTint;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					tintColor = defaultTint;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					tintColor = defaultTint;
					break;
				default:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
					return;
			}
			repeatIndicator.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
	}

	// Stored in a shared preferences file so it persists across activities
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage ) {
		// Service, playlist, indicator and stored name are updated in turn so playback, the list
		// and a later getRepeatMode agree; a null or empty message skips the toast.
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator( repeatMode );
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if ( toastMessage != null && toastMessage.length() > 0 ) showToast( toastMessage );
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and outside touches, which reach neither button.
	 */
	private void showPermissionRationale( String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, okListener )
				.setNegativeButton( android.R.string.cancel, okListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is left visible; a playing service counts as playing here only
	 * when it plays this screen's playlist, so another screen's playback still shows the play
	 * button.
	 */
	private void updatePlayPauseButtons( boolean isPlaying ) {
		// Only show the pause button while this playlist is the one playing
		isPlaying = ( isPlaying && isPlayingCurrentPlaylist() );
		// Play button
		if ( playButton == null ) {
			playButton = ( ImageButton )findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( isPlaying ) {
				playButton.setVisibility( View.GONE );
			}
			else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		// Pause button
		if ( pauseButton == null ) {
			pauseButton = ( ImageButton )findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( isPlaying ) {
				pauseButton.setVisibility( View.VISIBLE );
			}
			else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * False for a missing service or an empty path; otherwise asks the cache service for the full
	 * file path and checks it on disk.
	 */
	private boolean cachedFileExists( AudioCacheService service, String path ) {
		return service != null && path != null && path.length() > 0
				&& new File( service.getCachedFilePath( path ) ).exists();
	}

	/**
	 * True for any non-null uri except the last one recorded as failing; a null uri counts as not
	 * new.
	 */
	private boolean isNewHtml( String url ) {
		return url != null && ! url.equals( lastBadHtml );
	}

	// Requests the system settings permission required to write a ringtone
	private void requestWriteSettingsFor( int requestCode, final int itemIndex ) {
		pendingRequestCode = requestCode;
		pendingPermissionType = itemIndex;
		showPermissionRationale(
				getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData( Uri.parse( "package:com.almevio.mamamookpop" ) );
								startActivityForResult( intent, WRITE_SETTINGS_REQUEST );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				}
		);
	}

	// Hands the given playlist to the service, keeping the service's current track where possible
	private void setService( Playlist newPlaylist ) {
		// A service list that is neither equal to the activity list nor the same playlist as the
		// new one is left alone. For the same playlist the playing track carries over: the
		// service's index is kept if it still points at the current item, else the item is looked
		// up in the new list, then by uri. Example: index 3 no longer matches, the item sits at 5
		// in the new list, so 5 becomes current.
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.prepare();
				if ( ! servicePlaylist.isEqualTo( ( Object )playlist ) ) {
					if ( ! servicePlaylist.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ( trackIndex == -1 || ! AudioItem.areSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							trackIndex = newPlaylist.indexOf( currentItem );
							if ( trackIndex == -1 ) {
								trackIndex = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if ( newPlaylist.isValidIndex( trackIndex ) ) {
						newPlaylist.setCurrentIndex( trackIndex );
					}
				}
				// Copies the service's playback state onto the new list whether or not an index
				// carried over.
				newPlaylist.state = audioService.getPlaybackState();
			}
			// With no service list at all, the new list is handed over directly with its own
			// index.
			audioService.setPlaylist( newPlaylist );
			audioService.resumePosition = 0;
		}
	}

	/**
	 * One Toast is created on first use and reused, so a new message replaces the text of the one
	 * already shown.
	 */
	private void showToast( String message ) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * A tint of -1 means none was supplied, so the toolbar theme's text colour is used when that
	 * attribute resolves; if it does not, the previous tints stay. activeTint starts equal and is
	 * then derived with getInactiveColor. Buttons, the title and both time labels get defaultTint,
	 * the shuffle and repeat indicators activeTint. Runs from onCreate with -1 and from
	 * onToolbarSwatchReady with the supplied tint.
	 */
	private void applyToolbarTheme( int tint ) {
		if ( tint == -1 ) {
			int themeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( themeResId != 0 ) {
				tint = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeResId ) );
				this.defaultTint = tint;
			}
		}
		else {
			this.defaultTint = tint;
		}
		this.activeTint = this.defaultTint;
		int themeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( themeResId != 0 ) {
			this.activeTint = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, themeResId ), this.defaultTint );
		}

		ImageView imageView = ( ImageView )findViewById( R.id.play );
		if ( imageView != null ) {
			imageView.setColorFilter( defaultTint, PorterDuff.Mode.SRC_IN );
		}
		imageView = ( ImageView )findViewById( R.id.pause );
		if ( imageView != null ) {
			imageView.setColorFilter( defaultTint, PorterDuff.Mode.SRC_IN );
		}
		TextView labelView = ( TextView )findViewById( R.id.track_title );
		if ( labelView != null ) {
			labelView.setTextColor( defaultTint );
		}
		labelView = ( TextView )findViewById( R.id.time_current );
		if ( labelView != null ) {
			labelView.setTextColor( defaultTint );
		}
		imageView = ( ImageView )findViewById( R.id.prev );
		if ( imageView != null ) {
			imageView.setColorFilter( defaultTint, PorterDuff.Mode.SRC_IN );
		}
		imageView = ( ImageView )findViewById( R.id.next );
		if ( imageView != null ) {
			imageView.setColorFilter( defaultTint, PorterDuff.Mode.SRC_IN );
		}
		imageView = ( ImageView )findViewById( R.id.indicator_shuffle );
		if ( imageView != null ) {
			imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
		}
		imageView = ( ImageView )findViewById( R.id.indicator_repeat );
		if ( imageView != null ) {
			imageView.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
		}
		labelView = ( TextView )findViewById( R.id.time_total );
		if ( labelView != null ) {
			labelView.setTextColor( defaultTint );
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid row, not a live
	 * stream, and for TYPE_RINGTONE a device with telephony; each failure shows a long toast
	 * naming the problem. On success SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setRingtoneFromItem( int itemIndex, final int ringtoneType ) {
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex( itemIndex ) ) {
					item = playlist.getItem( itemIndex );
				}
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
						return;
					}
					if ( ! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.almevio.mamamookpop.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.almevio.mamamookpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.almevio.mamamookpop.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( intent );
				}
				else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
		}
	}

	private void setTotalTimeText( String totalTimeText ) {
		if ( totalTimeView == null ) {
			totalTimeView = ( TextView )findViewById( R.id.time_total );
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText( totalTimeText );
		}
	}

	/**
	 * Moves the cursor, hands the playlist to the service and sends a PLAY intent carrying the
	 * index; the title view is dropped so the next setTrackTitle looks it up again. When unbound,
	 * the same intent binds and onServiceConnected redraws; otherwise the redraw happens here.
	 * Without a service or an adapter item nothing plays, though the cursor has moved.
	 */
	private void playTrackAt( int trackIndex ) {
		if ( playlist != null ) {
			playlist.setCurrentIndex( trackIndex );
		}
		PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
		AudioItem item = adapter != null ? ( AudioItem )adapter.getItem( trackIndex ) : null;
		if ( item != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.resumePosition = 0;
			audioService.setAutoResume( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.almevio.mamamookpop.extra.TRACK_INDEX", trackIndex );
			startService( intent );
			titleView = null;
			if ( ! serviceBound ) {
				serviceBindRequested = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText( String currentTimeText ) {
		if ( currentTimeView == null ) {
			currentTimeView = ( TextView )findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( currentTimeText );
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have names; anything else throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getRingtoneTypeName( final int type ) {
		int typeNameId;
		switch ( type ) {
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( typeNameId );
	}

	private void setTrackTitle( String trackTitle ) {
		// Recorded even when the view is missing, so the text is still saved and restored.
		statusText = trackTitle;
		if ( titleView == null ) {
			titleView = ( TextView )findViewById( R.id.track_title );
		}
		if ( titleView != null ) {
			titleView.setText( trackTitle );
		}
	}

	/**
	 * Starts a rebuild from the track resource arrays. An empty shell with folder, modes and id is
	 * placed in the manager's static slot first, then the request starts; the manager expands it,
	 * saves it to the playlist file and answers PLAYLIST_EXPANDED. The refresh spinner runs until
	 * that reply or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent( "com.almevio.mamamookpop.Audio504105.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504105_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.folder = PLAYLIST_ID;
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio504105_PlaylistManager.setCurrentPlaylist( expander.build() );
		expandIntent.putExtra( "com.almevio.mamamookpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504105_track_files );
		expandIntent.putExtra( "com.almevio.mamamookpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504105_track_titles );
		expandIntent.putExtra( "com.almevio.mamamookpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504105_track_descriptions );
		expandIntent.putExtra( "com.almevio.mamamookpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504105_track_types );
		expandIntent.putExtra( "com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST );
		expandIntent.putExtra( "com.almevio.mamamookpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( expandIntent );
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first call and later only swaps its playlist, then scrolls to the
	 * saved row. With both playlist and service present it consumes a pending auto-play, which
	 * plays only if the service is stopped or paused on another playlist. Example: autoPlayTrack 2
	 * with the service paused on this list plays nothing, yet the request is still cleared.
	 */
	private void refreshPlaylistAdapter() {
		if ( recyclerView == null ) {
			return;
		}
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio504105
				)
			);
		}
		else {
			PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}

		// Scroll to the saved list position
		SharedPreferences sharedPrefs = getPreferences( Context.MODE_PRIVATE );
		if ( sharedPrefs != null ) {
			int listIndex = sharedPrefs.getInt( LISTINDEX_KEY, 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( listIndex );
			}
		}
		if ( playlist == null || audioService == null ) {
			return;
		}

		if ( autoPlayTrack >= 0 ) {
			boolean playlistSame = playlist.isSamePlaylist( audioService.getPlaylist() );
			if ( audioService.isStopped() || ( audioService.isPaused() && ! playlistSame ) ) {
				playTrackAt( autoPlayTrack );
			}
			autoPlayTrack = -1;
		}
		else {
			if ( ! autoPlayOnResume ) {
				return;
			}
			boolean playlistSame = playlist.isSamePlaylist( audioService.getPlaylist() );
			if ( audioService.isStopped() || ( audioService.isPaused() && ! playlistSame ) ) {
				playTrackAt( 0 );
			}
		}
		autoPlayOnResume = false;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences( AUDIO_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE );
	}

	// Reads the repeat mode from the prefs, falling back to the playlist or the service
	private Playlist.RepeatMode getRepeatMode() {
		// valueOf throws on an unknown stored name and never returns null, so the playlist and
		// service fallbacks below run only when no preferences object is returned; a missing key
		// yields OFF.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				return playlist.repeatMode;
			}
			if ( audioService != null ) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	// Reads the shuffle mode from the prefs, falling back to the playlist or the service
	private Playlist.ShuffleMode getShuffleMode() {
		// As in getRepeatMode, a missing key yields SEQUENTIAL and an unreadable stored name
		// throws IllegalArgumentException.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}
		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				return playlist.shuffleMode;
			}
			if ( audioService != null ) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, 0 when none is, with the playlist's state name and
	 * current index, in this activity's own preferences. Runs on each onPause and before a manual
	 * refresh, whose rebuilt list scrolls back to this row.
	 */
	private void savePlaylistState() {
		if ( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) listIndex = 0;
			SharedPreferences sharedPrefs = getPreferences( Context.MODE_PRIVATE );
			if ( sharedPrefs != null ) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if ( editor != null ) {
					editor.putInt( LISTINDEX_KEY, listIndex );
					if ( playlist != null ) {
						editor.putString( "playerState", playlist.state.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service holds the same playlist as this screen; most
	 * controls and player broadcasts are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}

	/**
	 * From API 23 the system grant is required; below it no extra step is needed.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= 23 ) {
			return Settings.System.canWrite( this );
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = ( TelephonyManager )getSystemService( Context.TELEPHONY_SERVICE );
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view when the menu item exists and clears the flag; otherwise the
	 * flag stays set so onCreateOptionsMenu starts the spinner once the menu is built.
	 */
	private void showRefreshProgress() {
		progressRunning = true;
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			progressRunning = false;
		}
	}

	private void resetProgress() {
		// The bar is looked up again when onStop has dropped it.
		if ( seekBar == null ) {
			seekBar = ( SeekBar )findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}

	private void hideRefreshProgress() {
		// Also clears the pending flag, so a spinner requested before the menu existed is not
		// started later.
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		progressRunning = false;
	}

	/**
	 * Rebuilds the control strip from the service. When this playlist is playing, the bar is
	 * enabled and, for a loaded track, given duration, position, both time labels and the title
	 * unless one is already shown, plus the progress tick while playing. Otherwise everything
	 * resets to no track and the rows are redrawn. The bar is looked up each time because onStop
	 * drops it.
	 */
	private void refreshPlaybackUi() {
		seekBar = ( SeekBar )findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( audioService != null && isPlayingCurrentPlaylist() ) {
				seekBar.setEnabled( true );
				if ( audioService.isTrackLoaded() ) {
					seekBar.setMax( audioService.getDuration() );
					if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int currentPosition = audioService.getCurrentPosition();
					String currentTimeText;
					if ( currentPosition != -1 ) {
						seekBar.setProgress( currentPosition );
						currentTimeText = TimeFormatter.format( currentPosition );
					}
					else {
						seekBar.setProgress( 0 );
						currentTimeText = "0:00";
					}
					setCurrentTimeText( currentTimeText );
					int duration = audioService.getDuration();
					setTotalTimeText( ( duration != -1 ) ? TimeFormatter.format( duration ) : "0:00" );
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else {
					seekBar.setProgress( 0 );
				}
				// A drag seeks only while this playlist is playing, but the time label follows the
				// thumb either way; changes made by code carry fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
								if ( fromUser && audioService != null ) {
									if ( isPlayingCurrentPlaylist() ) {
										audioService.seekTo( progress );
									}
									setCurrentTimeText( TimeFormatter.format( progress ) );
								}
							}

							@Override
							public final void onStartTrackingTouch( SeekBar seekBar ) {
							}

							@Override
							public final void onStopTrackingTouch( SeekBar seekBar ) {
							}
						}
				);
				updatePlayPauseButtons( audioService.isPlaying() );
				return;
			}
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Puts the activity playlist in the manager's static slot, then asks for it to be saved under
	 * the playlist file; the reply is PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent( "com.almevio.mamamookpop.Audio504105.PlaylistManager.action.SAVE", null, this, Audio504105_PlaylistManager.class );
		saveIntent.putExtra( "com.almevio.mamamookpop.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST );
		Audio504105_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}

	private void startBlink() {
		if ( blinkTimer != null ) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Stops only when the time view is known, then forces it visible so a stop in the hidden
		// phase does not leave the time missing.
		if ( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	@Override
	public final void onItemClick( int index ) {
		// Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
		if ( index < 0 ) {
			return;
		}
		playTrackAt( index );
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
		// Each option's group id encodes the action and its item id the row, both read back in
		// onContextItemSelected. Track info is offered only when the row has an item, the ringtone
		// option also needs telephony, and the rest follow their allow flags.
		if ( playlist != null && playlist.isValidIndex( position ) ) {
			AudioItem audioItem = playlist.getItem( position );
			if ( audioItem != null ) {
				menu.setHeaderTitle( audioItem.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if ( ringtoneAllowed && hasTelephony() ) {
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationAllowed ) {
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmAllowed ) {
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareAllowed ) {
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio504105_activity_title );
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
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Only the write-settings return is handled: if access is now granted and a request is
		// pending, the chain continues to the storage permission step; otherwise the request is
		// dropped. The current grant is checked, not the result code.
		if ( requestCode == WRITE_SETTINGS_REQUEST ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingPermissionType != -1 ) {
					requestStoragePermissionFor( pendingRequestCode, pendingPermissionType );
				}
			}
			else {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick( View v ) {
		if ( v == null ) {
			return;
		}
		int id = v.getId();
		Intent intent;
		// Play hands this screen's playlist to the service and starts at its current index, 0
		// without a playlist. Pause and stop go straight to the service.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.resumePosition = 0;
				intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.almevio.mamamookpop.extra.TRACK_INDEX", ( playlist != null ? playlist.getCurrentIndex() : 0 ) );
				intent.putExtra( "com.almevio.mamamookpop.extra.PLAYER_TYPE", 0 );
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}
		else if ( id == R.id.prev ) {
			// While the service plays this list the step goes to it; otherwise only the list
			// cursor moves and the rows are redrawn, without starting playback.
			if ( isPlayingCurrentPlaylist() ) {
				intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else {
				if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		}
		else if ( id == R.id.next ) {
			if ( isPlayingCurrentPlaylist() ) {
				intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else {
				if ( playlist != null ) {
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		}
		else if ( id == R.id.indicator_shuffle ) {
			// Any mode other than SEQUENTIAL counts as on, so the tap turns it off.
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( id == R.id.indicator_repeat ) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			switch ( repeatMode ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		// The item id is the row position and the group id the action, as set in
		// onCreateItemContextMenu.
		int position = item.getItemId();
		if ( position == -1 ) {
			return super.onContextItemSelected( item );
		}

		int menuGroupId = item.getGroupId();
		// Track info stores the item and shows the progress dialog, whose preparation in
		// onPrepareDialog starts the lookup, so pendingTrackItem must be set before showDialog.
		if ( menuGroupId == 6 ) { // Track info
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem( position );
				if ( audioItem != null ) {
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog( PROGRESS_DIALOG );
				}
			}
			return true;
		}

		AudioItem audioItem;
		Intent intent;
		switch ( menuGroupId ) {
			// Ringtone, notification and alarm share one path: write-settings access is requested
			// first when missing, then storage permission, then setRingtoneFromItem.
			case 1: // Ringtone
				if ( ringtoneAllowed ) {
					if ( canWriteSettings() ) {
						requestStoragePermissionFor( PERMISSION_RINGTONE, position );
					}
					else {
						requestWriteSettingsFor( PERMISSION_RINGTONE, position );
					}
				}
				return true;
			case 2: // Notification sound
				if ( notificationAllowed ) {
					if ( canWriteSettings() ) {
						requestStoragePermissionFor( PERMISSION_NOTIFICATION_SOUND, position );
					}
					else {
						requestWriteSettingsFor( PERMISSION_NOTIFICATION_SOUND, position );
					}
				}
				return true;
			case 3: // Alarm sound
				if ( alarmAllowed ) {
					if ( canWriteSettings() ) {
						requestStoragePermissionFor( PERMISSION_ALARM_SOUND, position );
					}
					else {
						requestWriteSettingsFor( PERMISSION_ALARM_SOUND, position );
					}
				}
				return true;
			case 4: // Share
				if ( shareAllowed ) {
					intent = null;
					if ( playlist != null ) {
						audioItem = playlist.getItem( position );
						if ( audioItem != null ) {
							String messageToSend = buildListeningText( audioItem );
							if ( messageToSend.length() == 0 ) {
								messageToSend = getString( R.string.listening_to, ThemeColors.getLabel( this, defaultLabelColor ) );
							}
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, messageToSend );
						}
						else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if ( intent != null ) {
						startActivity( intent );
					}
				}
				return true;
			// Builds a pending PLAY intent for this row, carrying playlist id, manager action
			// prefix, title and a pending load intent for the playlist file, for the cache service
			// to fire after downloading. Each PendingIntent takes a fresh NotificationIds code so
			// it does not replace another. Without a bound cache service the request goes out as a
			// DOWNLOAD intent with autoplay extras.
			case 11: // Download and play
				if ( playlist != null ) {
					audioItem = playlist.getItem( position );
					if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() ) {
						int requestCode = NotificationIds.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent( "com.almevio.mamamookpop.audio.action.PLAY", null, this, AudioService.class );
						playIntent.putExtra( "com.almevio.mamamookpop.extra.TRACK_INDEX", position );
						playIntent.putExtra( "com.almevio.mamamookpop.extra.PLAYER_TYPE", 0 );
						if ( currentPlaylist != null ) {
							playIntent.putExtra( "com.almevio.mamamookpop.extra.PLAYLIST_ID", currentPlaylist.id );
						}
						playIntent.putExtra( "com.almevio.mamamookpop.extra.PLAYLIST_MANAGER_PREFIX", Audio504105_PlaylistManager.getActionPrefix() );
						if ( trackTitle != null && ! trackTitle.isEmpty() ) {
							playIntent.putExtra( "com.almevio.mamamookpop.extra.TITLE", trackTitle );
						}
						Intent loadIntent = Audio504105_PlaylistManager.createLoadIntent( this, FILENAME_PLAYLIST );
						playIntent.putExtra( "com.almevio.mamamookpop.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, NotificationIds.next(), loadIntent, 0 ) );
						PendingIntent nowPlayingPendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
						if ( nowPlayingPendingIntent == null ) {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}
						if ( audioCacheService != null ) {
							audioCacheService.download( audioItem.uri, false, true, nowPlayingPendingIntent );
						}
						else {
							intent = new Intent( "com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "com.almevio.mamamookpop.extra.AUTOPLAY", true );
							intent.putExtra( "com.almevio.mamamookpop.extra.AUTOPLAY_INTENT", nowPlayingPendingIntent );
							startService( intent );
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			// Downloads without playing; live streams and non-downloadable items are skipped
			// without a message.
			case 12: // Download to cache
				if ( playlist != null ) {
					audioItem = playlist.getItem( position );
					if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.download( audioItem.uri );
							return true;
						}
						intent = new Intent( "com.almevio.mamamookpop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri );
						intent.putExtra( "com.almevio.mamamookpop.extra.AUTOPLAY", false );
						startService( intent );
						return true;
					}
				}
				return true;
			case 13: // Cancel download
				if ( playlist != null && audioCacheService != null ) {
					audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						audioCacheService.cancelDownload( audioItem.uri );
						return true;
					}
				}
				return true;
			case 14: // Play now
			case 15:
				playTrackAt( position );
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: // Pause
				if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.resumePosition = 0;
					audioService.setAutoResume( false );
					intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				return true;
			case 17: // Stop
				if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
					audioService.resumePosition = 0;
					audioService.setAutoResume( false );
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				return true;
			// On this list's current track the player seeks to 0 and the cached progress is
			// zeroed; on another row only the cached progress is reset, which needs the cache
			// service. Rows are redrawn only when something changed.
			case 18: // Restart from the beginning
				if ( audioService != null && playlist != null ) {
					boolean handled = false;
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ) {
						audioService.resumePosition = 0;
						audioService.setAutoResume( false );
						audioService.seekTo( 0 );
						if ( audioCacheService != null ) {
							audioCacheService.setProgress( playlist.getUri( position ), 0 );
						}
						handled = true;
					}
					else if ( audioCacheService != null ) {
						audioCacheService.setProgress( playlist.getUri( position ), 0 );
						handled = true;
					}
					if ( handled ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes through the bound cache service or, when unbound, by a DELETE intent to it.
			case 19: // Delete cached file
				if ( playlist != null ) {
					audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteItem( audioItem.uri );
							return true;
						}
						intent = new Intent( "com.almevio.mamamookpop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "com.almevio.mamamookpop.extra.FROM_URI", audioItem.uri );
						startService( intent );
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected( item );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// Builds the controls and list, restores saved dialog and refresh state, takes the
		// auto-play track only on a fresh launch, then obtains the playlist: built at once from
		// resource arrays when not expandable, requested from the playlist manager when
		// expandable, or awaited when the manager is already loading.
		super.onCreate( savedInstanceState );
		broadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio504105_activity_title );

		// The controls layout is inflated into the stub before any lookup, since the buttons wired
		// below live in it.
		ViewStub musicControls = ( ViewStub )findViewById( R.id.music_controls );
		if ( musicControls != null ) {
			musicControls.setLayoutResource( R.layout.music_controls );
			musicControls.setInflatedId( View.NO_ID );
			if ( musicControls.inflate() == null ) {
				musicControls.setVisibility( View.GONE );
			}
		}
		if ( playButton == null ) {
			playButton = ( ImageButton )findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null ) {
			pauseButton = ( ImageButton )findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		ImageButton button = ( ImageButton )findViewById( R.id.prev );
		if ( button != null ) {
			button.setOnClickListener( this );
		}
		button = ( ImageButton )findViewById( R.id.next );
		if ( button != null ) {
			button.setOnClickListener( this );
		}
		button = ( ImageButton )findViewById( R.id.indicator_shuffle );
		if ( button != null ) {
			button.setOnClickListener( this );
		}
		button = ( ImageButton )findViewById( R.id.indicator_repeat );
		if ( button != null ) {
			button.setOnClickListener( this );
		}

		recyclerView = ( RecyclerView )findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( defaultLabelColor == -1 ) defaultLabelColor = ThemeColors.getDefaultColor( this );

		// Check for saved instance data
		boolean retainConfig;
		// retainConfig turns true when the info dialog was open or a lookup was running; such a
		// restart loads the playlist with max age 0 instead of a day.
		if ( savedInstanceState != null ) {
			retainConfig = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = retainConfig;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackItem = ( AudioItem )savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrackItem != null ) {
				retainConfig = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			progressRunning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else {
			retainConfig = false;
		}

		Intent intent = getIntent();
		// Reading the extra only without saved state keeps a rotation from replaying the track.
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayOnResume = false;

		// When the manager is already loading no request is sent; its reply delivers the playlist.
		// The expandable and refresh flags are recomputed only on a fresh launch, since a restore
		// has already brought them back.
		if ( ! Audio504105_PlaylistManager.isLoading( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio504105_track_types, R.array.Audio504105_track_files );
			if ( playlistExpandable ) {
				// Auto-expandable playlist
				refreshNeeded = true;
				// 86400000 ms is 24 hours.
				loadPlaylist( ! showingTrackInfo && ! retainConfig ? 86400000L : 0L );
			}
			else {
				// Non-expandable playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.folder = PLAYLIST_ID;
				Playlist.PlaylistExpander trackExpander = expander.addTracks( this,
						R.array.Audio504105_track_files,
						R.array.Audio504105_track_titles,
						R.array.Audio504105_track_descriptions,
						R.array.Audio504105_track_types );
				trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio504105_track_types, R.array.Audio504105_track_files );
				refreshNeeded = playlistExpandable;
			}
			if ( Audio504105_PlaylistManager.isExpanding( this ) ) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdManager.loadAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
		Display display = ( ( WindowManager )getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}
		// Tints start from the toolbar theme; onToolbarSwatchReady may replace them later.
		applyToolbarTheme( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		// The info dialog keeps its view in trackInfoView for onPrepareDialog and scroll saving;
		// OK or cancel clears showingTrackInfo so saved state no longer marks it open. Cancelling
		// the progress dialog cancels a running lookup and removes the dialog so the next request
		// builds it again.
		switch ( id ) {
			case INFO_DIALOG:
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick( DialogInterface dialog, int which ) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel( DialogInterface dialog ) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
			case PROGRESS_DIALOG: {
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog( PROGRESS_DIALOG );
						}
					}
				} );
				return dialog;
			}
			default:
				return super.onCreateDialog( id );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// The refresh item stays only while refreshNeeded is set, and a spinner requested earlier
		// starts once the item exists; the result comes from the base class's three-argument
		// variant.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.audio_list_options_menu, menu );
		if ( showShareAction ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}
		if ( refreshNeeded ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressRunning ) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( menuInflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onDestroy() {
		// Unbinding already happened in onStop; here the lookup is cancelled and references
		// dropped.
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled;
		switch ( item.getItemId() ) {
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share prefers the service's now-playing text for a loaded track, adding the uri for
			// remote items, then the playlist's current item, then a label from defaultLabelColor,
			// so a message is sent even with nothing playing.
			case R.id.share: {
				String messageToSend = "";
				if ( audioService != null && audioService.isTrackLoaded() ) {
					String titleToSend = audioService.getNowPlayingText();
					if ( titleToSend != null && titleToSend.length() > 0 && ! titleToSend.equals( getString( R.string.no_track ) ) ) {
						messageToSend = getString( R.string.listening_to, titleToSend );
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ( currentItem != null && currentItem.isRemote() ) {
						if ( messageToSend.length() > 0 ) {
							messageToSend += " ";
						}
						messageToSend += currentItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					messageToSend = buildListeningText( playlist.getCurrentItem() );
				}
				if ( messageToSend.length() == 0 ) {
					messageToSend = getString( R.string.listening_to, ThemeColors.getLabel( this, defaultLabelColor ) );
				}
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, messageToSend );
				startActivity( intent );
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			case R.id.stop:
				if ( audioService != null ) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if ( handled ) {
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause() {
		// Saves scroll and playback cursor each time the screen leaves the foreground.
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		// For the info dialog, fills the title and the artist, album, year, stream and description
		// sections from the fields, hiding each section whose text is null or empty; an empty
		// title shows track_has_no_title. For the progress dialog, starts the lookup for
		// pendingTrackItem or removes the dialog when nothing is pending.
		super.onPrepareDialog( id, dialog );
		if ( id == INFO_DIALOG ) {
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView infoText = ( TextView )trackInfoView.findViewById( R.id.title_text );
				if ( infoText != null ) {
					infoText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
				}

				// Hide the artist rows if empty
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistTextView = ( TextView )trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeading != null ) {
						artistHeading.setVisibility( View.VISIBLE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if ( artistTextView != null ) {
						artistTextView.setText( trackInfoArtist );
						artistTextView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( artistHeading != null ) {
						artistHeading.setVisibility( View.GONE );
					}
					if ( artistLine != null ) {
						artistLine.setVisibility( View.GONE );
					}
					if ( artistTextView != null ) {
						artistTextView.setVisibility( View.GONE );
					}
				}

				// Hide the album rows if empty
				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumTextView = ( TextView )trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumHeading != null ) {
						albumHeading.setVisibility( View.VISIBLE );
					}
					if ( albumLine != null ) {
						albumLine.setVisibility( View.VISIBLE );
					}
					if ( albumTextView != null ) {
						albumTextView.setText( trackInfoAlbum );
						albumTextView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( albumHeading != null ) {
						albumHeading.setVisibility( View.GONE );
					}
					if ( albumLine != null ) {
						albumLine.setVisibility( View.GONE );
					}
					if ( albumTextView != null ) {
						albumTextView.setVisibility( View.GONE );
					}
				}

				// Hide the year rows if empty
				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearTextView = ( TextView )trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearHeading != null ) {
						yearHeading.setVisibility( View.VISIBLE );
					}
					if ( yearLine != null ) {
						yearLine.setVisibility( View.VISIBLE );
					}
					if ( yearTextView != null ) {
						yearTextView.setText( trackInfoYear );
						yearTextView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( yearHeading != null ) {
						yearHeading.setVisibility( View.GONE );
					}
					if ( yearLine != null ) {
						yearLine.setVisibility( View.GONE );
					}
					if ( yearTextView != null ) {
						yearTextView.setVisibility( View.GONE );
					}
				}

				// Hide the shoutcast rows if empty
				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastTextView = ( TextView )trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if ( shoutcastTextView != null ) {
						shoutcastTextView.setText( trackInfoShoutcast );
						shoutcastTextView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility( View.GONE );
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility( View.GONE );
					}
					if ( shoutcastTextView != null ) {
						shoutcastTextView.setVisibility( View.GONE );
					}
				}

				// Hide the description rows if empty
				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionTextView = ( TextView )trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if ( descriptionTextView != null ) {
						descriptionTextView.setText( trackInfoDescription );
						descriptionTextView.setVisibility( View.VISIBLE );
						// Scrolling is posted so it runs after the new text is laid out; the
						// stored offset restores the reader's place after rotation.
						final ScrollView scrollView = ( ScrollView )trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							scrollView.post(
									new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo( 0, trackInfoScrollY );
										}
									}
							);
						}
					}
				}
				else {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.GONE );
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility( View.GONE );
					}
					if ( descriptionTextView != null ) {
						descriptionTextView.setVisibility( View.GONE );
					}
				}
			}
		}
		else if ( id == PROGRESS_DIALOG ) {
			// Start fetching the track info, if waiting for results
			final AudioItem audioItem = pendingTrackItem;
			if ( audioItem != null ) {
				// Streams query their status page through MetadataTask unless the same uri failed
				// before, in which case the dialog opens at once without stream details.
				if ( audioItem.type.isLiveStream() ) {
					if ( isNewHtml( audioItem.uri ) ) {
						pendingTrackItem = audioItem;
						MetadataTask.ResultListener listener = new MetadataTask.ResultListener() {
							@Override
							public void onResult( ShoutcastMetadata metadata ) {
								showTrackInfo( audioItem, metadata );
							}

							@Override
							public void onError( String url, int code ) {
								// -1 and -3 mean the stream has no usable status page: it is not
								// asked again. Other errors may pass, so they are not recorded.
								if ( code == -1 || code == -3 ) {
									lastBadHtml = url;
								}
							}
						};
						MetadataTask metadataTask = new MetadataTask( listener );
						trackInfoTask = metadataTask;
						metadataTask.execute( new String[]{ audioItem.uri } );
						return;
					}
					showTrackInfo( audioItem, ShoutcastMetadata.empty() );
					return;
				}
				pendingTrackItem = audioItem;
				// Shared by both file tasks: clears the request and posts the dialog swap to the
				// main thread.
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo( final TrackInfo trackInfo ) {
						trackInfoTask = null;
						pendingTrackItem = null;
						if ( handler != null ) {
							handler.post(
									new Runnable() {
										@Override
										public final void run() {
											removeDialog( PROGRESS_DIALOG );
											// A null result (unreadable file) still opens the dialog,
											// with the item's own title and no tags.
											trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : audioItem.title;
											trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
											trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
											trackInfoYear = trackInfo != null ? trackInfo.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog( INFO_DIALOG );
										}
									}
							);
						}
					}
				};
				// The asset path is folder/uri, or the bare uri when the folder is null or empty.
				// Example: folder music and uri a.mp3 give music/a.mp3. If opening throws
				// IOException the dialog still opens with the item's own title.
				if ( audioItem.isAsset() ) {
					// Audio file in the asset directory
					AssetInfoTask assetInfoTask = new AssetInfoTask( listener );
					trackInfoTask = assetInfoTask;
					try {
						String filename = audioItem.uri;
						String folderName = playlist != null ? playlist.folder : PLAYLIST_ID;
						String path = folderName != null && ! "".equals( folderName ) ? folderName + "/" + filename : filename;
						assetInfoTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
						return;
					}
					catch ( IOException ioe ) {
						ioe.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if ( handler != null ) {
							handler.post(
									new Runnable() {
										@Override
										public final void run() {
											showTrackInfo( audioItem, ShoutcastMetadata.empty() );
										}
									}
							);
						}
						return;
					}
				}
				// File on online storage or disk
				FileInfoTask fileInfoTask = new FileInfoTask( listener );
				// Anything neither stream nor asset is read by uri through FileInfoTask.
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute( new String[]{ audioItem.uri } );
				return;
			}
			// With nothing pending, such as after a restart with no lookup, the progress dialog is
			// removed on the next loop pass.
			if ( handler != null ) {
				handler.post(
						new Runnable() {
							@Override
							public final void run() {
								removeDialog( PROGRESS_DIALOG );
							}
						}
				);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Checks the submenu items matching the stored shuffle and repeat modes each time the menu
		// opens; repeat defaults to the off item.
		MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleModeItem != null ) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if ( shuffleModeMenu != null ) {
				MenuItem shuffleModeSubItem = shuffleModeMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if ( shuffleModeSubItem != null ) {
					shuffleModeSubItem.setChecked( true );
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
		if ( repeatModeItem != null ) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if ( repeatModeMenu != null ) {
				int repeatModeId = R.id.repeat_mode_off;
				switch ( getRepeatMode() ) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeSubItem = repeatModeMenu.findItem( repeatModeId );
				if ( repeatModeSubItem != null ) {
					repeatModeSubItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		// pendingPermissionType holds the row chosen in the context menu. A grant applies that
		// sound type; a denial does nothing. The pending pair is cleared after every result,
		// including codes passed to the base class.
		switch ( requestCode ) {
			case PERMISSION_RINGTONE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFromItem( pendingPermissionType, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case PERMISSION_NOTIFICATION_SOUND:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFromItem( pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case PERMISSION_ALARM_SOUND:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setRingtoneFromItem( pendingPermissionType, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist resyncs it from the manager's last status: after an
		// expansion it expands again, after a save it reloads the file if under a day old; other
		// statuses change nothing.
		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Audio504105_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that state is carried through a configuration change; onPause clears the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		// Keys must match those read in onCreate, including "LastBad7Html". The scroll offset is
		// taken from the live dialog only while it is showing; otherwise none is written and
		// onCreate falls back to 0.
		super.onSaveInstanceState( outState );
		if ( pendingTrackItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null ) {
			View v = trackInfoView.findViewById( R.id.scrollview );
			if ( v != null ) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", progressRunning );
		outState.putBoolean( "NeedRefreshAction", refreshNeeded );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart() {
		// Binds the player with a START intent and the cache service unless already bound,
		// registers the four local receivers and redraws the controls, which show the no-track
		// state until the player connects. onStop undoes each step, so the two must stay balanced.
		super.onStart();
		streamType = PodcastPreferences.getPlayerType( this );
		if ( ! serviceBound && ! serviceBindRequested ) {
			serviceBindRequested = true;
			Intent intent = new Intent( "com.almevio.mamamookpop.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.almevio.mamamookpop.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}
		if ( ! cacheBound ) {
			bindService( new Intent( "com.almevio.mamamookpop.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}
		if ( audioServiceReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.almevio.mamamookpop.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.almevio.mamamookpop.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.almevio.mamamookpop.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.almevio.mamamookpop.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
			}
		}
		if ( audioCacheServiceReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE" );
			intentFilter.addAction( "com.almevio.mamamookpop.AudioCache.broadcast.DELETED" );
			intentFilter.addAction( "com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE" );
			intentFilter.addAction( "com.almevio.mamamookpop.AudioCache.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver( audioCacheServiceReceiver, intentFilter );
		}
		if ( setRingtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.almevio.mamamookpop.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				broadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
			}
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.almevio.mamamookpop.Audio504105.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.almevio.mamamookpop.Audio504105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.almevio.mamamookpop.Audio504105.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.almevio.mamamookpop.Audio504105.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.almevio.mamamookpop.Audio504105.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				broadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the sync task, unbinds both services, unregisters receivers and drops cached views so
		// onStart looks them up again. audioService itself is kept until onDestroy.
		if ( playlistExpandable && ! Audio504105_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist();
		}
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if ( serviceBound ) {
			unbindService( playerConnection );
			serviceBound = false;
			serviceBindRequested = false;
		}
		if ( cacheBound ) {
			unbindService( cacheConnection );
			cacheBound = false;
			audioCacheService = null;
		}
		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( audioCacheServiceReceiver != null ) {
			broadcastManager.unregisterReceiver( audioCacheServiceReceiver );
			audioCacheServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady( int colorExtracted, int defaultTint ) {
		// -1 means no colour was extracted, so the control background is left as is; the tint is
		// applied either way.
		if ( colorExtracted != -1 ) {
			toolbarSwatchColor = colorExtracted;
			LinearLayout musicControls = ( LinearLayout )findViewById( R.id.music_controls );
			if ( musicControls != null ) {
				musicControls.setBackgroundColor( toolbarSwatchColor );
			}
		}
		applyToolbarTheme( defaultTint );
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String intentAction = intent.getAction();
			if ( ! "com.almevio.mamamookpop.SetRingtoneService.RINGTONE_SET".equals( intentAction ) ) {
				"com.almevio.mamamookpop.SetRingtoneService.ERROR".equals( intentAction );
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// A loaded or expanded list replaces the activity's playlist, takes the stored modes,
			// goes through setService and refreshes adapter and indicators; a loaded list is also
			// saved and its paused track restarts the blink. PLAYLIST_NOT_LOADED falls back to
			// expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
			String intentAction = intent.getAction();
			if ( "com.almevio.mamamookpop.Audio504105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( intentAction ) ) {
				// Only update the service if it has no playlist or already has this one
				boolean playlistMatchesService = ! (
						audioService == null ||
								( audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( playlist ) ) );
				// The match above uses the old playlist, computed before it is replaced; it is
				// false without a service, so the direct hand-over below never runs with a null
				// service.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio504105_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setService( playlist );
					refreshPlaylistAdapter();
					updateModeIndicators();
					savePlaylist();
					if ( playlistMatchesService ) {
						audioService.setPlaylist( playlist );
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if ( audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						startBlink();
					}
				}
				return;
			}
			if ( "com.almevio.mamamookpop.Audio504105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( intentAction ) ) {
				expandPlaylist();
				return;
			}
			if ( "com.almevio.mamamookpop.Audio504105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( intentAction ) ) {
				boolean playlistMatchesService = ! (
						audioService == null ||
								( audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( playlist ) ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio504105_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setService( playlist );
					refreshPlaylistAdapter();
					updateModeIndicators();
					if ( playlistMatchesService ) {
						audioService.setPlaylist( playlist );
						audioService.resumePosition = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			if ( ! "com.almevio.mamamookpop.Audio504105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( intentAction )
					&& "com.almevio.mamamookpop.Audio504105.PlaylistManager.broadcast.ERROR".equals( intentAction ) ) {
				String status = intent.getStringExtra( "com.almevio.mamamookpop.PlaylistManager.extra.STATUS" );
				if ( status != null ) {
					// valueOf throws on a status name outside PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus ) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Player broadcasts are ignored unless it plays this screen's playlist. STATE_CHANGED
			// sets buttons, blink and title per state and redraws the rows; POSITION_CHANGED moves
			// the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
			// title.
			String intentAction = intent.getAction();
			if ( ! isPlayingCurrentPlaylist() ) {
				return;
			}
			if ( "com.almevio.mamamookpop.broadcast.STATE_CHANGED".equals( intentAction ) ) {
				String playbackStateName = intent.getStringExtra( "com.almevio.mamamookpop.extra.STATE" );
				intent.getIntExtra( "com.almevio.mamamookpop.extra.PLAYER_TYPE", 0 );
				switch ( AudioService.PlaybackState.valueOf( playbackStateName ) ) {
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlink();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;
					case Stopped:
						// Stopped blanks the title unless it already reads no_track.
						resetProgress();
						updatePlayPauseButtons( false );
						stopBlink();
						if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons( true );
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons( false );
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ( "com.almevio.mamamookpop.broadcast.POSITION_CHANGED".equals( intentAction ) ) {
				if ( seekBar != null ) {
					int currentPosition = intent.getIntExtra( "com.almevio.mamamookpop.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( currentPosition );
					setCurrentTimeText( TimeFormatter.format( currentPosition ) );
				}
				return;
			}
			if ( "com.almevio.mamamookpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( intentAction ) ) {
				String nowPlayingText = intent.getStringExtra( "com.almevio.mamamookpop.extra.NOW_PLAYING_TEXT" );
				// Empty text shows no_track; while the player is stopped, new text is blanked
				// unless the title already shows no_track.
				if ( nowPlayingText != null && nowPlayingText.length() != 0 ) {
					if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString( R.string.no_track );
				}
				setTrackTitle( nowPlayingText );
				return;
			}
			if ( ! "com.almevio.mamamookpop.broadcast.TRACK_CHANGED".equals( intentAction )
					&& "com.almevio.mamamookpop.broadcast.ERROR".equals( intentAction ) ) {
				String errorMessage = intent.getStringExtra( "com.almevio.mamamookpop.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by the cache connection before execute; doInBackground reads the playlist and both
		 * services through it on a worker thread.
		 */
		Audio504105 activity;

		@Override
		protected final Boolean doInBackground( Void... param ) {
			final Playlist playlist = activity.playlist;
			final AudioService playerService = activity.audioService;
			final AudioCacheService cacheService = activity.audioCacheService;
			boolean updated = false;
			if ( playlist != null && cacheService != null ) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if ( playerService != null ) {
					boolean serviceActive = playlist.isSamePlaylist( playerService.getPlaylist() );
					AudioItem nowPlayingItem = serviceActive ? playerService.getCurrentItem() : AudioItem.empty();
					final int items = playlist.size();
					for ( int i = 0; i < items && ! isCancelled(); i++ ) {
						AudioItem audioItem = playlist.getItem( i );
						if ( audioItem != null ) {
							String url = audioItem.uri;
							boolean currentItem = audioItem.isSameAs( nowPlayingItem );
							if ( cacheService.contains( url ) ) {
								CacheItem cacheItem = cacheService.getItem( url );
								if ( cacheItem.downloaded ) {
									if ( ! ( cacheEnabled && activity.cachedFileExists( cacheService, cacheItem.fileName ) ) ) {
										cacheService.setDownloaded( url, false );
										updated = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									// Files wiped by other cache management tools
									if ( cacheEnabled && activity.cachedFileExists( cacheService, cacheItem.fileName ) ) {
										cacheService.setDownloaded( url, true );
									}
									else {
										cacheService.setState( url, CacheItem.CacheState.NONE );
									}
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if ( autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED ) {
									if ( audioItem.isDownloadable() && ! audioItem.type.isLiveStream() ) {
										cacheService.download( audioItem.uri );
									}
								}
								else if ( ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
										&& ( ! serviceActive || ! currentItem ) ) {
									cacheService.setState( url, CacheItem.CacheState.STOPPED );
									updated = true;
								}
							}
							if ( serviceActive && currentItem ) {
								CacheItem.CacheState playingState;
								if ( playerService.isPlaying() ) {
									if ( playerService.isStreaming() ) {
										playingState = CacheItem.CacheState.STREAMING;
									}
									else {
										playingState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A current track that is neither playing nor paused keeps its
									// cache state.
									if ( ! playerService.isPaused() ) {
										continue;
									}
									playingState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setState( url, playingState );
								updated = true;
							}
						}
					}
				}
				else {
					// Without the player only the file checks run.
					final int items = playlist.size();
					for ( int i = 0; i < items && ! isCancelled(); i++ ) {
						AudioItem audioItem = playlist.getItem( i );
						if ( audioItem != null ) {
							String url = audioItem.uri;
							if ( cacheService.contains( url ) ) {
								CacheItem cacheItem = cacheService.getItem( url );
								if ( cacheItem.downloaded ) {
									if ( cacheEnabled && activity.cachedFileExists( cacheService, cacheItem.fileName ) ) {
										continue;
									}
									cacheService.setDownloaded( url, false );
								}
								else {
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
										continue;
									}
									// Files wiped by other cache management tools
									if ( cacheEnabled && activity.cachedFileExists( cacheService, cacheItem.fileName ) ) {
										cacheService.setDownloaded( url, true );
									}
									else {
										cacheService.setState( url, CacheItem.CacheState.NONE );
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null ) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean( updated );
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute( Boolean result ) {
			// The rows are redrawn only when the pass changed a state and was not cancelled.
			if ( ! isCancelled() && result.booleanValue() && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
