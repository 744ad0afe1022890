/*
 * Speaks the race countdown and, while a track runs, the current speed through Android
 * TextToSpeech on the music stream. onStartTrack reads the settings, may raise the stream volume,
 * creates the engine and a dedicated speech thread, and schedules countdown signals through
 * StartSignalsHelper; onStartSignal ends the countdown phase. Each onTrackChange then turns a new
 * GPS fix into a SpeedData and posts a SpeedSignal when the speed crosses the minimum or its
 * change status switches. The speech thread filters those posts before queueing them. onTrackStop
 * tears down the thread and engine and restores the saved volume. Word keys become spoken text
 * through per-language string arrays held in lang2recordInfo.
 */
package com.lorroren.service.processors;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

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
import com.lorroren.signal.SheduledSignal;
import com.lorroren.signal.StartSignalsHelper;
import com.lorroren.signal.TTSProcessingThread;
import com.lorroren.signal.TTSSignal;
import com.lorroren.speech.SpeechHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TTSServiceProcessor extends LorroRenServiceProcessor {

	static final int stream = AudioManager.STREAM_MUSIC;
	/**
	 * In milliseconds (10 s): the age limit for announcing a speed, and the window in which two
	 * speed signals are compared.
	 */
	static final long actuality_duration = 10 * 1000;

	/**
	 * Lazily parses and caches a language's word table, kept once per language in lang2recordInfo.
	 */
	public static class SpeechesInfo {
		public SpeechesInfo(final int arrayId, final String lang) {
			this.arrayId = arrayId;
			this.lang = lang;
		}
		private int arrayId;
		private String lang;
		
		private Map<String, String> speechTranslations = null;
		/**
		 * Each array entry is split at its first colon into key and spoken text, so "a:b:c" maps
		 * "a" to "b:c". An entry without a colon makes substring(0, -1) throw. A duplicate key
		 * keeps the later entry. The map is built on first call and reused afterwards.
		 */
		public Map<String, String> speechTranslations(final Resources resources) {
			if (speechTranslations == null) {
				Map<String, String> words_translations = new HashMap<String, String>();
				for (String entry : resources.getStringArray(arrayId)) {
					int pos = entry.indexOf(':');
					String word = entry.substring(0, pos);
					String translation = entry.substring(pos + 1);
					words_translations.put(word, translation);
				}
				this.speechTranslations = words_translations;
			}
			
			return speechTranslations;
		}

		public SpeechHelper getSpeechHelper(final Resources resources) {
			return new SpeechHelper(speechTranslations(resources).keySet());
		}
		
		public Locale getSpeechLocale() {
			return new Locale(lang);
		}
	}

	/**
	 * Null when no priority was saved; otherwise the thread priority before the countdown raised
	 * it.
	 */
	private volatile Integer initialPriority;
	/**
	 * Null while the stream is at its normal level; otherwise the volume to restore.
	 */
	private volatile Integer initialVolume;
	private volatile StartSignalsHelper<CountdownSignal> startSignals;
	private volatile SpeedData lastData;
	private volatile CountdownSignal lastStartSignal;
	private volatile TextToSpeech textToSpeech;
	private TTSServiceProcessingThread thread;

	/**
	 * These three flags are set in onStartTrack and stay false when their feature is disabled.
	 */
	private boolean countdown_maxvol;
	private boolean speed_maxvol;
	private boolean speed_maxonly;

	public TTSServiceProcessor(final LorroRenService myService, final int hashCode) {
		super(myService, hashCode);
	}

	@Override
	public void onStartTrack(final TrackInfo trackInfo, final Bundle settings) {
		final boolean sp_enabled = Setting.sp_enabled.read(settings, service); 
		final boolean gps_enabled = Setting.gps_enabled.read(settings, service);
		final boolean tts_enabled = !Setting.sp_use_appvoice.read(settings, service);
		final boolean sp_countdown_enabled = sp_enabled && tts_enabled && Setting.sp_voice_enabled.read(settings, service);
		final boolean gps_speed_enabled = gps_enabled && tts_enabled && Setting.gps_speed_voice.read(settings, service);

		// A volume flag is only true when its announcements are actually enabled.
		countdown_maxvol = sp_countdown_enabled && Setting.sp_voice_maxvol.read(settings, service);
		speed_maxvol = gps_speed_enabled && Setting.gps_speed_voice_maxvol.read(settings, service);
		speed_maxonly = gps_speed_enabled && Setting.gps_speed_voice_maxonly.read(settings, service);

		if (sp_countdown_enabled || gps_speed_enabled) {
			// && binds tighter than ||, so the volume goes to maximum for the countdown flag, or
			// for the speed flag only when there is no countdown. Otherwise the raise is left to
			// onTrackChange once the countdown ends.
			setupVolume(countdown_maxvol || speed_maxvol && !sp_countdown_enabled);

			final AudioManager myAudioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

			// The engine's init may come after onTrackStop has cleared the field.
			final TTSServiceProcessingThread ttsThread = thread = new TTSServiceProcessingThread("LorroRenTTSThread", myAudioManager, stream);

			textToSpeech = new TextToSpeech(service, new TextToSpeech.OnInitListener() {
				public void onInit(final int status) {
					if (status == TextToSpeech.SUCCESS) {
						ttsThread.setTextToSpeech(textToSpeech);
					}
				}
			});

			// Set right away, before onInit has confirmed the engine.
			textToSpeech.setSpeechRate(1.5f);

			if (sp_countdown_enabled) {
				startSignals = new StartSignalsHelper<CountdownSignal>(thread, settings, service, Setting.sp_voice_advance, new CountdownSignalsFactory(countdown_maxvol)); // schedule start signals
				lastStartSignal = startSignals.schedule();

				// The priority is raised only during the countdown; onStartSignal restores the
				// saved value.
				initialPriority = thread.getPriority();
				thread.setPriority(Thread.MAX_PRIORITY);
			}
		}
	}

	@Override
	public void onStartSignalChange(final TrackInfo trackInfo, final Bundle settings) {
		// Only rescheduled while the countdown is still pending. The old schedule is cancelled
		// first, so the new one does not run beside it.
		if (startSignals != null) {
			startSignals.unschedule();
			startSignals = new StartSignalsHelper<CountdownSignal>(thread, settings, service, Setting.sp_voice_advance, new CountdownSignalsFactory(countdown_maxvol));
			lastStartSignal = startSignals.schedule();
		}
	}

	@Override
	public void onTrackStop(final TrackInfo trackInfo, final Bundle settings) {
		if (startSignals != null) {
			// Dropped whether or not signals are pending, so the next track starts without them.
			startSignals = null;
			lastStartSignal = null;
		}

		if (thread != null) {
			thread.removeCallbacks();
			thread.stopLooper();
			thread = null;
		}

		if (textToSpeech != null) {
			// The volume is restored before the engine is shut down.
			setupVolume(false);

			initialVolume = null;

			textToSpeech.shutdown();
			textToSpeech = null;
		}
	}


	@Override
	public void onStartSignal(final TrackInfo trackInfo, final Bundle settings) {
		if (thread != null) {
			// Clearing startSignals opens the speed phase that onTrackChange checks for.
			startSignals = null; // start signals are finished
			final Integer priority = initialPriority;
			if (priority != null)
				thread.setPriority(priority.intValue());
		}
	}

	@Override
	public void onTrackChange(final TrackInfo trackInfo, final Bundle settings) {
		if ((thread != null) && (startSignals == null)) { // check opened interval
			final long currentTime = System.currentTimeMillis();
			
			// The speed phase waits until the final start signal has finished. It is still active
			// while now is before the start-open time plus the signal's duration.
			if ((lastStartSignal != null) && !lastStartSignal.isFinishedBefore(currentTime))
			{ 
				final long lastOpenTime = Setting.state_start_opened.read(settings, service);
				if ((lastOpenTime > 0) && (currentTime < (lastStartSignal.getDuration() + lastOpenTime)))
					return; // the last start signal is still being spoken
			}
			
			// Only acts when the two phases want different levels. For example, with
			// countdown_maxvol false, speed_maxvol true and initialVolume null, the volume is
			// raised. With countdown_maxvol true, speed_maxvol false and a saved volume, it is
			// restored.
			if ((speed_maxvol != countdown_maxvol) && (speed_maxvol == (initialVolume == null))) // do not mute after last signal
				setupVolume(speed_maxvol);

			if (Setting.gps_enabled.read(settings, service) && Setting.gps_speed_voice.read(settings, service)) { // check GPS conditions
				final LocationData newLocationData = trackInfo.getLocationData();
				final LocationGPS newLocation = newLocationData.getLocation();
				if (AccuracyLevel.good.isBetterThanIn(newLocation)) // check for GPS accuracy
					return;
				final TrackStats trackStats = trackInfo.getStatsInMotionAfterStartSignal();
				if (!trackStats.isStatsLocation(trackInfo.getLocationData()))
					return;

				// Doppler mode takes both the speed and the status from the GPS fix. Otherwise the
				// speed is derived from this fix and the previous good-accuracy one.
				final boolean dopplerSpeed = Setting.gps_use_doppler_speed.read(settings);
				final ChangeStatus status = (dopplerSpeed ? trackStats.getGPSStatus() : trackStats.getStatus());
				BigDecimal newSpeed = null;
				if (dopplerSpeed) {
					if (newLocation.hasSpeed())
						newSpeed = newLocation.getSpeed();
				}
				else {
					newSpeed = LocationSource.speed.get(newLocation, newLocationData.getPrevious(AccuracyLevel.good));
				}
				
				// A fix without a usable speed changes nothing, and lastData keeps the older
				// value.
				if (newSpeed != null) {
					final SpeedUnit units = Setting.gps_speed_units.read(settings, service);
					final boolean decimal = Setting.gps_speed_voice_decimal.read(settings, service);
					final BigDecimal speedValue = speedValue(newSpeed, decimal, units);
					final SpeedData newData = new SpeedData(status, speedValue, newLocation.getReceived());
					final int minSpeed = Setting.gps_motion_min_speed.read(settings, service);
					
					// The first usable fix only sets lastData, so it is never announced. For
					// example, with minSpeed 10, a deceleration from 11 to 9 announces 11. Growth
					// from 9 to 11 announces 11.
					if (lastData != null) {
						if (lastData.status.similar(status)) { // status remained the same 
							if (speed_maxonly) {}
							else if (ChangeStatus.deceleration.equals(status) // just dropped below minSpeed
									&& lastData.speedNotLess(minSpeed) && !newData.speedNotLess(minSpeed)) 
								thread.post(new SpeedSignal(thread, getSpeedSpeaches(lastData.speed, units), lastData, speed_maxvol));
							else if (status.isGrowth() && (newData.speedNotLess(minSpeed) && !lastData.speedNotLess(minSpeed))) // just reached minSpeed
								thread.post(new SpeedSignal(thread, getSpeedSpeaches(newData.speed, units), newData, speed_maxvol));
						} else { // status changed - announce the previous speed
							// On a status change the previous speed is announced, but only if it
							// reached minSpeed and the new status is not none. In max-only mode,
							// the previous status must also have been acceleration2max.
							if (lastData.speedNotLess(minSpeed) && !ChangeStatus.none.equals(status)) {
								if (speed_maxonly && !ChangeStatus.acceleration2max.equals(lastData.status) ) {
									;
								} else
									thread.post(new SpeedSignal(thread, getSpeedSpeaches(lastData.speed, units), lastData, speed_maxvol));
							}
						}
					}

					lastData = newData;
				}
			}
		}
	}

	/**
	 * Rounds half up after unit conversion. A converted 36.05 gives 36.1 with decimal on and 36
	 * with it off.
	 */
	BigDecimal speedValue(final BigDecimal speedMPS, final boolean decimal, final SpeedUnit units) {
		final BigDecimal newSpeedInUnits = units.fromMPS(speedMPS);
		return newSpeedInUnits.setScale(decimal ? 1 : 0, RoundingMode.HALF_UP);
	}

	/**
	 * A language code missing from lang2recordInfo leaves info null, and the call then throws
	 * NullPointerException.
	 */
	SpeechHelper getSpeachHelper() {
		String lang = Setting.state_lang.read();
		SpeechesInfo info = lang2recordInfo.get(lang);
		return info.getSpeechHelper(service.getResources());
	}

	/**
	 * Only Italian is changed. With withNoun set, the last element is held aside and the rest are
	 * joined without spaces into one element, with the noun appended after it. Any other language
	 * returns the list as given.
	 */
	private List<String> adopt4Languge(List<String> speaches, boolean withNoun) {
		String lang = Setting.state_lang.read();

		if ("it".equals(lang)) // Italian joins the number words into one word, the noun stays separate
			if (!speaches.isEmpty()) {
				String noun = null;
				if (withNoun) {
					LinkedList<String> result;
					if (speaches instanceof LinkedList)
						result = (LinkedList<String>)speaches;
					else
						result = new LinkedList<String>(speaches);
					noun = result.removeLast();
					if (speaches != result)
						speaches = result;
				}
				StringBuilder sb = new StringBuilder();
				for(String val : speaches)
					sb.append(val);
				speaches.clear();
				speaches.add(sb.toString());
				if (withNoun)
					speaches.add(noun);
			}
		return speaches;
	}
	
	private List<String> getStartSpeaches(final long timeToStartSignal) {
		final SpeechHelper helper = getSpeachHelper();
		final List<String> sp_start;
		if (timeToStartSignal == 0)
			sp_start = TTSServiceProcessor.sp_start;
		else {
			// Splits milliseconds into whole minutes and leftover seconds. For example, 90000
			// gives minutes 1 and seconds 30, and any leftover below one second is dropped.
			int seconds = (int) (((timeToStartSignal %60000)/1000));
			int minutes = (int) (timeToStartSignal/60000);
			LinkedList<String> tmp = new LinkedList<String>();
			if (minutes > 0)
				tmp.addAll(adopt4Languge(helper.getNounAmount(minutes, "minute"), true));
			if (seconds > 0)
				tmp.addAll(adopt4Languge(helper.getNounAmount(seconds, "second"), true));
			if (minutes == 1)
				tmp.removeFirst(); // a single minute is spoken without the number
			if (seconds > 0)
				tmp.removeLast(); // last - noun
			sp_start = tmp;
		}

		return sp_start;
	}

	/**
	 * For 12.5 (scale 1), integer is 12 and fraction is 0.5 × 10¹ = 5. The words for 12 are
	 * followed by "dot" and the words for 5, with each trailing unit noun removed. Only the
	 * integer part passes through adopt4Languge.
	 */
	private List<String> getSpeedSpeaches(final BigDecimal currentSpeedValue, final SpeedUnit units) {
		final int integer = currentSpeedValue.intValue();
		final int fraction;
		if (currentSpeedValue.scale() > 0)
			fraction = currentSpeedValue.subtract(BigDecimal.valueOf(integer)).scaleByPowerOfTen(currentSpeedValue.scale()).intValue();
		else
			fraction = 0;
		
		final SpeechHelper helper = getSpeachHelper();
		
		final LinkedList<String> result = new LinkedList<String>();
		
		if (integer > 0) {
			result.addAll(adopt4Languge(helper.getNounAmount(integer, units.speechName()), true));
			result.removeLast();
		}
		if (fraction > 0) {
			result.addAll(sp_dot);
			result.addAll(helper.getNounAmount(fraction, units.speechName()));
			result.removeLast();
		}
		
		return result;
	}

	/**
	 * The original volume is captured only once, so repeated raises still restore the level from
	 * before the first raise.
	 */
	private void setupVolume(final boolean on) {
		if (on) { // increase volume
			AudioManager audioManager = ((AudioManager)service.getSystemService(Context.AUDIO_SERVICE));
		    if (initialVolume == null)
		    	initialVolume = audioManager.getStreamVolume(stream);
		    audioManager.setStreamVolume(stream, audioManager.getStreamMaxVolume(stream), 0);
		}
		else if (initialVolume != null) { // restore volume
			AudioManager audioManager = ((AudioManager)service.getSystemService(Context.AUDIO_SERVICE));
			audioManager.setStreamVolume(stream, initialVolume, 0);
			initialVolume = null;
		}
	}

	/**
	 * One speed reading: its change status, its speed rounded in user units, and the time of the
	 * fix.
	 */
	static class SpeedData {

		private ChangeStatus status;
		private BigDecimal speed;
		private long speedMoment;

		public SpeedData(final ChangeStatus status, final BigDecimal speed, final long speedMoment) {
			this.status = status;
			this.speed = speed;
			this.speedMoment = speedMoment;
		}

		/**
		 * Readings of status acceleration2max never go stale.
		 */
		public boolean isActual() {
			return ((System.currentTimeMillis()-speedMoment) < actuality_duration) || ChangeStatus.acceleration2max.equals(status); // no restrictions on status acceleration2max
		}

		/**
		 * Only compares readings with equal status taken within 10 s of each other. While speed is
		 * growing, a lower value is less important. Otherwise a higher one is less important. For
		 * example, two growth readings of 20 and 22 make 20 the less important one.
		 */
		public boolean isLessImportantThen(final SpeedData last) {
			boolean result = false;

			if ((Math.abs(this.speedMoment - last.speedMoment) <= actuality_duration) && status.equals(last.status)) {
				if (status.isGrowth()) {
					result = (speed.compareTo(last.speed) < 0);
				} else {
					result = (speed.compareTo(last.speed) > 0);
				}
			}

			return result;
		}

		/**
		 * intValue truncates, so 9.9 against a minimum of 10 is false.
		 */
		public boolean speedNotLess(final int someSpeed) {
			return speed.intValue() >= someSpeed;
		}
	}

	enum SignalType {countdown, speed, direction}

	/**
	 * A spoken signal that also carries its kind and number, so two signals can be compared by
	 * value through numbersEquals.
	 */
	class SpeechNumberSignal<T extends Number> extends SpeechSignal {

		private final SignalType type;
		private final T value;

		private SpeechNumberSignal(final TTSProcessingThread thread, final List<String> speaches,
				final SignalType type, final T value, final boolean maxvol) {
			super(thread, TTSServiceProcessor.this.service, TTSServiceProcessor.this.service.getServiceSettings(), speaches, maxvol);
			this.type = type;
			this.value = value;
		}

		public boolean numbersEquals(SpeechNumberSignal<T> other) 
		{
			return (other != null) && (type == other.type) && value.equals(other.value);
		}
	}

	public static class SpeechSignal extends TTSSignal {

		@Override
		public String getSpeachText() {
			return speachText;
		}
		
		@Override
		public String getUtteranceId() {
			// Joins the text's hash with the object's identity hash, so equal texts still get
			// distinct utterance ids.
			return speachText.hashCode() + ":" + hashCode();
		}

		private final String speachText;

		public SpeechSignal(final TTSProcessingThread thread, final Context context, final Bundle settings,
				final List<String> speaches, boolean maxvol) {
			super(thread, maxvol);
			
			// Every key must exist in the language's table; an unknown key throws. Translations
			// are joined with single spaces.
			final Map<String, String> translations = recordInfo(settings).speechTranslations(context.getResources());
			
			String result = "";
			
			for(String speach : speaches) {
				String translated_part = translations.get(speach);

				if (translated_part == null)
					throw new RuntimeException("unexpected speach ["+speach+"]");
				if (!result.isEmpty())
					result += " ";
				result += translated_part;
			}
			
			this.speachText = result;
		}

		protected <T> T read(final Setting<T> setting, Bundle settings)
		{
			// A null bundle falls back to the stored setting value.
			return (settings == null) ? setting.read() : setting.read(settings);
		}

		protected SpeechesInfo recordInfo(Bundle settings) {
			String lang = read(Setting.state_lang, settings);
			return lang2recordInfo.get(lang);
		}

		@Override
		public String toString()
		{
			return getSpeachText();
		}
	}

	/**
	 * The speech thread that filters speed signals before queueing them. Other runnables pass
	 * through unchanged.
	 */
	public static class TTSServiceProcessingThread extends TTSProcessingThread {

		/**
		 * The most recent speed signal accepted for queueing; it is used to skip repeats.
		 */
		private volatile SpeedSignal last;

		public TTSServiceProcessingThread(final String threadName, final AudioManager audioManager, final int stream) {
			super(threadName, audioManager, stream);
		}

		@Override
		public void post(final Runnable runnable) {
			if (runnable instanceof SpeedSignal) { // filter speed signals
				SpeedSignal signal = (SpeedSignal) runnable;
				
				if (signal.data.speed == null)
					return; // no speed to announce

				final TTSSignal current = this.current;
				if (current != null) {
					// Walks the queue from the current signal. A new speed signal is dropped if an
					// unfinished queued speed signal outranks it under isLessImportantThen.
					for (TTSSignal till = current; !till.isLast(); till = till.next()) {
						if (!till.isFinished() && till instanceof SpeedSignal) { // not processed
							
							if (signal.data.isLessImportantThen(((SpeedSignal) till).data))
								return;
						}
					}
				}
		        
				// A repeat of the last accepted speed is dropped, even when the earlier one has
				// already been spoken.
				if ((last != null) && last.data.speed.equals(signal.data.speed))
					return;
				
		        last = signal; 
			}
			super.post(runnable);
		}
	};

	class CountdownSignal extends SpeechNumberSignal<Long> implements SheduledSignal {

		/**
		 * Set by the scheduler through setScheduled and read back through getScheduled.
		 */
		private volatile long scheduled;

		public CountdownSignal(final TTSProcessingThread thread, final List<String> speaches, final long timeToStartSignal, boolean maxvol) {
			super(thread, speaches, SignalType.countdown, timeToStartSignal	, maxvol);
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

	class CountdownSignalsFactory implements StartSignalsHelper.SignalsFactory<CountdownSignal> 
	{

		private boolean maxvol;

		public CountdownSignalsFactory(boolean maxvol) {
			this.maxvol = maxvol;
		}
		
		@Override
		public CountdownSignal createSignal(long timeBeforeStartSignal,
				long signalDuration, long advance) {
			// Uses the processor's thread field as it is when the helper asks for the signal.
			List<String> sp_start = getStartSpeaches(timeBeforeStartSignal);
			return new CountdownSignal(thread, sp_start, timeBeforeStartSignal, maxvol);
		}
		
	}

	class SpeedSignal extends SpeechNumberSignal<BigDecimal> {
		private SpeedData data;

		public SpeedSignal(final TTSProcessingThread thread, final List<String> speaches, final SpeedData data,
				final boolean maxvol) {
			super(thread, speaches, SignalType.speed, data.speed, maxvol);
			this.data = data;
		}

		@Override
		public void produce() {
			if (data.isActual()) // stale data is not announced
				super.produce();
			else
				this.setFinished();
		}
	}

	/**
	 * Maps a language code to its word table. Both the helper lookup and SpeechSignal text
	 * building depend on the current language being one of these six keys.
	 */
	final static Map<String, SpeechesInfo> lang2recordInfo = new HashMap<String, SpeechesInfo>();
	
	static {
		lang2recordInfo.put("en", new SpeechesInfo(R.array.en_speeches, "en"));
		lang2recordInfo.put("fr", new SpeechesInfo(R.array.fr_speeches, "fr"));
		lang2recordInfo.put("ru", new SpeechesInfo(R.array.ru_speeches, "ru"));
		lang2recordInfo.put("pt", new SpeechesInfo(R.array.pt_speeches, "pt"));
		lang2recordInfo.put("es", new SpeechesInfo(R.array.es_speeches, "es"));
		lang2recordInfo.put("it", new SpeechesInfo(R.array.it_speeches, "it"));
	}

	/**
	 * Keys into the language tables, not spoken text; SpeechSignal translates them.
	 */
	private final static List<String> sp_start = Arrays.asList("start");
	private final static List<String> sp_dot = Arrays.asList("dot");
	public final static List<String> sp_sos = Arrays.asList("sos");
}
