/*
 * Selects GPS-speed sectors among windows spanning at least a given distance. isBestSector first
 * calls isBestAvgGPSSpeed with the GPS average and compareWith, then TrackBestDistanceSector's
 * minimality test. The alpha subclasses narrow this further.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class TrackBestAvgGPSSpeed4Distance extends TrackBestDistanceSector {
    public static final Parcelable.Creator<TrackBestAvgGPSSpeed4Distance> CREATOR = new Parcelable.Creator<TrackBestAvgGPSSpeed4Distance>() {
        @Override
        public TrackBestAvgGPSSpeed4Distance createFromParcel(Parcel in) {
            return new TrackBestAvgGPSSpeed4Distance(in);
        }

        @Override
        public TrackBestAvgGPSSpeed4Distance[] newArray(int size) {
            return new TrackBestAvgGPSSpeed4Distance[size];
        }
    };

    public TrackBestAvgGPSSpeed4Distance(BigDecimal distance) {
        super(distance);
    }

    /**
     * maxBestSections goes to TrackBestSections and minDistance to TrackBestDistanceSector.
     */
    public TrackBestAvgGPSSpeed4Distance(int maxBestSections, BigDecimal distance) {
        super(maxBestSections, distance);
    }

    public TrackBestAvgGPSSpeed4Distance(Parcel in) {
        super(in);
    }

    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        // && short-circuits, so the distance test runs only after the speed step passes;
        // TrackAvgAlphaGPSSpeed overrides isBestAvgGPSSpeed to true, which leaves only the
        // distance side.
        return isBestAvgGPSSpeed(newGPSavgSpeed, compareWith) && super.isBestSector(newAvgSpeed, newGPSavgSpeed, compareWith);
    }
}
