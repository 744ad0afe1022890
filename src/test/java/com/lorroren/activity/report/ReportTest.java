/*
 * Robolectric tests of the report screen, the reports list and the GP3S upload. Before each test a
 * new track folder is made and Tracks.record runs the service over eight seconds of GPS fixes from
 * a fixed launch moment, so the report, info and data files exist. A TrackFilesCfg built from the
 * same folder and moment gives their paths. The upload test runs a local GP3SServer and drives the
 * login dialog against it.
 */
package com.lorroren.activity.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorroren.R;
import com.lorroren.Tracks;
import com.lorroren.cfg.Setting;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;

import gp3s.GP3SServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The report screen, the reports list and the GP3S upload, on tracks the service recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	/**
	 * Launch moment in ms; it names the track's files through TrackFilesCfg and is stored as
	 * state_launched.
	 */
	static final long LAUNCHED = 1_700_000_000_000L;
	File home;
	TrackFilesCfg files;

	@Before
	public void setUp() throws Exception {
		home = Tracks.home();
		Tracks.record(LAUNCHED, 8);
		// Must use the same folder and launch moment as record, or the paths would not match the
		// written files.
		files = new TrackFilesCfg(home.getAbsolutePath(), LAUNCHED);
	}

	static String read(String file) throws Exception {
		// Reads the whole file as UTF-8 text.
		return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}

	ReportScriptObject openReport() {
		Intent intent = new Intent().putExtra(ReportActivity.REPORT_FILE, files.getFileName(TrackFileType.report));
		ReportActivity a = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
		WebView web = a.findViewById(R.id.webview);
		// The WebView must have loaded the report file as a file URL; the page's bridge object is
		// exposed as LorroRenReport.
		assertEquals("file:///" + files.getFileName(TrackFileType.report), shadowOf(web).getLastLoadedUrl());
		return (ReportScriptObject) shadowOf(web).getJavascriptInterface("LorroRenReport");
	}

	@Test
	public void reportIsHeaderInfoSeparatorDataFooter() throws Exception {
		String report = read(files.getFileName(TrackFileType.report));
		String info = read(files.getFileName(TrackFileType.info));
		String data = read(files.getFileName(TrackFileType.data));
		int i = report.indexOf(info), d = report.indexOf(data);
		// The info text must follow "var info =", the data text must follow "var data =", and the
		// report.js reference must come after the data; the indexOf positions must rise in that
		// order.
		assertTrue(report.indexOf("var info =") < i && i < report.indexOf("var data =") && report.indexOf("var data =") < d);
		assertTrue(d < report.indexOf("resources/v1/report.js"));
		assertTrue(report.contains("var app = {label: \"LorroRen\""));
		JSONObject json = new JSONObject(info);
		assertEquals(LAUNCHED, json.getJSONObject("settings").getLong(Setting.state_launched.name()));
		// 8 − 2 = 6 holds only when the data array has 8 entries, one per recorded second here.
		assertEquals(6, new JSONArray(data).length() - 2);
	}

	@Test
	public void userInputIsSavedAndTheReportRewritten() throws Exception {
		ReportScriptObject report = openReport();
		JSONObject input = new JSONObject().put("wind_speed", "12").put("wind_uom", "knots").put("notes_text", "gusty");
		JSONArray props = new JSONArray().put(new JSONObject().put("name", "@app.label").put("value", "Renamed"));
		// addUserInput takes the folder, the launch moment as text, the input JSON and a list of
		// property overrides; "@app.label" replaces the app label written into the report.
		report.addUserInput(home.getAbsolutePath(), "" + LAUNCHED, input.toString(), props.toString());
		// The input lands under "input" in the info file, and the rewritten report carries both
		// the new label and the input.
		JSONObject info = new JSONObject(read(files.getFileName(TrackFileType.info)));
		assertEquals("gusty", info.getJSONObject("input").getString("notes_text"));
		String rewritten = read(files.getFileName(TrackFileType.report));
		assertTrue(rewritten.contains("var app = {label: \"Renamed\""));
		assertTrue(rewritten.contains("\"notes_text\":\"gusty\""));
	}

	@Test
	public void zipHoldsReportResourcesAndTrack() throws Exception {
		// With "GPX" and "1", the zip must hold the GPX 1.0 track file.
		openReport().sendZipFile61(home.getAbsolutePath(), "" + LAUNCHED, "GPX", "1");
		String report = files.getFileName(TrackFileType.report);
		List<String> names = new ArrayList<String>();
		// The zip sits beside the report, with the report's extension replaced by .zip.
		try (ZipFile zip = new ZipFile(report.substring(0, report.lastIndexOf('.')) + ".zip")) {
			for (ZipEntry e : java.util.Collections.list(zip.entries()))
				names.add(e.getName());
		}
		assertTrue(names.toString(), names.contains("favicon.ico") && names.contains("resources/v1/report.js")
				&& names.contains(new File(report).getName())
				&& names.contains(new File(files.getFileName(TrackFileType.gpx10)).getName()));
	}

	@Test
	public void listGroupsByDayOpensAndDeletesAfterConfirmation() throws Exception {
		// A second track 86400000 ms (one day) later must appear under a second date heading.
		long nextDay = LAUNCHED + 86_400_000L;
		Tracks.record(nextDay, 8);
		ReportsListActivity list = Robolectric.buildActivity(ReportsListActivity.class).setup().get();
		Tracks.idle();
		WebView web = list.findViewById(R.id.list_webview);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// Splitting on the marker yields one more piece than there are headings: 3 pieces mean 2
		// days.
		assertEquals(2, page.split("class=\"date\"").length - 1);
		assertFalse("each report has its figures", page.contains("<b>--</b>"));
		// The report name is the report file type's name format applied to the launch moment; the
		// page opens it through data.openReport.
		String name = TrackFileType.report.getNameFormat().format(LAUNCHED);
		assertTrue(page.contains("data.openReport('" + name + "')"));

		ReportsListScriptObject data = (ReportsListScriptObject) shadowOf(web).getJavascriptInterface("data");
		data.openReport(name);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(files.getFileName(TrackFileType.report), open.getStringExtra(ReportActivity.REPORT_FILE));

		// deleteReport only asks; the files stay until the positive button is pressed, then every
		// file type of the track is gone and the list is redrawn with one day left.
		data.deleteReport(name);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(new File(files.getFileName(TrackFileType.report)).exists());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Tracks.idle();
		for (TrackFileType type : TrackFileType.values())
			assertFalse(type.name(), new File(files.getFileName(type)).exists());
		page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertEquals(1, page.split("class=\"date\"").length - 1);
	}

	/** A session as the report page builds it. */
	static String session() throws Exception {
		JSONObject pos = new JSONObject().put("lat", "0.5").put("lon", "10.0");
		// Holds one result item of type time; its numbers are strings, and its dates are the
		// launch moment as a long.
		JSONObject item = new JSONObject().put("type", "time").put("value", "2").put("rank", "1").put("speed", "5.0")
				.put("time", "2.0").put("length", "10.0").put("date", LAUNCHED).put("initialPos", pos).put("finalPos", pos);
		return new JSONObject().put("software", new JSONObject().put("version", "1.0")).put("date", LAUNCHED)
				.put("location", pos).put("totalLength", "35.0").put("averageSpeed", "5.0").put("duration", "7.0")
				.put("device", "robolectric").put("numberOfGps", "1").put("inclTracks", "1").put("firmware", "Android 15")
				.put("best5average", "5.0").put("resultItems", new JSONArray().put(item)).toString();
	}

	/**
	 * Opens the login dialog for the stored upload, fills user, password and remember-me, presses
	 * login, and returns the dialog so the caller can wait for it to close.
	 */
	Dialog login(ReportScriptObject report, String user, String password, boolean remember) {
		report.post2Speedsurfing(UPLOAD);
		Tracks.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.txtUsername)).setText(user);
		((EditText) d.findViewById(R.id.txtPassword)).setText(password);
		((CheckBox) d.findViewById(R.id.cbxRemember)).setChecked(remember);
		d.findViewById(R.id.btnLogin).performClick();
		return d;
	}

	/**
	 * Session text used by login(); the upload test sets it before any login.
	 */
	static String UPLOAD;

	@Test
	public void uploadGoesThroughTheLoginToTheServerAndShowsItsAnswer() throws Exception {
		UPLOAD = session();
		GP3SServer server = new GP3SServer(0, "ann", "se+c&r<et");
		try {
			// The server's port is read back through getPort() to build the upload address.
			Setting.gp3s_upload_url.write("http://127.0.0.1:" + server.getPort() + "/autoupload.aspx");
			ReportScriptObject report = openReport();
			login(report, "", "", false);
			// An empty user name is refused with a toast.
			assertEquals("Enter your user name.", ShadowToast.getTextOfLatestToast());

			// A wrong password brings the server's refusal into a dialog and leaves gp3s_login
			// empty.
			login(report, "ann", "wrong", false);
			Tracks.waitFor(() -> "wrong user name or password".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			assertEquals("", Setting.gp3s_login.read());

			// Correct credentials with remember-me close the dialog, toast success and store the
			// login and the flag; reopening the dialog shows the stored user name.
			Dialog ok = login(report, "ann", "se+c&r<et", true);
			Tracks.waitFor(() -> !ok.isShowing());
			assertEquals("GP3S: Session uploaded sucessfully!", ShadowToast.getTextOfLatestToast());
			assertEquals("ann", Setting.gp3s_login.read());
			assertTrue(Setting.gp3s_remember_me.read());
			report.post2Speedsurfing(UPLOAD);
			Tracks.idle();
			assertEquals("ann", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtUsername)).getText().toString());
		} finally {
			// Stopping in finally frees the server even when an assertion fails.
			server.stop();
		}
	}
}
