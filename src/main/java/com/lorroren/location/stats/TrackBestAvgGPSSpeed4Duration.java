/*
 * Selects GPS-speed sectors among windows lasting at least a given time. isBestSector calls
 * isBestAvgGPSSpeed with the GPS average first and then TrackBestDurationSector's test, which
 * accepts only windows that would fall below the minimum duration without their first location.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class TrackBestAvgGPSSpeed4Duration extends TrackBestDurationSector {
    public static final Parcelable.Creator<TrackBestAvgGPSSpeed4Duration> CREATOR = new Parcelable.Creator<TrackBestAvgGPSSpeed4Duration>() {
        @Override
        public TrackBestAvgGPSSpeed4Duration createFromParcel(Parcel in) {
            return new TrackBestAvgGPSSpeed4Duration(in);
        }

        @Override
        public TrackBestAvgGPSSpeed4Duration[] newArray(int size) {
            return new TrackBestAvgGPSSpeed4Duration[size];
        }
    };

    /**
     * The minimum duration in milliseconds goes to the parent, which compares it with differences
     * of location times.
     */
    public TrackBestAvgGPSSpeed4Duration(long minDuration_ms) {
        super(minDuration_ms);
    }

    public TrackBestAvgGPSSpeed4Duration(Parcel in) {
        super(in);

    }

    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        // The minimality test runs only if the speed step passes.
        return isBestAvgGPSSpeed(newGPSavgSpeed, compareWith) && super.isBestSector(newAvgSpeed, newGPSavgSpeed, compareWith);
    }
}
