/*
 * Averages the position-derived speed over every sector that qualifies as a turn of a given
 * distance. addLocation and removeFirstLocation keep bearingChange as the net turn across the
 * sliding window, built from wrapped deltas between consecutive locations that carry a bearing.
 * isBestSector accepts a sector when the inherited distance and reversal checks pass and the net
 * turn fits turnDirection, then adds the sector's average speed into sectionsAvgSpeed. toJSON
 * writes the result.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorroren.cfg.SpeedUnit;
import com.lorroren.io.writer.TrackWriter;
import com.lorroren.location.LocationGPS;

import java.math.BigDecimal;

public class TrackAvgAlphaSpeed extends TrackBestAlphaSpeed {
    public static final Parcelable.Creator<TrackAvgAlphaSpeed> CREATOR = new Parcelable.Creator<TrackAvgAlphaSpeed>() {
        @Override
        public TrackAvgAlphaSpeed createFromParcel(Parcel in) {
            return new TrackAvgAlphaSpeed(in);
        }

        @Override
        public TrackAvgAlphaSpeed[] newArray(int size) {
            return new TrackAvgAlphaSpeed[size];
        }
    };

    /**
     * Net turn across the window; e.g. bearings 10 then 340 add -30.
     */
    protected volatile BigDecimal bearingChange = new BigDecimal("0");
    protected volatile BigDecimal sectionsAvgSpeed = new BigDecimal("0.0");

    protected int turnDirection;
    /**
     * Number of sections averaged so far, used as the weight of the old average before it is
     * incremented.
     */
    protected long sectionsCount;

    public TrackAvgAlphaSpeed(Parcel in) {
        super(in);

        // Must mirror writeToParcel: parent state first, then these four fields in the same order.
        turnDirection = in.readInt();
        bearingChange = (BigDecimal) in.readSerializable();
        sectionsCount = in.readLong();
        sectionsAvgSpeed = (BigDecimal) in.readSerializable();

    }

    public TrackAvgAlphaSpeed(BigDecimal distance, int turnDirection) {
        // The parent is built with 0 as its section limit; this class keeps its own count.
        super(0, distance);

        this.turnDirection = turnDirection;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(turnDirection);
        dest.writeSerializable(bearingChange);
        dest.writeLong(sectionsCount);
        dest.writeSerializable(sectionsAvgSpeed);
    }

    @Override
    protected void addLocation(LocationGPS location) {
        // The delta is computed before super.addLocation, so the last bearing-carrying location is
        // still the previous one and not this location.
        if (location.hasBearing() && !isLocationsAbsent()) {
            LocationGPS prev = getLastLocation(BearingHelper.containsBearing);
            if (prev != null) {
                bearingChange = bearingChange.add(
                        BearingHelper.bearingDelta(
                                prev.getBearing(),
                                location.getBearing()));
            }
        }

        super.addLocation(location);
    }

    @Override
    protected LocationGPS removeFirstLocation() {
        LocationGPS result = super.removeFirstLocation();

        // The removed location's delta to the next bearing-carrying location is subtracted,
        // reversing the addition made when that location arrived.
        if (result.hasBearing() && !isLocationsAbsent()) {
            LocationGPS next = getFirstLocation(BearingHelper.containsBearing);
            if (next != null) {
                bearingChange = bearingChange.subtract(
                        BearingHelper.bearingDelta(
                                result.getBearing(),
                                next.getBearing()));
            } else {
                // No bearing-carrying location is left after the removed one, so no deltas remain
                // in the window and the sum is reset.
                bearingChange = new BigDecimal("0");
            }
        }

        return result;
    }

    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        boolean result = false;
        // The net change must turn the requested way; only no change at all passes for every
        // direction.
        if (super.isBestSector(newAvgSpeed, newGPSavgSpeed, compareWith) &&
                bearingChange.signum() * turnDirection >= 0) {

            // Uses the position-based average newAvgSpeed, not the GPS one; the count is passed
            // before it is incremented.
            sectionsAvgSpeed = SpeedUnit.avgGPSSpeed(sectionsAvgSpeed, sectionsCount, newAvgSpeed, true);
            sectionsCount++;
            result = true;
        }
        return result;
    }

    @Override
    protected boolean isBestAvgSpeed(BigDecimal newAvgGPSSpeed, TrackSection compareWith) {
        // Never refuses on speed, so every sector passing the distance, reversal and turn checks
        // is averaged.
        return true;
    }

    @Override
    public String toJSON() {
        // turnDirection and sectionsCount share the long format.
        return "{" +
                "\"avgSpeed\":" + TrackWriter.speedFormat.format(sectionsAvgSpeed) +
                ",\"turnDirection\":" + TrackWriter.longFormat.format(turnDirection) +
                ",\"sections\":" + TrackWriter.longFormat.format(sectionsCount) +
                "}";
    }
}
