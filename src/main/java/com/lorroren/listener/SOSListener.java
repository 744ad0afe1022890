/*
 * Turns an incoming SOS message, passed as an intent extra, into an alert: coordinates are parsed
 * from the body, a notification that opens a map at that point is built, and depending on settings
 * it is posted at once, posted after handing the intent to a text-to-speech service, or posted
 * only after an app voice signal finishes on its own thread. Nothing happens unless sos_wait_sms
 * is true, the body extra is present and coordinates can be extracted.
 */
package com.lorroren.listener;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import com.lorroren.R;
import com.lorroren.activity.settings.GPSSettingsActivity;
import com.lorroren.activity.settings.SMSRecipientsActivity;
import com.lorroren.cfg.Setting;
import com.lorroren.service.SOSPlayTTSService;
import com.lorroren.service.processors.VibateServiceProcessor;
import com.lorroren.service.processors.VoiceServiceProcessor;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

public class SOSListener extends BroadcastReceiver {

	// intent extra part
	static public String SOS  = SOSListener.class.getName() + ".SOS";
    static public String body = "body";
    
    private static final DateFormat format = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	private volatile TextToSpeech textToSpeech;
	
	@Override
    public void onReceive(Context context, Intent sosIntent){
    	SharedPreferences prefs = Setting.getSharedPreferences(context);
    	Boolean listen = Setting.sos_wait_sms.read(prefs, context);
    	// wait for location
		if (listen != null && listen){
	    	String bodyText = sosIntent.getStringExtra(body);
	    	// 1 extract location
	    	if (bodyText != null){
	    		final Location location = SMSRecipientsActivity.sosCordinates(bodyText);
	    		if (location != null){
	    			final Notification notification = buildNotification(context, sosIntent, location); 
					// 2 signal visual
			    	Boolean voice = Setting.sos_sms_voice.read(prefs, context);
			    	// Unless voice is explicitly enabled, only the visual notification is posted.
			    	if (voice == null || !voice){
			    		notifySOS(context, notification);
			    		return;
			    	}
					// 3 voice
			    	Boolean sp_appvoice = Setting.sp_use_appvoice.read(prefs, context);
			    	// sp_use_appvoice set to true selects the app's own voice signal; null or
			    	// false selects the TTS service.
			    	boolean tts = sp_appvoice != null && sp_appvoice? false: true;
					if (tts){
						// The same intent is redirected to the TTS service through its action and
						// explicit component, so the service receives the original body extra.
						sosIntent.setAction(SOSPlayTTSService.sosAction);
				        context.startService(sosIntent.setComponent(new ComponentName(context.getPackageName(), SOSPlayTTSService.class.getName())));
						// In this path the notification is posted right after the service is
						// started, not after the speech ends.
						notifySOS(context, notification);
					}else{
				        final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				        // A new thread is created for each message; the overridden setFinished
				        // stops its looper and only then posts the notification, so here the
				        // visual alert follows the voice signal.
				        final VoiceServiceProcessor.VoiceProcessingThread thread = new VoiceServiceProcessor.VoiceProcessingThread("SOSVoiceThread", am);
				        thread.post(new VoiceServiceProcessor.VoiceSignal(thread, context, null, VoiceServiceProcessor.sp_sos, true){
				        	@Override
				        	protected void setFinished(long when) {
				        		super.setFinished(when);
				        		thread.stopLooper();
				        		notifySOS(context, notification);
				        	}
				        });
					}
			    }
			}
    	}
	}
    
	void notifySOS(Context context, Notification notification) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Because the id is always 0, a newer SOS notification replaces the shown one instead of
    	// stacking beside it.
    	manager.notify(0, notification);
	}
    
    /**
     * The body is read as a sender followed by a bracketed part: text before the first '[' is the
     * sender and the rest, '[' included, is the message, so "+100[abc]" gives "+100" and "[abc]".
     */
    private Notification buildNotification(Context context, Intent sosIntent, Location location) {
    	String smsBody = sosIntent.getStringExtra(body);
    	int i = smsBody.indexOf('[');
    	String from = smsBody.substring(0, i);
    	String body = smsBody.substring(i);

    	String fromName = from;
    	// When contacts cannot be read, the raw number stays as the displayed name.
    	try{
			fromName = SMSRecipientsActivity.nameByNumber(from, context);
		}catch(SecurityException e){
			// no access to contacts
		}
    	
    	String text = SMSRecipientsActivity.humanText(body);

    	// %3A and %2B are the URL encodings of ':' and '+', so the title survives inside a URI;
    	// the number is appended only when a contact name replaced it.
    	String mapTitle = "SOS%3A" + fromName.replace("+", "%2B");
    	if (!fromName.equals(from)){
    		mapTitle = mapTitle + " " + from.replace("+", "%2B");
    	}
    	double latitude = location.getLatitude();
    	double longitude = location.getLongitude();
		Intent intent = GPSSettingsActivity.createOpenIntent(latitude, longitude, mapTitle);

		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
		DecimalFormat longitudeFormat = new DecimalFormat(context.getResources().getString(R.string.longitude_pattern));
		DecimalFormat latitudeFormat = new DecimalFormat(context.getResources().getString(R.string.latitude_pattern));
		String data = new StringBuilder().append(latitudeFormat.format(latitude)).append(";").append(longitudeFormat.format(longitude)).toString();
		// The title shows the time of receipt, not of sending, followed by latitude;longitude in
		// the app's string patterns.
		String title = new StringBuilder().append("SOS ").append(format.format(new Date())).append(" ").append(data).toString();
		
		String contentText = new StringBuilder().append(fromName).append(": ").append(text).toString(); 
		Notification notification = new Notification.Builder(context).setContentTitle(title).setContentText(contentText)
				.setSmallIcon(R.drawable.sos).setContentIntent(pIntent).setWhen(System.currentTimeMillis()).getNotification();
		SharedPreferences prefs = Setting.getSharedPreferences(context);
		// Defaults start with lights only; vibration and sound each then get either the custom SOS
		// setting or the system default, never both.
		notification.defaults = Notification.DEFAULT_LIGHTS;
		Boolean vibrate = Setting.sos_sms_vibrate.read(prefs, context);
		if (vibrate != null && vibrate){
			notification.vibrate = VibateServiceProcessor.SignalPattern.sos;
		}else{
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		Boolean beep = Setting.sos_sms_beep.read(prefs, context);
		if (beep != null && beep){
			notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
			notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sos);
		}else{
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		return notification;
	}
}
