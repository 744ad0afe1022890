/*
 * Builds a TrackFilesCfg for one root and start time and checks that every TrackFileType maps to a
 * distinct path inside its own subfolder. It also checks that the report name format turns a time
 * back into the same milliseconds and rejects other names found among the reports.
 */
package com.lorroren.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

/**
 * Each file of a track has its own path, and the report names parse back to the track's time.
 */
public class TrackFilesCfgTest {

	@Test
	public void eachTypeHasItsOwnPathUnderItsSubfolder() {
		TrackFilesCfg cfg = new TrackFilesCfg("/home/tracks", 1_700_000_000_000L);
		Set<String> paths = new HashSet<String>();
		for (TrackFileType type : TrackFileType.values()) {
			String path = cfg.getFileName(type);
			assertTrue(path, path.startsWith("/home/tracks/" + type.getSubfolder().name() + "/"));
			paths.add(path);
		}
		// The set drops duplicates, so its size equals the number of types only when no two types
		// share a path.
		assertEquals(TrackFileType.values().length, paths.size());
		assertTrue(cfg.getFileName(TrackFileType.gpx11).endsWith(".gpx"));
		assertTrue(cfg.getFileName(TrackFileType.kml22).endsWith(".kml"));
	}

	@Test
	public void reportNamesParseBackAndNothingElseInReportsDoes() throws ParseException {
		DateFormat f = TrackFileType.report.getNameFormat();
		long time = 1_700_000_000_000L;
		String name = f.format(time);
		assertEquals(time, f.parse(name).getTime());
		// Keeps the report's stem and changes only the extension, so the rejection must come from
		// the extension alone.
		String zip = name.substring(0, name.lastIndexOf('.')) + ".zip";
		for (String other : new String[] { zip, "favicon.ico", "resources" }) {
			try {
				f.parse(other);
				fail(other + " parsed as a report");
			} catch (ParseException expected) {
			}
		}
	}
}
