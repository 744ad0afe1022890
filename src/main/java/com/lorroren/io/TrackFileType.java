package com.lorroren.io;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The files of one track, each named from the track's launch time in its own subfolder.
 */
public enum TrackFileType {
	report(SubFolder.reports, "'.html'"),
	info(SubFolder.json, "'_info.json'"),
	data(SubFolder.json, "'_data.json'"),
	gpx10(SubFolder.gpx, "'_10.gpx'"),
	gpx11(SubFolder.gpx, "'_11.gpx'"),
	kml21(SubFolder.kml21, "'.kml'"),
	kml21_locations(SubFolder.kml21, "'_locations.kml'"),
	kml22(SubFolder.kml22, "'_22.kml'"),
	kml22_coord(SubFolder.kml22, "'_coord.kml'"),
	kml22_locations(SubFolder.kml22, "'_locations22.kml'"),
	kml22_speed(SubFolder.kml22, "'_speed.kml'"),
	nmea(SubFolder.nmea, "'.nmea'"),
	sbp(SubFolder.sbp, "'.sbp'"),
	sbn(SubFolder.sbn, "'.sbn'"),
	;

	private final SubFolder subfolder;
	private final String suffix;

	TrackFileType(SubFolder subfolder, String suffix) {
		this.subfolder = subfolder;
		this.suffix = suffix;
	}

	public SubFolder getSubfolder() {
		return subfolder;
	}

	/**
	 * The date part comes first and the literal suffix must follow it, so a name such as the
	 * report's zip ("..._HH-mm-ss.zip") does not parse back as a report.
	 */
	public DateFormat getNameFormat() {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss" + suffix);
	}
}
