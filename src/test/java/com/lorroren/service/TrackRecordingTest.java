/*
 * Robolectric tests that record a track and then look for the files left under Tracks.home(),
 * named by TrackFilesCfg from that home path and the launch time. Two tests drive LorroRenService
 * by hand, calling start, sendNmeaTrack and stop in that order, and one goes through
 * Tracks.record. Each test writes its Setting values before recording starts.
 */
package com.lorroren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorroren.Tracks;
import com.lorroren.cfg.Setting;
import com.lorroren.io.GPSFormat;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * A track recorded end to end by the service as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest {

	/**
	 * Reads the whole file as UTF-8 text; a missing file makes it throw, which fails the test.
	 */
	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}

	@Test
	public void nmeaTrackLeavesReportTrackAndLog() throws Exception {
		File home = Tracks.home();
		// The first-fix filter is turned off here but left untouched in
		// trackWithoutGoodFixLeavesNoFiles.
		Setting.gps_filter_firstfix.write(false);
		Setting.gps_record_nmea.write(true);
		Setting.sp_enabled.write(false);
		LorroRenService service = Robolectric.buildService(LorroRenService.class).create().get();
		Tracks track = new Tracks();
		long launched = 1_700_000_000_000L;
		track.start(service, launched);
		Tracks.sendNmeaTrack(launched, 12);
		track.stop(service);

		TrackFilesCfg files = new TrackFilesCfg(home.getAbsolutePath(), launched);
		String report = read(files.getFileName(TrackFileType.report));
		assertTrue(report, report.contains("var info =") && report.contains("var data ="));
		String gpx = read(files.getFileName(TrackFileType.gpx10));
		assertTrue(gpx, gpx.contains("<trkpt lat=\".5\" lon=\"10.00009\">"));
		assertTrue(read(files.getFileName(TrackFileType.nmea)).contains("$GPRMC,"));
		assertTrue(track.info.getStats().isActual());
		// The delta of 1 accepts distances from 44 to 46.
		assertEquals(45, track.info.getStats().getDistance().doubleValue(), 1);
	}

	@Test
	public void gpsTrackLeavesTrackInChosenFormat() throws Exception {
		File home = Tracks.home();
		Setting.gps_track_format.write(GPSFormat.KML22);
		long launched = 1_700_000_100_000L;
		Tracks.record(launched, 12);

		TrackFilesCfg files = new TrackFilesCfg(home.getAbsolutePath(), launched);
		assertTrue(new File(files.getFileName(TrackFileType.report)).exists());
		String kml = read(files.getFileName(TrackFileType.kml22));
		// matches must cover the whole text, so (?s) lets the .* on either side span line breaks;
		// between them stand three space-separated decimals, each with an optional minus.
		assertTrue(kml, kml.matches("(?s).*<gx:coord>-?[\\d.]+ -?[\\d.]+ -?[\\d.]+</gx:coord>.*"));
		// Only the chosen KML22 track file is expected; the kml22_coord variant must not be
		// written.
		assertFalse(new File(files.getFileName(TrackFileType.kml22_coord)).exists());
	}

	@Test
	public void trackWithoutGoodFixLeavesNoFiles() throws Exception {
		// the first 30 s of fixes count as bad
		File home = Tracks.home();
		Setting.sp_enabled.write(false);
		LorroRenService service = Robolectric.buildService(LorroRenService.class).create().get();
		Tracks track = new Tracks();
		long launched = 1_700_000_200_000L;
		track.start(service, launched);
		Tracks.sendNmeaTrack(launched, 5);
		track.stop(service);

		TrackFilesCfg files = new TrackFilesCfg(home.getAbsolutePath(), launched);
		// The NMEA file is not in this list, so it is not checked.
		for (TrackFileType type : new TrackFileType[] { TrackFileType.report, TrackFileType.info, TrackFileType.data, TrackFileType.gpx10 })
			assertFalse(type.name(), new File(files.getFileName(type)).exists());
	}
}
