/*
 * Posts itself on the handler at firstMoment and again every 1000 ms after, calling
 * controller.refresh on each run. Each delay comes from the absolute moment, so slow ticks do not
 * build up drift. A tick that is already late gets zero delay, so missed ticks run back to back.
 */
package com.lorroren.activity.main;

import android.os.Handler;

/**
 * From the first moment on, once a second, has its controller redraw until stopped.
 */
public class ControllerRefresher implements Runnable {
	private final Controller<?> controller;
	private final Handler handler;
	private volatile long moment;
	private volatile boolean refreshing;

	public ControllerRefresher(Controller<?> controller, Handler handler, long firstMoment) {
		this.controller = controller;
		this.handler = handler;
		this.moment = firstMoment;
	}

	public void startRefreshing() {
		refreshing = true;
		schedule();
	}

	public void stopRefreshing() {
		// Clearing the flag stops a run that is already dequeued, and removeCallbacks drops the
		// pending post.
		refreshing = false;
		handler.removeCallbacks(this);
	}

	private void schedule() {
		handler.postDelayed(this, Math.max(0, moment - System.currentTimeMillis()));
	}

	@Override
	public void run() {
		if (refreshing) {
			controller.refresh();
			moment += 1000;
			schedule();
		}
	}
}
