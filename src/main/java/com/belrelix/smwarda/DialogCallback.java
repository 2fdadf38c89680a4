/*
 * Implemented by the per-activity track info callbacks that fill and show dialog 2.
 */
package com.belrelix.smwarda;

/**
 * Shows a track's info; null stands for a track without tags.
 */
interface DialogCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
