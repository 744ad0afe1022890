/*
 * Converts distances between meters and each listed unit, and formats them for display. Each
 * constant holds its length in meters as a BigDecimal factor. The static block then reads each
 * constant's format patterns and speech name from its annotations. Conversions divide by the
 * factor when going from meters and multiply when going to meters, while meters itself passes
 * through unchanged. The formatted variants convert first and then apply this unit's pattern.
 */
package com.lorroren.cfg;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.DecimalFormat;

public enum DistanceUnit {
	@DistanceFormat("0.000")
	@ShortDistanceFormat("0.0")
	@SpeechName("kilometer")
	km("1000.0"),
	
	@DistanceFormat("0")
	@SpeechName("meter")
	m("1.0"),
	
	@DistanceFormat("0.000")
	@ShortDistanceFormat("0.0")
	@SpeechName("mile")
	mi("1609.3440"),
	
	@DistanceFormat("0.000")
	@ShortDistanceFormat("0.0")
	@SpeechName("nmile")
	nmi("1852.0"),
	
	@DistanceFormat("0")
	@ShortDistanceFormat("0.0")
	@SpeechName("foot")
	ft("0.30480")
	;
	
	/**
	 * Meters per one unit, e.g. 1609.3440 for mi, so fromMeters(3218.688) gives 2.0 miles.
	 */
	final BigDecimal distanceKoef;
	private DecimalFormat distanceFormat;
	private DecimalFormat distanceFormatShort;
	private String speechName;
	
	// read the formats and speech names from the annotations on the constants
	static {
		try {
			// This runs after every constant is constructed, so getEnumConstants returns them all.
			// A constant without DistanceFormat or SpeechName throws here, and the exception is
			// wrapped into a RuntimeException that fails class initialization.
			for(DistanceUnit unit : DistanceUnit.class.getEnumConstants()){
				Field field = DistanceUnit.class.getDeclaredField(unit.name());
				
				DistanceFormat df = field.getAnnotation(DistanceFormat.class);
				unit.distanceFormat = new DecimalFormat(df.value());
				
				ShortDistanceFormat sdf = field.getAnnotation(ShortDistanceFormat.class);
				// Units without a short pattern, such as m, reuse their full pattern for the short
				// form.
				if(sdf == null) {
					unit.distanceFormatShort = unit.distanceFormat;
				} else {
					unit.distanceFormatShort = new DecimalFormat(sdf.value());
				}
				
				SpeechName sn = field.getAnnotation(SpeechName.class);
				unit.speechName = sn.value();				
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private DistanceUnit(String distanceKoef){
		this.distanceKoef = new BigDecimal(distanceKoef);
	}


	public String speechName() { return speechName; }

	public static DistanceUnit get(String value){
		return DistanceUnit.valueOf(value);
	}

	public BigDecimal fromMeters(BigDecimal value){
    	// Goes through LorroRenMath.divide, so a quotient that never terminates is rounded to 340
    	// significant digits instead of throwing.
    	return !m.equals(this) ? LorroRenMath.divide(value, distanceKoef) : value;
    }

    public double fromMeters(double value){
    	return !m.equals(this) ? value/distanceKoef.doubleValue() : value;
    }
    
    public float fromMeters(float value){
    	return !m.equals(this) ? value/distanceKoef.floatValue() : value;
    }

    public String fromMetersFormatted(double value){
    	return getFormatted(fromMeters(value));
    }

    public String fromMetersFormattedShort(double value){
    	return getFormattedShort(fromMeters(value));
    }

    public  BigDecimal toMeters(BigDecimal value){
    	return !m.equals(this) ? LorroRenMath.multiply(value, distanceKoef) : value;
    }

    public double toMeters(double value){
    	return !m.equals(this) ? value*distanceKoef.doubleValue() : value;
    }
    
    public float toMeters(float value){
    	return !m.equals(this) ? value*distanceKoef.floatValue() : value;
    }

    public String toMetersFromatted(double value){
    	// The result is in meters, so it uses m's pattern "0" and prints whole meters:
    	// ft.toMetersFromatted(10) is 3.048 m, printed as "3".
    	return m.getFormatted(toMeters(value));
    }

    public String getFormatted(double value){
    	return distanceFormat.format(value);
    }

    public String getFormattedShort(double value){
    	return distanceFormatShort.format(value);
    }

	public String value() { return this.name(); }
	
	public DecimalFormat getDistanceFormat(){
		return distanceFormat;
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@interface DistanceFormat {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface ShortDistanceFormat {
		String value();
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@interface SpeechName {
		String value();
	}
}
