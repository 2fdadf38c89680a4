/*
 * Runs, in Robolectric, each service intent the app has started: it takes the shadow application's
 * queue of started-service intents, builds the IntentService named by each one, handles the intent
 * and destroys the service. Between services it idles the main looper, so broadcasts posted by one
 * service, and any services their receivers start, are handled before the queue is read again.
 */
package com.belrelix.smwarda;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part under Robolectric, which records the services that the app starts
 * without running them.
 */
final class Host {
	private Host() {
	}

	/**
	 * Runs each service intent that the app has started on its service, in order, delivering the
	 * broadcasts that follow on the main looper, until the app starts no more.
	 */
	static void runServices() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		// Idling first lets already-posted broadcasts start their services before the queue is
		// first read.
		mainLooper.idle();
		// Ends only when the queue yields null, so a service chain that keeps starting services
		// never returns.
		for (Intent intent; (intent = application.getNextStartedService()) != null; mainLooper.idle()) {
			Robolectric.buildIntentService(serviceClass(intent), intent).create().handleIntent().destroy();
		}
	}

	private static Class<? extends IntentService> serviceClass(Intent intent) {
		try {
			// Needs an explicit component; a class that isn't an IntentService makes asSubclass
			// throw ClassCastException.
			return Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
