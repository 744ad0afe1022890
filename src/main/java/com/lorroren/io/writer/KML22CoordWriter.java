/*
 * Writes one gx:coord element per location into its own file, with longitude, latitude and
 * altitude separated by spaces. Locations for which AccuracyLevel.good.isBetterThanIn returns true
 * are skipped, and each written line is flushed at once.
 */
package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;

import java.io.IOException;

public class KML22CoordWriter extends TrackWriter {

	public KML22CoordWriter(TrackFilesCfg cfg,  Bundle settings) throws IOException {
		super(cfg, TrackFileType.kml22_coord, settings);
	}

	@Override
	public void writeLocation(LocationData location) throws IOException {

		LocationGPS loc = location.getLocation();
		if (!AccuracyLevel.good.isBetterThanIn(loc)) {
			writer.write("<gx:coord>"
					+coordinateFormat.format(loc.getLongitude())
					+" "
					+coordinateFormat.format(loc.getLatitude())
					+" "
					+coordinateFormat.format(loc.getAltitude())
					+ "</gx:coord>\n" );
			writer.flush();
		}

	}


}
