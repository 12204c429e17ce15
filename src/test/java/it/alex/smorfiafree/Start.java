/*
 * Launches the app under Robolectric the way the launcher does: the splash activity is set up, the
 * test polls every 10 ms until it starts its next activity, then MainActivity is built from that
 * same intent. The action bar title and subtitle, the welcome text and every navigation drawer
 * item are then printed.
 */
package it.alex.smorfiafree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app under Robolectric as the launcher does and prints what Home shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.textTitle)).getText());
		Intent next;
		while ((next = shadowOf(splash).getNextStartedActivity()) == null)
			Thread.sleep(10);
		Screens.app();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Runs work posted to the main looper, so the views read below already show their content.
		ShadowLooper.idleMainLooper();
		System.out.println(main.getSupportActionBar().getTitle() + " - " + main.getSupportActionBar().getSubtitle());
		System.out.println(((TextView) main.findViewById(R.id.welcome_text1)).getText());
		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		for (int i = 0; i < drawer.getCount(); i++)
			System.out.println("  " + (i + 1) + ". " + drawer.getItemAtPosition(i));
	}
}
