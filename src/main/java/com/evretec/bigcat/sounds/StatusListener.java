package com.evretec.bigcat.sounds;

/**
 * Told by an AudioCacheMap whenever the status of one of its items changes.
 */
public interface StatusListener {

	/**
	 * Called on the thread that changed the status, which may be a worker thread.
	 */
	void onStatusChanged(String key, CacheItem.Status status);
}
