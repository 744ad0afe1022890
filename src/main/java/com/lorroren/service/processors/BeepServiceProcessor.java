/*
 * Plays short synthesized beeps on the notification stream during a track: a countdown sequence
 * before the start signal, and speed beeps once moving. Each SignalPattern renders its tone and
 * pause timings into 16-bit PCM once, when the enum loads, and BeepSignal instances hand those
 * bytes to an AudioProcessingThread. onStartTrack must run first: it creates the thread, takes
 * audio focus and, for the countdown, builds a StartSignalsHelper fed by CountdownSignalsFactory.
 * onTrackStop tears all of that down. setupVolume raises the stream to maximum and restores it
 * later, keeping the saved level in initialVolume, which the focus callback and onTrackChange also
 * consult.
 */
package com.lorroren.service.processors;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;

import com.lorroren.cfg.Setting;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.ChangeStatus;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.stats.TrackInfo;
import com.lorroren.location.stats.TrackStats;
import com.lorroren.service.LorroRenService;
import com.lorroren.service.LorroRenServiceProcessor;
import com.lorroren.signal.AudioProcessingThread;
import com.lorroren.signal.AudioSignal;
import com.lorroren.signal.SheduledSignal;
import com.lorroren.signal.StartSignalsHelper;
import com.lorroren.signal.StartSignalsHelper.Time;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class BeepServiceProcessor extends LorroRenServiceProcessor implements
		AudioManager.OnAudioFocusChangeListener {
	private static final int stream = AudioManager.STREAM_NOTIFICATION;
	private static final int rate = 8000;
	private static final double freq = 2600;
	private static final int encoding = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Renders alternating tone and silence segments, given in milliseconds and starting with tone,
	 * into mono 16-bit little-endian PCM at rate. Segment starts are collected as sample offsets:
	 * for twice (128, 64, 128) there is tone at 0, silence at 1024 and tone at 1536, giving 2560
	 * samples in total, so 5120 bytes.
	 */
	private static byte[] beepRecord(int[] moments) {
		int moment = 0;
		double zerro = 0;
		TreeMap<Integer, Double> freqs = new TreeMap<Integer, Double>();
		for (int ix = 0; ix < moments.length; ix++) {
			freqs.put(moment, (ix % 2 == 1) ? zerro : freq);
			// Integer math multiplies before dividing, so 128 ms becomes exactly 1024 samples at
			// 8000 Hz.
			moment += moments[ix] * rate / 1000;
		}

		byte[] result = new byte[moment * 2];// 16 bit

		double[] sample = new double[moment];
		for (int ix = 0; ix < sample.length; ix++) {
			// The frequency in effect is the one keyed at this offset or, failing that, at the
			// closest earlier segment start. Offset 0 is always a key when moments is non-empty,
			// so the head map's last key is only needed after it.
			SortedMap<Integer, Double> headMap = freqs.headMap(ix);
			double f = freqs.containsKey(ix) ? freqs.get(ix) : headMap
					.get(headMap.lastKey());
			// Silence segments write zero; tones use sin(2π·f·ix/rate), with the phase running on
			// from the absolute offset rather than restarting per segment.
			sample[ix] = Math.abs(f - zerro) < 0.01f ? 0 : Math.sin(2 * Math.PI * ix
					/ (rate / f));
		}

		int ix = 0;
		for (double dVal : sample) {
			short val = (short)(dVal * Short.MAX_VALUE); 
			// scale to maximum amplitude
			result[ix++] = (byte) (val & 0x00ff); // in 16-bit WAV PCM, first
													// byte is the low order
													// byte
			result[ix++] = (byte) ((val & 0xff00) >>> 8);

		}
		return result;
	}

	private StartSignalsHelper<ScheduledBeepSignal> startSignals;
	private boolean countdown_maxvol;
	private boolean speed_maxvol;

	/**
	 * Stream volume saved before the first raise to maximum; null means the volume is not
	 * currently raised by this processor, which onTrackChange checks before switching.
	 */
	private volatile Integer initialVolume;
	/**
	 * Thread priority from before the countdown raised it to maximum; onStartSignal puts it back.
	 */
	private volatile Integer initialPriority;
	/**
	 * Last countdown signal returned by the helper, used to hold off speed beeps while it may
	 * still be sounding.
	 */
	private volatile BeepSignal lastStartSignal;

	private AudioProcessingThread thread;

	/**
	 * Each pattern lists tone and pause lengths in milliseconds, tone first, and precomputes its
	 * PCM record in the constructor.
	 */
	public static enum SignalPattern {
		single(128), twice(128, 64, 128), triple(128, 64, 128, 64, 128), four(
				128, 64, 128, 64, 128, 64, 128), start(3000), accel(256), max_speed(
				256, 244, 256), sos(125, 100, 125, 100, 125, 100, 300, 100,
				300, 100, 300, 100, 125, 100, 125, 100, 125);

		private int[] moments;
		private byte[] reccord;

		SignalPattern(int... moments) {
			this.moments = moments;
			this.reccord = beepRecord(this.moments);
		}
	}

	public BeepServiceProcessor(LorroRenService service, int hashCode) {
		super(service, hashCode);
	}

	@Override
	public void onStartTrack(TrackInfo track, final Bundle cfg) {
		boolean use_sp = Setting.sp_enabled.read(cfg, service);
		boolean use_gps = Setting.gps_enabled.read(cfg, service);
		boolean use_sp_beep = use_sp
				&& Setting.sp_beep_enabled.read(cfg, service);
		boolean use_accel_beep = use_gps
				&& Setting.gps_speed_growth_beep.read(cfg, service);
		boolean use_speed_beep = use_gps
				&& Setting.gps_max_speed_beep.read(cfg, service);
		countdown_maxvol = use_sp_beep
				&& Setting.sp_beep_maxvol.read(cfg, service);
		speed_maxvol = (use_accel_beep || use_speed_beep)
				&& Setting.gps_speed_beep_maxvol.read(cfg, service);
		// With no beep kind enabled no thread is created, which later makes onTrackChange return
		// at once.
		if (!use_sp_beep && !use_accel_beep && !use_speed_beep) {
			return;
		}
		// && binds tighter than ||, so the volume is raised when countdown beeps want maximum, or
		// when only speed beeps are on and they want it.
		setupVolume(countdown_maxvol || speed_maxvol && !use_sp_beep);

		final AudioManager am = (AudioManager) service
				.getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(this, stream,
				AudioManager.AUDIOFOCUS_GAIN);

		// Static-mode tracks take a whole record at once, matching the precomputed per-pattern
		// byte arrays.
		thread = new AudioProcessingThread("LorroRenBeepThread") {
			@Override
			protected AudioTrack createTrack(int buff_size) {
				return new AudioTrack(stream,
						rate, AudioFormat.CHANNEL_OUT_MONO, encoding,
						buff_size, AudioTrack.MODE_STATIC);
			}

			@Override
			protected AudioManager getAudioManager() {
				return am;
			}
		};

		if (use_sp_beep) {
			startSignals = new StartSignalsHelper<ScheduledBeepSignal>(thread,
					cfg, service, Setting.sp_beep_advance,
					new CountdownSignalsFactory(countdown_maxvol));

			lastStartSignal = startSignals.schedule();

			// Saved so onStartSignal can lower the priority again once the countdown ends.
			initialPriority = thread.getPriority();
			thread.setPriority(Thread.MAX_PRIORITY);
		}
	}

	@Override
	public void onStartSignalChange(TrackInfo track, Bundle cfg) {
		if (startSignals != null) {
			// The old schedule is dropped before a new one is built from the changed settings, so
			// signals from both schedules can't overlap.
			startSignals.unschedule();
			startSignals = new StartSignalsHelper<ScheduledBeepSignal>(thread,
					cfg, service, Setting.sp_beep_advance,
					new CountdownSignalsFactory(countdown_maxvol));
			lastStartSignal = startSignals.schedule();
		}
	}

	@Override
	public void onTrackStop(TrackInfo track, Bundle cfg) {
		if (startSignals != null) {
			startSignals.unschedule();
			startSignals = null;
			lastStartSignal = null;
		}

		if (thread != null) {
			thread.removeCallbacks();
			thread.stopLooper();
			thread = null;
		}
		AudioManager aManager = (AudioManager) service
				.getSystemService(Context.AUDIO_SERVICE);
		aManager.abandonAudioFocus(this);

		setupVolume(false);
		initialVolume = null;
	}

	@Override
	public void onStartSignal(TrackInfo track, Bundle cfg) {
		// Clearing startSignals marks the countdown as over; onTrackChange and onAudioFocusChange
		// then switch to speed-beep behaviour.
		startSignals = null;
		Integer priority = initialPriority;
		if (priority != null) {
			thread.setPriority(priority);
		}
	}

	@Override
	public void onTrackChange(final TrackInfo track, Bundle cfg) {
		// Speed beeps need the thread and are withheld while a countdown is still scheduled.
		if (thread == null || startSignals != null) {
			return;
		}
		long now = System.currentTimeMillis();
		// While the last countdown signal may still be playing, speed beeps wait until its
		// duration has passed after the time read from state_start_opened, when that value is
		// positive.
		if (lastStartSignal != null
				&& !lastStartSignal.isFinishedBefore(now)) {
			long expectedFinish = Setting.state_start_opened.read(cfg, service);
			if (expectedFinish > 0
					&& now < lastStartSignal.getDuration() + expectedFinish) {
				return;
			}
		}
		// Switches volume only when the two modes differ and the current state doesn't match
		// speed_maxvol: it raises if speed wants maximum and nothing is saved, and restores if
		// speed doesn't want maximum and a level is saved.
		if (speed_maxvol != countdown_maxvol && speed_maxvol == (initialVolume == null)) {
			setupVolume(speed_maxvol);
		}
		if (!Setting.gps_enabled.read(cfg, service)) {
			return;
		}
		LocationData ld = track.getLocationData();
		LocationGPS gps = ld.getLocation();
		// Skips fixes whose accuracy is worse than the good level.
		if (AccuracyLevel.good.isBetterThanIn(gps)) {
			return;
		}
		TrackStats stats = track.getStatsInMotionAfterStartSignal();
		if (!stats.isStatsLocation(ld)) {
			return;
		}
		boolean useDoppler = Setting.gps_use_doppler_speed.read(cfg);
		ChangeStatus status = useDoppler ? stats.getGPSStatus() : stats
				.getStatus();
		// Any other status produces no beep.
		switch (status) {
		case acceleration2max:
			if (Setting.gps_max_speed_beep.read(cfg, service)) {
				thread.post(new BeepSignal(thread, SignalPattern.max_speed,
						speed_maxvol));
			}
			break;
		case acceleration:
			if (Setting.gps_speed_growth_beep.read(cfg, service)) {
				thread.post(new BeepSignal(thread, SignalPattern.accel,
						speed_maxvol));
			}
			break;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// On gain the volume mode follows the current phase; any other focus change restores the
		// saved level.
		if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
			if (startSignals != null) {
				setupVolume(countdown_maxvol);
			} else {
				setupVolume(speed_maxvol);
			}
			return;
		}
		setupVolume(false);
	}

	class CountdownSignalsFactory implements
			StartSignalsHelper.MultipleSignalsFactory<ScheduledBeepSignal> {
		private boolean maxvol;

		public CountdownSignalsFactory(boolean maxVolumeMode) {
			this.maxvol = maxVolumeMode;
		}

		@Override
		public Map<Long, ScheduledBeepSignal> createSignals(long time2start,
				long signalInterval, long signalAdvance) {
			Map<Long, ScheduledBeepSignal> result = new TreeMap<Long, ScheduledBeepSignal>();

			// Zero time left gets the long start tone. With one-second spacing the last seconds
			// get denser patterns: up to five seconds triple, up to ten twice, otherwise single.
			// Otherwise the larger units are tested first, since a minute multiple is also a
			// half-minute and ten-second multiple: two minutes gives four beeps, ninety seconds
			// triple, forty seconds twice, anything else single.
			if (time2start == 0) {
				result.put(
						0l,
						new ScheduledBeepSignal(thread,
								SignalPattern.start, maxvol));
			} else if (signalInterval == Time.second) {
				if (time2start <= Time.five_seconds) {
					result.put(
							0l,
							new ScheduledBeepSignal(thread,
									SignalPattern.triple, maxvol));
				} else if (time2start <= Time.ten_seconds) {
					result.put(
							0l,
							new ScheduledBeepSignal(thread,
									SignalPattern.twice, maxvol));
				} else {
					result.put(
							0l,
							new ScheduledBeepSignal(thread,
									SignalPattern.single, maxvol));
				}
			} else if (time2start % Time.minute == 0) {
				result.put(
						0l,
						new ScheduledBeepSignal(thread,
								SignalPattern.four, maxvol));
			} else if (time2start % Time.half_minute == 0) {
				result.put(
						0l,
						new ScheduledBeepSignal(thread,
								SignalPattern.triple, maxvol));
			} else if (time2start % Time.ten_seconds == 0) {
				result.put(
						0l,
						new ScheduledBeepSignal(thread,
								SignalPattern.twice, maxvol));
			} else {
				result.put(
						0l,
						new ScheduledBeepSignal(thread,
								SignalPattern.single, maxvol));
			}
			// When time2start is a configured sync moment, five extra single beeps are keyed at
			// -1000 through -5000, alongside the main signal at key 0.
			TreeSet<Long> syncMoments = Setting
					.readSyncMoments(service.getServiceSettings());
			if (syncMoments.contains(time2start)) {
				for (int time = 1000; time <= 5000; time += 1000) {
					result.put(
							(long)-time,
							new ScheduledBeepSignal(thread,
									SignalPattern.single, maxvol));
				}
			}
			return result;
		}
	}

	/**
	 * Signal whose duration is the sum of its pattern's moments, for example 320 ms for twice. Its
	 * record is the pattern's shared array.
	 */
	public static class BeepSignal extends AudioSignal {
		private final SignalPattern pattern;

		public BeepSignal(AudioProcessingThread thread, SignalPattern pattern,
				boolean maxvol) {
			super(thread, maxvol);
			this.pattern = pattern;
			for (int i : this.pattern.moments) {
				duration += i;
			}
		}

		@Override
		public byte[] getReccord() {
			return pattern.reccord;
		}

		@Override
		public String toString() {
			StringBuffer b = new StringBuffer("[");
			for (int i : pattern.moments) {
				b.append(i + " ");
			}
			b.append(", duration: " + duration + " ms]");
			return b.toString();
		}
	}

	public static class ScheduledBeepSignal extends BeepSignal implements
			SheduledSignal {
		/**
		 * Time given through setScheduled; volatile so a write on one thread is visible to readers
		 * on others.
		 */
		private volatile long scheduled;

		public ScheduledBeepSignal(AudioProcessingThread thread,
				SignalPattern pattern, boolean maxvol) {
			super(thread, pattern, maxvol);
		}

		@Override
		public long getScheduled() {
			return scheduled;
		}

		@Override
		public void setScheduled(long scheduled) {
			this.scheduled = scheduled;
		}

	}

	/**
	 * Raising saves the current level only once, so repeated raises keep the original level to
	 * return to. The flag argument 0 requests no volume UI.
	 */
	private void setupVolume(boolean maxVolumeMode) {
		if (maxVolumeMode) {
			AudioManager am = (AudioManager) service
					.getSystemService(Context.AUDIO_SERVICE);
			if (initialVolume == null) {
				initialVolume = am.getStreamVolume(stream);
			}
			am.setStreamVolume(stream, am.getStreamMaxVolume(stream), 0);
		} else {
			// Restoring clears initialVolume, so the next raise saves a fresh level.
			if (initialVolume != null) {
				AudioManager am = (AudioManager) service
						.getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(stream, initialVolume, 0);
				initialVolume = null;
			}
		}
	}
}
