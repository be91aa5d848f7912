/*
 * A plain mutable record of one cached URI, with no logic of its own. fileName and path are stored
 * separately, and nothing here keeps the two consistent.
 */
package com.evretec.bigcat.sounds;

/**
 * One entry of an AudioCacheMap: where the cached file of a URI lives and what is happening to it.
 * The map that holds the item guards its fields.
 */
public class CacheItem {

	/**
	 * Download states (READY to ERROR) and playback states (NONE to PAUSED) of an item, in one
	 * enum.
	 */
	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/**
	 * The flag: set once the file has been downloaded, cleared when it is deleted.
	 */
	public boolean pinned;

	/**
	 * Name of the cached file, without its directory; null while the item has no path.
	 */
	public String fileName;

	/**
	 * NONE until the map sets a download or playback status.
	 */
	public Status status = Status.NONE;

	/**
	 * Absolute path of the cached file, or null.
	 */
	String path;

	/**
	 * Progress in percent.
	 */
	int progress;

	/**
	 * A new placeholder each time, so a caller that changes it changes nothing shared.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
