/*
 * Updates one entry on IntentService's worker thread, preferring the map AudioCacheService has
 * registered and falling back to reading its file, then writes the whole map back with
 * AudioCacheSaver.write. Requests are handled one at a time, so two updates to the same file do
 * not interleave in this service.
 */
package com.belrelix.smwarda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache map that is not the current one. SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map AUDIO_CACHE_FILENAME (the one in memory, else the one in its
 * file), saves that map and broadcasts SAVED with the request's extras, or ERROR with KEY.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!"com.belrelix.smwarda.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.belrelix.smwarda.extra.KEY");
		Intent broadcastIntent;
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null) {
				// A map read here is not registered, and its statusListener is null, so setStatus
				// only stores the status.
				cacheMap = AudioCacheLoader.read(this, fileName);
			}
			// The path is set before the flag and status, so the entry never reads as downloaded
			// without its path.
			cacheMap.setFilePath(key, intent.getStringExtra("com.belrelix.smwarda.extra.PATH"));
			cacheMap.setDownloaded(key, true);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, cacheMap);
			broadcastIntent = new Intent("com.belrelix.smwarda.AudioCacheUpdater.broadcast.SAVED");
			// Copies every request extra, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME
			// back.
			broadcastIntent.putExtras(intent);
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
			broadcastIntent = new Intent("com.belrelix.smwarda.AudioCacheUpdater.broadcast.ERROR");
			broadcastIntent.putExtra("com.belrelix.smwarda.extra.KEY", key);
		}
		// Added in both cases so the broadcast matches filters that list DEFAULT.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
