/*
 * Runs track recording as a foreground service that clients bind to. start, stop and
 * updateStartSignal post ServiceMsg messages to a ProcessingThread; handleMessage dispatches them
 * to handlers that create the TrackInfo and LocationSource, stop listening, or move the start
 * signal. Each location from the source updates info and is fanned out to the processors built in
 * onCreate and to registered listeners. A partial wake lock is held from onCreate until onDestroy,
 * and the service stops itself once no client is bound and no track is active.
 */
package com.lorroren.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.lorroren.LorroRen;
import com.lorroren.cfg.Setting;
import com.lorroren.cfg.SpeedUnit;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.LocationGPSListener;
import com.lorroren.location.source.LocationSource;
import com.lorroren.location.stats.TrackInfo;
import com.lorroren.service.processors.BeepServiceProcessor;
import com.lorroren.service.processors.GPSWritersProcessor;
import com.lorroren.service.processors.ServiceNotificationProcessor;
import com.lorroren.service.processors.TTSServiceProcessor;
import com.lorroren.service.processors.VibateServiceProcessor;
import com.lorroren.service.processors.VoiceServiceProcessor;
import com.lorroren.signal.ProcessingThread;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LorroRenService extends Service implements LocationGPSListener, LorroRenServiceInterface, Handler.Callback {

    private static final String tag = LorroRenService.class.getSimpleName();

    /**
     * msg.what carries the ordinal, so reordering these constants changes which handler a message
     * reaches.
     */
    enum ServiceMsg {
        start, stop, updateStartMoment
    }

    private LorroRenServiceBinder binder = new LorroRenServiceBinder(this);

    private StartSignalNotifier startNotifier = new StartSignalNotifier();

    /**
     * True between a handled start and stop; onUnbind checks it before stopping the service.
     */
    private volatile boolean active;
    private volatile int bound;
    private volatile TrackInfo info;

    private PowerManager.WakeLock wakeLock;

    /**
     * Bundle from the last start message; passed to every listener and changed by the start-moment
     * update.
     */
    private volatile Bundle settings;
    private volatile LocationSource locationSource;

    private ProcessingThread serviceThread;

    /**
     * Weak keys let a listener nothing else references drop out without removeListener; the value
     * is its registration time. Iterating the synchronized map still needs its lock.
     */
    private volatile Map<LorroRenServiceListener, Long> listeners = Collections.synchronizedMap(new WeakHashMap<LorroRenServiceListener, Long>());
    /**
     * Processors are held strongly here, which keeps their weak listener entries alive.
     */
    private volatile List<LorroRenServiceProcessor> processors = new LinkedList<LorroRenServiceProcessor>();

    /**
     * Processors come first in creation order, then other listeners, each once; notifying from
     * this copy lets callbacks add or remove listeners safely.
     */
    private Set<LorroRenServiceListener> listeners4Notification() {
        LinkedHashSet<LorroRenServiceListener> result = new LinkedHashSet<LorroRenServiceListener>();

        result.addAll(this.processors);

        synchronized (this.listeners) {
            for (LorroRenServiceListener l : this.listeners.keySet()) {
                if (!result.contains(l))
                    result.add(l);
            }
        }

        return result;
    }

    public LorroRenService() {
    }

    public static boolean isRunning(Context questioner) {

        ActivityManager manager = (ActivityManager) questioner.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LorroRenService.class.getName().equals(service.service.getClassName())) {

                return true;
            }
        }

        return false;
    }

    /**
     * Starting first lets the service outlive the binding; bind flags 0 do not create the service,
     * and the result says whether the bind was accepted.
     */
    public static boolean connectToService(Activity questioner, ServiceConnection connection) {

        Intent raceIntent = new Intent(questioner, LorroRenService.class);

        if (!isRunning(questioner))
            questioner.startService(raceIntent);

        return questioner.bindService(raceIntent, connection, 0);
    }

    public static void disconnectFromService(Activity questioner, ServiceConnection connection) {

        questioner.unbindService(connection);
    }

    @Override
    public boolean handleMessage(Message msg) {

        boolean result = true;

        if (msg.what >= 0 && msg.what < ServiceMsg.values().length) {
            ServiceMsg smsg = ServiceMsg.values()[msg.what];

            switch (smsg) {
                case start:
                    this.handleStartMessage(msg);
                    break;
                case stop:
                    this.handleStopMessage(msg);
                    break;
                case updateStartMoment:
                    this.hangleUpdateStartMoment(msg);
                    break;
                default:
                    result = false;
                    break;
            }
        } else
            result = false;

        return result;
    }

    /**
     * Only queues the request; the bundle travels as message data to handleStartMessage.
     */
    @Override
    public void start(Bundle settings) {
        Message msg = Message.obtain();
        msg.what = ServiceMsg.start.ordinal();
        msg.setData(settings);

        this.serviceThread.sendMessage(msg);
    }

    @Override
    public void stop() {
        Message msg = Message.obtain();
        msg.what = ServiceMsg.stop.ordinal();

        this.serviceThread.sendMessage(msg);
    }

    @Override
    public void updateStartSignal(Bundle settings) {
        Message msg = Message.obtain();
        msg.what = ServiceMsg.updateStartMoment.ordinal();
        msg.setData(settings);

        this.serviceThread.sendMessage(msg);
    }

    @Override
    public void addListener(LorroRenServiceListener listener) {

        this.listeners.put(listener, System.currentTimeMillis());
    }

    @Override
    public void removeListener(LorroRenServiceListener listener) {

        this.listeners.remove(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        this.bound++;
        return this.binder;
    }

    @Override
    public void onRebind(Intent intent) {
        this.bound++;
    }

    /**
     * Returning true makes the system call onRebind for later clients, keeping the count in step.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        this.bound--;

        // An active track keeps the service running even with no client bound.
        if (this.bound == 0 && !this.isActive())
            this.stopSelf();

        return true;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public Bundle getServiceSettings() {
        return this.settings;
    }

    /**
     * The {@link Service} callback when service started by {@link Context#startService(Intent)}.
     * <p/>
     * Is not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    /**
     * Event of {@link Service} lifecycle.
     * <p/>
     * Sets the whole service up.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The notification processor uses hash 21, the others 1 to 5 in setup order, which is also
        // their notification order.
        int order = 1;

        ServiceNotificationProcessor np = new ServiceNotificationProcessor(this, 21);
        // The service goes foreground before anything else is set up.
        super.startForeground(ServiceNotificationProcessor.notificationId, np.buildNotification());

        this.startServiceThread();

        this.setupProcessor(np);

        this.setupProcessor(new TTSServiceProcessor(this, order++));
        this.setupProcessor(new VoiceServiceProcessor(this, order++));
        this.setupProcessor(new BeepServiceProcessor(this, order++));
        this.setupProcessor(new VibateServiceProcessor(this, order++));

        this.setupProcessor(new GPSWritersProcessor(this, order++));
    }

    /**
     * The processor constructor already registered itself, so addListener here only replaces that
     * entry.
     */
    private void setupProcessor(LorroRenServiceProcessor p) {

        this.processors.add(p);

        this.addListener(p);
    }

    @Override
    public void onDestroy() {

        // stopServiceThread also removes the foreground notification and releases the wake lock.
        this.stopServiceThread();

        for (LorroRenServiceProcessor sp : this.processors) {
            this.removeListener(sp);
        }
        this.processors.clear();

        this.listeners.clear();

        super.onDestroy();
    }


    /**
     * Reaction on {@link LocationGPSListener} contract.
     * <p/>
     * Passes the new location to {@link com.lorroren.location.stats.TrackInfo}
     * and notifies listeners about the track change.
     */
    @Override
    public void onLocationChanged(LocationGPS location) {

        // info is updated first so every listener sees the new location; a throwing listener is
        // logged and the rest are still notified.
        this.info.onLocationChanged(location);

        for (LorroRenServiceListener listener : this.listeners4Notification()) {

            try {
                listener.onTrackChange(this.info, this.settings);
            } catch (Exception e) {
                LorroRen.loge(tag, e.getMessage(), e);
            }
        }
    }

    /**
     * Acquires a wake lock and starts the {@link ProcessingThread} that handles service messages.
     */
    @SuppressLint("Wakelock")
    private void startServiceThread() {

        // An earlier lock is released first so at most one partial wake lock, which keeps the CPU
        // on with the screen off, is held.
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }

        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        this.wakeLock.acquire();

        this.serviceThread = new ProcessingThread("LorroRenServiceThread", this);
    }

    /**
     * Stops {@link ProcessingThread}.
     */
    private void stopServiceThread() {
        this.serviceThread.stopLooper();
        this.serviceThread = null;

        this.stopForeground(true);

        this.wakeLock.release();
        this.wakeLock = null;
    }

    /**
     * Handle of {@link ServiceMsg#start}.
     *
     * @param msg the message from {@link ServiceMsg#start}
     */
    private void handleStartMessage(Message msg) {
        this.active = true;

        // The message bundle replaces the settings, so getServiceSettings returns this start's
        // configuration.
        this.settings = msg.getData();

        Long started = Setting.state_launched.read(this.settings, this);
        Integer motion_min_speed = Setting.gps_motion_min_speed.read(this.settings, this);
        SpeedUnit uom = Setting.gps_speed_units.read(this.settings, this);
        // The minimum motion speed is converted from the configured unit to metres per second.
        // The start signal is the countdown's end when there is one, else the launch.
        this.info = new TrackInfo(Math.max(started, Setting.state_start_opened.read(this.settings, this)), uom.toMPS(new BigDecimal(motion_min_speed)));

        // createInstance may return null, and then no locations arrive.
        this.locationSource = LocationSource.createInstance(this.settings);
        if (this.locationSource != null)
            this.locationSource.startListening(this);

        for (LorroRenServiceListener listener : this.listeners4Notification()) {
            listener.onStartTrack(this.info, this.settings);
        }

        // postDelayed ignores moments that are 0 or already past.
        if (Setting.sp_enabled.read(this.settings, this)) {
            this.startNotifier.postDelayed(Setting.state_start_opened.read(this.settings, this));
        }
    }

    /**
     * Handle of {@link ServiceMsg#stop}.
     *
     * @param msg the message from {@link ServiceMsg#stop}
     */
    private void handleStopMessage(Message msg) {
        this.active = false;

        // Stopping does not end the service; onUnbind does that once no client is bound.
        if (this.locationSource != null)
            this.locationSource.stopListening(this);

        this.startNotifier.cancel();

        for (LorroRenServiceListener listener : this.listeners4Notification()) {
            try {
                listener.onTrackStop(this.info, this.settings);
            } catch (Exception e) {
                LorroRen.loge(tag, e.getMessage(), e);

            }
        }
    }

    /**
     * Handler of {@link ServiceMsg#updateStartMoment}
     */
    private void hangleUpdateStartMoment(Message msg) {
        Bundle bundle = msg.getData();
        // Requires a handled start, since the moment is written into this.settings and passed to
        // this.info.
        Long start_opened = Setting.state_start_opened.read(bundle, this);

        Setting.state_start_opened.write(this.settings, start_opened);
        this.info.updateStartSignal(start_opened);

        // Replaces any pending start signal with one at the new moment.
        this.startNotifier.postDelayed(start_opened);

        for (LorroRenServiceListener listener : this.listeners4Notification()) {
            try {
                listener.onStartSignalChange(this.info, this.settings);
            } catch (Exception e) {
                LorroRen.loge(tag, e.getMessage(), e);
            }
        }
    }

    /**
     * Keeps at most one pending start signal, posted as this Runnable on serviceThread.
     */
    class StartSignalNotifier implements Runnable {

        private volatile long signalMoment;

        /**
         * Example: a moment 5000 ms ahead runs the signal after 5000 ms; 0 or a past moment posts
         * nothing.
         */
        public void postDelayed(long signalMoment) {

            this.cancel();

            this.signalMoment = signalMoment;

            long ms = System.currentTimeMillis();

            if ((this.signalMoment > 0) && (this.signalMoment > ms)) {
                LorroRenService.this.serviceThread.postDelayed(this, this.signalMoment - ms);
            }
        }

        public void cancel() {

            // Callbacks are removed only while the stored moment is still ahead; once it has
            // passed, the signal was already due.
            if ((this.signalMoment > 0) && (this.signalMoment > System.currentTimeMillis())) {
                LorroRenService.this.serviceThread.removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            for (LorroRenServiceListener listener : LorroRenService.this.listeners4Notification()) {
                try {
                    listener.onStartSignal(LorroRenService.this.info, LorroRenService.this.settings);
                } catch (Exception e) {
                    LorroRen.loge(tag, e.getMessage(), e);
                }
            }
        }
    }
}
