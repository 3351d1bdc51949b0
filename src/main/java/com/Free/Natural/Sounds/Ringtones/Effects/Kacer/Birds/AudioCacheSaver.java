/*
 * Persists a registered cache map on the worker thread while running as a foreground service, and
 * broadcasts the outcome. onStartCommand enters the foreground before queueing each request.
 * onHandleIntent looks the map up through AudioCacheService.getCache and writes it unless
 * onDestroy has cancelled the service. It then sends one broadcast carrying FILENAME.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCache) to the app's file
 * of that name. Started with startForegroundService; reports SAVED, ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean cancelled;
	
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called before super queues the intent, so every start promotes the service with the same
		// notification id, as a service started with startForegroundService must do promptly.
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME");
		String action = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheSaver.broadcast.SAVED";
		
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		// Cancellation is checked once, before the write; a write that has begun runs to the end.
		if (cancelled)
		{
			action = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheSaver.broadcast.CANCELLED";
		}
		else if (map == null)
		{
			action = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheSaver.broadcast.ERROR";
		}
		else
		{
			try
			{
				map.writeFile(this, fileName);
			}
			catch (IOException e)
			{
				action = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheSaver.broadcast.ERROR";
			}
		}
		
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
