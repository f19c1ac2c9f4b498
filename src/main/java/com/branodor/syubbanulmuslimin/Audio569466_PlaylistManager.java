/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a cached playlist file, EXPAND
 * builds a fuller playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as local broadcasts. Loaded or expanded playlists go
 * into the static currentPlaylist, and AudioService is told about them. Each step records a
 * PlaylistManagerState both in a volatile field and in SharedPreferences, so the static getStatus
 * helpers can read it from any context. CANCEL is caught in onStartCommand on the main thread, so
 * it can stop the loader or expander that is already running.
 */
package com.branodor.syubbanulmuslimin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio569466_PlaylistManager
	extends IntentService
{
	// Actions the IntentService can perform
	private static final String ACTION_PREFIX = "com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.";
	/**
	 * Full action names are built from the prefix and matched with equals in onHandleIntent; only
	 * createLoadIntent builds an intent here, and only EXPAND is public for outside callers.
	 */
	private static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
	private static final String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");
	public static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");
	private static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");

	// Parameters
	private static final String EXTRA_PREFIX = "com.branodor.syubbanulmuslimin.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = (EXTRA_PREFIX + "FILENAME");
	public static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");// Load playlist
	/**
	 * Missing resource IDs read as 0 and are passed as-is to getStringArray, so expand intents
	 * must supply all four.
	 */
	private static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "FILES_RES_ID");// Expand playlist
	private static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");// Expand playlist (and save)
	public static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "PLAYLIST_ID");
	/**
	 * Holds a PlaylistManagerState name, written with name() so receivers can turn it back with
	 * valueOf.
	 */
	public static final String EXTRA_STATUS = (EXTRA_PREFIX + "STATUS");// Broadcasts needing "PlaylistManagerState"

	// The intents this thing can broadcast
	private static final String BROADCAST_PREFIX = "com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager.broadcast.";
	/**
	 * Every broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager, so only
	 * this app's receivers get it.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = (BROADCAST_PREFIX + "PLAYLIST_SAVED");
	public static final String BROADCAST_PLAYLIST_LOADED = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
	public static final String BROADCAST_PLAYLIST_EXPANDED = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
	public static final String BROADCAST_ERROR = (BROADCAST_PREFIX + "ERROR");

	/**
	 * Status is saved under one key in this private preferences file; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFERENCES_FILE = "com.branodor.syubbanulmuslimin.Audio569466.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME = "STATUS";

	/**
	 * Shared across service instances and callers. It is set after a successful LOAD or EXPAND, or
	 * through setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; cancelled is set only by CANCEL and never cleared, so it stays
	 * true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistManagerState status = PlaylistManagerState.UNKNOWN;
	/**
	 * A new loader or expander is made for each operation, so cancel and onDestroy reach the one
	 * in flight.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Must provide empty constructor because Android recreates our service when needed
	public Audio569466_PlaylistManager() {
		// Names the worker thread that IntentService uses to handle intents one at a time.
		super("Audio569466_PlaylistManager");
	}

	// Intent asking the PlaylistManager to load the given playlist file
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without the
		// extra gets the 86400000 ms (one day) default instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio569466_PlaylistManager.class);
		intent.putExtra(Audio569466_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null on cancel, loader failure, stale cache, missing file or I/O error. Every case
	 * except cancel sets a matching status, and onHandleIntent reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Attempt to load the playlist from cache
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before opening, so age is measured from when the load started.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A file that is not a saved playlist is a load error. A cancel returns null here
				// without touching the status, and the caller reports it.
				if (playlistLoader.hasFailed())
					setStatus(PlaylistManagerState.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return playlist;

				// How old is it?
				long age = now - playlistLoader.timestamp;
				// With maxAgeMillis 86400000 and a timestamp two days old, age is 172800000, which
				// is more than the max, so STALE. A timestamp in the future gives a negative age
				// and is also stale.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistManagerState.STALE);
					return null;
				}

				// FRESH is set only after readPlaylist returns without throwing.
				playlist = playlistLoader.readPlaylist(this);
				setStatus(PlaylistManagerState.FRESH);
				// Notify audio service that a playlist has been loaded
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistManagerState.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				// FAIL
				setStatus(PlaylistManagerState.ERROR_LOADING);
			}
		}
		return playlist;
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	/**
	 * Reads the stored status, not the field, so it works outside the service and after it is
	 * gone; returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistManagerState getStatus(ContextWrapper context) {
		PlaylistManagerState status = PlaylistManagerState.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME)) {
				String storedStatus = settings.getString(PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME, PlaylistManagerState.UNKNOWN.name());
				status = PlaylistManagerState.valueOf(storedStatus);
			}
		}
		return status;
	}
	/**
	 * EXPANDING counts as loading here, and isSaving also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerState status = getStatus(context);
		return ((status == PlaylistManagerState.LOADING) || (status == PlaylistManagerState.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistManagerState status = getStatus(context);
		return (status == PlaylistManagerState.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistManagerState status = getStatus(context);
		return ((status == PlaylistManagerState.SAVING) || (status == PlaylistManagerState.EXPANDING));
	}

	/**
	 * The field is set first so broadcastError sees the new value; commit writes the preference
	 * synchronously on the calling thread.
	 */
	private void setStatus(PlaylistManagerState newStatus) {
		// Volatile
		status = newStatus;
		SharedPreferences settings = this.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME, newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * A null playlist or a null or empty filename fails the same way as an IOException:
	 * ERROR_SAVING and then an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Must be able to successfully save the playlist
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistManagerState.SAVING);
			// Stored in the field while status is SAVING, so onDestroy leaves this loader running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistManagerState.SAVED);
				// Notify that the playlist has been saved successfully
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerState.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Sends the current status name; the filename and playlist ID are added only when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify that an error occurred
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	@Override
	public void onCreate() {
		// onCreate runs before any intent is delivered, so the broadcaster exists before
		// onHandleIntent uses it.
		super.onCreate();
		// Obtain thread-safe broadcaster
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While saving, the loader is not stopped so the file write can finish; a running or
		// pending expander is cancelled in every case.
		if (status != PlaylistManagerState.SAVING) {
			// Stop the loader, unless it's saving a file
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day (86400000 ms).
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// LOADING is set before the filename is checked, so even an empty filename goes
				// LOADING then ERROR_LOADING.
				setStatus(PlaylistManagerState.LOADING);
				if ((filename != null) && !"".equals(filename)) {
					// Attempt to load the playlist from cache
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a loaded playlist; a cancelled expander left from an
					// earlier EXPAND also counts.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistManagerState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Notify that the playlist has been loaded successfully
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the loaded playlist in the static variable
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Notify that the playlist has not been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status may be STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistManagerState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// The static value is copied once, so a later setCurrentPlaylist can't change the
				// source in the middle of expanding.
				setStatus(PlaylistManagerState.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String currentPlaylistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string check, so with the flag set,
					// savePlaylist gets null and reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Expand playlist
					Playlist expandedPlaylist = null;
					// An early cancel returns before any expander is made.
					if (cancelled) {
						setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Assign a new PlaylistExpander for the current playlist
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								// Load the full set of expansion files from the resources
								String[] assetFiles = resources.getStringArray(filesResId);
								String[] assetTitles = resources.getStringArray(titlesResId);
								String[] assetDescriptions = resources.getStringArray(descriptionsResId);
								String[] assetTrackTypes = resources.getStringArray(trackTypesResId);
								// Copy the playlist settings to the expander, then perform the expansion
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.disabled = sourcePlaylist.disabled;
								expander.playlistUrl = sourcePlaylist.playlistUrl;
								expander.logoUrl = sourcePlaylist.logoUrl;
								expander.sourceId = sourcePlaylist.sourceId;
								expandedPlaylist = expander
										.addTracks(assetFiles, assetTitles, assetDescriptions, assetTrackTypes)
										.build();
							}
						}
					}
					// A cancelled expander wins over a built playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						// AudioService is told before the broadcast and before currentPlaylist is
						// replaced.
						setStatus(PlaylistManagerState.EXPANDED);
						// Notify audio service that a playlist has been expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Notify that the playlist has been expanded successfully
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the expanded playlist in the static variable
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveFilename);
					}
					else {
						// Reached when resources were null or build returned null.
						setStatus(PlaylistManagerState.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					// No current playlist: a LOAD or setCurrentPlaylist has to come first.
					setStatus(PlaylistManagerState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its input is valid, and ERROR_SAVING when it
				// is not.
				setStatus(PlaylistManagerState.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the running intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set the cancellation flag
				cancelled = true;
				// Stop the loader and the expander
				if (playlistLoader != null)
					playlistLoader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				// Make sure our worker thread terminates when it's done cancelling any long-running tasks
				this.stopSelf();
			}
		}
		// super queues every intent, CANCEL included; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
