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
 * Loads, expands and saves the playlist on the IntentService worker thread, one intent at a time.
 * Status is persisted in shared preferences so getStatus and the is* checks work from any context,
 * and results go out as local broadcasts.
 */
public class Audio569485_PlaylistManager extends IntentService
{
   private static final String ACTION_WITH_PREFIX_LOAD;
   private static final String ACTION_WITH_PREFIX_CANCEL;
   private static final String ACTION_WITH_PREFIX_EXPAND;
   private static final String ACTION_WITH_PREFIX_SAVE;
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
    * Shared across instances. It is replaced after a successful load or expand, before the
    * matching broadcast, so receivers calling getCurrentPlaylist see the new playlist.
    */
   private static Playlist currentPlaylist = null;
   private LocalBroadcastManager broadcaster;
   /**
    * Written on the main thread by onStartCommand and read on the worker thread, hence volatile
    * like the loader, expander and status fields.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   private volatile PlaylistManagerState status = PlaylistManagerState.UNKNOWN;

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
      super("Audio569485_PlaylistManager");
   }

   static Intent createLoadIntent(Context paramContext, String paramString)
   {
      Intent localIntent = new Intent(ACTION_WITH_PREFIX_LOAD, null, paramContext, Audio569485_PlaylistManager.class);
      localIntent.putExtra(EXTRA_WITH_PREFIX_FILENAME, paramString);
      // A maximum age of 0 turns off the age check in loadPlaylist, so any saved file is accepted.
      localIntent.putExtra(EXTRA_WITH_PREFIX_MAX_AGE_MILLISECS, 0L);
      return localIntent;
   }

   /**
    * Returns null when the load is cancelled, fails, is stale or throws. A cancel leaves the status
    * untouched; the other cases set ERROR_LOADING, STALE or NOT_FOUND.
    */
   private Playlist loadPlaylist(String paramString, long paramLong)
   {
      this.loader = new Playlist.PlaylistLoader();
      Playlist localPlaylist = null;
      if (this.loader != null)
      {
         try
         {
            // Taken before loading, so age is measured from the start of the load. Example: with a
            // maximum age of 86,400,000 ms, a timestamp 90,000,000 ms earlier gives STALE.
            long l = System.currentTimeMillis();
            this.loader.open(this, paramString);
            if (this.loader.hasFailed())
               setStatus(PlaylistManagerState.ERROR_LOADING);
            if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
               return localPlaylist;
            // A positive maximum age rejects files older than that (or dated in the future)
            long lAge = l - loader.timestamp;
            if ((paramLong <= 0L) || ((lAge >= 0L) && (lAge <= paramLong)))
            {
               localPlaylist = this.loader.readPlaylist(this);
               setStatus(PlaylistManagerState.FRESH);
               AudioService.onPlaylistLoaded(localPlaylist);
               return localPlaylist;
            }
            setStatus(PlaylistManagerState.STALE);
            return null;
         }
         catch (FileNotFoundException localFileNotFoundException)
         {
            setStatus(PlaylistManagerState.NOT_FOUND);
         }
         catch (IOException localIOException)
         {
            localIOException.printStackTrace();
            setStatus(PlaylistManagerState.ERROR_LOADING);
         }
      }
      return localPlaylist;
   }

   static PlaylistManagerState getStatus(ContextWrapper cw)
   {
      PlaylistManagerState localPlaylistStatus = PlaylistManagerState.UNKNOWN;
      SharedPreferences localSharedPreferences = cw.getSharedPreferences(PREFS_NAME, 0);
      if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      {
         String str = localSharedPreferences.getString("STATUS", PlaylistManagerState.UNKNOWN.name());
         // A stored name that matches no PlaylistManagerState constant makes valueOf throw
         // IllegalArgumentException.
         return PlaylistManagerState.valueOf(str);
      }
      return localPlaylistStatus;
   }

   public static String getActionPrefix()
   {
      // Same value as ACTION_PREFIX, so the two must change together.
      return "com.branodor.syubbanulmuslimin.Audio569485.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist paramPlaylist)
   {
      currentPlaylist = paramPlaylist;
   }

   /**
    * Needs a non-null playlist and a non-empty filename. Otherwise, or when the write throws
    * IOException, the status becomes ERROR_SAVING and an error intent goes out with the filename.
    */
   private void savePlaylist(Playlist paramPlaylist, String paramString)
   {
      if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
      {
         setStatus(PlaylistManagerState.SAVING);
         this.loader = new Playlist.PlaylistLoader(paramPlaylist);
         if (this.loader == null)
            return;
         try
         {
            this.loader.save(this, paramString);
            setStatus(PlaylistManagerState.SAVED);
            Intent localIntent = new Intent();
            // Built inline from ACTION_PREFIX with no constant, so receivers must spell it the
            // same way.
            localIntent.setAction(ACTION_PREFIX+"broadcast.PLAYLIST_SAVED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_WITH_PREFIX_FILENAME, paramString);
            this.broadcaster.sendBroadcast(localIntent);
            return;
         }
         catch (IOException localIOException)
         {
            localIOException.printStackTrace();
         }
      }
      setStatus(PlaylistManagerState.ERROR_SAVING);
      broadcastError(paramString, null);
   }

   /**
    * Updates the field first, then commits synchronously, so a getStatus call from another
    * component sees the new value before any broadcast that follows.
    */
   private void setStatus(PlaylistManagerState paramPlaylistStatus)
   {
      this.status = paramPlaylistStatus;
      SharedPreferences localSharedPreferences = getSharedPreferences(PREFS_NAME, 0);
      if (localSharedPreferences != null)
      {
         SharedPreferences.Editor localEditor = localSharedPreferences.edit();
         if (localEditor != null)
         {
            localEditor.putString("STATUS", paramPlaylistStatus.name());
            localEditor.commit();
         }
      }
   }

   /**
    * The current status name is always attached; the filename and playlist id are attached only
    * when non-null.
    */
   private void broadcastError(String paramString1, String paramString2)
   {
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_ACTION_WITH_PREFIX_ERROR);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra(EXTRA_WITH_PREFIX_STATUS, this.status.name());
      if (paramString1 != null)
         localIntent.putExtra(EXTRA_WITH_PREFIX_FILENAME, paramString1);
      if (paramString2 != null)
         localIntent.putExtra(EXTRA_WITH_PREFIX_PLAYLIST_ID, paramString2);
      this.broadcaster.sendBroadcast(localIntent);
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
    * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
    * expand.
    */
   static boolean isLoading(ContextWrapper cw)
   {
      PlaylistManagerState status = getStatus(cw);
      if ((status != PlaylistManagerState.LOADING) && (status != PlaylistManagerState.EXPANDING))
      {
         boolean bool = false;
         return bool;
      }
      return true;
   }

   static boolean isSaving(ContextWrapper cw)
   {
      PlaylistManagerState status = getStatus(cw);
      if ((status != PlaylistManagerState.SAVING) && (status != PlaylistManagerState.EXPANDING))
      {
         boolean bool = false;
         return bool;
      }
      return true;
   }

   public void onCreate()
   {
      super.onCreate();
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A loader that is saving is left running so the save is not stopped. Otherwise an active or
    * pending loader is marked CANCELLED and the expander is cancelled.
    */
   public void onDestroy()
   {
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
    * Intents run here one at a time in arrival order, so a queued CANCEL would arrive too late;
    * see onStartCommand.
    */
   protected void onHandleIntent(Intent paramIntent)
   {
      if (paramIntent != null)
      {
         String str = paramIntent.getAction();
         if (ACTION_WITH_PREFIX_LOAD.equals(str))
         {
            setStatus(PlaylistManagerState.LOADING);
            String str2 = paramIntent.getStringExtra(EXTRA_WITH_PREFIX_FILENAME);
            // Without this extra the maximum age is 24 * 3,600,000 = 86,400,000 ms, one day.
            // createLoadIntent always sends 0.
            long l = paramIntent.getLongExtra(EXTRA_WITH_PREFIX_MAX_AGE_MILLISECS, 24 * 3600000);
            if ((str2 == null) || ("".equals(str2)))
            {
               setStatus(PlaylistManagerState.ERROR_LOADING);
               broadcastError(str2, null);
               return;
            }
            Playlist localPlaylist = loadPlaylist(str2, l);
            // Any of the cancel flag, a cancelled loader or a cancelled expander turns the result
            // into CANCELLED_LOADING, even if a playlist was loaded.
            if ((!(cancelled)) && ((loader == null) || (!loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
            {
               if (localPlaylist != null)
               {
                  Intent localIntent = new Intent();
                  localIntent.setAction(BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_LOADED);
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = localPlaylist;
                  localIntent.putExtra(EXTRA_WITH_PREFIX_FILENAME, str2);
                  localIntent.putExtra(EXTRA_WITH_PREFIX_PLAYLIST_ID, localPlaylist.id);
                  this.broadcaster.sendBroadcast(localIntent);
               }
               else
               {
                  Intent localIntent = new Intent();
                  localIntent.setAction(BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_NOT_LOADED);
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
                  // receivers can tell why nothing loaded.
                  localIntent.putExtra(EXTRA_WITH_PREFIX_STATUS, this.status.name());
                  localIntent.putExtra(EXTRA_WITH_PREFIX_FILENAME, str2);
                  this.broadcaster.sendBroadcast(localIntent);
               }
            }
            else
            {
               setStatus(PlaylistManagerState.CANCELLED_LOADING);
               broadcastError(str2, null);
            }
            return;
         }
         if (ACTION_WITH_PREFIX_EXPAND.equals(str))
         {
            setStatus(PlaylistManagerState.EXPANDING);
            Playlist localPlaylist = currentPlaylist;
            if (localPlaylist != null)
            {
               // Captured before expanding so cancel and error broadcasts name the playlist being
               // expanded.
               String str6 = localPlaylist.id;
               int n = 0;
               // All four array resource ids must be supplied, because the default 0 is not a
               // valid resource id.
               int i = paramIntent.getIntExtra(EXTRA_WITH_PREFIX_FILES_RES_ID, 0);
               int j = paramIntent.getIntExtra(EXTRA_WITH_PREFIX_TITLES_RES_ID, 0);
               int k = paramIntent.getIntExtra(EXTRA_WITH_PREFIX_DESCRIPTIONS_RES_ID, 0);
               int m = paramIntent.getIntExtra(EXTRA_WITH_PREFIX_TRACK_TYPES_RES_ID, 0);
               String str1 = paramIntent.getStringExtra(EXTRA_WITH_PREFIX_FILENAME);
               // A null filename also passes this test; savePlaylist then reports ERROR_SAVING.
               if ((!("".equals(str1))) && (paramIntent.getBooleanExtra(EXTRA_WITH_PREFIX_SAVE_AFTER_EXPANDING, false)))
                  n = 1;
               Playlist localExpanded;
               if (cancelled)
               {
                  setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
                  broadcastError(null, localPlaylist.id);
                  return;
               }
               else if (localPlaylist != null)
               {
                  Resources localResources = getResources();
                  if (localResources != null)
                  {
                     this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
                     if (this.expander != null)
                     {
                        String[] arrayOfFiles = localResources.getStringArray(i);
                        String[] arrayOfTitles = localResources.getStringArray(j);
                        String[] arrayOfDescriptions = localResources.getStringArray(k);
                        String[] arrayOfTrackTypes = localResources.getStringArray(m);
                        Playlist.PlaylistExpander localExpander = this.expander;
                        localExpander.icon = localPlaylist.icon;
                        localExpander.seekable = localPlaylist.seekable;
                        localExpander.duration = localPlaylist.duration;
                        localExpander.cachable = localPlaylist.cachable;
                        localExpanded = localExpander.addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
                     }
                     else
                     {
                        localExpanded = null;
                     }
                  }
                  else
                  {
                     localExpanded = null;
                  }
               }
               else
               {
                  localExpanded = null;
               }

               // Checked after building, so a cancel that arrives mid-expand discards the built
               // playlist.
               if ((this.expander != null) && (this.expander.isCancelled()))
               {
                  setStatus(PlaylistManagerState.CANCELLED_EXPANDING);
                  broadcastError(null, str6);
                  return;
               }
               if (localExpanded != null)
               {
                  setStatus(PlaylistManagerState.EXPANDED);
                  AudioService.onPlaylistExpanded(localExpanded);
                  Intent localIntent = new Intent();
                  localIntent.setAction(BROADCAST_ACTION_WITH_PREFIX_PLAYLIST_EXPANDED);
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replaced before the broadcast so receivers reading getCurrentPlaylist get the
                  // expanded one. Saving, if requested, happens only after.
                  currentPlaylist = localExpanded;
                  localIntent.putExtra(EXTRA_WITH_PREFIX_PLAYLIST_ID, localExpanded.id);
                  this.broadcaster.sendBroadcast(localIntent);
                  if (n != 0)
                  {
                     savePlaylist(localExpanded, str1);
                  }
               }
               else
               {
                  setStatus(PlaylistManagerState.ERROR_EXPANDING);
                  broadcastError(null, str6);
               }
               return;
            }
            // With no current playlist to expand, the error broadcast carries neither filename nor
            // id.
            setStatus(PlaylistManagerState.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }
         if (ACTION_WITH_PREFIX_SAVE.equals(str))
         {
            setStatus(PlaylistManagerState.SAVING);
            // A null current playlist or a missing filename ends as ERROR_SAVING in savePlaylist.
            savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_WITH_PREFIX_FILENAME));
            return;
         }
         if (ACTION_WITH_PREFIX_CANCEL.equals(str))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
   {
      // Handled here on the main thread instead of in the queue, so a running load or expand stops
      // now. The intent is still passed on and later reaches onHandleIntent as a no-op.
      if ((paramIntent != null) && (ACTION_WITH_PREFIX_CANCEL.equals(paramIntent.getAction())))
      {
         this.cancelled = true;
         if (this.loader != null)
            this.loader.stopReason = Playlist.PlaylistLoader.StopReason.CANCELLED;
         if (this.expander != null)
            this.expander.cancel();
         stopSelf();
      }
      return super.onStartCommand(paramIntent, paramInt1, paramInt2);
   }
}
