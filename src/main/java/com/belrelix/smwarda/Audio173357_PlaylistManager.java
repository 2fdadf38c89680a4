/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Every step also records a status in shared
 * preferences, so other components can query progress through the static helpers without a service
 * instance. A load reads a file through Playlist.Storage, rejects it if it is older than a maximum
 * age, and on success keeps it in the static current playlist. An expand needs that current
 * playlist: it builds a new one from four resource string arrays through Playlist.Expander,
 * replaces the current one and can then save it. Cancel intents are handled on the main thread in
 * onStartCommand, which marks the live storage and expander so that a running request ends as
 * cancelled.
 */
package com.belrelix.smwarda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173357_PlaylistManager extends IntentService {
	/**
	 * The returned prefix matches the action and broadcast constants below, but not the extras,
	 * which use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.belrelix.smwarda.Audio173357.PlaylistManager.";
	}

	static final String ACTION_LOAD = "com.belrelix.smwarda.Audio173357.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.belrelix.smwarda.Audio173357.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.belrelix.smwarda.Audio173357.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.belrelix.smwarda.Audio173357.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.belrelix.smwarda.Audio173357.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrelix.smwarda.Audio173357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrelix.smwarda.Audio173357.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.belrelix.smwarda.Audio173357.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.belrelix.smwarda.Audio173357.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.belrelix.smwarda.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.belrelix.smwarda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.belrelix.smwarda.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.belrelix.smwarda.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.belrelix.smwarda.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.belrelix.smwarda.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrelix.smwarda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrelix.smwarda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrelix.smwarda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.belrelix.smwarda.Audio173357.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a service instance. EXPAND and SAVE work on it, and
	 * getCurrentPlaylist exposes it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel work.
	 */
	private volatile Playlist.Storage storage;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled; // 'true': pending 'LOAD' and 'EXPAND' intents end as cancelled
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value that setStatus writes to preferences and is included in every error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio173357_PlaylistManager() {
		super(Audio173357_PlaylistManager.class.getSimpleName());
   	}

	@Override
    public void onCreate() {
    	super.onCreate();
		// Created here so that it exists before the first onHandleIntent, which sends all
		// broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// Destroy any on-going 'load' or 'expand' operations
				if (storage != null) {
					storage.state = Playlist.Storage.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

    	// The cancel intent is still queued here, but onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
		// A save in progress is not interrupted
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isLoading() || storage.isSaving()) {
					storage.state = Playlist.Storage.StorageState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is, unlike storage, which is spared during
		// a save.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name never reaches load; the error broadcast then carries no
				// filename or an empty one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = load(filename, maxAge);

					// Cancellation is checked after load, so it wins even when load returned a
					// playlist and already set FRESH.
					if (cancelled
						|| (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status tells why the playlist was not loaded
						final Intent bIntent = new Intent();
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by load, or
						// LOADING if storage was missing.
						bIntent.setAction(Audio173357_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				    	bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	bIntent.putExtra(EXTRA_STATUS, status.name());
				    	bIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bIntent);
					} else {
						final Intent bIntent = new Intent();
						bIntent.setAction(Audio173357_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
				    	bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	currentPlaylist = playlist; // Replaces the old playlist, if there is one
				    	bIntent.putExtra(EXTRA_FILENAME, filename);
				    	bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot so that this run keeps one playlist even if the static field
				// changes later.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = oldPlaylist.id;
					final Playlist newPlaylist;
					// The four ids default to 0 and go straight to getStringArray, so callers are
					// expected to supply all of them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false; save
					// then rejects it with ERROR_SAVING.
					final boolean mustSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this point skips the expansion entirely.
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist == null) {
						newPlaylist = null;
					} else {
						final Resources res = getResources();
						if (res == null) {
							newPlaylist = null;
						} else {
							// Kept in the field so that a cancel or onDestroy can stop the
							// expansion while it runs.
							expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);
							if (expander == null) {
								newPlaylist = null;
							} else {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// The id and name go to the constructor; these four metadata
								// fields carry over from the old playlist.
								expander.author = oldPlaylist.author;
								expander.copyright = oldPlaylist.copyright;
								expander.genre = oldPlaylist.genre;
								expander.year = oldPlaylist.year;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					// Checked first, so a cancelled expansion is reported as cancelled even if
					// build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the old playlist before currentPlaylist is replaced.
						// The broadcast follows, then the optional save.
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (newPlaylist != null) {
							// Broadcast
							final Intent bIntent = new Intent();
							bIntent.setAction(Audio173357_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					    	bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = newPlaylist; // Replaces the old playlist
					    	bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(bIntent);
						}

						// The save runs on the same worker thread, so the final status becomes
						// SAVED or ERROR_SAVING rather than EXPANDED.
						if (mustSave) {
							save(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none has been loaded, save reports
				// ERROR_SAVING.
				save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			    // Do nothing
		    }
		}
	}

	/**
	 * NOTE: this method is meant to be called by {@link #onHandleIntent(Intent)} only!
	 * If not, it MUST be executed in a separate thread, because it sends a broadcast message.
	 */
	private void save(final Playlist playlist, final String filename) {
		// Any missing input ends with ERROR_SAVING and an error broadcast, before any storage is
		// created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		Intent bIntent;
		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared storage field, so a later cancel acts on this save rather than on an
		// earlier load.
		storage = new Playlist.Storage(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			bIntent = new Intent();
			bIntent.setAction(Audio173357_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	    	bIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	bIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		// The field is updated before preferences, so an error broadcast sent right afterwards
		// carries this status.
		this.status = status;
		// Write status to shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * @param filename	May be 'null'
	 * @param playlistId	May be 'null'
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction(Audio173357_PlaylistManager.BROADCAST_ERROR);
    	bIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carrying the status lets receivers tell a cancellation apart from an error, for example
    	// CANCELLED_LOADING versus ERROR_LOADING.
    	bIntent.putExtra(EXTRA_STATUS, status.name());
	    	if (filename != null) bIntent.putExtra(EXTRA_FILENAME, filename);
	    	if (playlistId != null) bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * Static convenience method that works on-the-fly (i.e., without creating a 'Playlist_Manager' object)
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio173357_PlaylistManager.class
    	);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in load (maxAge > 0), so these loads
		// accept a playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Static convenience method that works on-the-fly (i.e., without creating a 'Playlist_Manager' object)
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN if setStatus has never written the key; otherwise the stored name is
		// turned back into the enum.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * NOTE: this method is meant to be called by {@link #onHandleIntent(Intent)} only!
	 * If not, it MUST be executed in a separate thread, because it sends a broadcast message.
	 * @param filename	File name on the file system, the phone's or the SD-CARD's.
	 */
	private Playlist load(final String filename, final long maxAge) {
		Playlist result = null;
		storage = new Playlist.Storage();
		if (storage != null) {
			try {
				// The time is taken before reading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// Nothing to return if reading was cancelled or failed; a failure is ERROR_LOADING
				if (storage.isCancelled() || storage.isFailed()) {
					if (storage.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				if (maxAge > 0) {
					// For example, with the default maxAge of 86,400,000 and a timestamp two days
					// old, age is 172,800,000, which is greater than maxAge, so the result is
					// STALE.
					long age = now - storage.timestamp;
					// A negative age (timestamp in the future) also counts as stale
					if (age < 0 || age > maxAge) {
						// Oops! The playlist is 'STALE'!
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// Only this path produces a playlist; AudioService is told about it before
				// onHandleIntent publishes it.
				result = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on every failure path; the status that was set tells the caller why.
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		// Reads the persisted status rather than the field, so it works without a running service;
		// the value lasts until the next setStatus.
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return	True if the playlist manager is loading an audio file or expanding a loaded one
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// LOADING and EXPANDING are the statuses set at the start of those requests; they remain
		// until a result status replaces them.
		final PlaylistStatus status = readStatus(ctx);
		return
			status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING
		;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		// SAVING is also set at the start of an expand that ends with a save, through save().
		final PlaylistStatus status = readStatus(ctx);
		return 
			status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING
		;
	}
}
