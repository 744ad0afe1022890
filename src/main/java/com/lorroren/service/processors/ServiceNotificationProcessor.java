/*
 * Keeps the service's ongoing notification text in step with the track: countdown and/or GPS while
 * starting, GPS or idle after the start signal, and activated once stopped. Each update rebuilds
 * the notification and posts it under the same notificationId, replacing the previous one.
 */
package com.lorroren.service.processors;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.lorroren.R;
import com.lorroren.cfg.Setting;
import com.lorroren.location.stats.TrackInfo;
import com.lorroren.service.LorroRenService;
import com.lorroren.service.LorroRenServiceProcessor;

public class ServiceNotificationProcessor extends LorroRenServiceProcessor {
	/**
	 * Derived from the class name's hash, so it is the same on every run; every post uses it.
	 */
	public final static int notificationId = ServiceNotificationProcessor.class.getSimpleName().hashCode();
	
	public ServiceNotificationProcessor(LorroRenService service, int hashCode) {
		super(service, hashCode);
	}

	@Override
	public void onStartTrack(TrackInfo track, Bundle cfg) {
		boolean use_gps = Setting.gps_enabled.read(cfg, service),
				use_sp = Setting.sp_enabled.read(cfg, service);
		// The countdown text is shown only while the start time read from state_start_opened is
		// still ahead.
		use_sp = use_sp && Setting.state_start_opened.read(cfg, service) > System.currentTimeMillis();
				
        if (use_gps) {
        	updateNotification(use_sp ? R.string.service_countdown_gps : R.string.service_gps);
        } else {
        	updateNotification(use_sp ? R.string.service_countdown : R.string.service_notng);
        }
	}

	@Override 
	public void onStartSignal(TrackInfo track, Bundle cfg) {
		boolean use_gps = Setting.gps_enabled.read(cfg, service);
        updateNotification(use_gps ? R.string.service_gps : R.string.service_notng);
	}

	@Override
	public void onTrackStop(TrackInfo track, Bundle cfg) {
        updateNotification(R.string.service_activated);
	}

	/**
	 * Builds the activated-state notification without posting it.
	 */
	public Notification buildNotification() {
		return buildNotification(R.string.service_activated);
	}
	
	private Notification buildNotification(int contentRes) {
        Context context = service.getApplicationContext();
        Resources res = context.getResources();

        PackageManager manager = service.getPackageManager();
        // Tapping the notification opens the app's launch intent through a PendingIntent with
        // request code 0 and no flags.
        Intent intent = manager.getLaunchIntentForPackage(service.getPackageName());

        Notification notification = new Notification.Builder(service)
                .setContentTitle(res.getString(R.string.app_name))
                .setContentText(res.getString(contentRes))
                .setSmallIcon(R.drawable.notify)
                .setContentIntent(PendingIntent.getActivity(service, 0, intent, 0))
                .setWhen(System.currentTimeMillis())
                .getNotification();
        
        // Marks the notification as belonging to a foreground service.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
	}
	
	private void updateNotification(int contentRes) {
		Notification n = buildNotification(contentRes);
		NotificationManager mNotificationManager = 
				(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationId, n);
	}
	
}
