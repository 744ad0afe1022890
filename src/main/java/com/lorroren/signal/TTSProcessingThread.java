/*
 * Speaks text signals through a TextToSpeech engine on a looper thread, chaining signals posted
 * while one is speaking behind it. inqeue maps utterance ids to signals so the engine's progress
 * callbacks can mark them started or finished, and finishing posts the next signal in the chain.
 * scheduled records delayed heads by scheduled time so they can be cancelled or replaced by their
 * successor.
 */
package com.lorroren.signal;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

public class TTSProcessingThread extends ProcessingThread{

    protected volatile SortedMap<Long,TTSSignal> scheduled = 
    		Collections.synchronizedSortedMap(new TreeMap<Long,TTSSignal>());
    protected volatile Hashtable<String,TTSSignal> inqeue = 
    		new Hashtable<String,TTSSignal>();
    
    protected volatile TTSSignal current;
    
    protected final String tag; 

    protected final AudioManager audioManager;
	protected final int stream;
    protected volatile TextToSpeech textToSpeech;

    static final long processing_delay = 75; // Time for processing signals

    /**
     * Engine callbacks: onStart makes the signal current again through setStarted, while done and
     * error both deregister the signal and finish it so its chain moves on.
     */
    protected UtteranceProgressListener listener 
    	= new UtteranceProgressListener(){
		@Override
		public void onDone(String utteranceId) {
			TTSSignal s = inqeue.remove(utteranceId);
			if(null!=s) s.setFinished();
		}
		@Override
		public void onError(String utteranceId) {
			TTSSignal s = inqeue.remove(utteranceId);
			if(null!=s) s.setFinished();
		}
		@Override
		public void onStart(String utteranceId) {
			TTSSignal s = inqeue.get(utteranceId);
			if(null!=s) s.setStarted();
		}    	
    };
    
    public TTSProcessingThread(String name, AudioManager audioManager, int stream) {
    	super(name);
    	this.audioManager = audioManager;
    	this.stream = stream;
    	tag = this.getClass().getName();
    }
    
    protected TextToSpeech getTextToSpeech() {
		return textToSpeech;
	}
    
    /**
     * Null is accepted, and signals then finish at once in produce.
     */
    public void setTextToSpeech(TextToSpeech textToSpeech) {
    	this.textToSpeech = textToSpeech;
    	if(null!=this.textToSpeech){
       		this.textToSpeech.setOnUtteranceProgressListener(listener);
    	}
	}

	protected int getSpeechStream(){
		return stream;
    }

	protected AudioManager getAudioManager(){
		return audioManager;
	}
	
    /**
     * Registers the id first so callbacks can find the signal; while a signal is speaking, the new
     * one is appended to its chain with no timing check, and otherwise it is posted directly.
     */
    public void post(Runnable r) {
    	if(r instanceof TTSSignal){	
    		TTSSignal as = (TTSSignal) r;
    		inqeue.put(as.getUtteranceId(), as);
    		TTSSignal cr = current;
    		if(null!=cr){
    			cr.append(as);
    			return;
    		}
    	}
   		super.post(r);
    }

    /**
     * Also registers the id, so a delayed signal is found by the callbacks once it speaks.
     */
    public synchronized void postDelayed(Runnable r, long delayMillis){
    	super.postDelayed(r, delayMillis);
    	if(r instanceof TTSSignal && r instanceof SheduledSignal) {
    		TTSSignal ttss = (TTSSignal)r;
    		inqeue.put(ttss.getUtteranceId(), ttss);
    		scheduled.put(((SheduledSignal)r).getScheduled(),ttss);
    	}
    }    

    public void removeCallbacks(Runnable r){
    	if(r instanceof TTSSignal) {
    		TTSSignal as = (TTSSignal)r;
    		// The speaking signal stays registered, so its done callback still finishes it.
    		if(as!=current) inqeue.remove(as.getUtteranceId());
    		if(as==current)return;
    		else if(!as.isFirst()){
    			as.excludeSelf();
    			return;
    		}else{
    			Long k = null;
    			for(Entry<Long,TTSSignal> e: scheduled.entrySet()){
    				if(e.getValue()==as){
    					k = e.getKey(); 
    					break;
    				}
    			}
    			if(null!=k){
    				TTSSignal s = scheduled.remove(k);
        			inqeue.remove(s.getUtteranceId());
    				super.removeCallbacks(s);
    				// The successor becomes the new head, reposted for the removed head's time.
    				TTSSignal n = s.next();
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
    	TTSSignal c;
    	// Cutting current's chain keeps its followers from being posted; current stays in inqeue
    	// so its done callback still ends it.
    	if(null!=(c=current)) c.clearNext();
    	for(TTSSignal as: scheduled.values()){
    		inqeue.remove(as.getUtteranceId());
   			super.removeCallbacks(as);
    	}
    	scheduled.clear();
    }

}
