/*
 * Base for sectors bounded by distance. The window is long enough once currentDistance reaches
 * minDistance, and isBestSector accepts a window only when it is minimal for that distance.
 * minDistance is fixed at construction and written to the parcel after the parent's state.
 */
package com.lorroren.location.stats;

import android.os.Parcel;

import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.LocationSource;

import java.math.BigDecimal;

public abstract class TrackBestDistanceSector extends TrackBestSections {
    /**
     * Threshold compared against currentDistance, which the parent maintains.
     */
    private final BigDecimal minDistance;

    TrackBestDistanceSector(BigDecimal minDistance) {
        this.minDistance = minDistance;
    }

    TrackBestDistanceSector(int maxBestSections, BigDecimal minDistance) {
        super(maxBestSections);
        this.minDistance = minDistance;
    }

    protected TrackBestDistanceSector(Parcel in) {
        super(in);

        // Read after the parent's state, matching writeToParcel.
        minDistance = (BigDecimal) in.readSerializable();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeSerializable(minDistance);
    }

    @Override
    protected boolean isEnoughLength() {
        // Reaching the threshold exactly counts: currentDistance 100 against minDistance 100 is
        // enough.
        return !isLocationsAbsent() && currentDistance.compareTo(minDistance) >= 0;
    }

    // The sector is minimal: dropping its first location would make it shorter than minDistance
    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        boolean result = false;
        // With fewer than two locations there is no first leg to drop, so nothing is accepted.
        if (getLocationsAmount() >= 2) {
            LocationGPS first = getFirstLocation();
            LocationGPS afterFirst = getLocation(1);
            if (LocationSource.distance.present(afterFirst, first)) {
                BigDecimal decrementedDistance = LocationSource.distance.get(afterFirst, first);
                // Example: minDistance 100, currentDistance 104, first leg 6 gives 98 < 100, so
                // the window is minimal; with a first leg of 3 it gives 101, which is refused. A
                // missing leg distance also refuses.
                if (decrementedDistance != null && currentDistance.subtract(decrementedDistance).compareTo(minDistance) < 0) {
                    result = true;
                }
            }
        }

        return result;
    }


}
