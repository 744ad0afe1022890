/*
 * Specialises TrackBestSections to windows of a fixed point count whose time span must fit that
 * count at about one fix per second; points is parcelled after the base fields.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public abstract class TrackBestPointsSector extends TrackBestSections implements Parcelable {
    private final int points;

    TrackBestPointsSector(int points) {
        this.points = points;
    }

    protected TrackBestPointsSector(Parcel in) {
        super(in);
        points = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(points);
    }

    @Override
    protected boolean isEnoughLength() {
        // With points = 10, a section forms once 10 or more fixes span at least 9000 ms.
        return !isLocationsAbsent() && getLocationsAmount() >= points && (getLastLocation().getTime() - getFirstLocation()
                .getTime()) >= ((points - 1) * 1000L);
    }

    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        // Speeds and the rival are ignored, so getInsertIndex returns 0 whenever this holds: a
        // 10-point window spanning under 10000 ms goes to the front.
        return !isLocationsAbsent() && (getLastLocation().getTime() - getFirstLocation().getTime()) < (points * 1000L);
    }
}
