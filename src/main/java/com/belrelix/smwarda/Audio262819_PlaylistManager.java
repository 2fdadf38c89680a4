/*
 * Runs playlist work on an IntentService worker thread: loading a stored playlist, expanding the
 * current one from string-array resources, and saving it, each chosen by an action name built from
 * getPrefix. Each load, expand and save records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, and reports its result through LocalBroadcastManager intents. The static
 * query helpers read the stored status without needing a service instance. The current playlist
 * lives in a static field, which a successful load or expansion replaces before its broadcast goes
 * out. A CANCEL intent is handled in onStartCommand on the main thread, so it can reach the loader
 * or expander that the worker thread is using at that moment.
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

public class Audio262819_PlaylistManager extends IntentService {

  /**
   * Written on the worker thread and read by onStartCommand and onDestroy on the main thread, so
   * volatile keeps those reads current; each load or save replaces loader with a new Storage.
   */
  private volatile Playlist.Storage loader;
  private volatile Playlist.Expander expander;
  /**
   * Mirrors the last setStatus call; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its
   * name into the STATUS extra, and onDestroy checks it for SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
   * this same instance reports a cancellation.
   */
  private volatile boolean cancelled;
  
  /**
   * Shared by all instances and by static callers; replaced by setPlaylist, a successful load or a
   * successful expansion, and SAVE writes whatever it holds.
   */
  private static Playlist playlist;
  /**
   * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast below has it.
   */
  private LocalBroadcastManager broadcaster;
  
  public Audio262819_PlaylistManager() {
    // IntentService gives its worker thread this name.
    super("Audio262819_PlaylistManager");
  }
  
  static Intent
  createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        getPrefix() + "action.LOAD", 
        null,
        context, 
        Audio262819_PlaylistManager.class);
    intent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME", filename);
    // A zero max age turns off the staleness test in loadPlaylist, so these intents accept a
    // playlist of any age; an intent without this extra gets a one-day limit instead.
    intent.putExtra(
        "com.belrelix.smwarda.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
    return intent; 
  }
  
  /**
   * Returns null on cancel, storage failure, missing file, IOException or staleness. On cancel the
   * status is left as it was; a storage failure is ERROR_LOADING. Only a fresh load reaches
   * AudioService.
   */
  private Playlist
  loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.Storage();
    if (loader != null) {try {
      // The clock is read before load, so the age is measured from the moment the load started.
      long nowMillis = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.isFailed()) {
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      boolean stale = false;
      // Example: with a limit of DAY_IN_MILLIS (86,400,000) and an age of 90,000,000 the playlist
      // is stale. A negative age, meaning the timestamp is ahead of the clock, is also stale, but
      // only when a positive limit is given.
      long playlistAgeMillis = nowMillis - loader.timestamp;
      if (maxAgeMillis > 0) {
        if (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis) {
          stale = true;
        }              
      }
      if (stale) { 
        setStatus(PlaylistStatus.STALE);
        return null;
      } else {
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH); 
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }}
    return playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Reads the same preferences file that setStatus writes. If the stored string is not an enum
    // constant name, valueOf throws IllegalArgumentException.
    SharedPreferences prefs = context.getSharedPreferences(
        "com.belrelix.smwarda.Audio262819.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(
        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String
  getPrefix() {
    // All action names, broadcast names and the preferences file name are built from this. The
    // extra keys use their own fixed prefix, so changing this does not change them.
    return "com.belrelix.smwarda.Audio262819.PlaylistManager.";
  }
  
  static void
  setPlaylist(Playlist p) {
    playlist = p;
  }
  
  private void
  savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING below.
    if (playlist != null && filename != null && !"".equals(filename)) {  
      setStatus(PlaylistStatus.SAVING);
      // Stored in the loader field so CANCEL can reach it; onDestroy leaves it alone while the
      // status is SAVING.
      loader = new Playlist.Storage(playlist);
      if (loader == null) return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.belrelix.smwarda.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
        // Returning here skips the error path below, which is reached only for invalid input or an
        // IOException.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void
  setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = 
        getSharedPreferences(getPrefix().substring(0, this.getPrefix().length()-1), 
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously on the calling thread, so a static reader sees the new
        // status once this returns.
        editor.commit();                    
      }    
    }
  }

  private void
  broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whatever setStatus stored last, so each caller sets the failure status before
    // calling this.
    intent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.STATUS", status.name());  
    if (filename != null)
      intent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.belrelix.smwarda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(intent);
  }

  static Playlist
  getCurrentPlaylist() {
    return playlist;
  }
  
  static boolean 
  isExpanding(ContextWrapper context) {
    // These helpers read the persisted status, so they reflect the last setStatus until another
    // one is written.
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean 
  isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return  
        (status == PlaylistStatus.LOADING || 
         status == PlaylistStatus.EXPANDING);
  }
  
  static boolean 
  isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return  
        (status == PlaylistStatus.SAVING || 
         status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void 
  onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void 
  onDestroy() {
    // A save in progress is allowed to finish; only other work on the loader is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isLoading() || loader.isSaving())
          loader.state = Playlist.Storage.StorageState.CANCELLED;
      }
    }
    
    if (expander != null) {
      if (expander.isPending() || expander.isRunning())
        expander.cancel();    
    }

    super.onDestroy();
  }

  @Override
  protected void 
  onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      
      if ((getPrefix() + "action.LOAD")
          .equals(action)) {
        // Written before validation so isLoadingOrExpanding is true from this point on.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(
            "com.belrelix.smwarda.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra(
            "com.belrelix.smwarda.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked before the result, so a playlist that loaded anyway is dropped
        // without replacing the static one. An expander left from an earlier EXPAND on this
        // instance also counts.
        if (cancelled || (loader != null && loader.isCancelled()) || 
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(
                getPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers calling getCurrentPlaylist get the new
            // playlist.
            Audio262819_PlaylistManager.playlist = playlist;
            broadcast.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra(
                "com.belrelix.smwarda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcast);
          }
        } else {
          // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
          Intent broadcast = new Intent();
          broadcast.setAction(getPrefix() + 
              "broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.belrelix.smwarda.PlaylistManager.extra.STATUS", status.name());
          broadcast.putExtra("com.belrelix.smwarda.PlaylistManager.extra.FILENAME", filename);
          broadcaster.sendBroadcast(broadcast);
        }
      } else if ((getPrefix() + "action.EXPAND")
          .equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist oldPlaylist = getCurrentPlaylist();
        if (oldPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = oldPlaylist.id;
        // Each id must name a string-array resource; getStringArray throws
        // Resources.NotFoundException otherwise, including for the default 0.
        int filelistResId = intent.getIntExtra(
            "com.belrelix.smwarda.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlelistResId = intent.getIntExtra(
            "com.belrelix.smwarda.PlaylistManager.extra.TITLES_RES_ID", 0);
        int tracksinfoResId = intent.getIntExtra(
            "com.belrelix.smwarda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int tracktypesResId = intent.getIntExtra(
            "com.belrelix.smwarda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra(
            "com.belrelix.smwarda.PlaylistManager.extra.FILENAME");
        // Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than the empty
        // string.
        boolean save = !"".equals(filename);
        save = save && intent.getBooleanExtra(
            "com.belrelix.smwarda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            false);
        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else {
          Resources resources;
          if (oldPlaylist != null && 
              ((resources = getResources()) != null)) {
            // Kept in the field so a CANCEL arriving during expand can reach it; the old
            // playlist's metadata is copied onto it before expanding.
            expander = new Playlist.Expander(
                oldPlaylist.id, oldPlaylist.name);
            if (expander != null) {
              String[] files = resources.getStringArray(filelistResId);
              String[] titles = resources.getStringArray(titlelistResId);
              String[] tracksinfo = resources.getStringArray(tracksinfoResId);
              String[] tracktypes = resources.getStringArray(tracktypesResId);
              expander.author = oldPlaylist.author;
              expander.description = oldPlaylist.description;
              expander.category = oldPlaylist.category;
              expander.language = oldPlaylist.language;
              expandedPlaylist = expander.expand(
                  files, titles, tracksinfo, tracktypes).build();
            }
          }
        }
        // A cancel during expand wins over a playlist that was built anyway.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(oldPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(
                getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast so receivers see the expanded playlist.
            Audio262819_PlaylistManager.playlist = expandedPlaylist;
            broadcast.putExtra(
                "com.belrelix.smwarda.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcast);
          }
          // Runs after the expanded broadcast; savePlaylist sends its own PLAYLIST_SAVED or ERROR
          // broadcast.
          if (save)
            savePlaylist(expandedPlaylist, filename);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if ((getPrefix() + "action.SAVE")
          .equals(action)) {
        // Saves the static current playlist; savePlaylist turns a null playlist or filename into
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
            "com.belrelix.smwarda.PlaylistManager.extra.FILENAME"));
      } else if ((getPrefix() + "action.CANCEL")
          .equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int 
  onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getPrefix() + "action.CANCEL")
          .equals(action)) {
        // This runs on the main thread as soon as the intent arrives, while the worker may still
        // be busy with an earlier intent. That is how a cancel reaches the running work; the
        // queued CANCEL itself later does nothing in onHandleIntent.
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.Storage.StorageState.CANCELLED;
        if (expander != null) {
          expander.cancel();        	
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
