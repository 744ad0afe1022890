/*
 * Orders accuracy by declaration, good best and bad worst, so a lower ordinal is better; the In
 * variants compare against a location's level from LocationSource and return false when it has
 * none.
 */
package com.lorroren.location;

import com.lorroren.location.source.LocationSource;

public enum AccuracyLevel {

	good, stable, unknown, bad;
	
	public boolean isBetterThan(AccuracyLevel level){
		return ordinal() < level.ordinal();
	}

	public boolean isBetterOrSameThan(AccuracyLevel level){
		return ordinal() <= level.ordinal();
	}
	
	public boolean isBetterThanIn(LocationGPS location){
		AccuracyLevel locLevel = LocationSource.accuracy.get(location);
		return locLevel != null && isBetterThan(locLevel);
	}

	public boolean isBetterOrSameThanIn(LocationGPS location){
		AccuracyLevel locLevel = LocationSource.accuracy.get(location);
		return locLevel != null && isBetterOrSameThan(locLevel);
	}
	
	public AccuracyLevel getWorseOrSame(AccuracyLevel level){
		return isBetterThan(level)? level: this;
	}
	
}
