/*
 * Immutable pair of a track's URL or path and the tags read from it.
 */
package com.belrelix.smwarda;

/**
 * A loaded track: where it is and its tags.
 */
final class Result {
	final String url;
	final TrackInfo trackInfo;

	Result(String url, TrackInfo trackInfo) {
		this.url = url;
		this.trackInfo = trackInfo;
	}
}
