/*
 * Binds Audio316890_PlaylistManager and ResultLoader to a list screen. onCreate registers for the
 * manager's three playlist broadcasts and requests a load; onPlaylistBroadcast creates, expands or
 * shows the playlist. A row click shows dialog 3, posts a timeout runnable and starts the tag
 * load, whose answer goes through showResult. The dialog fields are package-private so the helper
 * callback and runnables can fill them, and the static helpers give those classes the text
 * building, timeout removal and dialog reset.
 */
package com.belrelix.smwarda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of its playlist, which Audio316890_PlaylistManager makes on the first start,
 * and shows a picked track's info: dialog 3 while its tags load, then dialog 2.
 */
public class Audio316890 extends ListActivity {
	private static final String PLAYLIST_FILE = "Audio316890.playlist";
	/**
	 * Milliseconds the click waits for tags before the fallback runnable shows dialog 2 without
	 * them.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

	/**
	 * Set by Audio316890LoadCallback for two error codes.
	 */
	String errorUrl;
	/**
	 * Dialog 2's title; the other dialog fields feed composeInfoText.
	 */
	String dialogTitle;
	String dialogArtist;
	String dialogAlbum;
	String dialogGenre;
	String dialogComment;
	String dialogPath;
	/**
	 * Set to true by both filling paths just before dialog 2 is shown.
	 */
	boolean dialogPrepared;
	/**
	 * The message of dialog 2, written only by composeInfoText.
	 */
	private String dialogText;
	/**
	 * Holds the listed playlist's tracks so a row position can be turned back into its AudioItem.
	 */
	private List<AudioItem> tracks = new ArrayList<AudioItem>();
	private final Handler handler = new Handler();
	/**
	 * Holds only the latest click's runnable, the one removeTimeout cancels.
	 */
	private Runnable trackInfoTimeout;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread, where LocalBroadcastManager delivers.
			onPlaylistBroadcast(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(Audio316890_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio316890_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio316890_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		// DEFAULT must be in the filter for broadcasts carrying that category to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request so its answer is heard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio316890_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Clears any pending timeout so it cannot run against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * A missing playlist file gets an empty playlist, which is loaded again; a loaded empty
	 * playlist is expanded with the shipped tracks and saved; one with tracks is listed.
	 */
	private void onPlaylistBroadcast(Intent intent) {
		String action = intent.getAction();
		if (Audio316890_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
			// Other statuses return without listing anything.
			if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(Audio316890_PlaylistManager.EXTRA_STATUS))) {
				try {
					// The empty playlist takes the activity's title; if saving throws, the trace
					// is printed and no reload is started.
					new Playlist.Storage(new Playlist(PLAYLIST_FILE, getTitle().toString())).save(this, PLAYLIST_FILE);
					// Reloading the new file comes back as LOADED with no tracks, which reaches
					// the expansion branch.
					startService(Audio316890_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		// Read from the manager's static accessor, not from the broadcast.
		Playlist playlist = Audio316890_PlaylistManager.getCurrentPlaylist();
		// Expansion is requested only after LOADED, so an empty playlist after EXPANDED is listed
		// as empty instead of looping.
		if (Audio316890_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action) && playlist.tracks.isEmpty()) {
			Intent expand = new Intent(Audio316890_PlaylistManager.ACTION_EXPAND, null, this, Audio316890_PlaylistManager.class);
			// Each resource array supplies one field of the AudioItems the manager adds.
			expand.putExtra(Audio316890_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
			expand.putExtra(Audio316890_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
			expand.putExtra(Audio316890_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
			expand.putExtra(Audio316890_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
			expand.putExtra(Audio316890_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
			// The manager is asked to save the result, so later starts load the expanded file
			// directly.
			expand.putExtra(Audio316890_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
			startService(expand);
			return;
		}
		tracks = playlist.tracks;
		List<String> titles = new ArrayList<String>();
		for (AudioItem track : tracks) {
			titles.add(track.title);
		}
		// Titles are in track order, so list positions and track indexes agree.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position refers to the adapter built from this same list.
		AudioItem item = tracks.get(position);
		// Dismissed by removeDialog(3) in whichever path answers first.
		showDialog(3);
		trackInfoTimeout = new Audio316890ShowDialogRunnable(this, item);
		// Cancelled by removeTimeout when an answer arrives in time.
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		// The callback keeps the item, so its answer describes the clicked track.
		ResultLoader.load(item.file, new Audio316890LoadCallback(this, item));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Built from the fields at creation; resetInfoDialog removes it before each show so the
		// next build picks up new values.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(dialogTitle).setMessage(dialogText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading_track_info));
			return progress;
		}
		// Ids other than 2 and 3 go to the superclass.
		return super.onCreateDialog(id);
	}

	/** The track's tags, or null when they could not be read. */
	static void showResult(Audio316890 audio, AudioItem item, Result result) {
		if (result != null) {
			// The trackInfo inside may be null, which the callback turns into blank tags.
			new Audio316890TrackInfoCallback(audio, item).onTrackInfo(result.trackInfo);
		} else {
			// Cancelled before the toast so the fallback dialog does not follow it.
			removeTimeout(audio);
			new Audio316890ToastRunnable(audio).run();
		}
	}

	/** Composes dialog 2's text from the fields. */
	static void composeInfoText(Audio316890 audio) {
		// Five lines joined by newlines, each a string resource formatted with one field; an empty
		// field still yields its labelled line.
		audio.dialogText = audio.getString(R.string.track_artist, audio.dialogArtist)
				+ "\n" + audio.getString(R.string.track_album, audio.dialogAlbum)
				+ "\n" + audio.getString(R.string.track_genre, audio.dialogGenre)
				+ "\n" + audio.getString(R.string.track_comment, audio.dialogComment)
				+ "\n" + audio.getString(R.string.track_file, audio.dialogPath);
	}

	/** Removes the pending timeout callback. */
	static void removeTimeout(Audio316890 audio) {
		// Takes the latest click's runnable off the handler.
		audio.handler.removeCallbacks(audio.trackInfoTimeout);
	}

	/** Dialog 2 is built anew for the next showDialog(2). */
	static void resetInfoDialog(Audio316890 audio) {
		// Forces onCreateDialog to build dialog 2 again on its next showDialog.
		audio.removeDialog(2);
	}
}
