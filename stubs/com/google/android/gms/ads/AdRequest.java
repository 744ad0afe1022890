/*
 * Stand-in for the ad network's request (com.google.android.gms.ads.AdRequest): no ad service is
 * reached here; the request only names itself when an ad view logs that it was asked to load.
 */
package com.google.android.gms.ads;

public class AdRequest {
	@Override
	public String toString() {
		return "AdRequest(stand-in)";
	}
}
