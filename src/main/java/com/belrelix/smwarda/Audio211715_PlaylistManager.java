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

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and broadcasts the results.
 */
public class Audio211715_PlaylistManager extends IntentService {
    /** A {@link LocalBroadcastManager} instance to broadcast messages to clients */
    private LocalBroadcastManager broadcastManager;

    /** A volatile status which is updated throughout the lifespan of this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The storage from which to load or to which to save a Playlist. */
    private volatile Playlist.Storage storage;

    /** An Expander to create a new Playlist from an old Playlist plus other resources. */
    private volatile Playlist.Expander expander;

    /** This is a flag that will tell us to ignore background thread results. */
    private volatile boolean cancelled;

    /** A field to store the last loaded Playlist */
    private static Playlist loadedPlaylist;

    /** A constructor required by the IntentService class. */
    public Audio211715_PlaylistManager() {
        // The name given to super names the worker thread on which onHandleIntent runs, one intent
        // at a time.
        super("Audio211715_PlaylistManager");
    }

    /**
     * Utility method to make a load {@link Intent} for this {@code PlaylistManager} service.
     *
     * @param context A context.
     * @param filename A name of an internal file.
     * @return The {@link Intent} to load the specified file.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent("com.belrelix.smwarda.Audio211715.PlaylistManager.action.LOAD", null, context,
                Audio211715_PlaylistManager.class);
        intent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in load, so a playlist loaded through this
        // intent is never reported STALE. Without this extra, onHandleIntent falls back to one
        // day.
        intent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * This returns the last status of this {@code Audio211715_PlaylistManager} service.
     *
     * @param context typically an Activity
     * @return the (last known) status of this {@code PlaylistManager}.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This reads the same preferences file that setStatus writes, so callers without a service
        // instance see the last persisted status, even after the service is destroyed.
        SharedPreferences prefs = context.getSharedPreferences
                ("com.belrelix.smwarda.Audio211715.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored name must be a PlaylistStatus constant, because valueOf throws
            // IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf
                    (prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Utility method to return the prefix of this service's names with a dot appended.
     *
     * @return A prefix string with dot appended.
     */
    public static String getPackagePrefix() {
        // The trailing dot lets callers append a suffix to get names with the same prefix as the
        // action and broadcast names below.
        return "com.belrelix.smwarda.Audio211715.PlaylistManager.";
    }

    /**
     * @return the last loaded Playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Keep track of the last loaded Playlist
     *
     * @param val the last loaded Playlist
     */
    static void setLoadedPlaylist(Playlist val) {
        // The field is static, so the playlist outlives each service instance for as long as the
        // process lives. EXPAND and SAVE both read it.
        loadedPlaylist = val;
    }

    /**
     * Whether the PlaylistManager is currently expanding.
     *
     * @param context typically an Activity
     * @return {@code true} if the PlaylistManager is currently expanding. Otherwise, it is
     * {@code false}.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * Whether the PlaylistManager is currently loading.
     *
     * @param context typically an Activity
     * @return {@code true} if the PlaylistManager is currently loading or expanding.
     * Otherwise, it is {@code false}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING   == status;
    }

    /**
     * Whether the PlaylistManager is currently saving.
     *
     * @param context typically an Activity
     * @return {@code true} if the PlaylistManager is currently saving or expanding.
     * Otherwise, it is {@code false}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING   == status ||
                PlaylistStatus.EXPANDING == status;
    }

    /**
     * Overrides the onCreate method, initializes broadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stop certain operations when this {@code PlaylistManager} is destroyed.
     */
    @Override
    public void onDestroy() {
        // a running storage operation is cancelled unless we are saving
        if (PlaylistStatus.SAVING != status && storage != null &&
                (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.Storage.StorageState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // load the playlist from storage
            if ("com.belrelix.smwarda.Audio211715.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME");
                // One day; intents from loadIntent override it with 0.
                long max_age =
                        intent.getLongExtra("com.belrelix.smwarda.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                Playlist loaded = null;
                // A null filename leads to an error broadcast without a FILENAME extra, since
                // broadcastError skips null values.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loaded = load(filename, max_age);

                    // if the user asked us to cancel, or the Storage or Expander operation was cancelled,
                    // then report the cancellation; otherwise broadcast our success or failure
                    // in loading the playlist.
                    if (cancelled ||
                        (null         != storage  && storage.isCancelled()  ) ||
                        (null         != expander && expander.isCancelled() )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == loaded) {
                        // send an intent saying that we could not load.
                        Intent failure = new Intent();
                        // The STATUS extra carries the reason load set, such as NOT_FOUND, STALE
                        // or ERROR_LOADING, so receivers can tell these cases apart.
                        failure.setAction("com.belrelix.smwarda.Audio211715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failure.addCategory(Intent.CATEGORY_DEFAULT);
                        failure.putExtra("com.belrelix.smwarda.PlaylistManager.extra.STATUS",           status.name());
                        failure.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME",         filename);
                        broadcastManager.sendBroadcast(failure);
                    } else if (null != loaded) {
                        Intent success = new Intent();
                        success.setAction("com.belrelix.smwarda.Audio211715.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        success.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast goes out, so receivers
                        // that call getLoadedPlaylist see the new playlist.
                        loadedPlaylist = loaded;
                        success.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME",         filename);
                        success.putExtra("com.belrelix.smwarda.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        broadcastManager.sendBroadcast(success);
                    }
                }
            }
            // expand playlist in memory and optionally save it afterwards
            else if ("com.belrelix.smwarda.Audio211715.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loaded = getLoadedPlaylist();
                if (null != loaded) {
                    String loadedPlaylistId = loaded.id;

                    Playlist expanded = null;
                    // get the resource ids of the arrays of information
                    final int filesResId =
                            intent.getIntExtra("com.belrelix.smwarda.PlaylistManager.extra.FILES_RES_ID",       0);
                    final int titlesResId =
                            intent.getIntExtra("com.belrelix.smwarda.PlaylistManager.extra.TITLES_RES_ID",       0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.belrelix.smwarda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.belrelix.smwarda.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
                    final String savePlaylistToFilename =
                            intent.getStringExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME");
                    // default is to not save afterwards
                    final boolean saveAfterExpanding =
                            !"".equals(savePlaylistToFilename) && intent.getBooleanExtra
                                    ("com.belrelix.smwarda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (null != loaded) {
                        // get the resources
                        Resources resources = getResources();

                        // getStringArray throws Resources.NotFoundException for a bad id. Each of
                        // the four resource id extras defaults to 0, which is never a valid
                        // resource id, so all four must be supplied.
                        if (null != resources) {
                            // then expand the playlist
                            expander = new Playlist.Expander(loaded.id, loaded.name);

                            if (null != expander) {
                                // then expand the Playlist
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // copy the loaded playlist's art and artist details to the expander
                                Playlist.Expander expander = this.expander;
                                // The volatile field is read once into a local, so every call
                                // below works on the same expander.
                                expander.albumArtPath = loaded.albumArtPath;
                                expander.artist       = loaded.artist;
                                expander.artistArtPath   = loaded.artistArtPath;
                                expander.streamingArtPath = loaded.streamingArtPath;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // send an intent indicating cancellation, success or failure
                    if (null != expander && expander.isCancelled()) {
                        // Cancellation is checked before the result, so a cancel during expansion
                        // is reported as CANCELLED_EXPANDING even if expand returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loaded);
                        // update the loaded Playlist
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.belrelix.smwarda.Audio211715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // allow for more than 1 expansion
                        loadedPlaylist = expanded;
                        expandedIntent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);

                        // then save the expanded playlist if that was requested
                        if(saveAfterExpanding) {
                            // save rejects a null or empty filename with ERROR_SAVING. A null
                            // filename still reaches this point when the flag is set, because only
                            // the empty string is excluded above. save also replaces the EXPANDED
                            // status, but only after the expanded broadcast has gone out.
                            save(expanded, savePlaylistToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // EXPAND needs a playlist from an earlier LOAD or setLoadedPlaylist. This
                    // error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // save the current playlist
            else if ("com.belrelix.smwarda.Audio211715.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves the static playlist. If none is loaded, or the filename is null or
                // empty, save reports ERROR_SAVING.
                save(loadedPlaylist, intent.getStringExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME"));
            }
            // cancel the load or save operation.
            // this should be unnecessary since the action is already taken in the onStartCommand() function
            else if ("com.belrelix.smwarda.Audio211715.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is still busy with an earlier intent. That is why these
        // fields are volatile. The flag, the storage state and the expander are all set, so every
        // cancellation check in onHandleIntent and load sees it.
        if (null != intent && "com.belrelix.smwarda.Audio211715.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // cancel any running tasks
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.Storage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stop immediately
            stopSelf();
        }
        // super still queues the CANCEL intent, and its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the playlist from storage.
     *
     * @param filename A name of an internal file.
     * @param maxAgeMillis The maximum time elapsed (in milliseconds) since the last date/time the
     *                     playlist was saved; {@code 0} or less means no limit.
     * @return The loaded playlist or null on error
     */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Replacing the field makes onStartCommand and onDestroy cancel this load rather than an
        // earlier operation.
        storage = new Playlist.Storage();

        if (null != storage) {
            try {
                // check last saved date
                long now = System.currentTimeMillis();

                // load it
                storage.load(this, filename);

                // a cancelled or failed load gives no playlist
                if (storage.isCancelled() || storage.isFailed()) {
                    // A cancelled load returns null without changing the status, for the caller
                    // to report; a failed one is ERROR_LOADING.
                    if (storage.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with maxAgeMillis 86400000 and a save 25 hours ago, ageMillis is
                // 90000000, so the playlist is STALE. A negative age, from a save time later than
                // now, also counts as stale.
                long ageMillis = now - storage.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = storage.getPlaylist(this);
                // Only a fresh playlist reaches AudioService. Stale, missing or failed loads
                // return null.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass and a later catch would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the given playlist to storage.
     *
     * @param playlist The playlist to save.
     * @param filename A name of internal file. (a {@code null} or empty name is an error.)
     */
    private void save(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // save it
            // then broadcast our success or failure
            storage = new Playlist.Storage(playlist);
            // The field now refers to this save. onDestroy leaves it running because the status is
            // SAVING.
            if(null != storage) {
                try {
                    storage.save(this, filename);
                    // SAVED is set only once storage.save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    // Send an intent saying that we saved.
                    Intent success = new Intent();
                    success.setAction("com.belrelix.smwarda.Audio211715.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    success.addCategory(Intent.CATEGORY_DEFAULT);
                    success.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(success);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the PlaylistManager status to its current value.
     *
     * @param status The last or current status of this {@code PlaylistManager} service.
     */
    private void setStatus(PlaylistStatus status) {
        // The volatile field serves broadcasts from this instance, and the preferences copy serves
        // the static getStatus.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.belrelix.smwarda.Audio211715.PlaylistManager", MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is persisted before the broadcast
                // that follows each setStatus call.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast (send) an intent message so that any and all interested listeners or receivers
     * can tell the user that loading, expanding or saving the playlist failed.
     *
     * @param filename The filename used by load or save.
     * @param playlistId The playlist Id used when expanding.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent failure = new Intent();
        // Each failure carries the current status, which tells receivers which operation failed
        // and whether it was cancelled.
        failure.setAction("com.belrelix.smwarda.Audio211715.PlaylistManager.broadcast.ERROR");
        failure.addCategory(Intent.CATEGORY_DEFAULT);
        failure.putExtra("com.belrelix.smwarda.PlaylistManager.extra.STATUS", status.name());
        // Extras are added only when non-null, so receivers must treat a missing FILENAME or
        // PLAYLIST_ID as absent.
        if(null != filename  ) failure.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME",         filename  );
        if(null != playlistId) failure.putExtra("com.belrelix.smwarda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(failure);
    }
}
