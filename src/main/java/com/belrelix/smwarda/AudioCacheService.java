/*
 * Keeps the audio download cache map for the current cache file as an Android service, and
 * coordinates separate loader, saver, updater and downloader services through local broadcasts.
 * Commands arrive through onStartCommand or the bound AudioCacheController methods, which start
 * AudioCacheLoader, AudioCacheSaver, FileDownloader or AudioCacheUpdater with file-name or URI
 * extras. Four inner receivers apply each service's result broadcasts to shared state: the live
 * cacheMap with currentFileName, the static cacheMaps registry, the in-flight names
 * loadingFileName, savingFileName and pendingFileName, and the pending-download set with its
 * counter. Results are rebroadcast under AudioCache actions for listeners, and while downloads run
 * the service stays in the foreground.
 */
package com.belrelix.smwarda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.belrelix.smwarda.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Handles AudioCacheSaver results, and only for the name in savingFileName; results for any
	 * other name change nothing. SAVED, CANCELLED and ERROR each clear savingFileName, which lets
	 * startSaver accept that name again, and then start any load named in pendingFileName. Only
	 * SAVED moves lastSavedTime forward, so after a cancelled or failed save hasUnsavedChanges
	 * keeps reporting changes and the next saveCurrent tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrelix.smwarda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.FILENAME");
				// An exact match is needed: a late SAVED for a file saved earlier, after
				// savingFileName moved on or was cleared, leaves every field untouched and sends
				// no broadcast.
				if (fileName != null && fileName.equals(savingFileName)) {
					// (Async) saving completed
					lastSavedTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.belrelix.smwarda.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.belrelix.smwarda.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Cleared only after the SAVED rebroadcast; until here startSaver returns
					// early for this same name.
					savingFileName = "";
					// load pending file, if any
					if (pendingFileName != null && pendingFileName.length() > 0) {
						// If that name is already loading, startLoader returns early without
						// touching pendingFileName, so the next line still drops the pending name
						// and it is not retried.
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.belrelix.smwarda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// (Async) saving cancelled
					broadcastCancelled(fileName);
					savingFileName = "";
					// load pending file, if any
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.belrelix.smwarda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// (Async) saving failed
					broadcastError();
					savingFileName = "";
					// load pending file, if any
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Applies AudioCacheLoader results. A true MERGE_AND_DELETE extra marks the results of
	 * mergeAndDelete requests, which fold the live map into the loaded one; all other results
	 * belong to loads started through startLoader and are matched against currentFileName or
	 * loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrelix.smwarda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.FILENAME");
				// A missing or empty name in a LOADED result ends here with no state change.
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.belrelix.smwarda.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// merge the current cache map into the loaded one, then delete the loaded file
						boolean success = false;
						// The current file is excluded because the steps below would delete the
						// file that backs the live map and drop its registry entry.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// The loaded map is read from the static registry; if no map is
							// registered under fileName, nothing changes, success stays false and
							// no LOADED broadcast is sent.
							AudioCacheMap newCacheMap = getCacheMap(fileName);
							if (newCacheMap != null) {
								newCacheMap.deleteListener = deleteListener;
								newCacheMap.statusListener = statusChangeListener;
								// Entries of the live map are folded into the loaded map, which
								// then becomes the live map; the identity check avoids merging a
								// map into itself.
								if (newCacheMap != cacheMap && cacheMap != null) {
									newCacheMap.mergeFrom(cacheMap);
								}
								cacheMap = newCacheMap;
								// The merged map is registered under the current name, so both
								// names point at the same map until the loaded name is removed
								// from the registry below.
								putCacheMap(currentFileName, cacheMap);
								// delete the loaded cache file
								File audioFile = getFileStreamPath(fileName);
								String filePath = audioFile.getAbsolutePath();
								// Deletion runs on a DeleteFileTask whose outcome is not checked;
								// the not-found mark below is written whether or not the file
								// existed or was removed.
								if (audioFile.exists()) {
									new DeleteFileTask(new DeleteFileTask.Callback() {
										public void onResult(boolean success) {
											// ignore result
										}
									}).execute(filePath);
								}
								// mark map as "not found"
								markNotFound(AudioCacheService.this, fileName);
								// With the entry gone, a later getCacheMap for this name returns
								// null, so setCurrentFile would register a fresh map and load the
								// file again, while mergeAndDelete now skips it through the
								// not-found flag.
								if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								success = true;
							}
						}
						if (success) {
							// Counting the merge as activity makes hasUnsavedChanges true, so the
							// next saveCurrent writes the merged map under the current name.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A load result is applied only if its file is still the current one. A
						// result for another file is dropped (the loader has registered its map),
						// and that load is over.
						if (fileName.equals(currentFileName)) {
							// new cache map
							setCurrentFile(fileName, true);
							// check if the file is also pending and avoid to reload it
							if (fileName.equals(pendingFileName)) {
								pendingFileName = "";
							}
							// The adopted map already holds the entries merged in by
							// setCurrentFile, so it counts as unsaved from here on.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							// loadingFileName is cleared only after setCurrentFile: if no map was
							// registered, setCurrentFile calls startLoader with this same name,
							// which returns early because it still equals loadingFileName, so the
							// load is not started a second time.
							loadingFileName = "";
						} else if (fileName.equals(loadingFileName)) {
							// A result for a file that is no longer current only frees the loading
							// slot, so startLoader can later start that name again.
							loadingFileName = "";
						}
					}
				}
			} else if ("com.belrelix.smwarda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.FILENAME");
				// Only a cancel of the load in progress is reported; mergeAndDelete requests never
				// set loadingFileName, so their cancels are dropped here.
				if (fileName != null && fileName.equals(loadingFileName)) {
					// (Async) loading cancelled
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.belrelix.smwarda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.belrelix.smwarda.extra.MERGE_AND_DELETE", false);
				// A missing merge source is remembered in preferences so mergeAndDelete skips it
				// later; no broadcast is sent for it.
				if (mergeAndDelete) {
					// register that this file shouldn't be loaded until selected explicitly
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					// (Async) loading failed
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.belrelix.smwarda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.belrelix.smwarda.extra.MERGE_AND_DELETE", false);
				// Failed merges are silent; only a failure of the load in progress is reported and
				// frees loadingFileName.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
					// (Async) load failed
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results, keyed by the item URI in KEY. Every outcome for a key
	 * still in pendingDownloads removes it and decrements activeDownloads; reaching zero saves the
	 * live map if it changed and removes the foreground notification. Only SAVED reports
	 * DOWNLOADED to listeners, and it does so whether or not the key was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belrelix.smwarda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelix.smwarda.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String path = intent.getStringExtra("com.belrelix.smwarda.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.belrelix.smwarda.extra.AUTOPLAY", false);
					// The autoplay PendingIntent travels with the downloader's extras, which
					// FileDownloaderReceiver copied into the updater request; a canceled intent is
					// ignored.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrelix.smwarda.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignore missing/canceled intent
							}
						}
					}
					// remove from pending
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								// The set is dropped when it empties, and isPending and addPending
								// both treat null as empty.
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);

						// decrease count of simultaneous downloads
						activeDownloads--;
						// The clamp keeps the counter from going negative when more results arrive
						// than were counted: with 1 active and two results, it goes to 0, then to
						// -1 and is reset to 0, and the save and stopForeground run both times.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// saveCurrent() then stopForeground()
							saveCurrent();
							stopForeground(true);
						}
					} else {
						// not pending here: only notify
						broadcastDownloaded(fromUri, path);
					}
				}
			} else if ("com.belrelix.smwarda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelix.smwarda.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// decrease count of simultaneous downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// saveCurrent() then stopForeground()
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.belrelix.smwarda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelix.smwarda.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// decrease count of simultaneous downloads
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// saveCurrent() then stopForeground()
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Applies FileDownloader broadcasts to the live map. An event whose AUDIO_CACHE_FILENAME is
	 * not the current file still updates the live map when the map already holds its URI.
	 * DOWNLOADING adds the URI to pendingDownloads; DOWNLOADED, CANCELLED and ERROR remove it and
	 * decrement activeDownloads, and PROGRESS only refreshes the notification.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.AUDIO_CACHE_FILENAME");
			// startDownload stamps currentFileName into each request, so a switch of current file
			// between request and result, or a missing name, makes this false.
			boolean isCurrentMap = (fileName != null) && fileName.equals(currentFileName);

			if ("com.belrelix.smwarda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// keep info about download status inside the map
				String fromUri = intent.getStringExtra("com.belrelix.smwarda.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Adding the URI to pendingDownloads here makes startDownload return true at
					// its first check for a repeated request of the same URI.
					if (isCurrentMap || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.belrelix.smwarda.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addPending(fromUri);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.belrelix.smwarda.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.belrelix.smwarda.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.belrelix.smwarda.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.belrelix.smwarda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// keep info about download status inside the map
				String fromUri = intent.getStringExtra("com.belrelix.smwarda.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentMap || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.belrelix.smwarda.extra.TO_PATH");
						// Both the downloaded flag and the DOWNLOADED status are set on the live
						// map before listeners hear of the result.
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean wasAutoplay = intent.getBooleanExtra("com.belrelix.smwarda.extra.AUTOPLAY", false);
						if (wasAutoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrelix.smwarda.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignore missing/canceled intent
								}
							}
						}

						// remove from pending
						boolean wasPending = isCurrentMap || isPending(fromUri);
						// wasPending is taken above before this removal, because afterwards
						// isPending would be false; a result for the current map counts even if
						// its URI never reached the set.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						if (wasPending) {
							// decrease count of simultaneous downloads
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// saveCurrent() then stopForeground()
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// For another file's map, the record is handed to AudioCacheUpdater as a
					// foreground service, with the downloader's extras copied and the file name,
					// KEY and PATH set; its result returns through AudioCacheUpdaterReceiver. This
					// also runs when the live map was updated above because it held the URI.
					if (!isCurrentMap) {
						// on async updates of another map, delegate the local update to the updater service
						String toPath = intent.getStringExtra("com.belrelix.smwarda.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty()
							&& fromUri != null && !fromUri.isEmpty()
							&& toPath != null && !toPath.isEmpty())
						{
							Intent updater_intent = new Intent("com.belrelix.smwarda.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copying all extras first lets the explicit puts below override
								// any copied values with the same keys.
								updater_intent.putExtras(intent.getExtras());
							}
							updater_intent.putExtra("com.belrelix.smwarda.extra.AUDIO_CACHE_FILENAME", fileName);
							updater_intent.putExtra("com.belrelix.smwarda.extra.KEY", fromUri);
							updater_intent.putExtra("com.belrelix.smwarda.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
						}
					}
				}
			} else if ("com.belrelix.smwarda.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelix.smwarda.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentMap || cacheMap.hasItem(fromUri)) {
						// Both byte counts default to 0 when absent and are narrowed to int for
						// the progress bar.
						long progress = intent.getLongExtra("com.belrelix.smwarda.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.belrelix.smwarda.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.belrelix.smwarda.extra.TO_PATH");
						String fileN;
						if (toPath == null) {
							fileN = "";
						} else {
							// The notification text is the last path segment, split at '/' and
							// otherwise at '\\'; for example "/data/audio/a1.mp3" gives "a1.mp3",
							// and a path without separators is shown whole.
							int p = toPath.lastIndexOf('/');
							if (p < 0) {
								p = toPath.lastIndexOf('\\');
							}
							if (p < 0) {
								fileN = toPath;
							} else {
								fileN = toPath.substring(p + 1);
							}
						}
						// The shared builder is reused, so each progress update rewrites the same
						// notification id that startForeground posted.
						NotificationCompat.Builder builder = getDownloadNotificationBuilder();
						Notification notification = builder.setContentText(fileN)
								.setProgress((int) total, (int) progress, false).build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.belrelix.smwarda.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelix.smwarda.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// keep info about download status inside the current map
					if (isCurrentMap || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						// As for DOWNLOADED, the counter changes only for the current map or for a
						// URI still pending, so events for untracked URIs do not lower it.
						if (isCurrentMap || isPending(fromUri)) {
							// remove from pending
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							// decrease count of simultaneous downloads
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// saveCurrent() then stopForeground()
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.belrelix.smwarda.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.belrelix.smwarda.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// update status
					// keep info about download status inside the current map
					if (isCurrentMap || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						// A non-empty ERROR_MESSAGE is forwarded in the FILE extra of the ERROR
						// broadcast; otherwise broadcastError sends an empty FILE.
						String errorMessage = intent.getStringExtra("com.belrelix.smwarda.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.belrelix.smwarda.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.belrelix.smwarda.extra.FILE", errorMessage);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							broadcastError();
						}
						if (isCurrentMap || isPending(fromUri)) {
							// remove from pending
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							// decrease count of simultaneous downloads
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// saveCurrent() then stopForeground()
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Registry of maps by cache-file name, static and so shared by every instance, created lazily
	 * by putCacheMap; setCurrentFile adopts a registered map instead of loading the file.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the save in progress, or empty; startSaver refuses a second save of the same name,
	 * and the saver receiver accepts results only for it.
	 */
	private String savingFileName;
	/**
	 * Name of the load in progress, or empty; startLoader refuses the same name twice, and cancel,
	 * error and not-found results must match it.
	 */
	private String loadingFileName;
	/**
	 * Downloads that hold the service in the foreground: startDownload increments it before its
	 * checks, and every early exit or later result decrements it, clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * Millisecond stamp of the last SAVED result; compared with lastActivityTime in
	 * hasUnsavedChanges.
	 */
	private long lastSavedTime;
	private long lastActivityTime;
	private StatusListener listener;
	private NotificationManager notificationManager;
	/**
	 * URIs handed to the downloader or reported as downloading; null stands for an empty set.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the file the live cacheMap belongs to; empty until setCurrentFile runs, and stamped
	 * into download and cancel requests.
	 */
	private String currentFileName = "";
	/**
	 * A load to start once the running save ends; the saver receiver starts and clears it, and
	 * startLoader and the LOADED handler clear it when they reach the same name.
	 */
	private String pendingFileName = "";
	LocalBroadcastManager broadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Reports delete results from the map as DELETED, or as ERROR carrying the
	 * unable_to_delete_file text; it is reattached to each map adopted as the live one.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * The live map; replaced whenever setCurrentFile or a merge adopts another map, and set to
	 * null in onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Each status change counts as activity for hasUnsavedChanges, is rebroadcast as STATUS_CHANGE
	 * with the status name and key, and is forwarded to the listener field when one is set.
	 */
	private StatusListener statusChangeListener = new StatusListener() {
		@Override
		public void setItemStatus(String key, Status status) {
			lastActivityTime = System.currentTimeMillis();
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.belrelix.smwarda.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.belrelix.smwarda.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.belrelix.smwarda.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (listener != null) {
				listener.setItemStatus(key, status);
			}
		}
	};

	/**
	 * Registers a map under a non-empty name, or unregisters the name when the map is null; null
	 * or empty names are ignored.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() == 0) return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null) {
			if (cacheMap != null) {
				cacheMaps.put(fileName, cacheMap);
			} else {
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the registry exists, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName == null || fileName.length() == 0) return null;
		if (cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Recreates the set after it was dropped as empty; adding a key twice keeps one entry.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * A null key or a missing set counts as not pending.
	 */
	final boolean isPending(String key) {
		if (pendingDownloads == null || key == null) return false;
		return (pendingDownloads.contains(key));
	}

	/**
	 * Writes only when activity followed the last completed save; saveFile below writes
	 * unconditionally.
	 */
	private void saveCurrent() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Always writes the live map, whatever name is given, so callers must pass the name that map
	 * belongs to.
	 */
	private void saveFile(String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * Adopts the registered map for fileName and reattaches this service's listeners, optionally
	 * merging the previous map into it. Without a registered map, it registers an empty one (the
	 * current one when merging) and starts a load, whose LOADED result replaces it.
	 */
	private void setCurrentFile(String fileName, boolean mergeMap) {
		AudioCacheMap map = getCacheMap(fileName);
		if (map == null) {
			// Without merging a fresh map is used; with merging the live map itself is registered
			// under the new name and keeps its entries until the load result replaces it.
			if (!mergeMap || cacheMap == null) {
				cacheMap = new AudioCacheMap(deleteListener);
			}
			cacheMap.statusListener = statusChangeListener;
			putCacheMap(fileName, cacheMap);
			// start loading the file
			startLoader(fileName);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = statusChangeListener;
			if (mergeMap && cacheMap != null && map != cacheMap) {
				// merge old map into the loaded latest version
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// Set last, so a LOADED result for this name is applied by the loader receiver once it
		// arrives.
		currentFileName = fileName;
	}

	/**
	 * Writes a notfound_ flag for the name into the private AudioCacheService preferences, which
	 * mergeAndDelete reads; nothing here ever clears the flag.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() == 0) return;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// register that this file shouldn't be loaded until selected explicitly
				String key = "notfound_" + fileName;
				editor.putBoolean(key, true);
				editor.apply();
			}
		}
	}

	/**
	 * Starts AudioCacheLoader for a non-empty name unless that name is already loading. A new name
	 * replaces loadingFileName, so cancel, error and not-found results for an earlier name are
	 * then ignored.
	 */
	final void startLoader(String fileName) {
		if (fileName == null || fileName.length() == 0 || fileName.equals(loadingFileName)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.belrelix.smwarda.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);
		if (fileName.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * The map is registered under the name before AudioCacheSaver starts, and the intent carries
	 * only the name; the same name cannot be saved twice at once.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		if (fileName == null || fileName.length() == 0 || cacheMap == null || fileName.equals(savingFileName)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(fileName, cacheMap);
		intent.putExtra("com.belrelix.smwarda.extra.FILENAME", fileName);
		savingFileName = fileName;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Returns true when the key is already pending, already cached with an existing file, or
	 * handed to the downloader. Returns false for an empty key, a missing map, or no network. The
	 * service enters the foreground before any of these checks, and leaves it again when no
	 * download is started and none other runs.
	 */
	public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// if already queued, ignore (and return success if still in pending)
		if (isPending(key)) {
			return true;
		}

		// run as foreground service while downloading
        Notification notification = getDownloadNotificationBuilder()
                .setContentText("")
                .build();
        // The count rises before startForeground and every early exit below lowers it again; for
        // example, with one download running, a cache hit goes 1, 2, 1 and keeps the notification.
        activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		// check if needed to overwrite existing files
		if (cacheMap != null && key != null && key.length() > 0) {
			// A cached item whose file still exists is set READY and reported as ALREADY_IN_CACHE;
			// if its file is gone it falls through and is downloaded again.
			if (!overwrite && cacheMap.isInCache(key)) {
				String filePath = cacheMap.getFilePath(key);
				File file = new File(filePath);
				if (file.exists()) {
					cacheMap.setStatus(key, CacheItem.Status.READY);
					// indicate this item is already in the cache map
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.belrelix.smwarda.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.belrelix.smwarda.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.belrelix.smwarda.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(broadcastIntent);
					// no download: decrease count of simultaneous downloads
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						stopForeground(true);
					}
					return true;
				}
			}

			// Offline requests skip the download and take the false exit below.
			if (NetworkUtils.isOnline()) {
				cacheMap.setStatus(key, CacheItem.Status.QUEUED);
				File directory = new File(cacheMap.getDirectory());
				directory.mkdirs();

				// create path name and store it the AudioCacheMap
				String fileName = cacheMap.generatePath(key);
				// The generated path is stored in the map first, and TO_PATH is then read back
				// from the map.
				cacheMap.setFilePath(key, fileName);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.belrelix.smwarda.extra.FROM_URI", key);
				intent.putExtra("com.belrelix.smwarda.extra.TO_PATH", cacheMap.getFilePath(key));
				intent.putExtra("com.belrelix.smwarda.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.belrelix.smwarda.extra.AUTOPLAY", autoplay);
				// The current file name lets FileDownloaderReceiver tell whether the result
				// belongs to the live map.
				intent.putExtra("com.belrelix.smwarda.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.belrelix.smwarda.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.belrelix.smwarda.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.belrelix.smwarda.extra.OVERWRITE", false);
				// refuse text/html responses
				ArrayList<String> refuseList = new ArrayList<String>();
				refuseList.add("text/html");
				intent.putStringArrayListExtra("com.belrelix.smwarda.extra.UNACCEPTABLE_MIME_TYPES", refuseList);
				startService(intent);
				// Pending from this point, so a repeated request returns true at the first check
				// without a second download.
				addPending(key);
				return true;
			}
		}
		// no download: decrease count of simultaneous downloads
		activeDownloads--;
		// Reached for an empty key, a missing map or no network: the increment is undone and false
		// is returned.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
		return false;
	}

	final void broadcastDownloaded(String fileUrl, String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.belrelix.smwarda.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.FROM_URI", fileUrl);
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fileUrl, String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.belrelix.smwarda.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.FROM_URI", fileUrl);
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Generic error with an empty FILE extra, for failures that carry no key or message.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.belrelix.smwarda.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.belrelix.smwarda.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.belrelix.smwarda.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Same ERROR action as broadcastError, with ERROR_MESSAGE added and the key in FILE.
	 */
	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.belrelix.smwarda.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.belrelix.smwarda.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding hands out this service as its AudioCacheController through ServiceBinder.
		return new ServiceBinder<AudioCacheController>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The local broadcast manager must exist before the receivers below are registered and
		// before any broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On Android O and later the audio_cache channel used by getDownloadNotificationBuilder is
		// created with low importance, hidden on the lock screen, and without badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A missing or shared EMPTY_MAP is replaced with a map of this service before the status
		// listener is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusChangeListener;
		// Each receiver is registered once, guarded by its field, for exactly the actions its
		// handler tests.
		if (downloaderReceiver == null) {
			// initialize the broadcast receiver intent filter
			IntentFilter filter_downloader = new IntentFilter("com.belrelix.smwarda.FileDownloader.broadcast.DOWNLOADED");
			filter_downloader.addAction("com.belrelix.smwarda.FileDownloader.broadcast.DOWNLOADING");
			filter_downloader.addAction("com.belrelix.smwarda.FileDownloader.broadcast.PROGRESS");
			filter_downloader.addAction("com.belrelix.smwarda.FileDownloader.broadcast.CANCELLED");
			filter_downloader.addAction("com.belrelix.smwarda.FileDownloader.broadcast.ERROR");
			filter_downloader.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter_downloader);
		}
		if (saverReceiver == null) {
			IntentFilter filter_saver = new IntentFilter("com.belrelix.smwarda.AudioCacheSaver.broadcast.SAVED");
			filter_saver.addAction("com.belrelix.smwarda.AudioCacheSaver.broadcast.CANCELLED");
			filter_saver.addAction("com.belrelix.smwarda.AudioCacheSaver.broadcast.ERROR");
			filter_saver.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter_saver);
				// Registering resets the in-flight name, so startSaver and startLoader do not
				// refuse a name left over from before.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter_loader = new IntentFilter("com.belrelix.smwarda.AudioCacheLoader.broadcast.LOADED");
			filter_loader.addAction("com.belrelix.smwarda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter_loader.addAction("com.belrelix.smwarda.AudioCacheLoader.broadcast.CANCELLED");
			filter_loader.addAction("com.belrelix.smwarda.AudioCacheLoader.broadcast.ERROR");
			filter_loader.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter_loader);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter_updater = new IntentFilter("com.belrelix.smwarda.AudioCacheUpdater.broadcast.SAVED");
			filter_updater.addAction("com.belrelix.smwarda.AudioCacheUpdater.broadcast.CANCELLED");
			filter_updater.addAction("com.belrelix.smwarda.AudioCacheUpdater.broadcast.ERROR");
			filter_updater.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter_updater);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final saveCurrent, so results of that save or of
		// running loads no longer reach this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The final save runs only when activity followed the last completed save; startSaver
		// registers the map, so it stays in cacheMaps after this instance is gone.
		saveCurrent();
		// detach listeners
		if (cacheMap != null) {
			// Listeners are detached because the map can outlive this service in the static
			// registry.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action reads its own extras; SAVE_CACHE and LOAD_CACHE fall back to currentFileName
		// when no name is given, and an unknown action does nothing.
		String action = intent.getAction();
		if ("com.belrelix.smwarda.AudioCache.action.START".equals(action)) {
			// nothing to do: used to create this service
		} else if ("com.belrelix.smwarda.AudioCache.action.SAVE_CACHE".equals(action)) {
			// parse filename
			String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.belrelix.smwarda.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save is skipped unless hasUnsavedChanges; without it the
			// live map is written under the given name.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(fileName);
			}
		} else if ("com.belrelix.smwarda.AudioCache.action.LOAD_CACHE".equals(action)) {
			String fileName = intent.getStringExtra("com.belrelix.smwarda.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			startLoader(fileName);
		} else if ("com.belrelix.smwarda.AudioCache.action.SET_ITEM".equals(action)) {
			// nothing to do
		} else if ("com.belrelix.smwarda.AudioCache.action.DOWNLOAD".equals(action)) {
			String fromUri = intent.getStringExtra("com.belrelix.smwarda.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.belrelix.smwarda.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.belrelix.smwarda.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.belrelix.smwarda.extra.AUTOPLAY_INTENT");
			// The result of startDownload is not reported back to the sender; outcomes arrive as
			// broadcasts.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if ("com.belrelix.smwarda.AudioCache.action.DELETE".equals(action)) {
			String fromUri = intent.getStringExtra("com.belrelix.smwarda.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// not restarted automatically if killed
		return START_NOT_STICKY;
	}

	/**
	 * For example, lastSavedTime 1000 and a status change at 1500 give true until a SAVED result
	 * stamps a later time.
	 */
	private boolean hasUnsavedChanges() {
		return (lastActivityTime > lastSavedTime);
	}

	/**
	 * Created once and reused, so content text and progress set by one caller carry over into
	 * later builds.
	 */
	private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

	@Override
	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final CacheItem getItem(String key) {
		// Without a map an empty item from CacheItem.empty is returned.
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		// else
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key) {
		if (cacheMap != null) {
			return cacheMap.hasItem(key);
		}
		return false;
	}


	@Override
	public final boolean isInCache(String key) {
		if (cacheMap != null) {
			return cacheMap.isInCache(key);
		}
		// else
		return false;
	}

	@Override
	public final boolean download(String key) {
		return startDownload(key, false, false, null);
	}

	@Override
	public final String getFilePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(key);
		}
		// else
		return "";
	}

	@Override
	public final boolean deleteItem(final String key) {
		boolean result = false;
		// Needs a map, a non-empty key and a network connection; otherwise false is returned.
		if (cacheMap != null && key != null && key.length() > 0 && NetworkUtils.isOnline()) {
			if (cacheMap.isInCache(key)) {
				final String filePath = cacheMap.getFilePath(key);
				if (filePath != null && filePath.length() > 0) {
					File file = new File(filePath);
					// An existing file is deleted in the background and the item is reset in the
					// callback; a missing file resets the item at once.
					if (file.exists()) {
						new DeleteFileTask(new DeleteFileTask.Callback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									cacheMap.setDownloaded(key, false);
									cacheMap.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, filePath);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						}).execute(filePath);
						result = true;
					} else {
						cacheMap.setDownloaded(key, false);
						cacheMap.setStatus(key, CacheItem.Status.READY);
					}
				}
				// Any cached key returns true, even when no file path was recorded.
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public final void setDownloaded(String key, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	@Override
	public final void setItemStatus(String key, Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Asks AudioCacheLoader to load the given cache file so that the current map gets merged into it
	 * and the file is deleted afterwards; the result arrives through AudioCacheLoaderReceiver.
	 * Files marked as "not found" and the current file are skipped.
	 */
	@Override
	public final void mergeAndDelete(String fileName) {
		if (fileName.length() > 0) {
			// check that the cache file isn't marked as "not found"
			boolean isNotFound = false;
			if (fileName.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null) {
					String key = "notfound_" + fileName;
					isNotFound = preferences.getBoolean(key, false);
				}
			}
			// Like the loader receiver, this skips the current file, whose map is the merge
			// target.
			if (!isNotFound && !fileName.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.belrelix.smwarda.extra.FILENAME", fileName);
				intent.putExtra("com.belrelix.smwarda.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	@Override
	public final void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			// only when a current cache map exists
			if (cacheMap != null) {
				// Switching to the file already current does nothing.
				if (fileName.equals(currentFileName)) return;
				// With no current name yet, the live map is merged into the new file's map instead
				// of being saved under an empty name.
				if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(fileName, true);
					return;
				}
				// store the current cache map into the map of "current" maps and start saving to file
				putCacheMap(currentFileName, cacheMap);
				saveFile(currentFileName);
			}
			// The new file starts from its registered map, or from an empty map plus a load; the
			// old map is not merged into it.
			setCurrentFile(fileName, false);
		}
	}

	@Override
	public final void cancelDownload(String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			Status status = cacheMap.getStatus(key);
			// Only QUEUED or DOWNLOADING items get a cancel request; any CANCELLED broadcast that
			// follows is handled by FileDownloaderReceiver.
			if (status == Status.QUEUED || status == Status.DOWNLOADING) {
				// ask the downloader to cancel
				Intent intent = new Intent("com.belrelix.smwarda.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.belrelix.smwarda.extra.FROM_URI", key);
				intent.putExtra("com.belrelix.smwarda.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.belrelix.smwarda.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}
}
