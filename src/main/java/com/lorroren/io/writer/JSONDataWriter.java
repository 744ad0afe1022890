/*
 * Writes an opening bracket on open and one object per fix with time, lat and lon plus optional
 * fields. Close writes the closing bracket before the base close.
 */
package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.LocationSource;
import com.lorroren.location.source.NMEALocationSource;

import java.io.IOException;

/**
 * The fixes of a track as a JSON array, one object per fix, for the report page.
 */
public class JSONDataWriter extends TrackWriter {

	public JSONDataWriter(TrackFilesCfg cfg, Bundle settings) throws IOException {
		super(cfg, TrackFileType.data, settings);
	}

	@Override
	public void open() throws IOException {
		super.open();
		writer.write("[");
	}

	@Override
	protected void writeLocation(LocationData location) throws IOException {
		LocationGPS loc = location.getLocation();
		// When count is above 1, the object starts with a comma and a line separator. Otherwise it
		// has no prefix.
		StringBuilder sb = new StringBuilder(count > 1 ? "," + line_separator : "");
		// The time is written as a raw number of epoch milliseconds.
		sb.append("{\"time\":").append(loc.getTime());
		sb.append(",\"lat\":").append(coordinateFormat.format(loc.getLatitude()));
		sb.append(",\"lon\":").append(coordinateFormat.format(loc.getLongitude()));
		if (loc.hasAltitude())
			sb.append(",\"alt\":").append(distanceFormat.format(loc.getAltitude()));
		// Altitude, speed and bearing appear only when the fix has them, rather than as zeros.
		if (loc.hasSpeed())
			sb.append(",\"speed\":").append(speedFormat.format(loc.getSpeed()));
		if (loc.hasBearing())
			sb.append(",\"bearing\":").append(directionFormat.format(loc.getBearing()));
		AccuracyLevel level = LocationSource.accuracy.get(loc);
		// The level is written as the enum's name in quotes, and only when the source gives one.
		if (level != null)
			sb.append(",\"level\":\"").append(level.name()).append('"');
		if (LocationSource.sattelites.present(loc))
			sb.append(",\"sat\":").append(LocationSource.sattelites.get(loc));
		// hdop is added only when the NMEA source recorded it for this fix.
		if (NMEALocationSource.hdop.present(loc))
			sb.append(",\"hdop\":").append(accurancyFormat.format(NMEALocationSource.hdop.get(loc)));
		writer.write(sb.append('}').toString());
	}

	@Override
	public void close() throws IOException {
		writer.write("]");
		super.close();
	}
}
