/*
 * Plays a PCM record through an AudioTrack created by the owning thread, and links signals into a
 * doubly linked chain that plays back to back. run starts a signal, which becomes the thread's
 * current and the chain head. Finishing, whether by marker, by a delayed terminator or by any
 * failure, releases the track and posts next at the front of the queue, or clears current at the
 * chain's end. The chain timing helpers let the thread decide whether a new signal can still be
 * appended.
 */
package com.lorroren.signal;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.lorroren.LorroRen;

public abstract class AudioSignal extends Signal {
	
	private final AudioProcessingThread thread;
	private volatile AudioSignal next;
	private volatile AudioSignal prev;
	private volatile AudioTrack track;
	private volatile Runnable terminator;
	private final boolean maxvol;
	static final String tag = AudioSignal.class.getSimpleName();

	public abstract byte[] getReccord();

	public AudioSignal(AudioProcessingThread thread, boolean maxvol){
		this.thread = thread;
		this.maxvol = maxvol;
	}
	
	/**
	 * Sums durations plus one gap per link: 200, 300 and 100 ms with a 75 ms gap give
	 * 200+75+300+75+100 = 750.
	 */
	public long chainDuration(long delayBetweenSignals){
		return isLast() ? duration 
				: duration+delayBetweenSignals+next.chainDuration(delayBetweenSignals);
	}
	
	/**
	 * Measures from the scheduled time, or else from the start time; an unscheduled signal not yet
	 * started never counts as finished, since m stays 0.
	 */
	public boolean shouldBeFinished(long delayBetweenSignals){
		long m;
		if(this instanceof SheduledSignal){
			m = ((SheduledSignal)this).getScheduled();
		}else{
			m = isStarted() ? started : 0;
		}
    	return (m>0 && (m+chainDuration(delayBetweenSignals)<System.currentTimeMillis()));
	}
	
	public AudioSignal last(){
		return !isLast() ? next.last(): this; 
	}
	
	public boolean isLast(){
		return (null==next);
	}

	public boolean isFirst(){
		return (null==prev);
	}
	
	public AudioSignal next(){
		return next;
	}
	
	void clearPrev(){
		prev = null;
	}
	
	/**
	 * Becoming the head clears prev, so isFirst holds for the running signal.
	 */
	public void setStarted(){
		super.setStarted();
		prev = null;
		thread.current = this;
	}

    /**
     * The isFinished check lets both marker and terminator fire while only the first call releases
     * the track and advances the chain.
     */
    protected void setFinished(long when){
    	if(!isFinished()){
    		super.setFinished(when);
    		if(null!=track){
    			thread.releaseTrack(track);
    			track = null;
    		}
    		if(null!=next)
    			thread.postAtFrontOfQueue(next);
    		else
    			thread.current = null;
    	}
    }
    
	@Override
	public void produce() {
		try{
			byte[] reccord = this.getReccord();
			if(0==reccord.length){
				LorroRen.loge(tag, "audio signal "+this+" reccord.length == "+0);
				this.setFinished();
			}else{
				int duration = (int)this.getDuration();
				this.track = thread.createTrack(reccord.length);
				int n = track.write(reccord, 0, reccord.length);
				if(n<reccord.length){
					LorroRen.loge(tag, "audio signal "+this+" MediaPlayer.write() has returned "+n);
					this.setFinished();
				}else{
					// The marker sits 10 ms before the end, in frames: 500 ms at 44100 Hz gives
					// (500-10)*44 = 21560; a nonzero result finishes the signal at once.
					if(0!=(n=track.setNotificationMarkerPosition((duration-10)*(track.getSampleRate()/1000)))){
						LorroRen.loge(tag, "audio signal "+this+" MediaPlayer.setNotificationMarkerPosition() has returned "+n);									
						this.setFinished();
					}else{
						track.setPlaybackPositionUpdateListener
							(new AudioTrack.OnPlaybackPositionUpdateListener() {								
							@Override
							public void onPeriodicNotification(AudioTrack track) {
							}														
							@Override
							public void onMarkerReached(AudioTrack track) {
								if(null!=terminator){
									thread.removeCallbacks(terminator);
									terminator = null;
								}
								setFinished();
							}
						});
						// Fallback after duration ms in case the marker never fires; each path
						// cancels the terminator before finishing.
						terminator = new Runnable(){
							@Override
							public void run() {
								if(null!=terminator){
									thread.removeCallbacks(terminator);
									terminator = null;
								}
								setFinished();
							}};
						track.play();
						thread.postDelayed(terminator, duration);
						if(maxvol){
							// MAXIMIZE THE STREAM VOLUME
							AudioManager am = thread.getAudioManager();
							int st = track.getStreamType();
							int v = am.getStreamMaxVolume(st);
							if(v!=am.getStreamVolume(st)){
								am.setStreamVolume(st, v, 0);
							}
						}
					}		
				}
			}
		}catch(RuntimeException re){
			LorroRen.loge(tag, " RuntimeException ", re);
			this.setFinished();
		}catch(Exception e){
			LorroRen.loge(tag, " Exception ", e);
			this.setFinished();
		}
	}

	void clearNext(){
		next = null;
	}
	
	/**
	 * Only the neighbours are relinked; this signal's own prev and next keep their values.
	 */
	void excludeSelf(){
		if(null!=prev) prev.next = next;
		if(null!=next) next.prev = prev;
	}

	void append(AudioSignal signal){
		AudioSignal l = last();
		l.next = signal;
		signal.prev = l;
	}

}
