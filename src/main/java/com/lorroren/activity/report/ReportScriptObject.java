/*
 * Exposes JavaScript-callable methods to the report page shown in ReportActivity. Most of them
 * take the track's folder and its start time in milliseconds as text. From these two values a
 * TrackFilesCfg is built that resolves the report, track, NMEA and info file paths. The methods
 * then share those files through ACTION_SEND, pack them into a zip, upload a track through a login
 * dialog, or merge user input into info.json and rebuild the report. Calls arrive off the UI
 * thread, so dialogs and reloads are posted to the activity's UI thread.
 */
package com.lorroren.activity.report;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.lorroren.R;
import com.lorroren.LorroRen;
import com.lorroren.cfg.Setting;
import com.lorroren.io.CopyUtils;
import com.lorroren.io.GP3SUploadHelper;
import com.lorroren.io.GPSFormat;
import com.lorroren.io.SubFolder;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.io.writer.ReportWriter;
import com.lorroren.io.writer.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ReportScriptObject {
	/**
	 * Formats the track start time for share captions in the device locale's short date and time
	 * style.
	 */
	private static final DateFormat humanDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * The quoted parts are literal, so a capture at 14:05:09 gives lorroren_, the eight-digit
	 * date, an underscore, 140509 and .jpg.
	 */
	private static final SimpleDateFormat screenshotFormat = new SimpleDateFormat("'lorroren_'yyyyMMdd'_'HHmmss'.jpg'");
	
	private ReportActivity activity;
	
	public ReportScriptObject(ReportActivity a) {
		activity = a;
	}

	// объект доступный в ходе выполнения JS
	// true если файл трека определенного формата существует
	@JavascriptInterface
	public boolean hasTrackFile(String folder, String ms, String gps_format) {
		String file = trackFileName(folder, ms, gps_format);
		return new File(file).exists();
	}
	
	
	// прослать трек определенного формата
	@JavascriptInterface
	public void sendTrackFile(String folder, String ms, String gps_format) {
		// trackFileName parses ms and the format name first, so a non-numeric time or a name
		// matching no GPSFormat constant throws before anything is sent.
		String trackFile = trackFileName(folder, ms, gps_format);
		GPSFormat f = GPSFormat.valueOf(gps_format);
		
		// The caption is the localized share subject followed by the start time as formatted by
		// getHumanDate.
		sendFile(trackFile, f.getMime(), LorroRen.getLocalString(R.string.share_screenshot_subj) + " " + getHumanDate(ms));
	}	

	// прослать файл отчета (text/html)
	@JavascriptInterface
	public void sendReportFile(String folder, String ms) {
		String reportFile = reportFileName(folder, ms);
		String title = LorroRen.getLocalString(R.string.share_screenshot_subj) + " " + getHumanDate(ms);		
		
		sendFile(reportFile, "text/html", title);
	}	
		
	// прослать report в виде zip-архива
	@JavascriptInterface
	public void sendZipFile(String folder, String ms, String gps_format) {
		String reportFile = reportFileName(folder, ms);
		// The zip goes beside the report with the extension swapped, so a report named name.html
		// gives name.zip in the same folder.
		String zipFile = reportFile.substring(0, reportFile.lastIndexOf(".")) + ".zip";

		try {
			// A null appVersion makes prepareZip take the resources folder itself rather than one
			// of its versioned subfolders.
			prepareZip(zipFile, folder, ms, gps_format, null);
			String title = LorroRen.getLocalString(R.string.share_screenshot_subj) + " " + getHumanDate(ms);

			sendFile(zipFile, "application/zip", title);

		} catch (Exception e) {
			// Any failure while zipping or starting the share, including a missing report file,
			// ends in a long toast with the exception's message appended.
			Toast.makeText(LorroRen.getAppContext(), LorroRen.getLocalString(R.string.share_zip_error) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

		}
	}
	
	// прослать report в виде zip-архива с ресурсами указанной версии приложения
	@JavascriptInterface
	public void sendZipFile61(String folder, String ms, String gps_format, String appVersion) {
		String reportFile = reportFileName(folder, ms);
		String zipFile = reportFile.substring(0, reportFile.lastIndexOf(".")) + ".zip";

		try {
			// Unlike sendZipFile, the resources come from the subfolder named "v" plus appVersion.
			prepareZip(zipFile, folder, ms, gps_format, appVersion);
			String title = LorroRen.getLocalString(R.string.share_screenshot_subj) + " " + getHumanDate(ms);

			sendFile(zipFile, "application/zip", title);

		} catch (Exception e) {
			Toast.makeText(LorroRen.getAppContext(), LorroRen.getLocalString(R.string.share_zip_error) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

		}
	}

	// послать track на gps-speedsurfing
	@JavascriptInterface
	public void post2Speedsurfing(final String jsonData) {
		// The login dialog is built on the UI thread because interface calls from the page arrive
		// on another thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog login = new Dialog(activity);
				login.setContentView(R.layout.gp3slogin);
				login.setTitle(R.string.gp3s_login_caption);

				final Button btnLogin = login.findViewById(R.id.btnLogin);
				Button btnCancel = login.findViewById(R.id.btnCancel);
				final EditText txtUsername = login.findViewById(R.id.txtUsername);
				final EditText txtPassword = login.findViewById(R.id.txtPassword);
				final CheckBox cbxRemember = login.findViewById(R.id.cbxRemember);
				final CheckBox cbxOpenG3S = login.findViewById(R.id.cbxOpenG3S);
				
				// из настроек читаем пароль и логин и чекбоксы
				Boolean remember = Setting.gp3s_remember_me.read();
				// The null check treats an unset remember-me setting as off, leaving the fields
				// empty.
				if (remember != null && remember) {
					txtUsername.setText(Setting.gp3s_login.read());
					txtPassword.setText(Setting.gp3s_password.read());
					cbxRemember.setChecked(true);
				} else {
					cbxRemember.setChecked(false);
				}
				cbxRemember.setText(R.string.gp3s_login_remember);
				cbxRemember.setTextColor(btnLogin.getTextColors());
				
				cbxOpenG3S.setChecked(Setting.gp3s_open_uploads.read());
				cbxOpenG3S.setText(R.string.gp3s_openuploads);
				cbxOpenG3S.setTextColor(btnLogin.getTextColors());

				btnLogin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String user = txtUsername.getText().toString().trim();
						// A name that is empty after trimming is rejected before any setting is
						// written or any request is sent.
						if (user.length() == 0) {
							Toast.makeText(activity, LorroRen.getLocalString(R.string.gp3s_login_empty_name), Toast.LENGTH_LONG).show();
						} else {
							final boolean remember = cbxRemember.isChecked();
							final boolean openuploads = cbxOpenG3S.isChecked();
							final String password = txtPassword.getText().toString().trim();
							// Settings are saved before the upload starts, so the choices persist
							// even if it fails. When remember is off, the stored login and
							// password are overwritten with empty strings.
							Setting.gp3s_remember_me.write(remember);
							Setting.gp3s_open_uploads.write(openuploads);
							Setting.gp3s_login.write(remember ? user : "");
							Setting.gp3s_password.write(remember ? password : "");

							try {
								// запускается задачу в background, чтобы не блокировать UI-thread
								new AsyncTask<JSONObject, Void, GP3SUploadHelper.Response>() {
									ProgressDialog dialog;
									private Exception exception=null;

									@Override
									protected void onPreExecute() {
										dialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
										dialog.setCanceledOnTouchOutside(false);
										dialog.setTitle("");
										dialog.setMessage(LorroRen.getLocalString(R.string.gp3s_uploading));
										dialog.show();
									}

									@Override
									protected GP3SUploadHelper.Response doInBackground(JSONObject... objects) {
										try {
											// An exception from the post is kept in the exception
											// field and null is returned, so onPostExecute
											// branches on the exception before it reads the
											// response.
											return GP3SUploadHelper.post(user, password, objects[0]);
										} catch(Exception e){
											exception=e;
										}
										return null;
									}

									@Override
									protected void onPostExecute(final GP3SUploadHelper.Response response) {
										String gp3s_response = null;
										try {
											// An IllegalArgumentException from dismissing a dialog
											// whose window is gone is ignored.
											if (dialog.isShowing()) {
												dialog.dismiss();
											}
										} catch (IllegalArgumentException e) {}
										
										if(exception!=null){
											Toast.makeText(activity, exception.toString(), Toast.LENGTH_LONG).show();
										}else {
											// закрываем форму логина
											if (login.isShowing()) {
												login.dismiss();
											}
											// докладываем отчет 
											gp3s_response = LorroRen.getLocalString(R.string.gp3s_response);
											String allert_msg = null;
											int hhtpResponseCode = response.getHttpCode();
											// HTTP 200 with success true shows a toast and, if
											// chosen, opens the uploads page in a browser. HTTP
											// 200 with success false shows the service's message
											// in an alert. Any other code, such as 500, shows "
											// HTTP:500 " followed by the HTTP message.
											if (hhtpResponseCode == 200) {
												if (response.isSuccess() == Boolean.TRUE) {
													Toast.makeText(activity, gp3s_response + ": " + response.getGP3SMessage(), Toast.LENGTH_LONG).show();
													if (openuploads == true) {
														// открываем в browserе по вашей настройке
														activity.startActivity(new Intent(Intent.ACTION_VIEW,
																Uri.parse("https://www.gps-speedsurfing.com/mygps.aspx?mnu=myuploads")));
													}
												} else {
													allert_msg = response.getGP3SMessage();
												}
											} else {
												// Http error
												allert_msg = " HTTP:" + hhtpResponseCode + " " + response.getHttpMessage();
											}
											if (allert_msg != null) {
												final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

												alertDialog.setTitle(gp3s_response);
												alertDialog.setMessage(allert_msg);

												alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
														new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														alertDialog.dismiss();
													}
												});

												alertDialog.show();
											}
										}
									}
								}.execute(new JSONObject(jsonData));
							} catch (Exception e) {
								// Reached mainly when jsonData is not valid JSON, because the
								// JSONObject is built before execute starts the task, so no task
								// runs.
								Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
							}

						}
					}
				});

				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						login.dismiss();
					}
				});

				login.show();
			}
		});

	}

	// дописывает в info.json то, что ввел пользователь, и переформировывает отчет
	@JavascriptInterface
	public void addUserInput(String folder, String ms, String userData, String properties) {
		try {
			// The parsed start time and the folder select which track's info.json and report are
			// rewritten; non-numeric text throws here.
			long time = Long.parseLong(ms);
			TrackFilesCfg trackFilesCfg = new TrackFilesCfg(folder, time);
			
			// переписываем в info.json то что ввел пользователь
			String infoFileName = 	trackFilesCfg.getFileName(TrackFileType.info);
			JSONObject info = readJSONFromFile(infoFileName);
			JSONObject input = new JSONObject(userData);
			

	        // put replaces any earlier "input" object, so repeated calls keep only the latest
	        // entry.
	        info.put("input", input);
			PrintWriter out = null;
			try
			{
				// Opening a PrintWriter on the path truncates the file, so info.json is rewritten
				// whole as compact UTF-8 JSON.
				out = new PrintWriter(infoFileName, "UTF-8");
				out.write(info.toString());
			} catch (IOException e) {
		    	throw new IOException(e);
			} finally {
				if(out!=null) {
					try {
						out.close();
					}catch(Exception e) {
						
					}
				}
			}
			
			// свойства name/value для переформирования отчета
	        JSONArray p = new JSONArray(properties);
	        Map<String,String> m = new HashMap<String,String> ();
	        for(int i=0; i<p.length(); i++) {
	        	JSONObject item = p.getJSONObject(i);
	        	m.put(item.getString("name"), item.getString("value"));
	        }
	        
			// переформировываем report.html
            ReportWriter.rewriteReport(trackFilesCfg, m);
	        
            // как только завершился, то отрисовать
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.reloadReport();
				}
			});
		} catch (Exception e) {
			// Every failure, whether bad JSON, a missing info.json or a bad time, is rethrown
			// unchecked to the calling script bridge.
			throw new RuntimeException(e);
		}
	}	
	
    /**
     * Reads the file into a buffer sized by available(), decodes it as UTF-8 and parses one JSON
     * object; I/O and parse errors are rethrown as RuntimeException.
     */
    private JSONObject readJSONFromFile(String file) {
    	InputStream is = null;
    	try
        {
            is = new FileInputStream(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
        catch (JSONException ex)
        {
        	throw new RuntimeException(ex);
        } 
        finally {
        	if(is!=null) {
        		try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
        	}
        }
    }	
		
	// послать screenshot
	@JavascriptInterface
	public void sendScreenshot(String ms) {
		Context context = LorroRen.getAppContext();
		try {
			// The image is written to the app-specific external files directory, named from the
			// current time through screenshotFormat.
			File imageFile = new File(context.getExternalFilesDir(null), screenshotFormat.format(new Date()));
			
			makeScreenShot(imageFile);
			String title = LorroRen.getLocalString(R.string.share_screenshot_subj) + " " + getHumanDate(ms);

			Intent i = prepareSendIntent(imageFile, "image/jpeg", title);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				activity.startActivity(i);
			} catch (ActivityNotFoundException ex)
			{
				// Shown when no installed app accepts an image/jpeg send.
				Toast.makeText(activity, R.string.share_screenshot_no_apps, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Toast.makeText(LorroRen.getAppContext(), LorroRen.getLocalString(R.string.share_screenshot_error) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	// прогресс бар для ожидания обработки отчета в JS
	private volatile int progress=0;
	/**
	 * The page reports progress from 0 to 100. A value of 0 also starts a dialog that polls the
	 * progress field, while other values only update that field. The field is volatile, so the
	 * polling loop sees writes made from the script's thread.
	 */
	@JavascriptInterface
	public void setProgress(int n) {
		this.progress=n;
		
		if(n==0) {
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					startProgress();
				}
			});
		}
	}
	/**
	 * Shows a progress dialog and polls progress every 500 ms, the value passed to execute, until
	 * it reaches 100, then dismisses the dialog.
	 */
	private void startProgress(){
		new AsyncTask<Integer, Integer, Boolean>() {
		    ProgressDialog dialog;

		    @Override
		    protected void onPreExecute() {
		    	dialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
		    	dialog.setTitle("");
		    	dialog.setCanceledOnTouchOutside(false);
		    	dialog.setMessage(LorroRen.getLocalString(R.string.build_progress));
		    	dialog.show();
		    }

		    @Override
		    protected void onProgressUpdate(Integer... progress) {
		    	dialog.setProgress(progress[0]);
		    }
		    
		    @Override
		    protected Boolean doInBackground(Integer... params) {
		        try {
		        	if(params==null) return false;
		        	
		        	class ProgressUpdate implements Runnable{
	        			@Override
	        			public void run() {
	        				// Runs on the UI thread via runOnUiThread and forwards the current
	        				// progress value to onProgressUpdate.
	        				publishProgress(progress);
	        			}			        		
		        	}
		        	ProgressUpdate pu=new ProgressUpdate();
		        	// Each pass sleeps before checking again, so the dialog closes up to 500 ms
		        	// after the page reports 100; the loop ends only at 100 or more.
		        	while(progress<100){
		        		Thread.sleep(params[0]);
		                activity.runOnUiThread(pu);
		            }
		        }catch (Exception e) {
		        	Log.e("MainActivityLoadProgress", e.getMessage());
		            return false;
		        }
		        return true;
		    }

		    @Override
		    protected void onPostExecute(final Boolean success) {
		        try {
					if (dialog.isShowing()) {
					    dialog.dismiss();
					}
				} catch (IllegalArgumentException e) {
				}
		        
		        
		    }
		}.execute(500);
	}
	
	/**
	 * GPSFormat.getType maps the format name to the file type whose path TrackFilesCfg returns.
	 */
	private String trackFileName(String folder, String ms, String gps_format) {
		long time = Long.parseLong(ms);
		GPSFormat f = GPSFormat.valueOf(gps_format);
		
		TrackFilesCfg cfg = new TrackFilesCfg(folder, time);
		return cfg.getFileName(f.getType()); 
	}

	/**
	 * Resolves the track's NMEA file path from folder and start time.
	 */
	private String nmeaFileName(String folder, String ms, String gps_format) {
		long time = Long.parseLong(ms);
		TrackFilesCfg cfg = new TrackFilesCfg(folder, time);
		
		return cfg.getFileName(TrackFileType.nmea); 
	}
	
	private String reportFileName(String folder, String ms) {
		long time = Long.parseLong(ms);
		TrackFilesCfg cfg = new TrackFilesCfg(folder, time);
		return cfg.getFileName(TrackFileType.report);
	}
	
	/**
	 * Builds the share zip. Only favicon.ico is copied from the bundled blank archive; the rest
	 * comes from the report resources, the report HTML, and the track and NMEA files when they
	 * exist.
	 */
	private void prepareZip(String zipFile, String folder, String ms, String gps_format, String appVersion) throws Exception {
		
		ZipInputStream blank = new ZipInputStream(Resources.repors_arch.getInputStream());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		
		ZipEntry e = null;
		while ((e = blank.getNextEntry()) != null) {
			if("favicon.ico".equals(e.getName())){
				out.putNextEntry(e);
				if (!e.isDirectory()) {
					CopyUtils.copy(blank, out);
				}
				out.closeEntry();
			}
        }
		
		// добавляем файлы отчета
		TrackFilesCfg cfg = new TrackFilesCfg(folder, 0);
		String resources = SubFolder.reports.extendPath(cfg.getHome()) + File.separator + "resources";
		
		// appendZipEntry keeps the last path segment under the given parent. Without appVersion
		// the folder is stored as resources/… in the zip; with appVersion 61, say, the folder
		// resources/v61 is stored as resources/v61/….
		if( appVersion!=null) {
			// добавляем ресурсы указанной версии в папку resources
			appendZipEntry(out, resources+"/v"+appVersion, "resources");
		} else {
			// добавляем ресурсы из папки reports
			appendZipEntry(out, resources, "");				
		}
		
		String reportFile = reportFileName(folder, ms);
		// The report file is required here: if it is missing, FileInputStream throws and the zip
		// is not finished.
		appendZipEntry(out, reportFile, "");
	
		String trackFile = trackFileName(folder, ms, gps_format);
		// The track and NMEA files are optional and are only added when present on disk.
		if(new File(trackFile).exists()) {
			appendZipEntry(out, trackFile, "");
		}
		
		String nmeaFile = nmeaFileName(folder, ms, gps_format);
		if(new File(nmeaFile).exists()) {
			appendZipEntry(out, nmeaFile, "");
		}
		
		blank.close();
		out.close();		
	}	
	
	/**
	 * The entry name is the text after the last "/" of fromFile, prefixed by the parent when one
	 * is given. A directory recurses with its own entry name as the new parent, so /a/res holding
	 * img/x.png under parent "" yields res/img/x.png. Only files get entries; directories get none
	 * of their own.
	 */
	private void appendZipEntry(ZipOutputStream out, String fromFile, String parrentDirectoryName) throws Exception {
		String zipEntryName = fromFile.substring(fromFile.lastIndexOf("/") + 1);
		if(parrentDirectoryName!=null && ! parrentDirectoryName.isEmpty()) {
			zipEntryName = parrentDirectoryName+"/"+zipEntryName;
		}
		
		File file = new File(fromFile);
		if(file.isDirectory()) {
			for(File f : file.listFiles()) {
				appendZipEntry(out, f.getAbsolutePath(),zipEntryName);
			}
		} else {
			ZipEntry e = new ZipEntry(zipEntryName);
			FileInputStream is = new FileInputStream(fromFile);
			try {
				out.putNextEntry(e);
				CopyUtils.copy(is, out);
			} finally {
				is.close();
			}
	        out.closeEntry();
		}
	}	
	
	/**
	 * Starts the send without a chooser and without its own handler, so a failure to start reaches
	 * the caller; sendZipFile's catch turns that into a toast.
	 */
	private void sendFile(String file, String contentType, String title) {
		Intent intent = prepareSendIntent(new File(file), contentType, title);
		activity.startActivity(intent);
	}
	
	
	/**
	 * The drawing cache is copied into a new bitmap before caching is turned off, so the image
	 * outlives the cache. It is then written as JPEG at quality 90.
	 */
	private void makeScreenShot(File imageFile)throws Exception {
		View view = activity.view;
		view.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);

		OutputStream fout = new FileOutputStream(imageFile);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
		} finally {
			fout.close();
		}
	}

	private Intent prepareSendIntent(File file, String contentType, String title) {
		String fname = file.getAbsolutePath();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_TEXT,title);
		intent.putExtra(Intent.EXTRA_TITLE,title);
		intent.putExtra(Intent.EXTRA_SUBJECT, fname.substring(fname.lastIndexOf("/") + 1));
		intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file));
		intent.setType(contentType);
		
		return intent;
	}
	
	private String getHumanDate(String ms) {
		// ms must be epoch milliseconds as decimal text; anything else throws
		// NumberFormatException.
		Long time = Long.parseLong(ms);
		return humanDateFormat.format(new Date(time));
	}

}
