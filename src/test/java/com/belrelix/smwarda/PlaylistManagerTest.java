/*
 * Runs the same tests against six playlist service classes, one per parameter row, each row giving
 * the class number, the name of its static current-playlist getter, the name of its status method
 * and the metadata fields an expand keeps. Each test writes playlists with Playlist.Storage, sends
 * LOAD, EXPAND, SAVE or CANCEL intents to the service and idles the main looper so local
 * broadcasts reach the receiver. It then checks the status method, the broadcast actions and
 * extras in order, and the static current playlist. Before each test the service's static playlist
 * is cleared and the receiver registered, and after it the receiver is unregistered.
 */
package com.belrelix.smwarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The six playlist services, each sent its own intents; their actions share one pattern and
 * their extras one set of names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra names use this one prefix for all six services; only actions and broadcasts carry the
	 * per-class prefix.
	 */
	private static final String EXTRA = "com.belrelix.smwarda.PlaylistManager.extra.";
	/**
	 * Playlist field names that save fills and later compares one by one; they are set without
	 * setAccessible, so each must be reachable from this package.
	 */
	private static final List<String> METADATA = Arrays.asList("author", "copyright", "genre", "year", "version",
			"description", "language", "source", "category", "artwork", "albumArtPath", "artist", "artistArtPath",
			"streamingArtPath");

	@Parameters(name = "{0}")
	public static List<Object[]> services() {
		// Each row holds the class number, the playlist getter, the status method and the fields
		// kept on expand; for example, for 211715 the expanded playlist's description is expected
		// to be null.
		return Arrays.asList(new Object[][] {
				{ "173353", "getCurrentPlaylist", "readStatus", Arrays.asList("author", "version", "description", "language") },
				{ "173355", "getPlaylist", "getStatus", Arrays.asList("description", "source", "category", "language") },
				{ "173357", "getCurrentPlaylist", "readStatus", Arrays.asList("author", "copyright", "genre", "year") },
				{ "211715", "getLoadedPlaylist", "getStatus", Arrays.asList("albumArtPath", "artist", "artistArtPath", "streamingArtPath") },
				{ "262819", "getCurrentPlaylist", "getStatus", Arrays.asList("author", "description", "category", "language") },
				{ "316890", "getCurrentPlaylist", "readStatus", Arrays.asList("description", "author", "category", "artwork") } });
	}

	private final Class<? extends IntentService> service;
	private final String prefix;
	private final String playlistGetter;
	private final String statusQuery;
	private final List<String> copiedMetadata;
	/**
	 * Both the services and the status queries are given this one application.
	 */
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Every matching broadcast, in arrival order; assertStatusExtra reads it by index.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			broadcasts.add(intent);
		}
	};

	public PlaylistManagerTest(String variant, String playlistGetter, String statusQuery, List<String> copiedMetadata)
			throws ClassNotFoundException {
		// For example, "173353" gives Audio173353_PlaylistManager; a missing class fails the row
		// when it is constructed.
		this.service = Class.forName("com.belrelix.smwarda.Audio" + variant + "_PlaylistManager").asSubclass(IntentService.class);
		// Actions and broadcasts are this prefix plus "action." or "broadcast." plus a name.
		this.prefix = "com.belrelix.smwarda.Audio" + variant + ".PlaylistManager.";
		this.playlistGetter = playlistGetter;
		this.statusQuery = statusQuery;
		this.copiedMetadata = copiedMetadata;
	}

	@Before
	public void listen() throws Exception {
		// A playlist left in the static field by an earlier test would otherwise count as already
		// loaded.
		forgetCurrentPlaylist();
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	/** LocalBroadcastManager outlives each test. */
	@After
	public void stopListening() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	@Test
	public void loadsASavedPlaylist() throws Exception {
		Playlist saved = save("walks", true);
		// The file was saved moments before, well within 60000 ms, so it loads as FRESH.
		handle(load("walks", 60000));
		assertEquals(PlaylistStatus.FRESH, status());
		assertBroadcasts("PLAYLIST_LOADED");
		assertEquals("walks", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("id-7", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist current = current();
		assertEquals("/music/a.mp3", current.tracks.get(0).file);
		// Every metadata field must survive the save and load round trip.
		for (String name : METADATA) {
			assertEquals(name, metadata(saved, name), metadata(current, name));
		}
	}

	@Test
	public void loadReportsStaleMissingUnreadableAndNameless() throws Exception {
		save("walks", true);
		// After the 5 ms sleep the file is at least 5 ms old, which is more than the 1 ms maximum,
		// so it is STALE.
		Thread.sleep(5);
		handle(load("walks", 1));
		assertEquals(PlaylistStatus.STALE, status());
		assertBroadcasts("PLAYLIST_NOT_LOADED");
		assertStatusExtra(0, "STALE");
		// A stale file leaves no current playlist, because listen cleared it.
		assertNull(current());

		// Elsewhere a maximum age of 0 still loads, as the other tests show, so here only the
		// missing file causes the failure.
		handle(load("none", 0));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertStatusExtra(1, "NOT_FOUND");

		// The file holds a timestamp followed by a String where a playlist belongs, and loading it
		// must end in ERROR_LOADING.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("other", Context.MODE_PRIVATE))) {
			out.writeLong(System.currentTimeMillis());
			out.writeObject("no playlist");
		}
		handle(load("other", 0));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertStatusExtra(2, "ERROR_LOADING");
		// After a failed load, neither busy flag is left set.
		assertFalse(query("isLoadingOrExpanding"));
		assertFalse(query("isExpanding"));

		// An empty file name broadcasts ERROR instead of PLAYLIST_NOT_LOADED, but its STATUS extra
		// is still ERROR_LOADING.
		handle(load("", 0));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertBroadcasts("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
		assertStatusExtra(3, "ERROR_LOADING");
	}

	@Test
	public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
		// Saved with no tracks, so every track checked after the expand comes from the resource
		// arrays.
		Playlist saved = save("walks", false);
		handle(load("walks", 0));
		// Expands the playlist loaded above and saves it back under the same file name.
		handle(expand().putExtra(EXTRA + "FILENAME", "walks").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertBroadcasts("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = current();
		assertEquals("id-7", expanded.id);
		assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.track_titles)), titles(expanded));
		assertEquals("audio/ogg", expanded.tracks.get(2).type);
		for (String name : METADATA) {
			// Only the fields named in this row's copiedMetadata keep their saved value; every
			// other field comes out null.
			assertEquals(name, copiedMetadata.contains(name) ? metadata(saved, name) : null, metadata(expanded, name));
		}

		// Reloading from disk after clearing the static field shows that the expanded tracks were
		// written.
		forgetCurrentPlaylist();
		handle(load("walks", 0));
		assertEquals(titles(expanded), titles(current()));
	}

	@Test
	public void expandFailsWithoutPlaylistAndStaysExpandingOnAMissingArray() throws Exception {
		// With no current playlist, the expand fails at once with ERROR_EXPANDING.
		handle(expand());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertBroadcasts("ERROR");

		save("walks", false);
		handle(load("walks", 0));
		// This intent has no resource-id extras, so handling it throws, and the exception reaches
		// the test through handle.
		assertThrows(RuntimeException.class, () -> handle(new Intent(prefix + "action.EXPAND", null, context, service)));
		// Once the throw has happened, the status still reads EXPANDING and all three busy flags
		// read true.
		assertEquals(PlaylistStatus.EXPANDING, status());
		assertTrue(query("isExpanding"));
		assertTrue(query("isLoadingOrExpanding"));
		assertTrue(query("isSavingOrExpanding"));
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		save("walks", true);
		handle(load("walks", 0));
		// Saves the current playlist under a second name, so reloading "copy" proves it was
		// written there.
		handle(new Intent(prefix + "action.SAVE", null, context, service).putExtra(EXTRA + "FILENAME", "copy"));
		assertEquals(PlaylistStatus.SAVED, status());
		assertBroadcasts("PLAYLIST_LOADED", "PLAYLIST_SAVED");
		assertFalse(query("isSavingOrExpanding"));
		forgetCurrentPlaylist();
		handle(load("copy", 0));
		assertEquals(Arrays.asList("A"), titles(current()));
	}

	@Test
	public void saveFailsWithoutFileNameOrPlaylist() throws Exception {
		// SAVE with no current playlist fails with ERROR_SAVING.
		handle(new Intent(prefix + "action.SAVE", null, context, service).putExtra(EXTRA + "FILENAME", "copy"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertBroadcasts("ERROR");

		save("walks", true);
		handle(load("walks", 0));
		// Now a playlist is loaded but the file name is missing, and the save still ends in
		// ERROR_SAVING.
		handle(new Intent(prefix + "action.SAVE", null, context, service));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertBroadcasts("ERROR", "PLAYLIST_LOADED", "ERROR");
		assertStatusExtra(2, "ERROR_SAVING");
	}

	@Test
	public void loadAndExpandAfterCancelEndCancelled() throws Exception {
		save("walks", false);
		handle(load("walks", 0));
		// create() without handleIntent, so the LOAD intent given here is never handled; it only
		// lets the instance be built.
		IntentService manager = Robolectric.buildIntentService(service, load("walks", 0)).create().get();
		// CANCEL goes in through onStartCommand, and both of the following onHandleIntent calls go
		// to this same instance.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, service), 0, 1);

		onHandleIntent(manager, load("walks", 0));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertBroadcasts("PLAYLIST_LOADED", "ERROR");
		assertStatusExtra(1, "CANCELLED_LOADING");

		onHandleIntent(manager, expand());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertBroadcasts("PLAYLIST_LOADED", "ERROR", "ERROR");
		// The cancelled expand's ERROR broadcast still carries the id of the playlist loaded at
		// the start.
		assertEquals("id-7", broadcasts.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	/** As in a new process: the managers keep the current playlist in a static field. */
	private void forgetCurrentPlaylist() throws Exception {
		// Only static fields declared by the service class itself with exactly the type Playlist
		// are set to null; inherited fields are left as they are.
		for (Field field : service.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
	}

	private Playlist save(String file, boolean withTrack) throws Exception {
		// Each call builds a new playlist with id "id-7", so any test file that loads holds that
		// id.
		Playlist playlist = new Playlist("id-7", "Walks");
		for (String name : METADATA) {
			// Each field is given "<name> of walks", for example "genre of walks", so a field that
			// loads from the wrong source shows up.
			Playlist.class.getDeclaredField(name).set(playlist, name + " of walks");
		}
		if (withTrack) {
			playlist.tracks.add(new AudioItem("/music/a.mp3", "A", "first", "audio/mpeg"));
		}
		// Writes into the application's files under the given name, the same name that LOAD's
		// FILENAME extra takes.
		new Playlist.Storage(playlist).save(context, file);
		return playlist;
	}

	private Intent load(String file, long maxAgeMillis) {
		return new Intent(prefix + "action.LOAD", null, context, service).putExtra(EXTRA + "FILENAME", file)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
	}

	private Intent expand() {
		// All four array resources are passed by id;
		// expandFailsWithoutPlaylistAndStaysExpandingOnAMissingArray leaves them out on purpose.
		return new Intent(prefix + "action.EXPAND", null, context, service)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
	}

	private void handle(Intent intent) {
		// Each intent gets a new service instance, and handleIntent runs onHandleIntent on the
		// test thread.
		Robolectric.buildIntentService(service, intent).create().handleIntent();
		// Local broadcasts are posted to the main looper, so they reach the receiver only after
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void onHandleIntent(IntentService manager, Intent intent) throws Exception {
		// onHandleIntent is protected, so it is called by reflection; an exception from it arrives
		// wrapped in InvocationTargetException.
		service.getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts so far, in order, given by the name after "broadcast.". */
	private void assertBroadcasts(String... expected) {
		List<String> actions = new ArrayList<String>();
		for (Intent broadcast : broadcasts) {
			// For example, prefix plus "broadcast.ERROR" becomes "ERROR".
			actions.add(broadcast.getAction().substring((prefix + "broadcast.").length()));
		}
		assertEquals(Arrays.asList(expected), actions);
	}

	private void assertStatusExtra(int index, String status) {
		// STATUS carries the enum constant's name as a String.
		assertEquals(status, broadcasts.get(index).getStringExtra(EXTRA + "STATUS"));
	}

	private PlaylistStatus status() throws Exception {
		// The status method is static and takes a ContextWrapper; the Application is passed as
		// one, and invoke gets null for the static call.
		return (PlaylistStatus) service.getDeclaredMethod(statusQuery, android.content.ContextWrapper.class).invoke(null, context);
	}

	private boolean query(String name) throws Exception {
		return (Boolean) service.getDeclaredMethod(name, android.content.ContextWrapper.class).invoke(null, context);
	}

	private Playlist current() throws Exception {
		// A no-argument static getter; it returns null once forgetCurrentPlaylist has run or after
		// a failed load.
		return (Playlist) service.getDeclaredMethod(playlistGetter).invoke(null);
	}

	private static Object metadata(Playlist playlist, String name) throws Exception {
		// Reads a field by reflection; a field never set comes back null, which the expand test
		// expects for fields it doesn't copy.
		return Playlist.class.getDeclaredField(name).get(playlist);
	}

	private static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<String>();
		for (AudioItem track : playlist.tracks) {
			titles.add(track.title);
		}
		return titles;
	}
}
