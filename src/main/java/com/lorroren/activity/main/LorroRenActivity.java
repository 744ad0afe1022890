/*
 * Main screen that binds to the tracking service, hosts a WebView and hands the screen to one of
 * four controllers chosen from the service state and the start-procedure setting. The service
 * connection is opened in onCreate; once it connects, the activity registers itself as listener
 * and builds the first controller. Service events go to the current controller, and track or
 * signal starts also rebuild it. A track stop opens a report screen and resets the stored launch
 * state. The activity also serves the options menu, sends SOS text messages, shows alert dialogs
 * and holds a screen wake lock on the controller's request.
 */
package com.lorroren.activity.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.lorroren.R;
import com.lorroren.LorroRen;
import com.lorroren.activity.report.ReportActivity;
import com.lorroren.activity.report.ReportsListActivity;
import com.lorroren.activity.settings.GPSSettingsActivity;
import com.lorroren.activity.settings.SMSRecipientsActivity;
import com.lorroren.activity.settings.SOSSettingsActivity;
import com.lorroren.activity.settings.StartSettingsActivity;
import com.lorroren.cfg.IGSystem;
import com.lorroren.cfg.Setting;
import com.lorroren.io.TrackFileType;
import com.lorroren.io.TrackFilesCfg;
import com.lorroren.location.stats.TrackInfo;
import com.lorroren.service.LorroRenService;
import com.lorroren.service.LorroRenServiceBinder;
import com.lorroren.service.LorroRenServiceInterface;
import com.lorroren.service.LorroRenServiceListener;

import java.text.MessageFormat;
import java.util.Set;

/**
 * @see LorroRenService
 */
public class LorroRenActivity extends Activity implements LorroRenServiceListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/*-------------------------------------
	 * 
	 *   constants
	 *   
	 ------------------------------------- */
	
	private static final int SETTINGS_CHANGED = R.id.menu_start_config;
    /**
     * Both codes come from the identity hash of class objects, so within one process they only
     * need to differ from each other and from SETTINGS_CHANGED; onActivityResult compares them by
     * equality.
     */
    private static final int REPORT_REQUEST = ReportActivity.class.hashCode();
    private static final int REPORTS_LIST_REQUEST = LorroRenActivity.class.hashCode();
    
    /*-------------------------------------
	 * 
	 *   data
	 *   
	 ------------------------------------- */
    /** screen lock */
    private volatile PowerManager.WakeLock screenLock;
    /** currently opened GPS alert dialog */
	private volatile AlertDialog openedGPSAlert;
    /** main view */
    protected WebView view;
    
    /** controller */
    private volatile Controller<?> controller;
    /** service settings */
    protected volatile Bundle activeSettings;
    /** service */
    protected volatile LorroRenServiceInterface service;
	/**
	 * Binding callbacks that fill service and activeSettings; until onServiceConnected runs, no
	 * service-driven controller exists.
	 */
	private ServiceConnection sc = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        	// The binder is assumed to be the service's own LorroRenServiceBinder; another binder
        	// type would make this cast throw.
        	service = ((LorroRenServiceBinder) binder).getInterface();
        	service.addListener(LorroRenActivity.this);
            // When the service returns no settings, the current stored preferences are packed into
            // a bundle instead, so setupController always receives a non-null bundle here.
            activeSettings = service.getServiceSettings();
            setupController( activeSettings == null ? Setting.settings2Bundle() : activeSettings);
        }
        
        @Override public void onServiceDisconnected(ComponentName name) {
        	// The listener is removed through the old reference before that reference is dropped.
        	service.removeListener(LorroRenActivity.this);
        	service = null; //the service has already closed
    }};
    
    /*---------------------------------------
	 * 
	 *   get / set
	 *   
	 --------------------------------------- */
    
	/**
	 * @return service
	 */
	public LorroRenServiceInterface getServiceInterface() {
	    // Null before the connection completes and after an unexpected disconnect.
	    return service;
	}
    
	/*---------------------------------------
	 * 
	 *   overrided methods
	 *   
	 --------------------------------------- */
	
	/**
     * recreate the controller on settings changes
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //if the service is not active and the start procedure setting was changed, then recreate the view
        if ( Setting.sp_enabled.name().equals(key) && (service == null || !service.isActive()) ) {
            // Only a change to sp_enabled matters, and only while no active service drives the
            // screen; while a track runs, the controller follows the service's settings instead.
            setupController(Setting.settings2Bundle());
        }
    }
    
	@Override public void onStartTrack(TrackInfo track, Bundle settings) {
		// The current controller sees the event first, then setupController posts the creation of
		// a new one built from the event's settings.
		if (controller != null) controller.onStartTrack(track, settings);
		setupController(settings);
	}
    
	@Override public void onStartSignal(TrackInfo track, Bundle settings) {
		if (controller != null) controller.onStartSignal(track, settings);
		setupController(settings);
	}
    
	@Override public void onTrackChange(TrackInfo track, Bundle settings) {
		// Change events only update the existing controller; no rebuild happens.
		if (controller != null) controller.onTrackChange(track, settings);
	}
    
	@Override public void onStartSignalChange(TrackInfo track, Bundle settings) {
		if (controller != null) controller.onStartSignalChange(track, settings);
	}
    
	@Override public void onTrackStop(TrackInfo track, Bundle settings) {
		if (controller != null) controller.onTrackStop(track, settings);
		// The report screen opens only when the track's stats are actual; its file name comes from
		// the files folder and the launch time stored in the event's settings.
		if (track.getStats().isActual()) {
    		final TrackFilesCfg files = new TrackFilesCfg(Setting.gps_files_folder.read(settings, this), Setting.state_launched.read(settings, this).longValue());
    		final Intent main = new Intent(this, ReportActivity.class);
    		main.putExtra(ReportActivity.REPORT_FILE, files.getFileName(TrackFileType.report));
    		startActivityForResult(main, REPORT_REQUEST);
		}
		// Zeroing the launch and start-opened times and dropping activeSettings makes the rebuilt
		// controller use the stored preferences rather than the finished track's settings.
		Setting.state_launched.write(0L);
    	Setting.state_start_opened.write(0L);
        activeSettings = null;
        setupController(Setting.settings2Bundle());
	}

	/*-------------------------------------------------
	 *
	 *             Context methods
	 *
	 ------------------------------------------------- */
    
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pro builds use a layout without the ad view; other builds load an ad into it.
        if (LorroRen.isPro()) {
            setContentView(R.layout.main_pro);
        }
        else {
            setContentView(R.layout.main);
            final AdView adView = findViewById(R.id.adView);
            adView.loadAd(LorroRen.buildAdRequest());
        }
        view = findViewById(R.id.webview);
        final WebSettings stgs = view.getSettings();
        stgs.setRenderPriority(WebSettings.RenderPriority.HIGH);
        stgs.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript and file and content access are enabled so the controllers' pages can run
        // scripts and load local files.
        stgs.setJavaScriptEnabled(true);
        stgs.setAllowFileAccess(true);
        stgs.setUseWideViewPort(false);
        stgs.setSupportZoom(false);
        stgs.setBuiltInZoomControls(false);
        // setAllowFileAccessFromFileURLs exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            stgs.setAllowFileAccessFromFileURLs(true);
        }
        stgs.setAllowContentAccess(true);
        // The controller is created later, in onServiceConnected or on a preference change, not
        // here.
        LorroRenService.connectToService(this, sc);
        Setting.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Not reference counted, so a single release undoes any number of acquires;
        // setKeepScreenOn also checks isHeld before each call.
        screenLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getName() + ".screen");
        screenLock.setReferenceCounted(false);
    }
    
    @SuppressLint("Wakelock") 
    @Override protected void onDestroy() {
    	// The wake lock is released first so the screen is not left forced on after the activity
    	// goes away.
    	if (screenLock.isHeld()) screenLock.release();
        Setting.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (controller != null) controller.onDeactivate();
        // Unbinding does not call onServiceDisconnected, so the listener is removed here.
        if (service != null) service.removeListener(this);
        LorroRenService.disconnectFromService(this, sc);
        super.onDestroy();
    }
    
    @Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	// The controller gets the first chance at each key; unconsumed keys fall back to the
    	// default handling.
    	if (controller != null && controller.onKeyDown(keyCode, event)){
    		return true;
    	}
    	else {
    		return super.onKeyDown(keyCode, event);
    	}
    }

    /**
     * Posting to the WebView runs the choice on the UI thread, and it relies on view having been
     * set in onCreate. Example: service active, sp_enabled true and start_opened equal to now plus
     * 60000 ms gives ActiveSPController; once that moment has passed, the same inputs give
     * ActiveController. With no service or an inactive one, sp_enabled alone picks
     * InitialSPController or InitialController.
     */
    protected void setupController(final Bundle startSettings){
    	view.post(new Runnable() {
			@Override public void run() {
				final boolean start_procedure = Setting.sp_enabled.read(startSettings).booleanValue();
				if (service == null || !service.isActive()){
					if (start_procedure) {
						controller = new InitialSPController(LorroRenActivity.this, startSettings);
						controller.activate();
					}
					else {
						controller = new InitialController(LorroRenActivity.this, startSettings);
						controller.activate();
					}
				}
				else {
					// start_opened is a millisecond timestamp, and a zero value, as written after
					// a track stop, never exceeds now.
					final long start_opened = Setting.state_start_opened.read(startSettings).longValue();
					final long now = System.currentTimeMillis();
					if (start_procedure && start_opened>now) {
						controller = new ActiveSPController(LorroRenActivity.this, startSettings);
						controller.activate();
					}
					else {
						controller = new ActiveController(LorroRenActivity.this, startSettings);
						controller.activate();
					}
				}
			}
    	});
    }
    
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
	    getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All three settings screens share SETTINGS_CHANGED, so returning from any of them while a
		// track is active shows this toast.
		if (SETTINGS_CHANGED == requestCode && service != null && service.isActive()) {
			Toast.makeText(this,getResources().getString(R.string.dialog_settings_change), Toast.LENGTH_SHORT).show();
		}
		// Returning from the report screen makes the current controller lay out its view again.
		if (REPORT_REQUEST==requestCode && controller != null) {
		    controller.layout();
		}
	}
	
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
	    final boolean result;
		switch (item.getItemId()) {
			case R.id.menu_description:
				final Intent desc_intent = new Intent(Intent.ACTION_VIEW);
				desc_intent.setData(Uri.parse(LorroRen.getSiteURL()));
	            startActivity(desc_intent);
			    result = true;
			    break;    
			case R.id.menu_contact:
				// A mailto intent wrapped in a chooser; with no mail app on the device the
				// exception is caught and a toast is shown instead.
				final Intent contact_intent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", LorroRen.getContactEmail(), null));
				final Resources r = getResources();
				try{
					startActivity(Intent.createChooser(contact_intent, r.getString(R.string.dialog_send_email)));
				}
				catch(ActivityNotFoundException e){
					Toast.makeText(this, r.getString(R.string.dialog_no_email_client), Toast.LENGTH_SHORT).show();
				}
                result = true;
                break;
			case R.id.menu_start_config:
			    showStartSettings();
                result = true;
                break;
			case R.id.menu_gps_config:
			    showGPSSettings();
                result = true;
                break;
			case R.id.menu_view_reports:
		        // The result code for the reports list is not handled in onActivityResult.
		        startActivityForResult(new Intent(this, ReportsListActivity.class), REPORTS_LIST_REQUEST);
		        result = true;
		        break;
			case R.id.menu_sos_config:
				showSOSSettings();
				result = true;
				break;
			default:
			    result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/** Send SOS message */
	public void sendSOS() {
		// A null prefix leads to the dialog about GPS being disabled for SOS instead of sending
		// anything.
		final String prefix = SMSRecipientsActivity.getSMSPrefix(getApplicationContext());
		if (prefix == null) {
		    showNoGpsSOSDialog();
		}
		else {
			// The text is the recipients screen's prefix followed by the stored sos_sms_append
			// value.
			final String message = prefix + Setting.sos_sms_append.read(this);
			final SmsManager sms = SmsManager.getDefault();
			final String [] numbers = SMSRecipientsActivity.getReceipentNumbers(this);
			// With no stored numbers, a dialog offers to open the recipients screen.
			if (numbers.length == 0) {
				showNoSOSRecepientsDialog();
			}
			else {
				for (String number : numbers) {
					// One message per number, with no sent or delivery intents, so the toast below
					// reports how many were handed to SmsManager, not how many arrived.
					sms.sendTextMessage(number, null, message, null, null);
				}
				String msg = getApplicationContext().getResources().getString(R.string.dialog_sos_sent);
				// The recipient count fills the first argument of the resource string, for example
				// 3 for three numbers.
				msg = MessageFormat.format(msg, numbers.length);
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
     * Do not let screen sleep if appropriate
     */
	@SuppressLint("Wakelock") 
	protected synchronized void setKeepScreenOn(final boolean keepScreenOn){
        // Synchronized and guarded by isHeld, so repeated calls with the same flag change nothing.
        if (keepScreenOn) {
            if (!screenLock.isHeld()) {
                screenLock.acquire();
            }
        } else {
            if (screenLock.isHeld()) {
                screenLock.release();
            }
        }
    }

	/*------------------------------------------------
	 * 
	 *          Dialogs
	 * 
	 ------------------------------------------------ */
	
	private void showStartSettings() {
		final Intent i = new Intent(this, StartSettingsActivity.class);
		startActivityForResult(i, SETTINGS_CHANGED);
	}
	
	private void showGPSSettings() {
		final Intent i = new Intent(this, GPSSettingsActivity.class);
		startActivityForResult(i, SETTINGS_CHANGED);
	}
	
	private void showSOSSettings() {
		final Intent i = new Intent(this, SOSSettingsActivity.class);
		startActivityForResult(i, SETTINGS_CHANGED);
	}
	
	private void showNoSOSRecepientsDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Resources res = getApplicationContext().getResources();
	       builder.setMessage(res.getString(R.string.dialog_no_recipients))
	              .setCancelable(false)
	              .setPositiveButton(res.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
	                  @Override public void onClick(final DialogInterface dialog, final int id) {
	                       dialog.dismiss();
	                       startActivity(new Intent(LorroRenActivity.this, SMSRecipientsActivity.class));
	                  }
	              })
	              .setNegativeButton(res.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
	                   @Override public void onClick(final DialogInterface dialog, final int id) {
	                        dialog.cancel();
	                   }
	              });
	       openDialog(builder, false);
	}
	
	/** Dialog - suggestion to enable GPS */
	protected void showNoGpsDialog() {
		// openedGPSAlert keeps at most one GPS dialog open; both buttons clear it so a later call
		// can show the dialog again.
		if (openedGPSAlert == null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		       final Resources res = getApplicationContext().getResources();
		       builder.setMessage(res.getString(R.string.dialog_gpsdisabled))
		              .setCancelable(false)
		              .setPositiveButton(res.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
		                  @Override public void onClick(final DialogInterface dialog, final int id) {
		                       dialog.dismiss();
		                       openedGPSAlert = null;
		                       // Opens the system location settings through their action string.
		                       startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
		                  }
		              })
		              .setNegativeButton(res.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
		                   @Override public void onClick(final DialogInterface dialog, final int id) {
		                        dialog.cancel();
		                        openedGPSAlert = null;
		                   }
		              });
		       openDialog(builder, true);
		}
	}
	
	/** Dialog - suggestion to enable GPS for SOS SMS */
	protected void showNoGpsSOSDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Resources res = getApplicationContext().getResources();
		builder.setMessage(res.getString(R.string.dialog_gpsdisabled4sos))
		              .setCancelable(false)
		              .setPositiveButton(res.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
		                  @Override public void onClick(final DialogInterface dialog, final int id) {
		                       dialog.dismiss();
		                       openedGPSAlert = null;
		                       startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
		                  }
		              })
		              .setNegativeButton(res.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
		                   @Override public void onClick(final DialogInterface dialog, final int id) {
		                        dialog.cancel();
		                        openedGPSAlert = null;
		                   }
		              });
		openDialog(builder, false);
	}
	
	/**
	 * Creates and shows the dialog on the UI thread
	 */
	private void openDialog(final AlertDialog.Builder builder, final boolean isGps) {
		// Dialogs are built and shown on the UI thread; BadTokenException is swallowed because the
		// activity's window may already be gone.
		try{
			runOnUiThread(new Runnable(){
				@Override public void run() {
					try{
						final AlertDialog alert = builder.create();
						// Only GPS dialogs are recorded, which is what the duplicate check in
						// showNoGpsDialog reads.
						if (isGps) openedGPSAlert = alert;
						alert.show();
					}
					catch (WindowManager.BadTokenException e){
						//the activity may already be finished
					}
				}
			});
		}
		catch (WindowManager.BadTokenException e){
			//the activity may already be finished
		}
	}
	
	protected void showWrongIGSDialog(final IGSystem selected, final Set<IGSystem> found) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Resources res = getApplicationContext().getResources();
		final StringBuilder aval = new StringBuilder();
			// Joins the found systems' descriptions with commas; for two systems A and B the
			// result is "A,B", the first entry added without a leading comma.
			for(final IGSystem i : found){
				aval.append(aval.toString().isEmpty() ? i.getDescrition() : "," + i.getDescrition());
			}
		// The selected system's description and the joined list fill the resource string's two
		// arguments.
		final String message = res.getString(R.string.dialog_wrong_igsystem, selected.getDescrition(), aval.toString());
		builder.setMessage(message)
	           .setCancelable(false)
	           .setPositiveButton(res.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
	               @Override public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.dismiss();
	                    openedGPSAlert = null;
	                    // Yes opens the GPS settings screen, where a different system can be
	                    // selected.
	                    startActivity(new Intent(LorroRenActivity.this, GPSSettingsActivity.class));
	               }
	           })
	           .setNegativeButton(res.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
	                @Override public void onClick(final DialogInterface dialog, final int id) {
	                     dialog.cancel();
	                     openedGPSAlert = null;
	                }
	           });
	    openDialog(builder, false);
	}
	
}
