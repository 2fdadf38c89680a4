/*
 * Runs one metadata read per load call as its own AsyncTask, since a task can execute only once.
 * The worker thread opens the source by URL scheme and either returns the tags or records an error
 * code; onPostExecute then hands the outcome to the callback on the main thread.
 */
package com.belrelix.smwarda;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags on a worker thread and hands them to its callback on the main thread.
 */
final class ResultLoader extends AsyncTask<Void, Void, Result> {
	interface Callback {
		/** The loaded track, or null after onError. */
		void onResult(Result result);

		/** type -3: the source is invalid; -1: reading it failed. */
		void onError(String url, int type);
	}

	private final String url;
	private final Callback callback;
	/**
	 * Written only in doInBackground, read in onPostExecute, and meaningful only when the result
	 * is null.
	 */
	private int error;

	private ResultLoader(String url, Callback callback) {
		this.url = url;
		this.callback = callback;
	}

	/**
	 * @param url an http(s) URL or a file path
	 */
	static void load(String url, Callback callback) {
		new ResultLoader(url, callback).execute();
	}

	@Override
	protected Result doInBackground(Void... params) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				// http and https sources go through the overload taking request headers, here an
				// empty map.
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return new Result(url, new TrackInfo(
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE)));
		} catch (IllegalArgumentException e) {
			error = -3;
		} catch (RuntimeException | IOException e) {
			error = -1;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Result result) {
		if (result == null) {
			callback.onError(url, error);
		}
		callback.onResult(result);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a missing tag; it becomes an empty string.
		return value != null ? value : "";
	}
}
