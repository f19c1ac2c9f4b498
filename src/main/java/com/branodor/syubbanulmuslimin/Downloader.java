/*
 * Streams an HTTP response body into a local file in fixed-size chunks, reporting progress to a
 * listener that can cancel. The status and content type are checked before the output file is
 * opened. The listener is told the total length first, then sets the chunk size, then sees
 * cumulative byte counts.
 */
package com.branodor.syubbanulmuslimin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL into a file over HttpURLConnection, on the calling thread. */
public class Downloader {

  public interface Listener {
    /** Bytes read between two onProgress calls; asked after setTotalBytes. */
    int getBufferSize();

    /** The response's length, -1 when unknown. */
    void setTotalBytes(long totalBytes);

    /** Bytes written so far; true cancels the download. */
    boolean onProgress(long progressBytes);
  }

  /**
   * An HTTP status outside 2xx, or a content type listed in unacceptableMimeTypes (parameters
   * such as "; charset" are ignored), is an IOException and nothing is written. The file is
   * deleted when the transfer fails or is cancelled, so no partial file is left to pass as
   * downloaded.
   */
  public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    try {
      if (acceptHeader != null)
        connection.setRequestProperty("Accept", acceptHeader);
      // getResponseCode sends the request, so the Accept header must be set before it.
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300)
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
      String contentType = connection.getContentType();
      if (contentType != null && unacceptableMimeTypes != null) {
        // For example "Audio/MPEG; charset=x" becomes "audio/mpeg", so the listed types must be
        // lower case to match.
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (unacceptableMimeTypes.contains(mimeType))
          throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
      }
      listener.setTotalBytes(connection.getContentLength());
      // The buffer size sets the report interval: with 8192, a 20000-byte body gives reports at
      // 8192, 16384 and 20000.
      byte[] buffer = new byte[listener.getBufferSize()];
      long progress = 0;
      boolean done = false;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(toFile);
      try {
        int filled = 0;
        int count;
        boolean cancelled = false;
        // The buffer is filled before it is written, so onProgress comes once per full buffer and
        // once at the end.
        while (!cancelled && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
          filled += count;
          if (filled == buffer.length) {
            out.write(buffer, 0, filled);
            progress += filled;
            filled = 0;
            // A true result ends the loop before the next read, and the bytes already written are
            // discarded with the file.
            cancelled = listener.onProgress(progress);
          }
        }
        if (!cancelled) {
          out.write(buffer, 0, filled);
          progress += filled;
          // done is true only when the last report does not cancel; otherwise, or on any
          // exception, the finally block deletes the file.
          done = !listener.onProgress(progress);
        }
      } finally {
        out.close();
        in.close();
        if (!done)
          toFile.delete();
      }
    } finally {
      connection.disconnect();
    }
  }
}
