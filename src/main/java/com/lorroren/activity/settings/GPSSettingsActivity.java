/*
 * Shows the GPS preference screen and keeps each list preference's summary showing its current
 * value. setup runs on create and again on resume. It fills the folder list from the directories
 * next to the current folder, registers this activity as the change listener and refreshes every
 * summary. onPause unregisters the listener, so summaries update only while the screen is visible.
 * Each change refreshes that key's summary, and a change to gps_use_nmea enables the accuracy
 * filter only when NMEA is off.
 */
package com.lorroren.activity.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lorroren.R;
import com.lorroren.cfg.Setting;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class GPSSettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.gpsprefs);
		setup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setup();
	};

	@Override
	protected void onPause() {
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		setValue2Summary(prefs, key);
		if (Setting.gps_use_nmea.name().equals(key)) {
	        Boolean f = Setting.gps_use_nmea.read(prefs);
	        Preference p = this.getPreferenceScreen().findPreference(Setting.gps_filter_accurancy.name());
	        p.setEnabled(!f);
		}

	}

	private void setup() {

		SharedPreferences sp = this.getPreferenceScreen().getSharedPreferences();
		ListPreference p = (ListPreference) getPreferenceScreen().findPreference(Setting.gps_files_folder.name());

		String def = Setting.gps_files_folder.read(sp, this); 
			
		// Choices are the directories beside the current folder. For example,
		// "/sdcard/lorroren/gps" lists the directories in "/sdcard/lorroren".
		File base = new File(def).getParentFile();
		File [] folders = base.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File p) {
				return p.isDirectory();
			}
		});
		// A parent that does not exist yet, or can't be read, offers no choices.
		if (folders == null) folders = new File[0];
		CharSequence [] entries = new CharSequence[folders.length];
		CharSequence [] values = new CharSequence[folders.length];
		p.setDialogTitle(base.getAbsolutePath());
		for(int i=0; i<folders.length; i++) {
			values[i]= folders[i].getAbsolutePath();
			entries[i]="/"+folders[i].getName(); 
		}
		p.setEntries(entries);
		p.setEntryValues(values);
		// With nothing stored yet, the folder read from settings becomes the selected value, so
		// the dialog and summary start from it.
		p.setDefaultValue(def);
		
		if (p.getValue()==null) {
			p.setValue(def);
		}
		sp.registerOnSharedPreferenceChangeListener(this);
		for (Setting s : Setting.getActivitySettings(this.getClass())) {
			setValue2Summary(sp, s.name());
		}
	}

	/**
	 * Sets a list preference's summary to the title of the entry whose value equals the stored
	 * value and returns that text. It returns null for other preferences or when no entry matches.
	 * The folder shows its full path instead of the short "/name" title. The minimum speed gets
	 * the speed unit's summary appended by a recursive call, e.g. title "5" with unit title "km/h"
	 * gives "5km/h".
	 */
	private String setValue2Summary(SharedPreferences sp, String key) {
		Preference p = this.getPreferenceScreen().findPreference(key);
		if (p instanceof ListPreference) {
			ListPreference lp = (ListPreference) p;
			// Falls back to the preference's own value when the key is not stored.
			String value = sp.getString(key, lp.getValue());
			CharSequence[] values = lp.getEntryValues();
			CharSequence[] titles = lp.getEntries();
			for (int i = 0; i < values.length; i++) {
				if (value.equals(values[i])) {
					String s = titles[i].toString();
					if (Setting.gps_files_folder.name().equals(key)) {
						s=values[i].toString();
					}
					if (Setting.gps_motion_min_speed.name().equals(key)) {
						String uom = setValue2Summary(sp, Setting.gps_speed_units.name());
						s = s+ uom;
					}
					
					lp.setSummary(s);
					return s;
				}
			}
		}
		return null;

	}
	
    
    public static Intent createOpenIntent(double latitude, double longitude, String title) {
        String sLatLon = String.format(Locale.ENGLISH, "geo:%f,%f?q=%s@%f,%f",
                latitude, longitude, title, latitude, longitude);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(sLatLon));
    }

}
