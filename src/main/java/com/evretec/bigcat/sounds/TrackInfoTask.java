/*
 * Base class for background metadata lookups. A subclass's doInBackground produces a
 * TrackMetadata, and onPostExecute hands it to the Callback on the main thread. readMetadata is
 * the shared helper for any track a MediaMetadataRetriever can read: a DataSource points the
 * retriever at the track, the title tag is read, and the retriever is released on every path.
 */
package com.evretec.bigcat.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches the metadata of one track in the background and hands it to a Callback. A task that
 * finds nothing, or fails, delivers TrackMetadata.empty(); a cancelled task delivers nothing.
 *
 * @param <Params>
 *            what the track is given as (a URL, a path, a file descriptor)
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

	/**
	 * Receives the result of a TrackInfoTask, on the main thread.
	 */
	public interface Callback {
		void setTrackInfo(TrackMetadata metadata);
	}

	/**
	 * Set once at construction and used only in onPostExecute, so a task reports to the one
	 * callback it was built with.
	 */
	private final Callback callback;

	/**
	 * @param callback
	 *            receives the metadata once the task is done
	 */
	protected TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// A null result from doInBackground is replaced by the shared empty instance, so the
		// callback never receives null.
		callback.setTrackInfo(metadata != null ? metadata : TrackMetadata.empty());
	}

	/**
	 * Points a retriever at a track.
	 */
	interface DataSource {
		void setOn(MediaMetadataRetriever retriever);
	}

	/**
	 * Reads the title tag of the track that source points a retriever at, then releases the
	 * retriever.
	 *
	 * @return metadata named after the title, or TrackMetadata.empty() when there is no title or
	 *         the track cannot be read
	 */
	static TrackMetadata readMetadata(DataSource source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// If the source cannot be set and the failure is a RuntimeException, the catch below
			// turns it into the empty metadata instead of letting it escape.
			source.setOn(retriever);
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			// A blank title such as "   " counts as no title. Any other title is stored with its
			// surrounding spaces trimmed.
			if (title == null || title.trim().length() == 0) {
				return TrackMetadata.empty();
			}
			return new TrackMetadata(title.trim());
		} catch (RuntimeException e) {
			return TrackMetadata.empty();
		} finally {
			try {
				// Inside finally, so it also runs after the early returns and after a caught
				// exception. An IOException from release is only printed and never changes the
				// result.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
