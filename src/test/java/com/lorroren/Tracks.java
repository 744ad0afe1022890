package com.lorroren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.lorroren.cfg.Setting;
import com.lorroren.location.stats.TrackInfo;
import com.lorroren.service.LorroRenService;
import com.lorroren.service.LorroRenServiceListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a track folder, NMEA sentences and fixes for the LocationManager shadow, and a
 * listener that waits for the service's callbacks.
 */
public class Tracks implements LorroRenServiceListener {
	public final CountDownLatch started = new CountDownLatch(1);
	public final CountDownLatch stopped = new CountDownLatch(1);
	public final CountDownLatch startSignal = new CountDownLatch(1);
	public volatile TrackInfo info;

	/** A fresh, empty gps_files_folder. */
	public static File home() throws Exception {
		File home = Files.createTempDirectory("lorroren").toFile();
		Setting.gps_files_folder.write(home.getAbsolutePath());
		return home;
	}

	public static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The sentence with its checksum. */
	public static String nmea(String body) {
		int sum = 0;
		for (char c : body.toCharArray())
			sum ^= c;
		return String.format("$%s*%02X", body, sum);
	}

	static String time(long ms, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	static String lat(double d) {
		return String.format(Locale.US, "%02d%07.4f,%s", (int) Math.abs(d), (Math.abs(d) % 1) * 60, d < 0 ? "S" : "N");
	}

	static String lon(double d) {
		return String.format(Locale.US, "%03d%07.4f,%s", (int) Math.abs(d), (Math.abs(d) % 1) * 60, d < 0 ? "W" : "E");
	}

	/** GGA, GSA and RMC of one GPS epoch: 8 satellites, HDOP 1.0, speed in knots, course 90. */
	public static String[] epoch(long ms, double latitude, double longitude, double knots) {
		String t = time(ms, "HHmmss.SSS");
		return new String[] {
				nmea("GPGGA," + t + "," + lat(latitude) + "," + lon(longitude) + ",1,08,1.0,12.0,M,0.0,M,,"),
				nmea("GPGSA,A,3,01,02,03,04,05,06,07,08,,,,,1.8,1.0,1.5"),
				nmea("GPRMC," + t + ",A," + lat(latitude) + "," + lon(longitude) + "," + knots + ",90.0,"
						+ time(ms, "ddMMyy") + ",,,A") };
	}

	/** Sends one epoch a second, moving east at 5 m/s from 0.5 N 10.0 E. */
	public static void sendNmeaTrack(long from, int seconds) {
		for (int i = 0; i < seconds; i++) {
			for (String line : epoch(from + i * 1000L, 0.5, 10.0 + i * 5 / 111319.49, 5 * 1.9438445))
				shadowOf(locationManager()).simulateNmeaMessage(line, from + i * 1000L);
			idle();
		}
	}

	/** The same track as fixes of the GPS provider. */
	public static void sendGpsTrack(long from, int seconds) {
		for (int i = 0; i < seconds; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setTime(from + i * 1000L);
			l.setLatitude(0.5);
			l.setLongitude(10.0 + i * 5 / 111319.49);
			l.setAltitude(12);
			l.setSpeed(5);
			l.setBearing(90);
			l.setAccuracy(4);
			shadowOf(locationManager()).simulateLocation(l);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void await(CountDownLatch latch) throws InterruptedException {
		for (int i = 0; i < 500 && latch.getCount() > 0; i++) {
			idle();
			latch.await(10, TimeUnit.MILLISECONDS);
		}
		assertTrue("the service did not answer", latch.getCount() == 0);
	}

	/** Moves the clock in steps of 100 ms, letting every looper run what falls due. */
	public static void advance(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			idle();
			Thread.sleep(10);
		}
	}

	/** Waits until the condition holds: the service calls back on its own thread. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue("the app did not get there", condition.getAsBoolean());
	}

	/** Records a GPS track of the given seconds from the launch moment, as the service does. */
	public static void record(long launched, int seconds) throws InterruptedException {
		Setting.gps_use_nmea.write(false);
		Setting.gps_filter_firstfix.write(false);
		Setting.gps_filter_sat.write(false);
		Setting.sp_enabled.write(false);
		LorroRenService service = org.robolectric.Robolectric.buildService(LorroRenService.class).create().get();
		Tracks track = new Tracks();
		track.start(service, launched);
		sendGpsTrack(launched, seconds);
		track.stop(service);
	}

	/** Starts a track with the stored settings and waits until the service runs it. */
	public Bundle start(LorroRenService service, long launched) throws InterruptedException {
		Setting.state_launched.write(launched);
		Bundle settings = Setting.settings2Bundle();
		service.addListener(this);
		service.start(settings);
		await(started);
		return settings;
	}

	public void stop(LorroRenService service) throws InterruptedException {
		service.stop();
		await(stopped);
	}

	@Override
	public void onStartTrack(TrackInfo info, Bundle settings) {
		this.info = info;
		started.countDown();
	}

	@Override
	public void onStartSignal(TrackInfo info, Bundle settings) {
		startSignal.countDown();
	}

	@Override
	public void onStartSignalChange(TrackInfo info, Bundle settings) {
	}

	@Override
	public void onTrackChange(TrackInfo info, Bundle settings) {
	}

	@Override
	public void onTrackStop(TrackInfo info, Bundle settings) {
		stopped.countDown();
	}
}
