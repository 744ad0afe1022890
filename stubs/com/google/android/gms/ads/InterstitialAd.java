/*
 * Stand-in for the ad network's full-screen ad (com.google.android.gms.ads.InterstitialAd): it
 * counts as loaded once loadAd was called, and show only logs; no ad is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		Log.i("InterstitialAd", "stand-in interstitial " + adUnitId + " shown");
	}
}
