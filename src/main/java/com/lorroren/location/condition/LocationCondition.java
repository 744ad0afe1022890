package com.lorroren.location.condition;

import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;

/**
 * A test on a fix, given the fix before it.
 */
public abstract class LocationCondition {

	public abstract boolean isSatisfied(LocationGPS location, LocationGPS previous);

	/**
	 * The newest fix against the previous good one.
	 */
	public boolean isSatisfied(LocationData data) {
		return isSatisfied(data.getLocation(), data.getPrevious(AccuracyLevel.good));
	}

	/**
	 * True when this and all the others are.
	 */
	public LocationCondition and(final LocationCondition... others) {
		final LocationCondition first = this;
		return new LocationCondition() {
			@Override
			public boolean isSatisfied(LocationGPS location, LocationGPS previous) {
				if (!first.isSatisfied(location, previous))
					return false;
				for (LocationCondition c : others)
					if (!c.isSatisfied(location, previous))
						return false;
				return true;
			}

			@Override
			public <T extends LocationCondition> T getConditionByType(Class<T> type) {
				T found = first.getConditionByType(type);
				for (int i = 0; found == null && i < others.length; i++)
					found = others[i].getConditionByType(type);
				return found;
			}
		};
	}

	/**
	 * This condition, or the part of the given type, else null.
	 */
	public <T extends LocationCondition> T getConditionByType(Class<T> type) {
		return type.isInstance(this) ? type.cast(this) : null;
	}
}
