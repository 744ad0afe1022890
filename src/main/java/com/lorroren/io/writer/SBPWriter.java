/*
 * Writes a track as fixed-size SBPRecord blocks straight to a file. open lets the base class
 * create the file and stream, then writes the 64-byte descriptor, and each later location adds one
 * 32-byte record, so open must run before any write.
 */
package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SBPWriter extends TrackOutput<OutputStream> {


	public SBPWriter(TrackFilesCfg cfg, Bundle settings) throws IOException {
		super(cfg, TrackFileType.sbp, settings);
	}

    @Override
	protected OutputStream createWriter(File file) throws IOException {
		return new FileOutputStream(file);
	}

    @Override
	public void open() throws IOException {
		super.open();

		// The descriptor has to precede every location record, so it is written as soon as the
		// stream exists.
		SBPRecord r = SBPRecord.createFileDescriptor("LORROREN");
		writer.write(r.getBytes());
	}

	@Override
	protected void writeLocation(LocationData data) throws IOException {
		LocationGPS l = data.getLocation();
		SBPRecord r = SBPRecord.createLocationRecord(l);
		writer.write(r.getBytes());
	}
	
}
