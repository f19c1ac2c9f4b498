package com.branodor.syubbanulmuslimin;

/**
 * Receives the tags read by a TrackInfoFileLoader or TrackInfoUrlLoader, on the main thread.
 */
interface TrackInfoListener
{
	/** info is null when the tags could not be read. */
	void onTrackInfo(TrackInfo info);
}
