/*
 * Answers whether the device is online and whether two audio cache settings are on, reading the
 * connectivity service and the default shared preferences through one shared static Context.
 */
package com.branodor.syubbanulmuslimin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.preference.PreferenceManager;

/**
 * Static checks for the audio cache. Callers pass no Context, so AudioCacheService.onCreate
 * stores the application Context here; every caller runs in or after that service.
 */
public class ConnectivityChecker {

  /**
   * Must be set before any check runs, since every method dereferences it.
   */
  static Context context;

  /** True while the active network is connected. */
  public static boolean isOnline() {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo gives null when there is no active network, which counts as offline.
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /** Setting "cache_enabled" of the default preferences, on unless set off. */
  public static boolean isCacheEnabled() {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cache_enabled", true);
  }

  /** Setting "auto_download" of the default preferences, on unless set off. */
  public static boolean isAutoDownloadEnabled() {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_download", true);
  }
}
