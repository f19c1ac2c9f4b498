/*
 * Repeats a given task every 500 ms on the main looper by reposting itself after each run, until
 * stop removes the pending post.
 */
package com.branodor.syubbanulmuslimin;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop; the screens use it to
 * blink the current time while paused.
 */
public class BlinkHandler implements Runnable {

	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkHandler(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a running blink starts over. */
	public void start() {
		// Removing first keeps a second start from queueing a second chain of ticks; the first
		// tick comes 500 ms after the call.
		handler.removeCallbacks(this);
		handler.postDelayed(this, PERIOD_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		tick.run();
		handler.postDelayed(this, PERIOD_MILLIS);
	}
}
