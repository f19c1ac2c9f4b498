/*
 * Holds an ordered list of audio items with a cursor, shuffle and repeat modes, and metadata
 * copied from its seed list. Navigation maps between row indexes and positions in the order of
 * play, drawing a shuffled order lazily when needed. PlaylistExpander builds a list from parallel
 * string arrays, and PlaylistLoader saves and restores a list as JSON in private app storage. Both
 * keep running and finished flags, plus a cancel signal, that other threads read.
 */
package com.branodor.syubbanulmuslimin;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with its cursor and its shuffle and repeat modes. The rows keep their
 * order; in SHUFFLE mode the cursor moves through a random order of play drawn over them.
 */
public class Playlist {

	/** Stored by name in the screens' preferences: the constant names must not change. */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Stored by name in the screens' preferences: the constant names must not change. */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** How the seed list given to the manager is kept up to date. */
	public enum UpdateMode { AUTOMATIC }

	/** Why the cursor moves. */
	public enum ChangeReason { MANUAL }

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	/** The asset folder the items of type ASSET are opened from: folder + "/" + path. */
	public String folder;
	/** The class name of the screen that owns the list. */
	public String id;
	/** The list's key, "folder/playlist_...". */
	public String title;

	// Settings the managers carry from the seed list to the expanded one.
	public boolean disabled;
	public String playlistUrl;
	public String logoUrl;
	public String sourceId;
	public String icon;
	public boolean seekable;
	public long duration;
	public boolean cachable;
	public String author;
	public String artwork;
	public String album;
	public String genre;

	/**
	 * Rows in their fixed order; only the builders in this file add to it.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/** The order of play in SHUFFLE mode, as row indexes: drawn by shuffle(), or when first needed. */
	private List<Integer> order;
	/**
	 * -1 until a track is chosen; setCurrentIndex takes any value without checking it against the
	 * list.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * A list is expandable, so kept in a file by its manager and refreshed on demand, when one of
	 * its files is not a bundled asset. A list of assets only is built at once.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		// types and files are parallel arrays read by index, and an empty files array means not
		// expandable. A type name that is not an AudioItem.Type constant makes valueOf throw
		// IllegalArgumentException.
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(trackFilesResId);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.Type.valueOf(types[i]) != AudioItem.Type.ASSET) {
				return true;
			}
		}
		return false;
	}

	/** Called before lists are compared; the comparisons keep no state, so nothing is to prepare. */
	public static void ensureReady() {
	}

	public int size() {
		return items.size();
	}

	/** Null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** -1 when no track was chosen. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by isSameAs rather than by reference and returns the first match, or -1 when
			// none.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String path) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null path finds the first item
			// without a path.
			if (TextUtils.equals(items.get(i).path, path)) {
				return i;
			}
		}
		return -1;
	}

	public String getPath(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.path : null;
	}

	/** The same list of the same screen, maybe another instance of it. */
	public boolean isSamePlaylist(Playlist other) {
		// Only id and title are compared; the tracks may differ, which hasSameTracks checks.
		return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title);
	}

	/** The same tracks in the same order. */
	public boolean hasSameTracks(Playlist other) {
		// The size check first lets the loop index both lists by the same i.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Draws a new random order of play over the rows; the rows and the current track stay. */
	public void shuffle() {
		// Every row index 0..size-1 appears once; for three rows an order such as [2, 0, 1] plays
		// row 2 first.
		order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
	}

	/** Where the row at index stands in the order of play: its row order, or the drawn one. */
	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return index;
		}
		// A missing order, or one drawn for another row count, is redrawn here.
		if (order == null || order.size() != items.size()) {
			shuffle();
		}
		return order.indexOf(index);
	}

	/** The row at a position in the order of play; positionOf has drawn the order. */
	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/** Whether the current track is the last in the order of play. */
	public boolean isCurrentLast() {
		// An empty list counts as last, since -1 >= -1; with three rows, position 2 is last and no
		// current track (-1) is not.
		return positionOf(currentIndex) >= items.size() - 1;
	}

	/**
	 * Moves the cursor back in the order of play; before the first track it wraps only when all
	 * tracks repeat.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = positionOf(currentIndex);
		if (position > 0) {
			position--;
		} else {
			// Reached at position 0, or with no current track (position -1). ALL_TRACKS wraps to
			// the last position; otherwise the cursor lands on position 0, so with three rows and
			// OFF it stays on the first played track.
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = indexAt(position);
	}

	/**
	 * Moves the cursor on in the order of play; after the last track it wraps only when all tracks
	 * repeat.
	 */
	public void next(ChangeReason reason) {
		if (items.isEmpty()) {
			return;
		}
		int position = positionOf(currentIndex);
		// With no current track, position -1 is below size-1, so the cursor moves to position 0.
		// After the last position, with OFF or ONE_TRACK, the cursor is left where it is.
		if (position < items.size() - 1) {
			// With order [2, 0, 1], current row 0 sits at position 1, so the cursor moves to row
			// 1.
			currentIndex = indexAt(position + 1);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = indexAt(0);
		}
	}

	/**
	 * Builds a list from the four track arrays: at once on a screen (fromResources), or on the
	 * manager's worker thread (addTracks), where cancel() stops it between tracks.
	 */
	public static class PlaylistExpander {
		/** The list's key, "folder/playlist_..."; its folder part becomes Playlist.folder. */
		public String path;
		public UpdateMode updateMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Becomes Playlist.id. */
		public String id;

		public boolean disabled;
		public String playlistUrl;
		public String logoUrl;
		public String sourceId;
		public String icon;
		public boolean seekable;
		public long duration;
		public boolean cachable;
		public String author;
		public String artwork;
		public String album;
		public String genre;

		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];
		/**
		 * Volatile so another thread sees cancel() and the running and finished flags without
		 * locking.
		 */
		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String path) {
			this.id = id;
			this.path = path;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/** One item per file; null when cancelled. */
		public Playlist build() {
			running = true;
			try {
				Playlist playlist = new Playlist();
				playlist.id = id;
				playlist.title = path;
				// The folder is the path before its last slash: "audio/playlist_a" gives folder
				// "audio". A path with no slash, or one whose only slash is first, leaves folder
				// null.
				if (path != null && path.lastIndexOf('/') > 0) {
					playlist.folder = path.substring(0, path.lastIndexOf('/'));
				}
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.disabled = disabled;
				playlist.playlistUrl = playlistUrl;
				playlist.logoUrl = logoUrl;
				playlist.sourceId = sourceId;
				playlist.icon = icon;
				playlist.seekable = seekable;
				playlist.duration = duration;
				playlist.cachable = cachable;
				playlist.author = author;
				playlist.artwork = artwork;
				playlist.album = album;
				playlist.genre = genre;
				// The other three arrays are read at each file index, so they must be at least as
				// long as files.
				for (int i = 0; i < files.length; i++) {
					// Checked once per track, so cancel() takes effect before the next item is
					// made, and the partly built list is dropped.
					if (cancelled) {
						return null;
					}
					playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i],
							AudioItem.Type.valueOf(types[i])));
				}
				return playlist;
			}
			finally {
				// The finally block marks the build finished even on cancel or an exception, so
				// isPending turns false after the first build.
				running = false;
				finished = true;
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/** Not yet built. */
		public boolean isPending() {
			return !running && !finished;
		}
	}

	/**
	 * Opens, reads and saves a playlist as JSON in the app's private files. A stopReason of
	 * CANCELLED, set from another thread, stops a read between chunks.
	 */
	public static class PlaylistLoader {
		public enum StopReason { CANCELLED, FAILED }

		/**
		 * Set to CANCELLED by another thread to stop open(), or to FAILED by open() when the JSON
		 * cannot be read; null means neither.
		 */
		public volatile StopReason stopReason;
		/** When the file was saved, in epoch milliseconds. */
		public long timestamp;

		/**
		 * Null for a loader made to open a file; only save() reads it.
		 */
		private final Playlist playlist;
		/**
		 * Parsed by open() and read by readPlaylist(), so open() must succeed first.
		 */
		private JSONObject json;
		private volatile boolean running;
		private volatile boolean finished;

		public PlaylistLoader() {
			this(null);
		}

		/** A loader that saves the given list. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp. A file that is not a saved playlist leaves the loader
		 * failed; a missing file throws FileNotFoundException.
		 */
		public void open(Context context, String filename) throws IOException {
			running = true;
			try {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				// try-with-resources closes the file even when a cancel returns early.
				try (InputStream in = context.openFileInput(filename)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						// Checked after each read of up to 8192 bytes; a cancelled open returns
						// with json left unchanged and stopReason left CANCELLED.
						if (isCancelled()) {
							return;
						}
						text.write(buffer, 0, n);
					}
				}
				try {
					// Text that is not a JSON object, or one without a numeric timestamp, marks
					// the loader FAILED instead of throwing.
					json = new JSONObject(text.toString("UTF-8"));
					timestamp = json.getLong("timestamp");
				}
				catch (JSONException e) {
					stopReason = StopReason.FAILED;
				}
			}
			finally {
				running = false;
				finished = true;
			}
		}

		/** The list read by open(). */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				Playlist playlist = new Playlist();
				// save() drops null values, since put with null removes the key, and optString
				// with a null fallback restores them as null.
				playlist.id = json.optString("id", null);
				playlist.title = json.optString("title", null);
				playlist.folder = json.optString("folder", null);
				// shuffleMode, repeatMode, tracks, each track's type and currentIndex are
				// required: a missing one throws JSONException, rethrown as IOException, and an
				// unknown mode or type name makes valueOf throw IllegalArgumentException.
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title", null),
							track.optString("description", null), track.optString("path", null),
							AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					playlist.items.add(item);
				}
				// currentIndex is taken as saved, without a check against the track count.
				playlist.currentIndex = json.getInt("currentIndex");
				return playlist;
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** Writes the list given to the constructor, stamped with the time of saving. */
		public void save(Context context, String filename) throws IOException {
			running = true;
			try {
				// The timestamp is set before writing, so after save() the field matches the file.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("path", item.path);
					track.put("type", item.type.name());
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
			finally {
				running = false;
				finished = true;
			}
		}

		public boolean isCancelled() {
			return stopReason == StopReason.CANCELLED;
		}

		public boolean hasFailed() {
			return stopReason == StopReason.FAILED;
		}

		public boolean isRunning() {
			return running;
		}

		/** Neither opened nor saved yet. */
		public boolean isPending() {
			return !running && !finished;
		}
	}
}
