/*
 * Feeds NMEA sentences, or hand-built fixes, into NMEALocationSource and collects each reported
 * fix in fixes, then checks the parsed values and the AccuracyLevel the filters assign. The
 * filters read their thresholds from the Bundle given at construction, so settings are written
 * before settings2Bundle is taken. Tracks.epoch gives one second's sentences with the RMC third;
 * sending that alone reuses the GSA already received.
 */
package com.lorroren.location.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorroren.Tracks;
import com.lorroren.cfg.IGSystem;
import com.lorroren.cfg.Setting;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.LocationGPSListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * NMEA parsing and the accuracy filters that decide which fixes count.
 */
@RunWith(RobolectricTestRunner.class)
public class NMEALocationSourceTest {
	static final long T0 = 1_700_000_000_000L;
	final List<LocationGPS> fixes = new ArrayList<LocationGPS>();

	NMEALocationSource source(Bundle settings) {
		NMEALocationSource s = new NMEALocationSource(RuntimeEnvironment.getApplication(), settings);
		s.startListening(new LocationGPSListener() {
			@Override
			public void onLocationChanged(LocationGPS location) {
				fixes.add(location);
			}
		});
		return s;
	}

	/** The stored settings with the first-fix delay off. */
	static Bundle settings() {
		// Written before the snapshot, since the source sees only the bundle.
		Setting.gps_filter_firstfix.write(false);
		return Setting.settings2Bundle();
	}

	void send(NMEALocationSource s, String... lines) {
		for (String line : lines)
			s.onNmeaReceived(0, line);
	}

	void sendTrack(NMEALocationSource s, double... knots) {
		// Each fix lies 5 m further east at 111319.49 m a degree, and 9.72 knots is about 5.0 m/s,
		// so position and reported speed agree.
		for (int i = 0; i < knots.length; i++)
			send(s, Tracks.epoch(T0 + i * 1000L, 0.5, 10 + i * 5 / 111319.49, knots[i]));
	}

	AccuracyLevel level(int i) {
		return LocationSource.accuracy.get(fixes.get(i));
	}

	@Test
	public void checksumIsTheXorBetweenDollarAndStar() {
		assertTrue(NMEALocationSource.checkIntegrity(Tracks.nmea("GPGSA,A,3,01,,,,,,,,,,,,1.8,1.0,1.5")));
		// The two hex digits after the star are the XOR of every character between the dollar and
		// the star; changing the last digit or dropping the star fails the check.
		assertTrue(NMEALocationSource.checkIntegrity("$GPGLL,4916.45,N,12311.12,W,225444,A*31"));
		assertFalse(NMEALocationSource.checkIntegrity("$GPGLL,4916.45,N,12311.12,W,225444,A*32"));
		assertFalse(NMEALocationSource.checkIntegrity("$GPGLL,4916.45,N,12311.12,W,225444,A"));
	}

	@Test
	public void epochBecomesOneFixWithPositionTimeSpeedDopAndSatellites() {
		NMEALocationSource s = source(settings());
		send(s, Tracks.epoch(T0, -37.5, -122.25, 10));
		send(s, Tracks.nmea("GPRMC,221321.000,V,,,,,,,141123,,,N"));
		assertEquals("a void RMC gives no fix", 1, fixes.size());
		LocationGPS l = fixes.get(0);
		assertEquals(T0, l.getTime());
		assertEquals(-37.5, l.getLatitude().doubleValue(), 1e-9);
		assertEquals(-122.25, l.getLongitude().doubleValue(), 1e-9);
		// 10 knots × 0.514444 = 5.144444 m/s.
		assertEquals(5.144444, l.getSpeed().doubleValue(), 1e-6);
		assertEquals(90, l.getBearing().doubleValue(), 0);
		assertEquals(12, l.getAltitude().doubleValue(), 0);
		assertEquals(1.0, NMEALocationSource.hdop.get(l).doubleValue(), 0);
		assertEquals(1.8, NMEALocationSource.pdop.get(l).doubleValue(), 0);
		assertEquals(8, (int) LocationSource.sattelites.get(l));
		assertEquals("3d", NMEALocationSource.fix.get(l));
	}

	@Test
	public void mixedSystemMergesGpsAndGlonassGsa() {
		Setting.gps_igs_system.write(IGSystem.Mixed);
		NMEALocationSource s = source(settings());
		String rmc = Tracks.epoch(T0, 0.5, 10, 1)[2];
		send(s, Tracks.nmea("GPGSA,A,3,01,02,03,04,,,,,,,,,2.0,1.2,1.6"),
				Tracks.nmea("GLGSA,A,3,65,66,67,,,,,,,,,,2.5,0.9,2.1"),
				Tracks.nmea(rmc.substring(1, rmc.indexOf('*')).replace("GPRMC", "GNRMC")));
		LocationGPS l = fixes.get(0);
		// Satellites add up, 4 from GPS and 3 from GLONASS, while each DOP keeps the larger value:
		// HDOP 1.2 over 0.9, PDOP 2.5 over 2.0.
		assertEquals(7, (int) LocationSource.sattelites.get(l));
		assertEquals(1.2, NMEALocationSource.hdop.get(l).doubleValue(), 0);
		assertEquals(2.5, NMEALocationSource.pdop.get(l).doubleValue(), 0);
	}

	@Test
	public void steadyTrackTurnsGoodOnceAccelerationIsKnown() {
		NMEALocationSource s = source(settings());
		sendTrack(s, 9.72, 9.72, 9.72, 9.72);
		assertEquals("no computed speed yet", AccuracyLevel.unknown, level(0));
		assertEquals("no acceleration yet", AccuracyLevel.stable, level(1));
		assertEquals(AccuracyLevel.good, level(2));
		assertEquals(AccuracyLevel.good, level(3));
	}

	@Test
	public void fixesWithinOneSecondKeepTheirOwnTwoStepSpeed() {
		// These hand-built fixes carry no satellite count, so the satellite filter is off and only
		// the speed checks apply.
		Setting.gps_filter_sat.write(false);
		NMEALocationSource s = source(settings());
		// 5 m/s, then 9.5 m/s, at 5 Hz; the receiver reports 6 then 5 m/s
		double[][] metresAndSpeeds = { { 0, 5 }, { 1, 6 }, { 2.9, 5 } };
		for (int i = 0; i < 3; i++) {
			LocationGPS l = new LocationGPS();
			l.setTime(T0 + i * 200L);
			l.setLatitude(new BigDecimal(0));
			l.setLongitude(new BigDecimal(10 + metresAndSpeeds[i][0] / 111319.49));
			l.setAltitude(new BigDecimal(3));
			l.setSpeed(new BigDecimal(metresAndSpeeds[i][1]));
			s.changeLocation(l);
		}
		assertTrue("2.9 m in 0.4 s agrees with the reported speeds", AccuracyLevel.bad != level(2));
	}

	@Test
	public void fixesBeforeTheFirstFixDelayAreBad() {
		Setting.gps_firstfix_delay.write(2000);
		Setting.gps_filter_firstfix.write(true);
		// Takes the bundle directly, since settings() would turn this filter off.
		NMEALocationSource s = source(Setting.settings2Bundle());
		sendTrack(s, 9.72, 9.72, 9.72, 9.72, 9.72);
		assertEquals(AccuracyLevel.bad, level(0));
		assertEquals(AccuracyLevel.bad, level(1));
		assertEquals(AccuracyLevel.good, level(4));
	}

	@Test
	public void highHdopOrFewSatellitesMakeAFixBad() {
		NMEALocationSource s = source(settings());
		sendTrack(s, 9.72, 9.72, 9.72);
		// Eight satellites but HDOP 6.0; the next fix is sent as an RMC alone, so it takes this
		// GSA's values.
		send(s, Tracks.nmea("GPGSA,A,3,01,02,03,04,05,06,07,08,,,,,9.0,6.0,5.0"));
		send(s, Tracks.epoch(T0 + 3000, 0.5, 10 + 15 / 111319.49, 9.72)[2]);
		assertEquals("HDOP 6 over 5", AccuracyLevel.bad, level(3));
		send(s, Tracks.nmea("GPGSA,A,3,01,02,03,04,,,,,,,,,1.8,1.0,1.5"));
		send(s, Tracks.epoch(T0 + 4000, 0.5, 10 + 20 / 111319.49, 9.72)[2]);
		assertEquals("4 satellites under 5", AccuracyLevel.bad, level(4));
	}

	@Test
	public void speedOverTheMaximumOrAJumpInSpeedMakeAFixBad() {
		NMEALocationSource s = source(settings());
		// 100 knots is about 51.4 m/s, and the last fix at 30 knots, about 15.4 m/s, follows one
		// at about 5 m/s; positions keep moving 5 m a second throughout.
		sendTrack(s, 9.72, 9.72, 9.72, 100, 9.72, 30);
		assertEquals("GPS speed 51 m/s over 45", AccuracyLevel.bad, level(3));
		assertEquals("GPS speed up by 10 m/s", AccuracyLevel.bad, level(5));
	}
}
