/*
 * Robolectric tests for MainActivity's content sections: dream entry and voice input, the dream
 * and number searches, the word detail, saved definitions and info. They also cover the preference
 * store in SmorfiaApplication. Sections are reached through Screens.select or by sending intents
 * with send(). send() also delivers the intents the activity starts for itself, so a chain such as
 * search then detail completes. dream() waits for the search to set its list adapter, and detail()
 * opens a word by ACTION_VIEW extras and returns the DetailFragment's view.
 */
package it.alex.smorfiafree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
	private ActivityController<MainActivity> c;
	private MainActivity main;
	private SmorfiaApplication app;

	@Before
	public void setUp() throws Exception {
		app = Screens.app();
		c = Screens.main();
		main = c.get();
	}

	private View view(int id) {
		return Screens.shown(main).getView().findViewById(id);
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Idling first lets the activity run the posted work that starts its follow-up intents, which
	 * deliver then hands back.
	 */
	private void send(Intent intent) {
		c.newIntent(intent);
		ShadowLooper.idleMainLooper();
		Screens.deliver(c);
	}

	private View row(int position) {
		AdapterView<?> list = (AdapterView<?>) view(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	private void click(int position) {
		AdapterView<?> list = (AdapterView<?>) view(R.id.list);
		list.performItemClick(null, position, position);
	}

	private Intent dream(String text) throws InterruptedException {
		Intent dream = new Intent(SmorfiaApplication.DREAM_SEARCH_ACTION);
		dream.putExtra("dream", text);
		send(dream);
		// The dream search runs as a task, so the list has no adapter until results arrive; this
		// polls with no time limit.
		while (((AdapterView<?>) view(R.id.list)).getAdapter() == null) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return dream;
	}

	private View detail(String definition, String number) {
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.putExtra("definition", definition);
		view.putExtra("number", number);
		send(view);
		return main.getSupportFragmentManager().findFragmentByTag("DetailFragment").getView();
	}

	@Test
	public void dreamSubmitsThreeOrMoreCharactersCleansAndSearchesTheFirstVoiceResult() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "voice";
		recognizer.activityInfo.name = "Recognizer";
		// A recognizer is registered so the speak button becomes visible; without one, the next
		// test shows it hidden.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		assertTrue(Screens.select(main, 1) instanceof MainActivity.DreamFragment);
		TextView edit = (TextView) view(R.id.editText);
		// " ab " trims to two characters, below the three required, so submit starts nothing.
		edit.setText(" ab ");
		view(R.id.submitButton).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		view(R.id.cleanButton).performClick();
		assertEquals("", edit.getText().toString());
		edit.setText(" gatto ");
		view(R.id.submitButton).performClick();
		// " gatto " is trimmed before it is sent as the dream extra.
		assertEquals("gatto", shadowOf(main).getNextStartedActivity().getStringExtra("dream"));

		assertEquals(View.VISIBLE, view(R.id.speakButton).getVisibility());
		view(R.id.speakButton).performClick();
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		Intent heard = new Intent();
		// Of the recognizer's results, only the first, "gatto nero", is searched.
		heard.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("gatto nero", "gatto")));
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, heard);
		Screens.deliver(c);
		assertTrue(Screens.shown(main) instanceof MainActivity.DreamSearchFragment);
		assertEquals("gatto nero", text(Screens.shown(main).getView(), R.id.textField));
	}

	@Test
	public void voiceIsHiddenWithoutARecognizer() {
		Screens.select(main, 1);
		assertEquals(View.INVISIBLE, view(R.id.speakButton).getVisibility());
	}

	@Test
	public void dreamSearchListsRowsColouredByDistanceAndARowOpensTheDetail() throws Exception {
		dream("ho sognato un gatto nero sulla casa");
		// The progress dialog must already be dismissed once results are listed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("ho sognato un gatto nero sulla casa", text(Screens.shown(main).getView(), R.id.textField));
		// The dream yields six rows; the first is GATTO NERO with number 3 in white, while the
		// sixth row's number is red.
		assertEquals(6, ((AdapterView<?>) view(R.id.list)).getAdapter().getCount());
		assertEquals("GATTO NERO", text(row(0), R.id.definition));
		assertEquals("3", text(row(0), R.id.number));
		int white = main.getResources().getColor(R.color.smorfia_theme_white);
		assertEquals(white, ((TextView) row(0).findViewById(R.id.number)).getCurrentTextColor());
		assertEquals(main.getResources().getColor(R.color.smorfia_theme_red), ((TextView) row(5).findViewById(R.id.number)).getCurrentTextColor());
		click(0);
		Screens.deliver(c);
		View detail = main.getSupportFragmentManager().findFragmentByTag("DetailFragment").getView();
		assertEquals("GATTO NERO", text(detail, R.id.definition));
	}

	@Test
	public void dreamSearchWithoutMatchGivesTheFeedbackRowAndCutsTheLabel() throws Exception {
		// A 250-character dream matches nothing. The label shows the first 200 characters plus
		// "...", while the feedback mail body carries all 250.
		char[] longDream = new char[250];
		Arrays.fill(longDream, 'x');
		dream(new String(longDream));
		assertEquals(new String(longDream, 0, 200) + "...", text(Screens.shown(main).getView(), R.id.textField));
		assertEquals(main.getString(R.string.send_feedback).toUpperCase(Locale.getDefault()), text(row(0), R.id.definition));
		click(0);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().endsWith("&body=" + new String(longDream)));
	}

	@Test
	public void cancellingTheDreamSearchGoesBack() {
		Intent dream = new Intent(SmorfiaApplication.DREAM_SEARCH_ACTION);
		dream.putExtra("dream", "gatto");
		c.newIntent(dream);
		ShadowLooper.idleMainLooper();
		MainActivity.DreamSearchFragment search = (MainActivity.DreamSearchFragment) Screens.shown(main);
		// Cancelling the progress dialog must cancel the search task and return to Home.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(search.searchTask.isCancelled());
		assertTrue(Screens.shown(main) instanceof MainActivity.StartFragment);
	}

	@Test
	public void numbersGridStartsTheNumberSearchWhoseWordsOpenTheirDetail() {
		assertTrue(Screens.select(main, 5) instanceof MainActivity.NumbersFragment);
		AdapterView<?> grid = (AdapterView<?>) view(R.id.grid);
		// The grid holds 90 cells. Position 2 is number 3, whose map carries the padded number and
		// both definitions under the NUMBER, DEFINITION and DEFINITION_NAP keys.
		assertEquals(90, grid.getAdapter().getCount());
		@SuppressWarnings("unchecked")
		Map<String, String> three = (Map<String, String>) grid.getItemAtPosition(2);
		assertEquals(Arrays.asList("  3  ", "La gatta", "'A jatta"), Arrays.asList(three.get("NUMBER"), three.get("DEFINITION"), three.get("DEFINITION_NAP")));
		grid.performItemClick(null, 2, 2);
		Screens.deliver(c);
		assertEquals("Definizioni del numero 3", text(Screens.shown(main).getView(), R.id.textField));
		// Number 3 lists three words; the third, LA GATTA, opens its detail with the number
		// unpadded.
		assertEquals(3, ((AdapterView<?>) view(R.id.list)).getAdapter().getCount());
		click(2);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals("LA GATTA", detail.getStringExtra("definition"));
		assertEquals("3", detail.getStringExtra("number"));
	}

	@Test
	public void detailPadsTheNumberListensSendsAndSaves() {
		// Italian is marked available before the detail creates its speech engine.
		ShadowTextToSpeech.addLanguageAvailability(Locale.ITALY);
		View detail = detail("GATTO", "3");
		// The speech engine announces that it is ready, as a device's does.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The speech button stays hidden until onInit reports success.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.speech).getVisibility());
		tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		assertEquals("GATTO", text(detail, R.id.definition));
		assertEquals("  3  ", text(detail, R.id.number));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.speech).getVisibility());
		detail.findViewById(R.id.speech).performClick();
		// The spoken text is the quoted definition, a comma and the number.
		assertEquals("\"GATTO\", 3", tts.getLastSpokenText());
		detail.findViewById(R.id.email).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// Sending goes through a chooser that wraps a text share containing the quoted definition
		// and its number.
		assertTrue(shared, shared.contains("\"GATTO\" fa 3\n"));
		detail.findViewById(R.id.save).performClick();
		ShadowLooper.idleMainLooper();
		// Saving stores definition$number$date with today's date in Italian long form, shows a
		// toast and removes the detail fragment.
		String today = new SimpleDateFormat("d MMMM yyyy", Locale.ITALIAN).format(new Date());
		assertEquals(new HashSet<String>(Arrays.asList("GATTO$3$" + today)), app.getSavedDefinitions());
		assertEquals(main.getString(R.string.definition_saved), ShadowToast.getTextOfLatestToast());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("DetailFragment"));
		// A two-digit number gets one space on each side, against two for a single digit.
		assertEquals(" 42 ", text(detail("IL CAFFE", "42"), R.id.number));
	}

	@Test
	public void savedListsRowsWithTheirDateAndDeleteAllAsks() {
		MenuBuilder menu = new MenuBuilder(main);
		Screens.select(main, 4).onCreateOptionsMenu(menu, main.getMenuInflater());
		// With nothing saved, the delete item is absent and the only row is the uppercased empty
		// message, whose click starts nothing.
		assertNull(menu.findItem(R.id.action_saved_definitions_delete));
		assertEquals(main.getString(R.string.saved_definitions_empty).toUpperCase(Locale.getDefault()), text(row(0), R.id.definition));
		click(0);
		assertNull(shadowOf(main).getNextStartedActivity());

		app.addSavedDefinition("GATTO$3$1 gennaio 2026");
		// Reselecting rebuilds the list so that the new entry shows, split at each $ into
		// definition, number and date.
		Fragment saved = Screens.select(main, 4);
		assertEquals(Arrays.asList("GATTO", "3", "1 gennaio 2026"),
				Arrays.asList(text(row(0), R.id.definition), text(row(0), R.id.number), text(row(0), R.id.date_add)));
		click(0);
		assertEquals("GATTO", shadowOf(main).getNextStartedActivity().getStringExtra("definition"));
		saved.onCreateOptionsMenu(menu, main.getMenuInflater());
		saved.onOptionsItemSelected(menu.findItem(R.id.action_saved_definitions_delete));
		// Declining the delete confirmation keeps the entry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, app.getSavedDefinitions().size());
		saved.onOptionsItemSelected(menu.findItem(R.id.action_saved_definitions_delete));
		Dialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(app.getSavedDefinitions().isEmpty());
		assertEquals(main.getString(R.string.saved_definitions_empty).toUpperCase(Locale.getDefault()), text(row(0), R.id.definition));
		assertEquals(main.getString(R.string.definitions_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoShowsVersionAndCountAndBuyOpensTheCompleteApp() {
		assertTrue(Screens.select(main, 11) instanceof MainActivity.InfoFragment);
		assertEquals("1.0", text(Screens.shown(main).getView(), R.id.version));
		// The count reflects the 270 loaded definitions; the root's third child opens the complete
		// app's store page.
		assertEquals("Numero di definizioni: 270", text(Screens.shown(main).getView(), R.id.definition_number));
		View root = Screens.shown(main).getView();
		((android.view.ViewGroup) root).getChildAt(2).performClick();
		assertEquals("market://details?id=it.alex.smorfia", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void savedStoreAddsWithoutDuplicatesDeletesAndClearsKeepingThemeAndFirstTime() {
		app.addSavedDefinition("A$1$d");
		// Starting from light, each changePrefTheme call toggles the theme and returns the new
		// value.
		assertEquals(SmorfiaApplication.THEME_DARK, app.changePrefTheme());
		app.setPrefFirstTimeNo();
		assertEquals(SmorfiaApplication.THEME_DARK, app.getPrefTheme());
		assertEquals(SmorfiaApplication.THEME_LIGHT, app.changePrefTheme());
		assertEquals(SmorfiaApplication.FIRST_TIME_NO, app.getPrefFirstTime());
		assertEquals(new HashSet<String>(Arrays.asList("A$1$d")), app.getSavedDefinitions());
		assertEquals(SmorfiaApplication.THEME_DARK, app.changePrefTheme());
		// Adding an existing entry again still leaves one copy, since the saved entries form a
		// set.
		app.addSavedDefinition("A$1$d");
		app.addSavedDefinition("B$2$d");
		assertEquals(new HashSet<String>(Arrays.asList("A$1$d", "B$2$d")), app.getSavedDefinitions());
		app.deleteSavedDefinition("A$1$d");
		assertEquals(new HashSet<String>(Arrays.asList("B$2$d")), app.getSavedDefinitions());
		assertEquals(SmorfiaApplication.THEME_DARK, app.getPrefTheme());
		assertEquals(SmorfiaApplication.FIRST_TIME_NO, app.getPrefFirstTime());
		// Clearing removes only the saved entries, while the theme and first-time flags keep their
		// values.
		app.clearSavedDefinitions();
		assertTrue(app.getSavedDefinitions().isEmpty());
		assertEquals(SmorfiaApplication.THEME_DARK, app.getPrefTheme());
		assertEquals(SmorfiaApplication.FIRST_TIME_NO, app.getPrefFirstTime());
	}
}
