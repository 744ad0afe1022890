/*
 * Checks a speed that LocationSource.speed derives from the fix and the fix before it against a
 * fixed minimum in m/s.
 */
package com.lorroren.location.condition;

import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.LocationSource;

import java.math.BigDecimal;

/**
 * The speed computed from the previous fix reaches the minimum (m/s).
 */
public class MinSpeedCondition extends LocationCondition {
	private final BigDecimal minSpeed;

	public MinSpeedCondition(BigDecimal minSpeed) {
		this.minSpeed = minSpeed;
	}

	@Override
	public boolean isSatisfied(LocationGPS location, LocationGPS previous) {
		BigDecimal speed = LocationSource.speed.get(location, previous);
		// When LocationSource.speed gives null the condition fails; a speed equal to the minimum
		// passes.
		return speed != null && speed.compareTo(minSpeed) >= 0;
	}
}
