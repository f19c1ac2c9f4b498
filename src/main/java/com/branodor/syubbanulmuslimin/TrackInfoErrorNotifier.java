/*
 * Runnable that closes the getting-track-info dialog and shows a long error toast, leaving
 * trackInfoTask and gettingTrackInfoItem as they are.
 */
package com.branodor.syubbanulmuslimin;

import android.widget.Toast;

final class TrackInfoErrorNotifier
	implements Runnable
{
	final Audio569466 audio;

	TrackInfoErrorNotifier(Audio569466 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio569466.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
