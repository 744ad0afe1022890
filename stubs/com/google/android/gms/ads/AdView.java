/*
 * Stand-in for the ad network's banner view (com.google.android.gms.ads.AdView): a plain empty
 * view that layouts can hold; loadAd only logs, no ad is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "stand-in banner, no ad loaded for " + request);
	}
}
