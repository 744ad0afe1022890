/*
 * Speaks prerecorded voice phrases during a track: a countdown before the start signal and speed
 * announcements after it, each played on a dedicated audio thread. onStartTrack reads the
 * settings, may raise the music stream volume, takes audio focus, creates the thread and schedules
 * countdown signals; onStartSignalChange reschedules them and onStartSignal ends the countdown
 * phase. After that, onTrackChange turns each location update into rounded speed data and posts a
 * SpeedSignal when the speed crosses the minimum motion speed or the change status switches. Each
 * phrase is built by cutting millisecond ranges out of one raw 16 kHz PCM resource per language,
 * located through a name:from:duration string array. onTrackStop stops the thread, releases focus
 * and restores the saved volume.
 */
package com.lorroren.service.processors;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;

import com.lorroren.R;
import com.lorroren.cfg.Setting;
import com.lorroren.cfg.SpeedUnit;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.ChangeStatus;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.source.LocationSource;
import com.lorroren.location.stats.TrackInfo;
import com.lorroren.location.stats.TrackStats;
import com.lorroren.service.LorroRenService;
import com.lorroren.service.LorroRenServiceProcessor;
import com.lorroren.signal.AudioProcessingThread;
import com.lorroren.signal.AudioSignal;
import com.lorroren.signal.SheduledSignal;
import com.lorroren.signal.StartSignalsHelper;
import com.lorroren.speech.SpeechHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VoiceServiceProcessor extends LorroRenServiceProcessor
		implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * Audio thread that filters speed signals before queuing them, so stale or redundant speed
	 * announcements are dropped; all other signals pass straight through.
	 */
	public static class VoiceProcessingThread extends AudioProcessingThread {

		private final AudioManager audioManager;
		/**
		 * Last speed signal this thread accepted, kept to suppress saying the same speed value
		 * twice in a row.
		 */
		private volatile SpeedSignal last;

		public VoiceProcessingThread(String threadName,
				AudioManager audioManager) {
			super(threadName);
			this.audioManager = audioManager;
		}

		@Override
		public AudioTrack createTrack(int audioBufferSize) {
			// Static mode needs the whole clip written before playback, which matches signals that
			// hand over their full byte record at once.
			return new AudioTrack(AudioManager.STREAM_MUSIC, rate,
					AudioFormat.CHANNEL_OUT_MONO, encoding, audioBufferSize,
					AudioTrack.MODE_STATIC);
		}

		@Override
		protected AudioManager getAudioManager() {
			return audioManager;
		}

		// SUPPRESS CHECKSTYLE
		@Override
		public void post(Runnable r) {
			// A speed signal with no speed is dropped; otherwise the walk goes forward from the
			// current signal until the last node, skipping finished ones, and drops the new signal
			// if any queued speed signal outranks it.
			if (r instanceof SpeedSignal) {
				SpeedSignal ls = (SpeedSignal) r;
				if (ls.data.speed == null) {
					return;
				}
				// Search for smaller actual, not finished speed signal
				AudioSignal cur = this.current;
				if (cur != null) {
					for (; !cur.isLast(); cur = cur.next()) {
						if (cur.isFinished()) {
							continue;
						}
						if (cur instanceof SpeedSignal) {
							if (ls.data.isLessImportantThen(((SpeedSignal) cur).data)) {
								return;
							}
						}
					}
				}
				// If 12 was the last accepted speed and 12 arrives again, it is dropped even when
				// the earlier signal has already played.
				if (last != null && last.data.speed.equals(ls.data.speed)) {
					return;
				}
				last = ls;
			}
			super.post(r);
		}

	}

	// 10 seconds
	static final long actuality_duration = 10000;

	/**
	 * Rounded speed in the chosen unit, its change status, and the fix receive time in
	 * milliseconds.
	 */
	static class SpeedData {
		private ChangeStatus status;
		private BigDecimal speed;
		private long speedMoment;

		public SpeedData(ChangeStatus status, BigDecimal speed,
				long speedMoment) {
			super();
			this.status = status;
			this.speed = speed;
			this.speedMoment = speedMoment;
		}

		public boolean isActual() {
			// Data counts as current for 10 s after the fix; acceleration2max data stays current
			// at any age.
			return System.currentTimeMillis() - speedMoment < actuality_duration
					|| ChangeStatus.acceleration2max.equals(status);
		}

		public boolean isLessImportantThen(SpeedData d) {
			// Two readings compete only if they are at most 10 s apart and share a status; for
			// growth the lower speed loses, otherwise the higher. Both accelerating at 15 and 18:
			// 15 is less important.
			if (Math.abs(speedMoment - d.speedMoment) <= actuality_duration
					&& status.equals(d.status)) {
				if (status.isGrowth()) {
					return speed.compareTo(d.speed) < 0;
				}
				return speed.compareTo(d.speed) > 0;
			}
			return false;
		}

		@Override
		public String toString() {
			return new StringBuilder().append("status:")
					.append(status == null ? "null" : status.name())
					.append(",speed:")
					.append(speed == null ? "null"
							: speed.toString() + ",speedMoment:" + speedMoment
									+ ",now:" + System.currentTimeMillis())
					.toString();
		}

		public boolean speedNotLess(int value) {
			// Truncates before comparing, so 9.9 against a minimum of 10 gives false.
			return speed.intValue() >= value;
		}
	}

	private static final List<String> sp_start = Arrays.asList("start");
	private static final List<String> sp_dot = Arrays.asList("dot");
	public static final List<String> sp_sos = Arrays.asList("sos");

	/**
	 * Pairs a raw PCM resource with a string array of name:from:duration entries, both in
	 * milliseconds.
	 */
	public static class VoiceRecordInfo {
		private Map<String, Integer[]> speachPosLengths = null;

		private int recordId;

		private int arrayId;

		public VoiceRecordInfo(int recordId, int arrayId) {
			super();
			this.recordId = recordId;
			this.arrayId = arrayId;
		}

		public Map<String, Integer[]> getRecordsPosLengths(Resources res) {
			// Parsed once and cached, so later calls ignore their Resources argument; a repeated
			// name keeps its last entry.
			if (speachPosLengths == null) {
				Map<String, Integer[]> posLengths = new HashMap<String, Integer[]>();

				for (String speach : res.getStringArray(arrayId)) {
					int col1 = speach.indexOf(':');
					int col2 = speach.indexOf(':', col1 + 1);
					String name = speach.substring(0, col1);
					int from = Integer.parseInt(speach.substring(col1 + 1,
							col2));
					int duration = Integer.parseInt(speach.substring(col2 + 1,
							speach.length()));
					posLengths.put(name, new Integer[] { from, duration });
				}
				speachPosLengths = posLengths;
			}
			return speachPosLengths;
		}

		public SpeechHelper getSpeachHelper(Resources res) {
			Map<String, Integer[]> posLengths = getRecordsPosLengths(res);
			return new SpeechHelper(posLengths.keySet());
		}

		// SUPPRESS CHECKSTYLE
		public void writeVoiceBytes(Resources res, OutputStream os,
				int from_ms, int duration_ms) {
			// Opens a fresh stream for every phrase and copies just that clip into the output.
			InputStream r = res.openRawResource(recordId);

			// 16-bit mono PCM at 16 kHz: 32 bytes per millisecond
			int bytesPerMs = 32;
			// A clip at 1500 ms lasting 250 ms skips 48000 bytes and reads 8000.
			int bytes2ms = from_ms * bytesPerMs;
			int bytes2Length = duration_ms * bytesPerMs;
			byte[] bytes = new byte[bytes2Length];

			try {
				r.skip(bytes2ms);
				r.read(bytes, 0, bytes2Length);
				r.close();
				os.write(bytes);
			} catch (IOException e) {
				// IOException is rethrown unchecked, so a failed read aborts the whole record
				// build.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Voice data by language code; a language without an entry makes get return null.
	 */
	static final Map<String, VoiceRecordInfo> lang2recordInfo = new HashMap<String, VoiceRecordInfo>();
	static {
		lang2recordInfo.put("en", new VoiceRecordInfo(R.raw.en_records,
				R.array.en_records));
		lang2recordInfo.put("ru", new VoiceRecordInfo(R.raw.ru_records,
				R.array.ru_records));
	}

	/**
	 * Signal made of phrase names played back to back; its duration is the sum of the clip
	 * lengths.
	 */
	public static class VoiceSignal extends AudioSignal {

		private final List<String> speaches;
		private final Context context;
		private final Bundle settings;

		public VoiceSignal(AudioProcessingThread thread, Context context,
				Bundle settings, List<String> speaches, boolean max_volume) {
			super(thread, max_volume);
			this.speaches = speaches;
			this.context = context;
			this.settings = settings;
			Map<String, Integer[]> posLengths = recordInfo()
					.getRecordsPosLengths(context.getResources());
			// An unknown phrase name throws here, at construction, before the signal can be
			// queued.
			for (String speach : speaches) {
				if (!posLengths.containsKey(speach)) {
					throw new RuntimeException("unexpected speach [" + speach
							+ "]");
				}
				Integer[] fromAndLength = posLengths.get(speach);
				duration += fromAndLength[1];
			}
		}

		protected <T> T read(Setting<T> option) {
			// Without a settings bundle the option falls back to its global value.
			return settings == null ? option.read() : option.read(settings);
		}

		protected VoiceRecordInfo recordInfo() {
			String lang = read(Setting.sp_voice_language);
			return lang2recordInfo.get(lang);
		}

		@Override
		public byte[] getReccord() {
			// Concatenates the clips in phrase order into one PCM buffer for the static track.
			VoiceRecordInfo recInfo = recordInfo();
			Map<String, Integer[]> posLengths = recInfo
					.getRecordsPosLengths(context.getResources());
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			for (String speach : speaches) {
				if (!posLengths.containsKey(speach)) {
					throw new RuntimeException("unexpected speach [" + speach
							+ "]");
				}
				Integer[] fromAndLength = posLengths.get(speach);
				recInfo.writeVoiceBytes(context.getResources(), buffer,
						fromAndLength[0], fromAndLength[1]);
			}
			return buffer.toByteArray();
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < speaches.size(); i++) {
				if (i > 0) {
					b.append(",");
				}
				b.append(speaches.get(i));
			}
			return "[" + b.toString() + ", duration = " + duration + " ms]";
		}
	}

	/**
	 * Voice signal tagged with a kind and a numeric value, built with the processor's service
	 * settings; numbersEquals matches only equal kinds and values.
	 */
	class VoiceNumberSignal<T extends Number> extends VoiceSignal {

		private final SignalType type;
		private final T value;

		// SUPPRESS CHECKSTYLE
		private VoiceNumberSignal(AudioProcessingThread th,
				List<String> speaches, SignalType type, T value, boolean maxvol) {
			super(th, service, service.getServiceSettings(), speaches, maxvol);
			this.type = type;
			this.value = value;
		}

		// SUPPRESS CHECKSTYLE
		public boolean numbersEquals(VoiceNumberSignal<T> v) {
			return v != null && type == v.type && value.equals(v.value);
		}
	}

	enum SignalType {
		countdown, speed, direction
	}

	/**
	 * Speed announcement carrying its SpeedData; the thread argument is not used, as the
	 * processor's own thread is passed up instead.
	 */
	class SpeedSignal extends VoiceNumberSignal<BigDecimal> {

		private SpeedData data;

		public SpeedSignal(AudioProcessingThread th, List<String> speaches,
				SpeedData d, boolean maxvol) {
			super(VoiceServiceProcessor.this.thread, speaches, SignalType.speed,
					d.speed, maxvol);
			data = d;
		}

		// SUPPRESS CHECKSTYLE
		@Override
		public void produce() {
			// Data that is no longer current is marked finished without producing any sound.
			if (data.isActual()) {
				super.produce();
			} else {
				setFinished();
			}
		}

		@Override
		public String toString() {
			return data.toString() + "," + super.toString();
		}
	}

	private static final int rate = 16000;
	private static final int encoding = AudioFormat.ENCODING_PCM_16BIT;
	private static final int stream = AudioManager.STREAM_MUSIC;

	/**
	 * Non-null only from track start until the start signal, and only when countdown voice is on;
	 * onTrackChange stays silent while it is set.
	 */
	private volatile StartSignalsHelper<CountdownSignal> startSignals;
	private VoiceProcessingThread thread;
	private volatile Integer initialPriority;
	/**
	 * Non-null exactly while the volume is raised, holding the level to restore.
	 */
	private volatile Integer initialVolume;
	/**
	 * Previous speed reading; every announcement decision compares the new reading against it.
	 */
	private volatile SpeedData lastData;
	private volatile CountdownSignal lastStartSignal;

	private boolean countdown_maxvol;
	private boolean speed_maxvol;
	private boolean speed_maxonly;

	class CountdownSignalsFactory
			implements StartSignalsHelper.SignalsFactory<CountdownSignal> {

		private boolean maxvol;

		public CountdownSignalsFactory(boolean maxvol) {
			super();
			this.maxvol = maxvol;
		}

		@Override
		public CountdownSignal createSignal(long start_countdown,
				long signal_interval, long total_advance) {
			// Only the remaining countdown time shapes the phrase; the interval and advance are
			// not used.
			List<String> s = getStartSpeaches(start_countdown);
			return new CountdownSignal(thread, s, start_countdown, maxvol);
		}
	}

	class CountdownSignal extends VoiceNumberSignal<Long>
			implements SheduledSignal {

		private volatile long scheduled;

		public CountdownSignal(AudioProcessingThread th, List<String> s,
				long value, boolean maxvol) {
			super(th, s, SignalType.countdown, value, maxvol);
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

	public VoiceServiceProcessor(LorroRenService service, int hashCode) {
		super(service, hashCode);
	}

	@Override
	public void onStartTrack(TrackInfo info, Bundle settings) {
		boolean use_sp = Setting.sp_enabled.read(settings, service);
		boolean use_gps = Setting.gps_enabled.read(settings, service);
		boolean use_a_voice = Setting.sp_use_appvoice.read(settings, service);
		// Every voice feature also needs the app voice setting on.
		boolean use_sp_voice = use_sp
				&& Setting.sp_voice_enabled.read(settings, service)
				&& use_a_voice;
		boolean use_sp_speed_voice = use_gps
				&& Setting.gps_speed_voice.read(settings, service)
				&& use_a_voice;
		countdown_maxvol = use_sp_voice
				&& Setting.sp_voice_maxvol.read(settings, service);
		speed_maxvol = use_sp_speed_voice
				&& Setting.gps_speed_voice_maxvol.read(settings, service);
		speed_maxonly = use_sp_speed_voice
				&& Setting.gps_speed_voice_maxonly.read(settings, service);

		if (use_sp_voice || use_sp_speed_voice) {
			// maximize volume if used for countdown or speed
			setupVolume(countdown_maxvol
					|| (speed_maxvol && !use_sp_voice));

			AudioManager aManager = (AudioManager) service
					.getSystemService(Context.AUDIO_SERVICE);
			aManager.requestAudioFocus(this, stream,
					AudioManager.AUDIOFOCUS_GAIN);

			thread = new VoiceProcessingThread("LorroRenVoiceThread", aManager);
			if (use_sp_voice) {
				startSignals = new StartSignalsHelper<CountdownSignal>(thread,
						settings, service, Setting.sp_voice_advance,
						new CountdownSignalsFactory(countdown_maxvol));
				// create signals for future
				lastStartSignal = startSignals.schedule();
				// increase priority for countdown voice signals
				initialPriority = thread.getPriority();
				// Raised for the countdown and lowered back in onStartSignal.
				thread.setPriority(Thread.MAX_PRIORITY);
			}
		}
	}

	@Override
	public void onStartSignalChange(TrackInfo info, Bundle settings) {
		if (startSignals != null) {
			// Old signals are unscheduled before a new helper is built from the changed settings.
			startSignals.unschedule();
			startSignals = new StartSignalsHelper<CountdownSignal>(thread,
					settings, service, Setting.sp_voice_advance,
					new CountdownSignalsFactory(countdown_maxvol));
			lastStartSignal = startSignals.schedule();
		}
	}

	@Override
	public void onTrackStop(TrackInfo info, Bundle settings) {
		if (startSignals != null) {
			startSignals = null;
			lastStartSignal = null;
		}
		if (thread != null) {
			// Pending callbacks are removed before the looper stops so queued phrases are not
			// played.
			thread.removeCallbacks();
			thread.stopLooper();
			thread = null;
			AudioManager aManager = (AudioManager) service
					.getSystemService(Context.AUDIO_SERVICE);
			aManager.abandonAudioFocus(this);
			setupVolume(false);
			initialVolume = null;
		}
	}

	@Override
	public void onStartSignal(TrackInfo info, Bundle settings) {
		if (thread != null) {
			// Clearing the helper ends the countdown phase and lets onTrackChange announce speed.
			startSignals = null;
			if (initialPriority != null) {
				thread.setPriority(initialPriority);
			}
		}
	}

	@Override
	public void onTrackChange(TrackInfo info, Bundle settings) {
		if (thread == null || startSignals != null) {
			return;
		}
		long now = System.currentTimeMillis();

		// ignore speed signal between scheduled signals
		if (lastStartSignal != null && !lastStartSignal.isFinishedBefore(now)) {
			long startOpened = Setting.state_start_opened.read(settings,
					service);
			if (startOpened > 0
					&& now < lastStartSignal.getDuration() + startOpened) {
				return;
			}
		}

		// turn on/off max voice
		if (speed_maxvol != countdown_maxvol
				&& speed_maxvol == (initialVolume == null)) {
			setupVolume(speed_maxvol);
		}

		if (Setting.gps_enabled.read(settings, service)
				&& Setting.gps_speed_voice.read(settings, service)) {
			final LocationData d = info.getLocationData();
			final LocationGPS loc = d.getLocation();

			if (!AccuracyLevel.good.isBetterThanIn(loc)) {
				TrackStats startSignalStats = info
						.getStatsInMotionAfterStartSignal();
				if (startSignalStats.isStatsLocation(info.getLocationData())) {
					ChangeStatus status;
					// Doppler mode uses the fix's own speed and GPS status; otherwise speed is
					// derived from the previous good fix.
					boolean gps_speed = Setting.gps_use_doppler_speed
							.read(settings);
					if (gps_speed) {
						status = startSignalStats.getGPSStatus();
					} else {
						status = startSignalStats.getStatus();
					}
					BigDecimal speed = null;
					if (gps_speed) {
						if (loc.hasSpeed()) {
							speed = loc.getSpeed();
						}
					} else {
						speed = LocationSource.speed.get(loc,
								d.getPrevious(AccuracyLevel.good));
					}
					if (speed != null) {
						SpeedUnit uom = Setting.gps_speed_units.read(settings,
								service);
						boolean decimal = Setting.gps_speed_voice_decimal
								.read(settings, service);
						speed = speedValue(speed, decimal, uom);
						SpeedData curDta = new SpeedData(status, speed,
								loc.getReceived());
						int minimal_speed = Setting.gps_motion_min_speed
								.read(settings, service);
						// The first reading is only stored; later ones announce when crossing the
						// minimum in the same status family, or announce the previous speed when
						// the status changes away from it.
						if (lastData != null) {
							if (lastData.status.similar(status)) {
								if (!speed_maxonly) {
									if (ChangeStatus.deceleration.equals(status)
											&& lastData.speedNotLess(
													minimal_speed)
											&& !curDta
													.speedNotLess(minimal_speed)) {
										// Slowing from 10.3 to 9.7 with a minimum of 10 announces
										// the earlier 10.3.
										thread.post(new SpeedSignal(thread,
												getSpeedSpeaches(lastData.speed),
												lastData, speed_maxvol));
									} else if (status.isGrowth()
											&& curDta.speedNotLess(
													minimal_speed)
											&& !lastData
													.speedNotLess(minimal_speed)) {
										thread.post(new SpeedSignal(thread,
												getSpeedSpeaches(curDta.speed),
												curDta, speed_maxvol));
									}
								}
							} else {
								if (lastData.speedNotLess(minimal_speed)) {
									if (!ChangeStatus.none.equals(status)) {
										// In max-only mode a status change is announced only if
										// the previous status was acceleration2max, which gives
										// the top speed reached.
										if (!speed_maxonly
												|| ChangeStatus.acceleration2max
														.equals(lastData.status)) {
											thread.post(new SpeedSignal(thread,
													getSpeedSpeaches(
															lastData.speed),
													lastData, speed_maxvol));
										}
									}
								}
							}
						}
						lastData = curDta;
					}
				}
			}
		}
	}

	// SUPPRESS CHECKSTYLE
	BigDecimal speedValue(BigDecimal meters, boolean decimal, SpeedUnit uom) {
		// Rounds half up to one decimal or a whole number: 12.35 becomes 12.4 or 12.
		BigDecimal speedValue = uom.fromMPS(meters);
		return speedValue.setScale(decimal ? 1 : 0, RoundingMode.HALF_UP);
	}

	SpeechHelper getSpeachHelper() {
		// Language comes from the global setting, not from a track bundle.
		String lang = Setting.sp_voice_language.read();
		return lang2recordInfo.get(lang)
				.getSpeachHelper(service.getResources());
	}

	private List<String> getStartSpeaches(long start_base_duration) {
		SpeechHelper soundHelper = getSpeachHelper();
		List<String> speaches;
		if (start_base_duration == 0) {
			speaches = sp_start;
		} else {
			// Sub-second remainders are dropped: 90500 ms gives 1 minute and 30 seconds.
			long remainIntervalSeconds = start_base_duration % 60000 / 1000;
			long fullIntervalMinutes = start_base_duration / 60000;

			speaches = new LinkedList<String>();
			if (fullIntervalMinutes > 0) {
				speaches.addAll(soundHelper.getNounAmount(
						(int) fullIntervalMinutes, "minute"));
			}
			if (remainIntervalSeconds > 0) {
				speaches.addAll(soundHelper.getNounAmount(
						(int) remainIntervalSeconds, "second"));
			}
			// The first word is removed when minutes is exactly 1 and the last word whenever
			// seconds are present.
			if (fullIntervalMinutes == 1) {
				speaches.remove(0);
			}
			if (remainIntervalSeconds > 0) {
				speaches.remove(speaches.size() - 1);
			}
		}
		return speaches;
	}

	// SUPPRESS CHECKSTYLE
	private List<String> getSpeedSpeaches(BigDecimal speedValue) {
		int speedIntegralPart = speedValue.intValue();
		// Fraction digits become an integer by scale, so 12.4 gives 12 and 4; a zero part adds no
		// words, and speed 0 yields an empty list.
		int speedRemainPart = speedValue.scale() > 0
				? speedValue.subtract(BigDecimal.valueOf(speedIntegralPart))
						.scaleByPowerOfTen(speedValue.scale()).intValue()
				: 0;
		SpeechHelper soundHelper = getSpeachHelper();
		// add speaches
		LinkedList<String> speaches = new LinkedList<String>();
		if (speedIntegralPart > 0) {
			speaches.addAll(soundHelper.getNounAmount(speedIntegralPart,
					"meter"));
			// The last word from each number phrase is dropped.
			speaches.removeLast();
		}
		if (speedRemainPart > 0) {
			speaches.addAll(sp_dot);
			speaches.addAll(
					soundHelper.getNounAmount(speedRemainPart, "meter"));
			speaches.removeLast();
		}
		return speaches;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// focus gained: apply max volume setting of the current mode
		if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
			if (startSignals != null) {
				setupVolume(countdown_maxvol);
			} else {
				setupVolume(speed_maxvol);
			}
		} else {
			// focus lost: restore initial volume
			setupVolume(false);
		}
	}

	private void setupVolume(boolean maxvol) {
		if (maxvol) {
			AudioManager aManager = (AudioManager) service
					.getSystemService(Context.AUDIO_SERVICE);
			// Saved only on the first raise, so repeated raises keep the original level; flag 0
			// sets the volume without showing UI.
			if (initialVolume == null) {
				initialVolume = aManager.getStreamVolume(stream);
			}
			aManager.setStreamVolume(stream,
					aManager.getStreamMaxVolume(stream), 0);
		} else {
			if (initialVolume != null) {
				AudioManager aManager = (AudioManager) service
						.getSystemService(Context.AUDIO_SERVICE);
				aManager.setStreamVolume(stream, initialVolume, 0);
				initialVolume = null;
			}
		}
	}
}
