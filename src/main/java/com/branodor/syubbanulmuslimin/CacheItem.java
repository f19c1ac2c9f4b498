/*
 * Holds the per-track state of the audio cache as plain public fields, with defaults of NONE, not
 * pinned, an empty file name and progress 0.
 */
package com.branodor.syubbanulmuslimin;

/**
 * One entry of an AudioCacheMap. status is the transfer or playback state; pinned says the
 * downloaded file is kept in the cache; fileName is the file's name in the cache folder (resolved
 * to a full path by AudioCacheMap.getFilePath); progress is the playback position kept for the
 * entry.
 */
public class CacheItem {

  public enum CacheItemStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public CacheItemStatus status = CacheItemStatus.NONE;
  public boolean pinned;
  public String fileName = "";
  public int progress;

  /**
   * Each call gives a new instance, so changing one never affects another.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
