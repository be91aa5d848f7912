/*
 * Streams one HTTP download at a time into a file and reports each stage by local broadcast.
 * onStartCommand runs on the main thread as each intent arrives and keeps the bookkeeping for
 * cancels. onHandleIntent runs later on the single worker, in arrival order. The two threads share
 * queuedUris, cancelledUris, currentUri and cancelCurrent, so a cancel can stop the running copy
 * loop or mark a queued URI to be skipped when its turn comes.
 */
package com.evretec.bigcat.sounds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on the worker thread. An intent
 * with no action is a download; the CANCEL action stops the download of its FROM_URI, whether it
 * is running or still queued. Every reply is a local broadcast echoing AUDIO_CACHE_FILENAME,
 * FROM_URI, TO_PATH, AUTOPLAY and AUTOPLAY_INTENT: DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 *
 * The bytes go to a ".part" file next to TO_PATH, which is renamed to TO_PATH once complete and
 * deleted on a cancel or an error, so TO_PATH never holds a partial file.
 */
public class FileDownloader extends IntentService {

	/**
	 * URIs of download intents received and not yet taken up by the worker. Cancel arrives on the
	 * main thread, so these fields are shared with the worker.
	 */
	private final Set<String> queuedUris = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Queued URIs whose cancel arrived before the worker reached them.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * URI the worker is downloading, null between downloads; a cancel for this URI sets
	 * cancelCurrent instead of adding to cancelledUris.
	 */
	private volatile String currentUri;

	/**
	 * Set by a cancel of the running download; the worker checks it after every block read.
	 */
	private volatile boolean cancelCurrent;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is acted on here instead of waiting in the queue behind the download it stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FROM_URI");
			if ("com.evretec.bigcat.sounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				// Example: with A running and B queued, CANCEL A stops the loop at its next check,
				// CANCEL B marks B to be skipped, and CANCEL C, neither running nor queued, does
				// nothing.
				if (uri != null && uri.equals(currentUri)) {
					cancelCurrent = true;
				}
				else if (uri != null && queuedUris.contains(uri)) {
					cancelledUris.add(uri);
				}
			}
			else if (intent.getAction() == null && uri != null) {
				// A set, so repeated requests for one URI share an entry; a cancel sent before
				// either of them runs skips only the first one handled.
				queuedUris.add(uri);
			}
		}
		// super queues every intent, cancels included; onHandleIntent then ignores the cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The cancel action was handled in onStartCommand.
		if (intent.getAction() != null) {
			return;
		}
		String fromUri = intent.getStringExtra("com.evretec.bigcat.sounds.extra.FROM_URI");
		// Reset for each download, so a cancel of an earlier download does not stop this one.
		cancelCurrent = false;
		// Set before the URI leaves queuedUris, so a cancel arriving in between is seen as a
		// cancel of the running download.
		currentUri = fromUri;
		queuedUris.remove(fromUri);
		// A URI cancelled while queued gets only a CANCELLED reply, with no DOWNLOADING before it.
		if (cancelledUris.remove(fromUri)) {
			currentUri = null;
			send(reply("com.evretec.bigcat.sounds.FileDownloader.broadcast.CANCELLED", intent));
			return;
		}
		send(reply("com.evretec.bigcat.sounds.FileDownloader.broadcast.DOWNLOADING", intent));

		File file = new File(intent.getStringExtra("com.evretec.bigcat.sounds.extra.TO_PATH"));
		File partFile = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String acceptHeader = intent.getStringExtra("com.evretec.bigcat.sounds.extra.ACCEPT_HEADER");
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getResponseCode sends the request; any status other than 200 OK, such as 206 or 404,
			// becomes an error that carries the server's message.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException(getString(R.string.download_http_error, responseCode, connection.getResponseMessage()));
			}

			// "text/html; charset=utf-8" gives "text/html".
			String contentType = connection.getContentType();
			String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptableMimeTypes =
					intent.getStringArrayListExtra("com.evretec.bigcat.sounds.extra.UNACCEPTABLE_MIME_TYPES");
			// Example: a list holding "text/html" rejects a server that answers with a web page
			// instead of audio.
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException(getString(R.string.download_unacceptable_mime_type, mimeType));
			}

			// getContentLength gives -1 when the length is unknown, which becomes 0 in
			// TOTAL_BYTES.
			long totalBytes = Math.max(0, connection.getContentLength());
			long progressBytes = 0;
			long reportedBytes = 0;
			// Creates TO_PATH's folder when needed; the .part file sits beside the final file, so
			// the rename stays within one folder.
			partFile.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// cancelCurrent is checked before each read, so a cancel takes effect once the
				// block in progress has been written.
				while (!cancelCurrent && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// Progress is reported every 64 KB and once at the end.
					if (progressBytes - reportedBytes >= 65536) {
						sendProgress(intent, progressBytes, totalBytes);
						reportedBytes = progressBytes;
					}
				}
			} finally {
				// Closing here finishes the .part file before it is renamed below.
				out.close();
				in.close();
			}

			if (cancelCurrent) {
				partFile.delete();
				send(reply("com.evretec.bigcat.sounds.FileDownloader.broadcast.CANCELLED", intent));
			}
			else {
				// The final report carries the full byte count, even when it is not a multiple of
				// 64 KB.
				sendProgress(intent, progressBytes, totalBytes);
				// A failed rename becomes an IOException, so the handler below deletes the .part
				// file and replies ERROR.
				if (!partFile.renameTo(file)) {
					throw new IOException(getString(R.string.unable_to_rename_file, partFile.getPath()));
				}
				send(reply("com.evretec.bigcat.sounds.FileDownloader.broadcast.DOWNLOADED", intent));
			}
		} catch (IOException e) {
			partFile.delete();
			// An IOException raised after a cancel was requested is reported as CANCELLED, not
			// ERROR.
			if (cancelCurrent) {
				send(reply("com.evretec.bigcat.sounds.FileDownloader.broadcast.CANCELLED", intent));
			}
			else {
				Intent errorIntent = reply("com.evretec.bigcat.sounds.FileDownloader.broadcast.ERROR", intent);
				errorIntent.putExtra("com.evretec.bigcat.sounds.extra.ERROR_MESSAGE",
						e.getMessage() != null ? e.getMessage() : e.toString());
				send(errorIntent);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared on every outcome, so a later cancel for this URI is not taken as a cancel of
			// a running download.
			currentUri = null;
		}
	}

	private void sendProgress(Intent request, long progressBytes, long totalBytes) {
		Intent progressIntent = reply("com.evretec.bigcat.sounds.FileDownloader.broadcast.PROGRESS", request);
		progressIntent.putExtra("com.evretec.bigcat.sounds.extra.PROGRESS_BYTES", progressBytes);
		progressIntent.putExtra("com.evretec.bigcat.sounds.extra.TOTAL_BYTES", totalBytes);
		send(progressIntent);
	}

	/**
	 * A reply carrying the extras that every broadcast of this service echoes from the request.
	 */
	private Intent reply(String action, Intent request) {
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evretec.bigcat.sounds.extra.AUDIO_CACHE_FILENAME",
				request.getStringExtra("com.evretec.bigcat.sounds.extra.AUDIO_CACHE_FILENAME"));
		i.putExtra("com.evretec.bigcat.sounds.extra.FROM_URI",
				request.getStringExtra("com.evretec.bigcat.sounds.extra.FROM_URI"));
		i.putExtra("com.evretec.bigcat.sounds.extra.TO_PATH",
				request.getStringExtra("com.evretec.bigcat.sounds.extra.TO_PATH"));
		i.putExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY",
				request.getBooleanExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY", false));
		// The cast selects the PendingIntent overload of putExtra; a missing extra puts null.
		i.putExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY_INTENT",
				(PendingIntent) request.getParcelableExtra("com.evretec.bigcat.sounds.extra.AUTOPLAY_INTENT"));
		return i;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
