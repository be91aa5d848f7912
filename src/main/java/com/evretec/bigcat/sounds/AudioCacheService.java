/*
 * Keeps an in-memory map from audio URIs to cached file paths and item statuses, and drives
 * separate helper services that download files and load, save and update cache files. Requests
 * arrive through onStartCommand or bound calls. downloadFile starts a FileDownloader, raises the
 * foreground notification and raises activeDownloads. Replies come back as local broadcasts to
 * four inner receivers, which update cacheMap, rebroadcast AudioCache-level events and, when
 * activeDownloads falls to zero, save if changed and leave the foreground. A static registry
 * shares AudioCacheMap instances by cache file name, and pendingSaveName, loadingFileName and
 * queuedLoadName keep saves and loads from overlapping.
 */
package com.evretec.bigcat.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache and downloads audio files into it.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * First constructor argument of every AudioCacheMap this service creates; defaultCacheSize
	 * exposes the same value to the package.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Counts downloads started through showForegroundNotification that have not yet finished. The
	 * DOWNLOADED, CANCELLED and ERROR handlers decrement it only for pending downloads and clamp
	 * it at zero. Reaching zero triggers saveIfChanged and stopForeground. Example: two downloads
	 * start, giving 2; one completes, giving 1, so the notification stays; the other errors,
	 * giving 0, so the cache is saved and the foreground state ends.
	 */
	private int activeDownloads = 0;

	/**
	 * URIs with a download in flight. The set is created lazily and set back to null when it
	 * empties, so null and empty both mean none. downloadFile uses it to ignore a repeated request
	 * for the same URI.
	 */
	private Set<String> pendingDownloads;



	/**
	 * Built once by getNotificationBuilder and reused, so progress updates rebuild the same
	 * notification rather than a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;

	/**
	 * Cache file currently being loaded by AudioCacheLoader, or "" when none. loadCache refuses a
	 * second load of this name, and the loader receiver clears it when the matching reply arrives.
	 */
	private String loadingFileName;

	/**
	 * Cache file currently being saved, or "" when none. startSaving drops another save for the
	 * same name until a SAVED, CANCELLED or ERROR reply for it clears this.
	 */
	private String pendingSaveName;


	/**
	 * Name of the cache file that cacheMap belongs to. FileDownloaderReceiver treats replies
	 * tagged with any other name as external, and SAVE_CACHE and LOAD_CACHE fall back to this name
	 * when no name is given.
	 */
	String currentName = "";

	/**
	 * Millisecond timestamps compared by hasUnsavedChanges. lastChangeTime moves on each status
	 * change and after each load or merge; lastSaveTime moves only when the saver confirms.
	 * Example: a change at 1000 and a confirmed save at 1500 mean nothing is unsaved; another
	 * change at 1600 makes a save due again.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Local broadcast manager used both to receive helper-service replies and to send AudioCache
	 * events. It is assigned in onCreate, so no broadcast method may run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Shared by all instances: maps cache file names to their AudioCacheMap. It stays null until
	 * the first registration. startSaving registers a map under its file name before sending only
	 * that name to AudioCacheSaver.
	 */
	private static Map <String, AudioCacheMap> cacheRegistry;

	/**
	 * Name of a load waiting for the pending save to end. The saver receiver starts it after a
	 * SAVED, CANCELLED or ERROR reply, and loadCache clears it when it starts that name.
	 */
	private String queuedLoadName = "";

	/**
	 * Optional second listener. internalStatusListener calls it for each status change, after
	 * sending the local broadcast.
	 */
	private StatusListener externalStatusListener;

	/**
	 * Reports removals from maps this service owns: a DELETED broadcast when the file was deleted,
	 * otherwise an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.RemovalListener removalListener =
			new AudioCacheMap.RemovalListener () {
			@Override
			public final void onRemoved(String uri, String path, boolean deleted) {
				if (deleted) {
					broadcastDeleted(uri, path);
				}
				else {
					broadcastFileError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
				}
			}
	};

	/**
	 * Initial map. onCreate replaces it only when it is null or the shared empty map, and only
	 * then attaches the status listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, removalListener);

	/**
	 * Turns each item status change in an attached map into a STATUS_CHANGE local broadcast
	 * carrying the status enum name and the key. It also stamps lastChangeTime, so the next
	 * saveIfChanged writes the cache.
	 */
	private StatusListener internalStatusListener = new StatusListener () {
			@Override
			public final void onStatusChanged(String key, CacheItem.Status status) {
				lastChangeTime = System.currentTimeMillis();
				Intent statusChangedIntent = new Intent();
				statusChangedIntent.setAction("com.evretec.bigcat.sounds.AudioCache.broadcast.STATUS_CHANGE");
				statusChangedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				statusChangedIntent.putExtra("com.evretec.bigcat.sounds.extra.STATUS", status.name());
				statusChangedIntent.putExtra("com.evretec.bigcat.sounds.extra.FILE", key);
				broadcastManager.sendBroadcast(statusChangedIntent);
				if (externalStatusListener != null) {
					externalStatusListener.onStatusChanged(key, status);
				}
			}
	};

	static int defaultCacheSize() { return DEFAULT_CACHE_SIZE; }

	/**
	 * Only downloadFile calls this, so activeDownloads counts the downloads it starts. Repeated
	 * startForeground calls with the same notification id replace the shown notification rather
	 * than adding another.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		// Stay in the foreground as long as there are downloads in progress.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty names are ignored. A null cache removes the entry instead of storing it, since
	 * ConcurrentHashMap does not accept null values.
	 */
	public static void registerCacheMap (String name, AudioCacheMap cache) {
		if (name == null || name.length() <= 0) { return; }
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheRegistry != null) {
			if (cache != null) {
				cacheRegistry.put(name, cache);
			}
			else {
				cacheRegistry.remove(name);
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes under "notfound_" plus the file name in the private
	 * "AudioCacheService" preferences. An empty name or an unset key yields false; for example,
	 * the name "a.cache" is looked up as "notfound_a.cache".
	 */
	final static boolean isNotFound(Context context, String fileName) {
		int nameLength = fileName.length();
		if (nameLength > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return false;
	}

	/**
	 * Returns early for a null or empty name, a null map, or the name whose save is already
	 * pending. Otherwise it registers the map so the saver can find it by name and records the
	 * name so the saver receiver can match the reply. It then starts AudioCacheSaver as a
	 * foreground service.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(pendingSaveName)) {
			return;
		}

		Intent i = new Intent(this, AudioCacheSaver.class);

		registerCacheMap(fileName, cache);

		i.putExtra("com.evretec.bigcat.sounds.extra.FILENAME", fileName);

		pendingSaveName = fileName;

		android.support.v4.content.ContextCompat.startForegroundService(this, i);
	}

	/**
	 * Returns null for a null or empty name, or before anything has been registered.
	 */
	public static AudioCacheMap getCacheMap(String name) {
		if (name == null || name.length() <= 0 || cacheRegistry == null) { return null; }
		return cacheRegistry.get(name);
	}

	/**
	 * apply writes asynchronously. Afterwards isNotFound returns true for this name.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		SharedPreferences prefs =
				context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =
					prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * Starts a save of the current cache only when a status change is newer than the last
	 * confirmed save. The save itself is asynchronous, so the check stays true until the SAVED
	 * reply moves lastSaveTime, and startSaving drops a repeat for the same name meanwhile.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentName, cacheMap);
		}
	}

	/**
	 * Sent by downloadFile when the cached file still exists and no download is needed.
	 */
	private void broadcastAlreadyCached(String uri, String path) {
		Intent alreadyCachedIntent = new Intent();
		alreadyCachedIntent.setAction("com.evretec.bigcat.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		alreadyCachedIntent.putExtra("com.evretec.bigcat.sounds.extra.FROM_URI", uri);
		alreadyCachedIntent.putExtra("com.evretec.bigcat.sounds.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(alreadyCachedIntent);
	}

	/**
	 * Strictly greater, so a change stamped in the same millisecond as the confirmed save counts
	 * as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The channel id "audio_cache" matches the channel onCreate creates on Android O and later.
	 * The notification is ongoing, alerts only once and shows no time.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Set semantics keep each URI once, even when a DOWNLOADING reply adds a URI that downloadFile
	 * already added.
	 */
	private void addPendingDownload (String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Saves the active map under the given name, which may differ from currentName when SAVE_CACHE
	 * supplies its own name.
	 */
	final void saveCache(String fileName) {
		startSaving(fileName, cacheMap);
	}

	/**
	 * Detaches this service's listeners from the map registered under name, as onDestroy does for
	 * cacheMap. The map stays in the registry, so a save started for that name still finds it.
	 */
	final void closeCacheMap(String name) {
		AudioCacheMap cache = getCacheMap(name);
		if (cache != null) {
			cache.statusListener = null;
			cache.removalListener = null;
		}
	}

	/**
	 * This setter and the two that follow delegate to the active map. They do nothing once
	 * onDestroy has set cacheMap to null.
	 */
	public final void setItemProgress(String uri, int progressPercent) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, progressPercent);
		}
	}

	public final void setItemStatusWithProgress(String uri, int progressPercent, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setProgressWithStatus(uri, progressPercent, status);
		}
	}

	public final void setItemState(String uri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

	/**
	 * Also used by the updater receiver for downloads recorded in another cache file.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.evretec.bigcat.sounds.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evretec.bigcat.sounds.extra.FROM_URI", key);
		i.putExtra("com.evretec.bigcat.sounds.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * With no map registered under the name, a fresh map is registered and the file is loaded
	 * asynchronously; its entries arrive later through the loader receiver. With a registered map,
	 * that map gets this service's listeners and, when mergeWithFallback is true, absorbs the
	 * entries of the map in use before replacing it. currentName changes in both cases.
	 */
	final void selectCache(String name, boolean mergeWithFallback) {
		AudioCacheMap cache = getCacheMap(name);
		if (cache == null) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, removalListener);
			cacheMap.statusListener = internalStatusListener;
			registerCacheMap(name, cacheMap);
			loadCache(name);
		}
		else {

			// The listeners are attached again because closeCacheMap or onDestroy may have set
			// them to null on this map.
			cache.removalListener = removalListener;
			cache.statusListener = internalStatusListener;

			// The identity check keeps a map from merging into itself.
			if (mergeWithFallback && cacheMap != null && cache != cacheMap) {
				cache.mergeFrom(cacheMap);
			}

			cacheMap = cache;
		}
		currentName = name;
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or newly
	 * queued. Returns false when there is no map, the URI is empty, or there is no connection.
	 */
	public final boolean downloadFile(String urlString,
	                                  boolean shouldOverwrite, boolean playAfterDownloading,
									  PendingIntent playFileIntent) {
		// A repeated request for a URI in flight reports success without starting a second
		// download.
		if (isPendingDownload(urlString)) {
			return true;
		}
		if (cacheMap != null && urlString != null && urlString.length() > 0) {

			// A cached entry counts only if its file still exists on disk. Otherwise the URI is
			// downloaded again into a newly created path.
			if (!shouldOverwrite) {
				if (cacheMap.isCached(urlString)) {
					String cachePath = cacheMap.getPath(urlString);
					File cachedFile = new File(cachePath);
					if (cachedFile.exists()) {
						cacheMap.setStatus(urlString, CacheItem.Status.READY);
						broadcastAlreadyCached(urlString, cachePath);
						return true;
					}
				}
			}

			// Offline: nothing is queued, the item status stays unchanged and false is returned.
			if (ConnectivityUtil.isConnected())
			{
				cacheMap.setStatus(urlString, CacheItem.Status.QUEUED);

				// Creates the cache directory before computing the target path, so the downloader
				// can write into it. mkdirs simply returns false when the directory already
				// exists.
				new File(cacheMap.getDirectory()).mkdirs();
				String cacheFilePath = cacheMap.createPath(urlString);
				cacheMap.setPath(urlString, cacheFilePath);

				Intent downloaderIntent = new Intent(this, FileDownloader.class);

				downloaderIntent.putExtra("com.evretec.bigcat.sounds.extra.FROM_URI", urlString);
				downloaderIntent.putExtra("com.evretec.bigcat.sounds.extra.TO_PATH", cacheMap.getPath(urlString));

				downloaderIntent.putExtra("com.evretec.bigcat.sounds.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY", playAfterDownloading);

				// Tags the download with the owning cache file. The receiver compares this tag
				// with currentName to tell whether the cache was switched while the download ran.
				downloaderIntent.putExtra("com.evretec.bigcat.sounds.extra.AUDIO_CACHE_FILENAME", currentName);

				downloaderIntent.putExtra("com.evretec.bigcat.sounds.extra.TIMESTAMP", System.currentTimeMillis());
				if (playFileIntent != null) {
					downloaderIntent.putExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY_INTENT", playFileIntent);
				}

				// The downloader always gets false here. shouldOverwrite only decides whether the
				// already-cached check above is skipped.
				downloaderIntent.putExtra("com.evretec.bigcat.sounds.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.evretec.bigcat.sounds.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);

				// The notification and the activeDownloads increment come before the downloader
				// starts and before the URI is recorded as pending.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(downloaderIntent);
				addPendingDownload(urlString);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "" when there is no active map.
	 */
	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	/**
	 * Ignores an empty name and a repeat of the load already running. It records loadingFileName
	 * so the loader receiver can match replies, then starts AudioCacheLoader as a plain service.
	 * If this name was the queued load, the queue is cleared.
	 */
	final void loadCache(String fileName) {
		if (fileName == null || fileName.length() <= 0) { return; }
		if (fileName.equals(loadingFileName)) { return; }
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.evretec.bigcat.sounds.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(i);
		if (fileName.equals(queuedLoadName)) {
			queuedLoadName = "";
		}
	}


	final void broadcastDeleted(String uri, String path) {
		Intent i = new Intent();
		i.setAction("com.evretec.bigcat.sounds.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evretec.bigcat.sounds.extra.FROM_URI", uri);
		i.putExtra("com.evretec.bigcat.sounds.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	public final void setItemFlag(String uri, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setFlag(uri, flag);
		}
	}

	/**
	 * Error broadcast with an empty FILE extra and no message.
	 */
	final void broadcastGenericError() {
		Intent i = new Intent();
		i.setAction("com.evretec.bigcat.sounds.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evretec.bigcat.sounds.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastFileError(String uri, String message) {
		Intent i = new Intent();
		i.setAction("com.evretec.bigcat.sounds.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evretec.bigcat.sounds.extra.ERROR_MESSAGE", message);
		i.putExtra("com.evretec.bigcat.sounds.extra.FILE", uri);
		broadcastManager.sendBroadcast(i);
	}

	final boolean isPendingDownload (String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean queueDownload(String uri) {
		return downloadFile(uri, false, false, null);
	}

	/**
	 * Returns true whenever the URI is cached, even if the path is empty. The file is deleted
	 * asynchronously by FileDeleteTask; only on success is the entry unflagged, reset to READY and
	 * DELETED broadcast, and on failure an ERROR with the path is sent. If the file is already
	 * gone, the entry is reset at once with no broadcast. Returns false when there is no map, the
	 * URI is empty or the URI is not cached.
	 */
	public final boolean deleteFile(final String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0)
		{

			if (cacheMap.isCached(uri)) {

				final String path = cacheMap.getPath(uri);

				if (path != null && path.length() > 0) {

					File file = new File(path);

					if (file.exists()) {

						(new FileDeleteTask(
								new FileDeleteTask.DeleteListener () {
									@Override
									public final void onResult(boolean success) {
										if (success) {
											cacheMap.setFlag(uri, false);
											cacheMap.setStatus(uri, CacheItem.Status.READY);
											broadcastDeleted(uri, path);
										}
										else {
											broadcastFileError(uri,
													AudioCacheService.this.
															getString(R.string.unable_to_delete_file, path));
										}
									}
								})).execute(new String[]{path});
					}
					else {
						cacheMap.setFlag(uri, false);
						cacheMap.setStatus(uri, CacheItem.Status.READY);
					}
				}

				return true;
			}


		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no active map.
	 */
	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		if (cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;
	}

	public final boolean isItemCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	public final String getItemPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final String getItemFileName(String key) {
		if (cacheMap != null) {
			return cacheMap.getFileName(key);
		}
		return "";
	}

	final void broadcastLoaded(String fileName) {
		Intent i = new Intent();
		i.setAction("com.evretec.bigcat.sounds.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evretec.bigcat.sounds.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled (String fileName) {
		Intent i = new Intent();
		i.setAction("com.evretec.bigcat.sounds.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evretec.bigcat.sounds.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(i);
	}

	public AudioCacheService () { }

	/**
	 * Handles the five FileDownloader reply actions. Replies for the current cache always update
	 * cacheMap. External replies, tagged with another cache name or none, update it only when it
	 * already contains the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver () { }

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.AUDIO_CACHE_FILENAME");
			// Example: a download starts under "a", then selectCache switches to "b". Its reply
			// still carries "a", so isExternal is true. A reply with no name is also external.
			final boolean isExternal =
					!(fileName != null && fileName.equals(currentName));

			if ("com.evretec.bigcat.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String uri = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						(!isExternal || cacheMap.contains(uri))
				)
				{
					String path = intent.getStringExtra("com.evretec.bigcat.sounds.extra.TO_PATH");
					cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
					// Marks the URI pending so the matching DOWNLOADED, CANCELLED or ERROR reply
					// is counted. Because it is a set, a URI that downloadFile already added is
					// not added twice.
					addPendingDownload(uri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.evretec.bigcat.sounds.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.evretec.bigcat.sounds.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.evretec.bigcat.sounds.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.evretec.bigcat.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (!isExternal || cacheMap.contains(uri)) {
						String path = intent.getStringExtra("com.evretec.bigcat.sounds.extra.TO_PATH");
						// Flags the item as having a file; deleteFile clears the flag.
						cacheMap.setFlag(uri, true);
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignore
								}
							}
						}

						// Computed before the URI is removed from pendingDownloads below.
						// Computing it afterwards would make every external reply look not pending
						// and skip the activeDownloads decrement.
						boolean wasPending = !isExternal || isPendingDownload(uri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uri, path);

						// Only pending downloads decrement, so the count stays in step with
						// showForegroundNotification calls. At zero the cache is saved if changed,
						// and stopForeground(true) removes the notification.
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// Downloads for another cache file are recorded by the updater service.
					if (isExternal) {
						// Forwards all original extras plus the cache name, key and path to
						// AudioCacheUpdater, started as a foreground service. This runs for every
						// external DOWNLOADED reply, whether or not the current map held the URI.
						String to = intent.getStringExtra("com.evretec.bigcat.sounds.extra.TO_PATH");
						if (fileName != null && fileName.length() > 0 &&
								uri != null && uri.length() > 0 &&
								to != null && to.length() > 0) {
							Intent updaterIntent = new Intent(
									"com.evretec.bigcat.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class
							);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.evretec.bigcat.sounds.extra.AUDIO_CACHE_FILENAME", fileName);
							updaterIntent.putExtra("com.evretec.bigcat.sounds.extra.KEY", uri);
							updaterIntent.putExtra("com.evretec.bigcat.sounds.extra.PATH", to);

							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("com.evretec.bigcat.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						(!isExternal || cacheMap.contains(uri))
					) {

					// Missing byte counts read as 0.
					long progressBytes = intent.getLongExtra("com.evretec.bigcat.sounds.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.evretec.bigcat.sounds.extra.TOTAL_BYTES", 0);

					String to = intent.getStringExtra("com.evretec.bigcat.sounds.extra.TO_PATH");

					String notificationMessage = "";

					if (to != null) {
						// Shows only the file name: "/cache/x/a.mp3" becomes "a.mp3", a path with
						// only backslashes is cut at the last one, and a path with no separator is
						// shown whole.
						int slashPos = to.lastIndexOf('/');
						if (slashPos < 0) { slashPos = to.lastIndexOf('\\'); }
						if (slashPos < 0) { notificationMessage = to; }
						else { notificationMessage = to.substring(slashPos + 1); }
					}

					Notification notification =
							getNotificationBuilder()
									.setContentText(notificationMessage)
									.setProgress((int) totalBytes, (int) progressBytes, false)
									.build();

					// Uses the same id as startForeground, so the progress appears in the
					// foreground notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.evretec.bigcat.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						(!isExternal || cacheMap.contains(uri))
					) {

					// As with DOWNLOADED, only pending downloads touch pendingDownloads and
					// activeDownloads; here the URI is removed only when it was pending.
					cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

					boolean wasPending = !isExternal|| isPendingDownload(uri);

					if (wasPending) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

			if ("com.evretec.bigcat.sounds.FileDownloader.broadcast.ERROR".equals(action)) {

				String uri = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						(!isExternal || cacheMap.contains(uri))
					) {

					cacheMap.setStatus(uri, CacheItem.Status.ERROR);

					// A non-empty message goes out with the URI; otherwise the generic error with
					// an empty FILE extra is sent.
					String errorMessage = intent.getStringExtra("com.evretec.bigcat.sounds.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastFileError(uri, errorMessage);
					}
					else {
						broadcastGenericError();
					}

					boolean wasPending = !isExternal || isPendingDownload(uri);

					if (wasPending) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies. LOADED either merges another cache file into the current
	 * one, installs the current cache file once it has loaded, or just clears loadingFileName for
	 * a stale load. The other actions report failures only for the load in flight.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver () { }

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				boolean handled = false;

				String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FILENAME");

				if (fileName != null && fileName.length() > 0) {

					// Merge a cache loaded from another file into the current one, then drop that file.
					if (intent.getBooleanExtra("com.evretec.bigcat.sounds.extra.MERGE_AND_DELETE", false)) {

						// The merge runs only for a name other than currentName that has a
						// registered map. The loaded map takes in the current entries, becomes the
						// active map under currentName and loses its own registry name. Its file
						// is deleted with the result ignored, and the name is marked not found. A
						// merge request for currentName itself changes nothing.
						final boolean isExternal =
								!(fileName != null && fileName.equals(currentName));

						if (isExternal) {
							if (fileName != null && fileName.length() > 0 &&
									!fileName.equals(currentName)) {
								AudioCacheMap loadedCacheMap = getCacheMap(fileName);

								if (loadedCacheMap != null) {

									if (loadedCacheMap != null) {
										loadedCacheMap.removalListener = removalListener;
										loadedCacheMap.statusListener = internalStatusListener;

										if (loadedCacheMap != cacheMap && cacheMap != null) {
											loadedCacheMap.mergeFrom(cacheMap);
										}

										cacheMap = loadedCacheMap;
										registerCacheMap(currentName, cacheMap);
									}

									File loadedCacheFile = AudioCacheService.this.getFileStreamPath(fileName);
									final String loadedCachePath = loadedCacheFile.getAbsolutePath();

									if (loadedCacheFile.exists()) {


										(new FileDeleteTask(
												new FileDeleteTask.DeleteListener() {
													@Override
													public final void onResult(boolean success) {
													}
												})).execute(new String[]{loadedCachePath});

									}

									// From now on isNotFound reports this file, whose data now
									// lives in the current cache.
									markNotFound(AudioCacheService.this, fileName);

									if (fileName != null && fileName.length() > 0 &&
											cacheRegistry != null) {
										cacheRegistry.remove(fileName);
									}

									handled = true;
								}
							}

							// Only a completed merge marks the cache changed and announces the
							// load.
							if (handled) {
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else if (fileName.equals(currentName)) {
						// Merging carries over entries from the map in use while the load ran,
						// unless the registered map is that same map. lastChangeTime is stamped so
						// the merged result gets saved.
						selectCache(fileName, true);
						if (fileName.equals(queuedLoadName)) {
							queuedLoadName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
					else if (fileName.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}
			}

			// Only a cancel for the load in flight is reported and clears the marker.
			if ("com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}

			if ("com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FILENAME");
				// For a merge load the missing file is recorded as not found, with no error
				// broadcast. For the load in flight a generic error is sent.
				if (intent.getBooleanExtra("com.evretec.bigcat.sounds.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastGenericError();
					loadingFileName = "";
				}
			}

			if ("com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FILENAME");
				// Errors from merge loads are ignored.
				if (!intent.getBooleanExtra("com.evretec.bigcat.sounds.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastGenericError();
						loadingFileName = "";
					}
				}
			}
		}
	}


	/**
	 * Each outcome for the pending save clears pendingSaveName and starts any queued load; replies
	 * for other names are ignored. Only SAVED moves lastSaveTime, so after a cancel or error
	 * hasUnsavedChanges stays true and a later save is still due.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public AudioCacheSaverReceiver () { }

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.evretec.bigcat.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.evretec.bigcat.sounds.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.evretec.bigcat.sounds.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						// loadCache clears queuedLoadName itself when it starts that name. The
						// assignment after it also covers the case where loadCache returned early
						// because the name was already loading.
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}

			if ("com.evretec.bigcat.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					broadcastCancelled (fileName);
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}

			if ("com.evretec.bigcat.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					broadcastGenericError();
					pendingSaveName = "";
					if (queuedLoadName != null && queuedLoadName.length() > 0) {
						loadCache(queuedLoadName);
						queuedLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for external downloads forwarded by
	 * FileDownloaderReceiver. SAVED runs autoplay and always broadcasts DOWNLOADED, but only a
	 * pending key decrements activeDownloads. CANCELLED and ERROR act only on pending keys, with
	 * no status change or broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public AudioCacheUpdaterReceiver () { }

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.evretec.bigcat.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.evretec.bigcat.sounds.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.evretec.bigcat.sounds.extra.PATH");
					if (intent.getBooleanExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore
							}
						}
					}

					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}

			if ("com.evretec.bigcat.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.evretec.bigcat.sounds.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}
			}

			if ("com.evretec.bigcat.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.evretec.bigcat.sounds.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Every action returns START_NOT_STICKY, so the system does not recreate the service with a
	 * null intent after killing it. START, SET_ITEM and unknown actions do nothing beyond making
	 * sure the service is created.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.evretec.bigcat.sounds.AudioCache.action.START")) {
			return START_NOT_STICKY;
		}
		if (action.equals("com.evretec.bigcat.sounds.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FILENAME");

			// Fall back to the last-used cache's name
			if ((fileName == null || fileName.length() == 0) &&
					(currentName != null && currentName.length() > 0)) {
				fileName = currentName;
			}

			// With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true; without it
			// the save always runs, subject to startSaving's own checks. If both the extra and
			// currentName are empty, startSaving receives no usable name and returns.
			boolean onlyIfChanged = intent.getBooleanExtra("com.evretec.bigcat.sounds.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache(fileName);
			}

			return START_NOT_STICKY;
		}
		else if (action.equals("com.evretec.bigcat.sounds.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FILENAME");

			// Fall back to the last-used cache's name
			if ((fileName == null || fileName.length() == 0) &&
					(currentName != null && currentName.length() > 0)) {
				fileName = currentName;
			}

			loadCache(fileName);
			return START_NOT_STICKY;
		}
		else if (action.equals("com.evretec.bigcat.sounds.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		}
		else if (action.equals("com.evretec.bigcat.sounds.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.evretec.bigcat.sounds.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
					intent.getParcelableExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY_INTENT");
			// Any value the caller needs comes back through broadcasts; the boolean result is
			// dropped here.
			downloadFile(uri, overwrite, autoplay, autoplayIntent);
			return START_NOT_STICKY;
		}
		else if (action.equals("com.evretec.bigcat.sounds.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FROM_URI");
			deleteFile(uri);
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind (Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// broadcastManager is set first because the receivers and every broadcast method use it.
		// The low-importance "audio_cache" channel matches the id used by getNotificationBuilder.
		// Each receiver is created and registered only if not already present, and the save and
		// load markers are reset to "".
		super.onCreate();

		broadcastManager =
				android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
						"audio_cache",
						getString(R.string.audio_manager_notification_channel),
						NotificationManager.IMPORTANCE_LOW
			);
			// The channel is hidden on the lock screen and shows no badge, lights or vibration.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// AudioCacheMap.emptyMap is treated like null and replaced with a map this service owns.
		if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, removalListener);
		}

		cacheMap.statusListener = internalStatusListener;


		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter ("com.evretec.bigcat.sounds.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.evretec.bigcat.sounds.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.evretec.bigcat.sounds.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.evretec.bigcat.sounds.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.evretec.bigcat.sounds.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);


			downloaderReceiver = new FileDownloaderReceiver ();

			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {

			IntentFilter saverFilter = new IntentFilter ("com.evretec.bigcat.sounds.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.evretec.bigcat.sounds.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.evretec.bigcat.sounds.AudioCacheSaver.broadcast.ERROR");

			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver ();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				pendingSaveName = "";
			}
		}

		if (loaderReceiver == null) {

			IntentFilter loaderFilter = new IntentFilter ("com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.evretec.bigcat.sounds.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver ();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter ("com.evretec.bigcat.sounds.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.evretec.bigcat.sounds.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.evretec.bigcat.sounds.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver ();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// The receivers are removed first, so no helper reply reaches a service being torn down.
		// The final save therefore runs without its outcome being tracked here. startSaving keeps
		// the map in the registry under its name for the saver.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// Detaches the listeners from a map that may stay in the static registry, so later changes
		// no longer reach this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.removalListener = null;
		}

		cacheMap = null;

		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// Hands each binding client a new LocalBinder holding this instance.
		return new LocalBinder <AudioCacheService> (this);
	}

}
