/*
 * Accumulates running statistics for a whole track from GPS locations and passes each location on
 * to a list of sub-trackers. onLocationChanged first feeds the fix into the shared LocationData
 * and takes one cached clone of it. It then updates the distance, duration and average speeds
 * inherited from TrackSection, and hands that same clone to every registered listener in
 * registration order. The listeners are six TrackStats, each filtering by a mix of accuracy,
 * start-signal and minimum-speed conditions, plus best-section and alpha trackers. Across a Parcel
 * only the totals, the two settings, the location state and the six TrackStats survive, while JSON
 * export lists every tracker under its field name.
 */
package com.lorroren.location.stats;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorroren.cfg.SpeedUnit;
import com.lorroren.io.writer.TrackWriter;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationDataListener;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.LocationGPSListener;
import com.lorroren.location.condition.AccuracyLevelCondition;
import com.lorroren.location.condition.MinGPSSpeedCondition;
import com.lorroren.location.condition.MinSpeedCondition;
import com.lorroren.location.condition.SinceMomentCondition;
import com.lorroren.location.source.LocationSource;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects statistics of a track from incoming GPS locations.
 * 
 * Every location is passed on to the registered statistics
 * and best section trackers.
 */
public class TrackInfo extends TrackSection 
	implements LocationGPSListener, Parcelable {

	/**
	 * Running location state that each fix is fed into first; it supplies the previous fix and the
	 * first-location flag that onLocationChanged relies on.
	 */
	private LocationData locationData;

	private volatile LocationData locationDataClone; //cached copy, reset on each location change

	/**
	 * Six statistics over the same stream that differ only in their conditions. All require good
	 * accuracy, and the variants add a since-start-signal condition, a minimum speed condition, a
	 * minimum GPS-speed condition, or the start signal together with one of the speed conditions.
	 */
	private TrackStats stats;
	private TrackStats statsAfterStartSignal;
	private TrackStats statsInMotion;
	private TrackStats statsInMotionsAfterStartSignal;
	private TrackStats statsInGPSMotion;
	private TrackStats statsInGPSMotionsAfterStartSignal;
	/**
	 * Best-section trackers, built only in setupBestTracks. None of them is parcelled, so a
	 * TrackInfo read from a Parcel restarts them empty while its totals and TrackStats carry on.
	 */
	private TrackBestAvgSpeed4Distance d100m;
	private TrackBestAvgSpeed4Distance d250m;
	private TrackBestAvgSpeed4Distance d500m;
	private TrackBestAvgSpeed4Distance d1852m;
	private TrackBestAvgGPSSpeed4Distance gps_d100m;
	private TrackBestAvgGPSSpeed4Distance gps_d250m;
	private TrackBestAvgGPSSpeed4Distance gps_d500m;
	private TrackBestAvgGPSSpeed4Distance gps_d1852m;
	private TrackBestAvgSpeed4Points n2pts;
	private TrackBestAvgSpeed4Duration t2s;
	private TrackBestAvgSpeed4Duration t10s;
	private TrackBestAvgSpeed4Duration t3600s;
	private TrackBestAvgGPSSpeed4Points gps_n1pts;
	private TrackBestAvgGPSSpeed4Points gps_n2pts;
	private TrackBestAvgGPSSpeed4Duration gps_t2s;
	private TrackBestAvgGPSSpeed4Duration gps_t10s;
	private TrackBestAvgGPSSpeed4Duration gps_t3600s;
	private TrackBestAlphaSpeed a250m;
	private TrackBestAlphaSpeed a500m;
	private TrackBestAlphaGPSSpeed gps_a250m;
	private TrackBestAlphaGPSSpeed gps_a500m;
	private TrackAvgAlphaSpeed a250m_avg;
	private TrackAvgAlphaSpeed a250m_avg_cw;
	private TrackAvgAlphaSpeed a250m_avg_acw;
	private TrackAvgAlphaSpeed a500m_avg;
	private TrackAvgAlphaSpeed a500m_avg_cw;
	private TrackAvgAlphaSpeed a500m_avg_acw;
	private TrackAvgAlphaGPSSpeed gps_a250m_avg;
	private TrackAvgAlphaGPSSpeed gps_a250m_avg_cw;
	private TrackAvgAlphaGPSSpeed gps_a250m_avg_acw;
	private TrackAvgAlphaGPSSpeed gps_a500m_avg;
	private TrackAvgAlphaGPSSpeed gps_a500m_avg_cw;
	private TrackAvgAlphaGPSSpeed gps_a500m_avg_acw;
	
	/**
	 * Number of fixes whose GPS speed is already folded into avgGPSSpeed. It is passed to
	 * SpeedUnit.avgGPSSpeed together with the previous average, and it is parcelled so the running
	 * average can continue after a restore.
	 */
	protected volatile int gpsSpeedsCount; 
		
	/**
	 * Moment given to SinceMomentCondition for the after-start-signal statistics. Change it only
	 * through updateStartSignal, which also rebuilds the statistics that depend on it.
	 */
	private long startSignal;

	/**
	 * Threshold shared by MinSpeedCondition and MinGPSSpeedCondition. It is set only by the
	 * constructors.
	 */
	private BigDecimal motionMinSpeed;

	/**
	 * Every location reaches these in insertion order: the six TrackStats first, then the trackers
	 * in setupBestTracks order. Statistics replaced by updateStartSignal move to the end of the
	 * list.
	 */
	private List<LocationDataListener> listeners = 
			new LinkedList<LocationDataListener>();
	
	/**
	 * Reads must mirror writeToParcel exactly: superclass fields, startSignal, motionMinSpeed,
	 * gpsSpeedsCount, locationData, then the six TrackStats in field order. Their conditions are
	 * not parcelled, so they are rebuilt here from startSignal and motionMinSpeed. The best-section
	 * trackers are not parcelled either: they start again empty.
	 */
	TrackInfo(Parcel in) {
		super(in);
		this.startSignal = in.readLong();
		this.motionMinSpeed = (BigDecimal)in.readSerializable();
		this.gpsSpeedsCount = in.readInt();
		this.locationData = LocationData.CREATOR.createFromParcel(in);
		
		// One accuracy condition instance is shared by all six statistics and combined with and()
		// into each composite condition.
		AccuracyLevelCondition alc =
				new AccuracyLevelCondition(AccuracyLevel.good);

		this.stats = 
				register(TrackStats.CREATOR.createFromParcel(in));
		// Conditions are reapplied right after each statistic is read, in the same pairing as the
		// other constructor, so a restored statistic keeps filtering the same locations it did
		// before parcelling.
		this.stats.setCondition(alc);
		SinceMomentCondition amc = new SinceMomentCondition(this.startSignal);
		this.statsAfterStartSignal = 
				register(TrackStats.CREATOR.createFromParcel(in));
		this.statsAfterStartSignal.setCondition(alc.and(amc));

		MinSpeedCondition msc = new MinSpeedCondition(this.motionMinSpeed);
		this.statsInMotion = 
				register(TrackStats.CREATOR.createFromParcel(in));
		this.statsInMotion.setCondition(alc.and(msc));
		this.statsInMotionsAfterStartSignal = 
				register(TrackStats.CREATOR.createFromParcel(in));
		this.statsInMotionsAfterStartSignal.setCondition(alc.and(amc, msc));
		MinGPSSpeedCondition mgpssc = 
				new MinGPSSpeedCondition(this.motionMinSpeed);
		this.statsInGPSMotion = 
				register(TrackStats.CREATOR.createFromParcel(in));
		this.statsInGPSMotion.setCondition(alc.and(mgpssc));
		this.statsInGPSMotionsAfterStartSignal = 
				register(TrackStats.CREATOR.createFromParcel(in));
		this.statsInGPSMotionsAfterStartSignal.setCondition(alc.and(amc, mgpssc));
		// Trackers are created fresh and registered after the six statistics, which gives the same
		// listener order as the other constructor.
		setupBestTracks();
	}

	public static final Parcelable.Creator<TrackInfo> CREATOR
    	= new Parcelable.Creator<TrackInfo>() {
		@Override
		public TrackInfo createFromParcel(Parcel in) {
			return new TrackInfo(in);
		}
	
		@Override
		public TrackInfo[] newArray(int size) {
			return new TrackInfo[size];
		}
	};

	private final static BigDecimal _100 = new BigDecimal(100);
	private final static BigDecimal _250 = new BigDecimal(250);
	private final static BigDecimal _500 = new BigDecimal(500);
	private final static BigDecimal _1852 = new BigDecimal(1852);
	
	/**
	 * Creates and registers every best-section and alpha tracker, once from each constructor.
	 * Calling it a second time would leave the old trackers in listeners, still fed with locations
	 * but no longer reachable through the fields.
	 */
	private void setupBestTracks() {
		d100m = register(new TrackBestAvgSpeed4Distance(_100));
		d250m = register(new TrackBestAvgSpeed4Distance(_250));
		d500m = register(new TrackBestAvgSpeed4Distance(_500));
		d1852m = register(new TrackBestAvgSpeed4Distance(_1852));

		gps_d100m = register(new TrackBestAvgGPSSpeed4Distance(_100));
		gps_d250m = register(new TrackBestAvgGPSSpeed4Distance(_250));
		gps_d500m = register(new TrackBestAvgGPSSpeed4Distance(_500));
		gps_d1852m = register(new TrackBestAvgGPSSpeed4Distance(_1852));

		// Computed-speed trackers over a number of points or a duration. The GPS-speed set below
		// mirrors them and adds a one-point tracker, gps_n1pts.
		n2pts = register(new TrackBestAvgSpeed4Points(2));
		t2s = register(new TrackBestAvgSpeed4Duration(1990));
		t10s = register(new TrackBestAvgSpeed4Duration(9990));
		t3600s = register(new TrackBestAvgSpeed4Duration(3599990));

		gps_n1pts = register(new TrackBestAvgGPSSpeed4Points(1));
		gps_n2pts = register(new TrackBestAvgGPSSpeed4Points(2));
		gps_t2s = register(new TrackBestAvgGPSSpeed4Duration(1990));
		gps_t10s = register(new TrackBestAvgGPSSpeed4Duration(9990));
		gps_t3600s = register(new TrackBestAvgGPSSpeed4Duration(3599990));
		
		a250m = register(new TrackBestAlphaSpeed(_250));
		a500m = register(new TrackBestAlphaSpeed(_500));
		gps_a250m = register(new TrackBestAlphaGPSSpeed(_250));
		gps_a500m = register(new TrackBestAlphaGPSSpeed(_500));
		
		// The turn direction is BOTH for the plain average, CLOCKWISE for _cw and ANTICLOCKWISE for
		// _acw.
		a250m_avg = new TrackAvgAlphaSpeed(_250, BearingHelper.BOTH);
		a250m_avg_cw = new TrackAvgAlphaSpeed(_250, BearingHelper.CLOCKWISE);
		a250m_avg_acw = new TrackAvgAlphaSpeed(_250, BearingHelper.ANTICLOCKWISE);
		a500m_avg = new TrackAvgAlphaSpeed(_500, BearingHelper.BOTH);
		a500m_avg_cw = new TrackAvgAlphaSpeed(_500, BearingHelper.CLOCKWISE);
		a500m_avg_acw = new TrackAvgAlphaSpeed(_500, BearingHelper.ANTICLOCKWISE);
		gps_a250m_avg = new TrackAvgAlphaGPSSpeed(_250, BearingHelper.BOTH);
		gps_a250m_avg_cw = new TrackAvgAlphaGPSSpeed(_250, BearingHelper.CLOCKWISE);
		gps_a250m_avg_acw = new TrackAvgAlphaGPSSpeed(_250, BearingHelper.ANTICLOCKWISE);
		gps_a500m_avg = new TrackAvgAlphaGPSSpeed(_500, BearingHelper.BOTH);
		gps_a500m_avg_cw = new TrackAvgAlphaGPSSpeed(_500, BearingHelper.CLOCKWISE);
		gps_a500m_avg_acw = new TrackAvgAlphaGPSSpeed(_500, BearingHelper.ANTICLOCKWISE);
		
		// These registrations come after the best-alpha trackers, so the average-alpha trackers
		// are notified last for each location.
		register(a250m_avg);
		register(a250m_avg_cw);
		register(a250m_avg_acw);
		register(a500m_avg);
		register(a500m_avg_cw);
		register(a500m_avg_acw);
		register(gps_a250m_avg);
		register(gps_a250m_avg_cw);
		register(gps_a250m_avg_acw);
		register(gps_a500m_avg);
		register(gps_a500m_avg_cw);
		register(gps_a500m_avg_acw);
	}

	/**
	 * Writes only the totals, the two settings, the GPS count, the location state and the six
	 * statistics. Any value added here needs a matching read at the same position in the Parcel
	 * constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.startSignal);
		dest.writeSerializable(this.motionMinSpeed);
		dest.writeInt(this.gpsSpeedsCount);
		// written without class names, as the Parcel constructor reads them through the CREATORs
		this.locationData.writeToParcel(dest, flags);

		this.stats.writeToParcel(dest, flags);
		this.statsAfterStartSignal.writeToParcel(dest, flags);
		this.statsInMotion.writeToParcel(dest, flags);
		this.statsInMotionsAfterStartSignal.writeToParcel(dest, flags);
		this.statsInGPSMotion.writeToParcel(dest, flags);
		this.statsInGPSMotionsAfterStartSignal.writeToParcel(dest, flags);
	}

	@Override
	protected String fields2JSON() {
		// Appends this track's entries after the TrackSection ones, starting with a comma. Every
		// entry except the last ends with a comma and a line separator, so toJSON can wrap the
		// result in braces. Each key equals its field name.
		return super.fields2JSON() + 
				",\"startSignal\":" + TrackWriter.longFormat.format(startSignal) +
				",\"motionMinSpeed\":" + TrackWriter.speedFormat.format(motionMinSpeed) + ","+
				TrackWriter.line_separator +
				"\"stats\":" + stats.toJSON() + ","+TrackWriter.line_separator + 
				"\"statsAfterStartSignal\":" + statsAfterStartSignal.toJSON() + "," + TrackWriter.line_separator +
				"\"statsInMotion\":" + statsInMotion.toJSON() + ","+
				TrackWriter.line_separator +
				"\"statsInMotionsAfterStartSignal\":" + 
					statsInMotionsAfterStartSignal.toJSON() + ","+TrackWriter.line_separator +
				"\"statsInGPSMotion\":" + statsInGPSMotion.toJSON() + ","+
				TrackWriter.line_separator +
				"\"statsInGPSMotionsAfterStartSignal\":" + 
					statsInGPSMotionsAfterStartSignal.toJSON() + "," + TrackWriter.line_separator +

				"\"d100m\":"+d100m.toJSON()+ "," + TrackWriter.line_separator +
				"\"d250m\":"+d250m.toJSON()+ "," + TrackWriter.line_separator +
				"\"d500m\":"+d500m.toJSON()+ "," + TrackWriter.line_separator +
				"\"d1852m\":"+d1852m.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_d100m\":"+gps_d100m.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_d250m\":"+gps_d250m.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_d500m\":"+gps_d500m.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_d1852m\":"+gps_d1852m.toJSON()+ "," + TrackWriter.line_separator +
				"\"n2pts\":"+n2pts.toJSON()+ "," + TrackWriter.line_separator +
				"\"t2s\":"+t2s.toJSON()+ "," + TrackWriter.line_separator + 
				"\"t10s\":"+t10s.toJSON()+ "," + TrackWriter.line_separator +
				"\"t3600s\":"+t3600s.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_n1pts\":"+gps_n1pts.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_n2pts\":"+gps_n2pts.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_t2s\":"+gps_t2s.toJSON()+ "," + TrackWriter.line_separator + 
				"\"gps_t10s\":"+gps_t10s.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_t3600s\":"+gps_t3600s.toJSON()+ "," + TrackWriter.line_separator +
				"\"a250m\":"+a250m.toJSON()+ "," + TrackWriter.line_separator +
				"\"a500m\":"+a500m.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_a250m\":"+gps_a250m.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_a500m\":"+gps_a500m.toJSON()+ "," + TrackWriter.line_separator +
				"\"a250m_avg\":"+a250m_avg.toJSON()+ "," + TrackWriter.line_separator +
				"\"a250m_avg_cw\":"+a250m_avg_cw.toJSON()+ "," + TrackWriter.line_separator +
				"\"a250m_avg_acw\":"+a250m_avg_acw.toJSON()+ "," + TrackWriter.line_separator +
				"\"a500m_avg\":"+a500m_avg.toJSON()+ "," + TrackWriter.line_separator +
				"\"a500m_avg_cw\":"+a500m_avg_cw.toJSON()+ "," + TrackWriter.line_separator +
				"\"a500m_avg_acw\":"+a500m_avg_acw.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_a250m_avg\":"+gps_a250m_avg.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_a250m_avg_cw\":"+gps_a250m_avg_cw.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_a250m_avg_acw\":"+gps_a250m_avg_acw.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_a500m_avg\":"+gps_a500m_avg.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_a500m_avg_cw\":"+gps_a500m_avg_cw.toJSON()+ "," + TrackWriter.line_separator +
				"\"gps_a500m_avg_acw\":"+gps_a500m_avg_acw.toJSON()+ "";
	}

	/**
	 * started is first set to the current time, but the first location replaces it with that fix's
	 * own time before any distance is counted.
	 */
	public TrackInfo(long startSignal, BigDecimal motionMinSpeed) {
		this.startSignal = startSignal;
		this.motionMinSpeed = motionMinSpeed;
		this.started = System.currentTimeMillis();
		this.locationData = new LocationData();

		AccuracyLevelCondition alc =
				new AccuracyLevelCondition(AccuracyLevel.good);

		stats = register(new TrackStats(alc));

		SinceMomentCondition amc = new SinceMomentCondition(startSignal);
		statsAfterStartSignal = register(new TrackStats(alc.and(amc)));

		MinSpeedCondition msc = new MinSpeedCondition(motionMinSpeed);
		statsInMotion = register(new TrackStats(alc.and(msc)));

		// and(amc, msc) merges accuracy, start signal and motion into one condition for this
		// statistic.
		statsInMotionsAfterStartSignal = 
				register(new TrackStats(alc.and(amc, msc)));

		// The GPS-motion pair reuses motionMinSpeed, but with its own condition type.
		MinGPSSpeedCondition mgpssc = new MinGPSSpeedCondition(motionMinSpeed);
		statsInGPSMotion = register(new TrackStats(alc.and(mgpssc)));
		statsInGPSMotionsAfterStartSignal = 
				register(new TrackStats(alc.and(amc, mgpssc)));

		setupBestTracks();		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getStartSignal() {
		return startSignal;
	}

	public BigDecimal getMotionMinSpeed() {
		return motionMinSpeed;
	}

	/**
	 * Updates the start signal and replaces the statistics 
	 * that depend on it with new, empty ones.
	 * 
	 * @param startSignal new start signal time
	 */
	public void updateStartSignal(long startSignal) {
		// The three dependent statistics are replaced with new objects, so callers holding the
		// previous TrackStats keep stale references while the getters return the new ones.
		this.startSignal = startSignal;

		AccuracyLevelCondition alc =
				new AccuracyLevelCondition(AccuracyLevel.good);

		// The old statistic is unregistered before its replacement is added, so only the new one
		// sees later locations. Locations that arrived before this call are not replayed into it.
		listeners.remove(statsAfterStartSignal);
		SinceMomentCondition amc = new SinceMomentCondition(startSignal);
		statsAfterStartSignal = register(new TrackStats(alc.and(amc)));
		
		listeners.remove(statsInMotionsAfterStartSignal);
		MinSpeedCondition msc =
				statsInMotion.getCondition(MinSpeedCondition.class);
		statsInMotionsAfterStartSignal = 
				register(new TrackStats(alc.and(amc, msc)));

		listeners.remove(statsInGPSMotionsAfterStartSignal);
		MinGPSSpeedCondition mscg =
				statsInGPSMotion.getCondition(MinGPSSpeedCondition.class);
		statsInGPSMotionsAfterStartSignal = 
				register(new TrackStats(alc.and(amc, mscg)));
	}
	
	/**
	 * Both register overloads append to listeners and return their argument, so a field can be
	 * assigned in the same expression. The generic overload keeps the concrete tracker type for
	 * the field.
	 */
	private TrackStats register(TrackStats s) {
		listeners.add(s);
		return s;
	}

	private <T extends TrackBestSections> T register(T s) {
		listeners.add(s);
		return s;
	}	
	
	/**
	 * Returns one clone per location. The first call after onLocationChanged clears the cache
	 * makes the copy, and later calls get that same instance until the next location.
	 */
	public LocationData getLocationData() {
		LocationData data;
		if (this.locationDataClone == null) {
			data = this.locationData.clone();
			this.locationDataClone = data;
		} else {
			data = this.locationDataClone;
		}
		return data;
	}

	/**
	 * Looks up the extra keyed by this class's fully qualified name and casts it. A missing extra
	 * gives null.
	 */
	public static TrackInfo read(Intent intent) {
		return (TrackInfo)intent.
			getSerializableExtra(TrackInfo.class.getName());
	}

	@Override
	public void onLocationChanged(LocationGPS location) {
		// Clearing the cache first makes getLocationData clone the state after this fix, not the
		// one before it.
		this.locationDataClone = null;
		this.locationData.onLocationChanged(location);
		LocationData locationData = getLocationData();
		
		// ended moves forward on every location, even when no distance can be computed below.
		this.ended = location.getTime();
		// No distance or GPS speed is counted for the first fix, though the listeners still
		// receive it.
		if (locationData.isFirstLocation()) {
			//the first entry we only setup the starting point
			this.started = this.ended;
		} else {
			BigDecimal distance = LocationSource.distance.get(location, 
					locationData.getPrevious());

			// Returning here skips the totals and all listeners for this location. ended still
			// holds the new time, so the next duration spans it.
			if (distance == null) {
				//distance could not be calculated
				return;
			}

			// Example: a total of 120.0 plus a 5.5 step gives 125.5. The duration is always
			// measured from the first fix's time, not summed step by step.
			this.distance = this.distance.add(distance);
			this.duration = this.ended - started;
			this.avgSpeed = SpeedUnit.avgSpeed(this.distance, duration);

			//GPS speed
			if (location.hasSpeed()) {
				// Passes the previous average and gpsSpeedsCount, the number of speeds already in
				// it. The count is raised only afterwards, so the first GPS speed is passed with a
				// count of 0.
				avgGPSSpeed = SpeedUnit.avgGPSSpeed(avgGPSSpeed, gpsSpeedsCount, 
						location.getSpeed(), true);
				gpsSpeedsCount++;
			}
		}		

		// Every listener receives the same cached clone for this location.
		for (LocationDataListener l : listeners) {
			l.onLocationChanged(locationData);
		}
	}

	public TrackStats getStats() {
		return stats;
	}

	public TrackStats getStatsAfterStartSignal() {
		return statsAfterStartSignal;
	}

	public TrackStats getStatsInMotion() {
		return statsInMotion;
	}

	public TrackStats getStatsInMotionAfterStartSignal() {
		return statsInMotionsAfterStartSignal;
	}

}
