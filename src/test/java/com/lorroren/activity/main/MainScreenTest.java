/*
 * Robolectric tests that drive the main screen. open() builds the service and registers its binder
 * so the activity binds to it, sets up LorroRenActivity, then acts as the loaded page would by
 * calling the controller's onActivate. Tests call controller methods, feed fixes or NMEA sentences
 * through the LocationManager shadow, and wait on the Tracks listener's latches and on the
 * controller's class, which changes as the service starts and stops tracks. Each test starts with
 * a new empty temporary track folder and first-fix filtering off.
 */
package com.lorroren.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.lorroren.R;
import com.lorroren.Tracks;
import com.lorroren.activity.report.ReportActivity;
import com.lorroren.activity.report.ReportsListActivity;
import com.lorroren.activity.settings.GPSSettingsActivity;
import com.lorroren.activity.settings.SOSSettingsActivity;
import com.lorroren.activity.settings.StartSettingsActivity;
import com.lorroren.cfg.Setting;
import com.lorroren.service.LorroRenService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The main screen as the app joins it: the activity with its service bound.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	LorroRenService service;
	LorroRenActivity activity;
	WebView web;
	File home;
	/**
	 * Registered on the service in open(), so its latches count down on the service's start,
	 * start-signal and stop callbacks.
	 */
	final Tracks track = new Tracks();

	@Before
	public void setUp() throws Exception {
		// Points gps_files_folder at a new empty temporary folder, so tracks written by one test
		// do not show up in another.
		home = Tracks.home();
		Setting.gps_filter_firstfix.write(false);
	}

	void open() {
		service = Robolectric.buildService(LorroRenService.class).create().get();
		service.addListener(track);
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Registering the binder before the activity is built lets the activity's bindService be
		// answered with this service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LorroRenService.class),
				service.onBind(new Intent(app, LorroRenService.class)));
		activity = Robolectric.buildActivity(LorroRenActivity.class).setup().get();
		web = activity.findViewById(R.id.webview);
		// Drains the main looper so the page load and controller setup have run before loaded()
		// reads the interfaces.
		Tracks.idle();
		loaded();
	}

	/** What the page does once loaded: it draws, then tells its controller. */
	Controller<?> loaded() {
		Controller<?> c = controller();
		// A false result from onActivate fails the test here rather than in a later check.
		assertTrue("the page's controller is active", c.onActivate());
		return c;
	}

	Controller<?> controller() {
		// The object the activity exposes to the page as "controller"; its class tells the tests
		// which screen state is showing.
		return (Controller<?>) shadowOf(web).getJavascriptInterface("controller");
	}

	InitialData data() {
		return (InitialData) shadowOf(web).getJavascriptInterface("data");
	}

	String page() {
		// The HTML of the last loadDataWithBaseURL call, compared with a ScreenLayout's HTML to
		// tell which layout is shown.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void idlePageLoadsAndRedrawsEachSecond() throws Exception {
		Setting.sp_enabled.write(false);
		open();
		assertTrue(controller() instanceof InitialController);
		assertEquals(ScreenLayout.initial.getHtml(), page());
		shadowOf(web).getLastLoadedUrl();
		// advance steps in 100 ms from t = 0 while t < 1100, so eleven steps, just past one
		// second, and the one-second redraw has loaded javascript:render().
		Tracks.advance(1100);
		assertEquals("javascript:render()", shadowOf(web).getLastLoadedUrl());
		assertEquals("Start", data().getStartTitle());
	}

	@Test
	public void startRunsATrackThatTheRunningPageFollowsAndStopOpensTheReport() throws Exception {
		// The same settings Tracks.record writes, so plain GPS-provider fixes are what the track
		// receives.
		Setting.sp_enabled.write(false);
		Setting.gps_use_nmea.write(false);
		Setting.gps_filter_sat.write(false);
		open();
		controller().start();
		// start() returns before the track runs; the latch waits for onStartTrack, then the wait
		// below waits for the switch to ActiveController.
		Tracks.await(track.started);
		Tracks.waitFor(() -> controller() instanceof ActiveController);
		// The active layout is a newly loaded page, so its activation is repeated as the page
		// itself would.
		loaded();
		assertEquals(ScreenLayout.active.getHtml(), page());
		long launched = Setting.state_launched.read();
		// One fix a second from the launch moment: six fixes span 0 to 5 seconds, so the track
		// time reaches 00:00:05.
		Tracks.sendGpsTrack(launched, 6);
		Tracks.waitFor(() -> "00:00:05".equals(data().getTrackTime()));
		// Every fix carries 5 m/s, and 5 × 3.6 = 18.0 km/h; the direction 90.0 is the bearing set
		// on each fix.
		assertEquals("18.0", data().getSpeed());
		assertEquals("km/h", data().getSpeedUom());
		assertEquals("00:00:05", data().getTrackTime());
		assertEquals("90.0", data().getDirection());

		controller().stop();
		Tracks.await(track.stopped);
		// After stop the initial controller returns, the report activity is started with the
		// written report file, and state_launched is reset to 0.
		Tracks.waitFor(() -> controller() instanceof InitialController);
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		assertTrue(new File(report.getStringExtra(ReportActivity.REPORT_FILE)).exists());
		assertEquals(0L, (long) Setting.state_launched.read());
	}

	@Test
	public void countdownComesFirstVolumeUpSyncsAndTheStartSignalBringsTheTrackPage() throws Exception {
		// With GPS off and a 300000 ms (five-minute) start procedure, the initial screen belongs
		// to the start procedure.
		Setting.gps_enabled.write(false);
		Setting.sp_duration.write(300000L);
		open();
		assertTrue(controller() instanceof InitialSPController);
		controller().start();
		Tracks.await(track.started);
		Tracks.waitFor(() -> controller() instanceof ActiveSPController);
		loaded();
		assertEquals(ScreenLayout.sp_active.getHtml(), page());

		// 4:10 left: the nearest flag is the 4 minute one
		long before = System.currentTimeMillis();
		// The opening moment is written into the service's own settings, 250000 ms ahead, so the
		// volume-up sync works on that value.
		Setting.state_start_opened.write(service.getServiceSettings(), before + 250000);
		// Volume up snaps the time left to a whole minute: 250000 ms becomes 240000 ms, so the
		// stored moment is before + 240000 within 100 ms.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		long startOpened = Setting.state_start_opened.read();
		assertEquals(240000, startOpened - before, 100);
		// Either text is accepted because a second may tick over between the sync and the read.
		assertTrue(data().getTime2Start(), data().getTime2Start().matches("04:00|03:59"));

		// The opening moment moves half a second ahead, both in the stored setting and through
		// updateStartSignal, so the start signal falls due almost at once.
		Setting.state_start_opened.write(System.currentTimeMillis() + 500);
		android.os.Bundle update = new android.os.Bundle();
		Setting.state_start_opened.write(update, System.currentTimeMillis() + 500);
		service.updateStartSignal(update);
		// Sleeping 600 ms lets the real clock pass the moment set 500 ms ahead; advance(1000) then
		// runs ten clock steps of looper work.
		Thread.sleep(600);
		Tracks.advance(1000);
		Tracks.await(track.startSignal);
		// The exact class is required, not instanceof, so a subclass of ActiveController does not
		// satisfy the wait.
		Tracks.waitFor(() -> controller().getClass() == ActiveController.class);
		assertEquals(ScreenLayout.active.getHtml(), page());
	}

	@Test
	public void sosGoesToEveryRecipientOrExplainsWhyNot() throws Exception {
		open();
		// With no fix yet, SOS shows the GPS-disabled dialog.
		controller().sos();
		Tracks.idle();
		assertEquals(activity.getString(R.string.dialog_gpsdisabled4sos), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// A GPS fix stamped now lets SOS pass the position check and stop at the empty recipient
		// list.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(52.5);
		l.setLongitude(13.4);
		l.setTime(System.currentTimeMillis());
		shadowOf(Tracks.locationManager()).simulateLocation(l);
		controller().sos();
		Tracks.idle();
		assertEquals(activity.getString(R.string.dialog_no_recipients), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Recipients are stored as JSON objects, with the number under data1 and the name under
		// display_name.
		JSONArray to = new JSONArray();
		to.put(new JSONObject().put("data1", "+15550001").put("display_name", "Ann"));
		to.put(new JSONObject().put("data1", "+15550002").put("display_name", "Bob"));
		Setting.sos_sms_recepients.write(to);
		controller().sos();
		Tracks.idle();
		// Only the last SMS sent is checked, the one to the second recipient; the text carries the
		// fix to six decimals, and the toast counts both recipients.
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+15550002", sms.getDestinationAddress());
		assertEquals("[SOS GEO:52.500000:13.400000] I need help!", sms.getText());
		assertEquals("SOS sent to 2 recipient(s).", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startWithGpsOffOrOnTheWrongSystemShowsItsDialog() throws Exception {
		Setting.sp_enabled.write(false);
		Setting.gps_firstfix_delay.write(2000);
		// With the GPS provider disabled, start shows the GPS-disabled dialog, yet the track still
		// starts.
		shadowOf(Tracks.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		open();
		controller().start();
		Tracks.idle();
		AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_gpsdisabled), shadowOf(gpsOff).getMessage());
		Tracks.await(track.started);
		Tracks.waitFor(() -> controller() instanceof ActiveController);
		loaded();
		// Each sentence of one epoch is sent with its GP talker changed to GL and a checksum
		// recomputed over the changed text.
		for (String line : Tracks.epoch(System.currentTimeMillis(), 0.5, 10, 1))
			shadowOf(Tracks.locationManager()).simulateNmeaMessage(line.replace("$GP", "$GL").substring(0, line.length() - 3)
					+ String.format("%02X", checksum(line.replace("$GP", "$GL"))), 0);
		// 2100 ms of clock steps passes the 2000 ms first-fix delay set above; a new dialog, not
		// the GPS-off one, then names GPS and GLONASS.
		Tracks.advance(2100);
		AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(wrong == gpsOff);
		assertEquals(activity.getString(R.string.dialog_wrong_igsystem, "GPS", "GLONASS"), shadowOf(wrong).getMessage());
	}

	/**
	 * XOR of every character between the leading '$' and the '*'; a line without '*' makes indexOf
	 * return -1, and substring throws.
	 */
	static int checksum(String line) {
		int sum = 0;
		for (char c : line.substring(1, line.indexOf('*')).toCharArray())
			sum ^= c;
		return sum;
	}

	@Test
	public void menuItemsOpenWhatTheyName() {
		open();
		// Builds the options menu on a RoboMenu so clickMenuItem can find the items.
		activity.onCreateOptionsMenu(new RoboMenu(activity));
		Object[][] items = { { R.id.menu_start_config, StartSettingsActivity.class }, { R.id.menu_gps_config, GPSSettingsActivity.class },
				{ R.id.menu_sos_config, SOSSettingsActivity.class }, { R.id.menu_view_reports, ReportsListActivity.class } };
		// Each click must start exactly its paired activity, taken in turn from the queue of
		// started activities.
		for (Object[] item : items) {
			shadowOf(activity).clickMenuItem((Integer) item[0]);
			assertEquals(((Class<?>) item[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// The description item opens a web address, and the contact item opens a chooser wrapping
		// a mail intent.
		shadowOf(activity).clickMenuItem(R.id.menu_description);
		assertEquals("http://tracker-info.example/", shadowOf(activity).getNextStartedActivity().getData().toString());
		shadowOf(activity).clickMenuItem(R.id.menu_contact);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertNotNull(chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@tracker-info.example", mail.getData().getSchemeSpecificPart());
	}
}
