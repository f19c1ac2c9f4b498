/*
 * Tests FileDownloader against a CacheTestSupport server. Some tests call onHandleIntent directly
 * on the test thread. Others go through startCommand, which puts the download on the
 * IntentService's own worker thread while a cancel arrives on the main thread. Each test records
 * the five broadcast actions and checks their order, their extras and whether the target file
 * exists. A new server and service are made for each test, and tearDown stops both the recording
 * and the server.
 */
package com.branodor.syubbanulmuslimin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** FileDownloader on its own, started with the extras AudioCacheService gives it. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  private CacheTestSupport support;
  private ServiceController<FileDownloader> controller;
  private FileDownloader downloader;
  private File target;

  @Before
  public void setUp() throws Exception {
    support = new CacheTestSupport();
    support.record(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
      FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
    controller = Robolectric.buildService(FileDownloader.class).create();
    downloader = controller.get();
    // The same file name in the app's cache directory for every request; several tests require
    // that it is never created.
    target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
  }

  @After
  public void tearDown() {
    support.stop();
  }

  private Intent request(String path) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
    intent.putExtra(FileDownloader.EXTRA_FROM_URI, support.url(path));
    intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath());
    intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
    // Timestamp 1000 is expected back unchanged in the DOWNLOADED extras.
    intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
    intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
    // Answers of type text/html must be rejected; /page.mp3 serves exactly that.
    intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
    return intent;
  }

  @Test
  public void goodUrlIsDownloadedWithProgress() throws Exception {
    // A direct call runs the whole download synchronously, so every broadcast has been sent when
    // it returns.
    downloader.onHandleIntent(request("/a.mp3"));

    // The 3000-byte body yields a single PROGRESS broadcast, which reports both the count and the
    // total as 3000.
    assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), support.actions());
    Intent progress = support.last("PROGRESS");
    assertEquals(CacheTestSupport.AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
    assertEquals(CacheTestSupport.AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    Intent done = support.last("DOWNLOADED");
    assertEquals(target.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
    assertEquals(1000L, done.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0));
    assertArrayEquals(CacheTestSupport.AUDIO, Files.readAllBytes(target.toPath()));
  }

  @Test
  public void cancelDuringTransferEndsCancelledAndLeavesNoFile() throws Exception {
    // Started and cancelled as AudioCacheService does; the IntentService runs the download on its
    // own thread while the cancel arrives on the main thread.
    controller.withIntent(request("/slow.mp3")).startCommand(0, 1);
    // Waits until half the body has been sent, so the cancel lands in the middle of the transfer.
    assertTrue(support.started.await(10, TimeUnit.SECONDS));
    // The cancel names the same URI as the download but carries timestamp 2000 rather than the
    // request's 1000.
    Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class);
    cancel.putExtra(FileDownloader.EXTRA_FROM_URI, support.url("/slow.mp3"));
    cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L);
    controller.withIntent(cancel).startCommand(0, 2);
    // CANCELLED is broadcast while the worker is still blocked on the stalled read.
    assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), support.actions());
    assertTrue(shadowOf(downloader).isStoppedBySelf());
    // stopSelf makes the system destroy the service, which drops the queued cancel intent.
    controller.destroy();
    // Unblocks the server only after the cancel, so the worker's read can now finish.
    support.release.countDown();
    // mServiceLooper is a private IntentService field. Joining its thread waits, for up to 10 s,
    // until the worker has ended.
    Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
    worker.getThread().join(10000);

    // Even though the server finished sending, a cancelled transfer must neither report DOWNLOADED
    // nor leave the file behind.
    assertTrue(support.actions().contains("CANCELLED"));
    assertFalse(support.actions().contains("DOWNLOADED"));
    assertFalse(target.exists());
  }

  @Test
  public void theQueuedCopyOfACancelDownloadsNothingAndACancelWithoutExtrasCancels() {
    // IntentService hands each cancel that onStartCommand took to onHandleIntent as well.
    Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class);
    cancel.putExtra(FileDownloader.EXTRA_FROM_URI, support.url("/a.mp3"));
    // The queued copy of a cancel reaches onHandleIntent; it must send nothing and fetch nothing.
    downloader.onHandleIntent(cancel);
    assertEquals(Collections.emptyList(), support.actions());

    // A cancel with no URI and no timestamp, delivered as a start command, must still report
    // CANCELLED and stop the service.
    controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(),
      FileDownloader.class)).startCommand(0, 1);
    assertEquals(Collections.singletonList("CANCELLED"), support.actions());
    assertTrue(shadowOf(downloader).isStoppedBySelf());
  }

  @Test
  public void htmlAnswerHttpErrorAndMissingParametersEndInError() {
    downloader.onHandleIntent(request("/page.mp3"));
    // The error message must name the rejected content type, and no file is written.
    assertTrue(support.last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
    assertFalse(target.exists());

    downloader.onHandleIntent(request("/missing.mp3"));
    // The HTTP status code must appear in the message.
    assertTrue(support.last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

    Intent noTarget = request("/a.mp3");
    // Without a target path the request is invalid. The error then carries the fixed resource
    // message and echoes the source URI.
    noTarget.removeExtra(FileDownloader.EXTRA_TO_PATH);
    downloader.onHandleIntent(noTarget);
    Intent error = support.last("ERROR");
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
      error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    assertEquals(support.url("/a.mp3"), error.getStringExtra(FileDownloader.EXTRA_FROM_URI));

    // The invalid request fails before any DOWNLOADING broadcast, which is why the last two
    // entries are both ERROR.
    assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), support.actions());
    assertFalse(target.exists());
  }
}
