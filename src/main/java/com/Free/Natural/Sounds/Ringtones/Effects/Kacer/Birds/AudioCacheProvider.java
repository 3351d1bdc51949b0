/*
 * Declares the callback through which the audio cache map reports item status changes.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

/**
 * Implemented by the service that keeps the audio cache.
 */
public interface AudioCacheProvider
{
	/**
	 * Told each time an item of the cache changes its status.
	 */
	interface StatusListener
	{
		void onStatusChanged(String file, CacheItem.Status status);
	}
}
