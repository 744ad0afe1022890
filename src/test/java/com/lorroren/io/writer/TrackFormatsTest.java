/*
 * Writes one short track in each GPSFormat through TrackOutput and inspects the file. The XML
 * formats are parsed with a namespace-aware DOM, and the binary SBP and SBN files are checked by
 * size and record framing. The first of the five fixes is marked bad, so a count of FIXES - 1
 * shows a format leaving the bad fix out, and a count built on FIXES shows it keeping it.
 */
package com.lorroren.io.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorroren.Tracks;
import com.lorroren.cfg.Setting;
import com.lorroren.io.GPSFormat;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.LocationSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Each track format writes a file that parses as what it claims to be.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackFormatsTest {
	static final int FIXES = 5;

	/**
	 * Each call opens a fresh output for the same root and start time and writes the whole
	 * LocationData after every fix; close runs before the primary file is read back.
	 */
	static File write(GPSFormat format) throws Exception {
		File home = Tracks.home();
		Bundle settings = Setting.settings2Bundle();
		TrackOutput<?> out = format.createOutput(new TrackFilesCfg(home.getAbsolutePath(), 1_700_000_000_000L), settings);
		out.open();
		LocationData data = new LocationData();
		for (int i = 0; i < FIXES; i++) {
			LocationGPS l = new LocationGPS();
			l.setTime(1_700_000_000_000L + i * 1000L);
			l.setLatitude(new BigDecimal("0.5"));
			// Longitude moves 0.0001 degree a second, about 11 m here.
			l.setLongitude(new BigDecimal(10 + i * 0.0001));
			l.setAltitude(new BigDecimal(3));
			l.setSpeed(new BigDecimal(5));
			l.setBearing(new BigDecimal(90));
			LocationSource.accuracy.set(i == 0 ? AccuracyLevel.bad : AccuracyLevel.good, l);
			data.onLocationChanged(l);
			out.write(data);
		}
		out.close();
		return new File(out.getPrimaryFileName());
	}

	static Document xml(GPSFormat format) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getNamespaceURI, getLocalName and getElementsByTagNameNS
		// would not return the namespaces checked below.
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(write(format));
	}

	@Test
	public void gpxHoldsTheGoodFixes() throws Exception {
		Document gpx10 = xml(GPSFormat.GPX);
		assertEquals("http://www.topografix.com/GPX/1/0", gpx10.getDocumentElement().getNamespaceURI());
		assertEquals(FIXES - 1, gpx10.getElementsByTagName("trkpt").getLength());
		assertEquals(FIXES - 1, gpx10.getElementsByTagName("speed").getLength());
		Document gpx11 = xml(GPSFormat.GPX11);
		assertEquals("1.1", gpx11.getDocumentElement().getAttribute("version"));
		assertEquals(0, gpx11.getElementsByTagName("speed").getLength());
	}

	@Test
	public void kmlHoldsTheLineAndAPlacemarkPerFix() throws Exception {
		Document kml21 = xml(GPSFormat.KML21);
		assertEquals("kml", kml21.getDocumentElement().getLocalName());
		assertEquals(1 + FIXES, kml21.getElementsByTagName("Placemark").getLength());
		Document kml22 = xml(GPSFormat.KML22);
		assertEquals(FIXES - 1, kml22.getElementsByTagNameNS("http://www.google.com/kml/ext/2.2", "coord").getLength());
	}

	@Test
	public void sbpAndSbnAreWholeRecords() throws Exception {
		byte[] sbp = Files.readAllBytes(write(GPSFormat.SBP).toPath());
		// A 64-byte header plus one 32-byte record for each of the five fixes, the bad one
		// included: 64 + 160 = 224 bytes.
		assertEquals(64 + 32 * FIXES, sbp.length);
		byte[] sbn = Files.readAllBytes(write(GPSFormat.SBN).toPath());
		int records = 0;
		// Walks the records one by one: two start bytes, a two-byte big-endian payload length, the
		// payload and two more bytes, then two end bytes; a wrong length moves the next check onto
		// the wrong bytes, and that check fails.
		for (int pos = 0; pos < sbn.length; records++) {
			assertEquals(0xa0a2, (sbn[pos] & 0xff) << 8 | (sbn[pos + 1] & 0xff));
			int size = (sbn[pos + 2] & 0xff) << 8 | (sbn[pos + 3] & 0xff);
			pos += 4 + size + 2;
			assertEquals(0xb0b3, (sbn[pos] & 0xff) << 8 | (sbn[pos + 1] & 0xff));
			pos += 2;
		}
		assertTrue(records == 1 + FIXES);
	}

	@Test
	public void sbpHeadingIsZeroWithoutABearing() {
		LocationGPS l = new LocationGPS();
		l.setTime(1_700_000_000_000L);
		l.setLatitude(new BigDecimal("0.5"));
		l.setLongitude(new BigDecimal(10));
		l.setSpeed(new BigDecimal(5));
		byte[] record = SBPRecord.createLocationRecord(l).getBytes();
		// No bearing is set, so the two bytes read at offsets 26 and 27 must both be zero.
		assertEquals(0, record[26] | record[27]);
	}
}
