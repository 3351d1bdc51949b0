/*
 * Loads a saved audio cache map on the IntentService worker thread and announces the outcome with
 * one local broadcast. onHandleIntent reads the app file into a fresh map. It hands the map to
 * AudioCacheService.putCache unless onDestroy has set the cancelled flag. It then sends a
 * broadcast whose action names the result.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache map and registers it under that name
 * (AudioCacheService.putCache). Reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME
 * and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME");
		String action = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.LOADED";
		
		// No delete listener is attached, so files evicted while reading are deleted without
		// anyone being told.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try
		{
			map.readFile(this, fileName);
			// A read that finishes after onDestroy does not register the map, and the broadcast
			// below then reports CANCELLED.
			if (!cancelled)
			{
				AudioCacheService.putCache(fileName, map);
			}
		}
		catch (FileNotFoundException e)
		{
			action = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			action = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.ERROR";
		}
		
		// Cancellation overrides every other result, including FILE_NOT_FOUND and ERROR.
		if (cancelled)
		{
			action = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.AudioCacheLoader.broadcast.CANCELLED";
		}
		
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FILENAME", fileName);
		broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
