/*
 * Thread-safe map from audio URI to CacheItem, backed by an access-ordered LinkedHashMap whose
 * removeEldestEntry drops the least recently used item once the size goes over capacity. Setters
 * create items on demand through obtain; status changes are reported to statusListener after the
 * lock is released, and evictions to removalListener. createPath and getDirectory decide where
 * downloaded files go, while writeTo and readFrom save the items as JSON, with readFrom passing
 * through mergeFrom so that items already present are kept.
 */
package com.evretec.bigcat.sounds;

import android.content.Context;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of downloaded audio, keyed by URI and kept in least-recently-used order. Once the map
 * holds more items than its capacity, the least recently used item is dropped, its file deleted
 * and the RemovalListener told. The methods are synchronized, because the map is also read and
 * filled from worker threads (the loader, CacheSyncTask).
 */
public class AudioCacheMap {

	/**
	 * Told about an item evicted over capacity; deleted says whether its file is gone.
	 */
	public interface RemovalListener {
		void onRemoved(String uri, String path, boolean deleted);
	}

	/**
	 * Shared empty map. No listener is ever attached to it.
	 */
	static final AudioCacheMap emptyMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

	/**
	 * May be null; it is read into a local before each call, and only setStatus and
	 * setProgressWithStatus call it.
	 */
	StatusListener statusListener;

	/**
	 * May be null; evictions then only delete files.
	 */
	RemovalListener removalListener;

	/**
	 * Largest number of items kept: with capacity 2, adding a third URI evicts whichever item was
	 * used longest ago.
	 */
	private final int capacity;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, RemovalListener removalListener) {
		this.capacity = capacity;
		this.removalListener = removalListener;
		// With accessOrder true, every get and put moves the entry to the end, so reads such as
		// getStatus or isCached count as use and the eldest entry is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each insertion; returning true removes the eldest entry.
				if (size() <= AudioCacheMap.this.capacity) {
					return false;
				}
				// The eviction runs in the middle of the put that overflowed, so file deletion and
				// the listener call happen inside that setter.
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	/**
	 * Deletes the evicted item's file, if it has one, and tells the removal listener.
	 */
	private void evict(String uri, CacheItem item) {
		// An item without a path counts as deleted.
		boolean deleted = true;
		if (item.path != null && item.path.length() > 0) {
			File file = new File(item.path);
			// A file that was already missing counts as deleted as well.
			deleted = file.delete() || !file.exists();
		}
		if (removalListener != null) {
			removalListener.onRemoved(uri, item.path, deleted);
		}
	}

	/**
	 * The item for uri, created with status NONE if the map has none.
	 */
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			// The put may evict the eldest item; with a capacity of 1 or more, that is never the
			// item just added, which is last in order.
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Fires the status listener when the status really changed. Called outside the lock, so the
	 * listener may call back into the map.
	 */
	private void notifyStatus(String uri, CacheItem.Status oldStatus, CacheItem.Status status) {
		StatusListener listener = statusListener;
		// Setting the same status again fires nothing.
		if (oldStatus != status && listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	public void setStatus(String uri, CacheItem.Status status) {
		CacheItem.Status oldStatus;
		synchronized (this) {
			CacheItem item = obtain(uri);
			oldStatus = item.status;
			item.status = status;
		}
		notifyStatus(uri, oldStatus, status);
	}

	public synchronized void setProgress(String uri, int percent) {
		// Progress alone never notifies the status listener.
		obtain(uri).progress = percent;
	}

	public void setProgressWithStatus(String uri, int percent, CacheItem.Status status) {
		CacheItem.Status oldStatus;
		synchronized (this) {
			CacheItem item = obtain(uri);
			item.progress = percent;
			oldStatus = item.status;
			item.status = status;
		}
		notifyStatus(uri, oldStatus, status);
	}

	public synchronized void setFlag(String uri, boolean flag) {
		obtain(uri).pinned = flag;
	}

	/**
	 * True once the item's flag is set, whether or not it has a path.
	 */
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.pinned;
	}

	public synchronized boolean contains(String uri) {
		// containsKey is not an access, so this check leaves the usage order unchanged.
		return items.containsKey(uri);
	}

	/**
	 * The item itself, or null if the map has none for key.
	 */
	public synchronized CacheItem getItem(String key) {
		// Returns the live item, not a copy, so changes made to it skip the lock and the
		// listeners.
		return items.get(key);
	}

	/**
	 * NONE for a URI the map does not hold.
	 */
	public synchronized CacheItem.Status getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	/**
	 * Absolute path of the cached file, or "" if there is none.
	 */
	public synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.path != null ? item.path : "";
	}

	public synchronized void setPath(String uri, String path) {
		CacheItem item = obtain(uri);
		item.path = path;
		// The file name is always taken from the path, so the two agree; a null path clears both.
		item.fileName = path != null ? new File(path).getName() : null;
	}

	/**
	 * Name of the cached file, or "" if there is none.
	 */
	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null && item.fileName != null ? item.fileName : "";
	}

	/**
	 * A path in getDirectory() whose name is the SHA-1 of the URI followed by the extension of the
	 * URI's last path segment, so the same URI always gets the same file and two URIs never share
	 * one.
	 */
	public String createPath(String uri) {
		String name = uri;
		int end = name.length();
		int queryPos = name.indexOf('?');
		if (queryPos >= 0) { end = queryPos; }
		int fragmentPos = name.indexOf('#');
		if (fragmentPos >= 0 && fragmentPos < end) { end = fragmentPos; }
		name = name.substring(0, end);
		String lastSegment = name.substring(name.lastIndexOf('/') + 1);
		int dotPos = lastSegment.lastIndexOf('.');
		String extension = dotPos > 0 ? lastSegment.substring(dotPos) : "";

		String hash;
		try {
			// The hash covers the full URI, query included, so URIs that differ only in their
			// query get different files.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8"));
			// %040x pads the 160-bit digest to 40 hex digits, keeping the leading zeros that
			// BigInteger would drop.
			hash = String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
		return new File(getDirectory(), hash + extension).getAbsolutePath();
	}

	/**
	 * The "audio" folder in the app's external cache directory, or in its internal one when
	 * there is no external storage. It may not exist yet.
	 */
	public String getDirectory() {
		Context context = ConnectivityUtil.getContext();
		File base = context.getExternalCacheDir();
		// getExternalCacheDir gives null when external storage is not available, and the internal
		// cache is used instead.
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(base, "audio").getAbsolutePath();
	}

	/**
	 * Adds the other map's items that this map lacks, as copies.
	 */
	public void mergeFrom(AudioCacheMap other) {
		LinkedHashMap<String, CacheItem> otherItems;
		// The other map is copied under its own lock, and this lock is taken only afterwards, so
		// the two locks are never held together and two maps merging into each other cannot
		// deadlock.
		synchronized (other) {
			otherItems = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				// Items this map already has stay as they are, whatever the other map holds for
				// them.
				if (!items.containsKey(entry.getKey())) {
					CacheItem item = entry.getValue();
					// Copies keep the two maps independent: later changes to an item in one do not
					// show in the other.
					CacheItem copy = new CacheItem();
					copy.pinned = item.pinned;
					copy.fileName = item.fileName;
					copy.status = item.status;
					copy.path = item.path;
					copy.progress = item.progress;
					// Items are added in the other map's usage order; each put may evict this
					// map's least recently used item once capacity is exceeded.
					items.put(entry.getKey(), copy);
				}
			}
		}
	}

	/**
	 * Writes the items, least recently used first, as a JSON array to file. An AtomicFile keeps
	 * the previous content if the write fails.
	 */
	synchronized void writeTo(File file) throws IOException {
		// The whole array is built before the file is opened, so a JSON failure leaves the file
		// untouched.
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject object = new JSONObject();
				object.put("uri", entry.getKey());
				// org.json drops a key put with a null value, so an item without a path is written
				// without "path", which is why readFrom checks has("path").
				object.put("path", item.path);
				object.put("status", item.status.name());
				object.put("progress", item.progress);
				object.put("pinned", item.pinned);
				array.put(object);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream out = atomicFile.startWrite();
		try {
			out.write(array.toString().getBytes("UTF-8"));
			// finishWrite replaces the old content only after all bytes are written.
			atomicFile.finishWrite(out);
		} catch (IOException e) {
			// failWrite discards the partial write, so the previous content stays.
			atomicFile.failWrite(out);
			throw e;
		}
	}

	/**
	 * Reads a file written by writeTo and adds the items this map lacks. Throws
	 * FileNotFoundException when there is no such file.
	 */
	void readFrom(File file) throws IOException {
		// The file is parsed into a separate map first, so a malformed file adds nothing to this
		// one.
		AudioCacheMap loaded = new AudioCacheMap(capacity, null);
		try {
			JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), "UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String uri = object.getString("uri");
				// setPath runs first so the file name is derived together with the path; obtain
				// then returns that same item.
				loaded.setPath(uri, object.has("path") ? object.getString("path") : null);
				CacheItem item = loaded.obtain(uri);
				// An unknown status name makes valueOf throw IllegalArgumentException, which is
				// reported as an IOException just like a JSON error.
				item.status = CacheItem.Status.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");
				item.pinned = object.getBoolean("pinned");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		mergeFrom(loaded);
	}
}
