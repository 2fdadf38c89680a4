/*
 * One call per status change, with the cache key it belongs to.
 */
package com.belrelix.smwarda;

/**
 * Told of every status that an AudioCacheMap sets.
 */
interface StatusListener {
	void setItemStatus(String key, CacheItem.Status status);
}
