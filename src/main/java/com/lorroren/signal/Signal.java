/*
 * Runnable base that stamps the start time and then calls produce; Long.MAX_VALUE in started and
 * finished means the event has not happened yet.
 */
package com.lorroren.signal;

public abstract class Signal implements Runnable {

	public final void run() {
		this.setStarted(); produce();
	}
	
	public void setStarted(){
		started = System.currentTimeMillis();
	}
	
	/**
	 * Goes through the overridable setFinished(long), so subclasses advance their chains here too.
	 */
	public void setFinished(){
		setFinished(System.currentTimeMillis());
	}

	protected void setFinished(long when){
		finished = when;			
	}
	
	public long getDuration() {
		return duration;
	}

	public boolean isStarted(){
		return started!=Long.MAX_VALUE;
	}

	public boolean isFinished(){
		return finished!=Long.MAX_VALUE;
	}

	public boolean isFinishedBefore(long moment){
		return moment >= this.finished;
	}
	
	abstract protected void produce();

	protected volatile long finished = Long.MAX_VALUE;
	protected volatile long started = Long.MAX_VALUE;
	protected volatile long duration = 0;


}
