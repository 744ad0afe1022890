/*
 * Renders one saved report as table rows for the list page. The constructor reads the report's
 * info file, located through TrackFilesCfg from the report time, into a JSON object. getHtmlRows
 * then builds a heading row with open and delete links, a statistics row from info.stats, and
 * optional note rows from the input section. Units, their labels and the doppler choice come from
 * static fields that the ReportsListScriptObject constructor sets before it creates any record.
 * Records sort newest first.
 */
package com.lorroren.activity.report;

import android.text.TextUtils;

import com.lorroren.R;
import com.lorroren.LorroRen;
import com.lorroren.activity.main.InitialData;
import com.lorroren.cfg.DistanceUnit;
import com.lorroren.cfg.Setting;
import com.lorroren.cfg.SpeedUnit;
import com.lorroren.io.CopyUtils;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsListReccord implements Comparable<ReportsListReccord> {
	protected static final DateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
	
	private Date time;
	private JSONObject json;

	protected static String deleteTitle = LorroRen.getLocalString(R.string.report_delete);
	protected static String startedTitle = LorroRen.getLocalString(R.string.report_started);
	protected static String durationTitle = LorroRen.getLocalString(R.string.report_duration);
	protected static String avgSpeedTitle = LorroRen.getLocalString(R.string.report_avg_speed);
	protected static String maxSpeedTitle = LorroRen.getLocalString(R.string.report_max_speed);
	protected static String distanceTitle = LorroRen.getLocalString(R.string.report_distance);
	
	/**
	 * Set by the ReportsListScriptObject constructor each time a list is built, and null until
	 * then.
	 */
	protected static SpeedUnit s_unit;
	protected static DistanceUnit d_unit;
	protected static boolean doppler;
	protected static String distanceUOM;
	protected static String speedUOM;
	
	/**
	 * If the file can't be read or parsed, json stays null and getHtmlRows falls back to dashes.
	 */
	public ReportsListReccord(Date date){
		time = date;
		TrackFilesCfg cfg = new TrackFilesCfg(Setting.gps_files_folder.read(), time .getTime());
		StringWriter writer = new StringWriter();
		InputStream v;
		try {
			v = new FileInputStream(cfg.getFileName(TrackFileType.info));
			CopyUtils.copy(v, writer, "utf8");
			v.close();
			this.json =  new JSONObject(writer.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps degrees to one of eight compass sectors 45° wide, each centred on its point. For
	 * example, 30 lies in 22.5–67.5 and gives N plus E, while 350 is at least 337.5 and gives N.
	 * The letters go between beforeLetter and afterLetter, after the number and degree sign.
	 */
	private String courseHtml(int v, String beforeLetter, String afterLetter) {
		String text = null;
		if(v >= 337.5 || v < 22.5){
			text = LorroRen.getLocalString(R.string.report_N);
		}
		if(v >= 22.5 && v < 67.5){
			text = LorroRen.getLocalString(R.string.report_N) + LorroRen.getLocalString(R.string.report_E);
		}
		if(v >= 67.5 && v < 112.5){
			text = LorroRen.getLocalString(R.string.report_E);
		}
		if(v >= 112.5 && v < 157.5){
			text = LorroRen.getLocalString(R.string.report_S);
			text += LorroRen.getLocalString(R.string.report_E);
		}
		if(v >= 157.5 && v < 202.5){
			text = LorroRen.getLocalString(R.string.report_S);
		}
		if(v >= 202.5 && v < 247.5){
			text = LorroRen.getLocalString(R.string.report_S) + LorroRen.getLocalString(R.string.report_W);
		}
		if(v >= 247.5 && v < 292.5){
			text = LorroRen.getLocalString(R.string.report_W);
		}
		if(v >= 292.5 && v < 337.5){
			text = LorroRen.getLocalString(R.string.report_N) + LorroRen.getLocalString(R.string.report_W);
		}
		return v + "&deg;" + beforeLetter + text + afterLetter;
	}
	
	/**
	 * Draws a down arrow turned clockwise by v degrees, with vendor-prefixed transforms for other
	 * engines, followed by the compass text in brackets.
	 */
	private String directionHtml(int v) {
		return "<span style=\"display:inline-block; font-weight:bold; transform:rotate("+v+"deg);-webkit-transform:rotate("+v+"deg);-moz-transform:rotate("+v+"deg);-ms-transform:rotate("+v+"deg);-o-transform:rotate("+v+"deg)\">&darr;</span> " + courseHtml(v, "(", ")");
	}

	/**
	 * Reads name_direction and name_speed, so "gusts" uses gusts_direction and gusts_speed, with
	 * the unit from the shared wind_uom key. Label and unit strings are looked up by resource
	 * name. Returns an empty string when both values are missing, so the caller can drop the row.
	 */
	private String windString(JSONObject input, String name) {
		Integer dir = direction(input, name+"_direction");
		String speed = value(input, name+"_speed");
		if(dir==null && speed==null){
			return "";
		}
		String uom = value(input, "wind_uom");
		String text = LorroRen.getLocalString("report_"+name)+":  ";
		if(speed!=null){
			text += speed+" "+LorroRen.getLocalString("report_"+uom)+"; ";
		}
		if(dir!=null){
			text += " "+directionHtml(dir)+"; ";
		}
		return text;
	}
	
	/**
	 * Same pattern as windString over height, length and period; height and length share the
	 * report_m_s_dst unit label.
	 */
	private String waveString(JSONObject input, String name) {
		Integer dir = direction(input, name+"_direction");
		String height = value(input, name+"_height");
		String length = value(input, name+"_length");
		String period = value(input, name+"_period");
		if(dir==null && height==null && length==null && period==null){
			return "";
		}
		String text = LorroRen.getLocalString("report_"+name)+":  ";
		if(height!=null){
			text += "H = "+height+" "+LorroRen.getLocalString(R.string.report_m_s_dst)+"; ";
		}
		if(length!=null){
			text += "L = "+length+" "+LorroRen.getLocalString(R.string.report_m_s_dst)+"; ";
		}
		if(period!=null){
			text += period+" "+LorroRen.getLocalString(R.string.report_sec)+"; ";
		}
		if(dir!=null){
			text += " "+directionHtml(dir)+"; ";
		}
		return text;
	}

	/**
	 * Returns null for a missing, empty or non-integer value as well as for -1.
	 */
	private Integer direction(JSONObject input, String string) {
		String s = value(input, string);
		Integer dir = null;
		if(s!=null){
			try{
				dir = Integer.parseInt(s);
				// -1 means no direction
				if(dir==-1){
					dir = null;
				}
			}catch(NumberFormatException e){
				//do nothing
			}
		}
		return dir;
	}

	/**
	 * Missing keys, empty strings and values that getString rejects all come back as null, so
	 * callers only test for null.
	 */
	private String value(JSONObject input, String string) {
		if(input.has(string)){
			try {
				String v = input.getString(string);
				if(v==null || v.isEmpty()){
					v = null;
				}
				return v;
			} catch (JSONException e) {
				// treat as missing
			}
		}
		return null;
	}

	/**
	 * Hours come from whole 3,600,000 ms blocks and minutes from whole 60,000 ms blocks mod 60,
	 * and seconds are dropped. For example, 5,430,000 ms gives 1 hour and 90 % 60 = 30 minutes,
	 * with the minutes formatted by InitialData.momentformat.
	 */
	public static String formatTime(long duration) {
		return (duration / 3600000) % 60 + ":" + InitialData.momentformat.format((duration / 60000) % 60);
	}

	public String getHtmlRows() {
		// Both links pass the time in the report file name format, which ReportsListScriptObject
		// parses back to find the files; the delete cell makes the fourth column beside the
		// three-column heading.
		String s = 
					"<tr><td colspan=\"3\" class=\"distance\"><a href=\"javascript:data.openReport('" + TrackFileType.report.getNameFormat().format(time) + "');\">" + startedTitle + " " + timeformat.format(time) + "</a></td><td class=\"delete\"><a href=\"javascript:data.deleteReport('" + TrackFileType.report.getNameFormat().format(time) + "');\">" + deleteTitle + "</a></td></tr>";
		// add some info
		boolean infoAdded = false;
		if(json!=null){
			try {
				JSONObject stat = json.getJSONObject("info").getJSONObject("stats");
				long duration = stat.getLong("duration");
				double distance = stat.getDouble("distance");
				double avg;
				// With doppler speed on, the GPS speed keys are used when present and the plain
				// keys otherwise.
				if (doppler && stat.has("avgGPSSpeed")){
					avg = stat.getDouble("avgGPSSpeed");
				}else{
					avg = stat.getDouble("avgSpeed");
				}
				double max;
				if (doppler && stat.has("maxGpsSpeed")){
					max = stat.getDouble("maxGpsSpeed");
				}else{
					max = stat.getDouble("maxSpeed");
				}
				s += "<tr><td><sup>"+durationTitle+"</sup><br/><b>"+formatTime(duration)+"</b></td>" +
						"<td><sup>"+distanceTitle+"</sup><br/><b>"+d_unit.fromMetersFormattedShort(distance)+"</b><br/><span>"+distanceUOM+"</span></td>" +
						"<td><sup>"+avgSpeedTitle+"</sup><br/><b>"+s_unit.fromMPSFormatted(avg)+"</b><br/><span>"+speedUOM+"</span></td>" +
						"<td><sup>"+maxSpeedTitle+"</sup><br/><b>"+s_unit.fromMPSFormatted(max)+"</b><br/><span>"+speedUOM+"</span></td></tr>";
				// Reached only if every stats key was read; any missing key throws and leaves
				// infoAdded false, so the dash row keeps the layout.
				infoAdded = true;
			} catch (JSONException e) {
			}
		}
		if(!infoAdded){
			s += "<tr><td><sup>"+durationTitle+"</sup><br/><b>--</b></td>" +
					"<td><sup>"+distanceTitle+"</sup><br/><b>--</b><br/><span>"+distanceUOM+"</span></td>" +
					"<td><sup>"+avgSpeedTitle+"</sup><br/><b>--</b><br/><span>"+speedUOM+"</span></td>" +
					"<td><sup>"+maxSpeedTitle+"</sup><br/><b>--</b><br/><span>"+speedUOM+"</span></td></tr>";
		}
		// add input
		if(json!=null && json.has("input")){
			try {
				JSONObject input = json.getJSONObject("input");
				// wind and waves
				String o = windString(input, "wind")+windString(input, "gusts")+waveString(input, "wave")+waveString(input, "swell");
				if(o!=null && !o.isEmpty()){
					s += "<tr><td colspan=\"4\" class=\"note\">" + o + "</td></tr>";
				}
				// equipment
				o = value(input, "equipment_text");
				if(o!=null && !o.isEmpty()){
					// Free text is HTML-escaped before it enters the page.
					s += "<tr><td colspan=\"4\" class=\"note\">"+LorroRen.getLocalString(R.string.report_equipment)+": " + TextUtils.htmlEncode(o) + "</td></tr>";
				}
				// notes
				o = value(input, "notes_text");
				if(o!=null && !o.isEmpty()){
					s += "<tr><td colspan=\"4\" class=\"note\">"+LorroRen.getLocalString(R.string.report_notes)+": " + TextUtils.htmlEncode(o) + "</td></tr>";
				}
			} catch (JSONException e) {
			}
		}
		return s;
	}

	@Override
	public int compareTo(ReportsListReccord another) {
		// Reversed for newest first; two records with the same time compare equal, and a TreeSet
		// keeps only one of them.
		return another.time.compareTo(time);
	}
}
