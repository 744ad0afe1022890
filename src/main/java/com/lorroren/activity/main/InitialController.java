/*
 * Drives the initial screen. The constructor fills an InitialData from the speed-unit,
 * distance-unit and Doppler settings in the given bundle, with a zero countdown. Activation
 * registers this object as a preference listener and starts a ControllerRefresher from the next
 * whole second. Deactivation stops and drops the refresher, unregisters the listener, then calls
 * the base class. While registered, a change to any of the three settings is copied into the data
 * and followed by render(), and the volume-up key calls start().
 */
package com.lorroren.activity.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import com.lorroren.cfg.DistanceUnit;
import com.lorroren.cfg.Setting;
import com.lorroren.cfg.SpeedUnit;

/**
 * Controller initial
 * 
 * 
 */

public class InitialController extends Controller<InitialData> implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created in onActivate and set back to null in onDeactivate, so it is null while the
     * controller is not active.
     */
    private ControllerRefresher timeRefresher;

    public InitialController(LorroRenActivity activity, Bundle settings) {
        super(activity, ScreenLayout.initial);
        SpeedUnit su = Setting.gps_speed_units.read(settings);
        DistanceUnit du = Setting.gps_distance_units.read(settings);
        Boolean usegps = Setting.gps_use_doppler_speed.read(settings);
        data = new InitialData(su, du, usegps);
        data.setTime2Start(0);
    }

    @Override
    @JavascriptInterface
    public boolean onActivate() {
        if (super.onActivate()) {
            SharedPreferences sp = Setting.getSharedPreferences();
            sp.registerOnSharedPreferenceChangeListener(this);

            // Rounds up to the next whole second strictly after now: 12345 ms becomes 13345 and
            // then 13000, and 12000 becomes 13000.
            long moment = System.currentTimeMillis() + 1000;
            moment -= moment % 1000;
            timeRefresher = new ControllerRefresher(this, new Handler(Looper.getMainLooper()), moment);
            timeRefresher.startRefreshing();
            return true;
        }
        return false;
    }

    @Override
    protected void onDeactivate() {
        // Null when onActivate returned false or when deactivation has already run.
        if (timeRefresher != null)
            timeRefresher.stopRefreshing();
        timeRefresher = null;

        SharedPreferences sp = Setting.getSharedPreferences();
        sp.unregisterOnSharedPreferenceChangeListener(this);

        super.onDeactivate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true reports the key as handled; every other key returns false.
        boolean ret = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            start();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (Setting.gps_speed_units.name().equals(key)) {
            data.setSpeedUnit(Setting.gps_speed_units.read(sharedPreferences));
            render();
        }
        if (Setting.gps_distance_units.name().equals(key)) {
            data.setDistanceUnit(Setting.gps_distance_units.read(sharedPreferences));
            render();
        }
        if (Setting.gps_use_doppler_speed.name().equals(key)) {
            data.setDoppler(Setting.gps_use_doppler_speed.read(sharedPreferences));
            render();
        }
    }
}
