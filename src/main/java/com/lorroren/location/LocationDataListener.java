/*
 * Callback that receives a LocationData when the location changes.
 */
package com.lorroren.location;

public interface LocationDataListener {

	public void onLocationChanged(LocationData locationData);
	
}
