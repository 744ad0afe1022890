/*
 * Passes a fix when its accuracy level, looked up through LocationSource.accuracy, is the given
 * level or better; the previous fix plays no part.
 */
package com.lorroren.location.condition;

import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.LocationSource;

/**
 * The fix's accuracy level is the given one or better.
 */
public class AccuracyLevelCondition extends LocationCondition {
	private final AccuracyLevel level;

	public AccuracyLevelCondition(AccuracyLevel level) {
		this.level = level;
	}

	@Override
	public boolean isSatisfied(LocationGPS location, LocationGPS previous) {
		AccuracyLevel fixLevel = LocationSource.accuracy.get(location);
		// A null level fails the condition instead of being compared.
		return fixLevel != null && fixLevel.isBetterOrSameThan(level);
	}
}
