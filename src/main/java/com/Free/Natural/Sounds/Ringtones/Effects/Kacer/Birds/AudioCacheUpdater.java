/*
 * Marks one downloaded file in a cache file, as a foreground service on the worker thread.
 * onHandleIntent uses the map registered with AudioCacheService, else reads the file, else starts
 * empty. It then updates the item, writes the whole map back and broadcasts the outcome with all
 * request extras echoed.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the open one: SET_DOWNLOADED marks KEY
 * cached and DOWNLOADED in the cache AUDIO_CACHE_FILENAME, with the file name of PATH, and writes
 * that file. Started with startForegroundService; reports SAVED, ERROR or CANCELLED with the
 * extras of the request.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled;
	
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action, or a null intent, is ignored without a broadcast.
		if (intent == null || !"com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		
		String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.KEY");
		String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.PATH");
		String action = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheUpdater.broadcast.SAVED";
		
		try
		{
			// The registered map, else the one in the file, else a new one
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			// When a map is registered, the changes below are made on the very object getCache
			// returned.
			if (map == null)
			{
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try
				{
					map.readFile(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					// No file yet: the new map is written
				}
			}
			
			if (cancelled)
			{
				action = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheUpdater.broadcast.CANCELLED";
			}
			else
			{
				// Only the last path segment is stored: a PATH ending in AudioCache/abc.mp3 stores
				// abc.mp3, and AudioCacheMap.getPath rebuilds the full path from its own cache
				// folder.
				map.setFileName(key, new File(path).getName());
				map.setCached(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				// Any other IOException, from readFile or from this write, is reported as ERROR.
				map.writeFile(this, fileName);
			}
		}
		catch (IOException e)
		{
			action = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheUpdater.broadcast.ERROR";
		}
		
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Echoing the request extras lets a receiver match the result to its KEY and PATH.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
