/*
 * Holds a time interval as start and end values and carries it through Android parcels and a
 * hand-built JSON object.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorroren.io.writer.TrackWriter;

public class TrackBlock implements Parcelable {
    protected volatile long started;
    protected volatile long ended;

    /**
     * Leaves both bounds at 0.
     */
    public TrackBlock() {
    }

    public TrackBlock(long started, long ended) {
        this.started = started;
        this.ended = ended;
    }

    /**
     * Reads started then ended, the order writeToParcel writes them.
     */
    protected TrackBlock(Parcel in) {
        started = in.readLong();
        ended = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(started);
        dest.writeLong(ended);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrackBlock> CREATOR = new Creator<TrackBlock>() {
        @Override
        public TrackBlock createFromParcel(Parcel in) {
            return new TrackBlock(in);
        }

        @Override
        public TrackBlock[] newArray(int size) {
            return new TrackBlock[size];
        }
    };

    public long getStarted() {
        return started;
    }

    public long getEnded() {
        return ended;
    }

    /**
     * Returns the fields without braces so an extending class can append more after a comma before
     * toJSON wraps them; both values go through TrackWriter.longFormat.
     */
    protected String fields2JSON() {
        return "\"started\":" + TrackWriter.longFormat.format(started)
                + ",\"ended\":" + TrackWriter.longFormat.format(ended);
    }

    public String toJSON() {
        return "{" + fields2JSON() + "}";
    }
}
