/*
 * Exports a track as a KML 2.2 document by splitting each location across four files. This writer
 * keeps the header and <when> lines. Three helpers hold gx:coord lines, per-point placemarks and
 * speed columns. close closes the helpers, then splices their files into this one in a fixed order
 * with closing tags and the footer. It deletes the helper files last.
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
import java.util.Date;
import java.util.Map;

/**
 * track exporter in kml 2.2 format
 *
 */
public class KML22Writer extends TrackWriter {

	private static final DateFormat dateFormat =	DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	protected final KML22CoordWriter coordWriter;
	protected final KML22LocationsWriter locWriter;
	protected final KML22SpeedWriter speedWriter;

	public KML22Writer(TrackFilesCfg cfg,  Bundle settings) throws IOException {
		super(cfg, TrackFileType.kml22, settings);

		coordWriter = new KML22CoordWriter( cfg, settings );
		locWriter = new KML22LocationsWriter( cfg, settings );
		speedWriter = new KML22SpeedWriter( cfg, settings );
	}

	@Override
	public void open() throws IOException {
		super.open();

		Map<String,String> values = getTemplateProperties(Setting.gps_use_nmea, Setting.gps_line_thickness);
		values.put("@kml.started", zdateFormat.format(cfg.getTime()));
		values.put("@kml.datetime", dateFormat.format(cfg.getTime()));
		// The icon URL includes the application's report version in its path.
		values.put("@kml.icon_url", LorroRen.getSiteURL()+"resources/v"+LorroRen.app.reportVersion+"/app_kml.png");

		String header = fillResourceTemplate( Resources.kml22_header, values );
		writer.write(header);

		writer.flush();

		// Helpers are opened after the header is flushed; each writes its own file, so their
		// output order is set only in close.
		coordWriter.open();
		locWriter.open();
		speedWriter.open();

	}

	@Override
	public void writeLocation(LocationData location) throws IOException {

		LocationGPS loc = location.getLocation();
		// Uses the same accuracy test as KML22CoordWriter, so every <when> written here has a
		// matching gx:coord in the same order.
		if (!AccuracyLevel.good.isBetterThanIn(loc)) {
			writer.write("      <when>"+zdateFormat.format(new Date(loc.getTime()))+"</when>\n");
	  		writer.flush();
	  	}

		coordWriter.write( location );
		locWriter.write( location );
		speedWriter.write( location );
	}


	@Override
	public void close() throws IOException {
		// All helpers are closed first so their files are complete before copying.
		coordWriter.close();
		locWriter.close();
		speedWriter.close();

		// The gx:coord lines must follow all <when> lines inside the track.
		CopyUtils.copy( cfg.getFileName(TrackFileType.kml22_coord), writer );

		// These close gx:Track, Placemark and Folder; this class writes no opening tags for them.
		writer.write("     </gx:Track>");
		writer.write("    </Placemark>");
		writer.write("   </Folder>");

		// Location and speed placemark folders are appended after the track folder, before the
		// footer.
		CopyUtils.copy( cfg.getFileName(TrackFileType.kml22_locations), writer );

		CopyUtils.copy( cfg.getFileName(TrackFileType.kml22_speed), writer );

		writer.write( Resources.kml22_footer.getResourceAsString() );

		super.close();

		// Helper files are removed only after the main file has been closed.
		new File(cfg.getFileName(TrackFileType.kml22_coord)).delete();
		new File(cfg.getFileName(TrackFileType.kml22_locations)).delete();
		new File(cfg.getFileName(TrackFileType.kml22_speed)).delete();
	}

	@Override
	public String[] getFileNames() {
		return new String[] { getPrimaryFileName(), coordWriter.getPrimaryFileName(),locWriter.getPrimaryFileName(),
				speedWriter.getPrimaryFileName() };
	}

}
