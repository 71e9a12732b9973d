/*
 * An Android service that keeps the current audio cache map, which holds each key's state, path
 * and downloaded flag. It drives the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services through intents. Their local broadcasts come back to four inner
 * receivers, which update the map and send this service's own AudioCache.broadcast.* messages.
 * activeDownloads counts downloads in flight: the service stays in the foreground while it is
 * above zero, and at zero it saves the map if it changed and leaves the foreground. savingFilename
 * and loadingFilename mark the save and load in flight. A static registry keyed by file name keeps
 * maps beyond the life of one instance.
 */
package com.almevio.mamamookpop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fields are read and written both by the receivers and by the public methods;
 * LocalBroadcastManager hands its broadcasts to the receivers on the main thread.
 */
public class AudioCacheService extends Service implements CacheHandle {
	/**
	 * Handles the results of AudioCacheUpdater for one key. Only keys still in pendingDownloads
	 * count activeDownloads down, but SAVED is always rebroadcast as DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Set only when this broadcast ended a download that this service counted, so the zero
			// check at the end runs only then.
			boolean decremented = false;
			String action = intent.getAction();
			if("com.almevio.mamamookpop.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.almevio.mamamookpop.extra.KEY");
				if(null != key && key.length() > 0){
					String path = intent.getStringExtra("com.almevio.mamamookpop.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.almevio.mamamookpop.extra.AUTOPLAY",false);
					if(autoplay)
					{
						// A PendingIntent that has been cancelled throws CanceledException on
						// send; that is ignored, and the rest of the handling goes on.
						PendingIntent pendingIntent = intent.getParcelableExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT");
						if(null != pendingIntent){
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// A queued key is taken out of the pending set and counted down. A key that
					// isn't queued is still reported as downloaded, so listeners hear about it
					// either way.
					if(isQueued(key)){
						if(null != pendingDownloads){
							pendingDownloads.remove(key);
							// The set is dropped when it is empty; addPending builds a new one on
							// demand and isQueued treats null as "nothing queued".
							if(pendingDownloads.isEmpty()){pendingDownloads = null;}
						}
					
						broadcastDownloaded(key, path);
					
						// The count is lowered inline here rather than through finishDownload; the
						// shared zero check below does the rest.
						activeDownloads--;
						decremented = true;
					}else{
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}else if("com.almevio.mamamookpop.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.almevio.mamamookpop.extra.KEY");
				if(null != key && key.length() > 0){
					if(isQueued(key)){
						if(null != pendingDownloads){
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()){pendingDownloads = null;}
						}
						activeDownloads--;
						decremented = true;
					}
				}
				
			}else if("com.almevio.mamamookpop.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.almevio.mamamookpop.extra.KEY");
				if(null != key && key.length() > 0){
					if(isQueued(key)){
						if(null != pendingDownloads){
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()){pendingDownloads = null;}
						}
						activeDownloads--;
						decremented = true;
					}
				}
			}
			if(decremented)
			{
				// Clamped so that an extra result cannot leave a negative count: after -1 it is
				// reset to 0, and the next download() then counts 0 to 1. stopForeground(true)
				// also removes the notification.
				if( activeDownloads <= 0 ){
					activeDownloads = 0;
					saveCurrentCache();
					stopForeground(true);
				}
			}
		}
	}
	/**
	 * Handles FileDownloader broadcasts. download() stamps each request with the currentFilename
	 * of that moment, so isCurrent says whether the result belongs to the cache that is current
	 * now. Results for another cache go on only when the current map already reports the key as
	 * downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String file = intent.getStringExtra("com.almevio.mamamookpop.extra.AUDIO_CACHE_FILENAME");
			// For example, a download started while the current file was "a", then
			// setCurrentCache("b") was called; its broadcasts carry "a", so isCurrent is false. If
			// both names are empty, isCurrent is true.
			boolean isCurrent = (null != file && file.equals(currentFilename));
			if("com.almevio.mamamookpop.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.almevio.mamamookpop.extra.FROM_URI");
				// DOWNLOADING marks the key's state and adds it to the pending set; because it is
				// a set, a key that download() already added is not doubled.
				if(null != key && key.length() > 0 && (isCurrent || cacheMap.isDownloaded(key))){
					String path = intent.getStringExtra("com.almevio.mamamookpop.extra.TO_PATH");
					cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
					
					addPending(key);
					
					Intent localIntent = new Intent();
					localIntent.setAction("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADING");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI",key);
					localIntent.putExtra("com.almevio.mamamookpop.extra.TO_PATH",path);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			// The actions are distinct strings, so at most one branch runs, even though this test
			// is a plain if.
			if("com.almevio.mamamookpop.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.almevio.mamamookpop.extra.FROM_URI");
				if(null != key && key.length() > 0){
					if(isCurrent || cacheMap.isDownloaded(key)){
						String path = intent.getStringExtra("com.almevio.mamamookpop.extra.TO_PATH");
						
						// The downloaded flag is set before the state, so anything reacting to the
						// DOWNLOADED state already sees the flag.
						cacheMap.setDownloaded(key, true);
						cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.almevio.mamamookpop.extra.AUTOPLAY",false);
						if(autoplay)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT");
							if(null != pendingIntent){
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						// Worked out before the key leaves the pending set, since after the
						// removal isQueued would always return false.
						boolean decremented = (isCurrent || isQueued(key));
						if(null != pendingDownloads){
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()){pendingDownloads = null;}
						}
					
						broadcastDownloaded(key, path);
					
						if(decremented)
						{
							finishDownload();
						}
					}
					// A result for another cache file goes to AudioCacheUpdater with the
					// SET_DOWNLOADED action. Its SAVED, CANCELLED and ERROR broadcasts come back
					// to AudioCacheUpdaterReceiver.
					if(!isCurrent)
					{
						String path = intent.getStringExtra("com.almevio.mamamookpop.extra.TO_PATH");
						// All three strings must be non-empty; otherwise the result is dropped.
						if(null != file && file.length() > 0  && null != key && key.length() > 0  && null != path && path.length() > 0)
						{
							Intent updaterIntent = new Intent("com.almevio.mamamookpop.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
							if(null != intent)
							{
								// Copies every extra of the downloader broadcast, the autoplay
								// ones included; the puts below then set file, key and path
								// explicitly.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.almevio.mamamookpop.extra.AUDIO_CACHE_FILENAME",file);
							updaterIntent.putExtra("com.almevio.mamamookpop.extra.KEY",key);
							updaterIntent.putExtra("com.almevio.mamamookpop.extra.PATH",path);
							
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if("com.almevio.mamamookpop.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.almevio.mamamookpop.extra.FROM_URI");
				if(null != key && key.length() > 0 && (isCurrent || cacheMap.isDownloaded(key))){
					// A missing extra defaults to 0; both longs are cast to int for setProgress.
					long progress = intent.getLongExtra("com.almevio.mamamookpop.extra.PROGRESS_BYTES",0);
					long total = intent.getLongExtra("com.almevio.mamamookpop.extra.TOTAL_BYTES",0);
					String path = intent.getStringExtra("com.almevio.mamamookpop.extra.TO_PATH");
					String filePath = "";
					if(null != path){
						// show only the file name
						int index = path.lastIndexOf('/');
						if(index < 0){
							index = path.lastIndexOf('\\');
						}
						if(index >= 0){
							path = path.substring(index+1);
						}
						
						filePath = path;
					}
					
					Notification notification = getNotificationBuilder().setContentText(filePath).setProgress((int)total, (int)progress, false).build();
					// Uses the same notification id as startForeground in download(), so the
					// foreground notification itself shows the progress.
					notificationManager.notify(R.id.audio_download_notification,notification);
				}
			}
			else if("com.almevio.mamamookpop.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.almevio.mamamookpop.extra.FROM_URI");
				if(null != key && key.length() > 0 && (isCurrent || cacheMap.isDownloaded(key))){
					// A cancelled download only updates its state unless this service counted it;
					// then it leaves the pending set and is counted down.
					cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
					boolean decremented = (isCurrent || isQueued(key));
					if(decremented)
					{
						if(null != pendingDownloads){
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()){pendingDownloads = null;}
						}
						finishDownload();
					}
				}
				
			}
			else if("com.almevio.mamamookpop.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.almevio.mamamookpop.extra.FROM_URI");
				if(null != key && key.length() > 0 && (isCurrent || cacheMap.isDownloaded(key))){
					cacheMap.setState(key, CacheItem.CacheState.ERROR);
					// A non-empty downloader message is rebroadcast under the FILE extra. Without
					// one, sendError sends an ERROR with an empty FILE.
					String message = intent.getStringExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE");
					if(null != message && message.length() > 0)
					{
						Intent localIntent = new Intent();
						localIntent.setAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.almevio.mamamookpop.extra.FILE",message);
						broadcastManager.sendBroadcast(localIntent);
					}else{
						AudioCacheService.this.sendError();
					}
					
					boolean decremented = (isCurrent || isQueued(key));
					if(decremented)
					{
						if(null != pendingDownloads){
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()){pendingDownloads = null;}
						}
						finishDownload();
					}
				}
				
			}
		}
	}
	/**
	 * Handles AudioCacheLoader results of two kinds: plain loads started by loadCache, and merge
	 * loads started by mergeCache, which carry MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.almevio.mamamookpop.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.FILENAME");
				if(null != filename && filename.length() > 0){
					boolean mergeAndDelete = intent.getBooleanExtra("com.almevio.mamamookpop.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete){
						boolean deleted = false;
						// make sure it's now the current map and destroy file.
						if(filename.length() > 0 && !filename.equals(currentFilename)){
							AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
							if(null != cacheMap){
								cacheMap.mapListener = mapListener;
								cacheMap.statusListener = statusListener;
								if(cacheMap != AudioCacheService.this.cacheMap){
									if(null != AudioCacheService.this.cacheMap){
										cacheMap.merge(AudioCacheService.this.cacheMap);
									}
								}
								AudioCacheService.this.cacheMap = cacheMap;
								// The merged map is stored under the current name, not under the
								// name it was loaded from.
								putCache(currentFilename,AudioCacheService.this.cacheMap);
								
								// now destroy old file
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if(file.exists()){
									FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onDeleted(boolean deleted) {
										}
								    });
									task.execute(new String[]{path});
								}
								
								markNotFound(AudioCacheService.this,filename);
								// the merged file's map is no longer needed
								if( null != cacheMaps){
									cacheMaps.remove(filename);
								}
								
								deleted = true;
							}
						}
						if(deleted){
							// Moving lastChangeTime forward makes isDirty true, so the next
							// saveCurrentCache writes the merged map.
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					}else{
					
						// A plain load is applied only when its file is still the current one; a
						// load that finishes after another file became current is ignored.
						// switchCache with transferCurrent true merges the in-memory map into the
						// loaded one, so items added during the load are kept.
						if( filename.equals(currentFilename)){
						
							// If nothing is registered under this name, switchCache calls
							// loadCache again. Because loadingFilename still equals filename at
							// this point, that call starts no second load; it is cleared only
							// afterwards.
							switchCache(filename,true);
							if( filename.equals(pendingFilename)){
								pendingFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						
							loadingFilename = "";
						}
					}
				}
			}else if("com.almevio.mamamookpop.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.FILENAME");
				if( null != filename){
					// Only the load in flight is reported. Clearing loadingFilename lets a later
					// loadCache of the same name start again.
					if( filename.equals(loadingFilename)){
						AudioCacheService.this.broadcastCancelled(filename);
						loadingFilename = "";
					}
				}
			}else if("com.almevio.mamamookpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.almevio.mamamookpop.extra.MERGE_AND_DELETE", false);
				// For a merge load, a missing file is recorded so that mergeCache does not ask for
				// it again; markNotFound ignores a null or empty name. For a plain load, it is an
				// error only for the file in flight.
				if(mergeAndDelete){
					markNotFound(AudioCacheService.this,filename);
				}else if( null != filename){
					if( filename.equals(loadingFilename)){
						AudioCacheService.this.sendError();
						loadingFilename = "";
					}
				}
			}else if("com.almevio.mamamookpop.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.almevio.mamamookpop.extra.MERGE_AND_DELETE", false);
				// Loader errors on merge loads are dropped without a broadcast.
				if(!mergeAndDelete && null != filename){
					if( filename.equals(loadingFilename)){
						AudioCacheService.this.sendError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles AudioCacheSaver results. Only the file in savingFilename counts. Each of the three
	 * outcomes clears savingFilename and loads pendingFilename, if it is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.almevio.mamamookpop.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.FILENAME");
				if(null != filename && filename.equals(savingFilename)){
					// Setting lastSaveTime makes isDirty false until the next status change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					if(null != pendingFilename && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}else if("com.almevio.mamamookpop.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.FILENAME");
				if( null != filename && filename.equals(savingFilename)){
					broadcastCancelled(filename);
					savingFilename = "";
					if(null != pendingFilename && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}else if("com.almevio.mamamookpop.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.FILENAME");
				if( null != filename && filename.equals(savingFilename)){
					AudioCacheService.this.sendError();
					savingFilename = "";
					if(null != pendingFilename && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder that wraps this service.
		return new ServiceBinder<>(this);	
	}
	@Override
	public void onCreate() {
		super.onCreate();
		CacheSettings.init(getApplicationContext());
		// The managers must be set before any receiver is registered, since every broadcast helper
		// uses broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		//if android >= 8.0 create notification channel.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// Notifications on Android 8.0 and later need a channel. The id "audio_cache" must
			// match the one in getNotificationBuilder. The channel uses low importance, is hidden
			// on the lock screen, and has no badge, lights or vibration.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
		    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer has already made a map; it is replaced only when it is null or the
		// EMPTY map. Only here does the status listener get attached, so status changes before
		// onCreate send no broadcasts.
		if(null==cacheMap || cacheMap == AudioCacheMap.EMPTY){
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusListener;
		
		// Each receiver is registered at most once, for the listed actions with CATEGORY_DEFAULT;
		// the broadcasts sent in this class carry that category as well.
		if(null == downloaderReceiver){
			IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.almevio.mamamookpop.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.almevio.mamamookpop.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.almevio.mamamookpop.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.almevio.mamamookpop.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(null!=downloaderReceiver){
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if(null == saverReceiver){
			IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.almevio.mamamookpop.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.almevio.mamamookpop.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(null!=saverReceiver){
				broadcastManager.registerReceiver(saverReceiver, filter);
				// savingFilename and loadingFilename start as null fields and become "" only when
				// their receivers are registered.
				savingFilename = "";
			}
		}
		
		if(null == loaderReceiver){
			IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.almevio.mamamookpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.almevio.mamamookpop.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.almevio.mamamookpop.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(null!=loaderReceiver){
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if(null == updaterReceiver){
			IntentFilter filter = new IntentFilter("com.almevio.mamamookpop.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.almevio.mamamookpop.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.almevio.mamamookpop.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(null!=updaterReceiver){
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	/**
	 * The receivers are removed first, so results that arrive later don't reach this instance.
	 * savingFilename is cleared before saveCurrentCache, so a save still running does not block
	 * this last save. The listeners are detached because startSaver leaves the map in the static
	 * registry, where it outlives this service.
	 */
	@Override
	public void onDestroy() {
		if(null != downloaderReceiver){
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(null != saverReceiver){
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(null != loaderReceiver){
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(null != updaterReceiver){
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if(null!=cacheMap){
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start requests are pending, so there is no sticky restart with a null intent.
		String action = intent.getAction();
		if(action.equals("com.almevio.mamamookpop.AudioCache.action.START"))
		{
			// don't need to do anything, just start it.
		}
		else if(action.equals("com.almevio.mamamookpop.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.FILENAME");
			// An empty name falls back to the current file; if both are empty, startSaver ignores
			// the request.
			if((null==filename || filename.length()==0) && (null != currentFilename && currentFilename.length() > 0)){
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.almevio.mamamookpop.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped when no status change has happened
			// since the last save.
			if(!onlyIfChanged || isDirty()){
				saveCache(filename);
			}
		}
		else if(action.equals("com.almevio.mamamookpop.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.almevio.mamamookpop.extra.FILENAME");
			if((null==filename || filename.length()==0) && (null != currentFilename && currentFilename.length() > 0)){
				filename = currentFilename;
			}
			loadCache(filename);
		}
		else if(action.equals("com.almevio.mamamookpop.AudioCache.action.SET_ITEM"))
		{
			
		}
		else if(action.equals("com.almevio.mamamookpop.AudioCache.action.DOWNLOAD"))
		{
			String key = intent.getStringExtra("com.almevio.mamamookpop.extra.FROM_URI");
			// The OVERWRITE extra becomes the overwrite argument of download().
			boolean token = intent.getBooleanExtra("com.almevio.mamamookpop.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.almevio.mamamookpop.extra.AUTOPLAY",false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT");
			download(key,token,autoplay,pendingIntent);
		}
		else if(action.equals("com.almevio.mamamookpop.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.almevio.mamamookpop.extra.FROM_URI");
			deleteItem(key);
		}
		return START_NOT_STICKY;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	// save the state of the current map to a file (asynchronous)
	private void saveCurrentCache()
	{
		// Does nothing unless the map is dirty. startSaver also ignores an empty currentFilename,
		// or a save already running under the same name.
		if(isDirty()){
			long now = System.currentTimeMillis();
			startSaver(currentFilename,cacheMap);
		}
	}
	// one download fewer; once none are left, save the cache and leave the foreground
	private void finishDownload(){
		activeDownloads--;
		if( activeDownloads <= 0 ){
			activeDownloads = 0;
			saveCurrentCache();
			stopForeground(true);
		}
	}
	/**
	 * Static, so it takes the context as an argument. It stores "notfound_" plus the name as true
	 * in the "AudioCacheService" preferences, which mergeCache reads; apply() writes in the
	 * background.
	 */
	private static void markNotFound(Context context,String filename){
		if(null != filename && filename.length() > 0){
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
			if(null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(null != editor){
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * The intent carries only the file name, and the map goes into the static registry under that
	 * name. If a save with a different name starts while one is running, savingFilename is
	 * replaced; the SAVED of the earlier name is then ignored and does not move lastSaveTime.
	 */
	private void startSaver(String filename,AudioCacheMap cacheMap){
		if(null != filename && filename.length() > 0 && null != cacheMap && !filename.equals(savingFilename)){
			Intent saverIntent = new Intent(this,AudioCacheSaver.class);
			putCache(filename,cacheMap);
			saverIntent.putExtra("com.almevio.mamamookpop.extra.FILENAME", filename);
			savingFilename = filename;
			
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}
	/**
	 * On a registry hit, the registered map is reused, its listeners are reattached, and the
	 * current map is merged into it if asked. On a miss, an empty map is registered and a load is
	 * started; the current map is dropped even when transferCurrent is true. Both paths update
	 * currentFilename.
	 */
	private void switchCache(String filename,boolean transferCurrent){
		AudioCacheMap oldMap = AudioCacheService.getCache(filename);
		if(null == oldMap){
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			putCache(filename,cacheMap);
			loadCache(filename);
		}
		else{
			oldMap.mapListener = mapListener;
			oldMap.statusListener = statusListener;
			if(transferCurrent){
				if(null != cacheMap && oldMap != cacheMap){
					oldMap.merge(cacheMap);
				}
			}
			cacheMap = oldMap;
		}
		currentFilename = filename;
	}
	/**
	 * Unlike broadcastError, it sends no ERROR_MESSAGE and an empty FILE extra.
	 */
	void sendError(){
		Intent localIntent = new Intent();
		localIntent.setAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.almevio.mamamookpop.extra.FILE","");
		broadcastManager.sendBroadcast(localIntent);
	}
	void broadcastLoaded(String filename){
		Intent localIntent = new Intent();
		localIntent.setAction("com.almevio.mamamookpop.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.almevio.mamamookpop.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	void broadcastCancelled(String filename){
		Intent localIntent = new Intent();
		localIntent.setAction("com.almevio.mamamookpop.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.almevio.mamamookpop.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	// send status change messages to the AudiocacheMap, which might send it back.
	public final void setProgress(String key,int progress){
		// cacheMap is null after onDestroy; calls then do nothing.
		if(null != cacheMap){
			cacheMap.setProgress(key, progress);
		}
	}
	public final void setDownloaded(String key,boolean status){
		if(null != cacheMap){
			cacheMap.setDownloaded(key, status);
		}
	}
	public final void setState(String key,CacheItem.CacheState status){
		if(null != cacheMap){
			cacheMap.setState(key, status);
		}
	}
	// save the current map under the given file name
	private void saveCache(String filename){
		startSaver(filename,cacheMap);
	}
	// load an entire cache from a file (asynchronous)
	final void loadCache(String filename){
		// Ignores an empty name and a name already loading. A different name replaces
		// loadingFilename, so the CANCELLED and ERROR results of the earlier load are then
		// ignored. The loader is started with startService, not as a foreground service.
		if(null != filename && filename.length() > 0 && !filename.equals(loadingFilename)){
			Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
			loaderIntent.putExtra("com.almevio.mamamookpop.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loaderIntent);
			if(filename.equals(pendingFilename)){pendingFilename = "";}
		}
	}
	// called every time a status message comes in.
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for savingFilename. Both times start at 0, so the map
	 * is clean until the first status change.
	 */
	private long lastSaveTime;
	/**
	 * Example: a change at 1000 and a save at 900 make it dirty; a later save at 1200 makes it
	 * clean.
	 */
	private boolean isDirty(){
		return lastChangeTime > lastSaveTime;
	}
	/**
	 * An empty name means no cache file has been chosen yet. Downloads started then carry "" as
	 * their cache file name.
	 */
	private String currentFilename = "";
	/**
	 * Only ever cleared in this class. When it is non-empty, a finished save starts loading it.
	 */
	private String pendingFilename = "";
	private String savingFilename;
	private String loadingFilename;
	
	/**
	 * Keys of the downloads this service counted that haven't finished yet; null rather than
	 * empty.
	 */
	private Set<String> pendingDownloads;
	private void addPending(String key){
		if(null == pendingDownloads){
			// not thread safe, but only used from the UI thread.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}
	/**
	 * A null key or a missing set both give false.
	 */
	final boolean isQueued(String key){
		if(null != pendingDownloads && null != key && pendingDownloads.contains(key)){
			return true;
		}
		return false;
	}
	
	
    /**
     * download() raises it on every call that isn't already queued, including calls that end at
     * once. finishDownload and the updater receiver lower it, and both clamp it at 0.
     */
    private int activeDownloads = 0;
    
    /**
     * Static, so it is shared by all instances and survives onDestroy. putCache creates it lazily
     * as a ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Turns a map's file-deletion result into a DELETED broadcast, or into an ERROR with a message
	 * naming the path.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean successful) {
			if(successful){
				broadcastDeleted(key,path);
			}else{
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
		
	};
	
    /**
     * Field initializers run in textual order, so mapListener has to be declared above this line;
     * below it, null would be passed.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Each status change marks the map dirty, broadcasts STATUS_CHANGE with the state name and the
     * key, and then calls externalListener if it is set.
     */
    private CacheHandle.StatusListener statusListener = new CacheHandle.StatusListener() {
		
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent localIntent = new Intent();
			localIntent.setAction("com.almevio.mamamookpop.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra("com.almevio.mamamookpop.extra.STATUS",state.name());
			localIntent.putExtra("com.almevio.mamamookpop.extra.FILE",key);
			broadcastManager.sendBroadcast(localIntent);
			if(null != externalListener){
				externalListener.onStatusChanged(key,state);
			}
		}
	};
    private CacheHandle.StatusListener externalListener;
	/** For broadcasting Intents with extras */
	LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * One lazily built builder serves both the foreground and the progress notifications. It keeps
	 * the last text and progress, so download() resets the text to "" before each startForeground.
	 */
	private NotificationCompat.Builder getNotificationBuilder(){
		if(null == notificationBuilder){
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * An empty or null name is ignored; a null map removes the entry.
	 */
	public static void putCache(String filename,AudioCacheMap cacheMap)
	{
		if(null != filename && filename.length() > 0 )
		{
			if(null == cacheMaps)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(null != cacheMaps)
			{
				if(null != cacheMap)
				{
					cacheMaps.put(filename, cacheMap);
				}else{
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null when the registry doesn't exist yet or the name is unknown.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if(null != filename && filename.length() > 0 && null != cacheMaps)
		{
			return cacheMaps.get(filename);
		}
		return null;
	}
	
	void broadcastSaved(String filename){
		Intent localIntent = new Intent();
		localIntent.setAction("com.almevio.mamamookpop.AudioCache.broadcast.SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.almevio.mamamookpop.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	void broadcastDownloaded(String key,String path){
		Intent localIntent = new Intent();
		localIntent.setAction("com.almevio.mamamookpop.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI",key);
		localIntent.putExtra("com.almevio.mamamookpop.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(localIntent);
	}
	void broadcastDeleted(String key,String path){
		Intent localIntent = new Intent();
		localIntent.setAction("com.almevio.mamamookpop.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI",key);
		localIntent.putExtra("com.almevio.mamamookpop.extra.TO_PATH",path);
		broadcastManager.sendBroadcast(localIntent);
	}
	/**
	 * Callers pass a cache key as filename; it goes under FILE, and the message goes under
	 * ERROR_MESSAGE.
	 */
	void broadcastError(String filename,String message){
		Intent localIntent = new Intent();
		localIntent.setAction("com.almevio.mamamookpop.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.almevio.mamamookpop.extra.ERROR_MESSAGE",message);
		localIntent.putExtra("com.almevio.mamamookpop.extra.FILE",filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	// Tell the loader to load a cache from disk and merge it into the current one
	public final void mergeCache(String filename) 
	{
		if(filename.length() > 0){
			// Names marked not found and the current name are skipped. The request doesn't touch
			// loadingFilename, so a merge load runs apart from plain loads, and its results take
			// the merge branches of the loader receiver.
			if(!(filename.length() > 0 && getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_"+filename, false)) && !filename.equals(currentFilename)){
				Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
				loaderIntent.putExtra("com.almevio.mamamookpop.extra.FILENAME", filename);
				loaderIntent.putExtra("com.almevio.mamamookpop.extra.MERGE_AND_DELETE",true);
				startService(loaderIntent);
			}
		}
	}
	// set a new cache as the current one - transfer any necessary pending items. asynchronous.
	public final void setCurrentCache(String filename) 
	{
		// With a current name, the old map is registered and saved under it, and the new file is
		// taken without merging. With no current name yet, items gathered before any file was
		// chosen are merged into the new map. If cacheMap is null, it switches without merging.
		if(filename.length() > 0){
			if(null != cacheMap){
				if(filename.equals(currentFilename)){
					// don't need to do anything
				}else{
					if(null != currentFilename && currentFilename.length() > 0){
						putCache(currentFilename,cacheMap);
						saveCache(currentFilename);
						switchCache(filename,false);
					}else{
						switchCache(filename,true);
					}
				}
			}else{
				switchCache(filename,false);
			}
		}
	}
	// queue a file to be downloaded asynchronously, unless it already exists.
	public final boolean download(String key)
	{
		return download(key,false,false,null);
	}
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) 
	{
		// A queued key returns true without being counted again. Otherwise the count goes up and
		// the service enters the foreground before any checks. Each path below either leaves the
		// count to the download's result broadcasts or calls finishDownload.
		if(isQueued(key))
		{
			return true;
		}
		Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		
		if(null != cacheMap){
			if(null != key && key.length() > 0)
			{
				// overwrite only controls this existing-file check. If the file is already there,
				// the state becomes READY and ALREADY_IN_CACHE is sent instead of a download.
				if(!overwrite){
					if(cacheMap.isDownloadable(key))
					{
						String path = cacheMap.getPath(key);
						File file = new File(path);
						if(file.exists())
						{
							cacheMap.setState(key, CacheItem.CacheState.READY);
							Intent localIntent = new Intent();
							localIntent.setAction("com.almevio.mamamookpop.AudioCache.broadcast.ALREADY_IN_CACHE");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI",key);
							localIntent.putExtra("com.almevio.mamamookpop.extra.TO_PATH",path);
							broadcastManager.sendBroadcast(localIntent);
							finishDownload();
							return true;
						}
					}
				}
				if(CacheSettings.isEnabled()){
					cacheMap.setState(key,CacheItem.CacheState.QUEUED);
					
					File cachedir = new File(cacheMap.getCacheDirectory());
			        // Creates the cache directory if it is missing; the result of mkdirs is not
			        // checked.
			        cachedir.mkdirs();
			        String toPath = cacheMap.createPath(key);
			        cacheMap.setPath(key, toPath);
			        
			        Intent downloadIntent = new Intent(this,FileDownloader.class);
			        downloadIntent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", key);
			        downloadIntent.putExtra("com.almevio.mamamookpop.extra.TO_PATH", cacheMap.getPath(key));
			        downloadIntent.putExtra("com.almevio.mamamookpop.extra.ACCEPT_HEADER","audio/*");
			        downloadIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY",autoplay);
			        // The stamp lets the receivers tell later whether a result belongs to the
			        // cache that is current then.
			        downloadIntent.putExtra("com.almevio.mamamookpop.extra.AUDIO_CACHE_FILENAME",currentFilename);
			        downloadIntent.putExtra("com.almevio.mamamookpop.extra.TIMESTAMP",System.currentTimeMillis());
			        if(null != autoplayIntent){
			        	downloadIntent.putExtra("com.almevio.mamamookpop.extra.AUTOPLAY_INTENT",autoplayIntent);
			        }
			        downloadIntent.putExtra("com.almevio.mamamookpop.extra.OVERWRITE",false);
			        ArrayList<String> unacceptable = new ArrayList<String>();
			        unacceptable.add("text/html");
			        downloadIntent.putStringArrayListExtra("com.almevio.mamamookpop.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			        
					startService(downloadIntent);
					// When called on the main thread, the key joins the pending set before any
					// downloader broadcast is handled, since LocalBroadcastManager delivers on
					// that thread afterwards.
					addPending(key);
					
			        return true;
				}
			}
		}
		// Reached when the map is null, the key is empty, or caching is disabled; the count taken
		// above is given back.
		finishDownload();
        return false;
	}
	// cancel a pending download asynchronously
	public final void cancelDownload(String key) 
	{
		if(null != cacheMap){
			if(null != key && key.length() > 0)
			{
				CacheItem.CacheState state = cacheMap.getState(key);
				// Only QUEUED or DOWNLOADING items get a CANCEL request. activeDownloads changes
				// only when the downloader's CANCELLED broadcast comes back.
				if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING){
					Intent intent = new Intent("com.almevio.mamamookpop.FileDownloader.action.CANCEL",null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.almevio.mamamookpop.extra.FROM_URI", key);
					intent.putExtra("com.almevio.mamamookpop.extra.TIMESTAMP",System.currentTimeMillis());
					intent.putExtra("com.almevio.mamamookpop.extra.AUDIO_CACHE_FILENAME",currentFilename);
			        startService(intent);
				}
				
			}
		}
	}
	// delete an item asynchronously
	public final boolean deleteItem(final String key) 
	{
		// Returns false when caching is disabled or the key is not downloadable. A downloadable
		// key returns true even when nothing is deleted: with an empty path nothing changes, and
		// with a missing file the item is reset without a broadcast.
		if(null != cacheMap && null != key && key.length() > 0 && CacheSettings.isEnabled())
		{
			if(cacheMap.isDownloadable(key))
			{
				final String path = cacheMap.getPath(key);
				if(null != path && path.length() > 0){
					File file = new File(path);
					if(file.exists())
					{
						FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onDeleted(boolean deleted) {
								if(deleted){
									// The callback runs later and reads the field cacheMap at that
									// time. After a switch, that is the new current map; after
									// onDestroy, it is null.
									if(null != cacheMap){
										cacheMap.setDownloaded(key, false);
										cacheMap.setState(key,CacheItem.CacheState.READY);
									}
									broadcastDeleted(key, path);
								}else{
									broadcastError(key, getString(R.string.unable_to_delete_file, path));
								}
							}
					    });
						task.execute(new String[]{path});
						return true;
					}else{
						cacheMap.setDownloaded(key, false);
						cacheMap.setState(key,CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	// returns if the current cache has an entry for the key
	public final boolean contains(String key)
	{
		// Each accessor below returns a fallback of false, "" or an empty item when cacheMap is
		// null, as it is after onDestroy.
		if(null != cacheMap)
		{
			return cacheMap.contains(key);
		}
		return false;
	}
	// absolute path of a cached file name; an absolute name is returned as it is
	public final String getCachedFilePath(String fileName)
	{
		if(null != cacheMap && null != fileName)
		{
			return cacheMap.resolvePath(fileName);
		}
		return "";
	}
	// get an item from the current cache
	public final CacheItem getItem(String key) 
	{
		if(null != cacheMap){
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}
	// returns if an item has been downloaded successfully
	public final boolean isDownloaded(String key) 
	{
		if(null != cacheMap)
		{
			return cacheMap.isDownloaded(key);
		}
		return false;
	}
	// check if an item might be downloadable
	public final boolean isDownloadable(String key) 
	{
		if(null != cacheMap)
		{
			return cacheMap.isDownloadable(key);
		}
		return false;
	}
	// get the path of a downloadable item - even if it's already downloaded or still downloading.
	public final String getPath(String key) 
	{
		if(null != cacheMap)
		{
			return cacheMap.getPath(key);
		}
		return "";
	}
}
