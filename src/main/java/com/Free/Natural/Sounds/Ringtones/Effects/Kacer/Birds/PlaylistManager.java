/*
 * Loads, expands and saves the app's single current playlist on one worker thread, one queued
 * intent at a time. onHandleIntent dispatches on the action. loadPlaylist and savePlaylist do the
 * file work through a Playlist.PlaylistCacheLoader, and EXPAND appends tracks from string-array
 * resources through a Playlist.PlaylistExpander. The result is held in the static currentPlaylist
 * and passed to AudioService. Each step records a PlaylistStatus through setStatus before the
 * broadcast that reports it. A CANCEL intent works from onStartCommand by flagging the loader and
 * expander that the worker polls.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and reports
 * results as local broadcasts. Every status change is written to shared preferences, so other
 * components can read it through readStatus without binding to the service.
 */
public class PlaylistManager extends IntentService {

	/**
	 * Name of the shared preferences file; the status sits in it under the key STATUS.
	 */
	private static final String PREFS_NAME = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.Audioplayer_1600126649_3377900c00.PlaylistManager";

	/**
	 * The actions onHandleIntent dispatches on; CANCEL is acted on in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.Audioplayer_1600126649_3377900c00.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.Audioplayer_1600126649_3377900c00.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.Audioplayer_1600126649_3377900c00.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.Audioplayer_1600126649_3377900c00.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts this service sends.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.Audioplayer_1600126649_3377900c00.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.Audioplayer_1600126649_3377900c00.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.Audioplayer_1600126649_3377900c00.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.Audioplayer_1600126649_3377900c00.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.Audioplayer_1600126649_3377900c00.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys read from request intents and put on result broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;
	/**
	 * These fields are written from the main thread by onStartCommand and onDestroy and read on
	 * the worker thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistCacheLoader cacheLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set once by a CANCEL and never cleared on this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set by setStatus; broadcasts read their STATUS extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager localBroadcast;

	public PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("PlaylistManager");
	}

	/*
	* Helper method for building an intent that starts this service to load a playlist.
	*/

	static Intent createLoadIntent(Context ctx, String path) {
		// A max age of 0 turns off the staleness check in loadPlaylist. The 24-hour default in
		// onHandleIntent applies only when this extra is absent, so intents built here accept a
		// cache of any age.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, a stale cache, a missing file or an I/O error.
	 * On cancellation the status stays as the caller set it; a loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		// A fresh loader for each load, stored in the field so onStartCommand and onDestroy can
		// cancel the one running.
		this.cacheLoader = new Playlist.PlaylistCacheLoader();
		try {
			// Taken before the load, so the time the load takes is not counted in the cache
			// age.
			long now = System.currentTimeMillis();

			// Load the playlist cache.
			this.cacheLoader.load(this, filename);

			// Give up if loading was cancelled or did not succeed.
			if (this.cacheLoader.isCancelled() || this.cacheLoader.state == Playlist.PlaylistCacheLoader.CacheState.FAILED) {
				if (this.cacheLoader.state == Playlist.PlaylistCacheLoader.CacheState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Reject a cache older than the maximum permitted age; a non-positive maximum disables the check.
			long age = now - this.cacheLoader.timestamp;
			// A negative age means the timestamp is later than now, and that also counts as
			// stale. Example: with maxAge 86400000, a cache written 25 hours ago has age
			// 90000000 and is rejected.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				// A stale cache yields null just like a missing file; only the status tells the
				// two apart.
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// Build the playlist from the loaded cache.
			playlist = new Playlist(this.cacheLoader, this);
			// FRESH is set, and AudioService receives the playlist, before onHandleIntent checks
			// for a late cancel. So AudioService may hold a playlist whose load is then reported
			// as CANCELLED_LOADING.
			setStatus(PlaylistStatus.FRESH);

			// Hand the loaded playlist to the audio service.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			// openFileInput throws FileNotFoundException for a missing file and load rethrows it
			// unchanged; Java requires this subclass catch to come before the IOException one.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			// Covers read errors and unparsable content, which load wraps as IOException.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {

		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(
				PREFS_NAME
				, Context.MODE_PRIVATE);

		if (pref != null && pref.contains("STATUS")) {
			// The default is never used, because contains was checked first.
			s = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Returns the name of the preferences file that readStatus and persistStatus open.
	 */
	public static String getPrefsName() {
		return PREFS_NAME;
	}

	static void setCurrentPlaylist(Playlist value) {
		// Replaces the playlist that the next EXPAND or SAVE will use.
		currentPlaylist = value;
	}

	/**
	 * A null playlist or a null or empty filename writes nothing. It sets ERROR_SAVING and sends
	 * an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// With a null filename, broadcastError adds no FILENAME extra, so receivers get only the
		// STATUS extra ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Write the playlist to the given file.
		setStatus(PlaylistStatus.SAVING);

		// Stored in cacheLoader like a load's loader; onDestroy leaves it alone while the status
		// is SAVING.
		this.cacheLoader = new Playlist.PlaylistCacheLoader(playlist);
		try {

			this.cacheLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * All status changes go through here, so the in-memory value used in broadcasts and the
	 * persisted value stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		// Volatile write, so onDestroy on the main thread reads the worker's latest status.
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		// The SAVED broadcast carries only FILENAME, with no status or playlist id.
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcast.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = this.getSharedPreferences(
				PREFS_NAME
				, Context.MODE_PRIVATE);
		// If no preferences or editor are available, the status is kept only in memory and
		// readStatus will not see it.
		if (pref == null)
			return;
		SharedPreferences.Editor editor = pref.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, value.name());
		// commit() writes synchronously, so the status is on disk before the broadcast that
		// follows can be received.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the failing status before calling this method, so this extra carries the
		// reason for the error.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		// Null arguments are left out rather than put as null extras.
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcast.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/*
	* Status checks based on the persisted status.
	*/

	static boolean isExpanding(ContextWrapper ctx) {
		// These keep answering after the service has stopped: once a load has ended the stored
		// value is, say, FRESH, and isLoading returns false.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		// EXPANDING also counts as loading.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		// EXPANDING also counts as saving.
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once and reused by every broadcast of this service.
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish. Only a pending or running cache load is
		// marked cancelled. The expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			// The check uses the in-memory status, so it reflects only this instance's last
			// setStatus.
			if (this.cacheLoader != null && (this.cacheLoader.state == Playlist.PlaylistCacheLoader.CacheState.PENDING || this.cacheLoader.state == Playlist.PlaylistCacheLoader.CacheState.RUNNING)) {
				this.cacheLoader.state = Playlist.PlaylistCacheLoader.CacheState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Unknown actions match no branch and are ignored without a broadcast.
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Stored before any work, so isLoading is true from the start of the load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A day, used only when the extra is missing.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null or empty filename skips the load and reports ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// This check comes after the load, because a CANCEL handled in onStartCommand can
				// arrive while the load runs. A cancel that lands after the playlist was built
				// still takes this path, and currentPlaylist keeps its old value.
				if (this.cancelled || (this.cacheLoader != null && this.cacheLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					/*
					* Since playlist == null, currentPlaylist is not modified, and it still refers
					* to any playlist that was loaded previously.
					*/
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells why: NOT_FOUND, STALE or ERROR_LOADING, as set in loadPlaylist.
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.localBroadcast.sendBroadcast(broadcast);
					return;
				}
				// Store the loaded playlist as the current one.
				currentPlaylist = playlist;

				// Announce the loaded playlist.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				// The status stays FRESH from loadPlaylist; the broadcast adds the playlist id.
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.localBroadcast.sendBroadcast(broadcast);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);

				// filename may be null here, and broadcastError then leaves the FILENAME extra
				// out.
				this.broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			// Stored first, so isLoading, isSaving and isExpanding all report true during the
			// expand.
			setStatus(PlaylistStatus.EXPANDING);

			// The static field is read once, so a concurrent setCurrentPlaylist does not change
			// the playlist used in this run.
			Playlist playlist = currentPlaylist;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// No playlist has been loaded or set yet, so there is nothing to expand.
				broadcastError(null, null);
				return;
			}

			// Kept for the error broadcasts below; the expanded playlist has the same id.
			String playlistId = playlist.id;

			Playlist expandedPlaylist = null;

			int descriptionsResId;
			int filesResId;
			int titlesResId;
			int trackTypesResId;
			String filename;
			boolean saveAfterExpanding;

			// All four resource id extras must be supplied. The default 0 is never a valid
			// resource id.
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so saveAfterExpanding can be true. savePlaylist
			// then rejects the null filename with ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A CANCEL handled before this point ends the run before any resource is read.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				// A null Resources leaves expandedPlaylist null, which ends in ERROR_EXPANDING
				// below.
				Resources resources = this.getResources();

				if (resources != null) {
					// Stored in the field, so a CANCEL or onDestroy arriving during expand can
					// stop its loop.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.tracks);
					// Each id must name a string array resource; the files array sets how many
					// tracks expand considers.
					String[] trackFiles = resources.getStringArray(filesResId);
					String[] trackTitles = resources.getStringArray(titlesResId);
					String[] trackDescriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.settings = playlist.settings;
					expander.metadata = playlist.metadata;
					expander.options = playlist.options;
					expander.extras = playlist.extras;
					// expand returns the expander itself, so build can be chained; the result
					// keeps the source playlist's id and JSON objects.
					expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
				}
			}

			// Checked after expanding, because a cancel can land during expand. A cancel takes
			// priority even when an expanded playlist was built.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist before currentPlaylist is replaced
				// below.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced before the broadcast, so receivers that
				// call getCurrentPlaylist see the expanded playlist.
				currentPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				this.localBroadcast.sendBroadcast(broadcast);
				// The save runs on the same worker thread after the broadcast. Status moves from
				// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}

		} else if (ACTION_SAVE.equals(action)) {

			// savePlaylist sets SAVING again, or ERROR_SAVING for bad input.
			setStatus(PlaylistStatus.SAVING);

			// Read once from the static field, as EXPAND does.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// With no current playlist, this reports ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			// Handled here because onHandleIntent only receives queued intents after the current
			// work finishes. The flags set below are polled by the worker. The intent is still
			// passed to super and queued, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				// The state is overwritten even for a loader used by a save, which never reads it,
				// so a running save still completes.
				if (this.cacheLoader != null)
					this.cacheLoader.state = Playlist.PlaylistCacheLoader.CacheState.CANCELLED;
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then runs on the main thread.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
