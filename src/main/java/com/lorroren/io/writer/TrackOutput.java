/*
 * Base for track file writers. open creates the output file and asks the subclass for a stream.
 * write counts each location, keeps the first one's time and passes the location to the subclass's
 * writeLocation, and close flushes and closes the stream. Also rounds scaled BigDecimal values
 * half up for the record encoders.
 */
package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.io.SubFolder;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;

import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class TrackOutput<T extends Closeable & Flushable> {

	private static BigDecimal _05 = new BigDecimal("0.5");
	
	protected final TrackFilesCfg cfg;
	protected final TrackFileType type;
	protected final Bundle settings;
	/**
	 * Stays null when the subfolder check in open returns false.
	 */
	protected volatile T writer = null;
	protected volatile Long firstmoment = null;
	protected volatile long count = 0;
	
	public TrackOutput(TrackFilesCfg cfg, TrackFileType type, Bundle settings)  throws IOException {
		this.cfg = cfg;
		this.type = type;
		this.settings = settings;
	}
	
	protected abstract T createWriter(File file) throws IOException;

	protected abstract void writeLocation(LocationData data)  throws IOException;

	public void open() throws IOException {
		SubFolder sf = type.getSubfolder();
		if (sf.checkExists(cfg, true)) {
			// The name is the type's name format applied to the configured time, placed in the
			// type's subfolder of the home path.
			File file = new File(new File(sf.extendPath(cfg.getHome())), type.getNameFormat().format(cfg.getTime()));
			file.createNewFile();
			writer = createWriter(file);
		}
	}
	
	public final void write(LocationData data) throws IOException {
		LocationGPS l = data.getLocation();
		
		++ count;

		Long time = l.getTime();
		// Only the first write sets it; later calls leave it unchanged.
		if (firstmoment == null) {
			firstmoment = time;
		}
		
		writeLocation(data);
	}

	public void close() throws IOException {
		// open may have created no writer.
		if (writer == null) return;
		// Flushes before closing so that buffered bytes reach the file; closes even if that fails.
		try {
			writer.flush();
		} finally {
			writer.close();
		}
	}

	public String getPrimaryFileName() {
		return cfg.getFileName(type);
	}
	
	public String[] getFileNames() {
		return new String[]{getPrimaryFileName()};
	}

	static long round(BigDecimal val) {
		// Rounds half up: 2.5 gives 3, -2.5 gives -2 and -2.7 gives -3.
		return val.add(_05).setScale(0, RoundingMode.FLOOR).longValue();
	}
	
	/**
	 * Scales and then rounds half up: 1.3 times 5 is 6.5, giving 7.
	 */
	static long multiplyAndRound(BigDecimal val, BigDecimal multiplicant) {
		return round(val.multiply(multiplicant));
	}
	
}
