/*
 * Wraps a thread that runs an Android Looper and forwards posts, delayed posts, messages and
 * removals to the Handler bound to it. The constructor starts the thread and blocks until run has
 * created the handler, so every forwarding method can be called as soon as construction returns.
 */
package com.lorroren.signal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Semaphore;

public class ProcessingThread extends Thread{
	
	private Looper looper;
	private Handler handler;

	private final Handler.Callback callback;
	private Semaphore semaphore = new Semaphore(0);
	
	
	public ProcessingThread(String name){
		super();
		this.setName(name);
		callback = null;
		start();
		// Returns whether it sees the released zero-permit semaphore or the one-permit replacement
		// made in run.
		accureThreadSemaphore();
	}

	public ProcessingThread(String name, Handler.Callback callback){
		super();
		this.setName(name);
		this.callback = callback;
		start();
		accureThreadSemaphore();
	}
	
	void accureThreadSemaphore() {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {throw new RuntimeException(e);}
	}

	void releaseThreadSemaphore() {
		semaphore.release();
	}

	public void stopLooper(){
		if(null!=looper) looper.quit();			
	}
	
	public void run(){
		Looper.prepare();
		handler = createHandler(callback, (looper=Looper.myLooper()));
		releaseThreadSemaphore();
		semaphore = new Semaphore(1);
		Looper.loop();
	}

	public void post(Runnable r) {
		handler.post(r);
	}
	
	public void postAtFrontOfQueue(Runnable r) {
		handler.postAtFrontOfQueue(r);
	}
	
	public void postDelayed(Runnable r, long delayMillis) {
		handler.postDelayed(r, delayMillis);
	}

	public void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

	public void removeCallbacks(Runnable r){
		handler.removeCallbacks(r);
	}

	/**
	 * Called on the new thread before the loop starts; a null callback gives a plain handler.
	 */
	protected Handler createHandler(Handler.Callback callback, Looper looper){
		return null==callback ? new Handler(looper) : new Handler(looper, callback);		
	}
	
}
