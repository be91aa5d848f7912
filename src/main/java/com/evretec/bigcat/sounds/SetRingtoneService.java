/*
 * Each intent is one request, handled on IntentService's worker thread. onHandleIntent reads the
 * item, asset folder and ringtone type extras, and saveSound copies the sound and inserts its
 * MediaStore row. Only a non-null row uri is set as the type's default. The reply action starts as
 * ERROR and changes only after the default is set, so every request, however it ends, sends
 * exactly one broadcast. copy, directoryFor and mimeTypeOf are stateless helpers of saveSound.
 */
package com.evretec.bigcat.sounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * its type (Ringtones, Notifications or Alarms), registered with MediaStore and made that type's
 * default through RingtoneManager. The outcome goes back to the activity as a local broadcast,
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		// The name is given to IntentService's worker thread.
		super("SetRingtoneService");
	}

	/**
	 * Any step that fails (no item, the copy, the MediaStore insert) ends the request with ERROR.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.evretec.bigcat.sounds.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.evretec.bigcat.sounds.SetRingtoneService.AUDIO_FOLDER");
		// A request without a type is treated as a phone ringtone.
		int ringtoneType = intent.getIntExtra("com.evretec.bigcat.sounds.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		String action = "com.evretec.bigcat.sounds.SetRingtoneService.ERROR";

		if (item != null) {
			try {
				Uri uri = saveSound(item, folder, ringtoneType);
				if (uri != null) {
					// Runs only after the row exists, so the default never points at a sound that
					// was not saved.
					RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
					action = "com.evretec.bigcat.sounds.SetRingtoneService.RINGTONE_SET";
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}

		Intent reply = new Intent(action);
		// Because of this category, only receivers whose filters list CATEGORY_DEFAULT match the
		// reply.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// A local broadcast stays inside this process, so only the app's own registered receivers
		// get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Copies the sound into the shared folder for the type, under the file name of the item's uri,
	 * and registers it with MediaStore flagged as that type. An asset item is read from folder +
	 * "/" + uri in the app's assets; any other item from the path in its uri. Returns the new
	 * MediaStore row, or null when the insert fails.
	 */
	private Uri saveSound(AudioItem item, String folder, int ringtoneType) throws IOException {
		String directory = directoryFor(ringtoneType);
		// Only the last path segment is kept: an item uri "cat/moo.mp3" is saved as "moo.mp3".
		String fileName = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
		// Exactly one of the three flags is true for the three known types; any other type sets
		// none of them and goes to Ringtones.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();

		// The input is opened before the version branch, so both branches share the close in
		// finally.
		InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 on, MediaStore writes the shared folders itself: the row names the
				// file and its folder, and the sound is written through the row's uri.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The row is inserted first; its uri is the only way to write the file in this
				// branch.
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					// copy closes the output stream, while the input is closed by the finally
					// below.
					copy(in, resolver.openOutputStream(uri));
				}
				// A null uri means nothing was written, and onHandleIntent then replies ERROR.
				return uri;
			}
			File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
			// The result is ignored because mkdirs also returns false when the folder already
			// exists.
			directoryFile.mkdirs();
			File file = new File(directoryFile, fileName);
			// FileOutputStream truncates any existing file of the same name, so saving the same
			// sound again overwrites it.
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// getContentUriForPath chooses the internal or external audio table from the file's
			// path.
			return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} finally {
			in.close();
		}
	}

	/**
	 * Copies everything from in to out, and closes out.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// Only out is closed here; the caller opened in and closes it.
			out.close();
		}
	}

	/**
	 * The shared storage folder for a ringtone type: Notifications, Alarms, or else Ringtones.
	 */
	private static String directoryFor(int ringtoneType) {
		// Any type other than notification or alarm, TYPE_ALL included, falls back to Ringtones.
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
		// With no dot, lastIndexOf gives -1, so the whole name is the extension: "moo" gives
		// "audio/moo", while "Moo.MP3" gives "mp3". Locale.US keeps the lower-casing the same on
		// every device locale.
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
