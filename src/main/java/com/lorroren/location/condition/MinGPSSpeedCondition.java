/*
 * Compares the speed carried in the fix itself with a fixed minimum, so the previous fix is not
 * used.
 */
package com.lorroren.location.condition;

import com.lorroren.location.LocationGPS;

import java.math.BigDecimal;

/**
 * The fix's own (GPS) speed reaches the minimum (m/s).
 */
public class MinGPSSpeedCondition extends LocationCondition {
	private final BigDecimal minSpeed;

	public MinGPSSpeedCondition(BigDecimal minSpeed) {
		this.minSpeed = minSpeed;
	}

	@Override
	public boolean isSatisfied(LocationGPS location, LocationGPS previous) {
		// A fix without speed fails; a speed equal to the minimum passes.
		return location.hasSpeed() && location.getSpeed().compareTo(minSpeed) >= 0;
	}
}
