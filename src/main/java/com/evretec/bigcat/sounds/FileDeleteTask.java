/*
 * Deletes every path in doInBackground and passes one combined result to the listener in
 * onPostExecute; with a null listener the result is dropped.
 */
package com.evretec.bigcat.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a worker thread and tells its listener the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		/**
		 * success is true when none of the files is left on disk.
		 */
		void onResult(boolean success);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that never existed counts as deleted, because delete fails but exists is
			// false; only a file still present after a failed delete fails the batch.
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onResult(success);
		}
	}
}
