/*
 * Stand-in for the ads library's full-screen ad: loadAd loads nothing, so it never tells its
 * listener and show() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		// Always false, unlike the real ad, which reports true once loaded.
		return false;
	}

	public void show() {
	}
}
