/*
 * Builds the report list model and serves the page's JavaScript calls. The constructor sets the
 * unit statics in ReportsListReccord, scans the report subfolder, parses each file name as a
 * report time and groups the records by day into a sorted set, which getBodyHtml renders.
 * openReport and deleteReport are exposed to the page as "data" and act on the time string that
 * the record links pass back. openReport starts the report screen, and deleteReport deletes the
 * track files after a confirmation dialog.
 */
package com.lorroren.activity.report;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.lorroren.R;
import com.lorroren.LorroRen;
import com.lorroren.activity.main.InitialData;
import com.lorroren.cfg.Setting;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class ReportsListScriptObject {
	
	protected static final String dataJsName	= "data";

	static DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	static DateFormat dayTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
	/**
	 * Static, yet set by the instance initializer below; ReportsListDay compares its day against
	 * them.
	 */
	static Date today = null;
	static Date yesterday = null;
	{
		// Worked out again for each list, so a process that runs past midnight moves the days.
		// 86,400,000 ms is 24 hours. Formatting and parsing cuts the date to midnight. If this fails, both
		// stay null and no day heading is relabelled.
		long ctm = System.currentTimeMillis();
		try {
			today = dayFormat.parse(dayFormat.format(new Date(ctm)));
			yesterday = dayFormat.parse(dayFormat.format(new Date(ctm - 86400000)));
		} catch (Exception e) {
			//do nothing
		}
	}

	private TreeSet<ReportsListDay> days = new TreeSet<ReportsListDay>();

	private ReportsListActivity activity;
	protected String no_reports = LorroRen.getLocalString(R.string.report_no_reports);

	public ReportsListScriptObject(ReportsListActivity activity) {
		this.activity = activity;

		// Set before scanning, so every record rendered from this list uses the current settings.
		ReportsListReccord.s_unit = Setting.gps_speed_units.read();
		ReportsListReccord.d_unit = Setting.gps_distance_units.read();
		ReportsListReccord.doppler = Setting.gps_use_doppler_speed.read();
		ReportsListReccord.distanceUOM = InitialData.getDistanceUnitTitle(ReportsListReccord.d_unit);
		ReportsListReccord.speedUOM = InitialData.getSpeedUnitTitle(ReportsListReccord.s_unit);
		
		TrackFilesCfg cfg = new TrackFilesCfg(Setting.gps_files_folder.read(), System.currentTimeMillis());
		String dir = TrackFileType.report.getSubfolder().extendPath(cfg.getHome());
		File container = new File(dir);
		final DateFormat rf = TrackFileType.report.getNameFormat();
		final Map<Date, ReportsListDay> values = new TreeMap<Date, ReportsListDay>();

		// group the report files by day
		container.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				try {
					Date dateTime = rf.parse(filename);
					
					// Formatting and then parsing with the SHORT date format drops the time of
					// day, so all reports of one day share one key.
					Date date = dayFormat.parse(dayFormat.format(dateTime));
					boolean hasDay = values.containsKey(date);
					ReportsListDay d;
					if (hasDay) {
						d = values.get(date);
					} else {
						d = new ReportsListDay(date);
					}
					d.records.add(new ReportsListReccord(dateTime));
					if (!hasDay) {
						values.put(date, d);
					}
					return true;
				} catch (ParseException e) {
					// do nothing
				}
				return false;
			}
		});

		// Re-sorted by ReportsListDay.compareTo, newest day first. If the folder can't be listed,
		// the filter never runs, values stays empty and getBodyHtml shows the no-reports message.
		days = new TreeSet<ReportsListDay>(values.values());
	}

	public String getBodyHtml() {
		if (days.isEmpty()) {
			return "<div class=\"no_report\">" + no_reports + "</div>";
		}
		String r = "<table>";
		for (ReportsListDay d : days) {
			r += d.getHtmlRows();
		}
		r += "</table>";
		return r;
	}

	@JavascriptInterface
	public void openReport(final String file) {
		showReport(file);
	}

	private void showReport(String file) {
		DateFormat rf = TrackFileType.report.getNameFormat();
		try {
			Date dateTime = rf.parse(file);

			TrackFilesCfg cfg = new TrackFilesCfg(Setting.gps_files_folder.read(), dateTime.getTime());
			Intent intent = new Intent(activity, ReportActivity.class);
			intent.putExtra(ReportActivity.REPORT_FILE, cfg.getFileName(TrackFileType.report));
			// REPORT_CLOSED routes the result back to ReportsListActivity.onActivityResult.
			activity.startActivityForResult(intent, ReportsListActivity.REPORT_CLOSED);

		} catch (ParseException e) {
			// A name that doesn't parse only shows the parse message in a toast.
			Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	@JavascriptInterface
	public void deleteReport(final String file) {
		final DateFormat rf = TrackFileType.report.getNameFormat();
		try {
			// The same time string the link passed is parsed back to locate every file of the
			// track.
			final Date dateTime = rf.parse(file);
			
			new AlertDialog.Builder(activity)
		    .setTitle(LorroRen.getLocalString(R.string.report_delete_title))
		    .setMessage(LorroRen.getLocalString(R.string.report_delete_report)+" "+dayTimeFormat.format(dateTime)+"?")
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
		    {
		        @Override
				public void onClick(DialogInterface dialog, int whichButton) 
		        {
		        	// delete all files belonging to this track
		        	TrackFilesCfg cfg = new TrackFilesCfg(Setting.gps_files_folder.read(), dateTime.getTime());
		        	for(TrackFileType tft:TrackFileType.values()){
						File f = new File(cfg.getFileName(tft));
			        	// File types that don't exist for this track are skipped.
			        	if (f.exists()){
			        		f.delete();
			        	}
		        	}
		        	// Rebuilds the list so the deleted report disappears; loadPage posts its work
		        	// to the WebView's queue.
		        	activity.loadPage();
		        }
		    })
		    .setNegativeButton(android.R.string.no, null).show();
			
			
		} catch (Exception e) {
			Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
		
		
	}
}
