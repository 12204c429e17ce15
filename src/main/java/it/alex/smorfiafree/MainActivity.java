/*
 * Hosts every screen of the app as fragments inside one activity with a navigation drawer, and
 * routes intents to dictionary lookups, dream searches and a detail dialog. Drawer selections and
 * intent actions are turned into fragment transactions on the single container, with animations
 * and back-stack entries. The activity hands the current action, query, definition and number to
 * the fragments through public static fields, so each value must be assigned before the fragment
 * that reads it builds its view. News titles come from an RSS feed and events from the Italian
 * Wikipedia API; both are loaded on background tasks and kept in static lists that outlive each
 * fragment instance. Dream text, news titles and events all lead back to the activity as
 * dream-search intents.
 */
package it.alex.smorfiafree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import it.alex.smorfiafree.SmorfiaDictionary.Word;

/**
 * Main activity: receives drawer callbacks from NavigationDrawerFragment and search, view and
 * dream intents in onNewIntent, and swaps the matching fragment into R.id.container.
 */
public class MainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Found by id in onCreate; it is read by onCreateOptionsMenu and onKeyDown, so both rely on
	 * onCreate having run first.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Id given to placeholder rows that stand for "nothing found". Clicking such a row sends
	 * feedback in the search screens and is ignored in the saved list. manageTags also compares
	 * indexOf results against it.
	 */
	private static final int NOT_FOUND = -1;
	/**
	 * Id of the hint row shown when a search query is empty; launchWord in SearchFragment ignores
	 * clicks on it.
	 */
	private static final int SUGGESTION = -2;
	private CharSequence mTitle;

	/**
	 * Longest query text, in characters, shown in the dream search label; longer text is cut and
	 * followed by "...".
	 */
	public final static int DREAM_LABEL_MAX_SIZE = 200;

	private static final int ANIM_IN = R.anim.abc_fade_in;
	private static final int ANIM_OUT = R.anim.abc_fade_out;

	/**
	 * Window in milliseconds in which a second back press, with an empty back stack, ends the
	 * process.
	 */
	private static final int TOAST_DURATION = 3000;
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first back
	 * press always shows the toast.
	 */
	private static long back_pressed;
	private static Toast backToast;

	/**
	 * Action of the last intent handled by onNewIntent. SearchFragment reads it to choose between
	 * a text search and a number search.
	 */
	public static String action;
	public static String definition;
	public static String number;

	/**
	 * Query shared with SearchFragment and DreamSearchFragment. It comes from the search extra,
	 * the intent data string or the "dream" extra, depending on the action.
	 */
	public static String query;
	
	/**
	 * Events and news lists are static, so the loaded rows survive when their fragments are
	 * recreated. onCreateView reloads over the network only while a list is empty.
	 */
	static ArrayList<String> events = new ArrayList<String>();
	static ArrayList<String> news = new ArrayList<String>();

	/**
	 * Opens the app store page whose URL is built by SmorfiaApplication.
	 */
	public void onBuyButtonClicked(View v) {
		// Open Professional Key on Market
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((SmorfiaApplication) getApplication()).getCompleteAppMarketIntentUrl())));
	}

	/**
	 * Builds the dialog shown when the app is unlicensed. Before building it, the method disables
	 * this activity's component with DONT_KILL_APP, so the platform will no longer start this
	 * activity until the component is enabled again.
	 */
	protected Dialog onCreateDialog(int id) {
		PackageManager p = getPackageManager();
		ComponentName componentName = new ComponentName(this, it.alex.smorfiafree.MainActivity.class);
		// must be done while an activity of your application is running
		p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

		// The dialog cannot be cancelled, so only the two buttons close it. Both finish the
		// activity; the positive button opens the store page first.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);

		builder.setTitle(R.string.app_title).setIcon(R.drawable.ic_launcher).setMessage(R.string.unlicensed)
				.setPositiveButton(R.string.dialog_buy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(((SmorfiaApplication) getApplication()).getMarketIntentUrl()));
						startActivity(i);
						finish();
					}
				}).setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});

		return builder.create();
	}

	/**
	 * Applies the saved theme before super.onCreate and setContentView, because a theme set after
	 * the views are inflated would not affect them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setTheme(((SmorfiaApplication) getApplication()).getPrefTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		((SmorfiaApplication) getApplication()).setupAd();

		// The drawer fragment is declared in activity_main, so it already exists here; setUp binds
		// it to the DrawerLayout.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

	}

	/**
	 * Dispatches on the intent action. The static fields are set first and the fragment is created
	 * afterwards, because each fragment reads those fields in onCreateView.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		// to show ads
		((SmorfiaApplication) getApplication()).showAd();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(ANIM_IN, ANIM_OUT, ANIM_IN, ANIM_OUT);

		// The action is saved before branching so SearchFragment can tell a text search from a
		// number search later.
		action = newIntent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			// A view intent carries either a dictionary id in its data string or the definition
			// and number as extras. A data string that is not an integer makes Integer.parseInt
			// throw.
			String id = newIntent.getDataString();
			if (id == null) {
				definition = newIntent.getStringExtra("definition");
				number = newIntent.getStringExtra("number");
			} else {
				// The id is resolved through the dictionary, and the definition is upper-cased
				// here so the dialog shows it in the same case as the extras path.
				Word word = ((SmorfiaApplication) getApplication()).getSmorfiaDictionary().getMatch(Integer.parseInt(id));
				definition = word.definition.toUpperCase(Locale.getDefault());
				number = word.number;
			}

			// A dialog already shown under the "DetailFragment" tag is removed in the same
			// transaction that shows the new one, so two detail dialogs never stack.
			FragmentTransaction detailFt = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag("DetailFragment");
			if (prev != null) {
				detailFt.remove(prev);
			}
			detailFt.addToBackStack(null);

			// Create and show the dialog.
			DialogFragment newFragment = DetailFragment.newInstance(1);
			// The dialog goes through its own transaction. ft is still committed below, with no
			// operations in this branch.
			newFragment.show(detailFt, "DetailFragment");

		} else if (Intent.ACTION_SEARCH.equals(action)) {
			// A text search from the system search box: the query comes from the standard
			// SearchManager extra.
			query = newIntent.getStringExtra(SearchManager.QUERY);

			ft.replace(R.id.container, SearchFragment.newInstance(1), "SearchFragment");
			ft.addToBackStack("SearchFragment");

		} else if (SmorfiaApplication.NUMBER_SEARCH_ACTION.equals(newIntent.getAction())) {

			// A number search carries the number as the intent data string; SearchFragment later
			// parses it with Integer.parseInt.
			query = newIntent.getDataString();

			ft.replace(R.id.container, SearchFragment.newInstance(1), "SearchFragment");
			ft.addToBackStack("SearchFragment");

		} else if (SmorfiaApplication.DREAM_SEARCH_ACTION.equals(newIntent.getAction())) {

			// A dream search carries free text in the "dream" extra. DreamFragment, NewsFragment
			// and EventsFragment all send it this way.
			query = newIntent.getStringExtra("dream");

			ft.replace(R.id.container, DreamSearchFragment.newInstance(1), "DreamSearchFragment");
			ft.addToBackStack("DreamSearchFragment");

		}
		// Committed on every path, even when no branch added an operation.
		ft.commit();

		// to show ads
		((SmorfiaApplication) getApplication()).loadAd();
	}

	/**
	 * Each drawer position from 0 upward maps to case position + 1. Sections that show a fragment
	 * replace the container; other cases open external activities or restart the activity.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// to show ads
		((SmorfiaApplication) getApplication()).loadAd();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(ANIM_IN, ANIM_OUT, ANIM_IN, ANIM_OUT);

		try {
			// Clears the whole back stack before every section change, so each section starts from
			// an empty stack and back never returns to a previous section.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// update the main content by replacing fragments
		switch (position + 1) {
			// Home is the only section not added to the back stack; after selecting it the stack
			// is empty, and a back press goes through the exit logic in onKeyDown.
			case 1:// "home":
				ft.replace(R.id.container, StartFragment.newInstance(position + 1), "StartFragment");
				break;
			// Each of these sections is placed on the back stack under its own tag, so back
			// returns to the empty container state instead of exiting.
			case 2:// "dream":
				ft.addToBackStack("DreamFragment");
				ft.replace(R.id.container, DreamFragment.newInstance(position + 1), "DreamFragment");
				break;
			case 3:// "news"
				ft.addToBackStack("NewsFragment");
				ft.replace(R.id.container, NewsFragment.newInstance(position + 1), "NewsFragment");
				break;
			case 4:// "events"
				ft.addToBackStack("EventsFragment");
				ft.replace(R.id.container, EventsFragment.newInstance(position + 1), "EventsFragment");
				break;
			case 5:// "saved"
				ft.addToBackStack("SavedDefinitionsFragment");
				ft.replace(R.id.container, SavedDefinitionsFragment.newInstance(position + 1), "SavedDefinitionsFragment");
				break;
			case 6:// "numbers"
				ft.addToBackStack("NumbersFragment");
				ft.replace(R.id.container, NumbersFragment.newInstance(position + 1), "NumbersFragment");
				break;
			case 7:// "history"
				ft.addToBackStack("HistoryFragment");
				ft.replace(R.id.container, HistoryFragment.newInstance(position + 1), "HistoryFragment");
				break;
			// Theme switch: changePrefTheme returns the new theme id. The activity then finishes
			// and starts itself again so onCreate applies the new theme.
			case 8:// "theme"
				super.setTheme(((SmorfiaApplication) getApplication()).changePrefTheme());
				finish();

				// CLEAR_TOP with SINGLE_TOP makes the new launch reuse or clear any MainActivity
				// left on top of the task rather than adding another copy.
				Intent mainIntent = new Intent(this, MainActivity.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				break;
			case 9:// "checkupdate"
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(((SmorfiaApplication) getApplication()).getMarketIntentUrl()));
				startActivity(i);
				break;
			case 10:// "social"
				// Tries the first page URI; if starting it throws, for example because no app
				// handles it, the second resource is opened instead.
				try {
					i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("" + getText(R.string.fb_page)));
					startActivity(i);
				} catch (Exception ex) {
					i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("" + getText(R.string.facebook_page)));
					startActivity(i);
				}
				break;
			case 11:// "email"

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

				// Spaces are replaced by %20 because Uri.parse does not encode them; an app name
				// "A B" gives the subject "A%20B". Other characters are not encoded.
				Uri uri = Uri.parse(("mailto:" + getText(R.string.developer_email) + "?subject=" + getText(R.string.app_name)).replace(" ", "%20"));

				emailIntent.setData(uri);

				startActivity(emailIntent);
				break;
			case 12:// "info"
				ft.addToBackStack("InfoFragment");
				ft.replace(R.id.container, InfoFragment.newInstance(position + 1), "InfoFragment");
				break;
		}

		ft.commit();
	}

	/**
	 * Sets the subtitle for the section numbered from 1. Section 1 shows "version" plus the
	 * package version name, the others take entry number - 1 of drawer_titles_array, and numbers
	 * of 999 or more give an empty subtitle.
	 */
	public void onSectionAttached(int number) {
		// Section 3, for example, takes drawer_titles_array[2]. A number above the array length
		// and below 999 makes the array access throw.
		if (number < 999) {
			if (number == 1) {
				String versionName = "";
				try {
					versionName = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}
				mTitle = getString(R.string.version) + " " + versionName;
			} else {
				mTitle = getResources().getStringArray(R.array.drawer_titles_array)[number - 1];
			}
		} else {
			mTitle = "";
		}
	}

	/**
	 * Reapplies the fixed title and the subtitle chosen by onSectionAttached; section fragments
	 * call both methods in that order.
	 */
	public void restoreActionBar() {
		getSupportActionBar().setTitle(R.string.app_title);
		getSupportActionBar().setSubtitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			restoreActionBar();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Up navigation pops the fragment back stack while it has entries, and only falls back to the
	 * default up behaviour when it is empty.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		Log.d(getLocalClassName(), "onSupportNavigateUp");

		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			onBackPressed(); // Propagate up on back stack.

			return true;
		} else {
			return super.onSupportNavigateUp();
		}
	}

	/**
	 * The menu key toggles the drawer. The back key closes an open drawer, pops the back stack
	 * when it has entries, and otherwise asks for a second press within TOAST_DURATION before
	 * ending the process.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			if (mNavigationDrawerFragment.isDrawerOpen())
				((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(findViewById(R.id.navigation_drawer));
			else
				((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(findViewById(R.id.navigation_drawer));
			processed = true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// An open drawer takes the back press first, so the exit logic below only runs with
			// the drawer closed.
			if (mNavigationDrawerFragment.isDrawerOpen()) {
				((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(findViewById(R.id.navigation_drawer));
				processed = true;
			} else {
				// A new toast is built on every back press, even when it will not be shown.
				backToast = Toast.makeText(this, R.string.pressonceagaintoexit, Toast.LENGTH_LONG);
				// Example: a press at 10,000 ms shows the toast and records 10,000. A press at
				// 11,500 ms finds 13,000 not below 11,500 and ends the process. A press at 14,000
				// ms would show the toast again.
				if (back_pressed + TOAST_DURATION < System.currentTimeMillis() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
					backToast.show();
					back_pressed = System.currentTimeMillis();
					processed = true;
				} else if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
					return super.onKeyDown(keyCode, event);
				} else {
					// Reached only on a second press within 3 s with an empty back stack; the
					// process is killed directly instead of finishing the activity.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
		// Any key not consumed above goes to the default handling.
		if (!processed)
			processed = super.onKeyDown(keyCode, event);
		return processed;
	}

	/**
	 * Dialog showing a definition with its number, with speech, share and save actions
	 */
	public static class DetailFragment extends DialogFragment implements TextToSpeech.OnInitListener {

		/**
		 * The fragment argument representing the section number for the fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Created in onCreateView and released in onDestroy. It reports readiness through onInit,
		 * which is when the speech button is shown.
		 */
		private TextToSpeech mTts;
		private Button mSpeech, mEmail, mSave;
		private TextView mDefinition, mNumber;
		/**
		 * Captured when the view is created, so a saved definition carries the date the dialog was
		 * opened, not the date of the save press.
		 */
		Calendar cal;
		String today;

		/**
		 * Keeps the default dialog and only sets its window animation style.
		 */
		@Override
		public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

			Dialog dialog = super.onCreateDialog(savedInstanceState);

			dialog.getWindow().getAttributes().windowAnimations = R.style.SmorfiaDialogAnimation;

			return dialog;
		}

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static DetailFragment newInstance(int sectionNumber) {
			DetailFragment fragment = new DetailFragment();
			// STYLE_NO_TITLE removes the dialog title bar. The section number argument is stored
			// but not read by this fragment.
			fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public DetailFragment() {

		}

		/**
		 * Fills the dialog from the static MainActivity.definition and MainActivity.number, which
		 * onNewIntent sets before showing the dialog.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

			mDefinition = (TextView) rootView.findViewById(R.id.definition);
			mNumber = (TextView) rootView.findViewById(R.id.number);

			mTts = new TextToSpeech(getActivity(), this);

			// Both values must be non-null here; a null number makes number.length() throw.
			String definition = MainActivity.definition;
			String number = MainActivity.number;

			mDefinition.setText(definition);

			// Padding keeps the number badge a steady width: "5" becomes " 5 " and then "  5  ",
			// while "42" becomes " 42 ".
			if (number.length() == 1)
				number = " " + number + " ";
			number = " " + number + " ";
			mNumber.setText(number);

			mSpeech = (Button) rootView.findViewById(R.id.speech);
			// The speech button stays hidden and disabled until onInit confirms the engine and the
			// Italian language are ready.
			mSpeech.setEnabled(false);
			mSpeech.setVisibility(View.INVISIBLE);
			mSpeech.setOnClickListener(new DetailFragmentListenClickListener(this));

			mEmail = (Button) rootView.findViewById(R.id.email);
			mEmail.setOnClickListener(new DetailFragmentSendClickListener(this));
			mSave = (Button) rootView.findViewById(R.id.save);
			mSave.setOnClickListener(new DetailFragmentSaveClickListener(this));

			// The calendar is read later by save() to stamp the saved entry.
			cal = Calendar.getInstance();

			return rootView;
		}

		protected boolean checkTTS() {
			return mTts.setLanguage(new Locale("Italiano")) == TextToSpeech.SUCCESS;
		}

		/**
		 * Called once the speech engine has initialised. The speech button appears only when
		 * initialisation succeeded and the Italian locale has data and is supported; otherwise it
		 * stays hidden.
		 */
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {

				int result = mTts.setLanguage(Locale.ITALY);

				if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
					// Language data is missing or the language is not supported.
				} else {
					mSpeech.setEnabled(true);
					mSpeech.setVisibility(View.VISIBLE);
				}

			}

		}

		/**
		 * Use TTS to vocalize word
		 */
		final void listen() {
			// The badge padding is trimmed so the number is read without the surrounding spaces,
			// for example "\"CASA\", 5".
			String text = "\"" + mDefinition.getText() + "\", " + ("" + mNumber.getText()).trim();
			mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}

		/**
		 * Save word
		 */
		final void save() {

			// The date is written with the day, the full Italian month name and a four-digit year,
			// matching the format NewsFragment shows.
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.ITALIAN);

			// The saved entry is definition, number and date joined by "$".
			// SavedDefinitionsFragment splits it on "$" and expects exactly three parts, so a
			// definition that contains "$" would shift the fields.
			today = sdf.format(cal.getTime());

			((SmorfiaApplication) getActivity().getApplication()).addSavedDefinition(definition + "$" + MainActivity.number + "$" + today);

			Toast.makeText(getActivity(), getString(R.string.definition_saved), Toast.LENGTH_LONG).show();

			// The dialog closes after the toast, so each save is a single action.
			dismiss();
		}

		/**
		 * Send word
		 */
		final void send() {
			// Shares the definition and its trimmed number as plain text through the system
			// chooser, ending with the store web URL.
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.app_title));
			// The message has an intro line, the definition line, three line breaks, then a
			// signature line and the URL line.
			String shareMessage = "";
			shareMessage += getText(R.string.in) + " " + getText(R.string.app_name);
			shareMessage += "\n";
			shareMessage += "\"" + mDefinition.getText() + "\" " + getText(R.string.is) + " " + ("" + mNumber.getText()).trim();
			shareMessage += "\n";
			shareMessage += "\n";
			shareMessage += "\n";
			shareMessage += getText(R.string.sent_by) + " " + getText(R.string.app_name);
			shareMessage += "\n";
			shareMessage += ((SmorfiaApplication) getActivity().getApplication()).getMarketWebUrl();
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);

			startActivity(Intent.createChooser(shareIntent, getText(R.string.send_using)));
		}

		/**
		 * Stopping and shutting down the engine releases the speech service held by this dialog.
		 */
		public void onDestroy() {
			if (mTts != null) {
				mTts.stop();
				mTts.shutdown();
			}
			super.onDestroy();
		}
	}

	/**
	 * Home fragment with the section cards.
	 */
	public static class StartFragment extends Fragment {

		/**
		 * The fragment argument representing the section number for the fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static StartFragment newInstance(int sectionNumber) {
			// All section fragments pass the drawer section number in their arguments;
			// onCreateView uses it for the subtitle.
			StartFragment fragment = new StartFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public StartFragment() {
		}

		/**
		 * Sets the subtitle, shows the dictionary entry count in the welcome text, and gives each
		 * of the six section cards its own click listener.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			((MainActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
			((MainActivity) getActivity()).restoreActionBar();
			View rootView = inflater.inflate(R.layout.fragment_start, container, false);

			TextView welcome_text1 = (TextView) rootView.findViewById(R.id.welcome_text1);
			// welcome_text1 is a format string that takes the dictionary count as its argument.
			welcome_text1.setText(getString(R.string.welcome_text1, ((SmorfiaApplication) getActivity().getApplication()).getSmorfiaDictionary().getCount()));

			CardView card1 = (CardView) rootView.findViewById(R.id.section_card1);
			card1.setOnClickListener(new StartFragmentNavigationListener1(this));

			CardView card2 = (CardView) rootView.findViewById(R.id.section_card2);
			card2.setOnClickListener(new StartFragmentNavigationListener2(this));

			CardView card3 = (CardView) rootView.findViewById(R.id.section_card3);
			card3.setOnClickListener(new StartFragmentNavigationListener3(this));

			CardView card4 = (CardView) rootView.findViewById(R.id.section_card4);
			card4.setOnClickListener(new StartFragmentNavigationListener4(this));

			CardView card5 = (CardView) rootView.findViewById(R.id.section_card5);
			card5.setOnClickListener(new StartFragmentNavigationListener5(this));

			CardView card6 = (CardView) rootView.findViewById(R.id.section_card6);
			card6.setOnClickListener(new StartFragmentNavigationListener6(this));

			return rootView;
		}

	}

	/**
	 * Lets the user describe a dream by typing or by voice.
	 */
	public static class DreamFragment extends Fragment {

		/**
		 * The fragment argument representing the section number for the fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Dream entry screen: text typed or spoken goes back to the activity as a
		 * DREAM_SEARCH_ACTION intent with the text in the "dream" extra.
		 */
		private Button speakButton, cleanButton, submitButton;

		private EditText editText;
		/**
		 * Request code matched in onActivityResult to recognise the speech recognition result.
		 */
		private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static DreamFragment newInstance(int sectionNumber) {
			DreamFragment fragment = new DreamFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public DreamFragment() {

		}

		/**
		 * Focuses the text field and asks for the soft keyboard each time the screen resumes.
		 * editText is set in onCreateView, which runs before onResume.
		 */
		public void onResume() {
			Log.d(getActivity().getLocalClassName(), "onResume");

			editText.requestFocus();

			// SHOW_IMPLICIT lets the platform decline to show the keyboard when the user did not
			// explicitly ask for it.
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

			super.onResume();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			((MainActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
			((MainActivity) getActivity()).restoreActionBar();
			View rootView = inflater.inflate(R.layout.fragment_dream, container, false);

			// The buttons are looked up before the recognizer check so the speak button can be
			// hidden when no app handles speech.
			speakButton = (Button) rootView.findViewById(R.id.speakButton);
			cleanButton = (Button) rootView.findViewById(R.id.cleanButton);
			submitButton = (Button) rootView.findViewById(R.id.submitButton);

			// Check to see if a recognition activity is present
			PackageManager pm = getActivity().getPackageManager();
			// With no activity able to handle ACTION_RECOGNIZE_SPEECH, the speak button is
			// disabled and hidden, so onVoiceButtonClicked cannot start a request with no handler.
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() == 0) {
				speakButton.setEnabled(false);
				speakButton.setVisibility(View.INVISIBLE);
			}

			speakButton.setOnClickListener(new DreamFragmentVoiceClickListener(this));

			cleanButton.setOnClickListener(new DreamFragmentCleanClickListener(this));

			submitButton.setOnClickListener(new DreamFragmentSubmitClickListener(this));

			// editText is assigned after the listeners are set; this is safe because the listeners
			// only use it when clicked.
			editText = (EditText) rootView.findViewById(R.id.editText);

			editText.setOnFocusChangeListener(new DreamFragmentFocusChangeListener(this));

			editText.requestFocus();

			return rootView;
		}

		/**
		 * Submits only when the trimmed text has at least 3 characters; for example "  ab " trims
		 * to "ab" and does nothing.
		 */
		final void onSubmitButtonClicked() {
			Log.d(getActivity().getLocalClassName(), "onSubmitButtonClicked");

			if (editText.getText().toString().trim().length() >= 3) {

				// toggleSoftInput flips the keyboard state, which here closes the keyboard opened
				// by onResume before leaving the screen.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, 0);

				Intent dreamResult = new Intent();
				dreamResult.setAction(SmorfiaApplication.DREAM_SEARCH_ACTION);
				dreamResult.setClass(getActivity(), MainActivity.class);
				dreamResult.putExtra("dream", editText.getText().toString().trim());
				startActivity(dreamResult);
			}

		}

		/**
		 * Handler for the clean button
		 */
		public void onCleanButtonClicked() {
			// Clears the text and returns focus to the field so typing can resume at once.
			editText.setText("");
			editText.requestFocus();
		}

		/**
		 * Handler for the voice recognition button
		 */
		public void onVoiceButtonClicked() {
			// Starts free-form recognition with a prompt. EXTRA_MAX_RESULTS of 1 asks for a single
			// candidate, which onActivityResult submits directly.
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getText(R.string.describe_your_dream));

			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		}

		/**
		 * Only a successful result for VOICE_RECOGNITION_REQUEST_CODE with at least one match is
		 * used. The first match is sent as the dream text without the 3-character check applied to
		 * typed text.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Check which request we're responding to
			if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
				// Make sure the request was successful
				if (resultCode == Activity.RESULT_OK) {
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (matches.size() > 0) {

						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0, 0);

						Intent dreamResult = new Intent();
						dreamResult.setAction(SmorfiaApplication.DREAM_SEARCH_ACTION);
						dreamResult.setClass(getActivity(), MainActivity.class);
						dreamResult.putExtra("dream", matches.get(0));
						startActivity(dreamResult);
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Shows the definitions matching a described dream.
	 */
	public static class DreamSearchFragment extends Fragment {

		/**
		 * The fragment argument representing the section number for the fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Results of the dream search: replaced in doSearch on the background thread and read by
		 * displayList on the UI thread after the task ends.
		 */
		private ArrayList<Word> list = new ArrayList<Word>();

		private TextView mLabel;

		/**
		 * Shown while SearchTask runs, and dismissed in onPostExecute or onCancelled.
		 */
		private ProgressDialog progressDialog;

		protected SearchTask searchTask;

		private ListView mList;

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static DreamSearchFragment newInstance(int sectionNumber) {
			DreamSearchFragment fragment = new DreamSearchFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public DreamSearchFragment() {

		}

		/**
		 * Runs the search only when the static query has non-blank text. A blank query leaves the
		 * label and list empty and shows no progress dialog.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_dream_search, container, false);

			mList = (ListView) rootView.findViewById(R.id.list);

			mLabel = (TextView) rootView.findViewById(R.id.textField);

			if (query.trim().length() > 0) {
				// The progress dialog is indeterminate and cancelable; cancelling it goes to
				// DreamSearchFragmentCancelListener.
				progressDialog = ProgressDialog.show(getActivity(), null, null, true, true, new DreamSearchFragmentCancelListener(this));
				progressDialog.setIndeterminate(true);
				progressDialog.setContentView(R.layout.progress_dialog);

				// The search runs off the UI thread; displayList is called only from
				// onPostExecute, after doSearch has filled the list.
				searchTask = new SearchTask();
				searchTask.execute(getActivity());
			}

			return rootView;
		}

		/**
		 * A NOT_FOUND row opens a feedback email. Any other row sends an ACTION_VIEW intent with
		 * the upper-cased definition and the number as extras, which onNewIntent turns into the
		 * detail dialog.
		 */
		private void launchWord(Word theWord) {
			if (theWord.id == NOT_FOUND) {
				sendFeedback();

			} else {
				Intent detail = new Intent();
				detail.setAction(Intent.ACTION_VIEW);
				detail.setClass(getActivity(), MainActivity.class);

				String theDefinition = theWord.definition;
				theDefinition = theDefinition.toUpperCase(Locale.getDefault());

				detail.putExtra("definition", theDefinition);
				detail.putExtra("number", theWord.number);

				startActivity(detail);
			}

		}

		/**
		 * Builds a mailto URI whose subject is the app name plus " - segnalazione" and whose body
		 * is the query, then lets the user choose a mail app.
		 */
		private void sendFeedback() {
			Intent i = new Intent(android.content.Intent.ACTION_SENDTO);

			// Only spaces are encoded, as %20; other characters in the query are passed to
			// Uri.parse as they are.
			Uri uri = Uri.parse(("mailto:" + getText(R.string.developer_email) + "?subject=" + getText(R.string.app_name) + " - segnalazione&body=" + query).replace(" ", "%20"));

			i.setData(uri);

			startActivity(Intent.createChooser(i, getText(R.string.send_feedback_using)));
		}

		/**
		 * Runs on the background thread. The fuzzy match of the dictionary against the query
		 * replaces the list, so the adapter built later sees only this result.
		 */
		protected void doSearch() {
			list = ((SmorfiaApplication) getActivity().getApplication()).getSmorfiaDictionary().getMatchesLevenshtein(query);

			if (list.size() == 0) {
				// When nothing matches, one placeholder row is shown. Its id is NOT_FOUND, so
				// clicking it sends feedback.
				list.add(new Word(NOT_FOUND, getText(R.string.send_feedback).toString(), ""));
			}
		}

		/**
		 * Shows the query, cut to DREAM_LABEL_MAX_SIZE characters, and binds the results. A
		 * 250-character query shows its first 200 characters plus "...".
		 */
		protected void displayList() {
			mLabel.setText((query.length() > DREAM_LABEL_MAX_SIZE ? query.subSequence(0, DREAM_LABEL_MAX_SIZE) + "..." : query));
			// Instanciate a custom adapter for the specific array given (mWords)
			WordAdapter wordAdapter = new WordAdapter(getActivity(), list);
			mList.setAdapter(wordAdapter);
			// Set the onItemClickListener
			mList.setOnItemClickListener(wordAdapter);

		}

		/**
		 * Background task for doSearch: onPreExecute turns on the activity progress indicator, and
		 * onPostExecute shows the results and closes the progress dialog.
		 */
		protected class SearchTask extends AsyncTask<Context, Integer, String> {

			@Override
			protected String doInBackground(Context... params) {
				doSearch();

				return "";
			}

			@Override
			protected void onPreExecute() {
				getActivity().setProgressBarIndeterminateVisibility(true);
			}

			/**
			 * Any exception while dismissing is swallowed, so cancelling never fails even if the
			 * dialog is already gone.
			 */
			@Override
			protected void onCancelled() {
				try {
					progressDialog.dismiss();
				} catch (Exception ex) {
				}

				super.onCancelled();
			}

			/**
			 * Any exception from displayList or dismiss is swallowed, which also covers a view
			 * that no longer exists when the search ends.
			 */
			@Override
			protected void onPostExecute(final String result) {
				try {
					displayList();

					progressDialog.dismiss();

				} catch (Exception ex) {
				}
				super.onPostExecute(result);
			}
		}

		/**
		 * Word Adapter class
		 */
		class WordAdapter extends BaseAdapter implements ListView.OnItemClickListener {
			/**
			 * Context kept to load drawables and colours for the number badge in getView.
			 */
			private final Context context;
			private final ArrayList<Word> mWords;
			private final LayoutInflater mInflater;

			public WordAdapter(Context context, ArrayList<Word> words) {
				this.context = context;
				mWords = words;

				// Get the layout inflater
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			// getCount() represents how many items are in the list
			@Override
			public int getCount() {
				return mWords.size();
			}

			// get the data of an item from a specific position
			// i represents the position of the item in the list
			@Override
			public Object getItem(int i) {
				// getItem returns the position, not the Word; clicks read the Word from mWords
				// directly.
				return i;
			}

			// get the position id of the item from the list
			@Override
			public long getItemId(int i) {
				return i;
			}

			/**
			 * Reuses the recycled row view but looks up its text views on every call; the holder
			 * is only stored as the view tag.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// check if the view already exists
				if (convertView == null) {

					// Inflate the layout
					convertView = mInflater.inflate(R.layout.dream_item, parent, false);
				}

				ViewHolder holder = new ViewHolder();
				holder.definition = (TextView) convertView.findViewById(R.id.definition);
				holder.number = (TextView) convertView.findViewById(R.id.number);

				// The badge style follows the word's distance level: LOW and MEDIUM give a yellow
				// oval with red text, HIGH a green oval with white text, and any other level keeps
				// the green oval with red text.
				int colorDrawable = R.drawable.oval_green;
				int textColor = R.color.smorfia_theme_red;
				switch (mWords.get(position).distanceLevel()) {
					case LOW:
					case MEDIUM:
						colorDrawable = R.drawable.oval_yellow;
						textColor = R.color.smorfia_theme_red;
						break;
					case HIGH:
						colorDrawable = R.drawable.oval_green;
						textColor = R.color.smorfia_theme_white;
						break;
					default:
						break;
				}

				// Bind the data efficiently with the holder
				holder.definition.setText(mWords.get(position).definition.toUpperCase(Locale.getDefault()));
				holder.number.setText(mWords.get(position).number);
				holder.number.setBackgroundDrawable(context.getResources().getDrawable(colorDrawable));
				holder.number.setTextColor(context.getResources().getColor(textColor));
				// The NOT_FOUND placeholder has an empty number, so its badge background is made
				// transparent.
				if (mWords.get(position).id == NOT_FOUND)
					holder.number.setBackgroundColor(getResources().getColor(android.R.color.transparent));

				convertView.setTag(holder);

				return convertView;
			}

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				launchWord(mWords.get(position));
			}

			/**
			 * Wrapper for rows data
			 */
			class ViewHolder {
				TextView definition, number;
			}
		}

	}

	/**
	 * News screen: item titles from an RSS feed, kept in the static news list. Pull-to-refresh or
	 * the menu reloads them, and tapping a title runs a dream search with it.
	 */
	public static class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
		/**
		 * The fragment argument representing the section number for the fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";
		/**
		 * RSS feed read by RetrieveFeedTask; only the title of each item element is used.
		 */
		private static final String URL = "http://rss.adnkronos.com/RSS_PrimaPagina.xml";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static NewsFragment newInstance(int sectionNumber) {
			NewsFragment fragment = new NewsFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		TextView textField;
		ListView mList;
		Calendar cal;
		String today;
		SwipeRefreshLayout mSwipeRefreshWidget;

		public NewsFragment() {
		}

		/**
		 * Shows today's date, sets up pull-to-refresh, and fills the list from the static news
		 * list, loading it only when the list is empty.
		 */
		@SuppressLint("DefaultLocale")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			((MainActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
			((MainActivity) getActivity()).restoreActionBar();
			View rootView = inflater.inflate(R.layout.fragment_news, container, false);

			setHasOptionsMenu(true);

			// The header date uses the day, full Italian month name and year.
			cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", Locale.ITALIAN);

			today = sdf.format(cal.getTime());

			textField = (TextView) rootView.findViewById(R.id.textField);
			textField.setText(today);

			mSwipeRefreshWidget = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_widget);
			mSwipeRefreshWidget.setColorSchemeResources(R.color.smorfia_theme_red, R.color.smorfia_theme_red, R.color.smorfia_theme_red);
			mSwipeRefreshWidget.setOnRefreshListener(this);

			mList = (ListView) rootView.findViewById(R.id.list);
			
			// Moves the refresh spinner 24 dp down from the top, converted to pixels for the
			// current screen density.
			mSwipeRefreshWidget
					.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

			// Reusing a non-empty static list avoids a network request each time the section is
			// opened.
			if (MainActivity.news.size() == 0)
				onRefresh();
			else {

				// Instanciate a custom adapter for the specific array given (news)
				NewsAdapter newsAdapter = new NewsAdapter(getActivity(), news);
				mList.setAdapter(newsAdapter);
				// Set the onItemClickListener
				mList.setOnItemClickListener(newsAdapter);
			}

			return rootView;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.news, menu);
		}

		/**
		 * Every menu item is reported as handled; home goes back and the refresh item reloads the
		 * feed.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case android.R.id.home:
					getActivity().onBackPressed();
					break;
				case R.id.action_news_refresh:
					onRefresh();
					break;
			}
			return true;
		}

		@Override
		public void onRefresh() {
			refresh();
		}

		/**
		 * Posted by refresh(); NewsFragmentRunnable receives this fragment and starts the load.
		 */
		private final Runnable mRefreshDone = new NewsFragmentRunnable(this);

		private Handler mHandler = new Handler();

		/**
		 * Shows the spinner, then starts the load after one second. Removing any pending callback
		 * first means several refreshes within the second lead to one load.
		 */
		private void refresh() {
			mSwipeRefreshWidget.setRefreshing(true);

			// Start loading the feed after 1 second.
			mHandler.removeCallbacks(mRefreshDone);
			mHandler.postDelayed(mRefreshDone, 1000);
		}

		/**
		 * A news title goes through the same dream search as typed dream text.
		 */
		private void launchNewsItem(String news_item) {
			Intent dreamResult = new Intent();
			dreamResult.setAction(SmorfiaApplication.DREAM_SEARCH_ACTION);
			dreamResult.setClass(getActivity(), MainActivity.class);
			dreamResult.putExtra("dream", news_item.trim());
			startActivity(dreamResult);
		}

		/**
		 * Drops a pending delayed start and cancels a running load. If no task was ever started,
		 * the cancel call throws on null and the exception is swallowed.
		 */
		@Override
		public void onDestroy() {
			mHandler.removeCallbacks(mRefreshDone);
			try {
				retrieveFeedTask.cancel(true);
			} catch (Exception ex) {
			}
			super.onDestroy();
		}

		/**
		 * The task is cancelled again on detach; a cancelled task skips onPostExecute and so never
		 * touches the detached views.
		 */
		@Override
		public void onDetach() {
			try {
				retrieveFeedTask.cancel(true);
			} catch (Exception ex) {
			}
			super.onDetach();
		}

		/**
		 * Set outside the code shown in this class; both onDestroy and onDetach guard against it
		 * being null.
		 */
		RetrieveFeedTask retrieveFeedTask;

		/**
		 * Downloads and parses the feed on a background thread, storing the first failure in
		 * exception for onPostExecute to report.
		 */
		class RetrieveFeedTask extends AsyncTask<Void, Void, Void> {

			private Exception exception;

			/**
			 * Guarantees the static list is not null after a cancelled load, so later size checks
			 * in onCreateView do not throw.
			 */
			@Override
			protected void onCancelled() {
				if (news == null) {
					news = new ArrayList<String>();
				}
				super.onCancelled();
			}

			@Override
			protected Void doInBackground(Void... params) {
				InputStream inputStream = null;

				try {
					// The static list is replaced with an empty one before the download starts. A
					// failed load therefore leaves an empty list, and the next visit loads again.
					news = new ArrayList<String>();

					inputStream = downloadUrl(URL);

					// Namespaces are turned off so tag names compare as plain strings such as
					// "item" and "title".
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(inputStream, null);

					// isItem is true between the start and end tag of an item, so the channel's
					// own title outside any item is skipped.
					boolean isItem = false;
					int eventType = parser.getEventType();

					// collect the titles of the feed items
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// Tag names are compared ignoring case. nextText reads the text of the
						// title element and leaves the parser on its end tag, so next() continues
						// after it.
						if (eventType == XmlPullParser.START_TAG) {
							if (parser.getName().equalsIgnoreCase("item")) {
								isItem = true;
							} else {
								if (parser.getName().equalsIgnoreCase("title")) {
									if (isItem) {
										String title = parser.nextText();
										news.add(title);
									}
								}
							}
						} else if (eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("item")) {
							// Leaving an item stops titles from being collected until the next
							// item starts.
							isItem = false;
						}
						eventType = parser.next();
					}

				} catch (XmlPullParserException ex) {
					exception = ex;
				} catch (IOException ex) {
					exception = ex;
				} finally {
					if (inputStream != null)
						try {
							inputStream.close();
						} catch (IOException e) {
						}
				}

				return null;
			}

			/**
			 * On success, and only while the fragment is still attached, the list is bound to a
			 * new adapter. Otherwise an I/O failure shows "connection not found", a parse failure
			 * shows "error retrieving data", and the exception is printed. The spinner is stopped
			 * in both cases.
			 */
			@Override
			protected void onPostExecute(Void result) {
				if (exception == null && news != null && NewsFragment.this.getActivity() != null) {
					// Instanciate a custom adapter for the specific array given (news)
					NewsAdapter newsAdapter = new NewsAdapter(getActivity(), news);
					mList.setAdapter(newsAdapter);
					// Set the onItemClickListener
					mList.setOnItemClickListener(newsAdapter);
				} else {
					if (exception instanceof IOException) {
						Toast.makeText(getActivity(), R.string.connection_not_found, Toast.LENGTH_LONG).show();
					}

					if (exception instanceof XmlPullParserException) {
						Toast.makeText(getActivity(), R.string.error_retriving_data, Toast.LENGTH_LONG).show();
					}

					exception.printStackTrace();
				}

				mSwipeRefreshWidget.setRefreshing(false);
			}

			// Given a URL, establishes an HttpUrlConnection and returns
			// the web page content as an InputStream.
			private InputStream downloadUrl(String myurl) throws IOException {
				// Uses 10-second connect and read timeouts. Any status other than 200 becomes an
				// IOException carrying the status message, which onPostExecute reports as a
				// connection error.
				URL url = new URL(myurl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10000 /* milliseconds */);
				conn.setReadTimeout(10000 /* milliseconds */);
				// Starts the query
				conn.connect();
				int response = conn.getResponseCode();
				if (response != HttpURLConnection.HTTP_OK) {
					throw new IOException(conn.getResponseMessage());
				}
				return conn.getInputStream();
			}
		}

		/**
		 * News Adapter class
		 */
		class NewsAdapter extends BaseAdapter implements ListView.OnItemClickListener {

			/**
			 * Holds the list it was given, so a later refresh that replaces the static list does
			 * not change this adapter.
			 */
			private final ArrayList<String> mNews;
			private final LayoutInflater mInflater;

			public NewsAdapter(Context context, ArrayList<String> news) {
				mNews = news;

				// Get the layout inflater
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			// getCount() represents how many items are in the list
			@Override
			public int getCount() {
				return mNews.size();
			}

			// get the data of an item from a specific position
			// i represents the position of the item in the list
			@Override
			public Object getItem(int i) {
				// getItem returns the position, as in the other adapters in this file; clicks read
				// the title from mNews.
				return i;
			}

			// get the position id of the item from the list
			@Override
			public long getItemId(int i) {
				return i;
			}

			/**
			 * Reuses recycled rows and binds the title text; the holder is stored as the tag only.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// check if the view already exists
				if (convertView == null) {

					// Inflate the layout
					convertView = mInflater.inflate(R.layout.news_item, parent, false);
				}

				ViewHolder holder = new ViewHolder();
				holder.news_item = (TextView) convertView.findViewById(R.id.news_item);

				// Bind the data efficiently with the holder
				holder.news_item.setText(mNews.get(position));

				convertView.setTag(holder);

				return convertView;
			}

			/**
			 * A tap sends the tapped title as the dream text.
			 */
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				launchNewsItem(mNews.get(position));
			}

			/**
			 * Wrapper for rows data
			 */
			class ViewHolder {
				TextView news_item;
			}
		}

	}

	/**
	 * Events screen: items of the current day's Italian Wikipedia page, parsed from wiki markup
	 * and kept in the static events list. Pull-to-refresh or the menu reloads them, and tapping an
	 * event runs a dream search with it.
	 */
	public static class EventsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
		/**
		 * The fragment argument representing the section number for the fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";
		/**
		 * MediaWiki query for the raw content of section 1 of a page, returned as XML; the page
		 * title is URL-encoded and appended.
		 */
		private static final String URL = "https://it.wikipedia.org/w/api.php?action=query&prop=revisions&rvslots=main&rvprop=content&format=xml&rvsection=1&rawcontinue=true&titles=";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static EventsFragment newInstance(int sectionNumber) {
			EventsFragment fragment = new EventsFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		TextView textField;
		ListView mList;
		Calendar cal;
		String today;
		SwipeRefreshLayout mSwipeRefreshWidget;

		public EventsFragment() {
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			((MainActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
			((MainActivity) getActivity()).restoreActionBar();
			// Same structure as NewsFragment.onCreateView, but the header date has no year because
			// it also becomes the page title.
			View rootView = inflater.inflate(R.layout.fragment_events, container, false);

			setHasOptionsMenu(true);

			cal = Calendar.getInstance();
			// The day and full Italian month name form the page title for the current date.
			SimpleDateFormat sdf = new SimpleDateFormat("d MMMM", Locale.ITALIAN);

			today = sdf.format(cal.getTime());

			textField = (TextView) rootView.findViewById(R.id.textField);
			textField.setText(today);

			mSwipeRefreshWidget = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_widget);
			mSwipeRefreshWidget.setColorSchemeResources(R.color.smorfia_theme_red, R.color.smorfia_theme_red, R.color.smorfia_theme_red);
			mSwipeRefreshWidget.setOnRefreshListener(this);

			mList = (ListView) rootView.findViewById(R.id.list);
			
			mSwipeRefreshWidget
					.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

			// Reloads over the network only while the static events list is empty.
			if (MainActivity.events.size() == 0)
				onRefresh();
			else {

				// Instanciate a custom adapter for the specific array given (events)
				EventAdapter eventAdapter = new EventAdapter(getActivity(), events);
				mList.setAdapter(eventAdapter);
				// Set the onItemClickListener
				mList.setOnItemClickListener(eventAdapter);
			}

			return rootView;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.events, menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case android.R.id.home:
					getActivity().onBackPressed();
					break;
				case R.id.action_events_refresh:
					onRefresh();
					break;
			}
			return true;
		}

		@Override
		public void onRefresh() {
			refresh();
		}

		private final Runnable mRefreshDone = new EventsFragmentRunnable(this);

		private Handler mHandler = new Handler();

		/**
		 * Shows the spinner and starts loading after one second; removing pending callbacks first
		 * collapses repeated refreshes into one load.
		 */
		private void refresh() {
			mSwipeRefreshWidget.setRefreshing(true);

			// Start loading the events after 1 second.
			mHandler.removeCallbacks(mRefreshDone);
			mHandler.postDelayed(mRefreshDone, 1000);
		}

		/**
		 * An event's text is used as the dream description for the search.
		 */
		private void launchEvent(String event) {
			Intent dreamResult = new Intent();
			dreamResult.setAction(SmorfiaApplication.DREAM_SEARCH_ACTION);
			dreamResult.setClass(getActivity(), MainActivity.class);
			dreamResult.putExtra("dream", event.trim());
			startActivity(dreamResult);
		}

		/**
		 * Cancels a pending start and a running load. A null task makes cancel throw, which is
		 * swallowed.
		 */
		@Override
		public void onDestroy() {
			mHandler.removeCallbacks(mRefreshDone);
			try {
				retrieveFeedTask.cancel(true);
			} catch (Exception ex) {
			}
			super.onDestroy();
		}

		@Override
		public void onDetach() {
			try {
				retrieveFeedTask.cancel(true);
			} catch (Exception ex) {
			}
			super.onDetach();
		}

		RetrieveFeedTask retrieveFeedTask;

		/**
		 * Fetches the day's page through the API, walks the fixed XML path to the slot text and
		 * turns the wiki markup into a list of event strings.
		 */
		class RetrieveFeedTask extends AsyncTask<Void, Void, Void> {

			private Exception exception;

			@Override
			protected void onCancelled() {
				if (events == null) {
					events = new ArrayList<String>();
				}
				super.onCancelled();
			}

			@Override
			protected Void doInBackground(Void... params) {
				InputStream inputStream = null;

				try {
					// The static list is emptied before the request, so a failed load leaves it
					// empty and the next visit tries again.
					events = new ArrayList<String>();

					// The page title is the displayed date. On the first of a month the ordinal
					// sign is added after the 1, and the title is lower-cased in Italian and
					// URL-encoded.
					String pageTitle = today;

					String ordinalSign = String.valueOf('\u00ba');

					// Only a title beginning with "1 " changes; "10 " and "21 " do not match,
					// because "10 ..." does not start with "1 " and "21 ..." starts with "2".
					if (pageTitle.startsWith("1 "))
						pageTitle = pageTitle.replace("1 ", "1" + ordinalSign + " ");

					inputStream = downloadUrl(URL + URLEncoder.encode(pageTitle.toLowerCase(Locale.ITALIAN), "UTF-8"));

					// Namespaces are off so require() can match plain tag names.
					XmlPullParser parser = Xml.newPullParser();
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(inputStream, null);
					// nextTag skips whitespace between tags. Each require checks one level of the
					// expected api, query, pages, page, revisions, rev, slots, slot nesting and
					// throws XmlPullParserException on any other tag, which becomes the data error
					// toast.
					parser.nextTag();

					parser.require(XmlPullParser.START_TAG, null, "api");
					parser.nextTag();

					parser.require(XmlPullParser.START_TAG, null, "query");
					parser.nextTag();

					parser.require(XmlPullParser.START_TAG, null, "pages");
					parser.nextTag();

					parser.require(XmlPullParser.START_TAG, null, "page");
					parser.nextTag();

					parser.require(XmlPullParser.START_TAG, null, "revisions");
					parser.nextTag();

					parser.require(XmlPullParser.START_TAG, null, "rev");
					parser.nextTag();

					parser.require(XmlPullParser.START_TAG, null, "slots");
					parser.nextTag();

					parser.require(XmlPullParser.START_TAG, null, "slot");
					// The slot's text is the page wikitext. If the next event is not text, the
					// list stays empty.
					int next = parser.next();
					if (next == XmlPullParser.TEXT) {
						events = loadEvents(parser.getText());
					}

				} catch (XmlPullParserException e) {
					// The parser message is logged with an empty tag before onPostExecute shows
					// the error toast.
					exception = e;
					Log.e("", "" + e.getMessage());
				} catch (IOException e) {
					exception = e;
				} finally {
					if (inputStream != null)
						try {
							inputStream.close();
						} catch (IOException e) {
						}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Binds the events to a new adapter when there was no exception and the fragment
				// is attached; otherwise shows a toast for the failure type and prints the
				// exception. The spinner stops in both cases.
				if (exception == null && events != null && EventsFragment.this.getActivity() != null) {
					// Instanciate a custom adapter for the specific array given (events)
					EventAdapter eventAdapter = new EventAdapter(getActivity(), events);
					mList.setAdapter(eventAdapter);
					// Set the onItemClickListener
					mList.setOnItemClickListener(eventAdapter);
				} else {
					if (exception instanceof IOException) {
						Toast.makeText(getActivity(), R.string.connection_not_found, Toast.LENGTH_LONG).show();
					}

					if (exception instanceof XmlPullParserException) {
						Toast.makeText(getActivity(), R.string.error_retriving_data, Toast.LENGTH_LONG).show();
					}

					exception.printStackTrace();
				}

				mSwipeRefreshWidget.setRefreshing(false);
			}

			// Given a URL, establishes an HttpUrlConnection and returns
			// the web page content as an InputStream.
			private InputStream downloadUrl(String myurl) throws IOException {
				// Uses 10-second timeouts and turns any status other than 200 into an IOException,
				// logging the status code and message first.
				URL url = new URL(myurl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10000 /* milliseconds */);
				conn.setReadTimeout(10000 /* milliseconds */);
				// Starts the query
				conn.connect();
				int response = conn.getResponseCode();
				if (response != HttpURLConnection.HTTP_OK) {
					Log.d("", "" + conn.getResponseCode());
					Log.d("", "" + conn.getResponseMessage());
					throw new IOException(conn.getResponseMessage());
				}
				return conn.getInputStream();
			}

			/**
			 * Load events from section on Wikipedia.
			 * 
			 */
			private ArrayList<String> loadEvents(String eventsString) {
				// Splits wikitext list items into event strings. Top-level "*" items are events;
				// "**" sub-items are joined to their parent item with an en dash. The whole text
				// is parsed inside one try, so a failure keeps the events found so far.
				ArrayList<String> events = new ArrayList<String>();

				// The section sign marks list levels inside the text; it is assumed not to occur
				// in the wikitext itself.
				String sectionSign = String.valueOf('\u00a7');
				String enDash = String.valueOf('\u2013');

				try {
					// "**" is replaced first, so the next pattern only finds single bullets.
					// Example: "\n* A\n** B\n** C" becomes " §^§ A§%§ B§%§ C" once the newlines
					// are removed.
					eventsString = eventsString.replaceAll("\\*\\*", sectionSign + "%" + sectionSign);
					eventsString = eventsString.replaceAll("\\s\\*", " " + sectionSign + "^" + sectionSign);

					// Everything before the first top-level bullet is dropped. If there is none,
					// indexOf returns -1 and substring throws, leaving the list empty. Italic
					// quotes, double quotes, newlines and comment markers are then removed.
					String listNodes = eventsString.substring(eventsString.indexOf(sectionSign + "^" + sectionSign), eventsString.length()).replaceAll("''",
							"").replaceAll("\"", "").replaceAll("\n", "").replaceAll("<!--", "").replaceAll("-->", "");

					// get only '^'
					for (String element : listNodes.split("\\" + sectionSign + "\\^\\" + sectionSign)) {
						// Each top-level item is trimmed; empty pieces, such as the one before the
						// first marker, are skipped.
						element = element.trim();
						if (!element.equals("")) {
							// The pattern splits on one or more section signs followed by "%" and
							// a section sign. From "A§%§ B§%§ C" it gives ["A", " B", " C"].
							String[] item = element.split("\\" + sectionSign + "+\\%\\" + sectionSign);
							// An item without sub-items is one event; otherwise each sub-item
							// becomes "A – B", "A – C", and the parent is not listed alone.
							if (item.length == 1) {
								String anEvent = formatEvent(item[0]);
								if (anEvent != null)
									events.add(anEvent);
							} else {
								for (int i = 1; i < item.length; i++) {
									String anEvent = formatEvent(item[0] + " " + enDash + " " + item[i]);
									if (anEvent != null)
										events.add(anEvent);
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e("", "" + e.getMessage());
				}
				// Reversed, so the last event parsed is shown first.
				Collections.reverse(events);
				return events;
			}

			// Strips the wiki markup from an event; null if it can't be parsed
			private String formatEvent(String element) {
				// Passes the text through manageTags in a fixed order: sub tags are unwrapped, ref
				// tags removed with their content, link and template brackets reduced to their
				// last "|" part, and === headings unwrapped. A null from any step stops the chain
				// and the event is dropped.
				String anEvent = null;

				String startTAG, endTAG;
				try {
					startTAG = "<sub>";
					endTAG = "</sub>";
					boolean replaceText = false;
					anEvent = manageTags(startTAG, endTAG, "", element, replaceText);

					if (anEvent != null) {

						// Only ref tags use replaceText, so footnote content is dropped entirely
						// instead of kept.
						startTAG = "<ref>";
						endTAG = "</ref>";
						replaceText = true;
						anEvent = manageTags(startTAG, endTAG, "", anEvent, replaceText);
						if (anEvent != null) {

							// With "\\|" as the pipe, "[[Roma|capitale]]" becomes "capitale" and
							// "[[Roma]]" becomes "Roma".
							startTAG = "[[";
							endTAG = "]]";
							replaceText = false;
							anEvent = manageTags(startTAG, endTAG, "\\|", anEvent, replaceText);
							if (anEvent != null) {

								startTAG = "{{";
								endTAG = "}}";
								replaceText = false;
								anEvent = manageTags(startTAG, endTAG, "\\|", anEvent, replaceText);
								if (anEvent != null) {

									startTAG = "===";
									endTAG = "===";
									replaceText = false;
									anEvent = manageTags(startTAG, endTAG, "", anEvent, replaceText);

								}
							}
						}
					}
				} catch (Exception e) {
					// Any unexpected exception also drops the event instead of failing the whole
					// list.
					anEvent = null;
				}

				return anEvent;
			}

			// Tags are searched in the original text and replaced in the result,
			// either removed or substituted with their last pipe-separated part
			private String manageTags(String startTAG, String endTAG, String pipe, String element, boolean replaceText) {
				// Positions are found in the original element, but replacements are applied to
				// result. String.replace removes every copy of a tag at once, so a later match of
				// the same tag is a no-op. The pipe argument is a regular expression; an empty one
				// keeps the content whole.
				String result;
				try {
					// Example: element "a [[b|c]] d" with pipe "\\|" finds "[[" at 2 and "]]" at
					// 7, takes "b|c", and replaces "[[b|c]]" with "c", giving "a c d".
					result = element;

					int startedAt = 0;
					int tmpStart = element.indexOf(startTAG, startedAt);
					// indexOf returns -1 when the tag is absent, so the loop runs once per start
					// tag found in element.
					while (tmpStart > NOT_FOUND) {

						// A start tag with no matching end tag gives endedAt = -1. substring then
						// throws, and the catch returns null.
						int endedAt = element.indexOf(endTAG, tmpStart + startTAG.length());

						String contentInTag = element.substring(tmpStart + startTAG.length(), endedAt);

						if (replaceText) {
							result = result.replace(startTAG + contentInTag + endTAG, "");
						} else {
							// split takes the pipe as a regular expression. Content ending in a
							// pipe, such as "b|", splits to ["b"], so its last part is used.
							String[] parts = pipe.length() == 0 ? new String[] { contentInTag } : contentInTag.split(pipe);

							// If an earlier replacement changed this part of result, the replace
							// finds nothing and result stays as it was.
							result = result.replace(startTAG + contentInTag + endTAG, parts[parts.length - 1]);
						}

						// The search resumes after this end tag, so for "===" the closing marker
						// is never taken as the next opening one.
						startedAt = endedAt + endTAG.length();
						tmpStart = element.indexOf(startTAG, startedAt);
					}
				} catch (Exception e) {
					// Null tells formatEvent to drop the event.
					result = null;
				}

				return result;
			}
		}

		/**
		 * Event Adapter class
		 */
		class EventAdapter extends BaseAdapter implements ListView.OnItemClickListener {

			/**
			 * Holds the list it was given, unaffected when a refresh replaces the static list.
			 */
			private final ArrayList<String> mEvents;
			private final LayoutInflater mInflater;

			public EventAdapter(Context context, ArrayList<String> events) {
				mEvents = events;

				// Get the layout inflater
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			// getCount() represents how many items are in the list
			@Override
			public int getCount() {
				return mEvents.size();
			}

			// get the data of an item from a specific position
			// i represents the position of the item in the list
			@Override
			public Object getItem(int i) {
				return i;
			}

			// get the position id of the item from the list
			@Override
			public long getItemId(int i) {
				return i;
			}

			/**
			 * Reuses recycled rows and sets the event text; the holder is only stored as the tag.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// check if the view already exists
				if (convertView == null) {

					// Inflate the layout
					convertView = mInflater.inflate(R.layout.events_item, parent, false);
				}

				ViewHolder holder = new ViewHolder();
				holder.event = (TextView) convertView.findViewById(R.id.event);

				// Bind the data efficiently with the holder
				holder.event.setText(mEvents.get(position));

				convertView.setTag(holder);

				return convertView;
			}

			/**
			 * A tap sends the event text as the dream to search.
			 */
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				launchEvent(mEvents.get(position));
			}

			/**
			 * Wrapper for rows data
			 */
			class ViewHolder {
				TextView event;
			}
		}

	}

	/**
	 * Grid of the 90 numbers, each with its Italian and Neapolitan definition from string arrays,
	 * built with a SimpleAdapter.
	 */
	public static class NumbersFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for the fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static NumbersFragment newInstance(int sectionNumber) {
			NumbersFragment fragment = new NumbersFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Map keys linking each grid cell's values to R.id.number, R.id.definition and
		 * R.id.definitionNap in the R.layout.number cell.
		 */
		private final static String NUMBER = "NUMBER";
		private final static String DEFINITION = "DEFINITION";
		private final static String DEFINITION_NAP = "DEFINITION_NAP";

		/**
		 * Italian and Neapolitan definitions of the 90 numbers.
		 */
		private static String[] definitions90;
		/**
		 * Static arrays filled in onCreateView before getNumbers reads them; each array needs at
		 * least 90 entries.
		 */
		private static String[] definitionsNap90;

		private GridView grid;

		public NumbersFragment() {
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			((MainActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
			((MainActivity) getActivity()).restoreActionBar();
			View rootView = inflater.inflate(R.layout.fragment_numbers, container, false);

			// The arrays must be loaded before getNumbers runs, because that static method reads
			// them.
			definitions90 = getResources().getStringArray(R.array.definitions90);
			definitionsNap90 = getResources().getStringArray(R.array.definitionsN90);

			grid = (GridView) rootView.findViewById(R.id.grid);
			grid.setAdapter(new SimpleAdapter(getActivity(), getNumbers(), R.layout.number, new String[] { NUMBER, DEFINITION, DEFINITION_NAP }, new int[] {
					R.id.number, R.id.definition, R.id.definitionNap }));

			// Clicks are handled by NumbersFragmentItemClickListener, which receives this
			// fragment.
			grid.setOnItemClickListener(new NumbersFragmentItemClickListener(this));

			return rootView;
		}

		/**
		 * Generate a list representing evey word in the dictionary according to its
		 * Napoletan number
		 * 
		 * @return a List of HashMaps containing the definitions of the words for
		 *         every Neapolitan number
		 */
		private static List<Map<String, String>> getNumbers() {
			// Builds one map per number from 1 to 90, in order; number i takes entry i - 1 of each
			// array.
			List<Map<String, String>> ret = new ArrayList<Map<String, String>>();

			for (int i = 1; i <= 90; i++) {

				// Same padding as the detail dialog: 7 becomes "  7  " and 42 becomes " 42 ", so
				// one- and two-digit cells line up.
				String number = "" + i;
				if (number.length() == 1) {
					number = " " + number + " ";
				}

				number = " " + number + " ";

				HashMap<String, String> map = new HashMap<String, String>();
				map.put(NUMBER, number);
				map.put(DEFINITION, definitions90[i - 1]);
				map.put(DEFINITION_NAP, definitionsNap90[i - 1]);

				ret.add(map);
			}

			return ret;
		}

	}

	/**
	 * Static history screen: it only sets the subtitle and inflates its layout.
	 */
	public static class HistoryFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for the fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static HistoryFragment newInstance(int sectionNumber) {
			HistoryFragment fragment = new HistoryFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public HistoryFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			((MainActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
			((MainActivity) getActivity()).restoreActionBar();
			View rootView = inflater.inflate(R.layout.fragment_history, container, false);
			return rootView;
		}
	}

	/**
	 * Lists definitions saved from the detail dialog, with number and date, and offers a
	 * delete-all action when at least one is saved.
	 */
	public static class SavedDefinitionsFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for the fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static SavedDefinitionsFragment newInstance(int sectionNumber) {
			SavedDefinitionsFragment fragment = new SavedDefinitionsFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		ListView mList;
		/**
		 * Rebuilt by loadList; onCreateOptionsMenu reads it to decide whether to show the delete
		 * menu.
		 */
		ArrayList<Word> list;

		public SavedDefinitionsFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			((MainActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
			((MainActivity) getActivity()).restoreActionBar();
			View rootView = inflater.inflate(R.layout.fragment_saved_definitions, container, false);

			// setHasOptionsMenu is called after list is loaded below? No: the menu is created
			// after onCreateView returns, by which time loadList has filled list.
			setHasOptionsMenu(true);

			mList = (ListView) rootView.findViewById(R.id.list);

			loadList();

			// Instanciate a custom adapter for the specific array given (mWords)
			WordAdapter wordAdapter = new WordAdapter(getActivity(), list);
			mList.setAdapter(wordAdapter);
			// Set the onItemClickListener
			mList.setOnItemClickListener(wordAdapter);

			return rootView;
		}

		/**
		 * Turns each stored "definition$number$date" string into a row, or adds one placeholder
		 * row when nothing is saved.
		 */
		void loadList() {
			list = new ArrayList<Word>();

			Set<String> savedDefinitions = ((SmorfiaApplication) getActivity().getApplication()).getSavedDefinitions();

			if (savedDefinitions.size() > 0) {
				for (String s : savedDefinitions) {
					// The "$" must be escaped because split takes a regular expression. A stored
					// string with fewer than three parts makes temp[1] or temp[2] throw.
					String[] temp = s.split("\\$");

					// Saved rows get id 0; the third part, the save date, is passed as the fourth
					// value and shown in the date column.
					list.add(new Word(0, temp[0], temp[1], temp[2]));
				}
			} else {
				// With nothing saved, a single placeholder row with id NOT_FOUND is shown. It
				// hides the delete menu and ignores clicks.
				list.add(new Word(NOT_FOUND, getText(R.string.saved_definitions_empty).toString(), "", getText(R.string.empty).toString()));
			}

		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);

			// The delete menu appears only when the first row is a real saved entry, not the
			// NOT_FOUND placeholder.
			if (list.size() > 0 && list.get(0).id != NOT_FOUND)
				inflater.inflate(R.menu.saved_definitions, menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Every item is reported as handled. Home goes back; delete asks for confirmation
			// first.
			switch (item.getItemId()) {
				case android.R.id.home:
					getActivity().onBackPressed();
					break;
				case R.id.action_saved_definitions_delete:

					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// The dialog can be cancelled. The yes and no buttons are handled by listener
					// classes that receive this fragment.
					builder.setMessage(R.string.confirm_delete_all).setCancelable(true).setPositiveButton(R.string.confirm_yes, new SavedDefinitionsFragmentConfirmListener(this))
							.setNegativeButton(R.string.confirm_no, new SavedDefinitionsFragmentDismissListener(this));

					final AlertDialog alert = builder.create();

					alert.show();
				// The delete case falls through to default, which only breaks.
				default:
					break;
			}
			return true;
		}

		/**
		 * Opens the detail dialog for a saved entry through an ACTION_VIEW intent; the NOT_FOUND
		 * placeholder does nothing.
		 */
		private void launchWord(Word theWord) {

			if (theWord.id != NOT_FOUND) {
				Intent detail = new Intent();
				detail.setAction(Intent.ACTION_VIEW);
				detail.setClass(getActivity(), MainActivity.class);

				String theDefinition = theWord.definition;
				theDefinition = theDefinition.toUpperCase(Locale.getDefault());

				detail.putExtra("definition", theDefinition);
				detail.putExtra("number", theWord.number);

				startActivity(detail);
			}
		}

		/**
		 * Word Adapter class
		 */
		class WordAdapter extends BaseAdapter implements ListView.OnItemClickListener {
			private final Context context;
			private final ArrayList<Word> mWords;
			private final LayoutInflater mInflater;

			public WordAdapter(Context context, ArrayList<Word> words) {
				this.context = context;
				mWords = words;

				// Get the layout inflater
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			// getCount() represents how many items are in the list
			@Override
			public int getCount() {
				return mWords.size();
			}

			// get the data of an item from a specific position
			// i represents the position of the item in the list
			@Override
			public Object getItem(int i) {
				return i;
			}

			// get the position id of the item from the list
			@Override
			public long getItemId(int i) {
				return i;
			}

			/**
			 * Shows definition, number and date for each row. The placeholder row's empty number
			 * gets a transparent badge background.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// check if the view already exists
				if (convertView == null) {

					// Inflate the layout
					convertView = mInflater.inflate(R.layout.saved_definitions_item, parent, false);
				}

				ViewHolder holder = new ViewHolder();
				holder.definition = (TextView) convertView.findViewById(R.id.definition);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				holder.date_add = (TextView) convertView.findViewById(R.id.date_add);

				// Bind the data efficiently with the holder
				holder.definition.setText(mWords.get(position).definition.toUpperCase(Locale.getDefault()));
				holder.number.setText(mWords.get(position).number);
				holder.date_add.setText(mWords.get(position).tag);

				if (mWords.get(position).id == NOT_FOUND)
					holder.number.setBackgroundColor(getResources().getColor(android.R.color.transparent));

				convertView.setTag(holder);

				return convertView;
			}

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				launchWord(mWords.get(position));
			}

			/**
			 * Wrapper for rows data
			 */
			class ViewHolder {
				TextView definition, number, date_add;
			}
		}
	}

	/**
	 * Search results screen for text queries and number queries; the mode comes from the static
	 * action and the query from the static query.
	 */
	public static class SearchFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for the fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Set in onCreateOptionsMenu, which runs only in text search mode, because only that mode
		 * enables the options menu.
		 */
		private SearchView searchView;

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static SearchFragment newInstance(int sectionNumber) {
			SearchFragment fragment = new SearchFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * Adds a search box already expanded and bound to this activity's searchable
		 * configuration, so a new search comes back as an ACTION_SEARCH intent.
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.search, menu);

			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			searchView.setIconifiedByDefault(false); // Do not iconify the widget;
														// expand it by default
			searchView.setIconified(false);

			// With a query present, focus is taken from the box so the results are not covered by
			// the keyboard; with an empty query it keeps focus for typing.
			if (!"".equals(query)) {
				searchView.clearFocus();
			}
		}

		public SearchFragment() {
		}

		/**
		 * Builds the result list for the current action. A text search shows its matches, a
		 * send-feedback row when there are none, or a hint row for an empty query. A number search
		 * lists the words for that number. The action must be non-null here.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_search, container, false);

			TextView mTextView = (TextView) rootView.findViewById(R.id.textField);
			ListView mList = (ListView) rootView.findViewById(R.id.list);

			if (action.equals(Intent.ACTION_SEARCH)) {
				setHasOptionsMenu(true);

				ArrayList<Word> list = new ArrayList<Word>();
				// A non-null query is assumed; a null query would fail below when passed to
				// getString and the dictionary search.
				if (!"".equals(query)) {
					mTextView.setText(getString(R.string.search_results, query));

					list = ((SmorfiaApplication) getActivity().getApplication()).getSmorfiaDictionary().getMatches(query);
					if (list.size() == 0) {
						list.add(new Word(NOT_FOUND, getText(R.string.send_feedback).toString(), ""));
					}
				} else {
					// The SUGGESTION row only displays the hint; launchWord ignores clicks on it.
					list.add(new Word(SUGGESTION, getText(R.string.search_suggestion).toString(), ""));
				}

				// Instanciate a custom adapter for the specific array given (mWords)
				WordAdapter wordAdapter = new WordAdapter(list);
				mList.setAdapter(wordAdapter);
				// Set the onItemClickListener
				mList.setOnItemClickListener(wordAdapter);
			}

			// Number search: the query must be an integer string, otherwise Integer.parseInt
			// throws. No options menu is added in this mode.
			if (action.equals(SmorfiaApplication.NUMBER_SEARCH_ACTION)) {
				mTextView.setText(getString(R.string.number_search_results, query));

				ArrayList<Word> list = ((SmorfiaApplication) getActivity().getApplication()).getSmorfiaDictionary().getMatches(Integer.parseInt(query));
				if (list.size() == 0) {
					list.add(new Word(NOT_FOUND, getText(R.string.send_feedback).toString(), ""));
				}

				// Instanciate a custom adapter for the specific array given (words)
				WordAdapter wordAdapter = new WordAdapter(list);
				mList.setAdapter(wordAdapter);
				// Set the onItemClickListener
				mList.setOnItemClickListener(wordAdapter);

			}

			return rootView;
		}

		/**
		 * Dispatches by row id: SUGGESTION does nothing, NOT_FOUND opens the feedback mail, and
		 * any other id opens the detail dialog through an ACTION_VIEW intent.
		 */
		private void launchWord(Word theWord) {
			switch (theWord.id) {
				case SUGGESTION:
					break;
				case NOT_FOUND:
					sendFeedback();
					break;
				default:
					Intent detail = new Intent();
					detail.setAction(Intent.ACTION_VIEW);
					detail.setClass(getActivity(), MainActivity.class);

					String theDefinition = theWord.definition;
					theDefinition = theDefinition.toUpperCase(Locale.getDefault());

					detail.putExtra("definition", theDefinition);
					detail.putExtra("number", theWord.number);

					startActivity(detail);
					break;
			}

		}

		/**
		 * Same feedback mail as in DreamSearchFragment: subject and query body with spaces written
		 * as %20.
		 */
		private void sendFeedback() {
			Intent i = new Intent(android.content.Intent.ACTION_SENDTO);

			Uri uri = Uri
					.parse(("mailto:" + getText(R.string.developer_email) + "?subject=" + getText(R.string.app_name) + " - segnalazione&body=" + query).replace(
							" ", "%20"));

			i.setData(uri);

			startActivity(Intent.createChooser(i, getText(R.string.send_feedback_using)));
		}

		/**
		 * Inner, not static, because it uses getActivity() and launchWord from the enclosing
		 * fragment.
		 */
		public class WordAdapter extends BaseAdapter implements ListView.OnItemClickListener {

			private final ArrayList<Word> mWords;
			private final LayoutInflater mInflater;

			/**
			 * getActivity() must be non-null when the adapter is built, which holds because it is
			 * created in onCreateView.
			 */
			public WordAdapter(ArrayList<Word> words) {
				mWords = words;

				// Get the layout inflater
				mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			// getCount() represents how many items are in the list
			@Override
			public int getCount() {
				return mWords.size();
			}

			// get the data of an item from a specific position
			// i represents the position of the item in the list
			@Override
			public Object getItem(int i) {
				return i;
			}

			// get the position id of the item from the list
			@Override
			public long getItemId(int i) {
				return i;
			}

			/**
			 * A recycled view is cast straight to CardView, so search_item must have a CardView as
			 * its root.
			 */
			@SuppressLint("NewApi")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				CardView cardView;
				// check if the view already exists
				// if so, no need to inflate and findViewById again!
				if (convertView != null) {
					// Reuse the cardView
					cardView = (CardView) convertView;
				} else {
					// inflate the layout
					cardView = createView(parent);

				}

				// Bind the data (efficiently) to the cardView
				bindView(cardView, mWords.get(position));

				return cardView;
			}

			private CardView createView(ViewGroup parent) {
				return (CardView) mInflater.inflate(R.layout.search_item, parent, false);
			}

			/**
			 * Looks up the definition view on every bind and shows the definition upper-cased; the
			 * number is not shown in these rows.
			 */
			private void bindView(CardView cardView, Word word) {
				TextView text = (TextView) cardView.findViewById(R.id.definition);
				text.setText(word.definition.toUpperCase(Locale.getDefault()));
			}

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				launchWord(mWords.get(position));
			}

		}

	}

	/**
	 * About screen: shows the app version name and the number of entries in the dictionary.
	 */
	public static class InfoFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for the fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static InfoFragment newInstance(int sectionNumber) {
			InfoFragment fragment = new InfoFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		private TextView mVersion;

		public InfoFragment() {

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			((MainActivity) getActivity()).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
			((MainActivity) getActivity()).restoreActionBar();
			View rootView = inflater.inflate(R.layout.fragment_info, container, false);

			// Stays empty if the package lookup fails, so the version field then shows nothing.
			String versionName = "";
			try {
				versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getApplication().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}

			mVersion = (TextView) rootView.findViewById(R.id.version);
			mVersion.setText(versionName);

			// definition_number is a format string filled with the dictionary entry count.
			TextView definition_number = (TextView) rootView.findViewById(R.id.definition_number);
			definition_number.setText(getString(R.string.definition_number, ((SmorfiaApplication) getActivity().getApplication()).getSmorfiaDictionary()
					.getCount()));

			return rootView;
		}

	}

}
