/*
 * Loads a saved cache map on IntentService's worker thread, hands it to AudioCacheService under
 * its file name, then reports the outcome by local broadcast. MERGE_AND_DELETE is only passed
 * through, so the receiver decides whether to merge. read is also used by AudioCacheUpdater when
 * the wanted map is not in memory.
 */
package com.belrelix.smwarda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map saved in the app's file FILENAME, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.FILENAME");
		String result;
		try {
			// putCacheMap is reached only if read succeeds, so a failed load registers nothing.
			AudioCacheService.putCacheMap(fileName, read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.belrelix.smwarda.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.FILENAME", fileName);
		// Defaults to false when the request lacked the flag.
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.belrelix.smwarda.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
			// The cast throws ClassCastException if the file holds another type;
			// try-with-resources closes the stream either way.
			return (AudioCacheMap) in.readObject();
		}
	}
}
