/*
 * Builds a speed-results XML document from a session held in a JSONObject and posts it to the GP3S
 * upload address read from settings, then parses the server's text reply. post renders the XML
 * into a memory buffer through printSpeedResults2Writer and URL-encodes it as the value of the
 * speedResults form field. It then wraps the connection in a Response, which scans the reply lines
 * for success and error markers. The static date and number formats are created once and shared by
 * every call. Numbers use the UK locale, so the decimal separator is a dot whatever the device
 * locale.
 */
package com.lorroren.io;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.lorroren.cfg.Setting;

import org.json.JSONArray;
import org.json.JSONObject;

public class GP3SUploadHelper {
	
	public static final String upload_url = "https://www.gps-speedsurfing.com/autoupload.aspx";
	private static final String encoding = "UTF-8";
	private static boolean debug = false;
	
	/**
	 * Dates are written in UTC with a literal Z suffix, from epoch milliseconds taken from the
	 * JSON.
	 */
	private static final DateFormat zdateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static final DecimalFormat oneDecimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.UK);
	private static final DecimalFormat threeDecimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.UK);
	
	static {
		zdateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		setup(oneDecimalFormat, "#.0", 1);
		setup(threeDecimalFormat, "#.000", 3);
	}
		
	
	/**
	 * The pattern requires no integer digit, so with "#.0" the value 0.25 prints as ".3" while
	 * 12.34 prints as "12.3". HALF_UP rounds ties away from zero.
	 */
	private static void setup(DecimalFormat format, String pattern, int maxFDigits){
		format.applyPattern(pattern);
		format.setRoundingMode(RoundingMode.HALF_UP);
		format.setMaximumFractionDigits(maxFDigits);
	}
	
	public static class Response {
		static final String error_msg = "******Error while saving data";
		static final String error_suffix = "--ERROR:";
		static final String success_msg = "------Session uploaded sucessfully!------";
		
		private int httpCode;
		private String httpMessage;
		private String gp3sMessage;
		
		/**
		 * Stays null when no reply line matches any marker; later matching lines override earlier
		 * ones.
		 */
		private Boolean success = null;
		
		Response (HttpURLConnection con) throws IOException{
			this.httpCode = con.getResponseCode();
			this.httpMessage = con.getResponseMessage();
			// HttpURLConnection throws an IOException from getInputStream for error status codes,
			// so such a reply propagates out of this constructor instead of becoming a Response.
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
	        String inputLine;
	        while ((inputLine = in.readLine()) != null) {
	        	if(debug) System.out.println(inputLine);
	        	if(inputLine.startsWith(error_suffix)) {
	        		success = false;
					// For "--ERROR: bad password--" this keeps "bad password". Several error lines
					// are joined with the two characters backslash and n.
					String msg = inputLine.substring(error_suffix.length()).replace("--", "").trim();
	        		if(gp3sMessage != null) { msg = gp3sMessage + "\\n" + msg; }
	        		gp3sMessage = msg;
	        	} else if (inputLine.contains(success_msg)) {
	        		success = true;
	        		gp3sMessage = inputLine.replace("--", "").trim();
	        	} else if (inputLine.contains(error_msg)) {
	        		success = false;
	        		// A generic save-error line sets the message only when no specific error text
	        		// came before it.
	        		if(gp3sMessage == null) { gp3sMessage = inputLine.replace("**", "").trim(); }
	        	}
	        }
	        in.close();
		}
		
		public int getHttpCode() { return httpCode; }
		public String getHttpMessage() { return httpMessage; }
		public Boolean isSuccess(){ return success; }
		public String getGP3SMessage(){ return gp3sMessage; }
		
	}
	
	public static Response post(String user, String password, JSONObject data) throws Exception {
		
		URL url = new URL(Setting.gp3s_upload_url.read());
		
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		
		con.setDoOutput(true);
		// Redirects are not followed, so a redirect reply is read as the Response to this request.
		con.setInstanceFollowRedirects(false);
	    con.setRequestMethod("POST");
	    con.setDefaultUseCaches(false);
	    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    con.setRequestProperty( "Pragma", "no-cache"); // for GP3S
	    con.setRequestProperty("Connection", "keep-alive"); // for GP3S
	    con.setRequestProperty("Accept", "*/*"); // for GP3S
		
		
		/*
		 * !!!For GP3S we need to send XML as data parameter!!!
		 */
		
		// writing begin
		OutputStream os = con.getOutputStream();
		// The body is the field name speedResults= followed by the form-encoded XML.
		os.write("speedResults=".getBytes(Charset.forName(encoding)));
		
		OutputStreamWriter w = new OutputStreamWriter(os, encoding);
		// printing to system println
		if(debug) { printSpeedResults2Writer(user, password, data, new OutputStreamWriter(System.out)); }
		// real data writing
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The XML is rendered into memory first so it can be URL-encoded as a whole.
		// printSpeedResults2Writer flushes its writer; without that, the buffer would still be
		// empty here.
		printSpeedResults2Writer(user, password, data, new OutputStreamWriter(xml, encoding));
		w.write(URLEncoder.encode(xml.toString(encoding), encoding));
		w.flush();
		// writing end
		
		// response; the output stream is left open for GP3S
		// Reading the response completes the request. The writer was already flushed, so all bytes
		// are sent first.
		try {
			return new Response(con);
		} finally {
			con.disconnect();
		}
	}
	
	private static String xmlText(String s) {
		// Escapes &, < and > for element text; it is applied to the login and the password.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void writeTag(String tag, JSONObject o, OutputStreamWriter w) throws Exception {
		// The org.json getString throws when the key is missing and turns non-string values into
		// text. The value is written as it stands.
		w.write("<" + tag + ">" + o.getString(tag) + "</" + tag + ">");
	}
	private static void writeTag(String tag, JSONObject o, OutputStreamWriter w, DecimalFormat fmt) throws Exception {
		// Parses the text as a double and reformats it, e.g. "12.3456" with the three-decimal
		// format becomes "12.346".
		Double d = Double.parseDouble(o.getString(tag));
		w.write("<" + tag + ">" + fmt.format(d) + "</" + tag + ">");
	}
	
	private static void writePosition(JSONObject o, OutputStreamWriter w) throws Exception {
		w.write("<position latitude=\"" + o.getString("lat") + "\" longitude=\"" + o.getString("lon") + "\">");
		if(o.has("ele")) { writeTag("ele", o, w, oneDecimalFormat); }
		w.write("</position>");
	}
	
	private static void writePoints(JSONArray array, OutputStreamWriter w) throws Exception {
		w.write("<Points>");
		int s = array.length();
		for(int i=0;i<s; i++){
			JSONObject l = array.getJSONObject(i);
			w.write(l.getString("lon") + " " + l.getString("lat"));
			// Points are separated by commas with none after the last, and each one is followed by
			// "\n\r". Three points write "x1 y1," then "x2 y2," then "x3 y3", with longitude
			// first.
			if(i<s-1) { w.write(","); } // Important!!!
			w.write("\n\r");
		}
		w.write("</Points>");
	}


	private static void writeResutItem(JSONObject o, OutputStreamWriter w) throws Exception {
		// The value attribute gets ".0" appended, so "500" is sent as "500.0". Rank, speed, time,
		// length, date, the two positions and the optional points follow in this fixed order.
		w.write("<resultItem type=\"" + o.getString("type")+ "\" value=\"" +  o.getString("value") + ".0\" mode=\"linear\">");
		writeTag("rank", o, w);
		writeTag("speed", o, w, threeDecimalFormat);
		writeTag("time", o, w, threeDecimalFormat);
		writeTag("length", o, w, threeDecimalFormat);
		w.write("<date>" + zdateFormat.format(new Date(o.getLong("date"))) + "</date>");

		w.write("<initialPos>");
		writePosition(o.getJSONObject("initialPos"), w);
		w.write("</initialPos>");

		w.write("<finalPos>");
		writePosition(o.getJSONObject("finalPos"), w);
		w.write("</finalPos>");
		
		if(o.has("points")){ writePoints(o.getJSONArray("points"), w); }
		
		w.write("</resultItem>");
	}
	
	// Main methods
	public static void printSpeedResults2Writer(String user, String password, JSONObject data, OutputStreamWriter w) throws Exception {
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");

		JSONObject software = data.getJSONObject("software");
		// Overwrites the name in the caller's software object, so the creator attribute reads
		// "LorroRen" followed by the supplied version.
		software.put("name", "LorroRen");
		w.write("<speedResults version=\"2.0\" creator=\"" + software.getString("name") + " " + software.getString("version") + "\" computation=\"doppler\">");
		
		w.write("<software>");
		writeTag("name", software, w);
		writeTag("version", software, w);
		w.write("</software>");
		
		// user
		w.write("<userLogin>" + xmlText(user) + "</userLogin>");
		w.write("<userPass>" + xmlText(password) + "</userPass>");
		
		w.write("<date>" + zdateFormat.format(new Date(data.getLong("date"))) + "</date>");
		
		JSONObject location = data.getJSONObject("location");
		w.write("<location latitude=\"" + location.getString("lat") + "\" longitude=\"" + location.getString("lon") + "\"/>");
		
		// wind direction
		if(data.has("windDirection")) { writeTag("windDirection", data, w, oneDecimalFormat); }
		
		// Every key from here on is required. A missing one throws a JSONException and aborts the
		// whole document.
		writeTag("totalLength", data, w, threeDecimalFormat); // meters 0.000
		writeTag("averageSpeed", data, w, threeDecimalFormat); // m/s 0.000
		writeTag("duration", data, w, oneDecimalFormat); // seconds 0.0
		writeTag("device", data, w);
		writeTag("numberOfGps", data, w);
		writeTag("inclTracks", data, w);
		writeTag("firmware", data, w);
		writeTag("best5average", data, w, oneDecimalFormat); // m/s


		JSONArray resultItems = data.getJSONArray("resultItems");
		int s = resultItems.length();
		for(int i=0; i<s; i++) {
			writeResutItem(resultItems.getJSONObject(i), w);
		}
		
		w.write("</speedResults>");
		// Flushing is needed because post reads the underlying buffer right after this returns.
		w.flush();
	}
}
