/*
 * Converts speeds between meters per second and each listed unit, and formats them. Every constant
 * pairs a DistanceUnit with a time factor in seconds, and the constructor precomputes both
 * conversion factors from these. The static block then reads the display pattern and any
 * speech-name override from the annotations. Static helpers also compute an average speed from
 * distance and duration, and update a running mean of speed samples.
 */
package com.lorroren.cfg;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DecimalFormat;

public enum SpeedUnit {
    @SpeedFormat("0.0")
    km_h( DistanceUnit.km,"3600.0"),

    @SpeedFormat("0.0")
    m_s( DistanceUnit.m, "1.0"),
    
    @SpeedFormat("0.0")
    mil_h(DistanceUnit.mi, "3600.0"),
    
    @SpeechName("knot")
    @SpeedFormat("0.0")
    knots(DistanceUnit.nmi, "3600.0"),
    
    @SpeedFormat("0.0")
    feet_s(DistanceUnit.ft,"1.0"),
    ;
    
	private final BigDecimal timeKoef;
    private final DistanceUnit distanceUnit;
    private final BigDecimal timeDivDistanceKoef;
    private final BigDecimal distanceDivTimeKoef;
    private DecimalFormat speedFormat;
    private String speechName;
    
    // read the formats and speech names from the annotations on the constants
    static {
		try {
			// This runs after all constructors, so a SpeechName annotation replaces the name
			// copied from the distance unit; knots gets "knot" instead of "nmile". SpeedFormat is
			// required on every constant.
			for(SpeedUnit unit : SpeedUnit.class.getEnumConstants()){
				Field field = SpeedUnit.class.getDeclaredField(unit.name());
				
				SpeedFormat df = field.getAnnotation(SpeedFormat.class);
				unit.speedFormat = new DecimalFormat(df.value());
				
				SpeechName sn = field.getAnnotation(SpeechName.class);
				if(sn != null) { unit.speechName = sn.value(); }
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
    
    private SpeedUnit(DistanceUnit distanceUnit, String timeKoef){
        this.distanceUnit = distanceUnit;
        // Reading DistanceUnit here initializes that enum fully, static block included, so its
        // speech name is already set.
        this.speechName = distanceUnit.speechName();
        this.timeKoef = new BigDecimal(timeKoef);
        // The factor is seconds per time unit over meters per distance unit. For km_h that is
        // 3600/1000 = 3.6, so fromMPS(10) returns 36 km/h. The inverse factor for km_h, 1000/3600,
        // doesn't terminate and is rounded to 340 digits.
        this.timeDivDistanceKoef = LorroRenMath.divide(this.timeKoef, distanceUnit.distanceKoef);
        this.distanceDivTimeKoef = LorroRenMath.divide(distanceUnit.distanceKoef, this.timeKoef);
    }

    public String speechName() { return speechName; }
    
    public static SpeedUnit get(String value){
    	return SpeedUnit.valueOf(value);
    }
	
    public BigDecimal fromMPS(BigDecimal value){
    	return !m_s.equals(this) ? LorroRenMath.multiply(value, timeDivDistanceKoef) : value;
    }
    
    public double fromMPS(double value){
    	return !m_s.equals(this) ? value*timeDivDistanceKoef.doubleValue() : value;
    }
    
    public float fromMPS(float value){
    	return !m_s.equals(this) ? value*timeDivDistanceKoef.floatValue() : value;
    }


    public String fromMPSFormatted(double value){
    	return getSpeedFormatted(fromMPS(value));
    }

    public  BigDecimal toMPS(BigDecimal value){
    	return !m_s.equals(this) ? LorroRenMath.multiply(value, distanceDivTimeKoef) : value;
    }

    public double toMPS(double value){
    	return !m_s.equals(this) ? value*distanceDivTimeKoef.doubleValue() : value;
    }
    
    public float toMPS(float value){
    	return !m_s.equals(this) ? value*distanceDivTimeKoef.floatValue() : value;
    }

    public String toMPSFormatted(double value){
    	return m_s.getSpeedFormatted(toMPS(value));
    }
    
    public String getSpeedFormatted(double value){
    	return speedFormat.format(value);
    }
    
    /**
     * Turns the constant name into a label, e.g. km_h into "km/h" and feet_s into "feet/s".
     */
    public String value() { return this.name().replace('_', '/'); }

	public DecimalFormat getSpeedFormat() {
		return speedFormat;
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@interface SpeedFormat {
		String value();
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@interface SpeechName {
		String value();
	}
	
	private final static BigDecimal _1000 = new BigDecimal("1000.0");
	private final static BigDecimal _0 = new BigDecimal("0.0");
	/**
	 * @param distance - in meters
	 * @param duration - in milliseconds
	 * @return speed in m/s
	 */
    public static BigDecimal avgSpeed(BigDecimal distance, long duration) {
		// Distance times 1000 over milliseconds gives m/s: 100 m in 20000 ms is 100000/20000 = 5.
		// A zero duration returns 0.0 instead of dividing.
		return duration == 0
			? _0 
			: LorroRenMath.divide(
				LorroRenMath.multiply(distance, _1000)
				, new BigDecimal(duration)
			);
	}

	/**
	 * @param add - apply speed for append or substract
	 */
	public static BigDecimal avgGPSSpeed(BigDecimal avgGPSSpeed, long amount, BigDecimal speed, boolean add) {
		// Updates a mean over amount samples. Adding gives (avg*amount + speed)/(amount+1), so a
		// mean of 4 over 3 samples plus 8 becomes 20/4 = 5. Removing gives (avg*amount -
		// speed)/(amount-1), and removing from one or fewer samples returns 0.0.
		return amount <= 1 && !add
			? _0
			:  LorroRenMath.divide(
				add 
					? LorroRenMath.multiply(avgGPSSpeed, new BigDecimal(amount)).add(speed)
					: LorroRenMath.multiply(avgGPSSpeed, new BigDecimal(amount)).subtract(speed)
				, add
					? new BigDecimal(amount + 1)
					: new BigDecimal(amount - 1) 
				);
	}
	
}
