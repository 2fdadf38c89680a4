/*
 * Mutable, serializable state of one cached file, changed in place through AudioCacheMap.
 */
package com.belrelix.smwarda;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: where its file is, whether it is downloaded, and how its
 * download goes.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * Empty path and READY status until a download sets them; progress stays 0 until set.
	 */
	String path = "";
	boolean downloaded;
	Status status = Status.READY;
	int progress;

	/** What a map answers for a key it doesn't hold. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
