/*
 * Runs the metadata read of TrackInfoTask with a data source that points the retriever at a file
 * path, so the task must be executed with that path as its first parameter.
 */
package com.evretec.bigcat.sounds;

import android.media.MediaMetadataRetriever;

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
	protected TrackMetadata doInBackground(final String... params) {
		return readMetadata(new DataSource() {
			@Override
			public void setOn(MediaMetadataRetriever retriever) {
				// Only the first parameter is read; any further paths passed to execute are
				// ignored.
				retriever.setDataSource(params[0]);
			}
		});
	}
}
