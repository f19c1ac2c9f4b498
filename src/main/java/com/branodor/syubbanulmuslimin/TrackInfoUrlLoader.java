/*
 * An AsyncTask reads the tags of a remote file in the background and passes a TrackInfo, or null,
 * to the listener on the main thread. The retriever is released on every path. Only the first URL
 * given to execute is used.
 */
package com.branodor.syubbanulmuslimin;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of the file at a URL and hands them, or null when it
 * cannot be read, to its listener.
 */
final class TrackInfoUrlLoader extends AsyncTask<String, Void, TrackInfo>
	implements TrackInfoTask
{
	private final TrackInfoListener listener;

	TrackInfoUrlLoader(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		// A new retriever for every run, released in the finally block, so no native state
		// outlives the task.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only this overload reads a network URL; setDataSource(String) takes a file path.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException for data it cannot read.
			return null;
		} finally {
			try {
				// The catch covers the IOException that release() is declared to throw on recent
				// API levels.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		// Never called after cancel, so a screen that cancels this task on leaving gets no late
		// callback.
		listener.onTrackInfo(info);
	}
}
