/*
 * Keeps the application context in a static field, fills the shared app record with version code
 * and name, label and site address, and starts the SMS listener service when sos_wait_sms reads
 * true. The static helpers read that context, so they work only after onCreate has run.
 */
package com.lorroren;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.lorroren.cfg.Setting;
import com.lorroren.listener.SMSListener;

/**
 * The application: its context, its edition and version, and the environment a report names.
 */
public class LorroRen extends Application {

	public static class App {
		public int versionCode;
		public String versionName;
		public String lablel;
		public String installURL;
		public int reportVersion = 1;
	}

	public static class Env {
		public String android = Build.VERSION.RELEASE;
		public String device = Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static final App app = new App();
	public static final Env env = new Env();

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Until this runs, getAppContext returns null and every helper that dereferences context
		// fails.
		context = getApplicationContext();
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			app.versionCode = pi.versionCode;
			app.versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, versionCode stays 0 and versionName stays null, and startup
			// goes on.
			loge(LorroRen.class.getSimpleName(), e.getMessage(), e);
		}
		app.lablel = getString(R.string.app_name);
		// getSiteURL calls isPro, which reads context, so this step has to come after context is
		// set.
		app.installURL = getSiteURL();
		if (Setting.sos_wait_sms.read()) {
			SMSListener.startSMSListener(this);
		}
	}

	public static Context getAppContext() {
		return context;
	}

	public static String getLocalString(int id) {
		return context.getResources().getString(id);
	}

	public static String getLocalString(String name) {
		// getIdentifier gives 0 when no string of that name exists, and getString(0) then throws
		// Resources.NotFoundException.
		return getLocalString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}

	public static void loge(String tag, String msg) {
		// String.valueOf turns a null message into the text null.
		Log.e(tag, String.valueOf(msg));
	}

	public static void loge(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}

	public static boolean isPro() {
		// The edition is decided by the package name alone.
		return "com.lorroren.pro".equals(context.getPackageName());
	}

	public static AdRequest buildAdRequest() {
		return new AdRequest();
	}

	public static String getSiteURL() {
		return "http://tracker-" + (isPro() ? "pro" : "info") + ".example/";
	}

	public static String getContactEmail() {
		return "support@tracker-" + (isPro() ? "pro" : "info") + ".example";
	}
}
