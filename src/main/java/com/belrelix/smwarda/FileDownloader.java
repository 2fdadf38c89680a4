/*
 * Runs downloads on IntentService's single worker thread, while cancel requests bypass its queue
 * in onStartCommand and land in the shared cancels map. The worker checks that map before starting
 * and before each buffer read, so a cancel stops a running download at its next read and deletes
 * the partial file. Every broadcast copies the request's extras so receivers can match it to their
 * request.
 */
package com.belrelix.smwarda;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with all the request's extras. A response whose type is one of
 * UNACCEPTABLE_MIME_TYPES is refused.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.belrelix.smwarda.FileDownloader.action.CANCEL";
	private static final String EXTRA = "com.belrelix.smwarda.extra.";
	/**
	 * Minimum gap between PROGRESS broadcasts during the copy; the final one is sent regardless.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * FROM_URI -> TIMESTAMP of its last CANCEL: a download of it asked for until then is cancelled.
	 * Written on the main thread, read by the worker thread.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched once and used for every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Acted on here, on the main thread: in the queue it would come only after the download
		// that it stops.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel without TIMESTAMP stores Long.MAX_VALUE, which cancels every request for
			// that URI; a later cancel for the same URI overwrites the earlier entry.
			cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
		}
		// The cancel intent is still queued, and onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancels were already acted on in onStartCommand.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// A request cancelled while it waited in the queue ends here without connecting.
		if (isCancelled(intent)) {
			broadcast("CANCELLED", intent);
			return;
		}
		broadcast("DOWNLOADING", intent);
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any code other than 200, including other 2xx codes, is reported as an error.
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// Keeps the media type before any parameters, lowercased: "Text/HTML; charset=UTF-8"
			// becomes "text/html". A missing header gives an empty string.
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// A list entry matches only if written in the same lowercase form.
			if (refused != null && refused.contains(mimeType)) {
				broadcastError(intent, "Unacceptable type " + mimeType);
				return;
			}
			// -1 when the server sends no length.
			long total = connection.getContentLengthLong();
			long done = 0;
			boolean cancelled = false;
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long shown = SystemClock.uptimeMillis();
				int read;
				// The cancel check runs before each read, so cancelled tells whether the loop
				// stopped for a cancel or at end of stream.
				while (!(cancelled = isCancelled(intent)) && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					// Example: with a read every 100 ms, a progress broadcast goes out about every
					// fifth read.
					if (SystemClock.uptimeMillis() - shown >= PROGRESS_INTERVAL_MILLIS) {
						shown = SystemClock.uptimeMillis();
						broadcastProgress(intent, done, total);
					}
				}
			}
			if (cancelled) {
				// The partial file is removed before CANCELLED is broadcast.
				file.delete();
				broadcast("CANCELLED", intent);
				return;
			}
			// With an unknown length, the total is reported as the bytes done, e.g. 4096 of 4096.
			broadcastProgress(intent, done, total < 0 ? done : total);
			broadcast("DOWNLOADED", intent);
		} catch (IOException e) {
			// Removes whatever is at TO_PATH, partial or not, before the error is broadcast.
			file.delete();
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				// Runs on every path, including the early returns.
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(Intent intent) {
		Long cancelledAt = cancels.get(intent.getStringExtra(EXTRA + "FROM_URI"));
		// A request counts as cancelled if its TIMESTAMP is not after the cancel's; a missing
		// timestamp counts as 0. Example: cancel at 150 -> a request stamped 100 is cancelled, one
		// stamped 200 downloads.
		return cancelledAt != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelledAt;
	}

	private void broadcastProgress(Intent intent, long done, long total) {
		Intent progress = broadcastIntent("PROGRESS", intent);
		progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
		// Both values are longs, so receivers must read them with getLongExtra.
		progress.putExtra(EXTRA + "TOTAL_BYTES", total);
		broadcastManager.sendBroadcast(progress);
	}

	private void broadcastError(Intent intent, String message) {
		Intent error = broadcastIntent("ERROR", intent);
		error.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(error);
	}

	private void broadcast(String what, Intent intent) {
		broadcastManager.sendBroadcast(broadcastIntent(what, intent));
	}

	private static Intent broadcastIntent(String what, Intent intent) {
		Intent broadcastIntent = new Intent("com.belrelix.smwarda.FileDownloader.broadcast." + what);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every request extra, so receivers can tell requests apart by FROM_URI,
		// TO_PATH or their own extras.
		broadcastIntent.putExtras(intent);
		return broadcastIntent;
	}
}
