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

public class Audio316890_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives.
	 */
	private static Playlist		currentPlaylist;
	/**
	 * These fields are written on the worker thread and read from the main thread in
	 * onStartCommand and onDestroy, so they are volatile.
	 */
	private volatile Playlist.Storage	loader;
	private volatile boolean	cancelled;
	private volatile Playlist.Expander 	expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager  broadcastManager;


	/** Maximum age of a playlist before considering it stale in milliseconds */
	static final long DEFAULT_MAX_AGE = 86400 * 1000L;

	// Status of the playlist loader
	static final String TAG_STATUS = "STATUS";

	// Prefix used for all intents and actions (with class prefix inserted)
	static protected final String   ACTION_PREFIX = 
		"com.belrelix.smwarda.Audio316890.PlaylistManager.";
	
	/** Prefix used to qualify extras with PlaylistLoader */
	public static final String      EXTRA_PREFIX = 
		"com.belrelix.smwarda.PlaylistManager.extra.";
	
	/** Extra containing the name of the external file holding the playlist */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/** Extra used to limit the age of playlist when loading */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/** Extra containing the new status after handling the intent */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Extra holding the string array resource id of the track files used when expanding */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/** Extra holding the string array resource id of the track titles used when expanding */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/** Extra holding the string array resource id of the track descriptions used when expanding */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/** Extra holding the string array resource id of the track types used when expanding */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/** Load action constant */
	public static final String ACTION_LOAD = "com.belrelix.smwarda.Audio316890.PlaylistManager.action.LOAD";
	/** Save action constant */
	public static final String ACTION_SAVE = "com.belrelix.smwarda.Audio316890.PlaylistManager.action.SAVE";
	/** Expand action constant */
	public static final String ACTION_EXPAND = "com.belrelix.smwarda.Audio316890.PlaylistManager.action.EXPAND";
	/** Cancel action constant  */
	public static final String ACTION_CANCEL = "com.belrelix.smwarda.Audio316890.PlaylistManager.action.CANCEL";
	/** Playlist successfully loaded broadcast action */
	public static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Playlist could not be loaded but has not encountered an error - broadcast action */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast when an error has occurred */
	public static final String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";

	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}
	/**
	 * Read the status of the Playlist manager from the context information
	 * @param context Context used to access the shared preferences
	 * @return Status of the Playlist manager 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name is ACTION_PREFIX without its trailing dot, and it must match
		// the name used in setStatus. The stored value must be the name of a PlaylistStatus
		// constant, because valueOf throws on any other string.
		final SharedPreferences sharedPreferences = context.getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE); 
		if (sharedPreferences != null &&
			sharedPreferences.contains(TAG_STATUS)) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public Audio316890_PlaylistManager() {
		super("Audio316890_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio316890_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means a file of any age is accepted. Leaving the extra out applies
		// DEFAULT_MAX_AGE, which is one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);			
	}
	
	
	/**
	 * Cancel is handled here because IntentService queues intents and runs them one at a time on
	 * its worker thread, so a cancel sent to onHandleIntent would wait until the running load or
	 * expand had finished. This runs on the main thread and flags the work already in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if ((loader != null)) {
					loader.state = Playlist.Storage.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename    = intent.getStringExtra(EXTRA_FILENAME);
				final long   maxAge      = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				Playlist     loadedPL    = null;
				// An empty filename is rejected. The error broadcast carries EXTRA_FILENAME only
				// when the filename is not null.
				if (filename == null || "".equals(filename)) {
					// No filename is passed
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Consider loading playlist
					loadedPL = loadPlaylist(filename, maxAge);
					// The read may complete even though a cancel arrived during it, so every
					// cancel source is checked before anything is published.
					if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (loadedPL != null) {
							if (loadedPL != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is set before sending, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = loadedPL;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPL.id);
								broadcastManager.sendBroadcast(loadedIntent); 
							}
						} else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is STALE, NOT_FOUND or ERROR_LOADING.
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Resources resources  = null;
				// A snapshot is taken so that this expansion uses one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist  localPL = currentPlaylist;
				Playlist  expandedPL = null;
				String playlistId = null;
				if (localPL == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = localPL.id;
					int audioResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving after expanding
					boolean saveAfterExpand = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPL.id);
						return;
					} else if (localPL != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.Expander(localPL.id,localPL.name);
							if (expander != null) {
								// Each id must name a string-array resource. getStringArray throws
								// Resources.NotFoundException for the default 0 or for an unknown
								// id.
								String[] mediaFiles    = resources.getStringArray(audioResId);
								String[] mediaTitles   = resources.getStringArray(titleResId);
								String[] mediaDescr    = resources.getStringArray(descriptionResId);
								String[] trackTypes    = resources.getStringArray(trackTypeResId);

								expander.description   = localPL.description;
								expander.author		   = localPL.author;
								expander.category	   = localPL.category;
								expander.artwork	   = localPL.artwork;

								expandedPL = expander.expand(mediaFiles, mediaTitles, mediaDescr, trackTypes).build();
							}
						}
					}
					// Cancellation is reported ahead of a failed build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPL == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(localPL);
						if (expandedPL != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPL;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPL.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						// Expanded ok - is there a file to save the playlist to
						if (saveAfterExpand) {
							savePlaylist(expandedPL, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever is the shared playlist at this moment, so a null playlist
				// gives ERROR_SAVING.
				Playlist playlist  = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish. Only a read, or a write started under
		// another status, is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && 
			(loader.isLoading() 
			 || loader.isSaving())) {
			loader.state = Playlist.Storage.StorageState.CANCELLED;
		}
		if (expander != null
			&& (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result       = null;
		loader = new Playlist.Storage();
		if (loader != null) {
			try {
				// The time is taken before reading, so the time spent reading does not count
				// towards the age.
				long now = System.currentTimeMillis();
				loader.load(Audio316890_PlaylistManager.this, filename);
				long age = 0L;
				// Only use the stored data if reading was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.isFailed()) {
					age = now - loader.timestamp;
					// A maxAge of 0 or less turns the age check off. A timestamp in the future
					// also counts as stale. With the default of 86,400,000 ms, data read
					// 90,000,000 ms after it was written is STALE, and the result stays null.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Save the Playlist instance as specified
	 * @param playlist Playlist instance to save
	 * @param extraFileName Filename to save with (or null for none)
	 */
	private void savePlaylist(Playlist playlist, String extraFileName) {
		// A null playlist, or a null or empty filename, skips writing and falls through to
		// ERROR_SAVING, as does an IOException.
		if ((playlist != null) && (extraFileName != null && !("".equals(extraFileName)))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Storage(playlist);
			if (loader == null) return;
			try {
				loader.save(this, extraFileName);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, extraFileName);
				broadcastManager.sendBroadcast(savedIntent);
				// Returning here keeps a successful save out of the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(extraFileName, null);
	}

	/**
	 * Store the status of the Playlist manager in the context information
	 * @param newStatus The new status of the Playlist manager
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences sharedPreferences = 
			getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),        
				Context.MODE_PRIVATE); 
				if (sharedPreferences != null) {
					SharedPreferences.Editor sharedPrefEd = sharedPreferences.edit(); 
					if (sharedPrefEd != null) {
						sharedPrefEd.putString(TAG_STATUS, newStatus.name());
						sharedPrefEd.commit();					
					}
				}
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
