/*
 * Runs File.delete for the first path passed to execute off the main thread and gives the outcome
 * to the callback back on the main thread.
 */
package com.belrelix.smwarda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a worker thread and tells its callback on the main thread.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onResult(boolean success);
	}

	private final Callback callback;

	DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; false if the file was not deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
