/*
 * Mutable record of one cache entry; its defaults (empty file name, size 0, not cached, READY) are
 * what AudioCacheMap gives keys it has just created or does not know.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

/**
 * One cached URL: the name of its file in the cache folder, its size, whether the file is
 * cached and the status of its download.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
	
	public String fileName = "";
	public int size;
	public boolean cached;
	public Status status = Status.READY;
	
	/**
	 * The item of a URL the cache does not know.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
