/*
 * Drives the playlist service through save, load, expand and cancel, and checks three results for
 * each. setUp registers a local receiver for the five result broadcasts, creates the service, and
 * builds a one-track "birds" playlist as the current one. handle() calls the worker entry point
 * directly, delivers queued broadcasts and reads back the persisted status. The current playlist,
 * AudioService.playlist and the shared-preferences status are static or stored state that outlives
 * a single intent, so setUp resets the first two before every test.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager as Android starts it: each intent is handled as its worker thread does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Requests are NAME + "action." + X and results are NAME + "broadcast." + X.
	 */
	private static final String NAME = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.Audioplayer_1600126649_3377900c00.PlaylistManager.";
	private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Records each broadcast as its action suffix plus the playlist id extra, e.g.
			// "PLAYLIST_LOADED birds", or "ERROR null" when the broadcast carries no id.
			received.add(intent.getAction().substring(NAME.length() + "broadcast.".length()) + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
		}
	};
	private ServiceController<PlaylistManager> controller;
	private PlaylistManager manager;
	private Playlist birds;

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(NAME + "broadcast." + action);
		}
		// An intent filter matches only if it lists every category the intent carries, so
		// broadcasts sent with the default category would otherwise be dropped.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(PlaylistManager.class).create();
		manager = controller.get();

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("birds", new ArrayList<Playlist.Track>());
		expander.settings = new JSONObject().put("volume", 5);
		expander.metadata = new JSONObject().put("author", "me");
		// The four arrays are parallel: one entry each for file, title, description and type gives
		// a single track.
		birds = expander.expand(new String[] {"birds_forest.mp3"}, new String[] {"Forest"}, new String[] {"Trees"}, new String[] {"audio/mpeg"}).build();
		PlaylistManager.setCurrentPlaylist(birds);
		// Cleared so a test can tell whether the service handed a playlist to the player.
		AudioService.playlist = null;
	}

	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	// Handles the intent as the service's worker thread does, then delivers its broadcasts
	private PlaylistStatus handle(Intent intent) {
		// Cleared so the assertions see only the broadcasts from this one intent.
		received.clear();
		manager.onHandleIntent(intent);
		// Local broadcasts are queued on the main looper; without idling, the receiver would not
		// yet have run.
		shadowOf(Looper.getMainLooper()).idle();
		return PlaylistManager.readStatus(app);
	}

	private Intent intent(String action, String filename) {
		return new Intent(NAME + "action." + action, null, app, PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent expand(String filename) {
		// The four resource arrays supply the tracks to append. Starting from the one-track
		// playlist, the result has 3 tracks, so they add 2. SAVE_AFTER_EXPANDING makes the service
		// save as well, which adds a PLAYLIST_SAVED broadcast and leaves the final status as
		// SAVED.
		return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		assertEquals(PlaylistStatus.SAVED, handle(intent("SAVE", "birds.json")));
		assertEquals("[PLAYLIST_SAVED null]", received.toString());
		assertTrue(app.getFileStreamPath("birds.json").length() > 0);
	}

	@Test
	public void loadReadsASavedPlaylistAndHandsItToThePlayer() throws Exception {
		handle(intent("SAVE", "birds.json"));
		// Clearing the current playlist forces the loaded one to come from the file.
		PlaylistManager.setCurrentPlaylist(null);

		assertEquals(PlaylistStatus.FRESH, handle(PlaylistManager.createLoadIntent(app, "birds.json")));
		assertEquals("[PLAYLIST_LOADED birds]", received.toString());
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertSame(loaded, AudioService.playlist);
		assertEquals("birds", loaded.id);
		assertEquals("Trees", loaded.tracks.get(0).description);
		assertEquals(5, loaded.settings.getInt("volume"));
		assertEquals("me", loaded.metadata.getString("author"));
		// birds was built without options, so the field stays null after the save and load round
		// trip.
		assertNull(loaded.options);
	}

	@Test
	public void loadOfAMissingStaleOrUnnamedFile() throws Exception {
		assertEquals(PlaylistStatus.NOT_FOUND, handle(intent("LOAD", "none.json")));
		assertEquals("[PLAYLIST_NOT_LOADED null]", received.toString());

		handle(intent("SAVE", "old.json"));
		Thread.sleep(20);
		// The file is at least 20 ms old against a 10 ms limit, so it is rejected as STALE. The
		// broadcast is still the ordinary not-loaded one rather than ERROR.
		assertEquals(PlaylistStatus.STALE, handle(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
		assertEquals("[PLAYLIST_NOT_LOADED null]", received.toString());

		// An empty filename fails as a loading error, not as NOT_FOUND, and the player is left
		// without a playlist.
		assertEquals(PlaylistStatus.ERROR_LOADING, handle(intent("LOAD", "")));
		assertEquals("[ERROR null]", received.toString());
		assertNull(AudioService.playlist);
	}

	@Test
	public void expandAddsTheNewTracksAndSaves() {
		assertEquals(PlaylistStatus.SAVED, handle(expand("expanded.json")));
		assertEquals("[PLAYLIST_EXPANDED birds, PLAYLIST_SAVED null]", received.toString());
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, AudioService.playlist);
		assertEquals(3, expanded.tracks.size());
		assertEquals("Forest", expanded.tracks.get(0).title);
		assertEquals("birds_rain.mp3", expanded.tracks.get(2).file);
		assertEquals(5, expanded.settings.optInt("volume"));
		// The original still has 1 track, so expanding built a new playlist rather than changing
		// this one.
		assertEquals(1, birds.tracks.size());
	}

	@Test
	public void nothingToExpandOrSave() {
		PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, expand fails before anything is saved, so no file appears.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(expand("none.json")));
		assertEquals("[ERROR null]", received.toString());
		assertEquals(PlaylistStatus.ERROR_SAVING, handle(intent("SAVE", "none.json")));
		assertEquals("[ERROR null]", received.toString());
		assertFalse(app.getFileStreamPath("none.json").exists());
	}

	@Test
	public void cancelStopsTheServiceAndEndsLoadAndExpand() {
		handle(intent("SAVE", "birds.json"));
		// CANCEL goes through onStartCommand and takes effect there: the service has stopped
		// itself before any worker call runs.
		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		assertTrue(shadowOf(manager).isStoppedBySelf());

		assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(intent("LOAD", "birds.json")));
		assertEquals("[ERROR null]", received.toString());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle(expand("birds.json")));
		// The cancelled expand still names the current playlist in its ERROR broadcast, and that
		// playlist stays the same object.
		assertEquals("[ERROR birds]", received.toString());
		assertSame(birds, PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void statusIsReadBackByOtherComponents() {
		handle(intent("SAVE", "birds.json"));
		// The status is stored as the enum name under the "STATUS" key in the service's
		// preferences.
		assertEquals("SAVED", app.getSharedPreferences(PlaylistManager.getPrefsName(), Context.MODE_PRIVATE).getString("STATUS", null));
		assertFalse(PlaylistManager.isSaving(app));

		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		handle(expand("birds.json"));
		assertFalse(PlaylistManager.isExpanding(app));
		app.getSharedPreferences(PlaylistManager.getPrefsName(), Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
		// Writing "EXPANDING" by hand makes isExpanding, isLoading and isSaving all return true,
		// so an expand in progress counts as loading and saving too.
		assertTrue(PlaylistManager.isExpanding(app));
		assertTrue(PlaylistManager.isLoading(app));
		assertTrue(PlaylistManager.isSaving(app));
	}
}
