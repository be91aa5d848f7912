/*
 * Applies one finished download to a cache map on the worker thread and writes the map back to its
 * file. When AudioCacheService has a map registered under the name, that shared instance is
 * changed in place. Otherwise a fresh map is read from disk just for this update. Each start is
 * put in the foreground on the main thread through AudioCacheSaver's helper, with this service's
 * own notification id.
 */
package com.evretec.bigcat.sounds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the one AudioCacheService has
 * open. Action SET_DOWNLOADED takes the map registered under AUDIO_CACHE_FILENAME, or reads it
 * from that file, marks KEY downloaded at PATH and saves the file. Replies SAVED (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT), CANCELLED or ERROR (KEY). It is started with
 * startForegroundService, so it goes to the foreground as each start arrives.
 */
public class AudioCacheUpdater extends IntentService {

	/**
	 * Set when the service is stopped from outside while an update is queued; that update is then
	 * reported as CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped with no reply broadcast.
		if (!"com.evretec.bigcat.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.evretec.bigcat.sounds.extra.KEY");
		String path = intent.getStringExtra("com.evretec.bigcat.sounds.extra.PATH");
		// The reply's action is chosen below; KEY goes on every outcome so receivers can match the
		// reply to their item.
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.evretec.bigcat.sounds.extra.KEY", key);
		try {
			File file = getFileStreamPath(fileName);
			AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try {
					// Read failures other than a missing file go to the IOException handler and
					// are reported as ERROR.
					cache.readFrom(file);
				} catch (FileNotFoundException e) {
					// A cache file that does not exist yet starts empty.
				}
			}
			// Checked after the load, so a cancel that arrives while the file is being read still
			// prevents the write.
			if (cancelled) {
				reply.setAction("com.evretec.bigcat.sounds.AudioCacheUpdater.broadcast.CANCELLED");
			}
			else {
				// Path, flag and DOWNLOADED status are set together before the single write, so
				// the saved entry never holds only part of the update.
				cache.setPath(key, path);
				cache.setFlag(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				cache.writeTo(file);
				reply.setAction("com.evretec.bigcat.sounds.AudioCacheUpdater.broadcast.SAVED");
				reply.putExtra("com.evretec.bigcat.sounds.extra.PATH", path);
				// AUTOPLAY and AUTOPLAY_INTENT pass through unchanged, so the receiver can start
				// the playback the original download request asked for.
				reply.putExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY",
						intent.getBooleanExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY", false));
				reply.putExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY_INTENT",
						(PendingIntent) intent.getParcelableExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY_INTENT"));
			}
		} catch (IOException e) {
			reply.setAction("com.evretec.bigcat.sounds.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
