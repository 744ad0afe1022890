/*
 * Averages GPS speed over every sector that qualifies as a turn of a given distance, rather than
 * keeping only the fastest. As locations enter through addLocation and leave through
 * removeFirstLocation, bearingChange keeps the net turn between consecutive locations that carry a
 * bearing. isBestSector accepts a sector when the inherited distance and reversal checks pass and
 * the net turn has the requested sign, then folds the sector's GPS speed into a running average.
 * toJSON reports the average, the direction and the sector count.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorroren.cfg.SpeedUnit;
import com.lorroren.io.writer.TrackWriter;
import com.lorroren.location.LocationGPS;

import java.math.BigDecimal;

public class TrackAvgAlphaGPSSpeed extends TrackBestAlphaGPSSpeed {
    public static final Parcelable.Creator<TrackAvgAlphaGPSSpeed> CREATOR = new Parcelable.Creator<TrackAvgAlphaGPSSpeed>() {
        @Override
        public TrackAvgAlphaGPSSpeed createFromParcel(Parcel in) {
            return new TrackAvgAlphaGPSSpeed(in);
        }

        @Override
        public TrackAvgAlphaGPSSpeed[] newArray(int size) {
            return new TrackAvgAlphaGPSSpeed[size];
        }
    };

    /**
     * Sum of wrapped deltas between consecutive bearing-carrying locations in the window; e.g.
     * bearings 350, 10, 30 add +20 twice for a net +40.
     */
    protected volatile BigDecimal bearingChange = new BigDecimal("0");
    protected volatile BigDecimal sectionsAvgGPSspeed = new BigDecimal("0.0");

    protected int turnDirection;
    /**
     * Number of sections already folded into sectionsAvgGPSspeed; it is passed to the average
     * before being incremented.
     */
    protected long sectionsCount;

    public TrackAvgAlphaGPSSpeed(Parcel in) {
        super(in);

        // Read after the parent's state and in the same order writeToParcel writes these four
        // fields; any change must be made on both sides.
        turnDirection = in.readInt();
        bearingChange = (BigDecimal) in.readSerializable();
        sectionsCount = in.readLong();
        sectionsAvgGPSspeed = (BigDecimal) in.readSerializable();

    }

    public TrackAvgAlphaGPSSpeed(BigDecimal distance, int turnDirection) {
        // The parent gets 0 as its section limit; accepted sections are counted here instead.
        super(0, distance);

        this.turnDirection = turnDirection;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(turnDirection);
        dest.writeSerializable(bearingChange);
        dest.writeLong(sectionsCount);
        dest.writeSerializable(sectionsAvgGPSspeed);
    }

    @Override
    protected void addLocation(LocationGPS location) {
        // The delta is taken before super.addLocation appends this location, so getLastLocation
        // still finds the previous bearing-carrying point; locations without a bearing are skipped
        // and bridged over.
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

        // Removing the first point undoes the delta that was added when the next bearing-carrying
        // location arrived.
        if (result.hasBearing() && !isLocationsAbsent()) {
            LocationGPS next = getFirstLocation(BearingHelper.containsBearing);
            if (next != null) {
                bearingChange = bearingChange.subtract(
                        BearingHelper.bearingDelta(
                                result.getBearing(),
                                next.getBearing()));
            }
        }

        return result;
    }

    @Override
    protected boolean isBestSector(BigDecimal newAvgSpeed, BigDecimal newGPSavgSpeed, TrackSection compareWith) {
        boolean result = false;
        // The product is negative only when the net turn has the wrong sign; e.g. bearingChange
        // -30 with CLOCKWISE gives -1, so the sector is refused.
        if (super.isBestSector(newAvgSpeed, newGPSavgSpeed, compareWith) &&
                bearingChange.signum() * turnDirection >= 0) {

            // The old average and the count before the increment go in together with the new
            // sector's GPS speed.
            sectionsAvgGPSspeed = SpeedUnit.avgGPSSpeed(sectionsAvgGPSspeed, sectionsCount, newGPSavgSpeed, true);
            sectionsCount++;
            result = true;
        }
        return result;
    }

    @Override
    protected boolean isBestAvgGPSSpeed(BigDecimal newAvgGPSSpeed, TrackSection compareWith) {
        // Returning true removes the speed comparison from the parent chain, so the distance,
        // reversal and turn checks alone decide.
        return true;
    }

    @Override
    public String toJSON() {
        // turnDirection and sectionsCount are both printed with the long format.
        return "{" +
                "\"avgSpeed\":" + TrackWriter.speedFormat.format(sectionsAvgGPSspeed) +
                ",\"turnDirection\":" + TrackWriter.longFormat.format(turnDirection) +
                ",\"sections\":" + TrackWriter.longFormat.format(sectionsCount) +
                "}";
    }
}
