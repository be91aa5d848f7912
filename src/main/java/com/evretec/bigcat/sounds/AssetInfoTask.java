/*
 * Background task that reads a bundled asset's track metadata: doInBackground wraps the
 * descriptor's file, offset and length in a DataSource, hands it to the inherited readMetadata,
 * and closes the descriptor whatever the outcome.
 */
package com.evretec.bigcat.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled asset from its AssetFileDescriptor, which it closes when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	/**
	 * @param callback
	 *            receives the metadata once the task is done
	 */
	public AssetInfoTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		// Only the first parameter is read, so the task must be executed with at least one
		// descriptor.
		final AssetFileDescriptor fd = params[0];
		try {
			return readMetadata(new DataSource() {
				@Override
				public void setOn(MediaMetadataRetriever retriever) {
					// The offset and length limit reading to this asset inside the package file.
					retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			});
		} finally {
			// Runs even when readMetadata throws; a failed close is only printed.
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
