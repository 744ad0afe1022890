/*
 * Exports a track as a KML 2.1 document holding one GPS trace line and a set of per-point
 * placemarks. open writes the filled header and opens the trace's coordinates element. Each
 * writeLocation adds a tuple there and passes the location to a KML21LocationsWriter, which keeps
 * its own file. close seals the trace, splices that file in, adds the footer and deletes it, so
 * the call order is open, writes, then close.
 */
package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.LorroRen;
import com.lorroren.cfg.Setting;
import com.lorroren.io.CopyUtils;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Map;

/**
 * track exporter in kml 2.1 format
 *
 */
public class KML21Writer extends TrackWriter {

	protected static final DateFormat dateFormat =	DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	protected final KML21LocationsWriter locationsWriter;

	public KML21Writer(TrackFilesCfg cfg,  Bundle settings) throws IOException {
		super(cfg, TrackFileType.kml21, settings);

		locationsWriter = new KML21LocationsWriter(cfg, settings);
	}

	@Override
	public void open() throws IOException {
		super.open();

		Map<String,String> values = getTemplateProperties(Setting.gps_use_nmea, Setting.gps_line_thickness);
		// @kml.started gets the inherited zdateFormat form of the start time, while @kml.datetime
		// uses the locale's short date-time style from dateFormat.
		values.put("@kml.started", zdateFormat.format(cfg.getTime()));
		values.put("@kml.datetime", dateFormat.format(cfg.getTime()));
		values.put("@kml.icon_url", LorroRen.getSiteURL()+"logo.png");

		String header = fillResourceTemplate( Resources.kml21_header, values );
		writer.write(header);

		writer.write("   <Placemark>"+ line_separator);
		writer.write("    <name>GPS trace</name>"+ line_separator);
		writer.write("    <styleUrl>#trace</styleUrl>"+ line_separator);
		writer.write("    <LineString>"+ line_separator);
		writer.write("     <tessellate>1</tessellate>"+ line_separator);
		writer.write("     <coordinates>"+ line_separator);
		writer.flush();

		locationsWriter.open();
	}

	@Override
	public void writeLocation(LocationData location) throws IOException {
		LocationGPS loc = location.getLocation();
		// Locations for which AccuracyLevel.good.isBetterThanIn returns true are left out of the
		// trace line but still reach the locations writer below; KML tuples are ordered
		// longitude,latitude,altitude.
		if (!AccuracyLevel.good.isBetterThanIn(loc)) {
			writer.write("      "+coordinateFormat.format(loc.getLongitude())
					+","
					+coordinateFormat.format(loc.getLatitude())
					+","
					+coordinateFormat.format(loc.getAltitude())
					+ line_separator );
			writer.flush();
		}

		locationsWriter.write(location);
	}

	@Override
	public void close() throws IOException {

		// Closed first so the locations file is complete before it is copied into this one.
		locationsWriter.close();
		String locfileName = cfg.getFileName(TrackFileType.kml21_locations);

		writer.write("     </coordinates>"+ line_separator);
		writer.write("    </LineString>"+ line_separator);
		writer.write("   </Placemark>"+ line_separator);

		// Copied after the trace Placemark is closed, so the point placemarks follow it as
		// siblings, ahead of the footer.
		CopyUtils.copy(locfileName, writer);

		writer.write( Resources.kml21_footer.getResourceAsString() );

		super.close();

		// Removed only after the main file is closed, because its contents now live there.
		new File(locfileName).delete();
	}

	@Override
	public String[] getFileNames() {
		return new String[] { getPrimaryFileName(), locationsWriter.getPrimaryFileName() };
	}

}
