package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.LocationGPS;

import java.io.IOException;

/**
 * track exporter in gpx 1.1 format, whose points have no course or speed
 *
 */
public class GPX11Writer extends GPX10Writer {

	public GPX11Writer(TrackFilesCfg cfg, Bundle settings) throws IOException {
		super(cfg, TrackFileType.gpx11, settings, Resources.gpx11_header, Resources.gpx11_footer);
	}

	@Override
	protected void writeMotion(LocationGPS loc) {
	}
}
