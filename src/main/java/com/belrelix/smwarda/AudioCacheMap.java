/*
 * Keeps per-URL download state and where each file lives on external storage, and merges another
 * map into itself. Readers get a fresh empty CacheItem for unknown keys without storing it, while
 * setters create the entry through item, so a query never adds a key. setStatus reports to
 * statusListener and mergeFrom reports deletions to deleteListener. Both listeners are transient,
 * so a map read back from a file has none until they are set again.
 */
package com.belrelix.smwarda;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: key (a file's URL) -> CacheItem. It is saved and loaded by Java serialization;
 * its listeners are not.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	interface DeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * A shared map built with no delete listener.
	 */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	/** Concurrent, since the saver and updater work on a map from their worker threads. */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	transient DeleteListener deleteListener;
	transient StatusListener statusListener;

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The key's item, or an empty one for a key this map doesn't hold. */
	CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The fallback is not stored, so changing it leaves the map unchanged.
		return item != null ? item : CacheItem.empty();
	}

	boolean hasItem(String key) {
		return items.containsKey(key);
	}

	CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	void setStatus(String key, CacheItem.Status status) {
		item(key).status = status;
		// Null on a map read from a file, where the status is then only stored.
		if (statusListener != null) {
			statusListener.setItemStatus(key, status);
		}
	}

	void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	boolean isInCache(String key) {
		return getItem(key).downloaded;
	}

	String getFilePath(String key) {
		return getItem(key).path;
	}

	void setFilePath(String key, String path) {
		item(key).path = path;
	}

	void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/** The app's folder for audio files on external storage. */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.belrelix.smwarda/files/audio").getAbsolutePath();
	}

	/** A file in getDirectory() whose name is made from the key, so it differs for every key. */
	String generatePath(String key) {
		// nameUUIDFromBytes makes a name-based UUID from the key's UTF-8 bytes, so one key always
		// yields the same file name.
		return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getAbsolutePath();
	}

	/**
	 * Takes the other map's items that this one lacks or has not downloaded. Where both have
	 * downloaded a key to different files, the other map's file is deleted and that is reported
	 * to the deleteListener.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(key);
			// Example: mine missing or not downloaded, theirs anything -> theirs replaces mine;
			// both downloaded at the same path -> nothing changes.
			if (mine == null || !mine.downloaded) {
				items.put(key, theirs);
			} else if (theirs.downloaded && !theirs.path.equals(mine.path)) {
				// Mine is kept when both are downloaded, so their duplicate file is removed from
				// storage.
				boolean deleted = new File(theirs.path).delete();
				if (deleteListener != null) {
					deleteListener.onDeleteResult(key, theirs.path, deleted);
				}
			}
		}
	}

	private CacheItem item(String key) {
		// computeIfAbsent is atomic on a ConcurrentHashMap, so threads setting the same new key
		// share one item.
		return items.computeIfAbsent(key, k -> new CacheItem());
	}
}
