/*
 * Holds one calendar day of reports and renders it as table rows. It writes a date heading,
 * replaced by the localised today or yesterday label when the day equals the dates held by
 * ReportsListScriptObject, and then each record's rows in the set's order.
 */
package com.lorroren.activity.report;

import com.lorroren.R;
import com.lorroren.LorroRen;

import java.text.DateFormat;
import java.util.Date;
import java.util.TreeSet;

public class ReportsListDay implements Comparable<ReportsListDay> {
	protected static DateFormat fullDayFormat = DateFormat.getDateInstance(DateFormat.LONG);
	
	protected static final String today = LorroRen.getLocalString(R.string.report_today);
	protected static final String yesterday = LorroRen.getLocalString(R.string.report_yesterday);
	
	protected Date day;
	
	protected TreeSet<ReportsListReccord> records = new TreeSet<ReportsListReccord>();
	
	public ReportsListDay(Date day){
		this.day = day;
	}
	
	public String getHtmlRows() {
		
		String r = fullDayFormat.format(day);
		if(day.equals(ReportsListScriptObject.today)){
			r = today;
		} else if(day.equals(ReportsListScriptObject.yesterday)){
			r = yesterday;
		}
		r = "<tr><td colspan=\"4\" class=\"date\">" + r + "</td></tr>";
		
		// Every day except today gets a blank spacer row above its heading, so a list whose newest
		// day is today starts straight with its heading.
		if(!day.equals(ReportsListScriptObject.today)){
			r = "<tr><td colspan=\"4\" >&nbsp;</td></tr>" + r;
		}
		
		for (ReportsListReccord rec : records) {
			r += rec.getHtmlRows();
		}
		return r;
	}
	
	@Override
	public int compareTo(ReportsListDay another) {
		return another.day.compareTo(day);
	}

}
