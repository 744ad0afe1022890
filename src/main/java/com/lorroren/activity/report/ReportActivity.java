/*
 * Shows a locally stored report HTML file in a WebView and lets the page's script call back into
 * the app. onCreate reads the file path from the launching intent's REPORT_FILE extra. It enables
 * JavaScript plus file and content access, then registers a ReportScriptObject under the name
 * LorroRenReport. Web links are handed to an external viewer, and mailto links open an email
 * chooser. reloadReport is called by the script object after the report has been rewritten: it
 * clears the cache, loads the same file again and sets REPORT_RELOADED as the activity result.
 */
package com.lorroren.activity.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lorroren.R;
import com.lorroren.LorroRen;

public class ReportActivity extends Activity {
	static class ChromeClient extends WebChromeClient {

	}

	static class mWebViewClient extends WebViewClient {
		
		/**
		 * Returns true for http(s) and mailto URLs so the WebView does not load them itself; any
		 * other scheme, such as a file URL, returns false and loads in place.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean processed = false;
			if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				processed = true;
			} else if (url.startsWith("mailto:")) {
				String email = url.substring(7);

				Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
				Resources r = view.getContext().getResources();
				// If no app can handle the send intent, a short toast is shown instead of the
				// chooser.
				try {
					view.getContext().startActivity(Intent.createChooser(i, r.getString(R.string.dialog_send_email)));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(view.getContext(), r.getString(R.string.dialog_no_email_client), Toast.LENGTH_SHORT).show();
				}
				processed = true;

			}
			return processed;
		}
		
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        LorroRen.loge(ReportActivity.class.getSimpleName(), description);
	        super.onReceivedError(view, errorCode, description, failingUrl);
	    }
	}

	protected WebView view ;
	private String reportFile ;
	
	public static final String REPORT_FILE = "report_file";

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_pro);

		view = findViewById(R.id.webview);
		view.getSettings().setJavaScriptEnabled(true);

		view.getSettings().setAllowFileAccess(true);

		// File access from file URLs is only set on API 16 and later, where the setting exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.getSettings().setAllowFileAccessFromFileURLs(true);
		}

		view.getSettings().setAllowContentAccess(true);

		// для взаимодействия c ОС - вызов процедур из html
		view.setWebViewClient(new mWebViewClient());
		
		ReportScriptObject rso = new ReportScriptObject(this);
		view.addJavascriptInterface(rso, "LorroRenReport");

		
		reportFile  = getIntent().getStringExtra(REPORT_FILE);
		view.loadUrl("file:///" + reportFile);
		view.addJavascriptInterface(rso, "LorroRenReport");
	}

	public void reloadReport(){
		ReportScriptObject rso = new ReportScriptObject(this);
		view.addJavascriptInterface(rso, "LorroRenReport");
		// Clearing the cache makes the WebView read the rewritten file from disk rather than serve
		// the earlier copy.
		view.clearCache(true);
		view.loadUrl("file:///" + reportFile);
		view.addJavascriptInterface(rso, "LorroRenReport");
		setResult(REPORT_RELOADED);
	}
	
	/**
	 * The value comes from the class object's hash code rather than a literal, so callers must
	 * compare against this field and never against a fixed number.
	 */
	public final static int REPORT_RELOADED = ReportActivity.class.hashCode();

}
