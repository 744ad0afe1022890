package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;

import java.io.IOException;

/**
 * Writes one placemark per location into a side file that KML21Writer merges on close.
 */
public class KML21LocationsWriter extends KML22LocationsWriter {

	public KML21LocationsWriter(TrackFilesCfg cfg, Bundle settings) throws IOException {
		super(cfg, TrackFileType.kml21_locations, settings);
	}
}
