/*
 * Base for text track writers: open creates the output file in the type's subfolder, named by
 * formatting the configured time, and wraps it in an OutputStreamWriter that subclasses fill.
 * Shared UK-locale number formats and a UTC timestamp format render values, the hhmmss helpers
 * render elapsed times, and the resource helpers either stream a resource into a writer or replace
 * @-prefixed placeholders with app, environment and chosen setting values.
 */
package com.lorroren.io.writer;

import android.content.Context;
import android.os.Bundle;

import com.lorroren.LorroRen;
import com.lorroren.cfg.Setting;
import com.lorroren.io.CopyUtils;
import com.lorroren.io.SubFolder;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

abstract public class TrackWriter extends TrackOutput<OutputStreamWriter>{

	static public final String line_separator = System.getProperty("line.separator");
	final static protected String[] empty_strings = new String[0];
	
	/**
	 * Locale.UK keeps '.' as the decimal separator on any device; setup adds HALF_UP rounding and
	 * a fraction-digit cap. The leading '#' allows no integer digit, so 0.5 prints as .5, while 3
	 * prints as 3.0.
	 */
	static public final DecimalFormat coordinateFormat = setup((DecimalFormat)NumberFormat.getNumberInstance(Locale.UK), "#.0######", 7);
	static public final DecimalFormat speedFormat = setup((DecimalFormat)NumberFormat.getNumberInstance(Locale.UK), "#.0#####", 6);
	static public final DecimalFormat distanceFormat = setup((DecimalFormat)NumberFormat.getNumberInstance(Locale.UK), "#.0###", 4);
	static public final DecimalFormat accurancyFormat = setup((DecimalFormat)NumberFormat.getNumberInstance(Locale.UK), "#.0###", 4);
	static public final DecimalFormat directionFormat = setup((DecimalFormat)NumberFormat.getNumberInstance(Locale.UK), "#.0#", 2);
	/**
	 * The pattern has no fraction digits and keeps the default HALF_EVEN rounding, so 2.5 prints
	 * as 2 and 3.5 as 4.
	 */
	static public final DecimalFormat longFormat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.UK);

	static{
		// only the pattern, default rounding mode
		longFormat.applyPattern("#");
	}
	/**
	 * The literal 'Z' suffix is correct only because the static block below sets the zone to UTC.
	 */
	static public final DateFormat zdateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'");
    static {
        setupZdateFormat(zdateFormat);
    }

    private static void setupZdateFormat(DateFormat format) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        format.setTimeZone(timeZone);
    }

    static private DecimalFormat setup(DecimalFormat format, String pattern, int maxFDigits){
		format.applyPattern(pattern);
		format.setRoundingMode(RoundingMode.HALF_UP);
		format.setMaximumFractionDigits(maxFDigits);
		return format;
	}
	
	public TrackWriter(TrackFilesCfg cfg, TrackFileType type, Bundle settings) throws IOException{
		super(cfg, type, settings);
	}
	
	@Override
	public void open() throws IOException{
		SubFolder sf = type.getSubfolder();
		// The file is created and writer assigned only when checkExists returns true; otherwise
		// writer is left unchanged.
		if (sf.checkExists(cfg, true)){
			File file = new File(new File(sf.extendPath(cfg.getHome())), type.getNameFormat().format(cfg.getTime()));
			file.createNewFile();
			writer = createWriter(file);
		}
	}

	@Override
	protected OutputStreamWriter createWriter(File file) throws IOException {
		return new OutputStreamWriter(new FileOutputStream(file));
	}	
	
	/**
	 * Hours are neither wrapped at 24 nor padded, while minutes and seconds get two digits:
	 * 3725000 ms gives 1:02:05.
	 */
	protected String hhmmss(long millis){
		long hour = millis / (60 * 60 * 1000);
		long min = (millis % (60 * 60 * 1000) / (60 * 1000));
		long sec = (millis % (60 * 1000) / 1000);
		return new StringBuilder().append(hour).append(":").append(min > 9? min: "0"+min).append(":").append(sec > 9? sec: "0"+sec).toString();
	}

	/**
	 * Time is measured from the parent's firstmoment, plus one truncated tenths digit: 3725450 ms
	 * after it gives 1:02:05.4.
	 */
	protected String hhmmssmsFromFirst(long moment){
		long millis = moment - firstmoment;
		long ms = (millis % 1000 / 100);
		return hhmmss(millis) + "." + ms;
	}
	
	protected String hhmmssms(long millis){
		long ms = (millis % 1000 / 100);
		return hhmmss(millis) + "." + ms;
	}
	
	protected void write(Resources resource) throws IOException{
		write(resource, writer);
	}

	/**
	 * Closes the resource stream even when the copy fails; the writer is not closed here, so more
	 * output can follow.
	 */
	protected static void write(Resources resource, Writer writer) throws IOException{
		InputStream is = null;
		try{
			is = resource.getInputStream();
			CopyUtils.copy(is, writer);
		}finally{
			if (is != null){
				is.close();
			}
		}
	}
	
	/**
	 * Keys are replaced one after another in map iteration order, and every occurrence is
	 * replaced, so text inserted for one key can still be matched by a later key.
	 */
	protected static String fillResourceTemplate(Resources resource, Map<String,String> properties){
		String result = resource.getResourceAsString();
		for (Map.Entry<String, String> e: properties.entrySet()){
			result = result.replace(e.getKey(), e.getValue()); 
		}
		return result;
	}
	
	protected Map<String,String> getTemplateProperties(Setting<?> ...settings2include){
		Map<String,String> result = new TreeMap<String, String>();
		result.put("@app.label", LorroRen.app.lablel);
		result.put("@app.installURL", LorroRen.app.installURL);
		result.put("@app.versionName", LorroRen.app.versionName);
		result.put("@app.versionCode", ""+LorroRen.app.versionCode);
		result.put("@app.reportVersion", ""+LorroRen.app.reportVersion);
		result.put("@env.android", LorroRen.env.android);
		result.put("@env.device", LorroRen.env.device);
		if (settings2include.length > 0){
			Context ctx = LorroRen.getAppContext();
			for (Setting<?> s: settings2include){
				Object value = s.read(settings, ctx);
				result.put("@settings." + s.name(), value.toString());
			}
		}
		return result;
	}
	
}
