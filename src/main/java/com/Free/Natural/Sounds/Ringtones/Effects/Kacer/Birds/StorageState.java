/*
 * Reports whether external storage is mounted read-write, the condition the audio cache needs
 * before it can use its files.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.os.Environment;

/**
 * State of the external storage that holds the audio cache.
 */
public final class StorageState
{
	/**
	 * True when the external storage is mounted for reading and writing.
	 */
	public static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
