/*
 * Turns the NMEA 0183 sentences delivered by Android's LocationManager into LocationGPS fixes for
 * the satellite system chosen in settings. Each line that passes its checksum and belongs to a
 * registered sentence type is stored as the latest line of that type in data. An RMC line triggers
 * NMEAConfig.createLocationOnRMC, which runs every stored line through its scanner into one new
 * LocationGPS and hands a non-null result to changeLocation. Scanners share state: the RMC scanner
 * records time_str, which the GGA scanner matches, and a scanned RMC line or a time-matched GGA
 * line is removed from data, while a GSA line stays until a newer one replaces it.
 */
package com.lorroren.location.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.lorroren.cfg.IGSystem;
import com.lorroren.cfg.Setting;
import com.lorroren.cfg.SpeedUnit;
import com.lorroren.cfg.LorroRenMath;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.LocationGPSListener;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@SuppressLint("SimpleDateFormat")
public class NMEALocationSource extends LocationSource implements GpsStatus.NmeaListener {

	/**
	 * Each constant is tagged with the systems whose scanner set it joins, so GPGSA and GLGSA also
	 * serve Mixed mode. The declaration order matters: it is the TreeMap order in which stored
	 * lines are scanned, which puts each system's RMC before its GSA and GGA.
	 */
	public static enum Sentence {
		GNRMC(IGSystem.Mixed),
			GNGSA(IGSystem.Mixed),
			GNGGA(IGSystem.Mixed),
			GPRMC(IGSystem.GPS),
			GPGSA(IGSystem.GPS, IGSystem.Mixed),
			GPGGA(IGSystem.GPS),
			GLRMC(IGSystem.GLONASS),
			GLGSA(IGSystem.GLONASS, IGSystem.Mixed),
			GLGGA(IGSystem.GLONASS),
			GARMC(IGSystem.Galileo),
			GAGSA(IGSystem.Galileo),
			GAGGA(IGSystem.Galileo),
			QZRMC(IGSystem.QZSS),
			QZGSA(IGSystem.QZSS),
			QZGGA(IGSystem.QZSS),
			BDRMC(IGSystem.BeiDou),
            BDGSA(IGSystem.BeiDou),
            BDGGA(IGSystem.BeiDou),
			GBRMC(IGSystem.BeiDou),
			GBGSA(IGSystem.BeiDou),
			GBGGA(IGSystem.BeiDou);	

		private Set<IGSystem> systems = new LinkedHashSet<IGSystem>();

		Sentence(IGSystem ... systems) {
			for (IGSystem igs: systems) {
				this.systems.add(igs);
			}
		}

		public boolean inSystem(IGSystem s) {
			return systems.contains(s);
		}

		/**
		 * Matches the talker and type prefix including the comma, for example "$GPGGA,", so
		 * "$GPGGA" alone does not match.
		 */
		public boolean is(String nmea) {
			return nmea != null && nmea.startsWith("$"	+ this.name() + ",");
		}

		public boolean isRMC() {
			return this.name().endsWith("RMC");
		}

		public boolean isGSA() {
			return this.name().endsWith("GSA");
		}

		public boolean isGGA() {
			return this.name().endsWith("GGA");
		}

		/**
		 * Linear search over all constants; returns null for an unknown sentence or a null line.
		 */
		public static Sentence get(String nmea) {
			if (nmea != null) {
				for (Sentence sentence: Sentence.values())
					if (sentence.is(nmea))
						return sentence;
				return null;
			} else {
				return null;
			}
		}
	}

	public final static ExtraField<BigDecimal> hdop = new ExtraField<BigDecimal>(
			"hdop", BigDecimal.class);

	public final static ExtraField<BigDecimal> pdop = new ExtraField<BigDecimal>(
			"pdop", BigDecimal.class);

	public final static ExtraField<BigDecimal> vdop = new ExtraField<BigDecimal>(
			"vdop", BigDecimal.class);

	public final static ExtraField<BigDecimal> magvar = new ExtraField<BigDecimal>(
			"magvar", BigDecimal.class);

	public final static ExtraField<String> fix = new ExtraField<String>(
			"fix", String.class);
	
	static final BigDecimal SIXTY = new BigDecimal("60.0");	

	/**
	 * Both maps are keyed by pattern length, so a parser is picked by the length of the input
	 * string rather than by inspecting its contents.
	 */
	@SuppressLint("UseSparseArrays")
	static final Map<Integer, SimpleDateFormat> dateTimeFormats = new HashMap<Integer, SimpleDateFormat>();

	static final Map<Integer, SimpleDateFormat> timeFormats = new HashMap<Integer, SimpleDateFormat>();

	static final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.UK);

	static {
		// Pattern lengths are 19, 18, 17 and 15; the time-only variants cut from "HH" onward are
		// 13, 12, 11 and 9. For example, date "230394" plus time "123519.00" plus "UTC" is 18
		// characters and selects "ddMMyyHHmmss.SSZZZ".
		String[] fts = { "ddMMyyHHmmss.SSSZZZ", "ddMMyyHHmmss.SSZZZ",
				"ddMMyyHHmmss.SZZZ", "ddMMyyHHmmssZZZ" };

		for (String s : fts) {
			dateTimeFormats.put(s.length(), new SimpleDateFormat(s));
			s = s.substring(s.indexOf("HH"));
			timeFormats.put(s.length(), new SimpleDateFormat(s));
		}
	}

	/**
	 * Time field of the last valid RMC; GGA lines are accepted only if they contain this string.
	 */
	protected volatile String time_str;

	/**
	 * Latest line per sentence type. TreeMap ordering by enum ordinal fixes the scan order in
	 * createLocationOnRMC.
	 */
	protected volatile Map<Sentence, String> data = new TreeMap<Sentence, String>();

	protected final boolean filter_hdop;

	protected final BigDecimal max_hdop;

	protected final NMEAConfig config;

	/**
	 * Only sentences in this map are stored and scanned; each scanner is wrapped for crash
	 * reporting.
	 */
	protected final Map<Sentence, SencenceScanner> scanners = new LinkedHashMap<Sentence, SencenceScanner>();

	/**
	 * The HDOP limit is read as an integer setting and stored as BigDecimal for comparison with
	 * parsed DOP values.
	 */
	public NMEALocationSource(Context context, Bundle settings) {
		super(context, settings);
		this.filter_hdop = Setting.gps_filter_hdop.read(settings, context).booleanValue();
		this.max_hdop = new BigDecimal(Setting.gps_max_nmea_hdop.read(settings, context).intValue());
			
		IGSystem s = Setting.gps_igs_system.read(settings, context);
		this.config = new NMEAConfig(s);
		this.config.registerScanners(scanners);
	}

	@Override
	public void startListening(LocationGPSListener listener) {
		super.startListening(listener);
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// From API 24 (Android N) the OnNmeaMessageListener overload is used, with callbacks
		// posted to the main looper; older releases register this object as a
		// GpsStatus.NmeaListener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			lm.addNmeaListener(nmeaMessageListener, new Handler(Looper.getMainLooper()));
		} else {
			lm.addNmeaListener(this);
		}
	}

	@Override
	public void stopListening(LocationGPSListener listener) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Removes the same listener variant that startListening added, before the base class
		// stops.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			lm.removeNmeaListener(nmeaMessageListener);
		} else {
			lm.removeNmeaListener(this);
		}
		super.stopListening(listener);
	}

	/**
	 * Android 24 and later deliver NMEA sentences only to this listener type.
	 */
	private final OnNmeaMessageListener nmeaMessageListener = new OnNmeaMessageListener() {
		@Override
		public void onNmeaMessage(String message, long timestamp) {
			onNmeaReceived(timestamp, message);
		}
	};

	@Override
	public void onNmeaReceived(long timestamp, String nmeaLine) {
		// $GPGGA,161229.487,3723.2475,N,12158.3416,W,1,07,1.0,9.0,M, , , ,0000*18
		if (nmeaLine != null) {
			String nmea = nmeaLine.trim();
			// Lines with a bad or missing checksum are dropped silently.
			if (checkIntegrity(nmea)) {
				Sentence s = Sentence.get(nmea);
				if (s != null && scanners.containsKey(s)) {
					// Replaces any earlier line of the same type, so only the newest GSA or GGA is
					// combined with the next RMC.
					data.put(s, nmea);
					if (s.isRMC()) {
						LocationGPS location = config.createLocationOnRMC(data, scanners);
						if (location != null) {
							changeLocation(location);
						}
					}
				}
			}
		}
	}

	/**
	 * The checksum is the XOR of every character between '$' and '*', written as two hex digits.
	 * The check requires exactly two characters after '*'. If '$' is absent, indexOf gives -1, so
	 * XOR starts at index 0.
	 */
	protected static boolean checkIntegrity(String sentence) {
		boolean result = false;
		long checksum = 0;
		int start = sentence.indexOf('$') + 1;
		int end = sentence.indexOf('*');

		if (end >= 0 && end + 3 == sentence.length()) {

			for (int i = start; i < end; i++) {
				checksum ^= sentence.charAt(i);
			}

			String hex = sentence.substring(end + 1);

			if (hex.length() > 2)
				hex = hex.substring(0, 2);

			String chk = Long.toHexString(checksum);

			// Long.toHexString omits leading zeros, so an XOR of 0x8 becomes "8" and is padded to
			// "08"; the comparison ignores case because toHexString yields lowercase.
			if (chk.length() == 1)
				chk = "0" + chk;

			result = hex.equalsIgnoreCase(chk);
		}

		return result;
	}

	protected static BigDecimal parse(String s) {
		return new BigDecimal(s);
	}

	@Override
	protected AccuracyLevel evalLocationAccuracyFlags(LocationGPS location, LocationGPS previous) {
		// With HDOP filtering on, a missing HDOP lowers the level to unknown. An HDOP above
		// max_hdop returns bad at once without consulting the base class. Otherwise the worse of
		// this result and the base evaluation is returned.
		AccuracyLevel result = AccuracyLevel.good;
		if (this.filter_hdop) {
			if (!hdop.present(location))
				result = AccuracyLevel.unknown;
			else if (hdop.get(location).compareTo(max_hdop) > 0)
				return AccuracyLevel.bad;
		}
		return result.getWorseOrSame(super.evalLocationAccuracyFlags(location, previous));
	}

	abstract class SencenceScanner {
		Sentence sentence;

		SencenceScanner(Sentence sentence) {
			this.sentence = sentence;
		}

		public abstract boolean scan(String nmea, LocationGPS dst);
	}

	class RMCScanner extends SencenceScanner {

		RMCScanner(Sentence sentence) {
			super(sentence);
		}

		@Override
		public boolean scan(String nmea, LocationGPS dst) {
			String[] tokens = nmea.split("[,]|[*]");
			// Removing the line means each RMC is scanned at most once; a new RMC must arrive
			// before another fix is built.
			data.remove(this.sentence);
			// Returning false makes createLocationOnRMC discard the whole fix.
			boolean valid = false;
			// status "V" marks an invalid fix
			if (!"V".equals(tokens[2])) {
				valid = true;
				time_str = tokens[1];
				SimpleDateFormat f;
				String date_time_str;
				// Field 9 is the ddMMyy date. Without it, only the time of day is parsed, and the
				// appended "UTC" fills the zone part of the pattern.
				if (tokens.length > 9 && tokens[9].length() > 0) {
					date_time_str = tokens[9] + tokens[1] + "UTC";
					f = dateTimeFormats.get(date_time_str.length());
				} else {
					date_time_str = tokens[1] + "UTC";					
					f = timeFormats.get(date_time_str.length());
				}

				// A time field whose length matches no pattern ends the scan with an exception
				// instead of producing a location without a time.
				if (f == null) {
					throw new RuntimeException("no date time parser for '"
							+ date_time_str + "' NMEA:" + nmea);
				}
				Date time;
				try {
					time = f.parse(date_time_str);
				} catch (ParseException e) {
					throw new RuntimeException("date_time_str:" + date_time_str, e);
				}
				dst.setTime(time.getTime());
				String lat_str = tokens[3];
				// Latitude is ddmm.mmmm: the first two digits are degrees, and the rest is minutes
				// divided by 60. For example, "4807.038" gives 48 + 7.038/60 ≈ 48.1173.
				BigDecimal latitude = LorroRenMath.divide(new BigDecimal(lat_str.substring(2)), SIXTY);
				latitude = latitude.add(new BigDecimal(lat_str.substring(0, 2)));
				if ("S".startsWith(tokens[4]))
					latitude = latitude.negate();
				dst.setLatitude(latitude);

				String lon_str = tokens[5];
				// Longitude has three degree digits. For example, "01131.000" gives 11 + 31.000/60
				// ≈ 11.5167, negated for the western hemisphere.
				BigDecimal longitude = LorroRenMath.divide(new BigDecimal(lon_str	.substring(3)), SIXTY);
				longitude = longitude.add(new BigDecimal(lon_str.substring(0, 3)));
				if ("W".startsWith(tokens[6]))
					longitude = longitude.negate();
				dst.setLongitude(longitude);

				String speed_str = tokens[7];
				if (!speed_str.isEmpty()) {
					BigDecimal speed = new BigDecimal(speed_str);
					// RMC reports speed in knots; LocationGPS takes metres per second.
					speed = SpeedUnit.knots.toMPS(speed);
					dst.setSpeed(speed);
				}

				String dir_str = tokens[8];
				if (!dir_str.isEmpty()) {
					BigDecimal direction = new BigDecimal(dir_str);
					dst.setBearing(direction);
				}

				String magvar_str = tokens[10];
				String ew_str = tokens[11];
				if (!magvar_str.isEmpty() && !ew_str.isEmpty()) {
					BigDecimal var = parse(magvar_str);
					// An easterly variation is stored as negative and a westerly one as positive.
					if ("E".equalsIgnoreCase(ew_str))
						var = var.negate();
					magvar.set(var, dst);
				}
			}
			return valid;
		}
		
	}

	class GSAScanner extends SencenceScanner {

		GSAScanner(Sentence sentence) {
			super(sentence);
		}

		@Override
		public boolean scan(String nmea, LocationGPS dst) {
			// Splitting on '*' as well as ',' separates the checksum, so DOP values arrive without
			// the "*hh" suffix.
			String tokens[] = nmea.split("[,]|[*]");

			// $GPGSA,A,3,07,02,26,27,09,04,15, , , , , ,1.8,1.0,1.5*33
			if (tokens[2].length() > 0) {
				String mode = tokens[2];				
				if ("2".equals(mode))
					fix.set("2d", dst);
				else if ("3".equals(mode))
					fix.set("3d", dst);
			}

			// Fields 3 to 14 hold up to twelve satellite IDs; the count is the number of non-empty
			// ones. In the sample above, seven IDs give 7.
			int sat = 0;
			for (int i = 3; i <= 14; i++) {
				if (tokens.length > i && tokens[i].length() > 0)
					sat++;
			}
			sattelites.set(sat, dst);

			// Fields 15, 16 and 17 are PDOP, HDOP and VDOP. Each is set only when its field is
			// non-empty.
			if (tokens.length > 15 && !tokens[15].isEmpty()) {
				pdop.set(parse(tokens[15]), dst);
			}
			if (tokens.length > 16 && !tokens[16].isEmpty()) {
				hdop.set(parse(tokens[16]), dst);
			}
			if (tokens.length > 18 && !tokens[17].isEmpty()) {
				vdop.set(parse(tokens[17]), dst);
			}
			
			return true;
		}
	}

	class GGAScanner extends SencenceScanner {

		GGAScanner(Sentence sentence) {
			super(sentence);
		}

		@Override
		public boolean scan(String nmea, LocationGPS dst) {
			// A GGA is used only when it carries the time of the RMC scanned just before it. A GGA
			// from another epoch stays in data unchanged.
			if (nmea.contains(time_str)) {
				String[] tokens = nmea.split(",");
				data.remove(this.sentence);
				// Quality "1" means a GPS fix; other quality values add nothing. The HDOP set here
				// overwrites a GSA value because the GGA is scanned after the GSA.
				if ("1".equals(tokens[6])) {
					if (tokens[8].length() > 0) {
						hdop.set(parse(tokens[8]), dst);
					}

					// Altitude is taken only when its unit field is metres.
					if ("M".startsWith(tokens[10])) {
						if (!tokens[9].isEmpty())
							dst.setAltitude(parse(tokens[9]));
					}
				}
			}
			
			return true;
		}
		
	}
	
	class NMEAConfig {
		
		final IGSystem system;

		NMEAConfig(IGSystem system) {
			this.system = system;
		}

		void registerScanners(Map<Sentence, SencenceScanner> registry) {
			for (Sentence sentence: Sentence.values()) {
				if (sentence.inSystem(system)) {
					// Every scanner is wrapped so that a parse failure is reported with the
					// system, the line and the partial location.
					registry.put(sentence, new CrashlyticsSentenceScaner(sentence, system, createScanner(sentence)));
				}
			}
		}

		/**
		 * The scanner type follows the three-letter suffix of the sentence name.
		 */
		SencenceScanner createScanner(Sentence sentence) {
			SencenceScanner scanner = null;
			if (sentence.isRMC()) {
				scanner = new RMCScanner(sentence);
			} else if (sentence.isGSA()) {
				scanner = new GSAScanner(sentence);
			} else if (sentence.isGGA()) {
				scanner = new GGAScanner(sentence);
			} else {
				throw new RuntimeException("Unsupported sentence: " + sentence);
			}
			return scanner;
		}

		/**
		 * Builds one location from all stored lines. It returns null if any scanner rejects its
		 * line, which only the RMC scanner does.
		 */
		LocationGPS createLocationOnRMC(Map<Sentence, String> data, Map<Sentence, SencenceScanner> registry) {
			LocationGPS result = new LocationGPS();
			if (IGSystem.Mixed == this.system) {
				Sentence[] extraGSAs = {Sentence.GPGSA, Sentence.GLGSA};				
				// Without a combined GNGSA, the GPS and GLONASS GSA lines are scanned separately
				// and merged. The first fix mode found is kept, satellite counts are summed, and
				// the larger of each DOP is kept. For example, 7 satellites with HDOP 1.0 and 5
				// with HDOP 1.4 give 12 satellites with HDOP 1.4.
				if (data.get(Sentence.GNGSA) == null) {
					List<LocationGPS> extraLocations = new ArrayList<LocationGPS>();
					for (int i = 0; i < extraGSAs.length; i++) {
						LocationGPS loc = new LocationGPS();
						String gsa = data.get(extraGSAs[i]);
						if (gsa != null && scanners.get(extraGSAs[i]).scan(gsa, loc)) {
							extraLocations.add(loc);
						}
						loc.setReceived(System.currentTimeMillis());
					}
					for (LocationGPS l: extraLocations) {
						if (fix.present(l) && !fix.present(result)) {
							fix.set(fix.get(l), result);
						}
						if (sattelites.present(l)) {
							int sts = sattelites.get(l) + (sattelites.present(result) ? sattelites.get(result) : 0);
							sattelites.set(sts, result);
						}
						setMax(pdop, result, l);
						setMax(hdop, result, l);
						setMax(vdop, result, l);
					}
				}
				// The per-system GSA lines are dropped even when GNGSA was present, so the loop
				// below never scans them into the combined result.
				for (Sentence s: extraGSAs) {
					data.remove(s);
				}
			}
			// Iterates over a copy of the entries because the RMC and GGA scanners remove their
			// own entries from data during the loop.
			for (Map.Entry<Sentence, String> d: data.entrySet().toArray(new Map.Entry[0])) {
				SencenceScanner scanner = scanners.get(d.getKey());
				if (!scanner.scan(d.getValue(), result)) {
					return null;
				}
			}
			result.setReceived(System.currentTimeMillis());
			return result;
		}
		
		private void setMax(ExtraField<BigDecimal> field, LocationGPS dst, LocationGPS other) {
			if (field.present(other)) {
				BigDecimal val = field.get(other);
				if (field.present(dst)) {
					val = val.max(field.get(dst));
				}
				field.set(val, dst);
			}
		}
		
	}

	class CrashlyticsSentenceScaner extends SencenceScanner {
		
		SencenceScanner wrapped;
		IGSystem system;

		public CrashlyticsSentenceScaner(Sentence sentence, IGSystem system, SencenceScanner original) {
			super(sentence);
			this.wrapped = original;
			this.system = system;
		}
		
		@Override
		public boolean scan(String nmea, LocationGPS dst) {
			try {
				return wrapped.scan(nmea, dst);
			} catch (RuntimeException e) {
				Crashlytics.logException(e);
				throw new RuntimeException(message(nmea, dst), e);
			} catch (Exception e) {
				Crashlytics.logException(e);
				throw new RuntimeException(message(nmea, dst), e);
			}
		}

		private String message(String nmea, LocationGPS dst) {
			return "IGN:" + system.name() + ",  NMEA:'" + nmea + "', scanner:" + wrapped + ", location:" + dst;
		}

	}
	
}
