/*
 * Works like the plain initial controller but for the sp_initial layout. The speed unit is fixed
 * to SpeedUnit.m_s, the distance unit and Doppler flag come from the bundle, and the countdown
 * starts at the sp_duration setting. Activation, deactivation and the volume-up key follow the
 * same pattern, but the preference listener reacts only to sp_duration.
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
 * Controller initial for the SP layout with a start countdown
 * 
 * 
 */

public class InitialSPController extends Controller<InitialData> implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ControllerRefresher timeRefresher;

    public InitialSPController(LorroRenActivity activity, Bundle settings) {
        super(activity, ScreenLayout.sp_initial);
        // The speed-unit setting is ignored here. The distance unit and Doppler flag are read only
        // at this point, so later changes to them do not reach this controller.
        SpeedUnit su = SpeedUnit.m_s;
        DistanceUnit du = Setting.gps_distance_units.read(settings);
        Boolean usegps = Setting.gps_use_doppler_speed.read(settings);
        data = new InitialData(su, du, usegps);
        data.setTime2Start(Setting.sp_duration.read(settings));
    }

    @Override
    @JavascriptInterface
    public boolean onActivate() {
        if (!super.onActivate()) {
            return false;
        }
        SharedPreferences sp = Setting.getSharedPreferences();
        sp.registerOnSharedPreferenceChangeListener(this);

        long moment = System.currentTimeMillis();
        // Moves to the next whole second strictly after now: 12345 becomes 12345 + 655 = 13000,
        // and 12000 becomes 13000.
        moment += (1000 - moment % 1000);
        timeRefresher = new ControllerRefresher(this, new Handler(Looper.getMainLooper()), moment);
        timeRefresher.startRefreshing();
        return true;
    }

    @Override
    protected void onDeactivate() {
        if (timeRefresher != null)
            timeRefresher.stopRefreshing();
        timeRefresher = null;

        SharedPreferences sp = Setting.getSharedPreferences();
        sp.unregisterOnSharedPreferenceChangeListener(this);

        super.onDeactivate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
        if (Setting.sp_duration.name().equals(key)) {
            long newValue = Setting.sp_duration.read(sharedPreferences);
            // Zero or negative durations are ignored, which keeps the previous countdown and skips
            // the render.
            if (newValue > 0){
                data.setTime2Start(newValue);
                render();
            }
        }
    }
}
