/*
 * Deprecated foreground service that, once started, holds a partial wake lock and keeps two
 * broadcast receivers registered until destroyed: one for incoming SMS and one for the
 * SOSListener.SOS action. The legacy onStart and onStartCommand both go through startService.
 */
package com.lorroren.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Telephony;

import com.lorroren.R;
import com.lorroren.activity.settings.SOSSettingsActivity;
import com.lorroren.listener.SMSListener;
import com.lorroren.listener.SOSListener;

@Deprecated
public class SOSListenService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private SMSListener sms_listener = new SMSListener();
    private SOSListener sos_listener = new SOSListener();

    private PowerManager.WakeLock wakeLock;

    public void onStart(Intent intent, int startId) {
        startService(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService(intent, startId);

        // START_REDELIVER_INTENT makes the system recreate the service after it is killed and
        // deliver the last intent again.
        return START_REDELIVER_INTENT;
    }

    private void startService(Intent intent, int startId) {
        Notification notification = this.serviceNotification();

        // Foreground is entered on every start with an id from the class name's hash, so repeated
        // starts reuse one notification.
        super.startForeground(this.getClass().getName().hashCode(), notification);
        // Already started: the lock is held and the receivers are registered.
        if (this.wakeLock != null) return;

        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        this.wakeLock.acquire();

        registerReceiver(this, sms_listener, Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        registerReceiver(this, sos_listener, SOSListener.SOS);
    }

    @Override
    public void onDestroy() {
        // Gives back the receivers and wake lock taken by startService.
        unregisterReceiver(this, this.sms_listener);
        unregisterReceiver(this, this.sos_listener);

        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }

        super.onDestroy();
    }


    /**
     * Tapping the notification opens SOSSettingsActivity; FLAG_FOREGROUND_SERVICE is set on it
     * explicitly.
     */
    private Notification serviceNotification() {

        this.getApplicationContext().getResources();
        Intent intent = new Intent(this.getApplicationContext(), SOSSettingsActivity.class);

        Notification n = new Notification.Builder(this)
                .setContentTitle("Waiting for SOS signals")
                .setContentText("waits for SMS notifications of SOS signals")
                .setSmallIcon(R.drawable.notify)
                .setContentIntent(PendingIntent.getActivity(getBaseContext(), 0, intent, 0))
                .setWhen(System.currentTimeMillis()).getNotification();

        n.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        return n;
    }

    /**
     * Builds one filter with every given action and registers the receiver for it; with no actions
     * the filter matches no broadcast.
     */
    public static IntentFilter registerReceiver(Context c, BroadcastReceiver receiver, String... actions) {
        IntentFilter iF = new IntentFilter();
        for (String action : actions)
            iF.addAction(action);

        c.registerReceiver(receiver, iF);

        return iF;
    }

    public static void unregisterReceiver(Context c, BroadcastReceiver receiver) {
        c.unregisterReceiver(receiver);
    }

}
