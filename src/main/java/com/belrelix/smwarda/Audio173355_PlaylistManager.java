/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping one current
 * playlist in a static field and reporting each outcome through local broadcasts. Every step
 * records a PlaylistStatus in a volatile field and in private shared preferences under "STATUS",
 * so other components can read it through the static helpers without binding. LOAD reads a file
 * through Playlist.Storage and can reject it as stale by age. EXPAND builds a new playlist from
 * four string-array resources through Playlist.Expander and can then save it, so a playlist must
 * already be set. SAVE writes the current playlist, and CANCEL is acted on in onStartCommand
 * through the shared storage and expander fields.
 */
package com.belrelix.smwarda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173355_PlaylistManager extends IntentService {
	public static String getPrefix() {
		return "com.belrelix.smwarda.Audio173355.PlaylistManager.";
	}

	/**
	 * Used only when a LOAD intent lacks the max-age extra; 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	/**
	 * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it and
	 * callers read it through getPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.Storage storage = null;
	private volatile Playlist.Expander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; it is checked after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Audio173355_PlaylistManager() {
		super("Audio173355_PlaylistManager");
	}
	
	/**
	 * Get the status of the Playlist Manager from preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.belrelix.smwarda.Audio173355.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Whether the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the current playlist.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Make a playlist the current one.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String localFilename) {
		Intent intent = new Intent("com.belrelix.smwarda.Audio173355.PlaylistManager.action.LOAD", null, context, Audio173355_PlaylistManager.class);
		intent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME", localFilename);
		// A max age of 0 turns off the age check in loadPlaylist, so loads started with this
		// intent accept a file of any age.
		intent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed, but a load is.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isLoading() || storage.isSaving()) {
					storage.state = Playlist.Storage.StorageState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancel the running playlist operation when a CANCEL intent arrives.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the
		// running storage or expander at once instead of waiting behind queued work. The CANCEL
		// intent is still passed to super, and onHandleIntent then ignores it.
		if (intent != null) {
			if ("com.belrelix.smwarda.Audio173355.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.Storage.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle an intent for this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.belrelix.smwarda.Audio173355.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.belrelix.smwarda.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after loadPlaylist returns, whether it came through the
				// flag, the storage or an expander left from an earlier EXPAND.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.belrelix.smwarda.Audio173355.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is made current before the broadcast, so a receiver that
						// calls getPlaylist sees the new one.
						setPlaylist(playlist);
						loadedIntent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.belrelix.smwarda.Audio173355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries the status set by loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING.
					loadedIntent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.STATUS", status.name());
					loadedIntent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(loadedIntent);
					return;
				}

			} else if ("com.belrelix.smwarda.Audio173355.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getPlaylist();
				Playlist expanded = null;
				String filename = null;
				String playlistId = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				// Expansion works on the current playlist; with none set it reports
				// ERROR_EXPANDING without an id.
				if (playlist != null) {
					playlistId = playlist.id;
					// The intent is expected to carry all four resource ids; an absent one stays
					// 0.
					filesResId = intent.getIntExtra("com.belrelix.smwarda.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.belrelix.smwarda.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.belrelix.smwarda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.belrelix.smwarda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then rejects it and
					// reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.belrelix.smwarda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Published to the field before expanding, so a CANCEL or onDestroy can
						// stop the expansion while it runs.
						expander = new Playlist.Expander(playlist.id, playlist.name);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							// These fields are not passed to the constructor, so they are copied
							// from the source playlist before expanding.
							expander.description = playlist.description;
							expander.source = playlist.source;
							expander.category = playlist.category;
							expander.language = playlist.language;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the playlist as it was before expansion, while the
					// broadcast below carries the id of the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					if (expanded != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.belrelix.smwarda.Audio173355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setPlaylist(expanded);
						loadedIntent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					// Saving runs on this worker thread after the broadcast, so the status moves
					// on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ("com.belrelix.smwarda.Audio173355.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getPlaylist();
				String filename = intent.getStringExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(playlist, filename);

			} else if ("com.belrelix.smwarda.Audio173355.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null for a stale, missing, unreadable, failed or cancelled file and sets the
	 * matching status. A failed open sets ERROR_LOADING; a cancelled one leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Published to the field so onStartCommand and onDestroy can mark this load cancelled.
		Playlist.Storage storage = new Playlist.Storage();
		this.storage = storage;
		if (storage != null) {
			try {
				// The time is taken before the read, so time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// After a cancel the status stays LOADING here; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (storage.isCancelled() || storage.isFailed()) {
					if (storage.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long ageMillisecs = now - storage.timestamp;
				// With a max age of 86400000 and a file saved 25 hours earlier, the age is
				// 90000000, so the file is STALE. A timestamp in the future gives a negative age,
				// which is also STALE, and a max age of 0 skips the check.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears only of fresh loads, not of stale or missing files.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every path that does not reach the return after a successful save ends in ERROR_SAVING and
	 * an error broadcast: a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String localFilename) {
		if (playlist != null && localFilename != null && !"".equals(localFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared storage field; onDestroy leaves it alone while the status is
			// SAVING.
			storage = new Playlist.Storage(playlist);
			if (storage != null) {
				try {
					storage.save(this, localFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.belrelix.smwarda.Audio173355.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME", localFilename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(localFilename, null);
	}

	/**
	 * Store the current status of the Playlist Manager in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so getStatus called from another thread after this returns
		// sees the new value in the same preferences file.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.belrelix.smwarda.Audio173355.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.belrelix.smwarda.Audio173355.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status field as it stands, so callers set the error status
		// before calling this.
		errorIntent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

}
