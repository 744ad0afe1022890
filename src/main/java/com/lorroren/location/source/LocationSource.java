/*
 * Base of the location pipeline: each new fix goes through changeLocation, which drops duplicates,
 * grades the fix into an AccuracyLevel stored in its extras Bundle, hands it to the listener and
 * then shifts it into the previous/beforePrevious history. Values derived from a pair of fixes
 * (distance, duration, speed, bearing) are computed lazily by one shared Calculation when a
 * CalculatedField is first read. They are stored in the later fix's extras under keys that include
 * the earlier fix's time. ExtraField holds plain per-fix values such as satellite count and
 * accuracy, and subclasses supply fixes and may extend writeLocationExtras and
 * evalLocationAccuracyFlags.
 */
package com.lorroren.location.source;

import android.content.Context;
import android.os.Bundle;

import com.lorroren.LorroRen;
import com.lorroren.cfg.Setting;
import com.lorroren.cfg.SpeedUnit;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.LocationGPSListener;

import java.math.BigDecimal;

public abstract class LocationSource {
	
	
	private static final BigDecimal _360 = new BigDecimal("360.0");
	private static final BigDecimal _0 = new BigDecimal("0.0");
	
	/**
	 * Declared before the CalculatedField constants because static fields initialise in order and
	 * each of them captures this reference in its constructor; placed below them it would still be
	 * null.
	 */
	static Calculation positional = new Calculation("positional") {
		@Override
		protected void evaluateAndWrite(LocationGPS l, LocationGPS previous) {
			if (previous != null) {
				// Identical positions skip the distance call and give zero distance and speed.
				boolean same = l.samePositionWith(previous);

                BigDecimal distanceAbs = same ? _0 : previous.distanceTo(l);
                
                // distance (length)
				distance.set(distanceAbs, l, previous);
				
				// duration (in ms)
				long duration = l.getTime() - previous.getTime();
				LocationSource.duration.set(duration, l, previous);
				
				// Speed is left unset when both fixes share a time, so a later read of it returns
				// null.
				if (duration != 0) {
                    // speed
					LocationSource.speed.set(same ? _0 : SpeedUnit.avgSpeed(distanceAbs, duration), l, previous);
				}

				// bearing
				BigDecimal bearingAbs = previous.bearingTo(l);
				// Bearings below zero are shifted into the 0 to 360 range; for example -90 becomes
				// 270.
				if (bearingAbs.compareTo(_0) < 0) {
					bearingAbs = bearingAbs.add(_360);
				}
				LocationSource.bearing.set(bearingAbs, l, previous);
			}
		}
	};	

	/**
	 * All four fields share positional, so reading any one of them for a pair computes and stores
	 * all four.
	 */
	public static final CalculatedField<BigDecimal> speed = new CalculatedField<BigDecimal>("speed", BigDecimal.class, positional);
	public static final CalculatedField<BigDecimal> distance = new CalculatedField<BigDecimal>("distance", BigDecimal.class, positional);
	public static final CalculatedField<BigDecimal> bearing = new CalculatedField<BigDecimal>("bearing", BigDecimal.class, positional);
	public static final CalculatedField<Long> duration = new CalculatedField<Long>("duration", Long.class, positional);
	
	/**
	 * Written per fix by GPSLocationSource and read by the satellite filter.
	 */
	public static final ExtraField<Integer> sattelites = new ExtraField<Integer>("sattelites", Integer.class);
	public static final ExtraField<AccuracyLevel> accuracy = new ExtraField<AccuracyLevel>("accuracy", AccuracyLevel.class);
	
    protected final boolean filter_gpsspeed;
    protected final boolean filter_speed;
    protected final boolean filter_gpsaccel;
    protected final boolean filter_accel;
    protected final boolean filter_accel_dif;
    protected final boolean filter_sat;
    protected final boolean filter_firstfix;
    protected final boolean filter_altitude;
    
    protected final BigDecimal max_gpsaccel;
    protected final BigDecimal max_accel;
    protected final BigDecimal max_gpsspeed;
    protected final BigDecimal max_speed;
    protected final BigDecimal max_accel_dif;
    protected final int min_sat;
    protected final int firstfix_delay;
    protected final BigDecimal min_altitude;
    protected final BigDecimal max_altitude;
    
    protected final Context context;

    /**
     * The two fixes accepted before the current one; the acceleration checks need both.
     */
    private volatile LocationGPS previous;
    private volatile LocationGPS beforePrevious;
    /**
     * Time from which fixes may pass the first-fix filter; null until the first fix after
     * startListening.
     */
    private volatile Long goodfixes_start;

    protected volatile LocationGPSListener listener; 	
	
	/**
	 * Returns null when GPS is disabled in settings; otherwise an NMEA-based or a
	 * platform-provider source, both built on the application context.
	 */
	public static LocationSource createInstance(Bundle settings)
	{		
        if (!Setting.gps_enabled.read(settings))
            return null;

        if (Setting.gps_use_nmea.read(settings))
        	return new NMEALocationSource(LorroRen.getAppContext(), settings);
        else
        	return new GPSLocationSource(LorroRen.getAppContext(), settings);
	}	
	
	public LocationSource(Context context, Bundle settings) {
		this.context = context;
		
		// filters
		filter_gpsspeed = Setting.gps_filter_gpsspeed.read(settings);
		filter_speed = Setting.gps_filter_speed.read(settings);
		filter_gpsaccel = Setting.gps_filter_gpsaccel.read(settings);
		filter_accel = Setting.gps_filter_accel.read(settings);
		filter_accel_dif = Setting.gps_filter_accel_dif.read(settings);
		filter_sat = Setting.gps_filter_sat.read(settings);
		filter_firstfix = Setting.gps_filter_firstfix.read(settings);
        filter_altitude = Setting.gps_filter_altitude.read(settings);
		
		// filters values
		max_gpsaccel = new BigDecimal(Setting.gps_max_gpsaccel.read(settings));
		max_accel = new BigDecimal(Setting.gps_max_accel.read(settings));
		max_gpsspeed = new BigDecimal(Setting.gps_max_gpsspeed.read(settings));
		max_speed = new BigDecimal(Setting.gps_max_speed.read(settings));
		max_accel_dif = new BigDecimal(Setting.gps_max_accel_dif.read(settings));
		min_sat = Setting.gps_min_sat.read(settings);		
		firstfix_delay = Setting.gps_firstfix_delay.read(settings);
		// The altitude window is level plus or minus range; for example, level 200 and range 50
		// give 150 to 250.
		int alt = Setting.gps_altitude_level.read(settings);
	    int altdif = Setting.gps_altitude_range.read(settings);
	    this.min_altitude = new BigDecimal(alt - altdif);
        this.max_altitude = new BigDecimal(alt + altdif);	
	}
	
	
	public void startListening(LocationGPSListener listener) {
		// Resetting it restarts the first-fix delay on every new listening session.
		goodfixes_start = null;
		this.listener = listener;
	}
	
	public void stopListening(LocationGPSListener listener) {
		this.listener = null;
	}	
	
    protected AccuracyLevel evalLocationAccuracyFlags(LocationGPS now, LocationGPS previous) {
        AccuracyLevel r = AccuracyLevel.good;
         
         // While the first-fix delay runs, every fix is bad and no other check runs. Checks that
         // fail hard return bad immediately, while gaps in data only fold stable or unknown into r
         // through getWorseOrSame, and r is returned at the end.
         if (filter_firstfix && (goodfixes_start == null || now.getTime() < goodfixes_start)) {
             r = AccuracyLevel.bad;
         }
         else {    
		  	// count of available satellites
		    if (filter_sat) {
		    	// A key stored with a null value and a missing key are both graded unknown; only a
		    	// count below min_sat is rejected.
		    	if (sattelites.present(now)) {
		    		Integer sat = sattelites.get(now);		    		
		    		if (sat != null) {
		    			if (sat < min_sat) {
		    				return AccuracyLevel.bad;
		    			}
		    		}
		    		// no satelites count at all
		    		else {
		    			r = r.getWorseOrSame(AccuracyLevel.unknown);
		    		}
		    	}
		    	// no satelites count at all
		    	else {
		    		r = r.getWorseOrSame(AccuracyLevel.unknown);			    		
		    	}
		    }
		    
            // altitude out of range
            if (filter_altitude) {
                if (now.hasAltitude()) {
                    BigDecimal a = now.getAltitude();
                    if (a.compareTo(max_altitude) > 0 || a.compareTo(min_altitude) < 0)
                        return AccuracyLevel.bad;
                }
                // no altitude data
                else {
                    r = r.getWorseOrSame(AccuracyLevel.unknown);
                }
            }  

	        // speed out of range by gps data
	        if (filter_gpsspeed) {
	            if (!now.hasSpeed())
	                r =  r.getWorseOrSame(AccuracyLevel.unknown);
	            else if (now.getSpeed().compareTo(max_gpsspeed) > 0)
	                return AccuracyLevel.bad;
	        }
	        
	        // speed out of range by computed values
	        if (filter_speed) {
	            // Average speed over the previous-to-now interval, computed on first read; null
	            // when there is no previous fix or both share a time.
	            BigDecimal speed = LocationSource.speed.get(now, previous);
	            if (speed == null) {
	                r =  r.getWorseOrSame(AccuracyLevel.unknown);
	            } else if (speed.compareTo(max_speed) > 0) {
	                return AccuracyLevel.bad;
	            }
	        }
	          
	        // acceleration out of range by gps data
	        if (filter_gpsaccel) {
	            if (!now.hasSpeed()) {
	                r =  r.getWorseOrSame(AccuracyLevel.unknown);
	            } else if (previous == null || !previous.hasSpeed()) {
	            	// two consequent hasn't it to evaluate 
	                r =  r.getWorseOrSame(AccuracyLevel.stable);
	            } else {
	                // Plain difference of reported speeds, not divided by time; a drop is
	                // negative, so with a non-negative limit only rises are rejected.
	                BigDecimal accelerationAbs = now.getSpeed().subtract(previous.getSpeed());
	                if (accelerationAbs.compareTo(max_gpsaccel) > 0)
	                    return AccuracyLevel.bad;
	            }
	        }
	        
	        // acceleration out of range by computed values (even for consequent flags)
	        if (filter_accel) {
	            // Compares computed speeds over the two most recent intervals; until two earlier
	            // fixes exist, the fix is only marked stable.
	            BigDecimal beforePreviousSpeed = previous == null || !speed.present(previous, beforePrevious) ? null : speed.get(previous, beforePrevious);
	            
	            if (beforePreviousSpeed == null || !speed.present(now, previous)) {
	                r =  r.getWorseOrSame(AccuracyLevel.stable);
	            } else {
	                BigDecimal previousSpeed = speed.get(now, previous);
	                BigDecimal accelerationAbs = previousSpeed.subtract(beforePreviousSpeed);
	                if (accelerationAbs.compareTo(max_accel) > 0)
	                    return AccuracyLevel.bad;
	            }
	        }
	        
	        // difference between acceleration difference between prewprev-prev-now and between gpsspeed difference by two consequent flags (prev-now) out of range
	        if (filter_accel_dif) {
	            // Average speed from beforePrevious to now, spanning two intervals; its change
	            // from the older interval speed is compared with the change in reported speed from
	            // previous to now.
	            BigDecimal beforePreviousSpeedAbs = speed.get(now, beforePrevious);
	            BigDecimal previousSpeedAbs = now.hasSpeed() ? now.getSpeed() : null;
	            
	            BigDecimal beforePreviousSpeed = previous == null ? null : speed.get(previous, beforePrevious);
	            BigDecimal previousSpeed = previous == null || !previous.hasSpeed() ? null : previous.getSpeed();
	            
	            if (beforePreviousSpeedAbs == null || beforePreviousSpeed == null || previousSpeed == null) {
	                r =  r.getWorseOrSame(AccuracyLevel.stable);
	            } else {
	                if (previousSpeedAbs == null) {
	                    r =  r.getWorseOrSame(AccuracyLevel.unknown);
	                }
	                else {
	                    BigDecimal accel = beforePreviousSpeedAbs.subtract(beforePreviousSpeed);
                        BigDecimal accelabs = previousSpeedAbs.subtract(previousSpeed);
	                    
	                    // Absolute gap between the computed and reported speed changes; for
	                    // example, computed +3 and reported +1 give 2, which is bad if
	                    // max_accel_dif is below 2.
	                    BigDecimal dif = accel.subtract(accelabs).abs();
	                    if (dif.compareTo(max_accel_dif) > 0)
	                        return AccuracyLevel.bad;
	                }
	            }
	        }	         
         }
         
         return r;
    }

    protected void writeLocationExtras(LocationGPS l, LocationGPS previous) {
		// A null level leaves the accuracy extra absent.
		AccuracyLevel acc = evalLocationAccuracyFlags(l, previous);
		
		if (acc != null)
			accuracy.set(acc, l);
	}    
	    
    /**     
     * change location status (inc last location)
	 */
	protected void changeLocation(LocationGPS l) {
		// check if same timestamp (later return if!)
		if (l == null || (previous != null && previous.getTime() == l.getTime()))
			return; // coordinates are same or even less precise (for same time)

		// Set from the first accepted fix, so the first-fix delay counts from its time; for
		// example, a first fix at time 10000 with delay 5000 makes fixes timed before 15000 bad.
		if (goodfixes_start == null) {
			goodfixes_start = l.getTime() + firstfix_delay;
		}

		// Extras are written before the listener fires, so subscribers see the accuracy level and
		// any values already computed.
		writeLocationExtras(l, previous);

		// The history shift sits in finally, so a throwing listener still advances previous;
		// beforePrevious stays unchanged on the very first fix.
		try {
			// fire subscribers that coordinates changed
			if (listener != null)
				listener.onLocationChanged(l);
		} finally {
			// change last coordinates & lastlast
			if (previous != null) {
				beforePrevious = previous;
			}
			previous = l;
		}
	}

	/**
	 * Marks in the later fix's extras, per earlier-fix time, whether the pair has been evaluated,
	 * so evaluateAndWrite runs lazily and once per pair.
	 */
	protected static abstract class Calculation {
		private String name;		
		
		Calculation(String name) {
			// The "Calculation." prefix keeps done flags apart from field values, which use the
			// "LorroRen." prefix.
			this.name = Calculation.class.getSimpleName() + "." + name;
		}
		
		// key unique per time of the given location, so fixes within one second keep their own
		String name(LocationGPS to) {
			return name + "." + to.getTime();
		}
		
		protected void execute(LocationGPS to, LocationGPS from) {
			if (from == null)
				return;
			String name = name(from);
			
	        Bundle e = to.getExtras();	        
	        // Creates the extras Bundle when the fix has none, since the flag and the results live
	        // there.
	        if (e == null) {
	        	to.setExtras(new Bundle());
	        	e = to.getExtras();
	        }
	        
	        // The flag is set before evaluating, so a pair is computed at most once per time of the
	        // earlier fix.
	        e.putBoolean(name, true);
			
			evaluateAndWrite(to, from);
		}
		
		protected boolean isExecutedOn(LocationGPS to) {
			return isExecutedOn (name, to);
		}
		
		protected boolean isExecutedOn(LocationGPS to, LocationGPS from) {
			if (from == null)
				return false; // never evaluated
			
			return isExecutedOn (name(from), to);
		}		
		
		private boolean isExecutedOn(String name, LocationGPS to) {
			Bundle b = to.getExtras();
			
			if (b != null && b.containsKey(name))			
				return b.getBoolean(name);
			else
				return false;
		}		
						
        protected abstract void evaluateAndWrite(LocationGPS to, LocationGPS from);
	}
	
	/**
	 * Values are keyed by the earlier fix's time, so one location can hold results for several
	 * earlier fixes at once.
	 */
	public static class CalculatedField<T> extends LField<T> {
		protected Calculation evaluation;
		
		CalculatedField(String name, Class<T> type, Calculation evaluation) {
			super(name, type);
			this.evaluation = evaluation;
		}
				
		/**
		 * Returns null without a from fix; otherwise it runs the calculation if this pair has no
		 * done flag, then reads the stored value, which may still be null if the calculation did
		 * not write it.
		 */
		public T get(LocationGPS to, LocationGPS from) {
			if (from == null)
				return null;
			checkCalculated(to, from);
			
			return get(name(from), to);
		}
		
		public boolean present(LocationGPS to, LocationGPS from) {
			if (from == null)
				return false;			
			checkCalculated(to, from);
			
			return present(name(from), to);
		}
		
		/**
		 * Builds the key from the earlier fix's time, so it must be called with the same pair
		 * order that get uses.
		 */
		protected void set(T value, LocationGPS to, LocationGPS from) {
			set (name(from), value, to);
		}		
		
		/**
		 * This must match the per-time scheme of Calculation.name so reads find what the
		 * calculation wrote.
		 */
		private String name(LocationGPS to) { return super.name + "." + to.getTime(); }
		
		private void checkCalculated(LocationGPS to, LocationGPS from) {
			if (!evaluation.isExecutedOn(to, from)) {
				evaluation.execute(to, from);
			}		
		}
		
	}
	
	/**
	 * Per-fix value stored under the bare prefixed name, with no earlier fix involved.
	 */
	public static class ExtraField<T> extends LField<T> {
		protected ExtraField(String name, Class<T> type) {
			super(name, type);
		}
		
		public T get(LocationGPS to) {
			return get(name, to);
		}
		
		public boolean present(LocationGPS to) {
			return present(name, to);
		}
		
		public void set(T value, LocationGPS to) {
			set (name, value, to);
		}			
	}
	
	/**
	 * Fields live in the location's extras Bundle under keys prefixed with "LorroRen.".
	 */
	protected static class LField<T> {
		protected String name;
		protected Class<T> type;
	
		protected LField(String name, Class<T> type) {
			this.name = LorroRen.class.getSimpleName() + "." + name;
			this.type = type;
		}
		
		@SuppressWarnings("unchecked")
		protected T get(String name, LocationGPS to) {
			T r;
			Bundle b = to.getExtras();
			
			if (b != null && b.containsKey(name))			
				r = (T) b.get(name);
			else
				r = null;
				
			return r;
		}
		
		/**
		 * True even for a key stored with a null value; only the key is checked.
		 */
		protected boolean present(String name, LocationGPS to) {
			Bundle b = to.getExtras();
			return (b != null && b.containsKey(name));
		}				
	
		protected void set(String name, T value, LocationGPS to) {
			Bundle b = to.getExtras();
			
			if (b == null) {
				to.setExtras(new Bundle());
				b = to.getExtras();
			}
			
			// Dispatches on the declared type to the matching Bundle setter; any type not listed
			// here throws, so a new field type needs its own branch.
			if (Long.class.isAssignableFrom(type)) {
				b.putLong(name, (Long) value);
			}
			else if (BigDecimal.class.isAssignableFrom(type)) {
				b.putSerializable(name, (BigDecimal) value);
			}
			else if (Boolean.class.isAssignableFrom(type)) {
				b.putBoolean(name, (Boolean) value);
			}
			else if (String.class.isAssignableFrom(type)) {
				b.putString(name, (String) value);
			}
			else if (Integer.class.isAssignableFrom(type)) {
				b.putInt(name, (Integer) value);
			}
			else if (Float.class.isAssignableFrom(type)) {
				b.putFloat(name, (Float) value);
			}
			else if (Double.class.isAssignableFrom(type)) {
				b.putDouble(name, (Double) value);
			}
			else if (AccuracyLevel.class.isAssignableFrom(type)) {
				b.putSerializable(name, (AccuracyLevel) value);
			}
			else {
				throw new RuntimeException("not supported type");
			}
		}
	}
}
