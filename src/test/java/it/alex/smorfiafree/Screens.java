/*
 * Helpers the Robolectric tests share for driving MainActivity. app() loads the dictionary and
 * blocks until it is ready; main() calls it before building the activity so that sections have
 * data. select() mimics a drawer pick, and shown() returns the fragment in the main container. The
 * shadow only records the intents an activity starts, so deliver() pops each one aimed at
 * MainActivity and passes it to newIntent.
 */
package it.alex.smorfiafree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity as Android does and hands it back the intents it sends itself. */
class Screens {
	static SmorfiaApplication app() throws InterruptedException {
		SmorfiaApplication app = (SmorfiaApplication) RuntimeEnvironment.getApplication();
		app.loadSmorfiaDictionary();
		// Polls every 10 ms with no time limit, so a load that never finishes hangs the test.
		while (!app.isSmorfiaDictionaryLoaded())
			Thread.sleep(10);
		return app;
	}

	static ActivityController<MainActivity> main() throws InterruptedException {
		app();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** Delivers to the singleTop activity every intent it started for itself, as Android does. */
	static void deliver(ActivityController<MainActivity> c) {
		Intent i;
		// Stops at the first started intent not aimed at MainActivity, such as a store link;
		// peeking leaves that intent queued for the test to inspect.
		while ((i = shadowOf(c.get()).peekNextStartedActivity()) != null && i.getComponent() != null
				&& MainActivity.class.getName().equals(i.getComponent().getClassName())) {
			c.newIntent(shadowOf(c.get()).getNextStartedActivity());
			ShadowLooper.idleMainLooper();
		}
	}

	/** Picks a drawer item and returns the section it shows. */
	static Fragment select(MainActivity a, int position) {
		// Calls the callback directly, skipping the drawer list, then idles so the fragment
		// transaction is committed before shown() reads it.
		a.onNavigationDrawerItemSelected(position);
		ShadowLooper.idleMainLooper();
		return shown(a);
	}

	static Fragment shown(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}
}
