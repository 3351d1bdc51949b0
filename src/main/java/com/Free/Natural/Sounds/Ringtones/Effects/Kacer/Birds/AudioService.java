/*
 * Holds the playlist most recently handed over by PlaylistManager. Both methods store their
 * argument in one volatile static field, so a write from the worker thread is visible to other
 * threads.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

/**
 * Stand-in for the app's audio player, which lies outside these files: it only keeps the playlist
 * that the playlist manager hands over as the one to play. No playback.
 */
public class AudioService {

	// The playlist to play
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
