/*
 * Runs audio signals on a looper thread and chains a newly posted signal behind the one playing
 * when it can still finish before the next scheduled signal. Delayed scheduled signals are
 * recorded by their scheduled time in scheduled, while the signals themselves set and clear
 * current as they start and finish. Removal either unlinks a signal from its chain or cancels a
 * scheduled head and reposts its successor at that head's time.
 */
package com.lorroren.signal;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.lorroren.LorroRen;

import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class AudioProcessingThread extends ProcessingThread{

    /**
     * Scheduled epoch time to the chain head posted for it; filled only by postDelayed, and only
     * for signals that are also SheduledSignal.
     */
    protected volatile SortedMap<Long,AudioSignal> scheduled = 
    		Collections.synchronizedSortedMap(new TreeMap<Long,AudioSignal>());
    
    protected volatile AudioSignal current;
    
    protected final String tag = 
    		this.getClass().getName();

    static final long processing_delay = 75; // Time for processing signals
    
    public AudioProcessingThread(String name) {
    	super(name);
    }

    protected abstract AudioTrack createTrack(int len);
    protected abstract AudioManager getAudioManager();

    /**
     * Stops a playing track before releasing it; failures are only logged, so a finishing signal
     * still moves on to its successor.
     */
    protected void releaseTrack(AudioTrack _track) {
    	try{
        	if(AudioTrack.PLAYSTATE_PLAYING==_track.getPlayState()){
        		_track.stop();
        	}
        	_track.release();
    	}catch(RuntimeException re){
    		LorroRen.loge(tag, "audio signal"
    				+" not released "
    				+" (signal:"+this+", thread "+Thread.currentThread().getName()+")"
    				+" due to RuntimeException ", re);
    	}catch(Exception e){
    		LorroRen.loge(tag, "audio signal"
    				+" not released "
    				+" (signal:"+this+", thread "+Thread.currentThread().getName()+")"
    				+" due to Exception ", e);
 		}
    }
    
    /**
     * Walks scheduled heads at least 100 ms ahead, in time order, to find the chain the new signal
     * can follow: now 1000, current started at 900 lasting 500 ends at 1400, and 1400+75+300 for a
     * 300 ms signal is 1775, before a head at 2000, so it is appended to current.
     */
    public void post(Runnable r) {
    	if(r instanceof AudioSignal){	
    		AudioSignal as = (AudioSignal) r;
    		AudioSignal cr = current;
    		if(null!=cr){
    			long t = System.currentTimeMillis();
        		Map<Long,AudioSignal> m;
        		// Copies the range while holding the map's lock, since iterating a synchronized
        		// map needs that lock.
        		synchronized (scheduled) { m = new TreeMap<Long,AudioSignal>(scheduled.subMap(t+100, Long.MAX_VALUE)); }
        		for(Entry<Long,AudioSignal> e: m.entrySet()){
        			long nsst = e.getKey();
        			// A scheduled head that hasn't started yet begins at its scheduled time.
        			long csit = (cr.isStarted() ? cr.started : cr != current ? ((SheduledSignal) cr).getScheduled() : System.currentTimeMillis());
        			long csfs = csit+cr.chainDuration(processing_delay);
        			if((csfs+processing_delay+as.duration)<nsst){
        				break;
        			}else{
        				cr = e.getValue();
        			}    			
        		}
    			// A chain already past its end would never reach the appended signal, so it is
    			// posted on its own instead.
    			if(!cr.shouldBeFinished(processing_delay))cr.append(as);
    			else super.post(r);
    		}else{
    			super.post(r);
    		}
    	}else{    	
    		super.post(r);
    	}
    }

    public synchronized void postDelayed(Runnable r, long delayMillis){
    	super.postDelayed(r, delayMillis);
    	if(r instanceof AudioSignal && r instanceof SheduledSignal) {
    		scheduled.put(((SheduledSignal)r).getScheduled(),(AudioSignal)r);
    	}
    }    

    public void removeCallbacks(Runnable r){
    	if(r instanceof AudioSignal) {
    		AudioSignal as = (AudioSignal)r;
    		// The playing signal is left to end through its own marker or terminator.
    		if(as==current)return;
    		else if(!as.isFirst()){
    			as.excludeSelf();
    			return;
    		}else{
    			Long k = null;
    			for(Entry<Long,AudioSignal> e: scheduled.entrySet()){
    				if(e.getValue()==as){
    					k = e.getKey(); 
    					break;
    				}
    			}
    			if(null!=k){
    				AudioSignal s = scheduled.remove(k);
    				super.removeCallbacks(s);
    				AudioSignal n = s.next();
    				if(null!=n){
    					n.clearPrev();
    					postDelayed(n, k-System.currentTimeMillis());
    				}
    				return;
    			}
    		}
    	}
   		super.removeCallbacks(r);    		
    }
    
    public void removeCallbacks(){
    	AudioSignal c;
    	// Cutting current's chain stops its queued followers from being posted when it finishes.
    	if(null!=(c=current)) c.clearNext();
    	for(AudioSignal as: scheduled.values()){
   			super.removeCallbacks(as);
    	}
    	scheduled.clear();
    }

}
