package com.evretec.bigcat.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an audio file from its path.
 */
public class FileInfoTask extends TrackInfoTask<String> {

	/**
	 * @param callback
	 *            receives the metadata once the task is done
	 */
	public FileInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0]);
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			return TrackMetadata.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
