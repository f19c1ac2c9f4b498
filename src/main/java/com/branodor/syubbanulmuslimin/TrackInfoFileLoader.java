/*
 * The loader runs on an AsyncTask. doInBackground opens a MediaMetadataRetriever on the byte range
 * the descriptor marks in the APK, builds a TrackInfo, and always releases the retriever and
 * closes the descriptor. onPostExecute then passes the result, which is null on failure, to the
 * listener on the main thread. Only the first descriptor passed to execute is read.
 */
package com.branodor.syubbanulmuslimin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled asset through its AssetFileDescriptor, which
 * it closes, and hands them, or null when the file cannot be read, to its listener.
 */
final class TrackInfoFileLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
	implements TrackInfoTask
{
	private final TrackInfoListener listener;

	TrackInfoFileLoader(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		// files must hold at least one descriptor. Any further ones are ignored and are never
		// closed.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because a bundled asset lives inside the APK file,
			// and the descriptor points at that whole file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException for data it cannot read.
			return null;
		} finally {
			// Runs on both success and failure, so the descriptor handed to execute is owned and
			// closed here, not by the caller.
			try {
				retriever.release();
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		// AsyncTask skips this after cancel, so a cancelled load never reaches the listener.
		listener.onTrackInfo(info);
	}
}
