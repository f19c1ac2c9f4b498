/*
 * Lists the playback modes; only streaming exists, so STREAM is ordinal 0.
 */
package com.branodor.syubbanulmuslimin;

/**
 * How the audio service plays a track. The screens send it as the PLAYER_TYPE extra 0, the
 * ordinal of STREAM.
 */
public enum PlayerType {
	STREAM
}
