/*
 * Immutable holder of four tags, each filled by ResultLoader with the extracted text.
 */
package com.belrelix.smwarda;

/**
 * A track's tags; a missing tag is "".
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String title, String artist, String album, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
