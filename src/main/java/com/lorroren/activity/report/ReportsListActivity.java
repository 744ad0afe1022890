/*
 * Shows the saved reports as an HTML page in a WebView, with banner and interstitial ads unless
 * LorroRen.isPro() is true. onCreate sets up the WebView and calls loadPage. loadPage builds a
 * ReportsListScriptObject, exposes it to the page's JavaScript as "data" and loads header, body
 * and footer HTML. Links in the page call back into that object, which starts the single report
 * screen with REPORT_CLOSED as request code. onActivityResult then may show the interstitial and
 * reloads the list when that screen answers REPORT_RELOADED.
 */
package com.lorroren.activity.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lorroren.R;
import com.lorroren.LorroRen;

public class ReportsListActivity extends Activity {
	/**
	 * Request code passed by ReportsListScriptObject.showReport and matched in onActivityResult.
	 */
	final static protected int REPORT_CLOSED = ReportsListActivity.class.hashCode();
	
	/**
	 * Created only in the non-pro branch of onCreate, so it stays null in pro mode.
	 */
	protected InterstitialAd interstitial;
	protected WebView view;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(LorroRen.isPro()){
			setContentView(R.layout.reports_list_pro);
		} else {
			setContentView(R.layout.reports_list);
			setContentView(R.layout.reports_list);
			
			// Load the banner ad.
			AdView adView = this.findViewById(R.id.list_adView);
			adView.loadAd(LorroRen.buildAdRequest());
			
			// Construct the interstitial.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(LorroRen.getLocalString(R.string.open_reports_list_ad_unit_id));
			// Load the Interstitial
			interstitial.loadAd(LorroRen.buildAdRequest());
		}
		
		view = findViewById(R.id.list_webview);
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setAllowFileAccess(true); 

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			view.getSettings().setAllowFileAccessFromFileURLs(true); // allow access to local javascript files with API16
		}
		view.getSettings().setAllowContentAccess(true); 
		view.setWebViewClient(new mWebViewClient());
		loadPage();
	}
	    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(REPORT_CLOSED==requestCode){
			// isPro() is tested first, so the null interstitial of pro mode is never touched; an
			// ad that is still loading is skipped, not waited for.
			if(!LorroRen.isPro() && interstitial.isLoaded()){
				interstitial.show();
			}
			
			if(ReportActivity.REPORT_RELOADED==resultCode){
				loadPage();
			}
		}
	}
	
	protected void loadPage(){
		// Posted to the view's queue so the work runs on the UI thread, which matters when the
		// JavaScript delete callback calls this. A new script object is built each time, so the
		// report folder is rescanned and deleted reports drop out.
		view.post(new Runnable() {
			@Override
			public void run() {
				ReportsListScriptObject o = new ReportsListScriptObject(ReportsListActivity.this);
				// Registered before the load because an interface added with
				// addJavascriptInterface only becomes visible to pages loaded afterwards.
				view.addJavascriptInterface(o, ReportsListScriptObject.dataJsName);
				
				String sb = ReportsListLayout.header.getHtml() + o.getBodyHtml() + ReportsListLayout.footer.getHtml();
				
				view.loadDataWithBaseURL("list.html", sb, "text/html", "utf-8",null);
			}
		});		
	}
	
	static class ChromeClient extends WebChromeClient {
	}

	static class mWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			LorroRen.loge(ReportsListActivity.class.getSimpleName(), description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// open web links in an external browser
			if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
				Context context = view.getContext();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
				return true;
			} else {
				return false;
			}
		}
	}
}
