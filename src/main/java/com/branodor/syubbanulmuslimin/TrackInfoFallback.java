/*
 * Runnable that clears the pending track info task and item, fills the title and description from
 * the audio item, blanks the other fields and sets showingTrackInfo.
 */
package com.branodor.syubbanulmuslimin;

// Shows the track info dialog using only the info from the audio item
final class TrackInfoFallback
	implements Runnable
{
	final Audio569466 audio;
	final AudioItem audioItem;

	TrackInfoFallback(Audio569466 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio569466.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;

		audio.trackInfoTitle = audioItem.title;
		// Same blank values as the null-metadata branch of TrackInfoCallback.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.showDialog(Audio569466.DIALOG_TRACK_INFO);
	}
}
