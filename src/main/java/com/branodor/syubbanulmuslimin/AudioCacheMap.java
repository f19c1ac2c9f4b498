/*
 * Holds the cache's per-URL entries in memory and converts them to and from a flat binary stream.
 * Setters create missing entries on demand, and status changes are passed to an optional listener.
 * Only the file name of each download is stored, so full paths are always rebuilt from the current
 * cache folder. write works on a snapshot, so the saver's thread sees a consistent set while the
 * main thread keeps changing entries; read builds a map with no listeners.
 */
package com.branodor.syubbanulmuslimin;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries: download URL (the key) to CacheItem. Setters add the entry when the
 * key has none. Entries are kept in a concurrent map because the saver reads them on its worker
 * thread.
 */
public class AudioCacheMap {

  public interface AudioCacheMapListener {
    void onDelete(String key, String path, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * Null means nobody is told of status changes.
   */
  public AudioCacheController.AudioCacheStatusListener statusListener;
  public AudioCacheMapListener mapListener;

  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  public AudioCacheMap(AudioCacheMapListener mapListener) {
    this.mapListener = mapListener;
  }

  /** Entries of other are copied in and replace entries under the same key. */
  public void merge(AudioCacheMap other) {
    // The CacheItem objects themselves are put in, so both maps then share them and a setter on
    // one changes the other's entry.
    items.putAll(other.items);
  }

  private CacheItem itemFor(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      // A missing key gets a new CacheItem with its defaults, so setters never meet null.
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /** Every call is passed on to statusListener. */
  public void setStatus(String key, CacheItem.CacheItemStatus status) {
    // The status is stored before the listener runs, so a listener that calls getStatus sees the
    // new value.
    itemFor(key).status = status;
    if (statusListener != null)
      statusListener.onStatusChanged(key, status);
  }

  /** NONE for a key without an entry. */
  public CacheItem.CacheItemStatus getStatus(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
  }

  public void setProgress(String key, int percent) {
    itemFor(key).progress = percent;
  }

  public void setPinned(String key, boolean pinned) {
    itemFor(key).pinned = pinned;
  }

  /** A key counts as cached while its entry is pinned: a finished download pins it, a delete unpins it. */
  public boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.pinned;
  }

  public boolean hasEntry(String key) {
    return items.containsKey(key);
  }

  /** CacheItem.empty() for a key without an entry. */
  public CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  /**
   * Full path in the cache folder of a key's file. An argument that is not a key is taken as a
   * file name in the cache folder (the screens pass CacheItem.fileName). "" when there is no name.
   */
  public String getFilePath(String key) {
    CacheItem item = items.get(key);
    // For example, a key whose entry has file name "<hash>_a.mp3" and the bare name "<hash>_a.mp3"
    // itself both give "<cache folder>/<hash>_a.mp3".
    String name = item != null ? item.fileName : key;
    if (name == null || name.length() <= 0)
      return "";
    return new File(getCacheDir(), name).getPath();
  }

  /** The folder "audio" in the app's cache folder. */
  public String getCacheDir() {
    // Reads the context that ConnectivityChecker holds statically, so that context must be set
    // before any path is requested.
    return new File(ConnectivityChecker.context.getCacheDir(), "audio").getPath();
  }

  /**
   * The key's hash keeps two URLs with the same file name apart. For example
   * "http://host/a/x.mp3" gives "<cache folder>/<hex hash>_x.mp3".
   */
  public String createFilePath(String key) {
    return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
  }

  /** Only the file's name is kept; getFilePath resolves it in the cache folder. */
  public void setPath(String key, String path) {
    // For example, ".../cache/audio/<hash>_x.mp3" is kept as "<hash>_x.mp3".
    itemFor(key).fileName = new File(path).getName();
  }

  /** Writes the count of entries, then key, status, pinned, file name and progress of each. */
  void write(OutputStream out) throws IOException {
    // The copy fixes the set of entries, so the count written matches the entries that follow even
    // if another thread changes the map meanwhile.
    Map<String, CacheItem> snapshot = new HashMap<>(items);
    DataOutputStream data = new DataOutputStream(out);
    data.writeInt(snapshot.size());
    for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
      CacheItem item = entry.getValue();
      data.writeUTF(entry.getKey());
      data.writeUTF(item.status.name());
      data.writeBoolean(item.pinned);
      data.writeUTF(item.fileName);
      data.writeInt(item.progress);
    }
    data.flush();
  }

  static AudioCacheMap read(InputStream in) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    DataInputStream data = new DataInputStream(in);
    // Fields are read in the order write puts them. A status name that CacheItemStatus does not
    // know makes valueOf throw IllegalArgumentException.
    int count = data.readInt();
    for (int i = 0; i < count; i++) {
      String key = data.readUTF();
      CacheItem item = new CacheItem();
      item.status = CacheItem.CacheItemStatus.valueOf(data.readUTF());
      item.pinned = data.readBoolean();
      item.fileName = data.readUTF();
      item.progress = data.readInt();
      // The new map has no listeners, so reading fires no status events.
      map.items.put(key, item);
    }
    return map;
  }
}
