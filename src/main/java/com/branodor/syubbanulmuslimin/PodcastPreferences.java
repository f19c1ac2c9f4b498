/*
 * Reports the player type for a screen; it always returns STREAM and ignores the context.
 */
package com.branodor.syubbanulmuslimin;

import android.content.Context;

/**
 * The player settings of the audio screens.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The app has only the streaming player, and no setting chooses another. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
