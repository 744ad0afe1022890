/*
 * Speaks one text through the thread's engine and links signals into a doubly linked chain that
 * speaks back to back. The engine's progress callbacks, routed by utterance id, mark the start and
 * the finish; finishing posts next at the front of the queue or clears the thread's current.
 */
package com.lorroren.signal;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public abstract class TTSSignal extends Signal {
	
	private final TTSProcessingThread thread;
	private volatile TTSSignal next;
	private volatile TTSSignal prev;
	private final boolean maxvol;
	static final String tag = TTSSignal.class.getSimpleName();

	public abstract String getSpeachText();
	public abstract String getUtteranceId();

	public TTSSignal(TTSProcessingThread thread, boolean maxvol){
		this.thread = thread;
		this.maxvol = maxvol;
	}
	
	public TTSSignal last(){
		return !isLast() ? next.last(): this; 
	}
	
	public boolean isLast(){
		return (null==next);
	}

	public boolean isFirst(){
		return (null==prev);
	}
	
	public TTSSignal next(){
		return next;
	}
	
	void clearPrev(){
		prev = null;
	}

	@Override
	public void setStarted(){
		super.setStarted();
		prev = null;
		thread.current = this;
	}

    protected void setFinished(long when){
    	if(!isFinished()){
    		super.setFinished(when);
    		if(null!=next)
    			thread.postAtFrontOfQueue(next);
    		else
    			thread.current = null;
    	}
    }
    
	@Override
	public void produce() {
		TextToSpeech tts = thread.getTextToSpeech();
		if(null!=tts){
			int stream = thread.getSpeechStream();
			HashMap<String,String> params = new HashMap<String,String>();
    		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(stream));
    		// The id lets the thread's listener match the engine's callbacks to this signal.
    		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getUtteranceId());
    		if(maxvol){
        		// MAXIMIZE THE STREAM VOLUME
    			params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");
        		AudioManager am = thread.getAudioManager();
        		int v = am.getStreamMaxVolume(stream);
        		if(v!=am.getStreamVolume(stream)){
        			am.setStreamVolume(stream, v, 0);
        		}        		
    		}
			// QUEUE_FLUSH drops whatever the engine still has queued; the order of speech comes
			// from the chain.
			tts.speak(getSpeachText(), TextToSpeech.QUEUE_FLUSH, params);
		}else{
			// Without an engine the signal finishes at once, so its chain still advances.
			this.setFinished();
		}
	}
	
	void clearNext(){
		next = null;
	}
	
	void excludeSelf(){
		if(null!=prev) prev.next = next;
		if(null!=next) next.prev = prev;
	}

	void append(TTSSignal signal){
		TTSSignal l = last();
		l.next = signal;
		signal.prev = l;
	}

}
