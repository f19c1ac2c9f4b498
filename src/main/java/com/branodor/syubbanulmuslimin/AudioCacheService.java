/*
 * Keeps the download cache for audio files: one AudioCacheMap for the current cache file, plus a
 * static registry that hands maps to helper services by filename. Requests arrive as start intents
 * in onStartCommand or as AudioCacheController calls through the binder. The work is done by
 * starting FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, whose local
 * broadcasts come back to four inner receivers that update the map and re-broadcast under
 * AudioCache actions. loadingFile and savingFile stop a second load or save of the same file while
 * one is in flight, and pendingDownloads with activeDownloads keep the service in the foreground
 * until the last download ends. Each status change stamps lastChangeTime, and a save runs when it
 * is newer than lastSaveTime.
 */
package com.branodor.syubbanulmuslimin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio download cache, starts downloads and relays
 * their state as local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheController {

  /**
   * Registry of maps by cache filename, shared by every instance in the process and created on
   * first put. A ConcurrentHashMap rejects null keys and values, which is why putCacheMap filters
   * them.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Ignores a null or empty key. A null value removes the entry rather than storing it, so after
   * putCacheMap("a", null) getCacheMap("a") returns null.
   */
  public static void putCacheMap(String key, AudioCacheMap value) {
    if (key == null || key.length() <= 0)
      return;
    if (cacheMaps == null)
      cacheMaps = new ConcurrentHashMap<>();
    if (value != null)
      cacheMaps.put(key, value);
    else
      cacheMaps.remove(key);
  }

  /**
   * Returns null for an empty key, before any map was ever registered, or when nothing is stored
   * under the key.
   */
  public static AudioCacheMap getCacheMap(String key) {
    if (key == null || key.length() <= 0 || cacheMaps == null)
      return null;
    return cacheMaps.get(key);
  }

  /**
   * Filename handed to AudioCacheLoader whose result has not arrived yet, "" when none. loadFile
   * uses it to drop repeat requests, and the loader receiver uses it to ignore results for other
   * files.
   */
  private String loadingFile;
  /**
   * Filename handed to AudioCacheSaver whose result has not arrived yet, "" when none. It is
   * checked the same way by startSaver and the saver receiver.
   */
  private String savingFile;
  /**
   * Cache file whose entries cacheMap holds, "" until switchCurrentFile or openCache sets it.
   * Download requests carry it so the receivers can tell which file a result belongs to.
   */
  private String currentFile = "";
  /**
   * File to load once the running save ends. Each saver outcome loads it and clears it, and
   * loadFile clears it when it loads that name itself.
   */
  private String pendingFile = "";
  private AudioCacheStatusListener statusListener;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Keys of downloads this service is tracking. It is null rather than empty, because every
   * removal that empties it also drops the set.
   */
  private Set<String> pendingDownloads;
  /**
   * Count of downloads that keep the service in the foreground. It is clamped at zero, and
   * reaching zero triggers a save and stopForeground.
   */
  private int activeDownloads;
  /**
   * lastChangeTime and lastSaveTime are wall-clock stamps compared by isChangedSinceSave.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Receives the outcome of deletions the map performs itself and turns it into a DELETED
   * broadcast or an ERROR broadcast with a localized message.
   */
  private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener() {
    @Override
    public void onDelete(String key, String path, boolean success) {
      if (success)
        broadcastDeleted(key, path);
      else
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Replaced in onCreate if null or EMPTY, switched by openCache and the loader receiver, and set
   * to null in onDestroy.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  /**
   * Every item status change marks the cache as changed, so the next persistIfChanged writes it.
   * It then broadcasts STATUS_CHANGE with the enum name and key, and then informs the optional
   * outside listener.
   */
  private AudioCacheController.AudioCacheStatusListener itemListener = new AudioCacheController.AudioCacheStatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.branodor.syubbanulmuslimin.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.branodor.syubbanulmuslimin.extra.STATUS", status.name());
      intent.putExtra("com.branodor.syubbanulmuslimin.extra.FILE", key);
      localBroadcastManager.sendBroadcast(intent);
      if (statusListener != null)
        statusListener.onStatusChanged(key, status);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set first, because the receivers below are registered through it and every broadcast
    // in this class is sent through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // ConnectivityChecker gets the application context here. Its isOnline result gates
    // startDownload and deleteCached.
    ConnectivityChecker.context = getApplicationContext();
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // From API 26 on, a notification must name an existing channel. This creates "audio_cache",
    // which getNotificationBuilder uses: low importance, no lights, vibration or badge, and hidden
    // on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // A map left null or set to the EMPTY placeholder is replaced by a fresh one, so the setters
    // below always have a real map to act on.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      cacheMap = new AudioCacheMap(mapListener);
    cacheMap.statusListener = itemListener;
    // Each null check registers that receiver only once. The filters must list every action the
    // matching onReceive branches on, or those broadcasts never arrive.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.branodor.syubbanulmuslimin.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.branodor.syubbanulmuslimin.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.branodor.syubbanulmuslimin.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.branodor.syubbanulmuslimin.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.branodor.syubbanulmuslimin.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.branodor.syubbanulmuslimin.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.branodor.syubbanulmuslimin.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.branodor.syubbanulmuslimin.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, filter);
      // Starts with no save in flight, so the first startSaver for any named file goes ahead.
      savingFile = "";
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, filter);
      // Starts with no load in flight, so the first loadFile for any named file goes ahead.
      loadingFile = "";
    }
    // The updater reports downloads that were forwarded to other cache files.
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.branodor.syubbanulmuslimin.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.branodor.syubbanulmuslimin.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.branodor.syubbanulmuslimin.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the intent action. START and SET_ITEM have empty branches, so they only make
    // sure the service is running.
    String action = intent.getAction();
    if (action.equals("com.branodor.syubbanulmuslimin.AudioCache.action.START")) {
    } else if (action.equals("com.branodor.syubbanulmuslimin.AudioCache.action.SAVE_CACHE")) {
      // Uses the FILENAME extra, or currentFile when the extra is missing or empty. With neither,
      // filename stays empty and startSaver ignores the call.
      String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FILENAME");
      if (filename != null && filename.length() > 0) {
      } else if (currentFile != null && currentFile.length() > 0)
        filename = currentFile;
      // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last SAVED
      // result. Otherwise it is saved unconditionally.
      if (intent.getBooleanExtra("com.branodor.syubbanulmuslimin.extra.ONLY_IF_CHANGED", false)) { // save only if changed
        if (isChangedSinceSave())
          saveCache(filename);
      } else
        saveCache(filename);
    } else if (action.equals("com.branodor.syubbanulmuslimin.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0)
          filename = currentFile;
      }
      // A null or empty name makes loadFile return without starting anything.
      loadFile(filename);
    } else if (action.equals("com.branodor.syubbanulmuslimin.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.branodor.syubbanulmuslimin.AudioCache.action.DOWNLOAD")) {
      // The source URI doubles as the cache key. OVERWRITE skips the already-cached shortcut in
      // startDownload, and the AUTOPLAY pending intent is sent once the file is downloaded.
      String key = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI");
      boolean forced = intent.getBooleanExtra("com.branodor.syubbanulmuslimin.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY_INTENT");
      startDownload(key, forced, autoplay, autoplayIntent);
    } else if (action.equals("com.branodor.syubbanulmuslimin.AudioCache.action.DELETE")) {
      String key = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI");
      deleteCached(key);
    }
    // The service is not restarted with a null intent if the system kills it.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the framework call onRebind for later clients instead of onBind.
    return true;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder holding this service as the controller.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before anything else, so helper results that arrive during
    // teardown no longer touch this instance.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Must run while cacheMap is still set. The saver reads the map from the static registry, so
    // it can finish after this service is gone.
    persistIfChanged();

    // The map may stay in cacheMaps after this, so its listeners are detached and it no longer
    // calls back into a destroyed service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.mapListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Starts a save of the current file only if something changed since the last completed save. An
   * empty currentFile makes startSaver return.
   */
  private void persistIfChanged() {
    if (isChangedSinceSave()) {
      startSaver(currentFile, cacheMap);
    }
  }

  /**
   * Flags the cache file in private preferences as "notfound_" plus its name. mergeAndDelete reads
   * the flag and never reloads that file again. apply writes asynchronously.
   */
  private static void markNotFound(Context context, String key) {
    if (key == null || key.length() <= 0)
      return;
    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (prefs == null)
      return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      editor.putBoolean("notfound_" + key, true);
      editor.apply();
    }
  }

  /**
   * Skips an empty filename, a null map, or a save of the same file already in flight.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile))
      return;
    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
    // The saver intent carries only the filename, so the map is published in the registry under
    // that name first. savingFile is set before the start so a repeat call is dropped.
    putCacheMap(filename, map);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.FILENAME", filename);
    savingFile = filename;
    // ContextCompat uses startForegroundService on API 26 and later and plain startService before
    // that.
    ContextCompat.startForegroundService(AudioCacheService.this, intent);
  }

  /**
   * If no map is registered for the file, a new empty map becomes current, is registered and is
   * loaded, and the loader's LOADED broadcast later calls back here with merge. If a map is
   * registered, it is adopted with this service's listeners, and with merge the map in use is
   * merged into it first. Either way the file becomes current.
   */
  private void openCache(String filename, boolean merge) {
    AudioCacheMap newCacheMap = getCacheMap(filename);
    if (newCacheMap == null) {
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = itemListener;
      putCacheMap(filename, cacheMap);
      loadFile(filename);
    } else {
      newCacheMap.mapListener = mapListener;
      newCacheMap.statusListener = itemListener;
      if (merge && cacheMap != null && newCacheMap != cacheMap)
        newCacheMap.merge(cacheMap);
      cacheMap = newCacheMap;
    }
    currentFile = filename;
  }

  private boolean isChangedSinceSave() {
    // For example, a change at 1000 ms and a save at 900 ms gives true. A SAVED result at 1200 ms
    // then makes it false until the next change.
    return lastChangeTime > lastSaveTime;
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and reused. Callers set the content text and progress before each build, and
    // setOnlyAlertOnce keeps those updates from alerting again.
    if (notificationBuilder == null)
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    return notificationBuilder;
  }

  private void saveCache(String filename) {
    startSaver(filename, cacheMap);
  }

  /**
   * Set in onCreate. Sending through it keeps every broadcast inside this app's process.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Generic error with an empty FILE extra and no message, used when a load, save or download
   * fails without text.
   */
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.branodor.syubbanulmuslimin.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Error tied to one key, with a message ready to display.
   */
  void broadcastErrorMessage(String key, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.branodor.syubbanulmuslimin.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.FILE", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.branodor.syubbanulmuslimin.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.branodor.syubbanulmuslimin.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Set semantics make adding the same URL twice harmless.
   */
  private void addPending(String fromUrl) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUrl);
  }

  /**
   * Sent for both direct downloads and downloads the updater recorded in another cache file.
   */
  void broadcastDownloaded(String fromUrl, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.branodor.syubbanulmuslimin.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI", fromUrl);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastDeleted(String fromUrl, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.branodor.syubbanulmuslimin.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI", fromUrl);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  boolean isPending(String fromUrl) {
    // Null-safe: false when no downloads are tracked or the URL is null.
    return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
  }

  void loadFile(String filename) {
    // Ignores an empty name or a load of the file already loading. loadingFile is set before the
    // start, so a second call made before the result arrives is dropped.
    if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
      return;
    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.FILENAME", filename);
    loadingFile = filename;
    AudioCacheService.this.startService(intent);
    // A queued load for the same file is now covered by this one.
    if (filename.equals(pendingFile))
      pendingFile = "";
  }

  /**
   * The three setters below delegate to the current map and do nothing when there is none.
   */
  @Override
  public void setStatus(String key, CacheItem.CacheItemStatus status) {
    if (cacheMap != null)
      cacheMap.setStatus(key, status);
  }

  @Override
  public void setProgress(String key, int percent) {
    if (cacheMap != null)
      cacheMap.setProgress(key, percent);
  }

  @Override
  public void setPinned(String key, boolean pinned) {
    if (cacheMap != null)
      cacheMap.setPinned(key, pinned);
  }

  @Override
  public void switchCurrentFile(String filename) {
    // Switching to the current file does nothing.
    if (filename.length() <= 0)
      return;
    if (cacheMap != null) {
      if (filename.equals(currentFile))
        return;
      // The old map is registered under its own name and saved before the new file opens, so it
      // can be adopted again if that file comes back.
      if (currentFile != null && currentFile.length() > 0) {
        putCacheMap(currentFile, cacheMap);
        saveCache(currentFile);
      } else {
        // With no file chosen yet, the entries gathered so far are merged into the opened file's
        // map instead of being dropped. For example, a download made before any switch survives
        // switching to "a".
        openCache(filename, true);
        return;
      }
    }
    // Reached when the old map was saved or there was no map, so nothing is merged.
    openCache(filename, false);
  }

  @Override
  public boolean download(String key) {
    // A plain download: no overwrite, no autoplay.
    return startDownload(key, false, false, null);
  }

  /**
   * Returns true if the key is already tracked, if the file is already cached and present (unless
   * forced), or if a download was started. Returns false with no map, an empty key, or while
   * offline.
   */
  public boolean startDownload(String key, boolean forced, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPending(key))
      return true;
    if (cacheMap != null && key != null && key.length() > 0) {
      // A cached key whose file is gone on disk falls through and is downloaded again.
      if (!forced && cacheMap.isCached(key)) {
        String filePath = cacheMap.getFilePath(key);
        if (new File(filePath).exists()) {
          // Status goes back to NONE and listeners get ALREADY_IN_CACHE with the existing path
          // instead of a download.
          cacheMap.setStatus(key, CacheItem.CacheItemStatus.NONE);
          Intent intent = new Intent();
          intent.setAction("com.branodor.syubbanulmuslimin.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI", key);
          intent.putExtra("com.branodor.syubbanulmuslimin.extra.TO_PATH", filePath);
          localBroadcastManager.sendBroadcast(intent);
          return true;
        }
      }
      if (!ConnectivityChecker.isOnline())
        return false;
      // The item is QUEUED, the cache directory is created if missing, and a fresh path is
      // assigned before the downloader is started with it.
      cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
      File dirs = new File(cacheMap.getCacheDir());
      dirs.mkdirs();
      String filePath = cacheMap.createFilePath(key);
      cacheMap.setPath(key, filePath);
      Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
      downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI", key);
      downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.TO_PATH", cacheMap.getFilePath(key));
      downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.ACCEPT_HEADER", "audio/*");
      downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY", autoplay);
      // The downloader echoes this filename in its broadcasts, which lets FileDownloaderReceiver
      // tell results for the current file from results for a file switched away from.
      downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.AUDIO_CACHE_FILENAME", currentFile);
      downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null)
        downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY_INTENT", autoplayIntent);
      downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.OVERWRITE", false);
      ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
      unacceptableMimeTypes.add("text/html");
      downloadIntent.putStringArrayListExtra("com.branodor.syubbanulmuslimin.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
      Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();
      // Each request that starts the downloader raises the counter here. The receivers lower it
      // again when a download ends as DOWNLOADED, CANCELLED or ERROR, directly or through the
      // updater.
      activeDownloads ++;
      // Each start reposts the same notification id, so a single notification stands for all
      // running downloads.
      startForeground(R.id.audio_download_notification, notification);
      AudioCacheService.this.startService(downloadIntent);
      // The key is tracked only after the downloader was started. Repeat calls then return early
      // at isPending.
      addPending(key);
      return true;
    }
    return false;
  }

  @Override
  public void cancelDownload(String key) {
    // Only a QUEUED or DOWNLOADING item can be cancelled. The status is left alone here and
    // changes when FileDownloader broadcasts CANCELLED.
    if (cacheMap == null)
      return;
    if (key == null || key.length() <= 0)
      return;
    CacheItem.CacheItemStatus status = cacheMap.getStatus(key);
    if (status != CacheItem.CacheItemStatus.QUEUED
      && status != CacheItem.CacheItemStatus.DOWNLOADING)
      return;
    Intent downloadIntent = new Intent("com.branodor.syubbanulmuslimin.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
    downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI", key);
    downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.TIMESTAMP", System.currentTimeMillis());
    downloadIntent.putExtra("com.branodor.syubbanulmuslimin.extra.AUDIO_CACHE_FILENAME", currentFile);
    AudioCacheService.this.startService(downloadIntent);

  }

  @Override
  public boolean deleteCached(final String key) {
    // Returns false with no map, an empty key, while offline, or for an item that is not cached.
    // It returns true once the delete is done or started.
    if (cacheMap == null)
      return false;
    if (key == null || key.length() <= 0)
      return false;
    if (!ConnectivityChecker.isOnline())
      return false;
    if (!cacheMap.isCached(key))
      return false;
    final String filePath = cacheMap.getFilePath(key);
    // A cached item without a path counts as deleted, and its state is left untouched.
    if (filePath == null || filePath.length() <= 0)
      return true;
    // If the file is already gone, the item is unpinned and set NONE at once, with no DELETED
    // broadcast.
    if (!new File(filePath).exists()) {
      cacheMap.setPinned(key, false);
      cacheMap.setStatus(key, CacheItem.CacheItemStatus.NONE);
      return true;
    }
    // The delete runs asynchronously. On success the callback unpins the item, resets it to NONE
    // and broadcasts DELETED. On failure it broadcasts an error with the path.
    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
      @Override
      public void onResult(boolean success) {
        if (success) {
          cacheMap.setPinned(key, false);
          cacheMap.setStatus(key, CacheItem.CacheItemStatus.NONE);
          broadcastDeleted(key, filePath);
        } else
          broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
      }
    });
    deleteFileTask.execute(filePath);
    return true;
  }

  @Override
  public CacheItem getCacheItem(String key) {
    // With no map, the lookups below answer CacheItem.empty(), false, false and "".
    if (cacheMap != null)
      return cacheMap.getItem(key);
    return CacheItem.empty();
  }

  @Override
  public boolean hasEntry(String key) {
    if (cacheMap != null)
      return cacheMap.hasEntry(key);
    return false;
  }

  @Override
  public boolean isCached(String key) {
    if (cacheMap != null)
      return cacheMap.isCached(key);
    return false;
  }

  @Override
  public String getFilePath(String key) {
    if (cacheMap != null)
      return cacheMap.getFilePath(key);
    return "";
  }

  /**
   * Asks the loader to load another cache file and fold it into the current one. Flagged files and
   * the current file are skipped, and the result is handled by the MERGE_AND_DELETE branches of
   * AudioCacheLoaderReceiver.
   */
  public void mergeAndDelete(String filename) {
    if (filename.length() <= 0)
      return;
    boolean notFound = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null)
        notFound = prefs.getBoolean("notfound_" + filename, false);
    }
    if (notFound || filename.equals(currentFile))
      return;
    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.FILENAME", filename);
    intent.putExtra("com.branodor.syubbanulmuslimin.extra.MERGE_AND_DELETE", true);
    AudioCacheService.this.startService(intent);
  }

  /**
   * A downloader broadcast acts on the current map when its AUDIO_CACHE_FILENAME is the current
   * file, or when the current map already has an entry for the URL. Otherwise it is ignored,
   * except that DOWNLOADED is forwarded to the updater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String theirFile = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentFile = theirFile != null && theirFile.equals(currentFile);
      // Marks the item DOWNLOADING and tracks it, which also covers downloads started before a
      // file switch, then relays the event as an AudioCache broadcast.
      if ("com.branodor.syubbanulmuslimin.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUrl = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI");
        if (fromUrl == null || fromUrl.length() <= 0)
          return;
        if (!isCurrentFile && !cacheMap.hasEntry(fromUrl))
          return;
        String toPath = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.TO_PATH");
        cacheMap.setStatus(fromUrl, CacheItem.CacheItemStatus.DOWNLOADING);
        addPending(fromUrl);
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.branodor.syubbanulmuslimin.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI", fromUrl);
        downloadingIntent.putExtra("com.branodor.syubbanulmuslimin.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
      }
      if ("com.branodor.syubbanulmuslimin.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI");
        if (fromUrl == null || fromUrl.length() <= 0)
          return;
        if (isCurrentFile || cacheMap.hasEntry(fromUrl)) {
          String toPath = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.TO_PATH");
          // A finished download is pinned and marked DOWNLOADED. The autoplay intent is fired only
          // if the caller asked for it, and a cancelled PendingIntent is ignored.
          cacheMap.setPinned(fromUrl, true);
          cacheMap.setStatus(fromUrl, CacheItem.CacheItemStatus.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // Must be computed before the key leaves pendingDownloads, because isPending is false
          // afterwards.
          boolean spending = isCurrentFile || isPending(fromUrl);
          if (pendingDownloads != null) {
            pendingDownloads.remove(fromUrl);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          broadcastDownloaded(fromUrl, toPath);
          // The last tracked download to end saves the changed map and leaves the foreground,
          // removing the notification.
          if (spending) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              persistIfChanged();
              stopForeground(true);
            }
          }
        }
        // A download can update the current map above and still be forwarded here when it was
        // requested for another file.
        if (!isCurrentFile) {
          // the download belongs to another cache file, so let the updater record it there
          String toPath = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.TO_PATH");
          // All of file, key and path must be non-empty, or nothing is forwarded.
          if (theirFile != null && !theirFile.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && toPath != null && !toPath.isEmpty()) {
            // The updater gets the downloader's extras unchanged, plus its own filename, key and
            // path extras, and reports back through AudioCacheUpdaterReceiver.
            Intent theirIntent = new Intent("com.branodor.syubbanulmuslimin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null)
              theirIntent.putExtras(intent.getExtras());
            theirIntent.putExtra("com.branodor.syubbanulmuslimin.extra.AUDIO_CACHE_FILENAME", theirFile);
            theirIntent.putExtra("com.branodor.syubbanulmuslimin.extra.KEY", fromUrl);
            theirIntent.putExtra("com.branodor.syubbanulmuslimin.extra.PATH", toPath);
            ContextCompat.startForegroundService(AudioCacheService.this, theirIntent);
          }
        }
      } else if ("com.branodor.syubbanulmuslimin.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUrl = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI");
        if (fromUrl == null || fromUrl.length() <= 0)
          return;
        if (isCurrentFile || cacheMap.hasEntry(fromUrl)) {
          long current = intent.getLongExtra("com.branodor.syubbanulmuslimin.extra.PROGRESS_BYTES", 0);
          long max = intent.getLongExtra("com.branodor.syubbanulmuslimin.extra.TOTAL_BYTES", 0);
          String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.TO_PATH");
          if (filename == null)
            filename = "";
          // The notification shows only the last path segment. For example, "/files/cache/a1.mp3"
          // gives "a1.mp3", and a backslash is tried when there is no slash.
          int lastIndex = filename.lastIndexOf('/');
          if (lastIndex < 0)
            lastIndex = filename.lastIndexOf('\\');
          if (lastIndex >= 0)
            filename = filename.substring(lastIndex + 1);
          Notification notification = getNotificationBuilder()
            .setContentText(filename)
            .setProgress((int) max, (int) current, false)
            .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.branodor.syubbanulmuslimin.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI");
        if (fromUrl == null || fromUrl.length() <= 0)
          return;
        if (isCurrentFile || cacheMap.hasEntry(fromUrl)) {
          // CANCELLED and ERROR release tracking and the counter like DOWNLOADED, but without
          // pinning.
          cacheMap.setStatus(fromUrl, CacheItem.CacheItemStatus.CANCELLED);
          boolean spending = isCurrentFile || isPending(fromUrl);
          if (spending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUrl);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              persistIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.branodor.syubbanulmuslimin.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUrl = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FROM_URI");
        if (fromUrl == null || fromUrl.length() <= 0)
          return;
        if (isCurrentFile || cacheMap.hasEntry(fromUrl)) {
          cacheMap.setStatus(fromUrl, CacheItem.CacheItemStatus.ERROR);
          String errorMessage = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.ERROR_MESSAGE");
          // Relays the downloader's message when it has one, and a generic error otherwise.
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.branodor.syubbanulmuslimin.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.branodor.syubbanulmuslimin.extra.ERROR_MESSAGE", errorMessage);
            errorIntent.putExtra("com.branodor.syubbanulmuslimin.extra.FILE", fromUrl);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else
            broadcastError();
          boolean spending = isCurrentFile || isPending(fromUrl);
          if (spending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUrl);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              persistIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // LOADED has three cases: a merge-and-delete result, the current file, or a load of another
      // file that only clears loadingFile.
      if ("com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FILENAME");
        if (filename == null || filename.length() <= 0)
          return;
        boolean mergeAndDelete = intent.getBooleanExtra("com.branodor.syubbanulmuslimin.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          boolean deleted = false;
          // Acts only if the loader registered a map for a file other than the current one. The
          // current map is merged into that map, which then becomes current and is registered
          // under currentFile.
          if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap newMap = getCacheMap(filename);
            if (newMap != null) {
              newMap.mapListener = mapListener;
              newMap.statusListener = itemListener;
              if (newMap != cacheMap && cacheMap != null)
                newMap.merge(cacheMap);
              cacheMap = newMap;
              putCacheMap(currentFile, cacheMap);
              // The source file is looked up in the app's private files directory and deleted in
              // the background without reporting the outcome. It is then flagged and unregistered
              // so it is not merged again.
              final File fileToDelete = getFileStreamPath(filename);
              final String pathToDelete = fileToDelete.getAbsolutePath();
              if (fileToDelete.exists()) {
                DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                  @Override
                  public void onResult(boolean success) {
                  }
                });
                deleteFileTask.execute(pathToDelete);
              }
              markNotFound(AudioCacheService.this, filename);
              if (filename != null && filename.length() > 0 && cacheMaps != null)
                cacheMaps.remove(filename);
              deleted = true;
            }
          }
          // The change stamp makes the next persistIfChanged write the merged map under the
          // current file.
          if (deleted) {
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
        } else if (filename.equals(currentFile)) {
          // Adopts the map the load registered and merges the placeholder map openCache created
          // meanwhile, so changes made during the load are kept.
          openCache(filename, true);
          if (filename.equals(pendingFile))
            pendingFile = "";
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(filename);
          loadingFile = "";
        } else if (filename.equals(loadingFile)) {
          // Another file's map is registered by the loader itself; only its load ends here.
          loadingFile = "";
        }
      } else if ("com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FILENAME");
        // CANCELLED, FILE_NOT_FOUND and ERROR are ignored unless they match the load in flight,
        // and they clear loadingFile only then.
        if (filename == null || !filename.equals(loadingFile))
          return;
        broadcastCancelled(filename);
        loadingFile = "";
      } else if ("com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.branodor.syubbanulmuslimin.extra.MERGE_AND_DELETE", false);
        // A missing merge source is flagged so mergeAndDelete skips it from then on, without an
        // error broadcast.
        if (mergeAndDelete)
          markNotFound(AudioCacheService.this, filename);
        else {
          if (filename == null || !filename.equals(loadingFile))
            return;
          broadcastError();
          loadingFile = "";
        }
      } else if ("com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FILENAME");
        // Merge-and-delete failures are dropped silently.
        if (intent.getBooleanExtra("com.branodor.syubbanulmuslimin.extra.MERGE_AND_DELETE", false))
          return;
        if (filename == null || !filename.equals(loadingFile))
          return;
        broadcastError();
        loadingFile = "";
      }
    }
  }

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // All three outcomes must match the save in flight. Each clears savingFile, then loads
      // pendingFile if one was queued.
      if ("com.branodor.syubbanulmuslimin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FILENAME");
        if (filename == null || !filename.equals(savingFile))
          return;
        // Only a completed save advances lastSaveTime. After CANCELLED or ERROR the map still
        // counts as changed and is saved again later.
        lastSaveTime = System.currentTimeMillis();
        broadcastSaved(filename);
        savingFile = "";
        if (pendingFile != null && pendingFile.length() > 0) {
          loadFile(pendingFile);
          pendingFile = "";
        }
      } else if ("com.branodor.syubbanulmuslimin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FILENAME");
        if (filename == null || !filename.equals(savingFile))
          return;
        broadcastCancelled(filename);
        savingFile = "";
        if (pendingFile != null && pendingFile.length() > 0) {
          loadFile(pendingFile);
          pendingFile = "";
        }
      } else if ("com.branodor.syubbanulmuslimin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FILENAME");
        if (filename == null || !filename.equals(savingFile))
          return;
        broadcastError();
        savingFile = "";
        if (pendingFile != null && pendingFile.length() > 0) {
          loadFile(pendingFile);
          pendingFile = "";
        }
      }
    }

    /**
     * Reports the saved filename to listeners.
     */
    private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.branodor.syubbanulmuslimin.AudioCache.broadcast.SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.branodor.syubbanulmuslimin.extra.FILENAME", filename);
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The updater recorded a download in another cache file. The autoplay intent is fired here,
      // because this service never saw a DOWNLOADED broadcast it acted on.
      if ("com.branodor.syubbanulmuslimin.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.KEY");
        if (key != null && key.length() > 0) {
          String filePath = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.branodor.syubbanulmuslimin.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // A tracked key also releases the counter. An untracked one only gets the DOWNLOADED
          // broadcast.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(key, filePath);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              persistIfChanged();
              stopForeground(true);
            }
            return;
          }
          broadcastDownloaded(key, filePath);
        }
      } else if ("com.branodor.syubbanulmuslimin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.KEY");
        if (key == null || key.length() <= 0)
          return;
        if (isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            persistIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.branodor.syubbanulmuslimin.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.KEY");
        if (key == null || key.length() <= 0)
          return;
        if (isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            persistIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
}
