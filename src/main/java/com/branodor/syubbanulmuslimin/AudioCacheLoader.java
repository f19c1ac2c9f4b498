/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and hands it
 * to AudioCacheService. The map is registered only after a complete read that was not cancelled.
 * Every outcome ends in a local broadcast whose extras echo the request, so a receiver can tell
 * which file the answer concerns.
 */
package com.branodor.syubbanulmuslimin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME from the app's private files into an AudioCacheMap,
 * registers it with AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR. Each answer carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

  public static final String BROADCAST_LOADED = "com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.LOADED";
  public static final String BROADCAST_FILE_NOT_FOUND = "com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  public static final String BROADCAST_CANCELLED = "com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR = "com.branodor.syubbanulmuslimin.AudioCacheLoader.broadcast.ERROR";

  /** Set when the service is destroyed; a load still running then answers CANCELLED. */
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    // Set before super.onDestroy, so the check after the read drops a map that finished loading
    // while the service was going away.
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.branodor.syubbanulmuslimin.extra.FILENAME");
    AudioCacheMap map;
    try {
      // FileNotFoundException is an IOException, so it must be caught first; a missing file is
      // then answered FILE_NOT_FOUND rather than ERROR.
      map = load(this, filename);
    } catch (FileNotFoundException e) {
      broadcast(this, BROADCAST_FILE_NOT_FOUND, intent);
      return;
    } catch (IOException e) {
      e.printStackTrace();
      broadcast(this, BROADCAST_ERROR, intent);
      return;
    }
    if (cancelled) {
      broadcast(this, BROADCAST_CANCELLED, intent);
      return;
    }
    // The map is registered before LOADED is sent, so a receiver can fetch it at once.
    AudioCacheService.putCacheMap(filename, map);
    broadcast(this, BROADCAST_LOADED, intent);
  }

  /** The map stored in the app's private file filename; FileNotFoundException when there is none. */
  static AudioCacheMap load(Context context, String filename) throws IOException {
    FileInputStream in = context.openFileInput(filename);
    try {
      return AudioCacheMap.read(in);
    } finally {
      // Closed in finally, so a read that throws half-way still releases the file.
      in.close();
    }
  }

  /** Sends action locally with category DEFAULT, carrying the extras of the request it answers. */
  static void broadcast(Context context, String action, Intent request) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every extra of the request is copied onto the answer, not just FILENAME.
    intent.putExtras(request);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
