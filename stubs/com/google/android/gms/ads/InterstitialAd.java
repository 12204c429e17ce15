package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads interstitial: no ad service is reached, so no ad is ever
 * loaded and show() has nothing to show.
 */
public final class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public boolean isLoaded() {
		// Always false here; the library returns true once an ad has loaded.
		return false;
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void show() {
	}
}
