/*
 * Runs each parameterized activity class, looked up by name, through the same scenarios under
 * Robolectric: the playlist shown on first and second start, the info dialog after picking a
 * track, its fallback when no tags arrive in time, and the toast when a track can't be read.
 * AsyncTasks run inline unless a test swaps the executor, and every started activity is kept so
 * @After can destroy it.
 */
package com.belrelix.smwarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListAdapter;

import java.time.Duration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The six activities, started on a fresh app and used as a person would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioActivityTest {
	private static final String MORNING = "/sdcard/Music/smwarda/morning.mp3";

	/**
	 * Whether dialog 2's title is the tag's (else the item's), and its text from artist, album
	 * and genre (which not every variant shows).
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> activities() {
		String withDescription = "Artist: %s\nAlbum: %s\nGenre: %s\nComment: \nDescription: A slow start";
		String withFile = "Artist: %s\nAlbum: %s\nGenre: %s\nComment: \nFile: " + MORNING;
		// Has only two %s, so String.format drops the genre argument the tests pass; these
		// variants show no genre line.
		String noGenre = "Artist: %s\nAlbum: %s\nComment: \nDescription: A slow start\nFile: " + MORNING;
		// Row order matches the constructor: class name suffix, tagTitle, message format.
		return Arrays.asList(new Object[][] {
				{ "173353", true, noGenre },
				{ "173355", true, noGenre },
				{ "173357", false, withDescription },
				{ "211715", false, withDescription },
				{ "262819", false, withFile },
				{ "316890", false, withFile } });
	}

	private final String variant;
	private final Class<? extends ListActivity> activityClass;
	private final boolean tagTitle;
	private final String text;
	private final List<ActivityController<? extends ListActivity>> started = new ArrayList<>();

	public AudioActivityTest(String variant, boolean tagTitle, String text) throws ClassNotFoundException {
		this.variant = variant;
		// The class is looked up by name, so each suffix must name an Audio class that extends
		// ListActivity, or the constructor throws.
		this.activityClass = Class.forName("com.belrelix.smwarda.Audio" + variant).asSubclass(ListActivity.class);
		this.tagTitle = tagTitle;
		this.text = text;
	}

	@Before
	public void tagsLoadAtOnce() {
		// Runs AsyncTasks on the calling thread, so a tag load finishes inside the click that
		// started it; delivering the result still waits for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Their local receivers outlive each test otherwise. */
	@After
	public void destroy() {
		for (ActivityController<? extends ListActivity> controller : started) {
			controller.destroy();
		}
	}

	@Test
	public void listsThePlaylistMadeOnFirstStartThenFromItsFile() {
		// First start makes the playlist and saves it, so the manager's stored status is SAVED.
		assertEquals(Arrays.asList("Morning", "Harbour", "Evening"), titles(start()));
		assertEquals("SAVED", managerStatus());
		// With the first activity destroyed, the second start loads the file written above, so the
		// status is FRESH.
		started.remove(0).destroy();
		assertEquals(Arrays.asList("Morning", "Harbour", "Evening"), titles(start()));
		assertEquals("FRESH", managerStatus());
	}

	@Test
	public void aPickedTrackShowsItsTags() {
		ListActivity activity = start();
		ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Morning");
		ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shore");
		ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
		pick(activity);
		// Delivers the posted result, which dismisses the progress dialog and shows dialog 2.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getDialogById(3));
		AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals(tagTitle ? "Tagged Morning" : "Morning", shadowOf(info).getTitle());
		assertEquals(String.format(text, "The Band", "Shore", "Ambient"), shadowOf(info).getMessage());
		// Advancing past the ten second wait leaves the same dialog 2, so the timeout doesn't
		// replace a dialog already shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertSame(info, shadowOf(activity).getDialogById(2));
	}

	@Test
	public void withoutAResultInTimeTheInfoShowsWithoutTags() {
		ListActivity activity = start();
		// Drops every task, so no tags ever arrive and only the timeout can show dialog 2.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		pick(activity);
		// Nothing at nine seconds; one more second reaches the ten second mark, where the progress
		// dialog goes and dialog 2 appears with empty tags.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertNull(shadowOf(activity).getDialogById(2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(activity).getDialogById(3));
		AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
		// The tag title is empty here, so tag-title variants show an empty title; getTitle returns
		// a CharSequence, hence toString.
		assertEquals(tagTitle ? "" : "Morning", shadowOf(info).getTitle().toString());
		assertEquals(String.format(text, "", "", ""), shadowOf(info).getMessage());
	}

	@Test
	public void aTrackThatCannotBeReadShowsAToastAndKeepsItsUrl() throws Exception {
		ListActivity activity = start();
		// An IllegalArgumentException makes ResultLoader report -3, and the activity answers with
		// a toast and keeps the URL in errorUrl.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(MORNING), new IllegalArgumentException("no such file"));
		pick(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertEquals(MORNING, activityClass.getDeclaredField("errorUrl").get(activity));
		// After an error the timeout never shows dialog 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(shadowOf(activity).getDialogById(2));

		String evening = "/sdcard/Music/smwarda/evening.ogg";
		// IllegalStateException takes the other error path, -1, which also toasts and updates
		// errorUrl, so there are two toasts in all.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(evening), new IllegalStateException("unreadable"));
		// Clicks position 2, the track whose file was just given the exception.
		shadowOf(activity.getListView()).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(evening, activityClass.getDeclaredField("errorUrl").get(activity));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	private ListActivity start() {
		// setup takes the activity through create, start, resume and visible; the controller is
		// kept so destroy() can end it, and Host.runServices follows so the adapter holds the
		// playlist by the time start returns.
		ActivityController<? extends ListActivity> controller = Robolectric.buildActivity(activityClass).setup();
		started.add(controller);
		Host.runServices();
		return controller.get();
	}

	/**
	 * Picks the first track; dialog 3 shows while its tags load. (Robolectric's removeDialog
	 * forgets a dialog without dismissing it, so the tests ask which dialogs the activity holds.)
	 */
	private static void pick(ListActivity activity) {
		shadowOf(activity.getListView()).performItemClick(0);
		// Dialog 3 is the progress dialog; it must already be showing right after the click.
		Dialog loading = shadowOf(activity).getDialogById(3);
		assertTrue(loading instanceof ProgressDialog);
		assertTrue(loading.isShowing());
	}

	private String managerStatus() {
		// Each variant has its own preferences file named after its class, with the status stored
		// as an enum name under STATUS.
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.belrelix.smwarda.Audio" + variant + ".PlaylistManager", 0).getString("STATUS", null);
	}

	private static List<String> titles(ListActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add((String) adapter.getItem(i));
		}
		return titles;
	}
}
