/*
 * Selects sectors by position-based average speed among windows lasting at least a given time.
 * isBestSector requires both isBestAvgSpeed on newAvgSpeed and TrackBestDurationSector's
 * minimality test.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class TrackBestAvgSpeed4Duration extends TrackBestDurationSector {
    public static final Parcelable.Creator<TrackBestAvgSpeed4Duration> CREATOR = new Parcelable.Creator<TrackBestAvgSpeed4Duration>() {
        @Override
        public TrackBestAvgSpeed4Duration createFromParcel(Parcel in) {
            return new TrackBestAvgSpeed4Duration(in);
        }

        @Override
        public TrackBestAvgSpeed4Duration[] newArray(int size) {
            return new TrackBestAvgSpeed4Duration[size];
        }
    };

    /**
     * The duration is in milliseconds and is compared with differences of location times.
     */
    public TrackBestAvgSpeed4Duration(long minDuration_ms) {
        super(minDuration_ms);
    }

    public TrackBestAvgSpeed4Duration(Parcel in) {
        super(in);

    }

    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        // The speed step is evaluated first, and the duration test runs only if it passes.
        return isBestAvgSpeed(newAvgSpeed, compareWith) && super.isBestSector(newAvgSpeed, newGPSavgSpeed, compareWith);
    }
}
