/*
 * Writes a registered cache map to the app's private storage on the IntentService worker thread,
 * keeping file writes off the main thread. Each start first makes the service foreground, then
 * queues the request. Requests are written one at a time, and each ends in a local broadcast sent
 * through AudioCacheLoader.broadcast, which keeps the request's extras on the answer.
 */
package com.branodor.syubbanulmuslimin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under extra FILENAME to the app's
 * private file of that name and answers SAVED, CANCELLED or ERROR with the request's extras. It is
 * started as a foreground service, so each start puts up its own notification.
 */
public class AudioCacheSaver extends IntentService {

  public static final String BROADCAST_SAVED = "com.branodor.syubbanulmuslimin.AudioCacheSaver.broadcast.SAVED";
  public static final String BROADCAST_CANCELLED = "com.branodor.syubbanulmuslimin.AudioCacheSaver.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR = "com.branodor.syubbanulmuslimin.AudioCacheSaver.broadcast.ERROR";

  /** Set when the service is destroyed; a save not yet written then answers CANCELLED. */
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread for every start, before the intent is queued for onHandleIntent.
    startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Set before super.onDestroy, so a request that reaches the check after this is answered
    // CANCELLED without writing.
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FILENAME");
    // The map must have been registered with AudioCacheService.putCacheMap under the same name;
    // without one the answer is ERROR.
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    if (map == null) {
      AudioCacheLoader.broadcast(this, BROADCAST_ERROR, intent);
      return;
    }
    // Checked once, before writing; a write that has begun runs to the end.
    if (cancelled) {
      AudioCacheLoader.broadcast(this, BROADCAST_CANCELLED, intent);
      return;
    }
    try {
      save(this, filename, map);
    } catch (IOException e) {
      e.printStackTrace();
      AudioCacheLoader.broadcast(this, BROADCAST_ERROR, intent);
      return;
    }
    AudioCacheLoader.broadcast(this, BROADCAST_SAVED, intent);
  }

  /** Replaces the app's private file filename with map. */
  static void save(Context context, String filename, AudioCacheMap map) throws IOException {
    // Without MODE_APPEND the existing file is replaced, not added to.
    FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
    try {
      map.write(out);
    } finally {
      out.close();
    }
  }

  /** The silent notification of the "audio_cache" channel that AudioCacheService creates. */
  static android.app.Notification buildNotification(Context context) {
    // Ongoing keeps the notification from being swiped away while the service is in the
    // foreground, and only-alert-once keeps a repeated post of it from sounding again.
    return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
      .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setShowWhen(false)
      .build();
  }
}
