/*
 * Holds a serializable playlist and two helpers around it: Storage writes a save time and the
 * playlist to an app-private file and reads them back, and Expander builds a new playlist from
 * parallel arrays of track data plus metadata set on its fields. Both helpers keep a volatile
 * state that another thread may set to cancelled, and the final step of a run never overwrites
 * that cancellation.
 */
package com.belrelix.smwarda;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the metadata the playlist managers copy when expanding, and its
 * tracks.
 */
public class Playlist implements Serializable {
	/**
	 * Saved files carry this value; a file written with a different one fails to deserialize,
	 * which load reports as an IOException because InvalidClassException is one.
	 */
	private static final long serialVersionUID = 1L;

	final String id;
	final String name;
	String author;
	String copyright;
	String genre;
	String year;
	String version;
	String description;
	String language;
	String source;
	String category;
	String artwork;
	String albumArtPath;
	String artist;
	String artistArtPath;
	String streamingArtPath;
	final List<AudioItem> tracks = new ArrayList<AudioItem>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Loads a playlist from, or saves one to, a private file of the app. The file holds the time
	 * of the save followed by the serialized playlist.
	 */
	static class Storage {
		enum StorageState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread; a load or save that ends keeps that state. */
		volatile StorageState state = StorageState.IDLE;
		/** When the playlist was saved, in milliseconds since the epoch. */
		long timestamp;
		/**
		 * Null on a loading storage until a load reads a Playlist; a failed load leaves it as it
		 * was.
		 */
		private Playlist playlist;

		/** A storage to load a playlist with. */
		Storage() {
		}

		/** A storage to save the given playlist with. */
		Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when the file is missing
		 * @throws IOException when it can't be read; content that is no playlist only leaves
		 *         the state FAILED
		 */
		void load(Context context, String filename) throws IOException {
			state = StorageState.LOADING;
			// openFileInput sits in the resource list, so a missing file is caught below, sets
			// FAILED and is rethrown.
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
				// Reads in the order save writes: the long timestamp first, then the object.
				long savedAt = in.readLong();
				Object read = in.readObject();
				// instanceof also rejects a null object, so a file holding null or another type
				// ends FAILED without an exception and leaves timestamp and playlist unchanged.
				if (read instanceof Playlist) {
					timestamp = savedAt;
					playlist = (Playlist) read;
					end(StorageState.LOADED);
				} else {
					end(StorageState.FAILED);
				}
			} catch (ClassNotFoundException e) {
				end(StorageState.FAILED);
			} catch (IOException e) {
				end(StorageState.FAILED);
				throw e;
			}
		}

		void save(Context context, String filename) throws IOException {
			state = StorageState.SAVING;
			// The timestamp is taken before the write, so it changes even when the save then
			// fails.
			timestamp = System.currentTimeMillis();
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				out.writeLong(timestamp);
				out.writeObject(playlist);
				end(StorageState.SAVED);
			} catch (IOException e) {
				end(StorageState.FAILED);
				throw e;
			}
		}

		Playlist getPlaylist(Context context) {
			return playlist;
		}

		boolean isLoading() {
			return state == StorageState.LOADING;
		}

		boolean isSaving() {
			return state == StorageState.SAVING;
		}

		boolean isCancelled() {
			return state == StorageState.CANCELLED;
		}

		boolean isFailed() {
			return state == StorageState.FAILED;
		}

		/**
		 * Only the final step goes through here; load and save set LOADING or SAVING directly, so
		 * starting again clears an earlier CANCELLED.
		 */
		private void end(StorageState end) {
			if (state != StorageState.CANCELLED) {
				state = end;
			}
		}
	}

	/**
	 * Makes a new playlist with the given id and name, the metadata set on the expander's fields
	 * and one track per entry of the arrays given to expand.
	 */
	static class Expander {
		/**
		 * A finished expander answers false to all three of isPending, isRunning and isCancelled.
		 */
		private static final int PENDING = 0, RUNNING = 1, DONE = 2, CANCELLED = 3;

		private final String id;
		private final String name;
		String author;
		String copyright;
		String genre;
		String year;
		String version;
		String description;
		String language;
		String source;
		String category;
		String artwork;
		String albumArtPath;
		String artist;
		String artistArtPath;
		String streamingArtPath;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Volatile so a cancel from another thread is seen by the loop in expand on its next pass.
		 */
		private volatile int state = PENDING;

		Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track per file, with the title, description and type at the same index; stops
		 * when cancelled.
		 */
		Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			setState(RUNNING);
			// The cancel check runs before each track, so a cancel keeps the tracks already added;
			// titles, descriptions and trackTypes need at least files.length entries, e.g. three
			// files and two titles throw ArrayIndexOutOfBoundsException at index 2.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			// setState leaves CANCELLED in place, so a cancelled run stays cancelled after the
			// loop.
			setState(DONE);
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist(id, name);
			playlist.author = author;
			playlist.copyright = copyright;
			playlist.genre = genre;
			playlist.year = year;
			playlist.version = version;
			playlist.description = description;
			playlist.language = language;
			playlist.source = source;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.albumArtPath = albumArtPath;
			playlist.artist = artist;
			playlist.artistArtPath = artistArtPath;
			playlist.streamingArtPath = streamingArtPath;
			// The tracks are copied, so later expand calls, which keep appending to the expander's
			// list, don't change a playlist already built; expanding twice with the same arrays
			// adds each track twice.
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		void cancel() {
			state = CANCELLED;
		}

		boolean isPending() {
			return state == PENDING;
		}

		boolean isRunning() {
			return state == RUNNING;
		}

		boolean isCancelled() {
			return state == CANCELLED;
		}

		private void setState(int next) {
			if (state != CANCELLED) {
				state = next;
			}
		}
	}
}
