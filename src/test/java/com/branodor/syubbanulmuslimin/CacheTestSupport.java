/*
 * Runs a local HTTP server for the cache tests and records local broadcasts. The server listens on
 * a free loopback port and serves four paths: full audio, audio that stalls halfway, an HTML page,
 * and a 404. The constructor starts the server at once. record registers the receiver, and actions
 * and last idle the main looper first so that queued broadcasts are delivered before they are
 * read. stop must be called last: it unregisters the receiver, unblocks a stalled /slow.mp3
 * handler and shuts the server down.
 */
package com.branodor.syubbanulmuslimin;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** A local HTTP server for the cache tests and a recorder of local broadcasts. */
final class CacheTestSupport {
  /**
   * 3000 bytes shared by every instance and refilled by each constructor with the same pattern, so
   * downloads can be compared byte for byte.
   */
  static final byte[] AUDIO = new byte[3000];

  final HttpServer server;
  /** /slow.mp3 sends half of AUDIO, counts down started, then waits for release. */
  final CountDownLatch started = new CountDownLatch(1);
  final CountDownLatch release = new CountDownLatch(1);
  /**
   * Every recorded intent in delivery order, across all recorded actions.
   */
  final List<Intent> received = new ArrayList<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }
  };

  CacheTestSupport() throws IOException {
    // The cast wraps, so byte 256 is 0 again and the pattern repeats every 256 bytes.
    for (int i = 0; i < AUDIO.length; i++)
      AUDIO[i] = (byte) i;
    // Port 0 lets the system pick a free port; url reads the real port back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/a.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, AUDIO.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(AUDIO);
      }
    });
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // Declares all 3000 bytes although only 1500 go out before the wait, so the client sees a
      // transfer still in progress.
      exchange.sendResponseHeaders(200, AUDIO.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(AUDIO, 0, AUDIO.length / 2);
        // The flush pushes the first half to the client before the handler blocks.
        out.flush();
        started.countDown();
        // A release that never comes stalls the handler for at most 10 s; after that it sends the
        // rest anyway.
        release.await(10, TimeUnit.SECONDS);
        out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
      } catch (InterruptedException e) {
        // The handler may throw only IOException, so an interrupt is wrapped.
        throw new IOException(e);
      }
    });
    server.createContext("/page.mp3", exchange -> {
      byte[] html = "<html>login</html>".getBytes("UTF-8");
      // Status 200 with an HTML type: only the content type tells this answer apart from audio.
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, html.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(html);
      }
    });
    server.createContext("/missing.mp3", exchange -> {
      // Length -1 means a response with no body.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Records every local broadcast of the given actions (category DEFAULT, as they are sent). */
  void record(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions)
      filter.addAction(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
  }

  /** Actions received so far, with the last segment only ("DOWNLOADING"), after the main looper ran. */
  List<String> actions() {
    // Local broadcasts are delivered through the main looper, so idling it first makes received
    // include everything already sent.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> names = new ArrayList<>();
    for (Intent intent : received) {
      String action = intent.getAction();
      // Keeps the text after the last dot; an action without a dot is kept whole.
      names.add(action.substring(action.lastIndexOf('.') + 1));
    }
    return names;
  }

  Intent last(String suffix) {
    actions();
    // Searches from the end, so the latest matching intent wins; null when none matches.
    for (int i = received.size() - 1; i >= 0; i--)
      if (received.get(i).getAction().endsWith(suffix))
        return received.get(i);
    return null;
  }

  void stop() {
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
    // Releasing before stopping lets a stalled /slow.mp3 handler finish at once instead of waiting
    // out its 10 s.
    release.countDown();
    server.stop(0);
  }
}
