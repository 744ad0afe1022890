package com.lorroren.activity.main;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.lorroren.cfg.Setting;
import com.lorroren.location.stats.TrackInfo;
import com.lorroren.service.LorroRenServiceListener;

/**
 * Drives one screen: hands its data ("data") and itself ("controller") to the activity's WebView
 * and loads the screen's page, which calls back onActivate once loaded.
 */
public abstract class Controller<T> implements LorroRenServiceListener {

	/**
	 * The controller whose page is shown; the activity replaces its controller without
	 * deactivating the old one, so activate does it.
	 */
	private static volatile Controller<?> active;

	protected final LorroRenActivity activity;
	protected final ScreenLayout layout;
	protected T data;

	protected Controller(LorroRenActivity activity, ScreenLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	public void activate() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller<?> previous = active;
				if (previous != null && previous != Controller.this)
					previous.onDeactivate();
				active = Controller.this;
				activity.setKeepScreenOn(keepScreenOn());
				activity.view.addJavascriptInterface(data, "data");
				activity.view.addJavascriptInterface(Controller.this, "controller");
				load();
			}
		});
	}

	/**
	 * The page calls it once loaded: true while this controller is the active one.
	 */
	@JavascriptInterface
	public boolean onActivate() {
		return active == this;
	}

	protected void onDeactivate() {
		if (active == this)
			active = null;
	}

	/**
	 * Whether the screen stays lit while this controller is active.
	 */
	protected boolean keepScreenOn() {
		return false;
	}

	/**
	 * Loads the page again.
	 */
	public void layout() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				load();
			}
		});
	}

	private void load() {
		activity.view.loadDataWithBaseURL("screen.html", layout.getHtml(), "text/html", "utf-8", null);
	}

	/**
	 * Has the page redraw from data.
	 */
	public void render() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.view.loadUrl("javascript:render()");
			}
		});
	}

	/**
	 * Each tick of a ControllerRefresher; a controller may bring its data up to date first.
	 */
	protected void refresh() {
		render();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@JavascriptInterface
	public void start() {
		long now = System.currentTimeMillis();
		Setting.state_launched.write(now);
		Setting.state_start_opened.write(Setting.sp_enabled.read() ? now + Setting.sp_duration.read() : 0L);
		activity.getServiceInterface().start(Setting.settings2Bundle());
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (Setting.gps_enabled.read() && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			activity.showNoGpsDialog();
		}
	}

	@JavascriptInterface
	public void stop() {
		activity.getServiceInterface().stop();
	}

	@JavascriptInterface
	public void sos() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.sendSOS();
			}
		});
	}

	@Override
	public void onStartTrack(TrackInfo info, Bundle settings) {
	}

	@Override
	public void onStartSignal(TrackInfo info, Bundle settings) {
	}

	@Override
	public void onStartSignalChange(TrackInfo info, Bundle settings) {
	}

	@Override
	public void onTrackChange(TrackInfo info, Bundle settings) {
	}

	@Override
	public void onTrackStop(TrackInfo info, Bundle settings) {
	}
}
