/*
 * Saves an in-memory audio cache map to its file on the IntentService worker thread, then tells
 * local receivers how the save went. Each start first puts the service in the foreground from
 * onStartCommand on the main thread. IntentService then queues the intent for onHandleIntent,
 * which handles intents one at a time. onDestroy raises the cancelled flag, so a save that begins
 * after it replies CANCELLED and writes nothing.
 */
package com.evretec.bigcat.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files folder, and replies SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so it goes to the foreground as each start arrives.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Set when the service is stopped from outside while a save is queued; that save is then
	 * reported as CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts service in the foreground with a notification in the "audio_cache" channel, which is
	 * created here if AudioCacheService has not created it yet.
	 */
	static void startForeground(Service service, int notificationId) {
		// The channel lookup runs only on API 26 and above, where notification channels exist; on
		// older versions the NotificationCompat builder ignores the channel id.
		NotificationManager notificationManager =
				(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& notificationManager.getNotificationChannel("audio_cache") == null) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					service.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			notificationChannel.setShowBadge(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		Notification notification =
				new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
						.setContentTitle(service.getString(R.string.status_saving_audio_cache))
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setOnlyAlertOnce(true)
						.setShowWhen(false)
						.build();
		// Must be reached soon after every startForegroundService call, which is why both cache
		// services call this from onStartCommand rather than from the worker.
		service.startForeground(notificationId, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the foreground requirement is
		// met even while earlier intents are still being handled.
		startForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FILENAME");
		// Null means no map is registered under that name; that case is reported as ERROR below.
		AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
		String action;
		// The flag is checked only before the write, so a write already under way when onDestroy
		// runs still finishes and reports SAVED.
		if (cancelled) {
			action = "com.evretec.bigcat.sounds.AudioCacheSaver.broadcast.CANCELLED";
		}
		else if (cache == null) {
			action = "com.evretec.bigcat.sounds.AudioCacheSaver.broadcast.ERROR";
		}
		else {
			try {
				// getFileStreamPath resolves the bare name inside the app's private files
				// directory.
				cache.writeTo(getFileStreamPath(fileName));
				action = "com.evretec.bigcat.sounds.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				action = "com.evretec.bigcat.sounds.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME is echoed so a receiver can tell which cache's save finished.
		reply.putExtra("com.evretec.bigcat.sounds.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		// Volatile because the worker thread reads this flag, which is written here on the main
		// thread.
		cancelled = true;
		super.onDestroy();
	}
}
