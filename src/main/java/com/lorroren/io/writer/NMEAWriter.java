/*
 * Records raw NMEA sentence strings instead of locations, so writeLocation does nothing and
 * callers use write(String). Output is ASCII, and each sentence is ended with CR LF as NMEA
 * requires. When the gps_record_actual_nmea setting is on, only sentences that
 * NMEALocationSource.Sentence.get recognizes (non-null) are kept.
 */
package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.cfg.Setting;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.LocationData;
import com.lorroren.location.source.NMEALocationSource;
import com.lorroren.location.stats.TrackInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * nmea sentences writer
 * configuration flag - record actual only
 *
 */
public class NMEAWriter extends TrackWriter {

	protected boolean actual_only;

	public NMEAWriter( TrackFilesCfg cfg, TrackInfo stats,  Bundle settings) throws IOException {
		super(cfg, TrackFileType.nmea, settings);

		actual_only = Setting.gps_record_actual_nmea.read(settings);
	}

	@Override
	protected OutputStreamWriter createWriter(File file) throws IOException {
		return new OutputStreamWriter(new FileOutputStream(file), "ASCII");
	}

	@Override
	protected void writeLocation(LocationData location) throws IOException {
	}

	public void write(String value) throws IOException {
		// With actual_only false every string is written; otherwise unrecognized sentences are
		// dropped.
		if (!actual_only || NMEALocationSource.Sentence.get(value) != null) {
			writer.write(value);
			writer.write("\r\n");
		}
	}

}
