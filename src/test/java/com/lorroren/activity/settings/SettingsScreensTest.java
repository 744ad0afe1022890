/*
 * Drives the start, GPS and SOS settings activities under Robolectric and checks three things:
 * list summaries show the stored value, changes write through to Setting, and the GPS screen
 * reacts to a setting written while it is open. The recipients test feeds a contact through
 * FakeContacts into SMSRecipientsActivity. It then builds SOSSettingsActivity to check its
 * summary, so the two screens share state only through Setting.sos_sms_recepients.
 */
package com.lorroren.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorroren.R;
import com.lorroren.FakeContacts;
import com.lorroren.Tracks;
import com.lorroren.cfg.Setting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.util.Arrays;

/**
 * The start, GPS and SOS settings screens and the SOS recipients.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * Looks the preference up by the setting's name, so each key on these screens must equal a
	 * Setting name; a preference of another kind under that name fails the cast.
	 */
	static ListPreference list(PreferenceActivity a, Setting<?> s) {
		return (ListPreference) a.getPreferenceScreen().findPreference(s.name());
	}

	@Test
	public void startScreenShowsChosenValuesAndFollowsAChange() {
		StartSettingsActivity a = Robolectric.buildActivity(StartSettingsActivity.class).setup().get();
		assertEquals("5 min", list(a, Setting.sp_duration).getSummary().toString());
		// The list stores the text "120000", and the typed read below still returns the long
		// 120000 because Setting parses the stored text.
		list(a, Setting.sp_duration).setValue("120000");
		assertEquals("2 min", list(a, Setting.sp_duration).getSummary().toString());
		assertEquals(120000L, (long) Setting.sp_duration.read());
		assertEquals("English", list(a, Setting.sp_voice_language).getSummary().toString());
	}

	@Test
	public void gpsScreenOffersSiblingFoldersAndDisablesAccuracyFilterWithNmea() throws Exception {
		File home = Tracks.home();
		// A sibling of the tracks home named "<home>_other", so the folder list has to scan the
		// home's parent directory to offer it.
		File other = new File(home.getParentFile(), home.getName() + "_other");
		other.mkdir();
		GPSSettingsActivity a = Robolectric.buildActivity(GPSSettingsActivity.class).setup().get();
		ListPreference folders = list(a, Setting.gps_files_folder);
		assertTrue(Arrays.asList(folders.getEntryValues()).contains(other.getAbsolutePath()));
		assertEquals(home.getAbsolutePath(), folders.getSummary().toString());
		assertEquals("20 km/h", list(a, Setting.gps_motion_min_speed).getSummary().toString());
		list(a, Setting.gps_speed_units).setValue("knots");
		assertEquals("knots", list(a, Setting.gps_speed_units).getSummary().toString());

		// The enabled state is checked right after each write, with no rebuild of the screen, so
		// the activity must follow the stored setting while it is open.
		Setting.gps_use_nmea.write(false);
		assertTrue(a.getPreferenceScreen().findPreference(Setting.gps_filter_accurancy.name()).isEnabled());
		Setting.gps_use_nmea.write(true);
		assertFalse(a.getPreferenceScreen().findPreference(Setting.gps_filter_accurancy.name()).isEnabled());
	}

	@Test
	public void gpsScreenOpensWhenTheFoldersParentIsMissing() throws Exception {
		// The folder's parent, home/missing, does not exist, so there are no siblings to list; the
		// screen must still build, with zero entries.
		Setting.gps_files_folder.write(new File(Tracks.home(), "missing/tracks").getAbsolutePath());
		GPSSettingsActivity a = Robolectric.buildActivity(GPSSettingsActivity.class).setup().get();
		assertEquals(0, list(a, Setting.gps_files_folder).getEntryValues().length);
	}

	@Test
	public void recipientsAreAddedOnceRemovedAndSummarised() throws Exception {
		Uri contact = Uri.parse("content://com.android.contacts/data/1");
		RoboCursor cursor = new RoboCursor();
		// One contact row, Ann at +15550001, which FakeContacts returns for the query of the
		// picked contact.
		cursor.setColumnNames(Arrays.asList(CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.DISPLAY_NAME));
		cursor.setResults(new Object[][] { { "+15550001", "Ann" } });
		shadowOf(Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts").getContext().getContentResolver());
		FakeContacts.cursor = cursor;

		ActivityController<SMSRecipientsActivity> c = Robolectric.buildActivity(SMSRecipientsActivity.class).setup();
		SMSRecipientsActivity a = c.get();
		LinearLayout rows = a.findViewById(R.id.recepients);
		// Before any recipient exists the list holds a single row, and clicking it starts the
		// contact picker.
		assertEquals(1, rows.getChildCount());
		rows.getChildAt(0).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		for (int i = 0; i < 2; i++) {
			// The same RoboCursor answers every query, so it is rewound before each result;
			// otherwise the second pick would find it already past its only row.
			cursor.moveToPosition(-1);
			shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(contact));
		}
		JSONArray stored = Setting.sos_sms_recepients.read();
		assertEquals("the same number is added once", 1, stored.length());
		assertEquals("Ann", stored.getJSONObject(0).getString(SMSRecipientsActivity.NAME));
		// Two rows: the one recipient and the row that adds more.
		assertEquals(2, rows.getChildCount());

		stored.put(new JSONObject().put(SMSRecipientsActivity.NUMBER, "+15550002").put(SMSRecipientsActivity.NAME, "Bob"));
		stored.put(new JSONObject().put(SMSRecipientsActivity.NUMBER, "+15550003").put(SMSRecipientsActivity.NAME, "Cy"));
		// Three recipients are written straight to the setting; a freshly built SOS screen shows
		// the first name and the count of the rest.
		Setting.sos_sms_recepients.write(stored);
		SOSSettingsActivity sos = Robolectric.buildActivity(SOSSettingsActivity.class).setup().get();
		assertEquals("Ann and 2 more", sos.getPreferenceScreen().findPreference(Setting.sos_sms_recepients.name()).getSummary().toString());

		// Recreating rebuilds the rows from the stored list of three, so the first row is Ann's,
		// and its second child removes her.
		c.recreate();
		rows = c.get().findViewById(R.id.recepients);
		LinearLayout first = (LinearLayout) rows.getChildAt(0);
		first.getChildAt(1).performClick();
		assertEquals(2, Setting.sos_sms_recepients.read().length());
		// A row's first child shows the name on its first line, so after the removal Bob comes
		// first, and with two recipients the summary lists both names.
		assertEquals("Bob", ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText().toString().split("\n")[0]);
		sos = Robolectric.buildActivity(SOSSettingsActivity.class).setup().get();
		assertEquals("Bob, Cy", sos.getPreferenceScreen().findPreference(Setting.sos_sms_recepients.name()).getSummary().toString());
	}
}
