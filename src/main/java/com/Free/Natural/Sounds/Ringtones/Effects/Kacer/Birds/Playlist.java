/*
 * Models a playlist and its JSON file form. PlaylistCacheLoader moves a playlist's fields to and
 * from an app file. Its state field can be set to CANCELLED by another thread to stop a load, and
 * the public constructor then wraps the loaded fields. PlaylistExpander copies a playlist's track
 * list, appends new tracks without duplicate files and builds a new Playlist, leaving the original
 * unchanged.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A playlist: its id, its tracks and four JSON objects (settings, metadata, options, extras) that
 * it carries unchanged.
 */
public class Playlist {

	/**
	 * One track of a playlist.
	 */
	static class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	final String id;
	final List<Track> tracks;
	final JSONObject settings;
	final JSONObject metadata;
	final JSONObject options;
	final JSONObject extras;

	private Playlist(String id, List<Track> tracks, JSONObject settings, JSONObject metadata, JSONObject options, JSONObject extras) {
		this.id = id;
		this.tracks = tracks;
		this.settings = settings;
		this.metadata = metadata;
		this.options = options;
		this.extras = extras;
	}

	/**
	 * Builds the playlist from a loaded cache.
	 */
	public Playlist(PlaylistCacheLoader loader, Context context) {
		// The loader's track list and JSON objects are taken as they are, not copied.
		this(loader.id, loader.tracks, loader.settings, loader.metadata, loader.options, loader.extras);
	}

	/**
	 * Reads a playlist from an app file, or writes one to it: a JSON object holding the id, the
	 * time it was written, the tracks and the four JSON objects.
	 */
	static class PlaylistCacheLoader {

		enum CacheState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		// Set to CANCELLED from another thread; the load polls it
		volatile CacheState state = CacheState.PENDING;
		// When the file was written
		long timestamp;

		private String id;
		private List<Track> tracks;
		private JSONObject settings;
		private JSONObject metadata;
		private JSONObject options;
		private JSONObject extras;

		PlaylistCacheLoader() {
		}

		PlaylistCacheLoader(Playlist playlist) {
			this.id = playlist.id;
			this.tracks = playlist.tracks;
			this.settings = playlist.settings;
			this.metadata = playlist.metadata;
			this.options = playlist.options;
			this.extras = playlist.extras;
		}

		boolean isCancelled() {
			return state == CacheState.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException; content that is no playlist an IOException,
		 * with state FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			// Setting RUNNING here overwrites a CANCELLED set before load began, so a cancel only
			// counts once load is under way.
			state = CacheState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; !isCancelled() && (count = in.read(buffer)) > 0; ) {
					text.write(buffer, 0, count);
				}
				// On cancel the method returns with no exception and state CANCELLED; the fields
				// keep their earlier values, which are null for a new loader.
				if (isCancelled()) {
					return;
				}

				JSONObject json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				id = json.getString("id");
				// optJSONObject yields null for a missing key, which matches save, since save
				// leaves null objects out.
				settings = json.optJSONObject("settings");
				metadata = json.optJSONObject("metadata");
				options = json.optJSONObject("options");
				extras = json.optJSONObject("extras");
				JSONArray array = json.getJSONArray("tracks");
				tracks = new ArrayList<>();
				// A cancel during this loop leaves a partial track list, but the state stays
				// CANCELLED, not DONE.
				for (int i = 0; i < array.length() && !isCancelled(); i++) {
					JSONObject track = array.getJSONObject(i);
					tracks.add(new Track(track.getString("file"), track.getString("title"), track.getString("description"), track.getString("type")));
				}
			} catch (JSONException e) {
				state = CacheState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = CacheState.FAILED;
				throw e;
			}
			// Only a load still RUNNING becomes DONE, so a CANCELLED set meanwhile by another
			// thread is kept.
			if (state == CacheState.RUNNING) {
				state = CacheState.DONE;
			}
		}

		/**
		 * Writes the playlist, stamped with the time.
		 */
		void save(Context context, String filename) throws IOException {
			timestamp = System.currentTimeMillis();
			JSONObject json;
			try {
				JSONArray array = new JSONArray();
				for (Track track : tracks) {
					array.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
				}
				// JSONObject.put with a null value removes the key, so null settings, metadata,
				// options or extras are left out of the file. A null track field is left out too,
				// and load then fails on getString.
				json = new JSONObject().put("id", id).put("timestamp", timestamp).put("tracks", array)
						.put("settings", settings).put("metadata", metadata).put("options", options).put("extras", extras);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(json.toString().getBytes("UTF-8"));
			}
		}
	}

	/**
	 * Adds the tracks of four parallel arrays to a playlist, skipping files it holds already.
	 */
	static class PlaylistExpander {

		enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		JSONObject settings;
		JSONObject metadata;
		JSONObject options;
		JSONObject extras;

		private final String id;
		private final List<Track> tracks;

		PlaylistExpander(String id, List<Track> tracks) {
			this.id = id;
			// A copy, so appending never changes the source playlist's list.
			this.tracks = new ArrayList<>(tracks);
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A CANCELLED expander stays cancelled, and the loop below then adds nothing.
			if (state == ExpanderState.PENDING) {
				state = ExpanderState.RUNNING;
			}
			Set<String> held = new HashSet<>();
			for (Track track : tracks) {
				held.add(track.file);
			}
			// titles, descriptions and types must hold at least as many entries as files. Example:
			// tracks a, b with files b, c, c gives a, b, c, since held.add is false for a file
			// already seen.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				if (held.add(files[i])) {
					tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
				}
			}
			// A cancel during the loop keeps the tracks added so far but leaves the state
			// CANCELLED.
			if (!isCancelled()) {
				state = ExpanderState.DONE;
			}
			return this;
		}

		Playlist build() {
			return new Playlist(id, tracks, settings, metadata, options, extras);
		}
	}
}
