package com.evretec.bigcat.sounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets an item's sound as the device's ringtone, notification sound or alarm sound. Each request
 * runs on the IntentService worker thread: the sound is copied into the shared storage folder for
 * its type, registered with MediaStore and made that type's default through RingtoneManager. The
 * outcome goes back to the activity as a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * Any step that fails (no item, the copy, the MediaStore insert) ends the request with ERROR.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.evretec.bigcat.sounds.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.evretec.bigcat.sounds.SetRingtoneService.AUDIO_FOLDER");
		int ringtoneType = intent.getIntExtra("com.evretec.bigcat.sounds.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String action = "com.evretec.bigcat.sounds.SetRingtoneService.ERROR";

		if (item != null) {
			try {
				File file = copySound(item, folder, ringtoneType);
				Uri uri = registerSound(file, item.title, ringtoneType);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
					action = "com.evretec.bigcat.sounds.SetRingtoneService.RINGTONE_SET";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * An asset item is read from folder + "/" + uri in the app's assets; any other item from the
	 * path in its uri. The copy keeps the uri's file name and replaces an earlier copy.
	 */
	private File copySound(AudioItem item, String folder, int ringtoneType) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(directoryFor(ringtoneType));
		directory.mkdirs();
		File file = new File(directory, new File(item.uri).getName());

		InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/**
	 * A row left by an earlier copy to the same path is removed first, so the new row is the only
	 * one for that file. Returns the new row's uri, or null when the insert fails.
	 */
	private Uri registerSound(File file, String title, int ringtoneType) {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		return resolver.insert(contentUri, values);
	}

	/**
	 * The shared storage folder for a ringtone type: Notifications, Alarms, or else Ringtones.
	 */
	private static String directoryFor(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * The MIME type for a file name's extension. When MimeTypeMap does not know it, .wav is
	 * audio/x-wav, .mp3 audio/mpeg and any other extension audio/ followed by the extension.
	 */
	private static String mimeTypeOf(String fileName) {
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mimeType == null) {
			if ("wav".equals(extension)) {
				mimeType = "audio/x-wav";
			} else if ("mp3".equals(extension)) {
				mimeType = "audio/mpeg";
			} else {
				mimeType = "audio/" + extension;
			}
		}
		return mimeType;
	}
}
