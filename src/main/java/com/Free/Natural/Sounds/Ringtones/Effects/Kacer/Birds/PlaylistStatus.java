/*
 * Lists the states the playlist manager records in its preferences, from loading and expanding to
 * saving.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

/**
 * Status of the playlist manager, as stored in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
