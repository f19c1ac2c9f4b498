/*
 * Lets a screen drive and query the audio cache per download URL without depending on the service
 * class, and hear of status changes through AudioCacheStatusListener.
 */
package com.branodor.syubbanulmuslimin;

/**
 * What the screens use of the audio cache; AudioCacheService implements it. Keys are the
 * download URLs.
 */
public interface AudioCacheController {

  void setStatus(String key, CacheItem.CacheItemStatus status);

  void setProgress(String key, int percent);

  void setPinned(String key, boolean pinned);

  void switchCurrentFile(String filename);

  boolean download(String key);

  void cancelDownload(String key);

  boolean deleteCached(String key);

  CacheItem getCacheItem(String key);

  boolean hasEntry(String key);

  boolean isCached(String key);

  String getFilePath(String key);

  interface AudioCacheStatusListener {
    /**
     * AudioCacheMap calls this on every setStatus, even when the status has not changed.
     */
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
  }
}
