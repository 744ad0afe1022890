package com.lorroren.location.condition;

import com.lorroren.location.LocationGPS;

/**
 * The fix is not earlier than the moment.
 */
public class SinceMomentCondition extends LocationCondition {
	private final long moment;

	public SinceMomentCondition(long moment) {
		this.moment = moment;
	}

	@Override
	public boolean isSatisfied(LocationGPS location, LocationGPS previous) {
		return location.getTime() >= moment;
	}
}
