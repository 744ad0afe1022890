/*
 * Narrows the distance-based GPS-speed sector test to out-and-back runs. A sector passes only if
 * the parent accepts it, its first and last locations lie within 50 of each other, and, when both
 * ends carry a bearing, their headings differ enough to count as a reversal.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorroren.location.LocationGPS;

import java.math.BigDecimal;

public class TrackBestAlphaGPSSpeed extends TrackBestAvgGPSSpeed4Distance {
    public static final Parcelable.Creator<TrackBestAlphaGPSSpeed> CREATOR = new Parcelable.Creator<TrackBestAlphaGPSSpeed>() {
        @Override
        public TrackBestAlphaGPSSpeed createFromParcel(Parcel in) {
            return new TrackBestAlphaGPSSpeed(in);
        }

        @Override
        public TrackBestAlphaGPSSpeed[] newArray(int size) {
            return new TrackBestAlphaGPSSpeed[size];
        }
    };

    /**
     * Largest distance between first and last location that still counts as ending near the start.
     */
    private static final BigDecimal _50 = new BigDecimal("50");


    public TrackBestAlphaGPSSpeed(BigDecimal distance) {
        super(distance);
    }

    public TrackBestAlphaGPSSpeed(int maxBestSections, BigDecimal distance) {
        super(maxBestSections, distance);
    }

    public TrackBestAlphaGPSSpeed(Parcel in) {
        super(in);
    }

    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        boolean result = false;
        if (super.isBestSector(newAvgSpeed, newGPSavgSpeed, compareWith)) {
            LocationGPS f = getFirstLocation();
            LocationGPS l = getLastLocation();
            BigDecimal dist = f.distanceTo(l);
            // A distance of exactly 50 still passes, since compareTo returns 0.
            if (_50.compareTo(dist) >= 0) {
                if (f.hasBearing() && l.hasBearing()) {
                    // Bearings are truncated to int and shifted into 0..359, so -10 becomes 350.
                    // Example: 10 and 190 differ by 180 and are accepted; 10 and 350 differ by 340
                    // and are refused as nearly the same heading.
                    int fb = (f.getBearing().intValue() + 360) % 360;
                    int lb = (l.getBearing().intValue() + 360) % 360;
                    int abs = Math.abs(fb - lb);
                    result = abs > 100 && abs < 260;
                } else {
                    // Without both bearings the heading test is skipped and the distance check
                    // alone decides.
                    result = true;
                }
            }
        }

        return result;
    }

}
