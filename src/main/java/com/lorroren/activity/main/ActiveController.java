/*
 * Shows the running track on the active screen. The constructor fills InitialData from the unit
 * settings. Each track change copies speed, averages, distance, direction, position and elapsed
 * time into data and renders it. Activation starts a refresher aligned to whole seconds and, if
 * gps_use_nmea is set, an NMEA watch that may show the wrong-system dialog once. Deactivation
 * undoes both before the base deactivation runs.
 */
package com.lorroren.activity.main;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.lorroren.cfg.IGSystem;
import com.lorroren.cfg.Setting;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.LocationSource;
import com.lorroren.location.source.NMEALocationSource;
import com.lorroren.location.stats.TrackInfo;
import com.lorroren.location.stats.TrackStats;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;

/**
 * Controller of a running track: shows the newest fix and the stats after the start signal.
 */
public class ActiveController extends Controller<InitialData> implements GpsStatus.NmeaListener {
	protected final Bundle settings;
	/**
	 * The refresher ticks, the delayed system check and, on N and later, the NMEA messages all run
	 * on the main looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ControllerRefresher timeRefresher;

	/** satellite systems seen in the NMEA RMC sentences since activation */
	private final Set<IGSystem> foundSystems = EnumSet.noneOf(IGSystem.class);
	/**
	 * The delayed check reads these flags, and the NMEA callbacks and deactivation set them.
	 */
	private volatile boolean selectedFound;
	private volatile boolean watchingNmea;
	/**
	 * Typed as Object so that the field does not name the N-and-later interface. The same instance
	 * must be passed to removeNmeaListener.
	 */
	private Object nmeaListener;

	public ActiveController(LorroRenActivity activity, Bundle settings) {
		this(activity, ScreenLayout.active, settings);
	}

	protected ActiveController(LorroRenActivity activity, ScreenLayout layout, Bundle settings) {
		super(activity, layout);
		this.settings = settings;
		data = new InitialData(Setting.gps_speed_units.read(settings), Setting.gps_distance_units.read(settings),
				Setting.gps_use_doppler_speed.read(settings));
	}

	@Override
	protected boolean keepScreenOn() {
		return Setting.gps_screen_on.read(settings);
	}

	@Override
	@JavascriptInterface
	public boolean onActivate() {
		// The base returns false when another controller has taken over while this page loaded. In
		// that case no refresher or listener is started.
		if (!super.onActivate())
			return false;
		long moment = System.currentTimeMillis();
		// Rounds up to the next whole second, so ticks fall on second boundaries. For example,
		// 12345678 ms gets 322 added, giving 12346000. A moment already on a boundary gets a full
		// 1000 added.
		moment += (1000 - moment % 1000);
		timeRefresher = new ControllerRefresher(this, handler, moment);
		timeRefresher.startRefreshing();
		if (Setting.gps_use_nmea.read(settings))
			watchNmea();
		return true;
	}

	@Override
	protected void onDeactivate() {
		if (timeRefresher != null)
			timeRefresher.stopRefreshing();
		timeRefresher = null;
		// Listeners are removed only if they were added, and the flag is cleared first so that the
		// pending delayed check does nothing.
		if (watchingNmea) {
			watchingNmea = false;
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			// Removal takes the same API branch that watchNmea took when adding.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				lm.removeNmeaListener((OnNmeaMessageListener) nmeaListener);
			else
				lm.removeNmeaListener(this);
		}
		super.onDeactivate();
	}

	/**
	 * Watches the NMEA RMC sentences: when by the first-fix delay none came from the selected system
	 * but some came from others, the wrong-system dialog is shown once.
	 */
	private void watchNmea() {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			nmeaListener = new OnNmeaMessageListener() {
				@Override
				public void onNmeaMessage(String message, long timestamp) {
					onNmeaReceived(timestamp, message);
				}
			};
			lm.addNmeaListener((OnNmeaMessageListener) nmeaListener, handler);
		} else {
			lm.addNmeaListener(this);
		}
		watchingNmea = true;
		// The system is read once here, and the dialog reports this value even if the setting
		// changes later.
		final IGSystem selected = Setting.gps_igs_system.read(settings);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The runnable is posted once per watch, so the check runs once, after the
				// first-fix delay.
				if (watchingNmea && !selectedFound && !foundSystems.isEmpty())
					activity.showWrongIGSDialog(selected, EnumSet.copyOf(foundSystems));
			}
		}, Setting.gps_firstfix_delay.read(settings));
	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		NMEALocationSource.Sentence s = NMEALocationSource.Sentence.get(nmea);
		// Unparsed sentences and sentences other than RMC are ignored.
		if (s == null || !s.isRMC())
			return;
		IGSystem selected = Setting.gps_igs_system.read(settings);
		if (s.inSystem(selected)) {
			selectedFound = true;
		} else {
			// A sentence may match several systems, and each match is recorded.
			for (IGSystem system : IGSystem.values())
				if (s.inSystem(system))
					foundSystems.add(system);
		}
	}

	@Override
	public void onTrackChange(TrackInfo track, Bundle settings) {
		LocationData ld = track.getLocationData();
		LocationGPS location = ld.getLocation();
		// Without a fix, data keeps its values and nothing is rendered.
		if (location == null)
			return;
		// When Doppler is off, speed and bearing come from this earlier fix of at least good
		// accuracy.
		LocationGPS previous = ld.getPrevious(AccuracyLevel.good);
		boolean doppler = Setting.gps_use_doppler_speed.read(settings);
		TrackStats stats = track.getStatsAfterStartSignal();

		// A null speed, from a fix without speed or from the computation, leaves the last shown
		// speed in place.
		BigDecimal speed = doppler ? (location.hasSpeed() ? location.getSpeed() : null)
				: LocationSource.speed.get(location, previous);
		if (speed != null)
			data.setSpeed(speed.floatValue());
		data.setAvgSpeed((doppler ? stats.getAvgGPSSpeed() : stats.getAvgSpeed()).floatValue());
		data.setMaxSpeed((doppler ? stats.getMaxGpsSpeed() : stats.getMaxSpeed()).floatValue());
		data.setDistance(stats.getDistance().doubleValue());
		BigDecimal direction = doppler ? (location.hasBearing() ? location.getBearing() : null)
				: LocationSource.bearing.get(location, previous);
		if (direction != null)
			data.setDirection(direction.floatValue());
		data.setLatitude(location.getLatitude().doubleValue());
		data.setLongitude(location.getLongitude().doubleValue());
		// Time counts from the start signal if one is set (positive), otherwise from the track
		// start.
		long from = track.getStartSignal() > 0 ? track.getStartSignal() : track.getStarted();
		// Clamped at zero, then converted to seconds. For example, 3725000 ms gives 3725 s, which
		// splits into parts 1, 2 and 5, each formatted by momentformat.
		long time = Math.max(0, location.getTime() - from) / 1000;
		data.trackTime = InitialData.momentformat.format(time / 3600) + ":" + InitialData.momentformat.format(time / 60 % 60)
				+ ":" + InitialData.momentformat.format(time % 60);
		render();
	}
}
