/*
 * Stand-in for the crash-reporting service (com.crashlytics.android.Crashlytics): nothing is sent
 * anywhere; an exception handed to it is written to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	public static void logException(Throwable t) {
		Log.e("Crashlytics", "stand-in, exception logged only", t);
	}
}
