/*
 * Writes a registered cache map on IntentService's worker thread, running in the foreground from
 * onCreate, and reports the result by local broadcast. write and startForeground are shared with
 * AudioCacheUpdater, which saves maps the same way and shows the same notification.
 */
package com.belrelix.smwarda;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app's
 * file of that name and broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in onCreate, before any intent is handled, so the service is in the foreground
		// while it writes.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.FILENAME");
		String result = "SAVED";
		try {
			write(this, fileName, AudioCacheService.getCacheMap(fileName));
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.belrelix.smwarda.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
		// MODE_PRIVATE replaces any earlier content, so the file holds only the latest map.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
			out.writeObject(cacheMap);
		}
	}

	/**
	 * A service started with startForegroundService shows this notification, on AudioCacheService's
	 * channel, while it works.
	 */
	static void startForeground(Service service) {
		// Every caller uses the same notification id, so the saver and the updater share one
		// notification.
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}
}
