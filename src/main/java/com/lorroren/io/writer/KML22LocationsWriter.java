/*
 * Writes one KML Placemark per location into a Folder named Locations. Each Placemark holds a
 * CDATA HTML description, a TimeStamp and a Point. Every location gets a placemark whatever its
 * accuracy. Accuracy only decides which previous location is used for the computed bearing and
 * speed. open starts the Folder and close ends it, and the speed unit and its title are read once
 * from settings in the constructor.
 */
package com.lorroren.io.writer;

import android.os.Bundle;

import com.lorroren.R;
import com.lorroren.LorroRen;
import com.lorroren.activity.main.InitialData;
import com.lorroren.cfg.Setting;
import com.lorroren.cfg.SpeedUnit;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.LocationSource;
import com.lorroren.location.source.NMEALocationSource;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KML22LocationsWriter extends TrackWriter {

	/**
	 * Renders clock time with zone offset, for example 14:05:09 +0200, shown in brackets after the
	 * time elapsed since the first point.
	 */
	protected static final DateFormat timeFormat =	new SimpleDateFormat("HH:mm:ss Z");
	/**
	 * Locale.UK fixes '.' as the decimal separator; used for bearings and for altitude.
	 */
	public static final DecimalFormat directionFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.UK);
	/**
	 * applyPattern resets the fraction digits from the pattern ("0" gives none), so
	 * setMaximumFractionDigits must come after it; with 2 and HALF_UP, 45.125 prints as 45.13 and
	 * 90.0 as 90.
	 */
	private static void setup(DecimalFormat formatter, String pattern, int fdigits) {
		formatter.applyPattern(pattern);
		formatter.setRoundingMode(RoundingMode.HALF_UP);
		formatter.setMaximumFractionDigits(fdigits);
	}
	static {
	    setup(directionFormat, "0", 2);
	}

	/**
	 * Placemark counter for this file, pre-incremented so the first placemark is named #1.
	 */
	private long no = 0;

	protected final DecimalFormat latitudeformat =  new DecimalFormat(LorroRen.getLocalString(R.string.latitude_pattern));
	protected final DecimalFormat longitudeformat =  new DecimalFormat(LorroRen.getLocalString(R.string.longitude_pattern));

	private SpeedUnit speedUnit;
	private String speedName;

	public KML22LocationsWriter(TrackFilesCfg cfg,  Bundle settings) throws IOException {
		this(cfg, TrackFileType.kml22_locations, settings);
	}

	/**
	 * Lets a subclass write the same content under another TrackFileType.
	 */
	protected KML22LocationsWriter(TrackFilesCfg cfg, TrackFileType type, Bundle settings) throws IOException {
		super(cfg, type, settings);

		speedUnit = Setting.gps_speed_units.read(settings);
		speedName = InitialData.getSpeedUnitTitle(speedUnit);
	}

	@Override
	public void open() throws IOException {
		super.open();

		writer.write("  <Folder>"+ line_separator);
		writer.write("   <name>Locations</name>"+ line_separator);
	}

	@Override
	public void writeLocation(LocationData loc) throws IOException {

		LocationGPS location = loc.getLocation();
		LocationGPS previous = null;

		// For a location where isBetterThanIn returns true, the plain previous location is taken;
		// otherwise the getPrevious overload with AccuracyLevel.good chooses the reference point
		// for bearing and speed.
		if (AccuracyLevel.good.isBetterThanIn(location))
			previous = loc.getPrevious();
		else
			previous = loc.getPrevious( AccuracyLevel.good );


		writer.write("   <Placemark>"+ line_separator);

		writer.write("    <name>#"+longFormat.format(++no)+"</name>"+ line_separator);
		writer.write("    <description><![CDATA[");
		writer.write(
			LorroRen.getLocalString(R.string.display_time) +": "+
				hhmmssmsFromFirst(location.getTime())+"["+timeFormat.format(new Date(location.getTime()))+"]");

		// If a bearing can be computed from the pair, the GPS bearing (when present) is listed
		// before it, for example " [GPS] 90&deg;; 88.5&deg;". Otherwise only the GPS bearing
		// appears, under its own label.
		if (LocationSource.bearing.present( location, previous )) {
				writer.write("<br/>"+LorroRen.getLocalString(R.string.display_direction)+":");
			if (location.hasBearing())
				writer.write(" [GPS] "+directionFormat.format(location.getBearing())+"&deg;; ");
			writer.write(directionFormat.format(LocationSource.bearing.get( location, previous ))+"&deg;");
		} else {
			if (location.hasBearing())
				writer.write("<br/>"+
						LorroRen.getLocalString(R.string.display_gps_direction)+": "+
						directionFormat.format(location.getBearing())+"&deg;");
		}

		// Same layout as bearing; both values are reported in m/s and converted to the configured
		// unit before printing.
		if (LocationSource.speed.present( location, previous )) {
			writer.write("<br/>"+LorroRen.getLocalString(R.string.display_speed)+": ");
			if (location.hasSpeed())
				writer.write(" [GPS] "+speedUnit.fromMPSFormatted(location.getSpeed().doubleValue()) + " "+ speedName+"; ");
			BigDecimal sp = LocationSource.speed.get( location, previous );
			writer.write(speedUnit.fromMPSFormatted(sp.doubleValue()) + " "+ speedName);
		} else {
			if (location.hasSpeed())
				writer.write("<br/>"+
						LorroRen.getLocalString(R.string.display_gps_speed)+": "+
						speedUnit.fromMPSFormatted(location.getSpeed().doubleValue()) + " "+ speedName);
		}

		if (location.hasAltitude())
			writer.write("<br/>"+LorroRen.getLocalString(R.string.display_altitude)+": "+ directionFormat.format(location.getAltitude()) + " "+ LorroRen.getLocalString(R.string.report_m_s_dst));

		writer.write("<br/>"+LorroRen.getLocalString(R.string.display_pos)+": "+latitudeformat.format(location.getLatitude())+" "+longitudeformat.format(location.getLongitude()));

		if (LocationSource.sattelites.present(location) )
			writer.write("<br/>"+LorroRen.getLocalString(R.string.display_sat)+": "+LocationSource.sattelites.get(location));

		if (location.hasAccuracy())
			writer.write("<br/>"+LorroRen.getLocalString(R.string.display_acc)+": "+accurancyFormat.format( location.getAccuracy() ));

		// dilution of precision values, only when the NMEA source provides them
		String work = null;
		// work collects the DOP values present, joined with ", ". When only vdop and pdop exist,
		// the null check stops a leading comma, giving "VDOP: a, PDOP: b".
		if (NMEALocationSource.hdop.present(location)) work = LorroRen.getLocalString(R.string.display_hdop)+": "+accurancyFormat.format(NMEALocationSource.hdop.get(location));
		if (NMEALocationSource.vdop.present(location)) work = (work == null ? "" : work+", ") + LorroRen.getLocalString(R.string.display_vdop)+": "+accurancyFormat.format(NMEALocationSource.vdop.get(location));
		if (NMEALocationSource.pdop.present(location)) work = (work == null ? "" : work+", ") + LorroRen.getLocalString(R.string.display_pdop)+": "+accurancyFormat.format(NMEALocationSource.pdop.get(location));
		// The DOP line is emitted only when at least one value was found.
		if (work!=null) writer.write("<br/>"+work);

		writer.write("]]></description>"+ line_separator);

        writer.write("    <TimeStamp>"+ line_separator);
        writer.write("     <when>"+zdateFormat.format(new Date(location.getTime()))+"</when>"+ line_separator);
        writer.write("    </TimeStamp>"+ line_separator);
        writer.write("    <styleUrl>#trackpoint</styleUrl>"+ line_separator);
        writer.write("    <Point>"+ line_separator);
        // The Point uses longitude,latitude,altitude order with the shared coordinateFormat,
        // matching the trace files.
        writer.write("      <coordinates>"
                        +coordinateFormat.format(location.getLongitude())
						+","
						+coordinateFormat.format(location.getLatitude())
						+","
						+coordinateFormat.format(location.getAltitude()) +
				"</coordinates>"+ line_separator);

        writer.write("    </Point>"+ line_separator);
		writer.write("   </Placemark>"+ line_separator);
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		// Closes the Folder opened in open before the base class closes the file.
		writer.write("  </Folder>"+ line_separator);
		super.close();
	}

}
