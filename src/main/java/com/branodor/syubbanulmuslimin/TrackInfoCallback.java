/*
 * Listener for fetched track metadata. It closes the getting-track-info dialog and clears the
 * pending task and item. It fills Audio569466's track info fields from the audio item and the
 * metadata, then sets showingTrackInfo.
 */
package com.branodor.syubbanulmuslimin;

/**
 * Fills the track info fields from loaded metadata, then shows dialog 2. A null result
 * blanks artist, album and year.
 */
final class TrackInfoCallback
	implements TrackInfoListener
{
	final Audio569466 audio;
	final AudioItem audioItem;

	TrackInfoCallback(Audio569466 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(Audio569466.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;

		audio.trackInfoTitle = audioItem.title;

		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is blank on both branches.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		// Reset for each new track.
		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(Audio569466.DIALOG_TRACK_INFO);
	}
}
