/*
 * Selects GPS-speed sectors among windows defined by a point count. isBestSector combines
 * isBestAvgGPSSpeed, applied to the GPS average, with TrackBestPointsSector's own isBestSector,
 * and both must pass.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class TrackBestAvgGPSSpeed4Points extends TrackBestPointsSector {
    public static final Parcelable.Creator<TrackBestAvgGPSSpeed4Points> CREATOR = new Parcelable.Creator<TrackBestAvgGPSSpeed4Points>() {
        @Override
        public TrackBestAvgGPSSpeed4Points createFromParcel(Parcel in) {
            return new TrackBestAvgGPSSpeed4Points(in);
        }

        @Override
        public TrackBestAvgGPSSpeed4Points[] newArray(int size) {
            return new TrackBestAvgGPSSpeed4Points[size];
        }
    };

    /**
     * minPoints is stored by TrackBestPointsSector.
     */
    public TrackBestAvgGPSSpeed4Points(int minPoints) {
        super(minPoints);
    }

    public TrackBestAvgGPSSpeed4Points(Parcel in) {
        super(in);
    }

    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        // The speed step comes first, and && skips the parent's test when it fails.
        return isBestAvgGPSSpeed(newGPSavgSpeed, compareWith) && super.isBestSector(newAvgSpeed, newGPSavgSpeed, compareWith);
    }
}
