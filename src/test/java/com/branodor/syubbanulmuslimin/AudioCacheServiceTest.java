/*
 * AudioCacheService is driven directly through onStartCommand and its public methods. Robolectric
 * records every service the code starts instead of running it. next pops the oldest started intent
 * and checks its class, and runNext also creates that service and calls its onHandleIntent.
 * Broadcasts are collected by CacheTestSupport, and support.actions() delivers them before any
 * check. Tests therefore run each step in the exact order the queue holds, and one that expects
 * another service must pop or run it first.
 */
package com.branodor.syubbanulmuslimin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * AudioCacheService started by intent as the screens start it. The services it starts
 * (FileDownloader, loader, saver, updater) are run here from the started intents, one at a time,
 * as their IntentService worker would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * The package prefix that every action, broadcast and extra name here is built on.
   */
  private static final String P = "com.branodor.syubbanulmuslimin.";
  private static final String FROM_URI = P + "extra.FROM_URI";
  private static final String TO_PATH = P + "extra.TO_PATH";
  private static final String FILENAME = P + "extra.FILENAME";

  /**
   * Every service built here is tracked so tearDown can destroy it, including those created by
   * runNext.
   */
  private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
  private Application app;
  private CacheTestSupport support;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // cacheMaps is static, so maps from an earlier test would otherwise still be registered.
    // Clearing it gives every test an empty registry.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    // DeleteFileTask's background work runs at once; its result still waits for the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // Listens for the six broadcast actions the service and its workers send; any other action is
    // not recorded.
    support = new CacheTestSupport();
    support.record(P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.DOWNLOADED",
      P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED",
      P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");
  }

  @After
  public void tearDown() {
    // Runs even when a test fails, so no created service outlives its test.
    for (ServiceController<? extends Service> controller : controllers)
      controller.destroy();
    support.stop();
  }

  private ServiceController<AudioCacheService> newService() {
    // Created but not started, so each test calls onStartCommand or the public methods itself.
    ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    controllers.add(controller);
    return controller;
  }

  private void destroy(ServiceController<AudioCacheService> controller) {
    // Removed from the list first, so tearDown does not destroy the same service twice.
    controllers.remove(controller);
    controller.destroy();
  }

  private static Intent action(String name) {
    // The explicit component makes the intent reach AudioCacheService whatever the action.
    return new Intent(P + "AudioCache.action." + name, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
  }

  /** The next service the code started, which must be of type. */
  private Intent next(Class<? extends Service> type) {
    // Throws NullPointerException on the class check when nothing was started, so the test fails
    // there rather than later.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** Runs the next started service's work (onHandleIntent) and lets its broadcasts arrive. */
  private void runNext(Class<? extends Service> type) {
    Intent intent = next(type);
    ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
    controllers.add(controller);
    // onHandleIntent is protected, so it is called by reflection. It then runs synchronously on
    // the test thread, not on an IntentService worker.
    ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
    // Delivers whatever the worker broadcast, so the next check sees it.
    support.actions();
  }

  private List<String> statuses() {
    // Delivers pending broadcasts first, then collects the STATUS extra of every STATUS_CHANGE
    // received so far, in order of arrival.
    support.actions();
    List<String> statuses = new ArrayList<>();
    for (Intent intent : support.received)
      if (intent.getAction().endsWith("STATUS_CHANGE"))
        statuses.add(intent.getStringExtra(P + "extra.STATUS"));
    return statuses;
  }

  private void download(AudioCacheService service, String url) {
    // startId 1 stands for the first start. The later DOWNLOAD in the test passes 2.
    service.onStartCommand(action("DOWNLOAD").putExtra(FROM_URI, url), 0, 1);
    runNext(FileDownloader.class);
  }

  private void save(AudioCacheService service, String filename) {
    service.onStartCommand(action("SAVE_CACHE").putExtra(FILENAME, filename), 0, 1);
    runNext(AudioCacheSaver.class);
  }

  @Test
  public void downloadFetchesIntoTheCacheAndACachedUrlIsAnsweredAlreadyInCache() throws Exception {
    AudioCacheService service = newService().get();
    String url = support.url("/a.mp3");

    download(service, url);

    assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
    assertTrue(service.isCached(url));
    String path = service.getFilePath(url);
    assertEquals(path, support.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
    assertArrayEquals(CacheTestSupport.AUDIO, Files.readAllBytes(new File(path).toPath()));

    service.onStartCommand(action("DOWNLOAD").putExtra(FROM_URI, url), 0, 2);
    assertEquals(path, support.last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
    // No FileDownloader was queued for the cached URL.
    assertNull(shadowOf(app).getNextStartedService());
    // Only a started download holds the foreground notification.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheCachedFile() {
    AudioCacheService service = newService().get();
    String url = support.url("/a.mp3");
    download(service, url);
    File file = new File(service.getFilePath(url));

    service.onStartCommand(action("DELETE").putExtra(FROM_URI, url), 0, 2);

    Intent deleted = support.last("DELETED");
    assertEquals(url, deleted.getStringExtra(FROM_URI));
    assertEquals(file.getPath(), deleted.getStringExtra(TO_PATH));
    assertFalse(file.exists());
    assertFalse(service.isCached(url));
    // statuses() is called twice, but both calls return the same list, so this reads the last
    // status received.
    assertEquals("NONE", statuses().get(statuses().size() - 1));
  }

  @Test
  public void savedEntriesComeBackInANewService() {
    String key = "http://127.0.0.1/unused/b.mp3";
    ServiceController<AudioCacheService> first = newService();
    first.get().setStatus(key, CacheItem.CacheItemStatus.PAUSED);
    first.get().setPinned(key, true);
    first.get().setProgress(key, 42);
    save(first.get(), "audio_cache.dat");
    assertEquals("audio_cache.dat", support.last("SAVED").getStringExtra(FILENAME));
    destroy(first);
    // A new process starts with an empty registry.
    AudioCacheService.putCacheMap("audio_cache.dat", null);

    AudioCacheService second = newService().get();
    second.onStartCommand(action("LOAD_CACHE").putExtra(FILENAME, "audio_cache.dat"), 0, 1);
    // The entry is missing right after the switch, which shows it comes from the file only once
    // the loader runs.
    second.switchCurrentFile("audio_cache.dat");
    assertFalse(second.hasEntry(key));
    runNext(AudioCacheLoader.class);

    assertEquals("audio_cache.dat", support.last("LOADED").getStringExtra(FILENAME));
    CacheItem item = second.getCacheItem(key);
    assertEquals(CacheItem.CacheItemStatus.PAUSED, item.status);
    assertTrue(item.pinned);
    assertEquals(42, item.progress);
  }

  @Test
  public void switchAndMergeMoveAnOldFilesEntriesIntoTheCurrentFile() throws Exception {
    String oldKey = "http://127.0.0.1/unused/old.mp3";
    String newKey = "http://127.0.0.1/unused/new.mp3";
    ServiceController<AudioCacheService> before = newService();
    before.get().setPinned(oldKey, true);
    before.get().setStatus(oldKey, CacheItem.CacheItemStatus.DOWNLOADED);
    save(before.get(), "Audio569466_cache.dat");
    destroy(before);
    AudioCacheService.putCacheMap("Audio569466_cache.dat", null);
    // getFileStreamPath points at the same private file that the saver wrote.
    File oldFile = app.getFileStreamPath("Audio569466_cache.dat");
    assertTrue(oldFile.exists());

    // What a screen does once the cache service is connected.
    AudioCacheService service = newService().get();
    service.switchCurrentFile("audio_cache.dat");
    service.setStatus(newKey, CacheItem.CacheItemStatus.QUEUED);
    service.mergeAndDelete("Audio569466_cache.dat");
    runNext(AudioCacheLoader.class); // audio_cache.dat, not there yet
    runNext(AudioCacheLoader.class); // the old file, to merge and delete

    assertTrue(service.isCached(oldKey));
    assertTrue(service.hasEntry(newKey));
    assertFalse(oldFile.exists());
    assertNull(AudioCacheService.getCacheMap("Audio569466_cache.dat"));
    // The old file is flagged as gone and not asked for again.
    service.mergeAndDelete("Audio569466_cache.dat");
    assertNull(shadowOf(app).getNextStartedService());

    // No FILENAME extra is given, and audio_cache.dat is then read back, so the service saved its
    // current file.
    service.onStartCommand(action("SAVE_CACHE"), 0, 2);
    runNext(AudioCacheSaver.class);
    try (FileInputStream in = app.openFileInput("audio_cache.dat")) {
      AudioCacheMap saved = AudioCacheMap.read(in);
      assertTrue(saved.isCached(oldKey));
      assertTrue(saved.hasEntry(newKey));
    }
  }

  @Test
  public void aDownloadOfAnEarlierCacheFileIsRecordedThereByTheUpdater() throws Exception {
    AudioCacheService service = newService().get();
    String url = support.url("/a.mp3");
    service.switchCurrentFile("first.dat");
    // Takes the loader started by the switch off the queue without running it, so the next check
    // finds the FileDownloader.
    next(AudioCacheLoader.class);
    service.onStartCommand(action("DOWNLOAD").putExtra(FROM_URI, url), 0, 1);
    // The downloader intent is held back so the download can run after the switch below.
    Intent fetch = next(FileDownloader.class);
    // The screen switches files while the download runs; the first file's map is saved.
    service.switchCurrentFile("second.dat");
    runNext(AudioCacheSaver.class);
    next(AudioCacheLoader.class);

    // Built from the held intent so it runs only now, after first.dat was saved and second.dat
    // made current.
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class, fetch).create().get();
    downloader.onHandleIntent(fetch);
    support.actions();
    runNext(AudioCacheUpdater.class);

    // second.dat never gets the URL.
    assertFalse(service.hasEntry(url));
    assertEquals(url, support.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
    try (FileInputStream in = app.openFileInput("first.dat")) {
      AudioCacheMap first = AudioCacheMap.read(in);
      assertTrue(first.isCached(url));
      assertTrue(new File(first.getFilePath(url)).exists());
    }
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
