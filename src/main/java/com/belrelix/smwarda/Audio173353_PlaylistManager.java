/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. The playlist being worked on
 * lives in the static currentPlaylist: a load stores it, an expand reads it and replaces it with
 * the expanded one, and a save writes it out. Every step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so other components can query it through the
 * static readStatus helpers. ACTION_CANCEL is handled in onStartCommand on the main thread, so it
 * can flag the storage or expander that the worker is using at that moment.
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

public class Audio173353_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns it in loadPlaylist and savePlaylist while
	 * onStartCommand and onDestroy read it on the main thread to mark it CANCELLED.
	 */
	private volatile Playlist.Storage playlistFile;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS, and onDestroy leaves a running save alone while it is SAVING.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by ACTION_CANCEL on the main thread. The load and expand paths on the worker thread read
	 * it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance and is shared by the load, expand
	 * and save actions and by callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio173353_PlaylistManager() {
		super("Audio173353_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN. The preferences keep their previous value
		// until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires
	 * max_age > 0. A load intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context ctx, String name){
		Intent load = new Intent(Audio173353_PlaylistManager.ACTION_LOAD, null, ctx, Audio173353_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, name);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return load;
	}
	
	
	/**
	 * The action strings and the broadcast strings begin with getActionPrefix(). The extras use a
	 * different prefix.
	 */
	public final static String ACTION_LOAD                        	= "com.belrelix.smwarda.Audio173353.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND                        = "com.belrelix.smwarda.Audio173353.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE                        	= "com.belrelix.smwarda.Audio173353.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL                        = "com.belrelix.smwarda.Audio173353.PlaylistManager.action.CANCEL";
	
	// Parameters (extras) for Intents.
	public final static String EXTRA_FILENAME						= "com.belrelix.smwarda.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID					= "com.belrelix.smwarda.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID					= "com.belrelix.smwarda.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID			= "com.belrelix.smwarda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID				= "com.belrelix.smwarda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING 			= "com.belrelix.smwarda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS				= "com.belrelix.smwarda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Broadcast actions.
	public final static String BROADCAST_PLAYLIST_LOADED			= "com.belrelix.smwarda.Audio173353.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED		= "com.belrelix.smwarda.Audio173353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED			= "com.belrelix.smwarda.Audio173353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED				= "com.belrelix.smwarda.Audio173353.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR						= "com.belrelix.smwarda.Audio173353.PlaylistManager.broadcast.ERROR";
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any component
	 * whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper ctx){
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx){
		PlaylistStatus s = Audio173353_PlaylistManager.readStatus(ctx); 
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx){
		PlaylistStatus s = Audio173353_PlaylistManager.readStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	
	/**
	 * Returns UNKNOWN when the preferences have no STATUS key. Otherwise it maps the stored enum
	 * name back to a PlaylistStatus with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences("com.belrelix.smwarda.Audio173353.PlaylistManager", MODE_PRIVATE);
		if(sp != null){
			if(sp.contains("STATUS")){
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so that it exists before onHandleIntent or any broadcast helper runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/* If the status is SAVING, allow it to continue.. */ 
		if(status != PlaylistStatus.SAVING && playlistFile != null){
			if(playlistFile.isLoading() || playlistFile.isSaving()){
				playlistFile.state = Playlist.Storage.StorageState.CANCELLED;
			}
		}
		
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			String action = intent.getAction();
			// This runs when the intent arrives, before it is queued. That lets it reach work
			// already running on the worker thread instead of waiting behind it.
			if(ACTION_CANCEL.equals(action)){
				this.cancelled = true;
				if(playlistFile != null){
					playlistFile.state = Playlist.Storage.StorageState.CANCELLED;
				}
				if(playlistExpander != null){
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The super call still queues every intent, including CANCEL. Its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)){
				// status = "LOADING"
				setStatus(PlaylistStatus.LOADING);
				final String saved_file = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing.
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING together with
				// an error broadcast.
				if(saved_file != null && !"".equals(saved_file)){
					final Playlist loadedPlaylist = loadPlaylist(saved_file, max_age);
					
					if(! cancelled && // check flag 'cancelled' that's modified by onStartCommand() on the ui-thread
							(playlistFile == null || ! playlistFile.isCancelled()) && // check playlistFile
							(playlistExpander == null || ! playlistExpander.isCancelled()) // check playlistExpander
							){
						if(loadedPlaylist != null){
							// status = "FRESH"
							if(loadedPlaylist != null){
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast goes out, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								Audio173353_PlaylistManager.setCurrentPlaylist(loadedPlaylist);

								result.putExtra(EXTRA_FILENAME, saved_file);
								result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(result);
							}
						}
						else{
							// status = "NOT_FOUND" / "STALE" / "ERROR_LOADING"
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, saved_file);
							broadcastManager.sendBroadcast(result);
						}
					}
					else{
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(saved_file, null);
					}
				}
				else{
					// status = "ERROR_LOADING"
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(saved_file, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist read = Audio173353_PlaylistManager.getCurrentPlaylist();
				
				Playlist expanded = null;
				String playlistId = null;
				
				if(read != null){
					playlistId = read.id;
					// Each resource id defaults to 0 when its extra is absent. All four are passed
					// to getStringArray below.
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before expansion began is reported without building
					// anything.
					if(cancelled){ // return the 'cancelled expanding' status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, read.id);
						return;
					}
					else if(read != null){ // expand playlist
						final Resources r;
						
						// get the actual resources
						if((r = getResources()) != null){
							// expand
							playlistExpander = new Playlist.Expander(read.id, read.name);
							if(playlistExpander != null){
								String[] audioFiles = r.getStringArray(files);
								String[] audioTitles = r.getStringArray(titles);
								String[] audioDescriptions = r.getStringArray(descriptions);
								String[] trackTypes = r.getStringArray(types);
								
								Playlist.Expander expander = playlistExpander;
								expander.author = read.author;
								expander.version = read.version;
								expander.description = read.description;
								expander.language = read.language;
								// The expander builds the new playlist from the four parallel
								// arrays, using the id, name and metadata copied from the current
								// playlist.
								expanded = expander.expand(audioFiles, audioTitles, audioDescriptions, trackTypes).build();
							}
						}
					}
					
					// check if expanding has been cancelled.
					if(playlistExpander != null && playlistExpander.isCancelled()){ 
						// return the 'cancelled expanding' status.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if(expanded != null){
						// status = "EXPANDED"
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(read);
						
						// broadcast expanded notification
						if(expanded != null){
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the one that was read, so a later
							// ACTION_SAVE writes the expanded version.
							Audio173353_PlaylistManager.setCurrentPlaylist(expanded);
							
							result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(result);
						}
						
						// save
						if(saveAfterExpand){
							savePlaylist(expanded, filename);			
						}
					}
					else{
						// status = "ERROR_EXPANDING"
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// status = "ERROR_EXPANDING"
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if(ACTION_SAVE.equals(action)){
				final String filename;
				setStatus(PlaylistStatus.SAVING);
				
				Playlist pl = Audio173353_PlaylistManager.getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(pl, filename);
			}
			else if(ACTION_CANCEL.equals(action)){
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Success sets SAVED, sends a broadcast with the filename and returns early. Invalid arguments
	 * or an IOException fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, final String filename){
		if(p != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so the cancel paths can reach this save.
			playlistFile = new Playlist.Storage(p);
			if(playlistFile == null){
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent save = new Intent();
				save.setAction(Audio173353_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				save.addCategory(Intent.CATEGORY_DEFAULT);
				save.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(save);
				return;
			}
			catch (IOException e){
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns the playlist only when the file loads, is not cancelled or failed, and is fresh
	 * enough. Every other outcome returns null and leaves a status behind: STALE, ERROR_LOADING or
	 * NOT_FOUND, or, for a cancel, the existing status unchanged.
	 */
	private Playlist loadPlaylist(final String saved_file, final long max_age){
		Playlist loadedPlaylist = null;
		long time_now, age;
		PlaylistStatus s;
		
		playlistFile = new Playlist.Storage();
		if(playlistFile != null){
			try {
				// The clock is read before load, so the age is measured from the moment loading
				// began.
				time_now = System.currentTimeMillis();
				playlistFile.load(Audio173353_PlaylistManager.this, saved_file);
				if(! playlistFile.isCancelled() && ! playlistFile.isFailed()){
					age = time_now - playlistFile.timestamp;
					
					// With max_age of one day (86,400,000 ms), a file stamped 90,000,000 ms before
					// time_now is STALE. A timestamp in the future gives a negative age and is
					// treated as STALE too.
					if(max_age > 0 && (age < 0 || age > max_age)){
						// file's too old.. and requires expansion
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					// FRESH is set and AudioService is notified only after the playlist has been
					// built.
					loadedPlaylist = playlistFile.getPlaylist(Audio173353_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
					return loadedPlaylist;
				}
				// failed to open: ERROR_LOADING; cancelled: the status is left as it is
				if(playlistFile.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;
			}
			catch (FileNotFoundException e) {
				s = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e){
				e.printStackTrace();
				s = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(s);
		}
		return loadedPlaylist;
	}
	
	/**
	 * commit() writes synchronously on the calling worker thread, so readStatus in other
	 * components sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status){
		SharedPreferences sp;
		SharedPreferences.Editor spe;
		this.status = status;
		sp = getSharedPreferences("com.belrelix.smwarda.Audio173353.PlaylistManager", MODE_PRIVATE);
		if(sp != null){
			spe = sp.edit();
			if(spe != null){
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}
	
	final static String EXTRA_STATUS = "com.belrelix.smwarda.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.belrelix.smwarda.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Takes the status from the field, so callers must call setStatus first. The filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String speccedFilename, String playlistId){
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		
		if(speccedFilename != null){
			i.putExtra(EXTRA_FILENAME, speccedFilename);
		}
		
		if(playlistId != null){
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
			
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * This is the shared prefix of every ACTION_ and BROADCAST_ string, for example for matching
	 * them in receivers.
	 */
	public static String getActionPrefix(){
		return "com.belrelix.smwarda.Audio173353.PlaylistManager.";
	}
}
