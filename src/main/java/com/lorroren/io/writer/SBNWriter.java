/*
 * Writes a track as SBNRecord frames straight to a file. open lets the base class create the file
 * and stream, then writes the file-descriptor record, and each later location becomes one location
 * record, so open must run before any write.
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

public class SBNWriter extends TrackOutput<OutputStream> {

	public SBNWriter(TrackFilesCfg cfg, Bundle settings) throws IOException {
		super(cfg, TrackFileType.sbn, settings);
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
		SBNRecord r = SBNRecord.createFileDescriptor("LORROREN");
		writer.write(r.getBytes());
	}

	@Override
	protected void writeLocation(LocationData data) throws IOException {
		final LocationGPS l = data.getLocation();
		SBNRecord r = SBNRecord.createLocationRecord(l);
		writer.write(r.getBytes());
	}
	
}
