/*
 * Selects sectors by the position-based average speed among windows spanning at least a given
 * distance. isBestSector calls isBestAvgSpeed with newAvgSpeed and then the distance minimality
 * test. TrackBestAlphaSpeed and TrackAvgAlphaSpeed build on it.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class TrackBestAvgSpeed4Distance extends TrackBestDistanceSector {
    public static final Parcelable.Creator<TrackBestAvgSpeed4Distance> CREATOR = new Parcelable.Creator<TrackBestAvgSpeed4Distance>() {
        @Override
        public TrackBestAvgSpeed4Distance createFromParcel(Parcel in) {
            return new TrackBestAvgSpeed4Distance(in);
        }

        @Override
        public TrackBestAvgSpeed4Distance[] newArray(int size) {
            return new TrackBestAvgSpeed4Distance[size];
        }
    };

    public TrackBestAvgSpeed4Distance(BigDecimal distance) {
        super(distance);
    }

    /**
     * maxBestSections goes to TrackBestSections and minDistance to TrackBestDistanceSector.
     */
    public TrackBestAvgSpeed4Distance(int maxBestSections, BigDecimal distance) {
        super(maxBestSections, distance);
    }

    public TrackBestAvgSpeed4Distance(Parcel in) {
        super(in);
    }

    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        // The GPS average is ignored here; TrackAvgAlphaSpeed overrides isBestAvgSpeed to true,
        // leaving only the distance side of this test.
        return isBestAvgSpeed(newAvgSpeed, compareWith) && super.isBestSector(newAvgSpeed, newGPSavgSpeed, compareWith);
    }
}
