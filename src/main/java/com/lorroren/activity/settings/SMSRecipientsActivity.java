/*
 * Manages the list of SOS SMS recipients, kept in the sos_sms_recepients setting as a JSON array
 * of objects holding a contact name and phone number, and offers static helpers for SOS messages.
 * The screen rebuilds its rows from the stored array after every change. A remove action writes
 * the array back without that number. The add action opens a phone-contact picker, and its result
 * is appended unless its number is already present. The static helpers list the stored numbers,
 * look up a contact name, and write and parse the "[SOS GEO:lat:lon] " tag that prefixes a
 * message.
 */
package com.lorroren.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.PhoneLookup;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorroren.R;
import com.lorroren.cfg.Setting;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SMSRecipientsActivity extends Activity {

	/**
	 * These are the JSON keys.
	 */
	public static final String NAME = "display_name";
	public static final String NUMBER = "data1";

	LinearLayout recepients;
	TextView done;
	/**
	 * Text colour shared by every clickable label: done, each remove action and the add action.
	 */
	int actionColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smsrecepients);

		actionColor = Color.parseColor("#a0f0f0");
		done = findViewById(R.id.recepients_done);
		done.setTextColor(actionColor);
		done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		recepients = findViewById(R.id.recepients);
		buildRecepientsList();

	}

	/**
	 * Clears the container and recreates one row per stored recipient plus a final add label, so
	 * it can be called again after any write to show the new state. JSON errors are rethrown
	 * unchecked.
	 */
	private void buildRecepientsList() {
		recepients.removeAllViews();
		JSONArray array = Setting.sos_sms_recepients.read(this);
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				LinearLayout item = new LinearLayout(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(1, 3, 1, 3);
				item.setLayoutParams(lp);

				TextView name = new TextView(this);
				name.setLines(3);
				name.setText(o.getString(NAME) + "\n   " + o.getString(NUMBER));
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp1.weight = 1;
				name.setLayoutParams(lp1);
				name.setTextAppearance(this, android.R.style.TextAppearance_Large);
				item.addView(name);

				TextView b = new TextView(this);
				b.setTextAppearance(this, android.R.style.TextAppearance_Large);
				b.setText("\n" + getResources().getString(R.string.settings_sos_sms_recepients_remove));
				b.setTextColor(actionColor);
				b.setEnabled(true);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				b.setLayoutParams(lp2);
				// Captured for the click handler; removing drops every stored entry with this
				// exact number string.
				final String number = o.getString(NUMBER);
				b.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						JSONArray newarray = new JSONArray();
						// Re-reads the setting at click time so the removal applies to what is
						// stored now, not to the array the rows were built from.
						JSONArray array = Setting.sos_sms_recepients.read(SMSRecipientsActivity.this);
						try {
							for (int i = 0; i < array.length(); i++) {
								JSONObject o = array.getJSONObject(i);
								if (!number.equals(o.getString(NUMBER))) {

									newarray.put(o);
								}
							}
							Setting.sos_sms_recepients.write(SMSRecipientsActivity.this, newarray);
							buildRecepientsList();
						} catch (Exception e) {
							throw new RuntimeException(e);
						}

					}
				});
				item.addView(b);

				recepients.addView(item);

			}

			TextView b = new TextView(this);
			b.setTextAppearance(this, android.R.style.TextAppearance_Large);
			// With no recipients the label shows the empty-list text instead of the add text; both
			// open the picker.
			b.setText("\n" + getResources().getString((array.length() == 0 ? R.string.settings_sos_sms_recepients_empty : R.string.settings_sos_sms_recepients_add)));
			b.setTextColor(actionColor);
			b.setEnabled(true);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			b.setLayoutParams(lp);
			b.setGravity(Gravity.CENTER_HORIZONTAL);
			b.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Asks for a single phone entry; the chosen entry's URI comes back in
					// onActivityResult.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType(CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					startActivityForResult(intent, 1);
				}
			});
			recepients.addView(b);

		} catch (Exception e) {

			throw new RuntimeException(e);

		}

		final ScrollView scroll = findViewById(R.id.recepients_scroll);
		// Posted so the scroll runs after the rows just added have been laid out.
		recepients.post(new Runnable() {

			@Override
			public void run() {
				scroll.scrollTo(0, scroll.getBottom());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Neither requestCode nor resultCode is checked; the result is used only when it carries a
		// data URI.
		if (data == null) {
			return;
		}
		Uri uri = data.getData();
		if (uri == null) {
			return;
		}
		Cursor c = null;
		try {
			// Column 0 is the number and column 1 the display name, in the order of this
			// projection.
			c = getContentResolver().query(uri, new String[] { CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
			if (c == null) {
				return;
			}
			if (!c.moveToFirst()) {
				return;
			}

			String number = c.getString(0);

			JSONArray array = Setting.sos_sms_recepients.read(this);
			boolean already_selected = false;
			try {
				// Duplicates are detected by exact string equality, so the same number written
				// differently is added again.
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					if (number.equals(o.getString(NUMBER))) {
						already_selected = true;
						break;
					}
				}

				if (!already_selected) {
					JSONObject added = new JSONObject();
					added.put(NUMBER, c.getString(0));
					added.put(NAME, c.getString(1));
					array.put(added);
					Setting.sos_sms_recepients.write(this, array);
					buildRecepientsList();
				}

			} catch (Exception e) {

				throw new RuntimeException(e);

			}

		} finally {
			// The cursor is closed on every path, including the early returns above.
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * Returns the stored numbers in list order; an empty setting gives an empty array.
	 */
	public static String[] getReceipentNumbers(Activity activity) {
		JSONArray array = Setting.sos_sms_recepients.read(activity);
		String[] result = new String[array.length()];
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				result[i] = o.getString(NUMBER);
			}
			return result;

		} catch (Exception e) {

			throw new RuntimeException(e);

		}

	}

	/**
	 * Looks up the contact whose phone number matches and returns the first match's display name,
	 * or the number itself when no contact matches. Any failure, including in the query itself, is
	 * rethrown unchecked.
	 */
	public static String nameByNumber(String number, Context ctx) {

		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(uri, new String[] { CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
			if (!c.moveToFirst()) {
				return number;
			}
			return c.getString(c.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));

		} catch (Exception e) {

			throw new RuntimeException(e);

		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

	}

	/**
	 * Returns null when the GPS provider has no last known fix; otherwise it returns the tag that
	 * sosCordinates parses. Locale.ENGLISH keeps '.' as the decimal mark so the ':' split and
	 * parseDouble work, e.g. 52.5, 13.4 gives "[SOS GEO:52.500000:13.400000] ".
	 */
	public static String getSMSPrefix(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return loc == null ? null : String.format(Locale.ENGLISH, "[SOS GEO:%f:%f] ", loc == null ? 0.0 : loc.getLatitude(), (loc == null ? 0.0 : loc.getLongitude()));
	}

	/**
	 * Reads back the tag written by getSMSPrefix from the text between "[SOS GEO:" and the first
	 * "]" after it. Returns null unless it splits into exactly two parts, and a non-numeric part makes
	 * parseDouble throw.
	 */
	public static Location sosCordinates(String message) {
		final String START = "[SOS GEO:";
		final String END = "]";
		if (!message.contains(START)) {
			return null;
		}
		// The end marker is searched from the start marker on, so a "]" earlier in the message is
		// ignored.
		int e = message.indexOf(END, message.indexOf(START));
		if (e < 0) {
			return null;
		}
		Location location = new Location("");

		String latlon = message.substring(message.indexOf(START) + START.length(), e);
		String[] parts = latlon.split("[:]");
		if (parts.length != 2) {
			return null;
		}
		location.setLatitude(Double.parseDouble(parts[0]));
		location.setLongitude(Double.parseDouble(parts[1]));
		return location;
	}
	
	/**
	 * Returns everything after the first "]", so "[SOS GEO:1.000000:2.000000] help" gives " help"
	 * with its leading space. A message without "]" comes back whole, since indexOf gives -1.
	 */
	public static String humanText(String message) {
		int e = message.indexOf("]");
		return message.substring(e+1);
	}

}
