/*
 * Drives AudioCacheService, its controller and FileDownloader against a local HTTP server, and
 * checks the broadcasts, cache map entries, files and notifications they produce. Before each test
 * the server gets four fixed answers, AsyncTasks run inline, a service is created, and receivers
 * record every cache broadcast and a snapshot of the download notification at each progress
 * broadcast. Tests call onStartCommand directly or go through the bound controller, then let
 * Host.runServices and the main looper finish the queued work before asserting.
 */
package com.belrelix.smwarda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.belrelix.smwarda.extra.";
	/**
	 * Any fixed bytes work as the body: the downloaded file must match them exactly, and their
	 * length is the final progress and maximum.
	 */
	private static final byte[] AUDIO = { 'I', 'D', '3', 4, 0, 0, 1, 2, 3, 5, 8, 13 };

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final List<Notification> progressNotifications = new ArrayList<Notification>();
	private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private HttpServer server;
	private ServiceController<AudioCacheService> serviceController;
	private AudioCacheService service;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system choose a free port; url() reads the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/song.mp3", 200, "audio/mpeg", AUDIO);
		serve("/other.mp3", 200, "audio/mpeg", AUDIO);
		// An HTML content type, which the cache refuses to keep.
		serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		serve("/gone.mp3", 404, "text/plain", "gone".getBytes());
		server.start();
		// AsyncTasks run on the calling thread for the whole test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		startService();
		listen(broadcasts, "com.belrelix.smwarda.AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"ERROR", "DELETED", "SAVED", "LOADED");
		register(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Taken at each progress broadcast, so the last entry shows the notification as
				// the download ended.
				progressNotifications.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
			}
		}, filter("com.belrelix.smwarda.FileDownloader.broadcast.", "PROGRESS"));
	}

	@After
	public void stop() {
		server.stop(0);
		serviceController.destroy();
		for (BroadcastReceiver receiver : receivers) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		}
	}

	@Test
	public void downloadsAUrlIntoTheCache() throws IOException {
		String url = url("/song.mp3");
		// Start id 1; the DOWNLOAD action with the URL as FROM_URI is all the service needs to
		// queue a download.
		service.onStartCommand(download(url), 0, 1);
		Host.runServices();
		// generatePath gives the same path for the same URL, so it can be computed after the
		// download to check where the bytes went.
		String path = service.cacheMap.generatePath(url);
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
		assertEquals(url, broadcasts.get(1).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		AudioCacheController controller = controller();
		assertTrue(controller.isInCache(url));
		assertEquals(path, controller.getFilePath(url));
		assertEquals(CacheItem.Status.DOWNLOADED, controller.getItem(url).status);
		// Progress and maximum both equal the body length, so the last notification shows a
		// finished download.
		Notification progress = progressNotifications.get(progressNotifications.size() - 1);
		assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// The same URL again is answered from the map: the third broadcast is ALREADY_IN_CACHE
		// with the same path, not another DOWNLOADING.
		service.onStartCommand(download(url), 0, 2);
		Host.runServices();
		assertEquals("ALREADY_IN_CACHE", actions().get(2));
		assertEquals(path, broadcasts.get(2).getStringExtra(EXTRA + "TO_PATH"));
		// Neither that nor a refused download leaves the service in the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		// An empty URL is refused: download returns false.
		assertFalse(controller().download(""));
		assertTrue(shadowOf(service).isForegroundStopped());

		// Choosing a cache file keeps what was cached before one was chosen.
		controller().setCurrentFile("cache.first");
		Host.runServices();
		assertTrue(controller().isInCache(url));
	}

	@Test
	public void refusesAnHtmlAnswer() {
		String url = url("/page");
		// download returns true once the request is accepted, before the server's answer is known.
		assertTrue(controller().download(url));
		Host.runServices();
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
		assertEquals(CacheItem.Status.ERROR, controller().getItem(url).status);
		// The refused body is not left at the path the map holds for the URL.
		assertFalse(new File(service.cacheMap.getFilePath(url)).exists());
	}

	@Test
	public void cancelsAQueuedDownload() {
		String url = url("/song.mp3");
		controller().download(url);
		controller().cancelDownload(url);
		// download and cancel each start FileDownloader; both intents are taken in the order they
		// were sent.
		Intent download = shadowOf(context).getNextStartedService();
		Intent cancel = shadowOf(context).getNextStartedService();
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
		// The cancel reaches the downloader through onStartCommand before handleIntent runs the
		// download, so the download is cancelled while still queued.
		downloader.get().onStartCommand(cancel, 0, 1);
		downloader.handleIntent();
		// Runs the posted broadcasts so the cancel reaches the cache map.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.CANCELLED, controller().getItem(url).status);
		assertFalse(controller().isInCache(url));
	}

	@Test
	public void deletesACachedItem() {
		String url = url("/song.mp3");
		controller().download(url);
		Host.runServices();
		String path = controller().getFilePath(url);
		// DELETE takes the URL as FROM_URI; its broadcast is the third, after DOWNLOADING and
		// DOWNLOADED.
		service.onStartCommand(new Intent("com.belrelix.smwarda.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(path).exists());
		assertEquals("DELETED", actions().get(2));
		assertEquals(path, broadcasts.get(2).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(controller().isInCache(url));
		// A URL the map never held gives false.
		assertFalse(controller().deleteItem(url("/never.mp3")));
	}

	@Test
	public void savesTheCurrentFileAndANewServiceLoadsIt() throws IOException {
		String url = url("/song.mp3");
		controller().setCurrentFile("cache.a");
		controller().download(url);
		Host.runServices();
		// SAVE_CACHE writes the current file, here cache.a, and its SAVED broadcast names it in
		// FILENAME.
		service.onStartCommand(new Intent("com.belrelix.smwarda.AudioCache.action.SAVE_CACHE"), 0, 2);
		Host.runServices();
		assertEquals("SAVED", actions().get(actions().size() - 1));
		assertEquals("cache.a", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "FILENAME"));
		String path = controller().getFilePath(url);

		// Clearing the map registered under cache.a means the new service has to take the item
		// from the saved file.
		AudioCacheService.putCacheMap("cache.a", null);
		serviceController.destroy();
		// Forgets the services started so far, so later checks of started services see only new
		// ones.
		shadowOf(context).clearStartedServices();
		broadcasts.clear();
		startService();
		// LOAD_CACHE is sent before cache.a becomes the current file, and the only broadcast after
		// both is LOADED.
		service.onStartCommand(new Intent("com.belrelix.smwarda.AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.a"), 0, 1);
		controller().setCurrentFile("cache.a");
		Host.runServices();
		assertEquals(Arrays.asList("LOADED"), actions());
		CacheItem item = controller().getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.downloaded);
		// The loaded item keeps its downloaded flag and the path it had when saved.
		assertEquals(path, item.path);

		// A file that is not current only has its map registered, and can be loaded again.
		AudioCacheSaver.write(context, "cache.b", new AudioCacheMap(null));
		Intent loadOther = new Intent("com.belrelix.smwarda.AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.b");
		// cache.b holds an empty map and is not the current file.
		service.onStartCommand(loadOther, 0, 2);
		Host.runServices();
		service.onStartCommand(loadOther, 0, 3);
		// Loading the same file a second time still starts a service.
		assertNotNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void mergesAnotherSavedMapAndDeletesIt() throws IOException {
		String other = url("/other.mp3");
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.setFilePath(other, "/music/other.mp3");
		saved.setDownloaded(other, true);
		// cache.b holds one downloaded URL with a path that was never written to disk.
		AudioCacheSaver.write(context, "cache.b", saved);
		controller().setCurrentFile("cache.a");
		controller().download(url("/song.mp3"));
		Host.runServices();

		// mergeAndDelete folds cache.b into the current map, keeps what that map had, and removes
		// both the file and its registered map.
		controller().mergeAndDelete("cache.b");
		Host.runServices();
		assertTrue(controller().isInCache(other));
		assertTrue(controller().hasItem(url("/song.mp3")));
		assertFalse(context.getFileStreamPath("cache.b").exists());
		assertNull(AudioCacheService.getCacheMap("cache.b"));
		// With cache.b gone, a second merge starts no service.
		controller().mergeAndDelete("cache.b");
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void aDownloadForAnEarlierFileIsWrittenIntoThatFile() throws Exception {
		String url = url("/song.mp3");
		controller().setCurrentFile("cache.a");
		Host.runServices();
		// The download is queued while cache.a is current; switching to cache.b before the
		// services run means the result is written back into cache.a, not into the new current
		// map.
		controller().download(url);
		controller().setCurrentFile("cache.b");
		Host.runServices();
		assertFalse(controller().hasItem(url));
		assertTrue(actions().contains("DOWNLOADED"));
		// Reads cache.a back from disk to see the finished item with its generated path and
		// DOWNLOADED status.
		AudioCacheMap earlier = AudioCacheLoader.read(context, "cache.a");
		assertTrue(earlier.isInCache(url));
		assertEquals(service.cacheMap.generatePath(url), earlier.getFilePath(url));
		assertEquals(CacheItem.Status.DOWNLOADED, earlier.getStatus(url));
	}

	@Test
	public void mergeTakesMissingAndUndownloadedItemsAndDeletesTheOthersDuplicateFile() throws IOException {
		List<String> deleted = new ArrayList<String>();
		// The listener records every file the merge deletes as key, path and success.
		AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + path + " " + success));
		AudioCacheMap other = new AudioCacheMap(null);
		File duplicate = File.createTempFile("duplicate", ".mp3");
		// queued: only queued here, downloaded in other, so the merge takes other's entry.
		map.setStatus("queued", CacheItem.Status.QUEUED);
		other.setDownloaded("queued", true);
		// new: only in other, so it is added.
		other.setDownloaded("new", true);
		map.setDownloaded("kept", true);
		// kept: downloaded here, only a path in other, so this map's path stays.
		map.setFilePath("kept", "/music/kept.mp3");
		other.setFilePath("kept", "/music/ignored.mp3");
		map.setDownloaded("both", true);
		// both: downloaded in both with different paths; this map's path stays and other's file, a
		// real temp file, is deleted.
		map.setFilePath("both", "/music/mine.mp3");
		other.setDownloaded("both", true);
		other.setFilePath("both", duplicate.getPath());
		map.setDownloaded("same", true);
		// same: downloaded in both at one path, so nothing is deleted; deleting it would have put
		// a second entry in the list.
		map.setFilePath("same", duplicate.getPath());
		other.setDownloaded("same", true);
		other.setFilePath("same", duplicate.getPath());

		map.mergeFrom(other);
		assertTrue(map.isInCache("queued"));
		assertTrue(map.isInCache("new"));
		assertEquals("/music/kept.mp3", map.getFilePath("kept"));
		assertEquals("/music/mine.mp3", map.getFilePath("both"));
		assertEquals(Arrays.asList("both " + duplicate.getPath() + " true"), deleted);
		// The temp file is gone, removed through the both entry.
		assertFalse(duplicate.exists());
	}

	@Test
	public void downloaderReportsHttpErrorsAndUnreachableServers() {
		List<Intent> downloads = new ArrayList<Intent>();
		listen(downloads, "com.belrelix.smwarda.FileDownloader.broadcast.", "DOWNLOADING", "DOWNLOADED", "ERROR");
		// Destination inside the app's files directory; it must not exist after either failure.
		String path = new File(context.getFilesDir(), "gone.mp3").getPath();
		Intent request = new Intent(context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/gone.mp3"))
				.putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "cache.a");
		// First run against the live server answers 404; the second runs after the server stops,
		// so the connection fails.
		Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
		server.stop(0);
		Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		// Each run broadcasts DOWNLOADING then ERROR, so the errors are at indexes 1 and 3.
		assertEquals(4, downloads.size());
		assertTrue(downloads.get(1).getAction().endsWith("ERROR"));
		assertTrue(downloads.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("HTTP 404"));
		// The error echoes the AUDIO_CACHE_FILENAME the request carried.
		assertEquals("cache.a", downloads.get(1).getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		assertTrue(downloads.get(3).getAction().endsWith("ERROR"));
		assertTrue(downloads.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Connect"));
		assertFalse(new File(path).exists());
	}

	private void serve(String path, int code, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			// The body length is sent as a fixed Content-Length before the body is written.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent download(String url) {
		return new Intent("com.belrelix.smwarda.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
	}

	@SuppressWarnings("unchecked")
	private AudioCacheController controller() {
		// The cast takes onBind's result as a ServiceBinder wrapping an AudioCacheController, and
		// hands back that controller.
		return ((ServiceBinder<AudioCacheController>) service.onBind(new Intent())).getService();
	}

	private void startService() {
		// Only create runs; commands arrive through onStartCommand calls in each test.
		serviceController = Robolectric.buildService(AudioCacheService.class).create();
		service = serviceController.get();
	}

	/** LocalBroadcastManager outlives each test: the receivers go in stop(). */
	private void register(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	private void listen(List<Intent> into, String prefix, String... names) {
		register(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				into.add(intent);
			}
		}, filter(prefix, names));
	}

	private static IntentFilter filter(String prefix, String... names) {
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(prefix + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Intent broadcast : broadcasts) {
			// Keeps the part after the last dot, e.g. DOWNLOADED from the full broadcast action.
			actions.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}
}
