/*
 * Names the steps of loading, saving and expanding a playlist, together with their outcomes,
 * stored by constant name.
 */
package com.evretec.bigcat.sounds;

/**
 * What the playlist manager last did with the playlist. The manager stores the name in its
 * preferences, so the activity can read it with Audio366373_PlaylistManager.readStatus.
 */
public enum LoadStatus {
	/**
	 * The state before any load or save has been recorded.
	 */
	UNKNOWN,
	LOADING,
	/** Loaded, and no older than the maximum age. */
	FRESH,
	/** The saved file is older than the maximum age (or dated in the future). */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING
}
