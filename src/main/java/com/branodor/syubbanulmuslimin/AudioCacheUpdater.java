/*
 * Adds one finished download to a named cache file on the IntentService worker thread. It prefers
 * the map AudioCacheService already holds for that file, falls back to reading the file, and
 * starts a new map when the file does not exist yet. The result is written with
 * AudioCacheSaver.save and reported through AudioCacheLoader.broadcast.
 */
package com.branodor.syubbanulmuslimin;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED,
 * extras AUDIO_CACHE_FILENAME, KEY and PATH): the file's map, the registered one or else the one
 * read from the file (a new map when there is no file), gets KEY at PATH pinned and DOWNLOADED and
 * is saved. Answers SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT ...). Started as a foreground service, so each start puts up its own
 * notification.
 */
public class AudioCacheUpdater extends IntentService {

  public static final String BROADCAST_SAVED = "com.branodor.syubbanulmuslimin.AudioCacheUpdater.broadcast.SAVED";
  public static final String BROADCAST_CANCELLED = "com.branodor.syubbanulmuslimin.AudioCacheUpdater.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR = "com.branodor.syubbanulmuslimin.AudioCacheUpdater.broadcast.ERROR";

  /** Set when the service is destroyed; an update not yet written then answers CANCELLED. */
  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Shares the saver's notification but posts it under its own id.
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.KEY");
    String path = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.PATH");
    try {
      // A registered map is changed in place, so whoever holds it sees the new entry without
      // reloading.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        try {
          map = AudioCacheLoader.load(this, filename);
        } catch (FileNotFoundException e) {
          // Recording a first download for a file that was never saved creates that file.
          map = new AudioCacheMap(null);
        }
      }
      // Checked after loading and before any change, so a cancelled update leaves both the map and
      // the file as they were.
      if (cancelled) {
        AudioCacheLoader.broadcast(this, BROADCAST_CANCELLED, intent);
        return;
      }
      map.setPath(key, path);
      map.setPinned(key, true);
      // The status is set last, so a map listener hears DOWNLOADED only once the path and pin are
      // in place.
      map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
      AudioCacheSaver.save(this, filename, map);
    } catch (IOException e) {
      e.printStackTrace();
      AudioCacheLoader.broadcast(this, BROADCAST_ERROR, intent);
      return;
    }
    AudioCacheLoader.broadcast(this, BROADCAST_SAVED, intent);
  }
}
