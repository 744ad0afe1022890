/*
 * Selects sectors by position-based average speed among windows defined by a point count.
 * isBestSector requires isBestAvgSpeed on newAvgSpeed and then TrackBestPointsSector's own test.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class TrackBestAvgSpeed4Points extends TrackBestPointsSector {
    public static final Parcelable.Creator<TrackBestAvgSpeed4Points> CREATOR = new Parcelable.Creator<TrackBestAvgSpeed4Points>() {
        @Override
        public TrackBestAvgSpeed4Points createFromParcel(Parcel in) {
            return new TrackBestAvgSpeed4Points(in);
        }

        @Override
        public TrackBestAvgSpeed4Points[] newArray(int size) {
            return new TrackBestAvgSpeed4Points[size];
        }
    };

    /**
     * minPoints is handed to TrackBestPointsSector.
     */
    public TrackBestAvgSpeed4Points(int minPoints) {
        super(minPoints);
    }

    public TrackBestAvgSpeed4Points(Parcel in) {
        super(in);
    }

    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        // Only newAvgSpeed feeds the speed step; newGPSavgSpeed is passed on to the parent
        // unchanged.
        return isBestAvgSpeed(newAvgSpeed, compareWith) && super.isBestSector(newAvgSpeed, newGPSavgSpeed, compareWith);
    }
}
