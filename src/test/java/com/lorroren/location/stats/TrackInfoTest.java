package com.lorroren.location.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.LocationSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/**
 * The figures of a known track: a fix a second along the equator, eastwards.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	static final long T0 = 1_700_000_000_000L;
	static final double METRE = 1 / 111319.49;

	/** Feeds good fixes at the given speeds (m/s), each one the distance covered since the last. */
	static TrackInfo track(long startSignal, double minSpeed, double... speeds) {
		TrackInfo info = new TrackInfo(startSignal, new BigDecimal(minSpeed));
		double east = 0;
		for (int i = 0; i < speeds.length; i++) {
			east += i == 0 ? 0 : speeds[i];
			LocationGPS l = new LocationGPS();
			l.setTime(T0 + i * 1000L);
			l.setLatitude(BigDecimal.ZERO);
			l.setLongitude(new BigDecimal(10 + east * METRE));
			l.setSpeed(new BigDecimal(speeds[i]));
			LocationSource.accuracy.set(AccuracyLevel.good, l);
			info.onLocationChanged(l);
		}
		return info;
	}

	@Test
	public void statsSplitIntoMotionAndAfterTheStartSignal() {
		// 5 s at 2 m/s, then 5 s at 8 m/s; the start signal at the sixth fix
		TrackInfo info = track(T0 + 5000, 5, 2, 2, 2, 2, 2, 2, 8, 8, 8, 8, 8);
		TrackStats all = info.getStats();
		assertEquals(50, all.getDistance().doubleValue(), 0.2);
		assertEquals(10000, all.getDuration());
		assertEquals(5, all.getAvgSpeed().doubleValue(), 0.02);
		assertEquals(8, all.getMaxSpeed().doubleValue(), 0.05);
		assertEquals(8, all.getMaxGpsSpeed().doubleValue(), 0);

		TrackStats motion = info.getStatsInMotion();
		assertEquals(40, motion.getDistance().doubleValue(), 0.2);
		assertEquals(5000, motion.getDuration());

		TrackStats afterStart = info.getStatsAfterStartSignal();
		assertEquals(T0 + 5000, afterStart.getStarted());
		assertEquals(42, afterStart.getDistance().doubleValue(), 0.2);

		assertFalse("no fix reaches 9 m/s", track(0, 9, 2, 8, 8).getStatsInMotion().isActual());
	}

	@Test
	public void startSignalChangeRestartsTheStatsAfterIt() {
		TrackInfo info = track(T0, 5, 2, 2, 2, 8, 8);
		info.updateStartSignal(T0 + 4000);
		assertEquals(0, info.getStatsAfterStartSignal().getDistance().doubleValue(), 0);
		assertEquals(0, info.getStatsInMotionAfterStartSignal().getDuration());
	}

	@Test
	public void bestRunsFindTheFastest100MetresAndTwoSeconds() throws Exception {
		double[] speeds = new double[30];
		for (int i = 0; i < speeds.length; i++)
			speeds[i] = i < 18 ? 4 : 10;
		JSONObject info = new JSONObject(track(0, 5, speeds).toJSON());
		assertEquals(10, info.getJSONArray("d100m").getJSONObject(0).getDouble("avgSpeed"), 0.1);
		assertEquals(10, info.getJSONArray("t2s").getJSONObject(0).getDouble("avgSpeed"), 0.1);
		assertEquals(10, info.getJSONArray("gps_t2s").getJSONObject(0).getDouble("avgGPSSpeed"), 0);
	}
}
