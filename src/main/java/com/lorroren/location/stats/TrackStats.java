/*
 * Accumulates statistics for one track from a stream of location updates. It tracks start and end
 * times, distance and duration, average and peak speeds (both GPS-reported and derived through
 * LocationSource.speed), and TrackBlock segments of consecutive accepted locations.
 * onLocationChanged filters each update through the optional LocationCondition and updates the
 * inherited TrackSection totals together with the fields here. The two status fields describe the
 * trend at the latest update, and instances travel by Parcel or render through fields2JSON.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorroren.cfg.SpeedUnit;
import com.lorroren.io.writer.TrackWriter;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.ChangeStatus;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationDataListener;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.condition.LocationCondition;
import com.lorroren.location.source.LocationSource;

import java.math.BigDecimal;
import java.util.LinkedList;

public class TrackStats extends TrackSection implements Parcelable, LocationDataListener {

    /**
     * A new block starts when the previous good location is missing or was itself rejected;
     * otherwise the last block's end is pushed forward.
     */
    protected volatile LinkedList<TrackBlock> segments = new LinkedList<TrackBlock>();

    protected volatile BigDecimal maxSpeed = new BigDecimal("0.0");
    protected volatile BigDecimal maxGpsSpeed = new BigDecimal("0.0");

    /**
     * Trend of the derived speed; it is reset to none at the start of every update, even a
     * rejected one, so it only reflects the latest location.
     */
    private ChangeStatus status = ChangeStatus.none;
    /**
     * GPS-speed trend; unlike status it is not reset per update, so it keeps its old value when no
     * comparison can be made.
     */
    private ChangeStatus gpsStatus = ChangeStatus.none;

    protected volatile long locationsCount;
    /**
     * Number of GPS speeds already folded into avgGPSSpeed, used as the weight of that running
     * average.
     */
    protected volatile int gpsSpeedsCount;

    protected LocationCondition condition;

    public TrackStats() {

    }

    /**
     * Reads in exactly the order writeToParcel writes; condition is not parcelled, so a restored
     * instance accepts every location until setCondition is called.
     */
    TrackStats(Parcel source) {
        super(source);
        this.segments.addAll(source.createTypedArrayList(TrackBlock.CREATOR));
        this.maxSpeed = (BigDecimal) source.readSerializable();
        this.maxGpsSpeed = (BigDecimal) source.readSerializable();
        this.locationsCount = source.readLong();
        status = ChangeStatus.valueOf(ChangeStatus.class, source.readString());
        gpsStatus = ChangeStatus.valueOf(ChangeStatus.class, source.readString());
        this.gpsSpeedsCount = source.readInt();
    }

    public TrackStats(LocationCondition condition) {
        this.condition = condition;
    }

    public ChangeStatus getStatus() {

        return this.status;
    }

    public ChangeStatus getGPSStatus() {

        return this.gpsStatus;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeTypedArray(this.segments.toArray(new TrackBlock[0]), flags);
        out.writeSerializable(this.maxSpeed);
        out.writeSerializable(this.maxGpsSpeed);
        out.writeLong(this.locationsCount);
        out.writeString(status.name());
        out.writeString(gpsStatus.name());
        out.writeInt(this.gpsSpeedsCount);
    }

    @Override
    protected String fields2JSON() {
        String sectionJSON = super.fields2JSON();

        sectionJSON += ",\"locationsCount\":" + TrackWriter.longFormat.format(this.locationsCount);
        sectionJSON += ",\"maxSpeed\":" + TrackWriter.speedFormat.format(this.maxSpeed);
        sectionJSON += ",\"maxGpsSpeed\":" + TrackWriter.speedFormat.format(this.maxGpsSpeed);

        sectionJSON += ",\"segments\":[";
        for (TrackBlock b : segments) {
            sectionJSON += b.toJSON();
            if (segments.getLast() != b)
                sectionJSON += ",";
        }
        sectionJSON += "]";

        return sectionJSON;
    }

    /**
     * started stays 0 until the first accepted location sets it.
     */
    public boolean isActual() {
        return this.started > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrackStats> CREATOR = new Creator<TrackStats>() {
        @Override
        public TrackStats createFromParcel(Parcel source) {
            return new TrackStats(source);
        }

        @Override
        public TrackStats[] newArray(int size) {
            return new TrackStats[size];
        }
    };

    /**
     * Null when there is no condition at all, otherwise whatever the stored condition finds for
     * that type.
     */
    public <T extends LocationCondition> T getCondition(Class<T> type) {

        return this.condition == null ? null : this.condition.getConditionByType(type);
    }

    @Override
    public void onLocationChanged(LocationData data) {
        status = ChangeStatus.none;

        LocationGPS location = data.getLocation();
        if (this.isStatsLocation(data)) {
            if (this.started == 0)
                this.started = location.getTime();
            this.ended = location.getTime();

            // The one before previous is needed to judge whether previous was accepted and to
            // derive its speed.
            LocationGPS prev = data.getPrevious(AccuracyLevel.good);
            LocationGPS previous4Prev = data.getBeforePrevious(AccuracyLevel.good);

            if (prev != null && this.isStatsLocation(prev, previous4Prev))
                segments.getLast().ended = location.getTime();
            else
                segments.add(new TrackBlock(location.getTime(), location.getTime()));


            // Totals grow per pair of locations, so locationsCount counts intervals, not points.
            if (prev != null) {
                this.locationsCount++;

                long time = location.getTime() - prev.getTime();
                this.duration += time;
                BigDecimal distance = location.distanceTo(prev);
                this.distance = this.distance.add(distance);
                this.avgSpeed = SpeedUnit.avgSpeed(this.distance, this.duration);

                BigDecimal speed;

                if (location.hasSpeed()) {
                    speed = location.getSpeed();
                    // The average gets the old value and the count before this sample; the count
                    // rises afterwards.
                    this.avgGPSSpeed = SpeedUnit.avgGPSSpeed(this.avgGPSSpeed, gpsSpeedsCount, speed, true);
                    this.gpsSpeedsCount++;

                    // A new maximum takes priority over the comparison with the previous
                    // location's speed.
                    if (this.maxGpsSpeed.compareTo(speed) < 0) {
                        this.maxGpsSpeed = speed;
                        gpsStatus = ChangeStatus.acceleration2max;
                    } else if (prev.hasSpeed()) {
                        BigDecimal prevSpeed = prev.getSpeed();
                        int diffRes = speed.compareTo(prevSpeed);
                        if (diffRes > 0)
                            gpsStatus = ChangeStatus.acceleration;
                        else if (diffRes < 0)
                            gpsStatus = ChangeStatus.deceleration;
                        else gpsStatus = ChangeStatus.none;
                    }
                }

                // Same trend logic for the speed derived from the location pair, compared with the
                // previous pair's derived speed.
                if (LocationSource.speed.present(location, prev)) {
                    speed = LocationSource.speed.get(location, prev);

                    if (this.maxSpeed.compareTo(speed) < 0) {
                        this.maxSpeed = speed;
                        status = ChangeStatus.acceleration2max;
                    } else if (LocationSource.speed.present(prev, previous4Prev)) {
                        BigDecimal prevSpeed = LocationSource.speed.get(prev, previous4Prev);
                        int diffRes = speed.compareTo(prevSpeed);
                        if (diffRes > 0)
                            status = ChangeStatus.acceleration;
                        else if (diffRes < 0)
                            status = ChangeStatus.deceleration;
                        else status = ChangeStatus.none;
                    }
                }
            } else {
                // With prev null, the block added just above is the last one.
                segments.getLast().ended = location.getTime();

                if (location.hasSpeed()) {
                    this.avgGPSSpeed = this.maxGpsSpeed = location.getSpeed();
                    this.gpsSpeedsCount++;
                    gpsStatus = ChangeStatus.acceleration2max;
                }
            }
        }
    }

    public boolean isStatsLocation(LocationData locationData) {
        return this.condition == null || this.condition.isSatisfied(locationData);
    }

    private boolean isStatsLocation(LocationGPS gps, LocationGPS prevGPS) {
        return this.condition == null || this.condition.isSatisfied(gps, prevGPS);
    }

    public LinkedList<TrackBlock> getSegments() {
        return segments;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public BigDecimal getMaxSpeed() {
        return maxSpeed;
    }

    public BigDecimal getMaxGpsSpeed() {
        return maxGpsSpeed;
    }

    @Override
    public BigDecimal getAvgSpeed() {
        return avgSpeed;
    }

    @Override
    public BigDecimal getDistance() {
        return distance;
    }

    void setCondition(LocationCondition c) {
        this.condition = c;
    }
}
