/*
 * Builds a time-ordered table of signals counting down to the start time read from settings, then
 * posts, cancels and queries them on a processing thread. Each constructor places one signal at
 * the start minus the advance, then steps backwards through the interval lengths in ascending
 * order, using each one until its own threshold or the time remaining before start. The map key is
 * the signal's scheduled epoch time, and schedule posts only the signals more than 100 ms away.
 */
package com.lorroren.signal;

import android.content.Context;
import android.os.Bundle;

import com.lorroren.cfg.Setting;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class StartSignalsHelper<T extends Signal & SheduledSignal>{

	private ProcessingThread thread;
	private TreeMap<Long,T> signals;

	private Context context;

	public StartSignalsHelper(ProcessingThread thread, Bundle settings, Context context,  
			Setting<Long> signalAdvanceSetting, SignalsFactory<T> factory){

		signals = new TreeMap<Long,T>();
		this.thread = thread;
		this.context = context; 
		
		// Interval length to how far before start that interval is used, ordered from 1 s up to 60
		// s.
		TreeMap<Long,Long> intervalsBegins = intervalsBegins(settings);

		long openedStart = read(Setting.state_start_opened, settings);		
		long signalAdvance = read(signalAdvanceSetting, settings);
		long signalDuration = read(Setting.sp_duration, settings);
		long delay;

		delay = 0;		
		long moment = openedStart-delay-signalAdvance;
		T signal = factory.createSignal(delay, 0, signalAdvance);
		signal.setScheduled(moment);
		signals.put(moment, signal);
		
		long intervalsStart;
		
		// Caps the stepping at the time left before start; a start already past makes it negative
		// and adds no stepped signals.
		signalDuration = Math.min(signalDuration,openedStart-System.currentTimeMillis());		
		for(Entry<Long,Long> ib: intervalsBegins.entrySet()){
			
			long interval = ib.getKey();
			intervalsStart = Math.min(ib.getValue(), signalDuration);

			// delay keeps counting from where the previous interval stopped
			while(delay<intervalsStart){
				// Rounds delay up to the next multiple of interval: with a 1 s threshold of 10000
				// and a 5 s threshold of 12000, delay goes from 1000 to 10000, then to 15000, so
				// the last step can pass its threshold by less than one interval.
				if(0==delay % interval) delay += interval;
				else delay += interval - delay % interval;
				moment = openedStart-delay-signalAdvance;
				signal = factory.createSignal(delay, interval, signalAdvance);
				signal.setScheduled(moment);
				signals.put(moment, signal);
			}
		}
	}

	public StartSignalsHelper(ProcessingThread thread, Bundle settings, Context context,  
			Setting<Long> signalAdvanceSetting, MultipleSignalsFactory<T> factory){

		signals = new TreeMap<Long,T>();
		this.thread = thread;
		this.context = context; 

		Map<Long,T> m;
		
		TreeMap<Long,Long> intervalsBegins = intervalsBegins(settings);

		long openedStart = read(Setting.state_start_opened, settings);		
		long signalAdvance = read(signalAdvanceSetting, settings);
		long signalDuration = read(Setting.sp_duration, settings);
		long delay;
		long tillStart = 0;

		// Each map key is an offset added to the step's moment, so one step can place several
		// signals after openedStart-tillStart-signalAdvance.
		m = factory.createSignals(tillStart, 0, signalAdvance);
		long moment;
		for(Entry<Long,T> s: m.entrySet()){
			delay = s.getKey();
			moment = openedStart-tillStart-signalAdvance+delay;
			T signal = s.getValue();
			signal.setScheduled(moment);
			signals.put(moment, signal);
		}
		
		long intervalsStart;
		T signal;
		
		signalDuration = Math.min(signalDuration,openedStart-System.currentTimeMillis());		
		for(Entry<Long,Long> ib: intervalsBegins.entrySet()){
			
			long interval = ib.getKey();
			intervalsStart = Math.min(ib.getValue(), signalDuration);

			// tillStart keeps counting from where the previous interval stopped
			while(tillStart<intervalsStart){
				if(0==tillStart % interval) tillStart += interval;
				else tillStart += interval - tillStart % interval;
				m = factory.createSignals(tillStart, interval, signalAdvance);
				for(Entry<Long,T> s: m.entrySet()){
					delay = s.getKey();
					moment = openedStart-tillStart-signalAdvance+delay;
					signal = s.getValue();
					signal.setScheduled(moment);
					signals.put(moment, signal);
				}
			}
		}		
	}

	public T schedule(){
		for(Entry<Long,T> e: signals.entrySet()){
			long delay = e.getKey()-System.currentTimeMillis();
			// Signals within 100 ms or already past are not posted, though lastSignal still
			// returns the latest entry.
			if(delay>100) thread.postDelayed(e.getValue(), delay);
		}
		return lastSignal();
	}

	public void unschedule(){
		// An audio thread clears its whole scheduled table; other threads cancel each future
		// signal one by one through their own removeCallbacks.
		if(thread instanceof AudioProcessingThread){
			((AudioProcessingThread)thread).removeCallbacks();
		}else{
			for(T t: restSignals()){
				thread.removeCallbacks(t);
			}
		}
	}

	public T nearestSignal(long duringPeriod){
		return nearestSignal(System.currentTimeMillis(), duringPeriod);
	}

	/**
	 * Picks the latest signal at or before moment, kept only if it was due no more than
	 * duringPeriod before now: signals at 10000 and 15000, with now at 16000 and a period of 2000,
	 * give the one at 15000.
	 */
	public T nearestSignal(long moment, long duringPeriod){
		long now = System.currentTimeMillis();
		Entry<Long,T> signal = signals.floorEntry(moment);
		return  (null!=signal && now-signal.getKey()<=duringPeriod)
		? signal.getValue() : null;
	}

	public Collection<T> restSignals(long moment){
		// Strictly later signals, as a live view of the table.
		return signals.tailMap(moment, false).values();
	}

	public Collection<T> restSignals(){
		return restSignals(System.currentTimeMillis());
	}

	public boolean hasMoreSignals(){
		return hasMoreSignals(System.currentTimeMillis());
	}

	/**
	 * True when at least one signal is after moment.
	 */
	public boolean hasMoreSignals(long moment){
		return null!=signals.higherEntry(moment);
	}

	public Entry<Long,T> lastSignalEntry(){
		return signals.lastEntry();
	}

	public T lastSignal(){
		Entry<Long,T> e = lastSignalEntry();
		return null==e ? null : e.getValue();
	}

	private TreeMap<Long,Long> intervalsBegins(Bundle settings){
		TreeMap<Long,Long> intervalsBegin = new TreeMap<Long,Long>();
		intervalsBegin.put(Time.second,		read(Setting.sp_interval_1Sec,	settings));
		intervalsBegin.put(Time.five_seconds,		read(Setting.sp_interval_5Sec,	settings));
		intervalsBegin.put(Time.ten_seconds,		read(Setting.sp_interval_10Sec,	settings));
		intervalsBegin.put(Time.half_minute,		read(Setting.sp_interval_30Sec,	settings));
		intervalsBegin.put(Time.minute,		read(Setting.sp_interval_60Sec,	settings));
		return intervalsBegin;
	}

	protected <C> C read(Setting<C> setting, Bundle bundle){
		return null==context ? 
				setting.read(bundle) : setting.read(bundle, context);			
	}

	public interface Time {
		public static final long second = 1000;
		public static final long five_seconds = 5*second;
		public static final long ten_seconds = 10*second;
		public static final long half_minute = 30*second;
		public static final long minute = 2*half_minute;
		/**
		 * minute is 60000 ms and hour is 3600000 ms.
		 */
		public static final long hour = 60*minute;
	}

	public interface SignalsFactory<T> {
		/**
		 * delay is the time in ms before start, and interval is 0 for the start signal.
		 */
		T createSignal(long delay, long interval, long advance);
	}

	public interface MultipleSignalsFactory<T> {
		Map<Long,T> createSignals(long delay, long interval, long advance);
	}

}
