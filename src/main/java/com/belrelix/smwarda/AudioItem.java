/*
 * An immutable, serializable track record that playlists store and the list screens show by title.
 */
package com.belrelix.smwarda;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Where the track is: a file path or a URL. */
	final String file;
	final String title;
	/**
	 * Used as the track description by Audio211715's callback.
	 */
	final String description;
	final String type;

	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
