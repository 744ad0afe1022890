/*
 * Static helpers for bearing arithmetic. They provide turn-direction codes, a condition that
 * accepts only locations carrying a bearing, sign tests on a bearing delta, and the wrapped
 * difference between two bearings; the turn-averaging sector classes combine these to keep a
 * running net turn.
 */
package com.lorroren.location.stats;

import com.lorroren.location.LocationGPS;
import com.lorroren.location.condition.LocationCondition;

import java.math.BigDecimal;

public class BearingHelper {
    /**
     * Turn direction codes, multiplied by a delta's signum; with BOTH, which is 0, the product is
     * always 0, so any delta is accepted.
     */
    public static final int ANTICLOCKWISE = -1;
    public static final int BOTH = 0;
    public static final int CLOCKWISE = 1;

    private final static BigDecimal ZERO = new BigDecimal("0");

    private final static BigDecimal FULL_TURN = new BigDecimal("360");
    private final static BigDecimal HALF_TURN = new BigDecimal("180");
    private final static BigDecimal NEG_HALF_TURN = new BigDecimal("-180");

    public static final LocationCondition containsBearing = new LocationCondition() {
        @Override
        public boolean isSatisfied(LocationGPS location, LocationGPS previous) {
            // The previous location is ignored; only the candidate's own bearing is tested.
            return location.hasBearing();
        }
    };


    /**
     * A zero delta is neither clockwise nor anticlockwise.
     */
    public static boolean isClocwise(BigDecimal bearingDelta) {
        return bearingDelta.compareTo(ZERO) > 0;
    }

    public static boolean isAntiClocwise(BigDecimal bearingDelta) {
        return bearingDelta.compareTo(ZERO) < 0;
    }

    // Normalizes the bearing difference into the range [-180, 180]
    public static BigDecimal bearingDelta(BigDecimal prevBearing, BigDecimal newBearing) {
        // Example: prev 350, new 10 gives d = -340, below -180, so 360 is added and the delta is
        // +20; prev 10, new 350 gives 340, which becomes -20.
        BigDecimal d = newBearing.subtract(prevBearing);
        if (d.compareTo(HALF_TURN) > 0) {
            d = d.subtract(FULL_TURN);
        } else if (d.compareTo(NEG_HALF_TURN) < 0) {
            d = d.add(FULL_TURN);
        }
        return d;
    }

}
