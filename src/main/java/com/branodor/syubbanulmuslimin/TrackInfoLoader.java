/*
 * doInBackground derives the 7.html address from the stream address, downloads the page, removes
 * its tags and splits it into seven values for TrackInfo. It records the stream address and an
 * error code in fields that onPostExecute reads on the main thread. A failure makes onPostExecute
 * call onError and then onLoaded(null), in that order. A success makes it call onLoaded only.
 */
package com.branodor.syubbanulmuslimin;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast v1 status page and hands its values to the listener. When the
 * page fails, the listener first gets the stream address with an error code, then a null result.
 */
final class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo>
	implements TrackInfoTask
{
	/** The page could not be fetched: a bad address, no connection or an HTTP error. */
	static final int ERROR_FETCH = -1;
	/** The page came, but is not the seven comma-separated values of a 7.html page. */
	static final int ERROR_FORMAT = -3;

	/**
	 * Both callbacks run on the main thread, from onPostExecute.
	 */
	interface PlaylistLoadListener
	{
		/** info is null when the page failed. */
		void onLoaded(TrackInfo info);

		/** address is the stream address the loader was given. */
		void onError(String address, int errorCode);
	}

	private final PlaylistLoadListener listener;
	/**
	 * Set in doInBackground and read in onPostExecute. AsyncTask makes writes in the background
	 * step visible to the main-thread step.
	 */
	private String address;
	/**
	 * Stays 0 on success, and is only read when the result is null.
	 */
	private int errorCode;

	TrackInfoLoader(PlaylistLoadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... addresses)
	{
		address = addresses[0];
		HttpURLConnection connection = null;
		try {
			// The status page is at "/7.html" on the stream's scheme, host and port, whatever the
			// stream's own path: "http://host:8000/;stream.mp3" reads "http://host:8000/7.html".
			URL stream = new URL(address);
			// getPort returns -1 when the address names no port, and this URL constructor then
			// uses the scheme's default port. A malformed address throws MalformedURLException, an
			// IOException, so it is reported as ERROR_FETCH.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// A SHOUTcast v1 server answers a client that is not a browser with the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads until end of stream, 1024 bytes at a time. The whole page is kept in memory.
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			// The page is one line of HTML around the values, e.g.
			// "<html><body>3,1,10,100,2,128,Artist - Song</body></html>"; the song may hold commas.
			String[] values = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (values.length == 7) {
				return new TrackInfo(values);
			}
			errorCode = ERROR_FORMAT;
		} catch (NumberFormatException e) {
			errorCode = ERROR_FORMAT;
		} catch (IOException e) {
			errorCode = ERROR_FETCH;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached on every failure, with errorCode already set to ERROR_FORMAT or ERROR_FETCH.
		return null;
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		if (info == null) {
			// Comes before onLoaded, so a listener sees the error code before the null result
			// arrives.
			listener.onError(address, errorCode);
		}
		listener.onLoaded(info);
	}
}
