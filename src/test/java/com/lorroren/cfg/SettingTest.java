/*
 * Reads settings through the shared preferences to check their defaults, the parsing of list
 * values stored as text, and settings2Bundle, which copies the settings into a Bundle that
 * read(Bundle) and readSyncMoments then consume.
 */
package com.lorroren.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorroren.io.GPSFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * Defaults of each kind, values stored as text by the list screens, and the track's bundle.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Test
	public void defaultsComeFromLiteralResourceAndFunction() {
		assertEquals(300000L, (long) Setting.sp_duration.read());
		assertEquals(GPSFormat.GPX, Setting.gps_track_format.read());
		assertEquals(SpeedUnit.km_h, Setting.gps_speed_units.read());
		assertEquals(IGSystem.GPS, Setting.gps_igs_system.read());
		assertFalse(Setting.sp_use_appvoice.read());
		assertEquals("en", Setting.sp_voice_language.read());
		File folder = new File(Setting.gps_files_folder.read());
		assertEquals("lorroren", folder.getName());
		assertTrue(folder.isDirectory());
		assertEquals(0, Setting.sos_sms_recepients.read().length());
	}

	@Test
	public void listValuesStoredAsTextAreParsed() {
		// Stores the values as strings, as a ListPreference does, and commits synchronously so the
		// reads below see them; the typed reads still return a long and an int.
		Setting.getSharedPreferences().edit().putString(Setting.sp_duration.name(), "120000")
				.putString(Setting.gps_min_sat.name(), "7").commit();
		assertEquals(120000L, (long) Setting.sp_duration.read());
		assertEquals(7, (int) Setting.gps_min_sat.read());
	}

	@Test
	public void bundleCarriesEverySettingUnderItsType() {
		Setting.sp_flag_30Sec.write(true);
		Setting.gps_distance_units.write(DistanceUnit.nmi);
		// The duration goes in as text but the bundle holds it as a long, while the enum is stored
		// under its name and read(b) turns it back into DistanceUnit.nmi.
		Setting.getSharedPreferences().edit().putString(Setting.sp_duration.name(), "60000").commit();
		Bundle b = Setting.settings2Bundle();
		assertEquals(60000L, b.getLong(Setting.sp_duration.name()));
		assertEquals("nmi", b.getString(Setting.gps_distance_units.name()));
		assertEquals(DistanceUnit.nmi, Setting.gps_distance_units.read(b));
		// The sync moments come out in ascending order, in milliseconds.
		assertEquals(Arrays.asList(30000L, 60000L, 240000L, 300000L), Arrays.asList(Setting.readSyncMoments(b).toArray()));
	}
}
