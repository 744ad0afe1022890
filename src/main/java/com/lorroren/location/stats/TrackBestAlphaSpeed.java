/*
 * Narrows the distance-based speed sector test to out-and-back runs using headings computed from
 * positions, not reported bearings. A sector passes when the parent accepts it, its ends are
 * within 50 of each other, and the heading of its first leg differs from that of its last leg by a
 * reversal-sized angle. If either heading cannot be computed, the distance condition alone
 * decides.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.LocationSource;

import java.math.BigDecimal;

public class TrackBestAlphaSpeed extends TrackBestAvgSpeed4Distance {
    public static final Parcelable.Creator<TrackBestAlphaSpeed> CREATOR = new Parcelable.Creator<TrackBestAlphaSpeed>() {
        @Override
        public TrackBestAlphaSpeed createFromParcel(Parcel in) {
            return new TrackBestAlphaSpeed(in);
        }

        @Override
        public TrackBestAlphaSpeed[] newArray(int size) {
            return new TrackBestAlphaSpeed[size];
        }
    };

    /**
     * Largest first-to-last distance still counted as returning near the start.
     */
    private static final BigDecimal _50 = new BigDecimal("50");


    public TrackBestAlphaSpeed(BigDecimal distance) {
        super(distance);
    }

    public TrackBestAlphaSpeed(int maxBestSections, BigDecimal distance) {
        super(maxBestSections, distance);
    }

    public TrackBestAlphaSpeed(Parcel in) {
        super(in);
    }

    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        boolean result = false;
        if (super.isBestSector(newAvgSpeed, newGPSavgSpeed, compareWith)) {
            LocationGPS f = getFirstLocation();
            LocationGPS l = getLastLocation();
            BigDecimal dist = f.distanceTo(l);
            // Inclusive: a distance of 50 passes and 50.1 does not.
            if (_50.compareTo(dist) >= 0) {
                // The parent accepts only with at least two locations, so indexes 1 and size - 2
                // exist; with exactly two, afterF is l and beforeL is f.
                int size = getLocationsAmount();
                LocationGPS afterF = getLocation(1);
                LocationGPS beforeL = getLocation(size - 2);
                // Headings come from the first leg, between f and afterF, and from the last leg,
                // between beforeL and l, rather than from the end points' own bearing.
                if (LocationSource.bearing.present(afterF, f) && LocationSource.bearing.present(l, beforeL)) {
                    // Normalised to 0..359 as in the GPS variant; a difference strictly between
                    // 100 and 260 counts as a reversal.
                    int fb = (LocationSource.bearing.get(f, afterF).intValue() + 360) % 360;
                    int lb = (LocationSource.bearing.get(beforeL, l).intValue() + 360) % 360;
                    int abs = Math.abs(fb - lb);
                    result = abs > 100 && abs < 260;
                } else {
                    // A leg heading is unavailable, so the sector passes on distance alone.
                    result = true;
                }
            }
        }

        return result;
    }
}
