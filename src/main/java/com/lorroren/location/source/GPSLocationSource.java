/*
 * Feeds fixes from the platform GPS provider into the LocationSource pipeline and tracks how many
 * satellites the latest fix used. On Android N and later a GnssStatus callback on the main looper
 * supplies that count, and on older versions the GpsStatus listener does; both store it in
 * sattelites. Each fix is wrapped as a LocationGPS and passed to changeLocation, where the count
 * is copied into the fix before the base class grades it.
 */
package com.lorroren.location.source;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorroren.cfg.Setting;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.LocationGPSListener;

import java.math.BigDecimal;

public class GPSLocationSource extends LocationSource implements LocationListener, GpsStatus.Listener {

	/**
	 * Used-satellite count from the latest status report; null before any report and after the
	 * provider is disabled, and while null no count is written into fixes.
	 */
	private Integer sattelites;

    private final boolean filter_accurancy;
    private final BigDecimal max_accurancy;    

    private volatile LocationManager manager;
    
	public GPSLocationSource(Context context, Bundle settings) {
		super(context, settings);
		
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        filter_accurancy = Setting.gps_filter_accurancy.read(settings, context);
        max_accurancy = new BigDecimal(Setting.gps_max_accurancy.read(settings, context));
	}

	@Override
	public void startListening(LocationGPSListener listener) {
        super.startListening(listener);
        
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Zero minimum time and distance request every update the provider produces.
        this.manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.manager.registerGnssStatusCallback(gnssStatusCallback, new Handler(Looper.getMainLooper()));
        } else {
            this.manager.addGpsStatusListener(this);
        }
	}
	
    @Override
    public void stopListening(LocationGPSListener listener) {
        // Picks the same SDK branch as startListening, so the callback or listener that was
        // registered is the one removed.
        this.manager.removeUpdates(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.manager.unregisterGnssStatusCallback(gnssStatusCallback);
        } else {
            this.manager.removeGpsStatusListener(this);
        }
    	
    	super.stopListening(listener);
    }	

	@Override
	protected void writeLocationExtras(LocationGPS l, LocationGPS previous) {
		// Written before the base call, because the base accuracy check reads this extra from the
		// same fix.
		if (sattelites != null)
			LocationSource.sattelites.set(sattelites, l);
		super.writeLocationExtras(l, previous);
	}	

    @Override
    protected AccuracyLevel evalLocationAccuracyFlags(LocationGPS now, LocationGPS previous) {
        AccuracyLevel r = AccuracyLevel.good;
         
        if (filter_accurancy) {
            if (!now.hasAccuracy())
                r = AccuracyLevel.unknown;
            // An accuracy above the limit returns bad at once and skips the base checks; otherwise
            // the result is combined with the base grading.
            if (now.getAccuracy().compareTo(max_accurancy) > 0)
                return AccuracyLevel.bad;
        }
         
        return r.getWorseOrSame(super.evalLocationAccuracyFlags(now, previous));
    }	
   
    // LocationListener

	@Override
	public void onLocationChanged(Location location) {
		changeLocation(new LocationGPS(location));
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) {
		// With no count stored, later fixes lack the satellite extra, which the base satellite
		// filter, when enabled, grades as unknown.
		sattelites = null;
	}	
	
	/**
	 * Android 24 and later report satellites only to this callback; it counts them as
	 * onGpsStatusChanged does.
	 */
	private final GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			// Counts only satellites used in the fix, not all visible ones.
			int count = 0;
			for (int i = 0; i < status.getSatelliteCount(); i++)
				if (status.usedInFix(i))
					count++;
			sattelites = count;
		}
	};

	// GpsStatus.Listener

	@Override
	public void onGpsStatusChanged(int event) {
        GpsStatus status = this.manager.getGpsStatus(null);

        if (status == null)
            return;

        int count = 0;
        Iterable<GpsSatellite> sats = status.getSatellites();
        
        if (sats == null)
            return;
        
        for (GpsSatellite sat: sats)
            if (sat.usedInFix())
                count++;
        
        sattelites = count;
	}	
}
