/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome as a local broadcast. Every state change goes through
 * setStatus, which also writes it to private SharedPreferences under "STATUS", so the static
 * queries (getStatus, isLoading, isExpanding, isSaving) can read it from any component. The static
 * currentPlaylist links the actions: a successful LOAD stores it, and EXPAND and SAVE read it.
 * EXPAND therefore needs a prior LOAD or a call to setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks between
 * steps.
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

public class Audio569485_PlaylistManager extends IntentService
{
   private static final String ACTION_WITH_PREFIX_LOAD;
   private static final String ACTION_WITH_PREFIX_CANCEL;
   private static final String ACTION_WITH_PREFIX_EXPAND;
   private static final String ACTION_WITH_PREFIX_SAVE;
   /**
    * Only the saved broadcast in savePlaylist is built from this prefix; the other action strings
    * are written out in full in the static block.
    */
   private static final String ACTION_PREFIX = "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.";
   private static final String BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_LOADED;
   private static final String BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_EXPANDED;
   private static final String BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_NOT_LOADED;
   private static final String BROADCAST_ACTION_WITH_PREFIX_ERROR;
   private static final String EXTRA_WITH_PREFIX_FILENAME;
   private static final String EXTRA_WITH_PREFIX_MAX_AGE_MILLISECS;
   private static final String EXTRA_WITH_PREFIX_STATUS;
   private static final String EXTRA_WITH_PREFIX_FILES_RES_ID;
   private static final String EXTRA_WITH_PREFIX_DESCRIPTIONS_RES_ID;
   private static final String EXTRA_WITH_PREFIX_TITLES_RES_ID;
   private static final String EXTRA_WITH_PREFIX_TRACK_TYPES_RES_ID;
   private static final String EXTRA_WITH_PREFIX_PLAYLIST_ID;
   private static final String EXTRA_WITH_PREFIX_SAVE_AFTER_EXPANDING;
   private static final String PREFS_NAME;
   /**
    * Static, so it is shared by every instance of the service and outlives a destroyed service for
    * as long as the process lives.
    */
   private static Playlist currentPlaylist = null;
   private LocalBroadcastManager broadcaster;
   /**
    * Written on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
    * hence volatile.
    */
   private volatile boolean cancelled;
   /**
    * Replaced for each expand so that onStartCommand and onDestroy can cancel the run in progress
    * from another thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * The in-memory copy of the status; broadcastError and the not-loaded broadcast send its name.
    */
   private volatile PlaylistManagerState status = PlaylistManagerState.UNKNOWN;

   /**
    * Unlike the action and broadcast strings, the extra keys use
    * "com.branodor.syubbanulmuslimin.PlaylistManager.extra." and do not start with ACTION_PREFIX.
    */
   static
   {
      ACTION_WITH_PREFIX_LOAD = "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.action.LOAD";
      ACTION_WITH_PREFIX_EXPAND = "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.action.EXPAND";
      ACTION_WITH_PREFIX_SAVE = "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.action.SAVE";
      ACTION_WITH_PREFIX_CANCEL = "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.action.CANCEL";
      EXTRA_WITH_PREFIX_FILENAME = "com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILENAME";
      EXTRA_WITH_PREFIX_MAX_AGE_MILLISECS = "com.branodor.syubbanulmuslimin.PlaylistManager.extra.MAX_AGE_MILLISECS";
      EXTRA_WITH_PREFIX_FILES_RES_ID = "com.branodor.syubbanulmuslimin.PlaylistManager.extra.FILES_RES_ID";
      EXTRA_WITH_PREFIX_TITLES_RES_ID = "com.branodor.syubbanulmuslimin.PlaylistManager.extra.TITLES_RES_ID";
      EXTRA_WITH_PREFIX_DESCRIPTIONS_RES_ID = "com.branodor.syubbanulmuslimin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      EXTRA_WITH_PREFIX_TRACK_TYPES_RES_ID = "com.branodor.syubbanulmuslimin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
      EXTRA_WITH_PREFIX_STATUS = "com.branodor.syubbanulmuslimin.PlaylistManager.extra.STATUS";
      EXTRA_WITH_PREFIX_PLAYLIST_ID = "com.branodor.syubbanulmuslimin.PlaylistManager.extra.PLAYLIST_ID";
      EXTRA_WITH_PREFIX_SAVE_AFTER_EXPANDING = "com.branodor.syubbanulmuslimin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
      PREFS_NAME = "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager";
      BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_LOADED = "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_LOADED";
      BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_EXPANDED = "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
      BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_NOT_LOADED = "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
      BROADCAST_ACTION_WITH_PREFIX_ERROR = "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.ERROR";
   }

   public Audio569485_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super("Audio569485_PlaylistManager");
   }

   /**
    * A max age of 0 switches off the age check in loadPlaylist, so a LOAD built here accepts a
    * file of any age.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_WITH_PREFIX_LOAD, null, context, Audio569485_PlaylistManager.class);
      intent.putExtra(EXTRA_WITH_PREFIX_FILENAME, filename);
      intent.putExtra(EXTRA_WITH_PREFIX_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null when the load is cancelled, fails, is stale or throws. A cancel leaves the status
    * untouched; the other cases set ERROR_LOADING, STALE or NOT_FOUND.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      // Stored in the field before open so that a cancel arriving during the load reaches this
      // loader.
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (this.loader != null)
      {
         try
         {
            // The time is taken before open, so the file's age is measured from the start of the
            // request.
            long currentTime = System.currentTimeMillis();
            this.loader.open(this, filename);
            if (this.loader.hasFailed())
               setStatus(PlaylistManagerState.ERROR_LOADING);
            if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
               return playlist;
            // A positive maximum age rejects files older than that (or dated in the future)
            long playlistAge = currentTime - loader.timestamp;
            // Example: with a max age of 86,400,000 and a file timestamp 3,600,000 ms before
            // currentTime, the age is 3,600,000 and the file is read. A timestamp 5,000 ms in the
            // future gives an age of -5,000, so the status becomes STALE.
            if ((maxAgeMillis <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMillis)))
            {
               playlist = this.loader.readPlaylist(this);
               setStatus(PlaylistManagerState.FRESH);
               // AudioService hears about the playlist here, before onHandleIntent stores it as
               // currentPlaylist and broadcasts.
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
            setStatus(PlaylistManagerState.STALE);
            return null;
         }
         catch (FileNotFoundException e)
         {
            // This catch must stay ahead of the IOException one, because FileNotFoundException is
            // a subclass of IOException and a missing file must report NOT_FOUND.
            setStatus(PlaylistManagerState.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistManagerState.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Reads the persisted value rather than the instance field, so it works without a running
    * service. It returns UNKNOWN when no status has ever been stored.
    */
   static PlaylistManagerState getStatus(ContextWrapper cw)
   {
      PlaylistManagerState status = PlaylistManagerState.UNKNOWN;
      SharedPreferences preferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if ((preferences != null) && (preferences.contains("STATUS")))
      {
         String storedStatus = preferences.getString("STATUS", PlaylistManagerState.UNKNOWN.name());
         // A stored name that matches no PlaylistManagerState constant makes valueOf throw
         // IllegalArgumentException.
         return PlaylistManagerState.valueOf(storedStatus);
      }
      return status;
   }

   public static String getActionPrefix()
   {
      return "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.";
   }

   /**
    * Lets other code supply the playlist that EXPAND and SAVE work on without running a LOAD.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null filename or an empty filename skips the save and ends in ERROR_SAVING
    * with an error broadcast carrying that filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist != null) && (filename != null) && (!"".equals(filename)))
      {
         setStatus(PlaylistManagerState.SAVING);
         // Replaces any loader left from a LOAD. onDestroy leaves this loader running for as long
         // as the status stays SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null)
            return;
         try
         {
            this.loader.save(this, filename);
            setStatus(PlaylistManagerState.SAVED);
            Intent savedIntent = new Intent();
            // The action is
            // "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.broadcast.PLAYLIST_SAVED",
            // which has no constant of its own.
            savedIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_WITH_PREFIX_FILENAME, filename);
            this.broadcaster.sendBroadcast(savedIntent);
            return;
         }
         catch (IOException e)
         {
            // After a failed save, control falls through to the ERROR_SAVING status and the error
            // broadcast below.
            e.printStackTrace();
         }
      }
      setStatus(PlaylistManagerState.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so the stored status is updated before the next broadcast goes
    * out. A receiver that calls getStatus then sees the new state.
    */
   private void setStatus(PlaylistManagerState status)
   {
      this.status = status;
      SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * The STATUS extra is taken from the current field, so callers set the failure status first.
    * Filename and playlist id are added only when they are not null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_WITH_PREFIX_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_WITH_PREFIX_STATUS, this.status.name());
      if (filename != null)
         intent.putExtra(EXTRA_WITH_PREFIX_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_WITH_PREFIX_PLAYLIST_ID, playlistId);
      this.broadcaster.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper cw)
   {
      return getStatus(cw) == PlaylistManagerState.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here, and isSaving counts it as saving too.
    */
   static boolean isLoading(ContextWrapper cw)
   {
      PlaylistManagerState status = getStatus(cw);
      if ((status != PlaylistManagerState.LOADING) && (status != PlaylistManagerState.EXPANDING))
      {
         return false;
      }
      return true;
   }

   static boolean isSaving(ContextWrapper cw)
   {
      PlaylistManagerState status = getStatus(cw);
      if ((status != PlaylistManagerState.SAVING) && (status != PlaylistManagerState.EXPANDING))
      {
         return false;
      }
      return true;
   }

   public void onCreate()
   {
      super.onCreate();
      // Every broadcast uses this instance, so it must exist before onHandleIntent runs. onCreate
      // runs first.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy()
   {
      // A loader that is saving is left alone. A loader that is running or pending for a load is
      // marked CANCELLED through stopReason.
      if (this.status != PlaylistManagerState.SAVING)
         if (this.loader != null)
            if ((this.loader.isRunning()) || (this.loader.isPending()))
               this.loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
      if (this.expander != null)
         if ((this.expander.isRunning()) || (this.expander.isPending()))
            this.expander.cancel();
      super.onDestroy();
   }

   /**
    * IntentService calls this on its worker thread for one intent at a time, in arrival order, and
    * each action returns when it is done.
    */
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_WITH_PREFIX_LOAD.equals(action))
         {
            // Set before the filename is checked, so isLoading reports true for the whole request.
            setStatus(PlaylistManagerState.LOADING);
            String filename = intent.getStringExtra(EXTRA_WITH_PREFIX_FILENAME);
            // Without this extra the maximum age is 24 * 3,600,000 = 86,400,000 ms, one day.
            // createLoadIntent always sends 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_WITH_PREFIX_MAX_AGE_MILLISECS, 24 * 3600000);
            // A missing or empty filename ends the request with ERROR_LOADING and no load attempt.
            if ((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistManagerState.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel can show up in the flag, the loader or the expander. Any of them turns the
            // result into CANCELLED_LOADING, which replaces whatever status loadPlaylist left.
            if ((!(cancelled)) && ((loader == null) || (!loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
            {
               if (playlist != null)
               {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_LOADED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before the broadcast, so receivers that call getCurrentPlaylist get the
                  // new playlist.
                  currentPlaylist = playlist;
                  loadedIntent.putExtra(EXTRA_WITH_PREFIX_FILENAME, filename);
                  loadedIntent.putExtra(EXTRA_WITH_PREFIX_PLAYLIST_ID, playlist.id);
                  this.broadcaster.sendBroadcast(loadedIntent);
               }
               else
               {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction(BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_NOT_LOADED);
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, so the receiver
                  // can tell why nothing was loaded.
                  notLoadedIntent.putExtra(EXTRA_WITH_PREFIX_STATUS, this.status.name());
                  notLoadedIntent.putExtra(EXTRA_WITH_PREFIX_FILENAME, filename);
                  this.broadcaster.sendBroadcast(notLoadedIntent);
               }
            }
            else
            {
               setStatus(PlaylistManagerState.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            return;
         }
         if (ACTION_WITH_PREFIX_EXPAND.equals(action))
         {
            setStatus(PlaylistManagerState.EXPANDING);
            // Without a current playlist the request ends with ERROR_EXPANDING and an error
            // broadcast carrying neither filename nor id.
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
               String playlistId = playlist.id;
               boolean saveAfterExpanding = false;
               // Each id must name a string-array resource, because all four arrays are read and
               // passed to addTracks together.
               int filesResId = intent.getIntExtra(EXTRA_WITH_PREFIX_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_WITH_PREFIX_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_WITH_PREFIX_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_WITH_PREFIX_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_WITH_PREFIX_FILENAME);
               // A null filename passes the empty-string test, so the save flag can be set.
               // savePlaylist then rejects the null name and reports ERROR_SAVING.
               if ((!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_WITH_PREFIX_SAVE_AFTER_EXPANDING, false)))
                  saveAfterExpanding = true;
               Playlist expandedPlaylist;
               // The cancel flag is checked only once here, before any resources are read. Later
               // cancels are seen through the expander.
               if (cancelled)
               {
                  setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // Stored in the field before the tracks are added so that onStartCommand can
                     // cancel this expander while it works.
                     this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                     if (this.expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist takes its icon, seekable, duration and cachable
                        // values from the playlist being expanded.
                        this.expander.icon = playlist.icon;
                        this.expander.seekable = playlist.seekable;
                        this.expander.duration = playlist.duration;
                        this.expander.cachable = playlist.cachable;
                        expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                     else
                     {
                        expandedPlaylist = null;
                     }
                  }
                  else
                  {
                     expandedPlaylist = null;
                  }
               }
               else
               {
                  expandedPlaylist = null;
               }

               // A cancel that arrived while the tracks were being added wins over a built
               // playlist. The result is not stored or broadcast.
               if ((this.expander != null) && (this.expander.isCancelled()))
               {
                  setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
               if (expandedPlaylist != null)
               {
                  setStatus(PlaylistManagerState.EXPANDED);
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction(BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replaces the shared playlist before the broadcast, so a later SAVE or EXPAND
                  // works on the expanded version.
                  currentPlaylist = expandedPlaylist;
                  expandedIntent.putExtra(EXTRA_WITH_PREFIX_PLAYLIST_ID, expandedPlaylist.id);
                  this.broadcaster.sendBroadcast(expandedIntent);
                  if (saveAfterExpanding)
                  {
                     // Runs after the expanded broadcast, so receivers get that broadcast first,
                     // then a saved or error broadcast.
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistManagerState.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
               return;
            }
            setStatus(PlaylistManagerState.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         if (ACTION_WITH_PREFIX_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again itself when its checks pass, so this line covers the
            // case where they fail.
            setStatus(PlaylistManagerState.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_WITH_PREFIX_FILENAME));
            return;
         }
         if (ACTION_WITH_PREFIX_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * This runs on the main thread as each intent arrives, before it is queued. A cancel therefore
    * takes effect while earlier work is still running on the worker thread.
    */
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if ((intent != null) && (ACTION_WITH_PREFIX_CANCEL.equals(intent.getAction())))
      {
         this.cancelled = true;
         if (this.loader != null)
            this.loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
         if (this.expander != null)
            this.expander.cancel();
         stopSelf();
      }
      // CANCEL intents are passed on here as well, so they are queued and reach onHandleIntent,
      // where they do nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
