/*
 * Builds TrackInfo from good fixes one second apart along the equator and checks the whole-track
 * stats, the stats limited by the minimum speed given, and those from the start signal. It also
 * checks the best runs that toJSON reports, including after a Parcel round trip. Each step's
 * distance is set equal to the speed of the fix it ends on.
 */
package com.lorroren.location.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Parcel;

import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.LocationSource;

import org.json.JSONArray;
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
	/**
	 * Degrees of longitude per metre on the equator.
	 */
	static final double METRE = 1 / 111319.49;

	/** Feeds good fixes at the given speeds (m/s), each one the distance covered since the last. */
	static TrackInfo track(long startSignal, double minSpeed, double... speeds) {
		TrackInfo info = new TrackInfo(startSignal, new BigDecimal(minSpeed));
		double east = 0;
		for (int i = 0; i < speeds.length; i++) {
			// The first fix sits at 0 m; each later one is speeds[i] metres further on.
			east += i == 0 ? 0 : speeds[i];
			info.onLocationChanged(fix(T0 + i * 1000L, east, speeds[i]));
		}
		return info;
	}

	/** A good fix the given metres east of 10 E on the equator. */
	static LocationGPS fix(long time, double east, double speed) {
		LocationGPS l = new LocationGPS();
		l.setTime(time);
		l.setLatitude(BigDecimal.ZERO);
		l.setLongitude(new BigDecimal(10 + east * METRE));
		l.setSpeed(new BigDecimal(speed));
		LocationSource.accuracy.set(AccuracyLevel.good, l);
		return l;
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
		// The new signal falls on the last fix, leaving nothing after it.
		info.updateStartSignal(T0 + 4000);
		assertEquals(0, info.getStatsAfterStartSignal().getDistance().doubleValue(), 0);
		assertEquals(0, info.getStatsInMotionAfterStartSignal().getDuration());
	}

	@Test
	public void bestRunsFindTheFastest100MetresAndTwoSeconds() throws Exception {
		double[] speeds = new double[30];
		// 18 fixes at 4 m/s, then 12 steps at 10 m/s that cover 120 m, room for a whole 100 m run
		// at 10 m/s.
		for (int i = 0; i < speeds.length; i++)
			speeds[i] = i < 18 ? 4 : 10;
		JSONObject info = new JSONObject(track(0, 5, speeds).toJSON());
		assertEquals(10, info.getJSONArray("d100m").getJSONObject(0).getDouble("avgSpeed"), 0.1);
		assertEquals(10, info.getJSONArray("t2s").getJSONObject(0).getDouble("avgSpeed"), 0.1);
		assertEquals(10, info.getJSONArray("gps_t2s").getJSONObject(0).getDouble("avgGPSSpeed"), 0);
	}

	@Test
	public void aWindowLongerThanItNeedsTakesNoPlaceInTheBestRuns() throws Exception {
		TrackInfo info = new TrackInfo(0, new BigDecimal(5));
		// two seconds at 10 m/s, then 4 m in a gap of 4 s
		long[] seconds = { 0, 1, 2, 6 };
		double[] east = { 0, 10, 20, 24 };
		// 0-2 s covers 20 m at 10 m/s, and 2-6 s covers 4 m at 1 m/s.
		for (int i = 0; i < seconds.length; i++)
			info.onLocationChanged(fix(T0 + seconds[i] * 1000, east[i], i < 3 ? 10 : 1));
		JSONArray t2s = new JSONObject(info.toJSON()).getJSONArray("t2s");
		assertEquals("0-2 s and 2-6 s, not 1-6 s", 2, t2s.length());
	}

	@Test
	public void aRestoredTrackGoesOnFindingBestRuns() throws Exception {
		Parcel parcel = Parcel.obtain();
		track(0, 5, 4, 4, 4).writeToParcel(parcel, 0);
		// Rewinds so reading starts where writing began.
		parcel.setDataPosition(0);
		TrackInfo info = TrackInfo.CREATOR.createFromParcel(parcel);
		for (int i = 3; i < 6; i++)
			info.onLocationChanged(fix(T0 + i * 1000L, 8 + (i - 2) * 10, 10));
		assertEquals(10, new JSONObject(info.toJSON()).getJSONArray("t2s").getJSONObject(0).getDouble("avgSpeed"), 0.1);
	}
}
