/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A LOAD reads a file through a
 * Playlist.PlaylistLoader, rejects it when it is older than the given maximum age, and stores the
 * result in the static current playlist. An EXPAND rebuilds that current playlist from
 * string-array resources through a Playlist.PlaylistExpander and may then save it, and a SAVE
 * writes the current playlist to a file. Each status change goes through setStatus, which also
 * persists it to shared preferences, so the static isLoading, isExpanding and isSaving queries can
 * read it from other components. A CANCEL intent is handled on the main thread in onStartCommand
 * by flagging the running loader and expander, and the worker checks those flags after loading and
 * around expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio569491_PlaylistManager extends IntentService {
    /**
     * The worker thread replaces it and the main thread reads it to set its stopReason to
     * CANCELLED, so it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Replaced by each EXPAND on the worker thread, and cancelled from onStartCommand or onDestroy
     * on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last state passed to setStatus. The initial UNKNOWN is not persisted.
     * onDestroy reads it to spare a save in progress, and error broadcasts carry its name.
     */
    private volatile PlaylistManagerState status = PlaylistManagerState.UNKNOWN;
    /**
     * Set by a CANCEL intent and not reset here, so on this instance later LOAD and EXPAND
     * requests also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate. Every result is sent through it, so broadcasts stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance. It is set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and it is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Sends broadcast.ERROR with the current status name, which tells receivers which step failed.
     * The filename and playlist id extras are added only when non-null, so receivers must treat
     * them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio569491_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the read playlist only when the file opens, the loader has neither failed nor been
     * cancelled, and the age check passes. Other paths return null after setting NOT_FOUND,
     * ERROR_LOADING or STALE. The exception is cancellation, which leaves the status at LOADING
     * for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Age is measured from this moment, taken before open(), not from when reading
                // ends.
                long currTime = System.currentTimeMillis();

                playlistLoader.open(this, filename);

                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistManagerState.ERROR_LOADING);
                }

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with the default limit of 86400000 ms and a timestamp 90000000 ms
                    // before currTime, the age exceeds the limit and the result is STALE. A
                    // timestamp later than currTime gives a negative age, which is also STALE.
                    long playlistAge = currTime - playlistLoader.timestamp;

                    // A non-positive maximum age disables the staleness check
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistManagerState.STALE);
                    } else {
                        Playlist playlist = playlistLoader.readPlaylist(this);
                        this.setStatus(PlaylistManagerState.FRESH);

                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and sends any broadcast.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistManagerState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerState.ERROR_LOADING);
            }
        }

        return null;
    }

    public Audio569491_PlaylistManager() {
        super("Audio569491_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Without the zero MAX_AGE extra, onHandleIntent would apply its default limit of 86400000
        // ms.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio569491_PlaylistManager.class);
        intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored.
     * The stored text is parsed with valueOf, so it must be a constant name, as setStatus writes
     * it.
     */
    static PlaylistManagerState loadStatus(ContextWrapper contextWrapper) {
        PlaylistManagerState status = PlaylistManagerState.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = PlaylistManagerState.valueOf(sharedPref.getString("STATUS", PlaylistManagerState.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Action names are this prefix plus action.LOAD, action.EXPAND, action.SAVE or action.CANCEL.
     * Broadcast names are this prefix plus broadcast.ERROR, broadcast.PLAYLIST_LOADED and so on.
     */
    public static String getActionPrefix() {
        return "com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio569491_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
     * broadcast before any loader is made. Otherwise the status moves to SAVING, then to SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            this.setStatus(PlaylistManagerState.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            setStatus(PlaylistManagerState.SAVING);

            // Stored in the shared field, where a CANCEL from onStartCommand can still flag it.
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistManagerState.SAVED);

                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(Audio569491_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME", filename);

                    // PLAYLIST_SAVED is sent only after save() returned without throwing.
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistManagerState.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and persists the name under STATUS with commit(), which writes
     * synchronously. A loadStatus call made after this returns therefore sees the new value.
     */
    private void setStatus(PlaylistManagerState status) {
        this.status = status;

        SharedPreferences sharedPref = this.getSharedPreferences("com.branodor.syubbanulmuslimin.Audio569491.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio569491_PlaylistManager.loadStatus(contextWrapper) == PlaylistManagerState.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistManagerState status = Audio569491_PlaylistManager.loadStatus(contextWrapper);

        return (status == PlaylistManagerState.LOADING) || (status == PlaylistManagerState.EXPANDING);
    }

    /**
     * Reports true for both SAVING and EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistManagerState status = Audio569491_PlaylistManager.loadStatus(contextWrapper);

        return (status == PlaylistManagerState.SAVING) || (status == PlaylistManagerState.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any intent is handled, since every outcome path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is flagged as cancelled only when the status is not SAVING, so a save in
        // progress is left to finish. A pending or running expander is cancelled whatever the
        // status.
        if (status != PlaylistManagerState.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap.
        // An intent with an unrecognised action, including a queued CANCEL, does nothing here.
        if (intent != null) {
            final String action = intent.getAction();

            if ((Audio569491_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so status queries report the
                // request as soon as it starts.
                setStatus(PlaylistManagerState.LOADING);

                String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME");
                // A missing MAX_AGE extra defaults to 86400000 ms. createLoadIntent passes 0 to
                // skip the age check.
                long maxAgeMillis = intent.getLongExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistManagerState.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);

                    // Cancellation overrides a successful load. Even with a playlist in hand, the
                    // current playlist is left unchanged and an error broadcast with
                    // CANCELLED_LOADING is sent.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerState.CANCELLED_LOADING);

                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(Audio569491_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on this success path, which
                            // makes it the input for later EXPAND and SAVE intents.
                            currentPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedIntent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(Audio569491_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers use the status to tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart; a failed open() also reports ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if ((Audio569491_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistManagerState.EXPANDING);

                Playlist playlist = Audio569491_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist. Without
                // one it fails with ERROR_EXPANDING and an error broadcast carrying neither extra.
                if (playlist == null) {
                    setStatus(PlaylistManagerState.ERROR_EXPANDING);

                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // The four resource ids default to 0 when absent and are passed straight to
                    // getStringArray, so callers must supply all of them.
                    int filesResId = intent.getIntExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME");
                    // Saving after expansion is forced off only for an empty filename. A null
                    // filename keeps the extra's value, and then savePlaylist fails with
                    // ERROR_SAVING after the PLAYLIST_EXPANDED broadcast.
                    boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel flagged before expansion stops here and reports the source
                    // playlist's id.
                    if (cancelled) {
                        this.setStatus(PlaylistManagerState.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist before addTracks() so
                                // the built playlist keeps it.
                                playlistExpander.author = playlist.author;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.album = playlist.album;
                                playlistExpander.genre = playlist.genre;

                                expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // The expander may be cancelled from the main thread during the build, so its
                    // flag is checked afterwards. When the flag is set, any built playlist is
                    // discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistManagerState.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // On success the order is: status, AudioService callback, current playlist
                        // update with PLAYLIST_EXPANDED, then the optional save, which moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistManagerState.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(Audio569491_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistManagerState.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
            } else if ((Audio569491_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is current. With none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistManagerState.SAVING);

                String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME");

                savePlaylist(Audio569491_PlaylistManager.getCurrentPlaylist(), filename);
            }
        }
    }

    /*
     * @see Service.onStartCommand(Intent intent, int flags, int startId)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
        // earlier intent, instead of waiting in the queue behind it.
        if (intent != null) {
            String action = intent.getAction();

            if ((Audio569491_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The loader was flagged above whatever the status. onDestroy then cancels any
                // pending or running expander again.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is handed on to IntentService here. onHandleIntent has no
        // branch for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
