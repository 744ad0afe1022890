package com.lorroren.location;

/**
 * Receives each new fix.
 */
public interface LocationGPSListener {

	public void onLocationChanged(LocationGPS location);

}
