/*
 * Robolectric tests for MainActivity's shell: the splash start, the unlicensed lockout, the
 * drawer, the Home cards, theme switching, outbound links, back handling and ad setup. Each test
 * clears the static back_pressed timestamp by reflection and builds the activity through
 * Screens.main, so the dictionary is loaded first. splash() polls the splash screen until it
 * either finishes or shows the unlicensed title. key() sends a full key press, and frames() steps
 * the drawer animation by hand.
 */
package it.alex.smorfiafree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> c;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// back_pressed is static, so a press left from an earlier test could otherwise count as
		// the first of the two exit presses.
		ReflectionHelpers.setStaticField(MainActivity.class, "back_pressed", 0L);
		c = Screens.main();
		main = c.get();
	}

	private SplashActivity splash() throws InterruptedException {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		TextView title = (TextView) splash.findViewById(R.id.textTitle);
		// Polls up to 200 times at 20 ms, about four seconds, and stops as soon as the splash
		// finishes or shows the unlicensed title.
		for (int i = 0; i < 200 && !splash.isFinishing() && !title.getText().equals(splash.getString(R.string.unlicensed)); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return splash;
	}

	@Test
	public void startOpensHomeThroughTheSplash() throws Exception {
		SplashActivity splash = splash();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		MainActivity started = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(Screens.shown(started) instanceof MainActivity.StartFragment);
	}

	@Test
	public void unlicensedDialogDisablesTheAppAndTheNextStartStaysOnTheSplash() throws Exception {
		// Showing dialog 0 already disables MainActivity before any button is pressed, and the
		// dialog cannot be dismissed by cancelling.
		main.showDialog(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.unlicensed), shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				main.getPackageManager().getComponentEnabledSetting(new ComponentName(main, MainActivity.class)));
		// The positive button opens the app's store page and finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=it.alex.smorfiafree", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(main.isFinishing());

		// As on a device, starting a disabled activity throws ActivityNotFoundException.
		shadowOf(main.getApplication()).checkActivities(true);
		// With MainActivity disabled, the splash cannot start it and shows the unlicensed text
		// instead of moving on.
		SplashActivity splash = splash();
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals(main.getString(R.string.unlicensed), ((TextView) splash.findViewById(R.id.textTitle)).getText().toString());

		MainActivity other = Robolectric.setupActivity(MainActivity.class);
		other.showDialog(0);
		// The negative button only finishes the activity and starts nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(other.isFinishing());
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	private boolean drawerOpen() {
		return ((NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).isDrawerOpen();
	}

	private void key(int code) {
		// A press is a down event followed by an up event; the frames afterwards let the drawer
		// finish sliding.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames();
	}

	/** Robolectric draws no frames, so the drawer's slide is stepped as each frame's draw would. */
	private void frames() {
		android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout);
		// Fifty steps of 20 ms cover one second of animation, each advancing the drawer's scroll
		// as a drawn frame would.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	@Test
	public void drawerListsTheSectionsAndAPickClosesItAndOpensTheSection() {
		ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
		String[] titles = main.getResources().getStringArray(R.array.drawer_titles_array);
		assertEquals(titles.length, list.getAdapter().getCount());
		// Position 5 is the Numbers section, which the click below must open while also closing
		// the drawer.
		assertEquals(titles[5], list.getAdapter().getItem(5));
		assertFalse(drawerOpen());
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(drawerOpen());
		list.performItemClick(null, 5, 5);
		frames();
		assertFalse(drawerOpen());
		assertTrue(Screens.shown(main) instanceof MainActivity.NumbersFragment);
		// Two MENU presses open the drawer and shut it again.
		key(KeyEvent.KEYCODE_MENU);
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(drawerOpen());
		// BACK with the drawer open only closes it.
		key(KeyEvent.KEYCODE_MENU);
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(drawerOpen());
		assertTrue(Screens.shown(main) instanceof MainActivity.NumbersFragment);
	}

	@Test
	public void homeShowsTheCountAndVersionAndItsCardsOpenTheSections() throws Exception {
		TextView welcome = (TextView) main.findViewById(R.id.welcome_text1);
		// The welcome text is formatted with the dictionary's word count, and Home's subtitle
		// shows the version.
		assertEquals(main.getString(R.string.welcome_text1, Screens.app().getSmorfiaDictionary().getCount()), welcome.getText().toString());
		assertEquals("versione 1.0", main.getSupportActionBar().getSubtitle());
		int[] cards = { R.id.section_card1, R.id.section_card2, R.id.section_card3, R.id.section_card4, R.id.section_card5, R.id.section_card6 };
		// cards[i] must open sections[i]; Home is reselected before each click so that every card
		// is pressed from Home.
		Class<?>[] sections = { MainActivity.DreamFragment.class, MainActivity.NewsFragment.class, MainActivity.EventsFragment.class,
				MainActivity.SavedDefinitionsFragment.class, MainActivity.NumbersFragment.class, MainActivity.HistoryFragment.class };
		for (int i = 0; i < cards.length; i++) {
			Screens.select(main, 0);
			main.findViewById(cards[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(sections[i].isInstance(Screens.shown(main)));
		}
	}

	@Test
	public void historyShowsItsPage() {
		Screens.select(main, 6);
		assertTrue(Screens.shown(main) instanceof MainActivity.HistoryFragment);
		assertEquals("Storia", main.getSupportActionBar().getSubtitle());
		// The history page's first child is the TextView that holds the history text.
		TextView text = (TextView) ((android.view.ViewGroup) Screens.shown(main).getView()).getChildAt(0);
		assertEquals(main.getString(R.string.history), text.getText().toString());
	}

	@Test
	public void themeSwapsAndRestartsKeepingTheSavedDefinitions() throws Exception {
		SmorfiaApplication app = Screens.app();
		// An entry has the form definition$number$date, and it must survive the theme restart.
		app.addSavedDefinition("GATTO$3$1 gennaio 2026");
		// Item 7 toggles the theme: the activity finishes and restarts itself with SINGLE_TOP and
		// CLEAR_TOP, and the rebuilt activity runs the dark theme.
		Screens.select(main, 7);
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, (int) restart.getFlags());
		MainActivity dark = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(SmorfiaApplication.THEME_DARK, (int) shadowOf(dark).callGetThemeResId());
		assertTrue(app.getSavedDefinitions().contains("GATTO$3$1 gennaio 2026"));
		// A second toggle switches the stored preference back to light.
		Screens.select(main, 7);
		assertEquals(SmorfiaApplication.THEME_LIGHT, app.getPrefTheme());
	}

	@Test
	public void updateSocialAndEmailOpenTheirPages() {
		// Item 8 opens the store page, 9 the social page and 10 a mail to the developer.
		Screens.select(main, 8);
		assertEquals("market://details?id=it.alex.smorfiafree", shadowOf(main).getNextStartedActivity().getDataString());
		Screens.select(main, 9);
		assertEquals(main.getString(R.string.fb_page), shadowOf(main).getNextStartedActivity().getDataString());
		// Without a Facebook app the web page opens.
		shadowOf(main.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(main.getString(R.string.facebook_page)));
		android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// With activity checks on, only this registered web intent can resolve, so the social item
		// falls back to the web page.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
		Screens.select(main, 9);
		assertEquals(main.getString(R.string.facebook_page), shadowOf(main).getNextStartedActivity().getDataString());
		// Checks are turned off again so that the mail intent can start without a registered
		// handler.
		shadowOf(main.getApplication()).checkActivities(false);
		Screens.select(main, 10);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:sviluppatore@example.com?subject=Smorfia", mail.getDataString());
	}

	@Test
	public void backPopsTheStackThenToastsThenEndsTheProcess() {
		// From a pushed section, BACK first returns to Home without a toast; after that, the first
		// press only toasts and the second ends the process.
		Screens.select(main, 1);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(Screens.shown(main) instanceof MainActivity.StartFragment);
		assertNull(ShadowToast.getLatestToast());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(main.getString(R.string.pressonceagaintoexit), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void adsRunThroughTheStandInWithNoAdLoaded() throws Exception {
		SmorfiaApplication app = Screens.app();
		assertNotNull(app.interstitial);
		Screens.select(main, 1);
		// An intent with an unknown action goes through the new-intent path, and no ad may be
		// loaded afterwards.
		c.newIntent(new Intent("NONE"));
		assertFalse(app.interstitial.isLoaded());
	}
}
