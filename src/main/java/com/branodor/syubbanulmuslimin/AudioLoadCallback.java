package com.branodor.syubbanulmuslimin;

/**
 * Passes the loaded track info for one audio item to Audio569466. Errors only record the address.
 */
final class AudioLoadCallback
	implements TrackInfoLoader.PlaylistLoadListener
{
	final Audio569466 audio;
	final AudioItem audioItem;

	AudioLoadCallback(Audio569466 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo ti) {
		audio.showTrackInfo(audioItem, ti);
	}
	@Override
	public final void onError(String address, int errorCode) {
		// Keep the failed address only for these error codes
		switch (errorCode) {
		case TrackInfoLoader.ERROR_FORMAT:
		case TrackInfoLoader.ERROR_FETCH:
			audio.lastBadHtml = address;
			break;
		}
	}
}
