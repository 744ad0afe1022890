/*
 * Shows the SOS preference screen and keeps each preference's summary in step with its stored
 * value. setup runs on create and again on resume. It registers this activity as the change
 * listener and refreshes the summary of every setting listed for this class. onPause unregisters
 * the listener, and each change in between refreshes just that key.
 */
package com.lorroren.activity.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.lorroren.R;
import com.lorroren.cfg.Setting;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;

public class SOSSettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sosprefs);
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
	}

	private void setup() {
		SharedPreferences sp = this.getPreferenceScreen().getSharedPreferences();
		sp.registerOnSharedPreferenceChangeListener(this);
		for (Setting s : Setting.getActivitySettings(this.getClass())) {
			setValue2Summary(sp, s.name());
		}
	}

	@SuppressWarnings("deprecation")
	private String setValue2Summary(SharedPreferences sp, String key) {
		Preference p = this.getPreferenceScreen().findPreference(key);
		if (p instanceof ListPreference) {
			ListPreference lp = (ListPreference) p;
			String value = sp.getString(key, lp.getValue());
			CharSequence[] values = lp.getEntryValues();
			CharSequence[] titles = lp.getEntries();
			for (int i = 0; i < values.length; i++) {
				if (value.equals(values[i])) {
					String s = titles[i].toString();
					lp.setSummary(s);
					return s;
				}
			}
		}

		else if (p instanceof EditTextPreference) {
			EditTextPreference tp = (EditTextPreference) p;
			// The fallback is sos_sms_append's default for any edit-text key. The value is also
			// copied into the edit field so the dialog opens with it.
			String value = sp.getString(key, Setting.sos_sms_append.getDefault(this));
			tp.getEditText().setText(value);
			tp.setSummary(value);
		}
		
		
		// special case for sms recipients
		else if (key.equals(Setting.sos_sms_recepients.name())) {
			String summary = "";
			JSONArray array = Setting.sos_sms_recepients.read(this);
			int l = array.length();
			try {
				// One recipient gives "A", and two give "A, B". Four give "A " followed by the
				// "other" string with its first argument set to 3, the count beyond the first.
				if (l>0) {
					summary += array.getJSONObject(0).get(SMSRecipientsActivity.NAME);
					if (l==2) {
						summary += ", " + array.getJSONObject(1).get(SMSRecipientsActivity.NAME);
					} else if (l>2) {
						
						String s = getResources().getString(R.string.settings_sos_sms_recepients_other);
						summary+=" "+MessageFormat.format(s, l-1);
						
					}
				}
				p.setSummary(summary);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			
			
		}
		
		
		return null;
	}

}
