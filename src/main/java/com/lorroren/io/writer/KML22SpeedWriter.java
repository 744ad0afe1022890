/*
 * Shows GPS speed in KML as a vertical column at each location, inside a Folder named GPS speed.
 * Only locations that have a speed and for which AccuracyLevel.good.isBetterThanIn returns false
 * get a Placemark. Each one holds a line from ground level up to a height equal to the speed, a
 * Point at the top, and a timestamp. Both geometries use relativeToGround altitude.
 */
package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.activity.main.InitialData;
import com.lorroren.cfg.Setting;
import com.lorroren.cfg.SpeedUnit;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

public class KML22SpeedWriter extends TrackWriter {

	private final SpeedUnit speedUnit;
	private final String speedName;

	public KML22SpeedWriter(TrackFilesCfg cfg,  Bundle settings) throws IOException {
		super(cfg, TrackFileType.kml22_speed, settings);

		speedUnit = Setting.gps_speed_units.read(settings);
		speedName = InitialData.getSpeedUnitTitle(speedUnit);
	}

	@Override
	public void open() throws IOException {
		super.open();

		writer.write("  <Folder>"+ line_separator);
		writer.write("   <name>GPS speed</name>"+ line_separator);
	}

	@Override
	public void writeLocation(LocationData location) throws IOException {
		LocationGPS loc = location.getLocation();
		// Locations without a speed are skipped entirely, even if accurate enough.
		if (!AccuracyLevel.good.isBetterThanIn(loc)  && loc.hasSpeed()) {

			writer.write("   <Placemark>"+ line_separator);
			// The placemark name is the speed converted from m/s into the configured unit,
			// followed by that unit's title.
			writer.write("    <name>"+speedUnit.fromMPSFormatted(loc.getSpeed().doubleValue())+" "+speedName+"</name>"+ line_separator);
			writer.write("    <styleUrl>#speedpoint</styleUrl>"+ line_separator);

	        writer.write("    <TimeStamp>"+ line_separator);
	        writer.write("     <when>"+zdateFormat.format(new Date(loc.getTime()))+"</when>"+ line_separator);
	        writer.write("    </TimeStamp>"+ line_separator);

	        writer.write("    <MultiGeometry>"+ line_separator);

	        writer.write("     <LineString>"+ line_separator);
	        writer.write("      <altitudeMode>relativeToGround</altitudeMode>"+ line_separator);
	        writer.write("      <coordinates>");

	        // First end of the column: altitude is the literal ".0", so it sits on the ground.
	        writer.write("      "+coordinateFormat.format(loc.getLongitude())
											  +","
											  +coordinateFormat.format(loc.getLatitude())
											  +","
											  +".0"+ line_separator );

	        // The converted number, not m/s, becomes the height in meters, so the column height
	        // depends on the chosen speed unit.
	        BigDecimal speed = speedUnit.fromMPS(loc.getSpeed());
	        writer.write("      "+coordinateFormat.format(loc.getLongitude())
	        										  +","
	        										  +coordinateFormat.format(loc.getLatitude())
	        										  +","
	        										  +coordinateFormat.format(speed.doubleValue())
	        										  + line_separator);
	        writer.write("      </coordinates>");
	        writer.write("     </LineString>"+ line_separator);

	        writer.write("     <Point>"+ line_separator);
	        writer.write("      <altitudeMode>relativeToGround</altitudeMode>"+ line_separator);
	        writer.write("      <coordinates>");

	        // The Point repeats the top of the column so the placemark's icon sits at the speed
	        // height.
	        writer.write("      "+coordinateFormat.format(loc.getLongitude())
	        										  +","
	        										  +coordinateFormat.format(loc.getLatitude())
	        										  +","
	        										  +coordinateFormat.format(speed.doubleValue()));
	        writer.write("      </coordinates>");
	        writer.write("     </Point>"+ line_separator);

	        writer.write("    </MultiGeometry>"+ line_separator);

	        writer.write("   </Placemark>"+ line_separator);
			writer.flush();

		}
	}

	@Override
	public void close() throws IOException {
		// Ends the Folder started in open before the base class closes the file.
		writer.write("  </Folder>"+ line_separator);
		super.close();
	}


}
