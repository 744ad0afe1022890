/*
 * Holds the totals for one stretch of a track: its start and end from TrackBlock, plus duration,
 * distance, average speed and average GPS speed. It moves these through Parcel and JSON.
 * Subclasses update the protected fields and extend writeToParcel and fields2JSON by calling the
 * superclass version first.
 */
package com.lorroren.location.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorroren.io.writer.TrackWriter;

import java.math.BigDecimal;

/**
 *  Section of a track: its time span, duration, distance
 *  and average speeds.
 */
public class TrackSection extends TrackBlock implements Parcelable {
	public static final Parcelable.Creator<TrackSection> CREATOR
    	= new Parcelable.Creator<TrackSection>() {
		@Override
		public TrackSection createFromParcel(Parcel in) {
			return new TrackSection(in);
		}
	
		@Override
		public TrackSection[] newArray(int size) {
			return new TrackSection[size];
		}
	};	
	
	protected volatile long duration;
	/**
	 * Non-null zero defaults let TrackInfo add to distance on its first step without a null check.
	 */
	protected volatile BigDecimal avgSpeed = new BigDecimal("0.0");
	protected volatile BigDecimal distance = new BigDecimal("0.0");
	protected volatile BigDecimal avgGPSSpeed = new BigDecimal("0.0");
	
	public TrackSection() {}
	
	public TrackSection(long started, long ended, long duration, 
			BigDecimal distance, BigDecimal avgSpeed, BigDecimal avgGPSSpeed) {
		super(started,ended);
		this.duration = duration;
		this.avgSpeed = avgSpeed;
		this.distance = distance;
		this.avgGPSSpeed = avgGPSSpeed;
	}
	
	/**
	 * Reads in writeToParcel's order, with distance before avgSpeed, which differs from the
	 * parameter order of the six-argument constructor.
	 */
	protected TrackSection(Parcel in) {
		super(in);
		this.duration = in.readLong();
		this.distance = (BigDecimal)in.readSerializable();
		this.avgSpeed = (BigDecimal)in.readSerializable();
		this.avgGPSSpeed = (BigDecimal)in.readSerializable();
	}	

	/**
	 * Copies references. BigDecimal values are immutable, and TrackInfo replaces them rather than
	 * changing them, so the copy keeps the values of this moment.
	 */
	public TrackSection(TrackSection stats) {
		this.started = stats.started;
		this.ended = stats.ended;
		this.duration = stats.duration;
		this.distance = stats.distance;
		this.avgSpeed = stats.avgSpeed;
		this.avgGPSSpeed = stats.avgGPSSpeed;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.duration);
		dest.writeSerializable(this.distance);
		dest.writeSerializable(this.avgSpeed);
		dest.writeSerializable(this.avgGPSSpeed);
	}
	
	@Override
	protected String fields2JSON() {
		return super.fields2JSON() + 
				",\"duration\":" + TrackWriter.longFormat.format(duration) +
				",\"distance\":" + TrackWriter.distanceFormat.format(distance) +
				",\"avgSpeed\":" + TrackWriter.speedFormat.format(avgSpeed) +
				",\"avgGPSSpeed\":" + TrackWriter.speedFormat.format(avgGPSSpeed); 
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public long getStarted() {
		return started;
	}	
	
	@Override
	public long getEnded() {
		return ended;
	}

	public long getDuration() {
		return duration;
	}

	public BigDecimal getAvgSpeed() {
		return avgSpeed;
	}

	public BigDecimal getDistance() {
		return distance;
	}

	public BigDecimal getAvgGPSSpeed() {
		return avgGPSSpeed;
	}


	/**
	 * Wraps the comma-separated fields in braces. Subclasses add entries by overriding
	 * fields2JSON, not toJSON.
	 */
	@Override
	public String toJSON() {
		return "{"+fields2JSON()+"}";
	}	
}
