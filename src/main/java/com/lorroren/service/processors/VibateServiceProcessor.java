package com.lorroren.service.processors;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;

import com.lorroren.cfg.Setting;
import com.lorroren.location.AccuracyLevel;
import com.lorroren.location.ChangeStatus;
import com.lorroren.location.LocationData;
import com.lorroren.location.LocationGPS;
import com.lorroren.location.stats.TrackInfo;
import com.lorroren.location.stats.TrackStats;
import com.lorroren.service.LorroRenService;
import com.lorroren.service.LorroRenServiceProcessor;
import com.lorroren.signal.ProcessingThread;
import com.lorroren.signal.SheduledSignal;
import com.lorroren.signal.Signal;
import com.lorroren.signal.StartSignalsHelper;
import com.lorroren.signal.StartSignalsHelper.Time;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * <p>Процессор вибраций
 */
public class VibateServiceProcessor extends LorroRenServiceProcessor {

	private ProcessingThread thread;
	private Vibrator vibrator;
	private volatile Integer initialPriority;

	private StartSignalsHelper<SheduledVibrateSignal> startSignals;
	private VibrateSignal lastStartSignal;

	public VibateServiceProcessor(LorroRenService service, int hashCode) {
		super(service, hashCode);
		vibrator = (Vibrator)service.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onStartTrack(TrackInfo trackInfo, Bundle cfg) {
		boolean sp_vibrate_ok = Setting.sp_enabled.read(cfg, service) && Setting.sp_vibrate_enabled.read(cfg, service);
		boolean gps_kmh_vibrate_ok = Setting.gps_enabled.read(cfg, service) && Setting.gps_speed_growth_vibrate.read(cfg, service);
		boolean gps_maxkmh_vibrate_ok = Setting.gps_enabled.read(cfg, service) && Setting.gps_max_speed_vibrate.read(cfg, service);

		if (sp_vibrate_ok || gps_kmh_vibrate_ok || gps_maxkmh_vibrate_ok) {
			// The thread exists only if some vibration is enabled; otherwise onTrackChange always
			// returns early.
			thread = new ProcessingThread("LorroRenVibrationThread");	//Создаем поток обработки событий
		
			if (sp_vibrate_ok) {
				startSignals = new StartSignalsHelper<SheduledVibrateSignal>(
						thread, cfg, service,
						Setting.sp_vibrate_advance,
						new ContdownSignalsFactory()
						);
				lastStartSignal = startSignals.schedule();
				// The original priority is kept so onStartSignal can restore it.
				initialPriority = thread.getPriority();
				
				thread.setPriority(Thread.MAX_PRIORITY); //На время countdown приоритет нужно увеличить
			}
		}
	}

	@Override
	public void onStartSignalChange(TrackInfo trackInfo, Bundle cfg) {
		if (startSignals != null) {
			// The old countdown is removed first so that two sets of signals do not both fire.
			startSignals.unschedule();
			//Запланируем новый стартовый сигнал
			startSignals = new StartSignalsHelper<SheduledVibrateSignal>(
					thread, cfg, service,
					Setting.sp_vibrate_advance,
					new ContdownSignalsFactory()
					);
			lastStartSignal = startSignals.schedule();
		}
	}

	@Override
	public void onTrackStop(TrackInfo trackInfo, Bundle cfg) {
		// After the start signal startSignals is already null, so only a stop before the start
		// unschedules anything.
		if (startSignals != null) {
			//Если остановка до старта - то желательно убрать ненужные стартовые сигналы
			startSignals.unschedule();
			startSignals = null;
			lastStartSignal = null;
		}
		if (thread != null) {
			thread.stopLooper();
			thread = null;
		}
	}

	@Override
	public void onStartSignal(TrackInfo trackInfo, Bundle cfg) {
		startSignals = null;	//Стартовые сигналы получены, больше делать мы с ними ничего не будем
		//Вернем приоритет потока обработки сигналов в исходное состояние, теперь мы ему не сильно нужны
		Integer priority = initialPriority;
		// initialPriority stays null when no countdown was scheduled, and then the priority is
		// left as it is; the volatile field is read once into a local.
		if (priority != null) {
			thread.setPriority(priority);
		}
	}

	@Override
	public void onTrackChange(TrackInfo trackInfo, Bundle cfg) {
		// A non-null startSignals means the start signal has not yet arrived, so speed vibrations
		// are suppressed until then.
		if (thread == null || startSignals != null)
			return;

		//Если стартовые сигналы еще воспроизводятся - не делаем ничего
		long now = System.currentTimeMillis(); 
		// Speed vibrations are held back until the last countdown signal has finished, so they do
		// not overlap it; a start time of 0 or less skips this check.
		if (lastStartSignal != null && !lastStartSignal.isFinishedBefore(now)) {
			long start = Setting.state_start_opened.read(cfg, service);
			if (start > 0 && System.currentTimeMillis() < start + lastStartSignal.getDuration())
				return;	//Стартовые сигналы еще воспроизводятся
		}
		
		if (Setting.gps_enabled.read(cfg, service)) {
			LocationData ld = trackInfo.getLocationData();
        	LocationGPS location = ld.getLocation();
        	boolean useDopplerSpd = Setting.gps_use_doppler_speed.read(cfg);

        	// Returns when AccuracyLevel.good rates better than this fix, so no speed vibration
        	// comes from such a fix.
        	if (AccuracyLevel.good.isBetterThanIn(location))
        		return;
        	
			TrackStats stats = trackInfo.getStatsInMotionAfterStartSignal();
			if (stats.isStatsLocation(ld)) {
				ChangeStatus status = useDopplerSpd ? stats.getGPSStatus() : stats.getStatus();
				// Only these two statuses vibrate; any other status does nothing.
				switch (status) {
					case acceleration2max: {
						if (Setting.gps_max_speed_vibrate.read(cfg, service)) {
							thread.post(new VibrateSignal(vibrator, SignalPattern.max_speed));
						}
					}
					break;
					case acceleration: {
						if (Setting.gps_speed_growth_vibrate.read(cfg, service)) {
							thread.post(new VibrateSignal(vibrator, SignalPattern.accel));
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * <p>Фабрика создания последовательности стартовых сигналов Совмещает в себе фабрику генератора сигналов
	 * и комплект сигналов вибрации
	 */
	class ContdownSignalsFactory implements StartSignalsHelper.MultipleSignalsFactory<SheduledVibrateSignal> {

		@Override
		public Map<Long, SheduledVibrateSignal> createSignals(long time2start, long signalInterval,	long signalAdvance) {
			//По времени до старта выбираем вид сигнала
			Map<Long, SheduledVibrateSignal> _signals = new TreeMap<Long, SheduledVibrateSignal>(); //Описание всех сигналов для постановки в очереди
			if (time2start == 0) {					//До старта 0 - отдаем СТАРТ
				_signals.put(0L, new SheduledVibrateSignal(vibrator, SignalPattern.start));
			} else if (signalInterval == Time.second) {				//Интервал 1 секунда
				// With a one-second interval the count grows near the start: up to 5000 ms triple,
				// up to 10000 ms twice, otherwise single.
				if (time2start <= Time.five_seconds)
					_signals.put(0L, new SheduledVibrateSignal(vibrator, SignalPattern.triple));
				else if (time2start <= Time.ten_seconds)
					_signals.put(0L, new SheduledVibrateSignal(vibrator, SignalPattern.twice));
				else
					_signals.put(0L, new SheduledVibrateSignal(vibrator, SignalPattern.single));
			} else  {
				// The minute check must come first, since every minute multiple also divides by 30
				// s and 10 s: 120000 gives four, 90000 triple, 20000 twice, 25000 single.
				if (time2start % Time.minute == 0) {
					_signals.put(0L, new SheduledVibrateSignal(vibrator, SignalPattern.four));
				} else if (time2start % Time.half_minute == 0) {
					_signals.put(0L, new SheduledVibrateSignal(vibrator, SignalPattern.triple));
				} else if (time2start % Time.ten_seconds == 0) {
					_signals.put(0L, new SheduledVibrateSignal(vibrator, SignalPattern.twice));
				} else
					_signals.put(0L, new SheduledVibrateSignal(vibrator, SignalPattern.single));
			}

			//Если запланированы сигналы синхронизации, то вставим и их
			TreeSet<Long> winSigIntervals = Setting.readSyncMoments(service.getServiceSettings());
			if (winSigIntervals.contains(time2start)) {
				//5 сигналов подряд с интервалом 1000 до момента старта 
				for(long dt = 1000L; dt <= 5000L; dt+= 1000L) {
					// Keys -5000..-1000 sit before the main 0 key in the TreeMap, giving five
					// single pulses one second apart.
					_signals.put(-dt, new SheduledVibrateSignal(vibrator, SignalPattern.single));
				}
			}
			return _signals;
		}

	}
	
	/**
	 * <p>Этот класс описывает отложенный сигнал, который можно разместить в очереди сигналов
	 */
	public static class SheduledVibrateSignal extends VibrateSignal implements SheduledSignal {

		private volatile long sheduled;
		
		public SheduledVibrateSignal(Vibrator vibrator, long[] pattern) {
			super(vibrator, pattern);
		}

		@Override
		public void setScheduled(long scheduled) {
			this.sheduled = scheduled;
		}

		@Override
		public long getScheduled() {
			return sheduled;
		}

	}

	/**
	 * <p>Простой сигнал вибровызова
	 */
	public static class VibrateSignal extends Signal {

		private Vibrator vibrator;
		private final long[] pattern;

		public VibrateSignal(Vibrator vibrator, long[] pattern) {
			this.vibrator = vibrator;
			this.pattern = pattern;
			// Duration is the sum of all pattern entries, waits included; for example twice gives
			// 0+128+64+128 = 320 ms.
			for(long p : pattern) duration+=p;
		}

		@Override
		protected void produce() {
			// Android patterns alternate wait and vibrate times starting with a wait, so the
			// leading 0 starts at once; repeat index -1 plays the pattern a single time.
			vibrator.vibrate(pattern, -1);
			setFinished(started+duration);
		}
		
	}

	/**
	 * <p>В этом классе собраны паттерны описания вибросигналов
	 */
	public interface SignalPattern {
		//Один сигнал 128мс
		long[] single = { 0L, 128 };
		//Два сигнала 128мс с интервалом 64мс
		long[] twice = { 0L, 128, 64, 128 };
		//3 сигнала
		long[] triple = { 0L, 128, 64, 128, 64, 128};
		//4 сигнала 128мс с интервалом 64мс
		long[] four = { 0L, 128, 64, 128, 64, 128, 64, 128 };
		//Стартовый сигнал 3 секунды
		long[] start = { 0L, 3000 };
		//Скорость близится к максимуму
		long[] max_speed = { 0, 256, 244, 256  };
		//Ускоряемся
		long[] accel = { 0, 256  };
		//Сигнал SOS
		long[] sos = { 0, 125, 100, 125, 100, 125, 100, 300  , 100, 300, 100, 300  , 100, 125, 100, 125, 100, 125 };
	}

}
