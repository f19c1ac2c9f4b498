/*
 * Names the stages of loading, expanding and saving a playlist and the outcomes of each, plus
 * UNKNOWN.
 */
package com.branodor.syubbanulmuslimin;

/**
 * The states a playlist manager passes through. They travel by name (shared preferences, the
 * STATUS extra), so the constant names must not change.
 */
public enum PlaylistManagerState {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
