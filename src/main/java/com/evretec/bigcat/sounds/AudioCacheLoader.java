/*
 * IntentService worker that loads a saved audio cache on its own thread and answers with a local
 * broadcast. Each intent names a file; the file is parsed into a fresh map, which is merged into
 * the map already registered under that name or else registered itself, and a reply naming the
 * outcome is broadcast with the request's extras echoed. onDestroy sets cancelled, which a running
 * load checks once reading is done.
 */
package com.evretec.bigcat.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder. The items go into the map registered
 * under that name (AudioCacheService.getCacheMap), filling only the URIs it lacks; without one,
 * the loaded map is registered. Replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Set when the service is stopped from outside while a load is queued; that load is then
	 * reported as CANCELLED and changes no map.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FILENAME");
		// False when the extra is absent; the loader does nothing with it except send it back.
		boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.bigcat.sounds.extra.MERGE_AND_DELETE", false);
		String action;
		try {
			AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			loaded.readFrom(getFileStreamPath(fileName));
			// Checked after the read, so a stop that comes during parsing still discards the
			// result.
			if (cancelled) {
				action = "com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.CANCELLED";
			}
			else {
				AudioCacheMap registered = AudioCacheService.getCacheMap(fileName);
				if (registered != null) {
					// Entries already in the registered map win; only the URIs it lacks are added.
					registered.mergeFrom(loaded);
				}
				else {
					AudioCacheService.registerCacheMap(fileName, loaded);
				}
				action = "com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.LOADED";
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, of which it is a subclass, so a
			// missing file gets its own reply.
			action = "com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.ERROR";
		}
		Intent reply = new Intent(action);
		// A receiver's filter must include CATEGORY_DEFAULT to match, because every category of
		// the intent has to appear in the filter.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.evretec.bigcat.sounds.extra.FILENAME", fileName);
		reply.putExtra("com.evretec.bigcat.sounds.extra.MERGE_AND_DELETE", mergeAndDelete);
		// The reply is delivered only within this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
