/*
 * Keeps the in-memory map of cached audio items for the current cache file and drives the separate
 * downloader, saver, loader and updater services that act on it. Requests arrive through
 * onStartCommand or through the LocalBinder returned from onBind. Downloads are handed to
 * FileDownloader while a foreground notification counts the active ones, and four local-broadcast
 * receivers fold each component's results back into the map and re-announce them as AudioCache
 * broadcasts. Maps reach the saver and loader by name through the static cacheMaps registry, and a
 * load of the file being saved waits until that save ends. When the last active download finishes,
 * is cancelled or fails, the map is saved if it changed and foreground state is dropped.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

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
 * Audio Cache Service
 *
 * Central caching service of the app: downloads audio files into the cache, deletes them
 * and saves and loads the cache maps.
 */
public class AudioCacheService extends Service implements AudioCacheProvider
{
	/**
	 * Turns FileDownloader broadcasts into cache status changes, notification progress and
	 * re-broadcast AudioCache events. It also keeps the pending-URL set and the activeDownloads
	 * counter in step. Each action block runs independently, so an intent is matched by its action
	 * string only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String currentFile = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUDIO_CACHE_FILENAME");
			
			// The downloader echoes back the cache file name that was current when the download
			// was enqueued. A mismatch means the user switched caches while it ran, so the result
			// may belong to a map that is no longer in memory.
			boolean isCurrentCache = (currentFile != null && currentFile.equals(currentFileName));
	        
	        // DOWNLOADING
	        if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.DOWNLOADING".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI");
	        	// A download is handled when it was started for the current cache or when the
	        	// current map already knows the URI. An empty or missing URI is dropped, because
	        	// every later step keys on it.
	        	if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri)))
	        	{
	        		String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TO_PATH");
	        		cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
	        		
	        		// Registering the URI here lets the DOWNLOADED, CANCELLED and ERROR branches
	        		// recognise it as this service's own download and decrement activeDownloads
	        		// for it.
	        		addPendingUrl(fromUri);
	        			        		
	        		broadcastDownloading(fromUri, toPath);
	        	}
	        }
	        
	        // DOWNLOADED
	        if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.DOWNLOADED".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) 
        		{
		    		String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TO_PATH");
		    		// The cached flag is set before the status change, because the status listener
		    		// broadcasts immediately, and a listener that reacts by reading isCached must
		    		// already see true.
		    		cache.setCached(fromUri, true);
		    		cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
		    		
		    		// Autoplay fires before the pending entry is cleared and before the DOWNLOADED
		    		// broadcast goes out. A cancelled PendingIntent is skipped silently, so the
		    		// cache update still completes.
		    		if (intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUTOPLAY", false)) 
		            {
		    		    PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUTOPLAY_INTENT");
		    		    if (autoplayIntent != null) 
		    		    {
		    		        try
		    		        {
								autoplayIntent.send();
							}
		    		        catch (PendingIntent.CanceledException e)
		    		        {
								//ignore
							}
		    		    }
		            }
		    		
		    		// This is computed before the pending entry is removed below, since
		    		// isPending(fromUri) turns false once the URI leaves the set.
		    		boolean wasDownloading = isCurrentCache || isPending(fromUri);
		    		
		    		if (isPending(fromUri))
		    		{
		    			// The set is replaced by null when it empties, so isPending and
		    			// addPendingUrl both have to handle a null set.
		    			pendingUrls.remove(fromUri);
		    			if (pendingUrls.isEmpty())
		    			{
		    				pendingUrls = null;
		    			}
		    		}
		    		
		    		broadcastDownloaded(fromUri, toPath);
		    		
		    		// Only downloads counted by startForegroundNotification decrement the counter.
		    		// The clamp to zero keeps stray or repeated results from driving it negative.
		    		// When it reaches zero, a changed map is saved first, and then
		    		// stopForeground(true) removes the ongoing notification.
		    		if (wasDownloading)
		    		{
		    			activeDownloads--;
		    			if (activeDownloads <= 0)
		    			{
		    				activeDownloads = 0;
		    			
		    				saveCacheIfChanged();
		    			
		    				stopForeground(true);
		    			}
		    		}
        		}
	        	
	        	// This runs even when the guarded block above was skipped, for example for a URI
	        	// the current map does not contain. The hand-off happens only when both the cache
	        	// file name and the two paths are non-empty.
	        	if (!isCurrentCache)
	        	{
	        		// Downloaded into a playlist that is not currently active. We need
	        		// to tell the updater to update this playlist instead.
	        		String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TO_PATH");
	        	
	        		if (currentFile != null && !currentFile.isEmpty() 
	        				&& fromUri != null && !fromUri.isEmpty() 
	        				&& toPath != null && !toPath.isEmpty())
				    {
	        			Intent updaterIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
	        				AudioCacheUpdater.class);	        			
	        		
	        			// Copying all the downloader's extras forwards AUTOPLAY and
	        			// AUTOPLAY_INTENT. The updater's SAVED broadcast can then trigger playback
	        			// through AudioCacheUpdaterReceiver.
	        			updaterIntent.putExtras(intent.getExtras());
	        		
	        			// AUDIO_CACHE_FILENAME is the cache file the download was started for,
	        			// which differs from currentFileName on this path. KEY and PATH name the
	        			// entry the updater is to mark as downloaded.
	        			updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUDIO_CACHE_FILENAME", currentFile);
	        			updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.KEY", fromUri);
	        			updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.PATH", toPath);
	        		
	        			ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
				    }
	        	}
	        }
	        
	        // PROGRESS
	        if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.PROGRESS".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) 
        		{
	        		// Missing extras default to 0, and both values are narrowed to int for
	        		// setProgress. For example, 51200 of 204800 bytes draws a bar a quarter full.
	        		long progress = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.PROGRESS_BYTES", 0);
		    		long total = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TOTAL_BYTES", 0);
		    		String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TO_PATH");			    		
        		
        			String text = "";
        			if (toPath != null)
        			{
        				text = fileName(toPath);
        			}
		    		
		            // The builder is shared and the notification id is the one passed to
		            // startForeground. Each progress update therefore replaces the ongoing
		            // foreground notification rather than adding another one.
		            Notification notif = getNotificationBuilder()
		            		.setContentText(text)
		            		.setProgress((int)total, (int)progress, false)
		                    .build();
		            notificationManager.notify(R.id.audio_download_notification, notif);
        		}
	        }
	        
	        // CANCELLED
	        if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) 
        		{
		    		cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
		    		
		    		// A cancelled download is removed from the pending set and counted down
		    		// exactly like a finished one. The cached flag is left unchanged.
		    		boolean wasDownloading = isCurrentCache || isPending(fromUri);
		    		if (wasDownloading)
		    		{
		    			// This branch can also be reached through isCurrentCache alone, with no
		    			// pending set yet, so the null check comes before removal.
		    			if (pendingUrls != null)
		    			{
		    				pendingUrls.remove(fromUri);
		    				if (pendingUrls.isEmpty())
		    				{
		    					pendingUrls = null;
		    				}
		    			}
		    			
		    			activeDownloads--;
		    			if (activeDownloads <= 0)
		    			{
		    				activeDownloads = 0;		    			
		    				saveCacheIfChanged();		    			
		    				stopForeground(true);
		    			}
		    		}
        		}
	        }
	        
	        // ERROR
	        if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.ERROR".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) 
        		{
		    		cache.setStatus(fromUri, CacheItem.Status.ERROR);
		    		
		    		String errorMessage = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.ERROR_MESSAGE");
		    		// A message from the downloader is forwarded together with the URI. Otherwise
		    		// a generic ERROR broadcast with an empty FILE extra is sent.
		    		if (errorMessage != null && errorMessage.length() > 0)
		    		{
		    			broadcastErrorMessage(fromUri, errorMessage);
		    		}
		    		else
		    		{
		    			broadcastError();
		    		}
		    		
		    		boolean wasDownloading = isCurrentCache || isPending(fromUri);
		    		if (wasDownloading)
		    		{
		    			if (pendingUrls != null)
		    			{
		    				pendingUrls.remove(fromUri);
		    				if (pendingUrls.isEmpty())
		    				{
		    					pendingUrls = null;
		    				}
		    			}
		    			
		    			activeDownloads--;
		    			if (activeDownloads <= 0)
		    			{
		    				activeDownloads = 0;		    			
		    				saveCacheIfChanged();		    			
		    				stopForeground(true);
		    			}
		    		}
        		}
	        }
		}
	}
	
	/**
	 * Completes the single save tracked in savingFile. On any outcome it clears savingFile and
	 * starts a load that was deferred because it named the file being saved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
		 		    	
	        if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheSaver.broadcast.SAVED".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME");
	        	// Results for any other file name are ignored, because only one save at a time is
	        	// tracked.
	        	if (filename != null && filename.equals(savingFile))
	        	{
	        		// If a save starts at 1000 and an item changes at 1500 while it runs, then
	        		// after SAVED lastSaved is 1000 and lastModified is 1500. The map stays dirty
	        		// and is saved again next time.
	        		lastSaved = savingStarted;
	        		broadcastSaved(filename);
	        		
	        		// Clearing this lets startSaver accept a new save of the same file, and lets
	        		// startLoader load it immediately instead of deferring.
	        		savingFile = "";
	        	
	        		// Start load of pending saved cache
	        		if (pendingFileName != null && pendingFileName.length() > 0)
	        		{
	        			startLoader(pendingFileName);
	        			pendingFileName = "";
	        		}
	        	}
	        	
	        }
	        else if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME");
	        	// lastSaved is left unchanged on cancel and on error, so isModified still reports
	        	// the changes and a later saveCacheIfChanged retries.
	        	if (filename != null && filename.equals(savingFile))
	        	{
	        		broadcastCancelled(filename);
	        		savingFile = "";
	        		
	        		// Start load of pending saved cache
	        		if (pendingFileName != null && pendingFileName.length() > 0)
	        		{
	        			startLoader(pendingFileName);
	        			pendingFileName = "";
	        		}
	        	}
	        }
	        else if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheSaver.broadcast.ERROR".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME");
	        	if (filename != null && filename.equals(savingFile))
	        	{
	        		broadcastError();
	        		savingFile = "";
	        		
	        		// Start load of pending saved cache
	        		if (pendingFileName != null && pendingFileName.length() > 0)
	        		{
	        			startLoader(pendingFileName);
	        			pendingFileName = "";
	        		}
	        	}
	        }
		}
	}
	
	/**
	 * Handles AudioCacheLoader results. A merge load folds a temporary file into the current map.
	 * A load of the current file makes its registered map the active one. A load of another file
	 * only clears loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
		 		    	
	        if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.LOADED".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME");
	        	if (filename != null && filename.length() > 0)
	        	{
	        		// MERGE_AND_DELETE marks a load of a temporary file. Its map is merged into
	        		// the current cache and the file is removed afterwards, whether or not the
	        		// name matches loadingFile.
	        		boolean merge = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.MERGE_AND_DELETE", false);
	        		if (merge)
	        		{
	        			// Stamping lastModified after a merge makes isModified true, so the merged
	        			// entries are written at the next save.
	        			if (mergeCache(filename))
	        			{
	        				lastModified = System.currentTimeMillis();
	        				broadcastLoaded(filename);
	        			}
	        		}
	        		else if (filename.equals(currentFileName))
	        		{
	        			// saveLast is true so that entries already in memory under the old map are
	        			// merged into the loaded one instead of being lost when it takes over.
	        			openCache(filename, true);
	        		
	        			// No need to wait for pending load
	        			if (filename.equals(pendingFileName))
	        			{
	        				pendingFileName = "";
	        			}
	        		
	        			lastModified = System.currentTimeMillis();
	        			broadcastLoaded(filename);
	        		
	        			// loadingFile is cleared even if it named a different file. A later load
	        			// of that file can then start again.
	        			loadingFile = "";
	        		}
	        		else if (filename.equals(loadingFile))
	        		{
	        			// Another file's map stays registered under its name for a later openCache
	        			broadcastLoaded(filename);
	        			loadingFile = "";
	        		}
	        	}
	        	
	        }
	        else if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME");
	        	if (filename != null && filename.equals(loadingFile))
	        	{
	        		broadcastCancelled(filename);
	        	
	        		loadingFile = "";
	        	}
	        }
	        else if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME");

        		// Mark the file that should have been merged into the cache as not found
	        	boolean merge = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.MERGE_AND_DELETE", false);
	        	// For a merge load a missing file is only recorded in preferences. No error is
	        	// broadcast and loadingFile is untouched.
	        	if (merge)
	        	{
	        		markNotFound(AudioCacheService.this, filename);
	        	}
	        	else if (filename != null && filename.equals(loadingFile))
	        	{
	        		broadcastError();
	        		
	        		loadingFile = "";
	        	}
	        }
	        else if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.ERROR".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME");
	        
	        	boolean merge = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.MERGE_AND_DELETE", false);
	        	
	        	// Errors while loading a temporary merge file are dropped without a broadcast. The
	        	// current cache stays as it is.
	        	if (!merge && filename != null && filename.equals(loadingFile))
	        	{
	        		broadcastError();
	        		
	        		loadingFile = "";
	        	}
	        }
		}
	}
	
	/**
	 * Handles results from AudioCacheUpdater, which was started for downloads that finished after
	 * the user switched to another cache file. The pending and activeDownloads bookkeeping mirrors
	 * FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
		 		    	
	        if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheUpdater.broadcast.SAVED".equals(action))
	        {
	        	String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.KEY");
	        	if (key != null && key.length() > 0)
	        	{
	        		String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.PATH");
	        		
	        		if (intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUTOPLAY", false)) 
		            {
	        			PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUTOPLAY_INTENT");
		    		    if (autoplayIntent != null) 
		    		    {
		    		        try
		    		        {
		    		        	autoplayIntent.send();
							}
		    		        catch (PendingIntent.CanceledException e) 
							{
								//ignore
							}
		    		    }
		            }
		    		
		    		// Unlike the downloader receiver there is no current-cache test here, because
		    		// the updater only serves non-current files. A key that is not pending is
		    		// broadcast but never decrements activeDownloads.
		    		boolean wasDownloading = isPending(key);
		    		if (isPending(key))
		    		{
		    			pendingUrls.remove(key);
		    			if (pendingUrls.isEmpty())
		    			{
		    				pendingUrls = null;
		    			}
		    		}
		    		
		    		// DOWNLOADED goes out even when the key was not pending, so listeners learn
		    		// about the file either way.
		    		broadcastDownloaded(key, path);
		    		
		    		if (wasDownloading)
		    		{
		    			activeDownloads--;
		    			if (activeDownloads <= 0)
		    			{
		    				activeDownloads = 0;
		    			
		    				saveCacheIfChanged();
		    			
		    				stopForeground(true);
		    			}
		    		}
	        		
	        	}
	        	
	        }
	        else if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
	        {
	        	String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.KEY");
	        	if (key != null && key.length() > 0)
	        	{
	        		// Cancel and error results only undo the pending and counter bookkeeping. No
	        		// status change or error broadcast is sent for them.
	        		boolean wasDownloading = isPending(key);
	        		if (wasDownloading)
	        		{
	        			pendingUrls.remove(key);
	        			if (pendingUrls.isEmpty())
	        			{
	        				pendingUrls = null;
	        			}
	        			
	        			activeDownloads--;
	        			if (activeDownloads <= 0)
	        			{
	        				activeDownloads = 0;		    			
	        				saveCacheIfChanged();		    			
	        				stopForeground(true);
	        			}
	        		}

	        	}
	        }
	        else if ("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheUpdater.broadcast.ERROR".equals(action))
	        {
	        	String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.KEY");
	        	if (key != null && key.length() > 0)
	        	{
	        		boolean wasDownloading = isPending(key);
	        		if (wasDownloading)
	        		{
	        			pendingUrls.remove(key);
	        			if (pendingUrls.isEmpty())
	        			{
	        				pendingUrls = null;
	        			}
	        			
	        			activeDownloads--;
	        			if (activeDownloads <= 0)
	        			{
	        				activeDownloads = 0;		    			
	        				saveCacheIfChanged();		    			
	        				stopForeground(true);
	        			}
	        		}
	        	}
	        }
		}
	}
	
	//list of caches the service maintains
	//keyed by the audio cache active file name
 	private static Map<String, AudioCacheMap> cacheMaps;
 	
 	/**
 	 * The capacity passed to each AudioCacheMap this service creates.
 	 */
 	static int defaultCacheSize()
 	{
 		return 1024;
 	}
	
 	/**
 	 * The registry is created lazily as a ConcurrentHashMap. A null cache removes the entry, and a
 	 * null or empty name is ignored. The saver and loader services look maps up here by file name.
 	 */
 	public static void putCache(String fileName, AudioCacheMap cache)
 	{
 		if (fileName != null && fileName.length() > 0)
 		{
	 		if (cacheMaps == null)
	 		{
	 			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
	 		}
	 		if (cache != null)
	 		{
	 		    cacheMaps.put(fileName, cache);
	 		}
	 		else
	 		{
	 			cacheMaps.remove(fileName);
	 		}
 		}
 	}
 	
 	/**
 	 * Returns null for an empty name, an unknown name, or a registry that has not been created
 	 * yet. Callers treat null as "not loaded yet".
 	 */
 	public static AudioCacheMap getCache(String fileName)
 	{
 		AudioCacheMap cache = null;
 		if (fileName != null && fileName.length() > 0)
 		{
 			if (cacheMaps != null)
 			{
 				cache = cacheMaps.get(fileName);
 			}
 		}
 		return cache;
 	}
 	
    /**
     * Writes the flag to the private "AudioCacheService" preferences under the key "notfound_"
     * plus the file name, for example "notfound_temp.cache". apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) 
    {
    	if (filename != null && filename.length() > 0)
    	{
	        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
	        if (preferences != null)
	        {
		        SharedPreferences.Editor edit = preferences.edit();
		        if (edit != null)
		        {
		            String prefKey = "notfound_" + filename;
		            edit.putBoolean(prefKey, true);
		            edit.apply();
		        }
	        }
    	}
    }
    
    /**
     * The name under which the active map is registered, saved and loaded. It is also sent to the
     * downloader so results can be matched to the cache that started them.
     */
    String currentFileName = ""; //current audio cache file name to store/retrieve data
    
    /**
     * savingFile and loadingFile each hold the one file currently being saved or loaded. They are
     * empty when idle and are reset to "" in onCreate and onDestroy.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * This is a load request held back because it named the file being saved. The saver receiver
     * starts it once that save ends.
     */
    private String pendingFileName = "";
    /**
     * lastModified is stamped on every status change, load and merge. lastSaved holds the start
     * time of the last completed save, and savingStarted holds the start time of the save in
     * progress. isModified compares the first two.
     */
    private long lastModified;
    private long lastSaved;
    private long savingStarted;
    
    /**
     * URIs whose downloads this service started or saw begin. It is null whenever it would be
     * empty.
     */
    private Set<String> pendingUrls;
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The number of downloads holding the service in the foreground. It is incremented in
     * startForegroundNotification and decremented by the result receivers, never below zero.
     */
    private int activeDownloads;
    
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    
    private AudioCacheProvider.StatusListener listener;
    
    /**
     * Turns each AudioCacheMap deletion result into either a DELETED broadcast or an error
     * carrying the file path. It is reattached to maps adopted in openCache and mergeCache.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
    {
		@Override
		public final void onDeleteResult(String key, String filePath, boolean deleted) 
		{
			if (deleted)
			{
				broadcastDeleted(key, filePath);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));				
			}
		}
    }; 
    
    //Instance of in memory audio cache
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    
    /**
     * Every map status change stamps lastModified, which is what makes saveCacheIfChanged write
     * the map. The change is then broadcast and passed to the optional listener.
     */
    private AudioCacheProvider.StatusListener statusListener = new AudioCacheProvider.StatusListener()
    {
		@Override
		public final void onStatusChanged(String file, CacheItem.Status status)
		{
			lastModified = System.currentTimeMillis();
			
			broadcastStatusChange(file, status);
			
			if (listener != null)
			{
				listener.onStatusChanged(file, status);
			}
		}
    };
    
    public AudioCacheService() 
    {
    	super();
    }
    
	/**
	 * This counts one active download and promotes the service to the foreground with the shared
	 * notification id. Calls must be balanced by the receivers' decrements so that stopForeground
	 * runs.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * The map is registered under the file name first, so the saver can read it through getCache.
	 * A second request for the file already being saved is dropped. A request for a different file
	 * replaces savingFile, and results for the earlier file are then ignored.
	 */
	private void startSaver(String fileName, AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0 && cache != null)
		{
			if (!fileName.equals(savingFile))
			{
			    Intent intent = new Intent(this, AudioCacheSaver.class);
			    
	            putCache(fileName, cache);
			    
		        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME", fileName);
		        
		        savingFile = fileName;
		        savingStarted = System.currentTimeMillis();
		        
		        ContextCompat.startForegroundService(
	        		this, intent);
			}
		}
	}
	
	/**
	 * A load of the file being saved is parked in pendingFileName and started by the saver
	 * receiver when that save ends. A repeat request for the file already loading is dropped.
	 */
	final void startLoader(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{	
			// A load of the file being saved starts once the save ends (saver receiver)
			if (fileName.equals(savingFile))
			{
				pendingFileName = fileName;
				return;
			}
			
			if (!fileName.equals(loadingFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);		    
			    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME", fileName);
			    
			    loadingFile = fileName;
			    
		        // Starting the load clears a matching deferred request, so it does not run a
		        // second time after a save.
		        startService(intent);
		        
		        if (fileName.equals(pendingFileName))
		        {
		        	pendingFileName = "";
		        }
			}
		}
	}
	
	final void saveCacheFile(String fileName)
	{
		startSaver(fileName, cache);		
	}
	
	/**
	 * Makes the map registered under fileName the active cache. If none is registered, a fresh
	 * empty map is registered and the loader is started. When LOADED arrives for this name,
	 * openCache runs again and adopts the map registered at that point.
	 */
	final void openCache(String fileName, boolean saveLast)
	{		
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		
		if (map == null)
		{
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	        
	        cache.statusListener = statusListener;
			
			putCache(fileName, cache);
			
			startLoader(fileName);		
		}
		else
		{
			// Listeners are reattached because a map loaded or registered elsewhere may carry
			// none, or may carry another instance's listeners.
			map.deleteListener = deleteCallback;
	        
	        map.statusListener = statusListener;
			
			// With saveLast, entries of the outgoing cache are merged into the incoming map before
			// it replaces the cache. Without it, the outgoing entries are left behind.
			if (saveLast && cache != null && map != cache)
			{
				map.mergeFrom(cache);
			}
			
			cache = map;
		}
		
		currentFileName = fileName;
	}
	
	/**
	 * This adopts the temporary map loaded under fileName as the active cache and merges the
	 * previous cache into it. It re-registers that map under currentFileName, deletes the
	 * temporary file and its registry entry, and records it as not found. It returns true only
	 * when a map was registered under a name that is not the current one.
	 */
	private boolean mergeCache(String fileName)
	{
		boolean result = false;
		
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
		{
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map != null)
			{
				map.deleteListener = deleteCallback;		        						
		        map.statusListener = statusListener;
				
				if (map != cache)
				{
					if (cache != null)
					{
						map.mergeFrom(cache);
					}
				}
				
				cache = map;
				
				// The merged map now serves under the current name. A later save therefore writes
				// it to the current file, and getCache(currentFileName) returns it.
				AudioCacheService.putCache(currentFileName, cache);
	        	
				File file = getFileStreamPath(fileName);
	        	
				String filePath = file.getAbsolutePath();
				if (file.exists())
				{
					// The deletion result is not used. The file is also recorded as not found just
					// below, whether or not the delete succeeds.
					FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback()
					{
    					@Override
    					public final void onFinished(boolean success)
    					{
    					}
					});
	            
					deleter.execute(filePath);
				}
			
				markNotFound(AudioCacheService.this, fileName);
        	
				// We're done with the temp cache
				cacheMaps.remove(fileName);
            
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns false for a null URL or when no downloads are pending.
	 */
	final boolean isPending(String url)
	{
		boolean result = false;
		
		if (pendingUrls != null && url != null)
		{
			result = pendingUrls.contains(url);
		}
		
		return result;
	}
	
	/**
	 * The set is created on first use. ArraySet ignores duplicates, so adding a URI twice still
	 * needs only one removal.
	 */
	private void addPendingUrl(String url)
	{
		if (pendingUrls == null)
		{
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(url);
	}
	
	/**
	 * Assigned in onCreate before any receiver is registered. Every broadcast method sends through
	 * it.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * Saves only when some change is stamped after the start of the last completed save. It always
	 * saves under currentFileName.
	 */
	private void saveCacheIfChanged()
	{		
		if (isModified())
		{
			startSaver(currentFileName, cache);
		}
	}
	
	//--Broadcast Methods--//
	
	private void broadcastStatusChange(String file, CacheItem.Status status)
	{
		// The status is sent by its enum constant name, so receivers must convert it back with
		// CacheItem.Status.valueOf.
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.STATUS", status.name());
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILE", file);
		
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI", key);
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TO_PATH", path);
		
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// FILE is always the empty string here, so listeners cannot tell which item failed.
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILE", "");
		
		broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(String fileName, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// This shares the ERROR action with broadcastError. Receivers tell the two apart by the
		// presence of ERROR_MESSAGE and a non-empty FILE.
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.ERROR_MESSAGE", message);
		
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILE", fileName);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastAlreadyInCache(String fromPath, String toPath)
	{
		Intent intent = new Intent();
        // Sent instead of DOWNLOADING and DOWNLOADED when enqueueDownload finds the file already
        // on disk. No foreground notification is started in that case.
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI", fromPath);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TO_PATH", toPath);
        
        broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastDownloading(String fromPath, String toPath)
	{
		Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI", fromPath);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TO_PATH", toPath);
        
        broadcaster.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String fromPath, String toPath)
	{
		Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI", fromPath);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TO_PATH", toPath);
        
        broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME", fileName);		
		
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME", fileName);		
		
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) 
	{
		Intent intent = new Intent();
		intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME", fileName);		
		
		broadcaster.sendBroadcast(intent);
	}
	
	//--End Broadcast Methods--//
	
	//Item Methods
	
	public final boolean isCached(String key)
	{
		// The item accessors below fall back to false, "" or CacheItem.empty() when cache is null,
		// which is the case after onDestroy.
		boolean result = false;
		if (cache != null)
		{
			result = cache.isCached(key);
		}
		return result;
	}
	
	public final String getItemPath(String key)
	{
		String result = "";
		if (cache != null)
		{
			result = cache.getPath(key);
		}
		return result;
	}
	
	public final String getItemFileName(String key)
	{
		String result = "";
		if (cache != null)
		{
			result = cache.getFileName(key);
		}
		return result;
	}
	
	public final boolean hasItem(String key)
	{
		boolean result = false;
		if (cache != null)
		{
			result = cache.contains(key);
		}
		return result;
	}
	
	/**
	 * Returns CacheItem.empty() instead of null when there is no cache, so callers need no null
	 * check.
	 */
	public final CacheItem getItem(String key)
	{
		if (cache != null)
		{
			return cache.getItem(key);
		}
		else
		{
			return CacheItem.empty();
		}
	}
	
	public final void setItemFlag(String key, boolean flag)
	{
		if (cache != null)
		{
			cache.setCached(key, flag);
		}
	}
	
	public final void setItemSizeAndState(String key, int len, CacheItem.Status state)
	{
		if (cache != null)
		{
			cache.setSizeAndStatus(key, len, state);
		}
	}
	
	public final void setItemSize(String key, int len)
	{
		if (cache != null)
		{
			cache.setSize(key, len);
		}
	}
	
	public final void setItemState(String key, CacheItem.Status state)
	{
		if (cache != null)
		{
			cache.setStatus(key, state);
		}
	}
	
	public final String getCacheDirectory()
	{
		String result = "";
		if (cache != null)
		{
			result = cache.getDirectory();
		}
		return result;
	}
		
	public final boolean enqueueDownload(String fromPath, boolean redownload, 
			boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean result = false;
		
		// A URI that is already downloading counts as accepted without starting a second transfer
		// or notification.
		if (isPending(fromPath))
		{
			return true;
		}
		
		if (cache != null)
		{
			if (fromPath != null && fromPath.length() > 0)
			{
			    //Opt out if already present	    
			    if (!redownload && cache.isCached(fromPath))
			    {
				    // Being marked cached is not enough. The file must still exist at its recorded
				    // path, otherwise the download goes ahead and replaces the entry.
				    String toPath = cache.getPath(fromPath);
				
				    File check = new File(toPath);
				    if (check.exists())
				    {
				    	// A file already on disk is set READY and announced as already in cache.
				    	// It does not count as an active download.
				    	cache.setStatus(fromPath, CacheItem.Status.READY);
				    	
				    	broadcastAlreadyInCache(fromPath, toPath);
				    	
				    	return true;				    
				    }
			    }
			    
			    // Without storage the request is refused before any status change, so the item
			    // keeps its previous state.
			    if (!StorageState.isAvailable())
			    {
			    	return false;
			    }
			
			    // QUEUED is stamped before the transfer starts, and through the status listener
			    // this also marks the map as modified.
			    cache.setStatus(fromPath, CacheItem.Status.QUEUED);
			    
			    String dir = cache.getDirectory();

			    //Create the folder if it does not exists yet
			    File f = new File(dir);
			    // mkdirs() returns false when the folder already exists. The result is not
			    // checked.
			    f.mkdirs();
			
			    // The generated file name is stored before getPath is called, because the
			    // destination path is built from it.
			    String fileName = cache.createFileName(fromPath);
			    cache.setFileName(fromPath, fileName);
			    
			    final String toPath = cache.getPath(fromPath);

			    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
			    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI", fromPath);	        
			    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TO_PATH", toPath);
			    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.ACCEPT_HEADER", "audio/*");
			
			    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUTOPLAY", autoplay);	    
			    // The current cache name travels with the download, so the receiver can tell
			    // whether the result still belongs to the active cache.
			    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUDIO_CACHE_FILENAME", currentFileName);
			    
			    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TIMESTAMP", System.currentTimeMillis());
			    
			    //Pass the PendingIntent when needed
		        if (autoplayIntent != null) 
		        {
			        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUTOPLAY_INTENT", autoplayIntent);
		        }
		        
			    // OVERWRITE is always false here, even when redownload is true. The redownload
			    // flag only skips the already-cached check above.
			    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.OVERWRITE", false);
			
			    // text/html is listed as unacceptable, so that, for example, an HTML error page is
			    // not saved as an audio file.
			    ArrayList<String> unacceptable = new ArrayList<String>();
			    unacceptable.add("text/html");
			    intent.putStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			        
			    // Only a download that is really started counts in activeDownloads
			    startForegroundNotification(getNotificationBuilder().setContentText("").build());
			    startService(intent);
			    
			    // The URI is marked pending after the service start, and repeat calls are then
			    // short-circuited at the top of this method.
			    addPendingUrl(fromPath);
			    
			    result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * This is a plain download with no forced redownload and no autoplay.
	 */
	public final boolean download(String fromPath)
	{
		return enqueueDownload(fromPath, false, false, null);
	}
	
	/**
	 * Returns true when the item is cached and storage is available, even if the path is empty or
	 * the file is already gone. Returns false otherwise. The actual delete runs asynchronously in
	 * FileDeleteTask, and its outcome is reported by broadcast.
	 */
	public final boolean deleteCachedFile(final String fromPath)
	{
		boolean result = false;
		
		if (cache != null)
		{		
			if (fromPath != null)
			{
				if (fromPath.length() > 0)
				{
					if (StorageState.isAvailable())
					{
						if (cache.isCached(fromPath))
					    {
							final String path = cache.getPath(fromPath);							
							if (path != null && path.length() > 0)
							{
								File file = new File(path);
			    	    
								if (file.exists())
								{
									// The callback updates the map the file belongs to, even
									// when the cache is switched or the service destroyed
									final AudioCacheMap map = cache;
									FileDeleteTask deleter = new FileDeleteTask(
										new FileDeleteTask.Callback()
	    								{
											@Override
											public final void onFinished(boolean success)
											{
												if (success)
												{
													map.setCached(fromPath, false);
	        										
													//Now ready to download again
													map.setStatus(fromPath, CacheItem.Status.READY);
	        										
													broadcastDeleted(fromPath, path);
	        									}
	        									else
	        									{
	        										broadcastErrorMessage(fromPath, 
	        												getString(R.string.unable_to_delete_file, path));
	        									}
	        								}
	        						});
	            
									deleter.execute(path);
								}
								else
								{
									// If the file is already missing, the entry is reset right
									// away without a delete task or DELETED broadcast.
									cache.setCached(fromPath, false);
								
									cache.setStatus(fromPath, CacheItem.Status.READY);
								}
							}
							
							result = true;
					    }
					}
				}
			}
		}
		
		return result;
	}
	
	private boolean isModified()
	{
		// Dirty only when a change is stamped strictly later than the start of the last completed
		// save. lastSaved takes that start time when the SAVED broadcast arrives.
		return lastModified > lastSaved;
	}

	//--==--//
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new LocalBinder wrapping this service.
		return new LocalBinder<>(this);
	}
	
	/**
	 * One lazily built builder is shared by the foreground notification and the progress updates,
	 * on the "audio_cache" channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
	        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
		        	.setContentTitle(getString(R.string.status_downloading))
		    	    .setCategory(Notification.CATEGORY_SERVICE)
		    	    .setSmallIcon(android.R.drawable.stat_sys_download)
		    	    .setTicker("")
		    	    .setOnlyAlertOnce(true)
		    	    .setOngoing(true)
	    	        .setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The local broadcaster must exist before the receivers are registered below and before
		// anything is broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			
		// Notification channels exist only from Android O. The builder's "audio_cache" id refers
		// to this low-importance channel, which has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
		    int importance = NotificationManager.IMPORTANCE_LOW;
		    NotificationChannel channel = new NotificationChannel("audio_cache",
		    		getString(R.string.audio_manager_notification_channel),
		        importance);  
		    channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		    channel.setShowBadge(false);
		    channel.enableLights(false);
		    channel.enableVibration(false);
		    
		    notificationManager.createNotificationChannel(channel);
		}
        
	    // If cache is null or the shared EMPTY map, it is replaced by a fresh map so the status
	    // listener is never attached to EMPTY.
	    if (cache == null || cache == AudioCacheMap.EMPTY)
		{
	        cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
	        
    	cache.statusListener = statusListener;
	    
        //--Downloader Receiver--//
	    
	    if (downloaderReceiver == null)
	    {
	    	// Each receiver is registered only if absent, and onDestroy nulls it again. Every
	    	// filter includes CATEGORY_DEFAULT, matching the category the components add to their
	    	// broadcasts.
	    	IntentFilter iFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.DOWNLOADED");
        		iFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.DOWNLOADING");
        		iFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.PROGRESS");
        		iFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.CANCELLED");
        		iFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.ERROR");
        		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	        downloaderReceiver = new FileDownloaderReceiver();

	        broadcaster.registerReceiver(downloaderReceiver, iFilter);
	    }
        
        //--Saver Receiver--//
	    
	    if (saverReceiver == null)
	    {
	    	IntentFilter iFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheSaver.broadcast.SAVED");
        		iFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheSaver.broadcast.CANCELLED");
        		iFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheSaver.broadcast.ERROR");
        		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	        saverReceiver = new AudioCacheSaverReceiver();

	        broadcaster.registerReceiver(saverReceiver, iFilter);
	        // This starts with no save or load in progress, so the first startSaver or startLoader
	        // is never mistaken for a repeat.
	        savingFile = "";
	    }
        
        //--Loader Receiver--//
	    
	    if (loaderReceiver == null)
	    {
	    	IntentFilter iFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.LOADED");
        		iFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        		iFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.CANCELLED");
        		iFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.ERROR");
        		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	        loaderReceiver = new AudioCacheLoaderReceiver();

	        broadcaster.registerReceiver(loaderReceiver, iFilter);
	        loadingFile = "";
	    }
        
	    //--Updater Receiver--//
	    
        if (updaterReceiver == null)
	    {
	    	IntentFilter iFilter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheUpdater.broadcast.SAVED");
        		iFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheUpdater.broadcast.CANCELLED");
        		iFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheUpdater.broadcast.ERROR");
        		iFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	        updaterReceiver = new AudioCacheUpdaterReceiver();

	        broadcaster.registerReceiver(updaterReceiver, iFilter);
	    }
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current cache name, and the load
			// branch below does the same.
			if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
			{
				filename = currentFileName;
			}
	        
			final boolean onlyIfChanged = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.ONLY_IF_CHANGED", false);
			
			// With ONLY_IF_CHANGED the save is skipped unless a change was stamped after the start
			// of the last completed save.
			if (!onlyIfChanged || isModified())
			{
				saveCacheFile(filename);
			}
		}
		else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
			{
				filename = currentFileName;
			}
			
			startLoader(filename);
		}
		else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.action.SET_ITEM"))
        {
		}
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.action.DOWNLOAD"))
        {
        	// The OVERWRITE extra is passed as the redownload flag, so it only bypasses the
        	// already-in-cache check.
        	enqueueDownload(
			    intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI"), 
			    intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.OVERWRITE", false),
			    intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUTOPLAY", false), 
			    intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUTOPLAY_INTENT"));
		}
        else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCache.action.DELETE"))
        {
        	deleteCachedFile(intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI"));        	
        }
		
		// START_NOT_STICKY means the system does not restart the service after killing it. Pending
		// requests are not redelivered.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		//remove broadcast receivers to avoid leaks
		
		if (downloaderReceiver != null)
        {    
        	broadcaster.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
		
		if (saverReceiver != null)
        {
        	broadcaster.unregisterReceiver(saverReceiver);
        	saverReceiver = null;
            savingFile = "";
        }
		
		if (loaderReceiver != null)
        {
        	broadcaster.unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loadingFile = "";
        }
		
		if (updaterReceiver != null)
        {
        	broadcaster.unregisterReceiver(updaterReceiver);
        	updaterReceiver = null;
        }
		
		// This runs after the saver receiver is unregistered, so this instance will not receive
		// the outcome of the save it starts here.
		saveCacheIfChanged();
	    
		//remove cache reference to services
		if (cache != null) 
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// Dropping the reference makes the item methods return their defaults. The map stays in
		// cacheMaps if it was registered there.
		cache = null;
		
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returns the text after the last '/', or after the last '\' when the path has no '/'. For
	 * example, "/cache/bird.mp3" gives "bird.mp3", "C:\sounds\owl.ogg" gives "owl.ogg", "song"
	 * gives "song" and null gives "".
	 */
	private static String fileName(String path)
    {
    	String result = "";
    	if (path != null)
    	{
    		int index = path.lastIndexOf('/');
        	if (index < 0)
        	{
        		index = path.lastIndexOf('\\');
        	}
        	if (index >= 0)
        	{
        		result = path.substring(index + 1);
        	}
        	else
        	{
        		result = path;
        	}
    	}
    	return result;
    }
	
}
