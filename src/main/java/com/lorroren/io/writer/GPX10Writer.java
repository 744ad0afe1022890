/*
 * Writes the header template with the start time filled in when opened. Each point that passes the
 * accuracy test becomes a trkpt with an optional elevation, a time and the writeMotion fields. The
 * footer is written at close. Subclasses supply another type, header and footer and override
 * writeMotion.
 */
package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * track exporter in gpx 1.0 format
 *
 */
public class GPX10Writer extends TrackWriter {

	private final Resources header;
	private final Resources footer;

	public GPX10Writer(TrackFilesCfg cfg, Bundle settings) throws IOException {
		this(cfg, TrackFileType.gpx10, settings, Resources.gpx10_header, Resources.gpx10_footer);
	}

	protected GPX10Writer(TrackFilesCfg cfg, TrackFileType type, Bundle settings, Resources header, Resources footer) throws IOException {
		super(cfg, type, settings);
		this.header = header;
		this.footer = footer;
	}

	@Override
	public void open() throws IOException {
		super.open();

		Map<String,String> values = getTemplateProperties();
		// Adds the start time, formatted by zdateFormat, to the base template properties.
		values.put("@gpx.started", zdateFormat.format(cfg.getTime()));
		writer.write(fillResourceTemplate(header, values));
		// The flush puts the header in the file even if no point ever arrives.
		writer.flush();
	}

	@Override
	public void writeLocation(LocationData location) throws IOException {
		LocationGPS loc = location.getLocation();
		// The same points as the KML line: those not worse than good.
		if (!AccuracyLevel.good.isBetterThanIn(loc)) {
			writer.write("   <trkpt lat=\"" + coordinateFormat.format(loc.getLatitude())
					+ "\" lon=\"" + coordinateFormat.format(loc.getLongitude()) + "\">" + line_separator);
			// Without this check, getAltitude would give zero and write a false elevation.
			if (loc.hasAltitude())
				writer.write("    <ele>" + distanceFormat.format(loc.getAltitude()) + "</ele>" + line_separator);
			writer.write("    <time>" + zdateFormat.format(new Date(loc.getTime())) + "</time>" + line_separator);
			writeMotion(loc);
			writer.write("   </trkpt>" + line_separator);
			// Flushing after each point keeps every written point in the file if the process ends.
			writer.flush();
		}
	}

	/**
	 * GPX 1.0 points carry course and speed (m/s).
	 */
	protected void writeMotion(LocationGPS loc) throws IOException {
		if (loc.hasBearing())
			writer.write("    <course>" + directionFormat.format(loc.getBearing()) + "</course>" + line_separator);
		if (loc.hasSpeed())
			writer.write("    <speed>" + speedFormat.format(loc.getSpeed()) + "</speed>" + line_separator);
	}

	@Override
	public void close() throws IOException {
		// The footer goes in before the base close runs.
		write(footer);
		super.close();
	}
}
