/*
 * Opens each of the six list screens in turn under Robolectric, lets Host run the services that
 * screen started, and then prints the screen's title and each item in its list adapter.
 */
package com.belrelix.smwarda;

import android.app.ListActivity;
import android.widget.ListAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints each screen's title and tracks:
 * mvn -q test -Dtest=StartApp
 * It only does the host's part (Host.runServices) and checks nothing; surefire's default run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		for (Class<? extends ListActivity> screen : Arrays.asList(Audio173353.class, Audio173355.class, Audio173357.class,
				Audio211715.class, Audio262819.class, Audio316890.class)) {
			// setup() takes the screen through create, start and resume, which is where the
			// services it depends on get started.
			ListActivity activity = Robolectric.buildActivity(screen).setup().get();
			// The adapter is read only after the started services have run and their broadcasts
			// have been delivered.
			Host.runServices();
			System.out.println(activity.getTitle());
			ListAdapter tracks = activity.getListAdapter();
			for (int i = 0; i < tracks.getCount(); i++) {
				// Each item is printed through string concatenation, that is, its toString.
				System.out.println("  " + tracks.getItem(i));
			}
		}
	}
}
