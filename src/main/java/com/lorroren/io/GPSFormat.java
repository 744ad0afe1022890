/*
 * Lists the track export formats, each with a display label, a TrackFileType and a MIME type.
 * createOutput maps each constant to its own writer class, built from the track-file configuration
 * and a settings Bundle.
 */
package com.lorroren.io;

import android.os.Bundle;

import com.lorroren.io.writer.GPX10Writer;
import com.lorroren.io.writer.GPX11Writer;
import com.lorroren.io.writer.KML21Writer;
import com.lorroren.io.writer.KML22Writer;
import com.lorroren.io.writer.SBNWriter;
import com.lorroren.io.writer.SBPWriter;
import com.lorroren.io.writer.TrackOutput;

import java.io.IOException;

public enum GPSFormat {
	GPX("GPX 1.0", TrackFileType.gpx10, "application/gpx+xml"),
	GPX11("GPX 1.1", TrackFileType.gpx11, "application/gpx+xml"),
	KML21("KML 2.1", TrackFileType.kml21, "application/vnd.google-earth.kml+xml"),
	KML22("KML 2.2", TrackFileType.kml22, "application/vnd.google-earth.kml+xml"),
	/**
	 * The binary formats use the generic octet-stream type, while both KML versions share one KML
	 * type.
	 */
	SBP("SBP", TrackFileType.sbp, "application/octet-stream"),
	SBN("SBN", TrackFileType.sbn, "application/octet-stream"),
	;
	private TrackFileType type;
	private String displayName;
	private String mime;
	
	public String getMime() { return mime; }

	public TrackFileType getType() { return type; }


	GPSFormat(TrackFileType type, String mime) { 
		this.type = type;
		this.displayName = this.name();
		this.mime = mime;
	}

	GPSFormat(String name, TrackFileType type, String mime) {
		this.type = type;
		this.displayName = name;
		this.mime = mime;
	}

	public String getDisplayName() { return displayName; }

	public TrackOutput<?> createOutput(TrackFilesCfg cfg, Bundle settings) throws IOException {
		TrackOutput<?> output;
		// Each call builds a new writer; a writer constructor's IOException passes straight to the
		// caller.
		switch (this) {
			case GPX:
				output = new GPX10Writer(cfg, settings);
				break;
			case GPX11:
				output = new GPX11Writer(cfg, settings);
				break;
			case KML21:
				output = new KML21Writer(cfg, settings);
				break;
			case KML22:
				output = new KML22Writer(cfg, settings);
				break;
			case SBP:
				output = new SBPWriter(cfg, settings);
				break;
			case SBN:
				output = new SBNWriter(cfg, settings);
				break;
			default:
				output = null;
				break;
		}
		return output;
	}
}
