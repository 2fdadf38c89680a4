/*
 * Lets a bound client read and change cache items by their URL key, start or cancel a download,
 * delete an item, and set or merge the cache file.
 */
package com.belrelix.smwarda;

/**
 * What a client bound to AudioCacheService may call; keys are the audio files' URLs.
 */
public interface AudioCacheController {
	void setProgress(String key, int progress);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isInCache(String key);

	boolean download(String key);

	String getFilePath(String key);

	boolean deleteItem(String key);

	void setDownloaded(String key, boolean downloaded);

	void setItemStatus(String key, CacheItem.Status status);

	void mergeAndDelete(String fileName);

	void setCurrentFile(String fileName);

	void cancelDownload(String key);
}
