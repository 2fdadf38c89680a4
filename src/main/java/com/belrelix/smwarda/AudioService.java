/*
 * Keeps, in a static field, the playlist last reported as loaded, and drops it when that playlist
 * is expanded.
 */
package com.belrelix.smwarda;

/**
 * The app's audio side, as far as the playlist managers notify it: it keeps the playlist that
 * playback uses.
 */
final class AudioService {
	private static Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Called before the manager replaces the old playlist with the expanded one; a kept playlist
	 * that is that old one is forgotten.
	 */
	static void onPlaylistExpanded(Playlist old) {
		// Compared by identity, so only that exact object is forgotten.
		if (playlist == old) {
			playlist = null;
		}
	}
}
