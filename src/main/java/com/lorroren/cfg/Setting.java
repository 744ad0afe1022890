/*
 * Declares the app's settings as typed static constants and stores them in Android
 * SharedPreferences or a Bundle. A static initializer walks the public fields by reflection. It
 * adds each Setting to a shared registry and fills in its key, its default source and the
 * preference screens that show it, all taken from the field's annotations. read and write pick the
 * typed getter or putter from the stored Class token, and fall back to parsing text when a stored
 * value has another type. Static helpers copy every setting into a Bundle, pick settings by screen
 * or those with no screen, reset the latter to defaults, and find a setting by key.
 */
package com.lorroren.cfg;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.lorroren.R;
import com.lorroren.LorroRen;
import com.lorroren.activity.settings.GPSSettingsActivity;
import com.lorroren.activity.settings.SOSSettingsActivity;
import com.lorroren.activity.settings.StartSettingsActivity;
import com.lorroren.io.GP3SUploadHelper;
import com.lorroren.io.GPSFormat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T must match the Class token passed to the constructor, because every read, write and parse
 * branch tests that token, not the generic type.
 */
public class Setting<T> {
	/**
	 * The field name becomes the preference key, and the annotation's text goes through parseValue
	 * for Boolean, so only the exact text "true" gives true.
	 */
	@DefaultValue("true")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_enabled = new Setting<Boolean>(Boolean.class);

	@DefaultValue("300000")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Long> sp_duration = new Setting<Long>(Long.class);
	
	@DefaultValue("true")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_screen_on = new Setting<Boolean>(Boolean.class);

	@DefaultValue("15000")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Long> sp_interval_1Sec = new Setting<Long>(Long.class);

	@DefaultValue("0")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Long> sp_interval_5Sec = new Setting<Long>(Long.class);
	
	@DefaultValue("60000")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Long> sp_interval_10Sec = new Setting<Long>(Long.class);
	
	@DefaultValue("0")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Long> sp_interval_30Sec = new Setting<Long>(Long.class);

	@DefaultValue("1200000")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Long> sp_interval_60Sec = new Setting<Long>(Long.class);

	@DefaultValue("false")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_flag_30Sec = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_flag_60Sec = new Setting<Boolean>(Boolean.class);

	@DefaultValue("false")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_flag_120Sec = new Setting<Boolean>(Boolean.class);

	@DefaultValue("false")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_flag_180Sec = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_flag_240Sec = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_flag_300Sec = new Setting<Boolean>(Boolean.class);
	
	@DefaultValue("false")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_flag_600Sec = new Setting<Boolean>(Boolean.class);
	
	@DefaultValue("true")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_voice_enabled = new Setting<Boolean>(Boolean.class);
	
	/**
	 * The default is fetched from string resources on each call to getDefaultString, so it can
	 * differ by device locale.
	 */
	@DefaultValueKey(R.string.settings_start_use_appvoice_default)
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_use_appvoice = new Setting<Boolean>(Boolean.class);

	/**
	 * Listed under three screens, so getActivitySettings returns this setting for each of them.
	 */
	@DefaultValueKey(R.string.settings_voice_lang_default)
	@PrefsActivity({StartSettingsActivity.class, GPSSettingsActivity.class, SOSSettingsActivity.class})
	static public final Setting<String> sp_voice_language = new Setting<String>(String.class);

	@DefaultValue("true")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_voice_maxvol = new Setting<Boolean>(Boolean.class);
	
	@DefaultValue("200")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Long> sp_voice_advance = new Setting<Long>(Long.class);

	@DefaultValue("true")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_vibrate_enabled = new Setting<Boolean>(Boolean.class);

	@DefaultValue("200")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Long> sp_vibrate_advance = new Setting<Long>(Long.class);

	@DefaultValue("true")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_beep_enabled = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Boolean> sp_beep_maxvol = new Setting<Boolean>(Boolean.class);

	@DefaultValue("100")
	@PrefsActivity(StartSettingsActivity.class)
	static public final Setting<Long> sp_beep_advance = new Setting<Long>(Long.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_enabled = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_use_nmea = new Setting<Boolean>(Boolean.class);
	
	@DefaultValueKey(R.string.settings_gps_igs_system_default)
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<IGSystem> gps_igs_system = new Setting<IGSystem>(IGSystem.class);
	
	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_filter_firstfix = new Setting<Boolean>(Boolean.class);

	@DefaultValue("30000")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_firstfix_delay = new Setting<Integer>(Integer.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_filter_hdop = new Setting<Boolean>(Boolean.class);

	@DefaultValue("5")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_max_nmea_hdop = new Setting<Integer>(Integer.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_filter_accurancy = new Setting<Boolean>(Boolean.class);

	@DefaultValue("30")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_max_accurancy = new Setting<Integer>(Integer.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_filter_speed = new Setting<Boolean>(Boolean.class);

	@DefaultValue("45")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_max_speed = new Setting<Integer>(Integer.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_filter_gpsspeed = new Setting<Boolean>(Boolean.class);

	@DefaultValue("45")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_max_gpsspeed = new Setting<Integer>(Integer.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_filter_gpsaccel = new Setting<Boolean>(Boolean.class);

	@DefaultValue("5")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_max_gpsaccel = new Setting<Integer>(Integer.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_filter_accel = new Setting<Boolean>(Boolean.class);

	@DefaultValue("5")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_max_accel = new Setting<Integer>(Integer.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_filter_accel_dif = new Setting<Boolean>(Boolean.class);

	@DefaultValue("5")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_max_accel_dif = new Setting<Integer>(Integer.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_filter_sat = new Setting<Boolean>(Boolean.class);

	@DefaultValue("5")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_min_sat = new Setting<Integer>(Integer.class);

	@DefaultValue("false")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_filter_altitude = new Setting<Boolean>(Boolean.class);

	@DefaultValue("0")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_altitude_level = new Setting<Integer>(Integer.class);

	@DefaultValue("15")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_altitude_range = new Setting<Integer>(Integer.class);

	@DefaultValueKey(R.string.settings_gps_speed_unit_default)
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<SpeedUnit> gps_speed_units = new Setting<SpeedUnit>(SpeedUnit.class);

	@DefaultValueKey(R.string.settings_gps_distance_unit_default)
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<DistanceUnit> gps_distance_units = new Setting<DistanceUnit>(DistanceUnit.class);
	
	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_use_doppler_speed = new Setting<Boolean>(Boolean.class);

	@DefaultValue("20")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_motion_min_speed = new Setting<Integer>(Integer.class);

	@DefaultValue("false")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_screen_on = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_speed_voice = new Setting<Boolean>(Boolean.class);

	@DefaultValue("false")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_speed_voice_maxonly = new Setting<Boolean>(Boolean.class);

	@DefaultValue("false")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_speed_voice_decimal = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_speed_voice_maxvol = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_speed_growth_beep = new Setting<Boolean>(Boolean.class);
	
	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_max_speed_beep = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_speed_beep_maxvol = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_speed_growth_vibrate = new Setting<Boolean>(Boolean.class);
	
	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_max_speed_vibrate = new Setting<Boolean>(Boolean.class);

	/**
	 * The default comes from an instance of this class built once in the static initializer, and
	 * its value method is called with the application context.
	 */
	@DefaultFunction(InitGPSFolderValue.class)
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<String> gps_files_folder = new Setting<String>(String.class);

	@DefaultValue("GPX")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<GPSFormat> gps_track_format = new Setting<GPSFormat>(GPSFormat.class);

	@DefaultValue("7")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Integer> gps_line_thickness = new Setting<Integer>(Integer.class);

	@DefaultValue("true")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_record_tracks = new Setting<Boolean>(Boolean.class);

	@DefaultValue("false")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_record_nmea = new Setting<Boolean>(Boolean.class);

	@DefaultValue("false")
	@PrefsActivity(GPSSettingsActivity.class)
	static public final Setting<Boolean> gps_record_actual_nmea = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(SOSSettingsActivity.class)
	static public final Setting<Boolean> sos_wait_sms = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(SOSSettingsActivity.class)
	static public final Setting<Boolean> sos_sms_beep = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(SOSSettingsActivity.class)
	static public final Setting<Boolean> sos_sms_vibrate = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	@PrefsActivity(SOSSettingsActivity.class)
	static public final Setting<Boolean> sos_sms_voice = new Setting<Boolean>(Boolean.class);

	@DefaultValueKey(R.string.settings_sos_sms_append_default)
	@PrefsActivity(SOSSettingsActivity.class)
	static public final Setting<String> sos_sms_append = new Setting<String>(String.class);

	/**
	 * The default text parses to an empty JSONArray, so a read with no stored key yields an array
	 * of length zero, not null.
	 */
	@DefaultValue("[]")
	@PrefsActivity(SOSSettingsActivity.class)
	static public final Setting<JSONArray> sos_sms_recepients = new Setting<JSONArray>(JSONArray.class);
	
	// state things

	@DefaultValue("0")
	static public final Setting<Long> state_launched = new Setting<Long>(Long.class);

	/**
	 * Has no PrefsActivity, so getStateSettings includes it and resetSate puts it back to its
	 * default.
	 */
	@DefaultValue("0")
	static public final Setting<Long> state_start_opened = new Setting<Long>(Long.class);

	@DefaultValueKey(R.string.settings_system_lang)
	static public final Setting<String> state_lang = new Setting<String>(String.class);
	
	/**
	 * Its key gets a version suffix in name(), so each app version reads and writes a separate
	 * preference entry.
	 */
	@DefaultValue("864000000")
	static public final Setting<Long> time2expire = new Setting<Long>(Long.class);

	@DefaultValue("")
	static public final Setting<String> gp3s_login = new Setting<String>(String.class);

	@DefaultValue("")
	static public final Setting<String> gp3s_password = new Setting<String>(String.class);

	/**
	 * Where the GP3S upload is posted; a run points it at a server on this machine.
	 */
	@DefaultValue(GP3SUploadHelper.upload_url)
	static public final Setting<String> gp3s_upload_url = new Setting<String>(String.class);

	@DefaultValue("fasle")
	static public final Setting<Boolean> gp3s_remember_me = new Setting<Boolean>(Boolean.class);

	@DefaultValue("true")
	static public final Setting<Boolean> gp3s_open_uploads = new Setting<Boolean>(Boolean.class);
	
	/**
	 * This must be declared before the static block, because static fields and blocks run in text
	 * order and the loop below adds to this list.
	 */
	private static Collection<Setting<?>> values = new LinkedList<Setting<?>>();

	/**
	 * Runs once, when the class is first used. If anything fails here, the class cannot be used at
	 * all.
	 */
	static
	{
		try {
			// getFields returns only public fields, so the private registry and helper fields are
			// skipped, and registration follows whatever order reflection gives.
			for (Field f :Setting.class.getFields())
			{
				// A null receiver works because every field read here is static. The instanceof
				// test filters out public fields of other types.
				Object s = f.get(null);
				if (s instanceof Setting)
				{
					// A raw type, because the field's T is not known here. The private fields
					// below are filled in directly, since the constructor set only the type.
					Setting ss = (Setting)s;
					
					values.add(ss);

					// The key is the Java field name as written, so renaming a field orphans any
					// value already stored under the old key.
					ss.name = f.getName();

					DefaultValue defaultValueAnnotation = f.getAnnotation(DefaultValue.class);
					if (defaultValueAnnotation != null)
					{
						ss.defaultValue = defaultValueAnnotation.value();
					}

					DefaultValueKey defaultValueKeyAnnotation = f.getAnnotation(DefaultValueKey.class);
					if (defaultValueKeyAnnotation != null)
					{
						ss.defaultValueKey = defaultValueKeyAnnotation.value();
					}

					DefaultFunction defaultFunctionAnnotation = f.getAnnotation(DefaultFunction.class);
					if (defaultFunctionAnnotation != null)
					{
						// newInstance needs an accessible no-argument constructor. A failure is
						// wrapped below and stops class initialization.
						ss.defaultValueFunction = defaultFunctionAnnotation.value().newInstance();
					}

					PrefsActivity activityAnnotation = f.getAnnotation(PrefsActivity.class);
					if (activityAnnotation != null)
					{
						// Settings with no PrefsActivity keep null here, which is how
						// getStateSettings later recognizes them.
						ss.activityClasses = activityAnnotation.value();
					}
				}
			}
		} catch (Exception e) {
			// Wraps any reflection failure unchecked, since a static initializer cannot throw
			// checked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * RUNTIME retention is required because the static initializer reads these annotations through
	 * reflection. With a shorter retention getAnnotation would return null and no defaults would
	 * be set.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@interface DefaultValue
	{
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface DefaultValueKey
	{
		/**
		 * A string resource id. getDefaultString treats 0, the int field's default, as "no key".
		 */
		int value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface DefaultFunction
	{
		/**
		 * The class is instantiated once, and its value(Context) supplies the default text.
		 */
		Class<? extends ContextValue<String>> value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@interface PrefsActivity
	{
		/**
		 * An array, so a single setting can appear on several preference screens.
		 */
		Class<? extends PreferenceActivity>[] value();
	}

	/**
	 * Class token that decides which typed SharedPreferences or Bundle call is used.
	 */
	private Class<T> type;
	/**
	 * Null means the setting appears on no preference screen.
	 */
	private Class<? extends PreferenceActivity>[] activityClasses;
	private String defaultValue;
	private int defaultValueKey;
	private ContextValue<String> defaultValueFunction;
	private String name;

	private Setting(Class<T> type)
	{
		this.type = type;
	}
	/**
	 * Created lazily on the first call to syncSettings(), after the flag constants exist.
	 */
	private static TreeMap<Long, Setting<Boolean>> syncSettings;
	/**
	 * Maps each flag to a period equal to 1000 times the seconds in its name, e.g. 30000 for
	 * sp_flag_30Sec. The TreeMap keeps the periods in ascending order.
	 */
	private static TreeMap<Long, Setting<Boolean>> syncSettings()
	{
		if (syncSettings == null)
		{
			syncSettings = new TreeMap<Long, Setting<Boolean>>();
			syncSettings.put(30000l, sp_flag_30Sec);
			syncSettings.put(60000l, sp_flag_60Sec);
			syncSettings.put(120000l, sp_flag_120Sec);
			syncSettings.put(180000l, sp_flag_180Sec);
			syncSettings.put(240000l, sp_flag_240Sec);
			syncSettings.put(300000l, sp_flag_300Sec);
			syncSettings.put(600000l, sp_flag_600Sec);
		}
		return syncSettings;
	}

	/**
	 * Returns the periods whose flags are true in the bundle; a missing flag falls back to its
	 * default. With all defaults, the 60, 240 and 300 flags are true, giving {60000, 240000,
	 * 300000}.
	 */
	public static TreeSet<Long> readSyncMoments(Bundle settings)
	{
		TreeSet<Long> result=new TreeSet<Long>();
		for (Map.Entry<Long, Setting<Boolean>> e : syncSettings().entrySet())
			if (e.getValue().read(settings))
				result.add(e.getKey());
		return result;
	}

	public static SharedPreferences getSharedPreferences()
	{
		return getSharedPreferences(LorroRen.getAppContext());
	}

	public static SharedPreferences getSharedPreferences(Context context)
	{
		// Using the application context means every caller, an activity or the app itself, reaches
		// the same default preferences file.
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static Bundle settings2Bundle()
	{
		return settings2Bundle(LorroRen.getAppContext());
	}
	
	private static Bundle settings2Bundle(Context context)
	{
		return settings2Bundle(context, new Bundle());
	}
	
	/**
	 * Every registered setting is read through read(SharedPreferences, Context), so a missing key
	 * still lands in the bundle with its default value. This gives later Bundle reads a full
	 * snapshot.
	 */
	private static Bundle settings2Bundle(Context context, Bundle result)
	{
		SharedPreferences sp = Setting.getSharedPreferences(context);
		for (Setting s : Setting.values())
			s.write(result, ((Setting<Object>)s).read(sp, context));
		return result;
	}
	
	public String name()
	{
		// Only time2expire is versioned. With a versionCode of 12 its key is "time2expire_v12",
		// and every other setting uses its plain field name.
		return time2expire==this ? name+"_v"+LorroRen.app.versionCode : name;
	}
	
	/**
	 * Always parses the default text again. If no default source is set, parseValue receives null.
	 */
	public T getDefault(Context context)
	{
		String s = getDefaultString(context.getApplicationContext());
		return (T) parseValue(type, s);
	}

	/**
	 * Precedence is literal text, then a resource id greater than 0, then the default function,
	 * and otherwise null. The settings here each carry only one of these.
	 */
	private String getDefaultString(Context context)
	{
		return defaultValue != null ? defaultValue :
				defaultValueKey>0 ? context.getResources().getString(defaultValueKey) :
				defaultValueFunction != null ? defaultValueFunction.value(context) : null;
	}
	
	public T read(Activity activity)
	{
		SharedPreferences prefs = getSharedPreferences(activity);
		return read(prefs, activity);
	}

	public T read()
	{
		SharedPreferences prefs = getSharedPreferences();
		return read(prefs, LorroRen.getAppContext());
	}

	public T read(SharedPreferences prefs)
	{
		return read(prefs, LorroRen.getAppContext());
	}
	
	/**
	 * Typed SharedPreferences getters throw ClassCastException when the stored value has another
	 * type, e.g. a number saved as text by a list preference. The catch below then reads it as a
	 * string and parses it.
	 */
	public T read(SharedPreferences prefs, Context context)
	{
		T o = null;
		try
		{
			if (Long.class.isAssignableFrom(type))
			{
				o = (T) (Object) prefs.getLong(name(), (Long) getDefault(context));
			}
			else if (Enum.class.isAssignableFrom(type)) {
				// Enums are kept as their constant name. getEnumValue turns the text back into a
				// constant, or returns null if no constant matches.
				o = (T) getEnumValue(type, prefs.getString(name(), getDefaultString(context)));
			} else if (Boolean.class.isAssignableFrom(type)) {
				o = (T) (Object) prefs.getBoolean(name(), (Boolean) getDefault(context));
			} else if (String.class.isAssignableFrom(type)) {
				o = (T) prefs.getString(name(), (String) getDefault(context));
			} else if (Integer.class.isAssignableFrom(type)) {
				o = (T) (Object) prefs.getInt(name(), (Integer) getDefault(context));
			} else if (Float.class.isAssignableFrom(type)) {
				o = (T) (Object) prefs.getFloat(name(), (Float) getDefault(context));
			} else
				try
				{
					// JSON types are kept as text. A JSONException on malformed text is rethrown
					// unchecked, not returned as null.
					if (JSONObject.class.isAssignableFrom(type))
					{
						o = (T) new JSONObject(prefs.getString(name(), getDefaultString(context)));
					} else if (JSONArray.class.isAssignableFrom(type)) {
						o = (T) new JSONArray(prefs.getString(name(), getDefaultString(context)));
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
		} catch (ClassCastException lastError) {
			// value stored as text: parse it
			String s = prefs.getString(name(), getDefaultString(context));
			o = (T) parseValue(type, s);
		}
		// Stays null only when type matches none of the branches, or when an enum or JSON read
		// yields nothing.
		return o;
	}

	public T read(Bundle bundle)
	{
		return read(bundle, LorroRen.getAppContext());
	}
	
	/**
	 * Follows the same dispatch as the SharedPreferences read, so values written by write(Bundle,
	 * T) come back with the same types.
	 */
	public T read(Bundle bundle, Context context)
	{
		T o = null;
		try
		{
			if (Long.class.isAssignableFrom(type))
			{
				o = (T) (Object) bundle.getLong(name(), (Long) getDefault(context));
			}
			else if (Enum.class.isAssignableFrom(type)) {
				o = (T) getEnumValue(type, bundle.getString(name(), getDefaultString(context)));
			} else if (Boolean.class.isAssignableFrom(type)) {
				o = (T) (Object) bundle.getBoolean(name(), (Boolean) getDefault(context));
			} else if (String.class.isAssignableFrom(type)) {
				o = (T) bundle.getString(name(), (String) getDefault(context));
			} else if (Integer.class.isAssignableFrom(type)) {
				o = (T) (Object) bundle.getInt(name(), (Integer) getDefault(context));
			} else if (Float.class.isAssignableFrom(type)) {
				o = (T) (Object) bundle.getFloat(name(), (Float) getDefault(context));
			} else
				try
				{
					if (JSONObject.class.isAssignableFrom(type))
					{
						o = (T) new JSONObject(bundle.getString(name(), getDefaultString(context)));
					} else if (JSONArray.class.isAssignableFrom(type)) {
						o = (T) new JSONArray(bundle.getString(name(), getDefaultString(context)));
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
		} catch (ClassCastException lastError) {
			// value stored as text: parse it
			String s = bundle.getString(name(), getDefaultString(context));
			o = (T) parseValue(type, s);
		}
		return o;
	}
	
	public void write(T value)
	{
		SharedPreferences prefs = getSharedPreferences();
		// Commits at once, which writes synchronously. For many changes, use write(editor, value,
		// false) and commit once.
		write(prefs.edit(), value, true);
	}
	
	public void write(Activity activity, T value)
	{
		SharedPreferences prefs = getSharedPreferences(activity);
		write(prefs.edit(), value, true);
	}
	
	/**
	 * Picks the putter from type. Enums are stored by name() and JSON values by toString().
	 * Passing false for commit lets the caller batch several writes on one editor.
	 */
	public void write(SharedPreferences.Editor editor, T value, boolean commit)
	{
		if (Long.class.isAssignableFrom(type))
		{
			editor.putLong(name(), (Long) value);
		} else if (Enum.class.isAssignableFrom(type)){
			editor.putString(name(), ((Enum)value).name());
		} else if (Boolean.class.isAssignableFrom(type)){
			editor.putBoolean(name(), (Boolean) value);
		} else if (String.class.isAssignableFrom(type)){
			editor.putString(name(), (String) value);
		} else if (Integer.class.isAssignableFrom(type)){
			editor.putInt(name(), (Integer) value);
		} else if (Float.class.isAssignableFrom(type)){
			editor.putFloat(name(), (Float) value);
		} else if (JSONObject.class.isAssignableFrom(type))
		{
			editor.putString(name(), value.toString());
		} else if (JSONArray.class.isAssignableFrom(type))
		{
			editor.putString(name(), value.toString());
		}
		
		// When type matches no branch nothing is put, but the editor is still committed.
		if (commit)
			editor.commit();
	}

	/**
	 * Mirrors the editor write so that read(Bundle) finds each value under the same key with the
	 * same stored type.
	 */
	public void write(Bundle bundle, T value)
	{
		if (Long.class.isAssignableFrom(type))
		{
			bundle.putLong(name(), (Long) value);
		} else if (Enum.class.isAssignableFrom(type)){
			bundle.putString(name(), ((Enum)value).name());
		} else if (Boolean.class.isAssignableFrom(type)){
			bundle.putBoolean(name(), (Boolean) value);
		} else if (String.class.isAssignableFrom(type)){
			bundle.putString(name(), (String) value);
		} else if (Integer.class.isAssignableFrom(type)){
			bundle.putInt(name(), (Integer) value);
		} else if (Float.class.isAssignableFrom(type)){
			bundle.putFloat(name(), (Float) value);
		} else if (JSONObject.class.isAssignableFrom(type))
		{
			bundle.putString(name(), value.toString());
		} else if (JSONArray.class.isAssignableFrom(type))
		{
			bundle.putString(name(), value.toString());
		}
	}

	public static Collection<Setting<?>> values()
	{
		// Returns the registry itself, which the static initializer filled.
		return values; 
	}

	/**
	 * Compares screen classes by identity and adds the setting once for each listed class that
	 * matches.
	 */
	public static <A extends PreferenceActivity> List<Setting> getActivitySettings(Class<A> activity)
	{
		List<Setting> result = new LinkedList<Setting>(); 
		for (Setting s : Setting.values())
		{
			if (s.activityClasses != null)
			{
				for (Class c : s.activityClasses)
					if (c==activity)
						result.add(s);
			}
		}

		return result;
	}
	
	/**
	 * Selects settings with no preference screen other than time2expire. In this class those are
	 * the two state_ timestamps, state_lang and the five gp3s_ settings.
	 */
	public static <A extends PreferenceActivity> List<Setting> getStateSettings()
	{
		List<Setting> result = new LinkedList<Setting>(); 
		for (Setting s : Setting.values())
			if (s.activityClasses == null && s!=Setting.time2expire)
				result.add(s);

		return result;
	}
	
	/**
	 * Puts all the defaults into one editor and commits once, so the reset is written in a single
	 * commit.
	 */
	public static void resetSate(Activity activity)
	{
		SharedPreferences prefs = getSharedPreferences(activity);
		SharedPreferences.Editor editor = prefs.edit();
		for (Setting s : getStateSettings())
			s.write(editor, s.getDefault(activity), false);
		editor.commit();
	}

	/**
	 * Turns text into a value of type. Boolean is true only for the exact text "true", Character
	 * takes the first char, and any type not listed gives null.
	 */
	private static Object parseValue(Class<?> type, String s)
	{
		Object o;
		if (Enum.class.isAssignableFrom(type)) {
			o = getEnumValue(type, s);
		} else if (Boolean.class.isAssignableFrom(type)) {
			o = "true".equals(s);
		} else if (String.class.isAssignableFrom(type)) {
			o = s;
		} else if (Long.class.isAssignableFrom(type)) {
			// Throws NumberFormatException for text that is not a whole number, e.g. "15s". The
			// error is not caught here.
			o = Long.parseLong(s);
		} else if (Integer.class.isAssignableFrom(type)) {
			o = Integer.parseInt(s);
		} else if (Short.class.isAssignableFrom(type)) {
			o = Short.parseShort(s);
		} else if (Byte.class.isAssignableFrom(type)) {
			o = Byte.parseByte(s);
		} else if (Float.class.isAssignableFrom(type)) {
			o = Float.parseFloat(s);
		} else if (Double.class.isAssignableFrom(type)) {
			o = Double.parseDouble(s);
		} else if (Character.class.isAssignableFrom(type)) {
			// Throws on an empty string, since there is no char at index 0.
			o = s.charAt(0);
		} else
			try
			{
				if (JSONObject.class.isAssignableFrom(type))
				{
					o = new JSONObject(s);
				} else if (JSONArray.class.isAssignableFrom(type)) {
					o = new JSONArray(s);
				} else
					o = s = null;
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		return o;
	}

	/**
	 * Calls the enum's static valueOf by reflection, because the type is only known as Class<?>.
	 * Any exception, such as an unknown constant or null text, leaves the result null.
	 */
	private static Object getEnumValue(Class<?> type, String name)
	{
		Object o=null;
		try {
			Method m = type.getDeclaredMethod("valueOf", String.class);
			o = m.invoke(null, name);
		} catch (Exception e) {
		}
		return o;
	}

	/**
	 * Searches linearly on name(), so time2expire matches only its versioned key. Returns null
	 * when no setting matches.
	 */
	public static Setting<?> forName(String name) {
		for (Setting s : Setting.values())
			if (s.name().equals(name))
				return s;
		return null;
	}
}
