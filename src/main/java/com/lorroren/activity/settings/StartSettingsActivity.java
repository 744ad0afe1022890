/*
 * Loads startprefs. On create and resume it registers itself as the change listener and sets the
 * summary of every setting that Setting lists for this class. On pause it unregisters. Each later
 * change updates only the summary of the key that changed.
 */
package com.lorroren.activity.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lorroren.R;
import com.lorroren.cfg.Setting;

/**
 * Preference screen for the start procedure that keeps each list summary showing the chosen value.
 */
public class StartSettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.startprefs);
		setup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the summaries because values may have changed while the screen was paused.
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
	}

	private void setup() {
		SharedPreferences sp = this.getPreferenceScreen().getSharedPreferences();
		sp.registerOnSharedPreferenceChangeListener(this);
		for (Setting s : Setting.getActivitySettings(this.getClass())) {
			setValue2Summary(sp, s.name());
		}
	}

	private void setValue2Summary(SharedPreferences sp, String key) {
		Preference p = this.getPreferenceScreen().findPreference(key);
		// Only list preferences get a summary. Other kinds, and keys with no preference here
		// (null), are skipped.
		if (p instanceof ListPreference) {
			ListPreference lp = (ListPreference) p;
			// Falls back to the preference's current value. If no entry value matches, the summary
			// stays as it was.
			String value = sp.getString(key, lp.getValue());
			CharSequence[] values = lp.getEntryValues();
			CharSequence[] titles = lp.getEntries();
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(value)) {
					lp.setSummary(titles[i]);
				}
			}
		}
	}
}
