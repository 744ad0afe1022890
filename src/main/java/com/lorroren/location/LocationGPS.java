/*
 * A parcelable fix that keeps its values as BigDecimal. It is built from an android Location or
 * left empty for the NMEA source to fill. The optional fields stay null until set, and the
 * has-methods test for null. Distance and bearing come from Location.distanceBetween. A parcel
 * round trip keeps null fields null.
 */
package com.lorroren.location;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * One fix with its values as BigDecimal. Altitude, speed (m/s), bearing (degrees) and accuracy
 * (m) are optional; their getters give zero when absent, as android.location.Location does.
 */
public class LocationGPS implements Parcelable {

	private long time;
	/**
	 * The wall-clock time when the fix was wrapped, separate from the fix's own time.
	 */
	private long received;
	/**
	 * Latitude and longitude start at zero so that an empty fix has usable coordinates.
	 */
	private BigDecimal latitude = BigDecimal.ZERO;
	private BigDecimal longitude = BigDecimal.ZERO;
	private BigDecimal altitude;
	private BigDecimal speed;
	private BigDecimal bearing;
	private BigDecimal accuracy;
	private Bundle extras;

	/**
	 * An empty fix, for the NMEA source to fill.
	 */
	public LocationGPS() {
	}

	public LocationGPS(Location location) {
		time = location.getTime();
		received = System.currentTimeMillis();
		// valueOf goes through Double.toString, so 52.1 stays 52.1.
		latitude = BigDecimal.valueOf(location.getLatitude());
		longitude = BigDecimal.valueOf(location.getLongitude());
		if (location.hasAltitude())
			altitude = BigDecimal.valueOf(location.getAltitude());
		if (location.hasSpeed())
			speed = new BigDecimal(Float.toString(location.getSpeed()));
		if (location.hasBearing())
			bearing = new BigDecimal(Float.toString(location.getBearing()));
		if (location.hasAccuracy())
			accuracy = new BigDecimal(Float.toString(location.getAccuracy()));
	}

	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }

	public long getReceived() { return received; }
	public void setReceived(long received) { this.received = received; }

	public BigDecimal getLatitude() { return latitude; }
	public void setLatitude(BigDecimal latitude) { this.latitude = latitude; }

	public BigDecimal getLongitude() { return longitude; }
	public void setLongitude(BigDecimal longitude) { this.longitude = longitude; }

	public boolean hasAltitude() { return altitude != null; }
	public BigDecimal getAltitude() { return orZero(altitude); }
	public void setAltitude(BigDecimal altitude) { this.altitude = altitude; }

	public boolean hasSpeed() { return speed != null; }
	public BigDecimal getSpeed() { return orZero(speed); }
	public void setSpeed(BigDecimal speed) { this.speed = speed; }

	public boolean hasBearing() { return bearing != null; }
	public BigDecimal getBearing() { return orZero(bearing); }
	public void setBearing(BigDecimal bearing) { this.bearing = bearing; }

	public boolean hasAccuracy() { return accuracy != null; }
	public BigDecimal getAccuracy() { return orZero(accuracy); }
	public void setAccuracy(BigDecimal accuracy) { this.accuracy = accuracy; }

	public Bundle getExtras() { return extras; }
	public void setExtras(Bundle extras) { this.extras = extras; }

	/**
	 * Zero stands in for absent here, which is why callers check the has-method first.
	 */
	private static BigDecimal orZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * Metres on the WGS84 ellipsoid, as Location.distanceBetween computes them.
	 */
	public BigDecimal distanceTo(LocationGPS other) {
		// distanceBetween puts the distance in results[0] and the initial bearing in results[1].
		// Both floats are converted through Float.toString.
		return new BigDecimal(Float.toString(between(other)[0]));
	}

	/**
	 * The initial bearing towards the other fix, in degrees from -180 to 180.
	 */
	public BigDecimal bearingTo(LocationGPS other) {
		return new BigDecimal(Float.toString(between(other)[1]));
	}

	private float[] between(LocationGPS other) {
		float[] results = new float[2];
		Location.distanceBetween(latitude.doubleValue(), longitude.doubleValue(),
				other.latitude.doubleValue(), other.longitude.doubleValue(), results);
		return results;
	}

	public boolean samePositionWith(LocationGPS other) {
		// compareTo ignores scale, so 1.50 and 1.5 count as the same position, which equals would
		// not allow.
		return latitude.compareTo(other.latitude) == 0 && longitude.compareTo(other.longitude) == 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel exactly.
		dest.writeLong(time);
		dest.writeLong(received);
		dest.writeSerializable(latitude);
		dest.writeSerializable(longitude);
		// Absent fields are written as null and read back as null, so the has-methods give the
		// same answers after a round trip.
		dest.writeSerializable(altitude);
		dest.writeSerializable(speed);
		dest.writeSerializable(bearing);
		dest.writeSerializable(accuracy);
		dest.writeBundle(extras);
	}

	public static final Parcelable.Creator<LocationGPS> CREATOR = new Parcelable.Creator<LocationGPS>() {
		@Override
		public LocationGPS createFromParcel(Parcel in) {
			LocationGPS l = new LocationGPS();
			l.time = in.readLong();
			l.received = in.readLong();
			l.latitude = (BigDecimal) in.readSerializable();
			l.longitude = (BigDecimal) in.readSerializable();
			l.altitude = (BigDecimal) in.readSerializable();
			l.speed = (BigDecimal) in.readSerializable();
			l.bearing = (BigDecimal) in.readSerializable();
			l.accuracy = (BigDecimal) in.readSerializable();
			// The class loader lets the bundle rebuild the values it holds.
			l.extras = in.readBundle(LocationGPS.class.getClassLoader());
			return l;
		}

		@Override
		public LocationGPS[] newArray(int size) {
			return new LocationGPS[size];
		}
	};

	@Override
	public String toString() {
		// Prints the raw fields, so absent values show as null rather than zero.
		return "LocationGPS[time=" + time + ", lat=" + latitude + ", lon=" + longitude + ", alt=" + altitude
				+ ", speed=" + speed + ", bearing=" + bearing + ", acc=" + accuracy + ", extras=" + extras + "]";
	}
}
