/*
 * Holds app-wide state: a shared dictionary instance, an interstitial ad, and preference-backed
 * theme, first-launch flag and set of saved definitions. The ad is created by setupAd, requested
 * by loadAd and shown by showAd once loaded. Every preference writer first reads the three stored
 * values, clears the whole default preferences file, then writes all three back, so each write
 * keeps the other two values but erases any other key in that file.
 */
package it.alex.smorfiafree;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashSet;
import java.util.Set;

public class SmorfiaApplication extends Application {
	/**
	 * NUMBER_SEARCH_ACTION is set on intents that start MainActivity with a number as data.
	 */
	public final static String NUMBER_SEARCH_ACTION = "NUMBER_SEARCH_ACTION";
	public final static String DREAM_SEARCH_ACTION = "DREAM_SEARCH_ACTION";
	/**
	 * Stored under PREF_FIRST_TIME_KEY; a missing key reads as FIRST_TIME_YES.
	 */
	public final static int FIRST_TIME_YES = 1;
	public final static int FIRST_TIME_NO = 0;
	/**
	 * Theme values are style resource ids, stored as ints and toggled by changePrefTheme.
	 */
	public final static int THEME_DARK = R.style.SmorfiaThemeDark;
	public final static int THEME_LIGHT = R.style.SmorfiaThemeLight;
	protected static final String MY_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private static final String PREF_THEME_KEY = "THEME3";
	private static final String PREF_FIRST_TIME_KEY = "FIRST_TIME3";
	/**
	 * Set by setupAd; loadAd does nothing while it is null.
	 */
	public InterstitialAd interstitial;
	private SmorfiaDictionary smorfiaDictionary;
	private static final String PREF_SAVED_NUMBERS = "SAVED_NUMBERS3";

	/**
	 * Only takes the shared dictionary instance; loading waits for ensureLoaded with the app
	 * resources.
	 */
	public SmorfiaApplication() {
		smorfiaDictionary = SmorfiaDictionary.getInstance();
	}

	/**
	 * Must run before loadAd; a failure here is only logged.
	 */
	public void setupAd() {
		// Create the interstitial.
		try {
			interstitial = new InterstitialAd(
					getApplicationContext()
			);
			interstitial.setAdUnitId(MY_AD_UNIT_ID);
		} catch (Exception e) {
			Log.e("AD", e.getMessage());
		}
	}

	public void loadAd() {
		try {
			if (interstitial != null) {
				// Skips a new request while an ad is already loaded, so repeated calls don't fetch
				// again.
				if (!interstitial.isLoaded()) {
					AdRequest adRequest = new AdRequest.Builder()
							.build();
					interstitial.loadAd(adRequest);
				}
			}
		} catch (Exception e) {
			Log.e("AD", e.getMessage());
		}
	}

	public void showAd() {
		// Show the ad if it's ready.
		try {
			// Nothing is shown until a request from loadAd has finished loading.
			if (interstitial.isLoaded()) {
				interstitial.show();
			}
		} catch (Exception e) {
			Log.e("AD", e.getMessage());
		}
	}

	public Set<String> getSavedDefinitions() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Set<String> set = prefs.getStringSet(PREF_SAVED_NUMBERS, null);
		// An absent key yields a fresh empty set, so callers never get null.
		if (set != null) {
			Log.d("", "getSavedDefinitions " + set.size());
		} else {
			Log.d("", "getSavedDefinitions 0");
			set = new HashSet<String>();
		}
		return set;
	}

	public void clearSavedDefinitions() {
		int themeId = getPrefTheme();
		int firstTime = getPrefFirstTime();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// The clear is committed at once; the puts below are applied by the second commit, so the
		// theme and first-time values read beforehand survive.
		editor.clear().commit();
		editor.putStringSet(PREF_SAVED_NUMBERS, new HashSet<String>());
		editor.putInt(PREF_THEME_KEY, themeId);
		editor.putInt(PREF_FIRST_TIME_KEY, firstTime);
		editor.commit();
		Log.d("", "clearSavedDefinitions");
	}

	public void addSavedDefinition(String definition) {
		// Values are read before the clear below, which would otherwise lose them.
		int themeId = getPrefTheme();
		int firstTime = getPrefFirstTime();
		Set<String> set = getSavedDefinitions();
		// A definition already present is left as is: adding "x" to {"x"} keeps size 1.
		if (set.size() > 0) {
			boolean alreadyIn = false;
			for (String d : set) {
				if (d.equals(definition)) {
					alreadyIn = true;
				}
			}
			if (!alreadyIn) set.add(definition);
		} else {
			set.add(definition);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear().commit();
		editor.putStringSet(PREF_SAVED_NUMBERS, set);
		editor.putInt(PREF_THEME_KEY, themeId);
		editor.putInt(PREF_FIRST_TIME_KEY, firstTime);

		editor.commit();
		Log.d("", "addSavedDefinition");
	}

	public void deleteSavedDefinition(String definition) {
		int themeId = getPrefTheme();
		int firstTime = getPrefFirstTime();
		Set<String> set = getSavedDefinitions();
		// Every entry not equal to definition is copied; deleting an absent value rewrites the
		// same contents.
		Set<String> newSet = new HashSet<String>();
		if (set.size() > 0) {
			for (String d : set) {
				if (!d.equals(definition)) {
					newSet.add(d);
				}
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear().commit();
		editor.putStringSet(PREF_SAVED_NUMBERS, newSet);
		editor.putInt(PREF_THEME_KEY, themeId);
		editor.putInt(PREF_FIRST_TIME_KEY, firstTime);
		editor.commit();
	}

	public int getPrefFirstTime() {
		// Defaults to FIRST_TIME_YES until setPrefFirstTimeNo stores FIRST_TIME_NO.
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(PREF_FIRST_TIME_KEY, FIRST_TIME_YES);
	}

	public void setPrefFirstTimeNo() {
		int themeId = getPrefTheme();
		Set<String> saved = getSavedDefinitions();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear().commit();
		editor.putInt(PREF_FIRST_TIME_KEY, FIRST_TIME_NO);
		editor.putInt(PREF_THEME_KEY, themeId);
		editor.putStringSet(PREF_SAVED_NUMBERS, saved);
		editor.commit();
	}

	/**
	 * Fixed package id, unlike the two methods below, which use this app's own package name.
	 */
	public String getCompleteAppMarketIntentUrl() {
		return "market://details?id=it.alex.smorfia";
	}

	public String getMarketWebUrl() {
		return "http://market.android.com/details?id=" + getPackageName();
	}

	public String getMarketIntentUrl() {
		return "market://details?id=" + getPackageName();
	}

	public SmorfiaDictionary getSmorfiaDictionary() {
		// ensureLoaded is called with the app resources on every access.
		smorfiaDictionary.ensureLoaded(getResources());
		return smorfiaDictionary;
	}

	public boolean isSmorfiaDictionaryLoaded() {
		return smorfiaDictionary.isLoaded();
	}

	public void loadSmorfiaDictionary() {
		smorfiaDictionary.ensureLoaded(getResources());
	}

	public int getPrefTheme() {
		// Defaults to THEME_LIGHT when no theme was stored.
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(PREF_THEME_KEY, THEME_LIGHT);
	}

	public int changePrefTheme() {
		int firstTime = getPrefFirstTime();
		Set<String> set = getSavedDefinitions();
		int themeId = getPrefTheme();
		// Toggles light and dark; an unknown stored value is kept, since themeId starts from it.
		// The id now stored is returned.
		switch (getPrefTheme()) {
			case THEME_LIGHT:
				themeId = THEME_DARK;
				break;
			case THEME_DARK:
				themeId = THEME_LIGHT;
				break;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear().commit();
		editor.putInt(PREF_THEME_KEY, themeId);
		editor.putStringSet(PREF_SAVED_NUMBERS, set);
		editor.putInt(PREF_FIRST_TIME_KEY, firstTime);
		editor.commit();
		return themeId;
	}
}
